/*
 * Asks the reader for a book it cannot open and expects the alert titled Failed to open
 * publication.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlipbookStartTest extends ReaderJobTest {

    @Test
    public void aBookThatIsNotThereEndsInTheFailedToOpenDialog() {
        // The returned controller is ignored, because only the dialog is checked.
        startReader("missing");

        waitUntil("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to open publication", shadowOf(dialog).getTitle().toString());
    }
}
