/*
 * Takes one bookmark in the v100 book through its whole life: added on page 3, listed, opened by
 * tap from a new activity, deleted by long press and confirmation, and absent after another start.
 * Each start opens a new activity behind the validator, so the bookmark appears only if the reader
 * keeps it beyond the activity.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends FeaturePanelJobTest {

    @Test
    public void aBookmarkIsAddedListedOpenedAndRemovedAndKeptAcrossStarts() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        // goToPage takes a 0-based index, so 2 lands on page 3.
        activity.goToPage(2);
        waitForPage(activity, 3);
        pressFeature(activity, BookInfo.Feature.BOOKMARKS);
        View panel = panel(activity, "bookmarkFragment").getView();
        panel.findViewById(R.id.add_button).performClick();
        // A second tap on the same page must not add a duplicate, because the list still holds one
        // row.
        panel.findViewById(R.id.add_button).performClick();
        RecyclerView list = (RecyclerView) panel.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        // row binds the first entry, whose label names its page.
        assertEquals("Page 3", ((TextView) row(list, 0).findViewById(R.id.id)).getText().toString());
        activity.finish();

        // A new start lists the bookmark, and a tap opens its page.
        ShadowAlertDialog.reset();
        activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.BOOKMARKS);
        list = (RecyclerView) panel(activity, "bookmarkFragment").getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        waitForPage(activity, 3);

        // A long press and "Delete" remove it, for the next start too.
        pressFeature(activity, BookInfo.Feature.BOOKMARKS);
        list = (RecyclerView) panel(activity, "bookmarkFragment").getView().findViewById(R.id.list);
        row(list, 0).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An effectively final copy for the lambda, because list is reassigned.
        RecyclerView shown = list;
        waitUntil("the bookmark to go", () -> shown.getAdapter().getItemCount() == 0);
        activity.finish();

        ShadowAlertDialog.reset();
        activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.BOOKMARKS);
        list = (RecyclerView) panel(activity, "bookmarkFragment").getView().findViewById(R.id.list);
        // The deletion lasted: a new start lists nothing.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
