package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.content.Intent;

import com.evrelio.JobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlipbookStartTest extends JobTest {

    @Test
    public void aBookThatIsNotThereEndsInTheFailedToOpenDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlipbookActivity.class);
        intent.putExtra("flipbook", "https://books.vendor.example/books/missing/");
        Robolectric.buildActivity(FlipbookActivity.class, intent).setup();

        waitUntil("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to open publication", shadowOf(dialog).getTitle().toString());
    }
}
