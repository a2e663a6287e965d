/*
 * Checks the comment item on page 2. The test fills in and submits its form, reads the answer
 * dialog's message, and then reads back the stored comment from the JSON store file. sendComment
 * drives the page and the form through InteractiveItemsTest's helpers. lastComment reads the
 * file's comments array only after the post has been answered. The two tests cover the v100 format
 * and the older v91 format, whose stored record has different fields.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.app.AlertDialog;
import android.widget.EditText;

import com.evrelio.nativeapp.FeaturePanelJobTest;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The comment form of a page's comment item posts to the stand-in, which records it. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends FeaturePanelJobTest {

    /**
     * The folder comes from the system property named here, which the test run must set; if it is
     * missing, Paths.get receives null and the class fails to initialise.
     */
    private static final Path STORE = Paths.get(System.getProperty("standin.store"), "store.json");

    private static JsonObject lastComment() throws Exception {
        JsonArray comments = JsonParser.parseString(new String(Files.readAllBytes(STORE), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("comments");
        // The last element is taken as the comment just sent; with an empty array, get(-1) throws.
        return comments.get(comments.size() - 1).getAsJsonObject();
    }

    /** Opens the comment item on page 2, fills the form and sends it; returns the answer's message. */
    private static String sendComment(FlipbookActivity activity, String message) {
        // showPage takes a 0-based index, so 1 means page 2, and it waits until a com item is laid
        // out there; tap then clicks it and runs the looper 200 ms so the form opens.
        InteractiveItemsTest.showPage(activity, 1, "com");
        InteractiveItemsTest.tap(activity, "com", null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.commentName)).setText("Ann Reader");
        ((EditText) form.findViewById(R.id.commentEmail)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.commentMessage)).setText(message);
        form.findViewById(R.id.commentSubmit).performClick();
        // The answer arrives as a new AlertDialog, so the wait ends once the latest dialog is no
        // longer the form.
        waitUntil("the comment's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != form);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theCommentFormPostsToTheStandInWhichRecordsIt() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");

        assertEquals("Comment sent!", sendComment(activity, "Nice page"));

        JsonObject comment = lastComment();
        // The subject names the 1-based page, 2, from index 1; friendsEmail was not typed into the
        // form, so it comes from the book's item.
        assertEquals(activity.getBookInfo().getIssueId(), comment.get("issueId").getAsString());
        assertEquals("Comment on page 2", comment.get("subject").getAsString());
        assertEquals("Nice page", comment.get("messageBody").getAsString());
        assertEquals("ann@example.com", comment.get("yourAddress").getAsString());
        assertEquals("editor@vendor.example", comment.get("friendsEmail").getAsString());
    }

    @Test
    public void aBookBeforeVersion100PostsToTheLegacyShareService() throws Exception {
        FlipbookActivity activity = openBehindValidator("v91");

        assertEquals("Comment sent!", sendComment(activity, "Two words"));

        JsonObject comment = lastComment();
        // The v91 record also carries the sender's name, a job field and the book's index page
        // address.
        assertEquals("Two words", comment.get("messageBody").getAsString());
        assertEquals("Ann Reader", comment.get("yourName").getAsString());
        assertEquals("sendcomment", comment.get("job").getAsString());
        assertEquals("https://books.vendor.example/books/v91/index.html", comment.get("deploymentSiteUrl").getAsString());
    }
}
