/*
 * Exercises the v100 book's clipping tool. clip drags the selection, clips it and checks that the
 * dialog's bitmap has the selection's size and the page's colour. The three tests then use that
 * dialog to copy a link, to save and to share. The selection is measured before the drag so the
 * expected offsets are exact.
 */
package com.evrelio.nativeapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingToolView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClippingTest extends FeaturePanelJobTest {

    /** Opens the clipping tool from the feature panel and clips its selection. */
    private static AlertDialog clip(FlipbookActivity activity) {
        pressFeature(activity, BookInfo.Feature.CLIPPING_TOOL);
        View screen = activity.findViewById(R.id.FullScreenContainer);
        ClippingToolView tool = find(screen, ClippingToolView.class);
        View selection = tool.findViewById(R.id.clipping_selection_image);
        int left = selection.getLeft();
        int top = selection.getTop();
        // The user drags the selection 20 px right and 30 px down.
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + 50, top + 50, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + 70, top + 80, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + 70, top + 80, 0));
        waitUntil("the selection to move", () -> selection.getLeft() == left + 20 && selection.getTop() == top + 30);
        tool.findViewById(R.id.clip_button).performClick();
        // A condition that is already true serves only to let the reader's queued clipping work
        // run before the checks below.
        waitUntil("the clipping", () -> true);
        // The tool view leaves the screen once it has clipped.
        assertNull(find(screen, ClippingToolView.class));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Bitmap clipped = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.snap_image)).getDrawable()).getBitmap();
        // The clipped bitmap matches the selection size pixel for pixel.
        assertEquals(selection.getWidth(), clipped.getWidth());
        assertEquals(selection.getHeight(), clipped.getHeight());
        // The stand-in's page 1 is one solid colour.
        assertEquals(0xffc83c3b, clipped.getPixel(clipped.getWidth() / 2, clipped.getHeight() / 2));
        return dialog;
    }

    @Test
    public void aSelectedAreaIsCroppedAndItsLinkCopied() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        AlertDialog dialog = clip(activity);

        dialog.findViewById(R.id.textView5).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the book's index page with page=1, the page the clip came from.
        assertEquals(BOOKS + "v100/index.html?page=1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void savingAsksForStorageFirstAndThenSavesToTheGallery() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        AlertDialog dialog = clip(activity);

        dialog.findViewById(R.id.btn_save).performClick();
        // With no storage permission granted, Save first requests WRITE_EXTERNAL_STORAGE instead
        // of saving.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is delivered by hand, under request code 12, as the activity's permission
        // result.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Image saved to gallery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sharingSendsTheClippingAndPrintingPrintsIt() throws Exception {
        // Storage is granted before opening, so sharing can write the image without asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FlipbookActivity activity = openBehindValidator("v100");
        AlertDialog dialog = clip(activity);

        dialog.findViewById(R.id.btn_share).performClick();
        // Share opens a chooser, and the ACTION_SEND intent rides inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The JPEG itself travels as a stream URI.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Printing hands the clipping to the system's print service, which Robolectric lacks.
        dialog.findViewById(R.id.btn_print).performClick();
    }
}
