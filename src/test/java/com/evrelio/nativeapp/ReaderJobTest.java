/*
 * Base for reader tests. It starts FlipbookActivity the way the app does, with a book address
 * built from BOOKS and a format folder, and expects the domain refusal that comes before anything
 * is shown. openBehindValidator then dismisses that refusal and does by hand what a successful
 * validation would do, so later steps see a book that is ready to view. The @After step shuts the
 * shared Picasso down so it is not carried into the next test.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.content.Intent;

import com.evrelio.JobTest;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The reader as the app starts it, against the stand-in's books (its images need native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderJobTest extends JobTest {

    /**
     * Every book address is this base plus a format folder such as v100 and a trailing slash;
     * subclasses compare started Intents against it.
     */
    public static final String BOOKS = "https://books.vendor.example/books/";

    /** The loader hands its Picasso to a static that outlives this test's application. */
    @After
    public void shutDownTheReadersPicasso() {
        // Checked for null because a test can end before the reader has set up its Picasso.
        if (FlipbookUtils.getPicasso() != null) {
            FlipbookUtils.getPicasso().shutdown();
        }
    }

    /** Starts FlipbookActivity with the "flipbook" extra as the app sends it. */
    protected static ActivityController<FlipbookActivity> startReader(String format) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlipbookActivity.class);
        // The trailing slash matters: the reader appends paths such as pages/... and index.html to
        // this value, as the links expected in the subclasses show.
        intent.putExtra("flipbook", BOOKS + format + "/");
        // setup() takes the activity through create, start, resume and visible, so the reader has
        // begun loading by the time this returns.
        return Robolectric.buildActivity(FlipbookActivity.class, intent).setup();
    }

    /** Waits for the domain validation's refusal, the licence check that stays in force. */
    protected static AlertDialog waitForRefusal() {
        waitUntil("the reader's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unregistered domain. Please add this domain to your templates.",
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Opens a book and goes on behind the validator: once it has refused, the test itself does what
     * the validator's success does (BookInfo.flipbookHasBecomeReadyForShow).
     */
    protected static FlipbookActivity openBehindValidator(String format) throws Exception {
        FlipbookActivity activity = startReader(format).get();
        // Dismissing takes the refusal off screen, but it can remain the latest AlertDialog; this
        // is why tests check isShowing on the latest dialog rather than whether one exists.
        waitForRefusal().dismiss();
        BookInfo bookInfo = activity.getBookInfo();
        // The book's own pre-cache amount is passed in as if preloading had finished, which is the
        // callback the reader needs before it shows pages.
        activity.BookinfoFinishedPreloadingPages(bookInfo.getPreCacheAmount(), bookInfo);
        // readytoview is private, so reflection sets it; readyToView() is the value ValidatorTest
        // expects to stay false after a refusal.
        Field ready = BookInfo.class.getDeclaredField("readytoview");
        ready.setAccessible(true);
        ready.setBoolean(bookInfo, true);
        // The condition is already true; the call is used for the main-looper work waitUntil runs,
        // so that what the calls above posted has run before the activity is returned.
        waitUntil("the reader's main looper", () -> true);
        return activity;
    }
}
