/*
 * Checks the domain validation as a book opens: the refusal dialog appears, the book is not marked
 * ready, and the splash stays up. Pressing the dialog's positive button finishes the reader. The
 * test starts the reader directly instead of through openBehindValidator, so nothing performs the
 * validator's success step.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book's domain is validated before it shows; the stand-in refuses, as it always does. */
@RunWith(RobolectricTestRunner.class)
public class ValidatorTest extends ReaderJobTest {

    @Test
    public void theRefusedBookIsNotShownAndGoBackClosesTheReader() {
        FlipbookActivity activity = startReader("v91").get();

        AlertDialog refusal = waitForRefusal();
        assertEquals("Failed to open publication", shadowOf(refusal).getTitle().toString());
        assertFalse(activity.getBookInfo().readyToView());
        // The splash container is still visible, so no pages replaced it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashContainer).getVisibility());

        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing is waited for because finishing follows the click rather than happening inside
        // it.
        waitUntil("the reader to close", activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
