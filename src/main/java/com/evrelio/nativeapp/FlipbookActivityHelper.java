/*
 * Gives a flipbook activity's code two screen helpers: a panel height for the current device, and
 * a web page dialog themed from the book's skin. It holds the activity only through a weak
 * reference, so the helper never keeps the activity alive. trash() drops that reference and sets a
 * flag that callers can read through isTrashed().
 */
package com.evrelio.nativeapp;

import android.graphics.Point;
import android.view.Display;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.WebPageDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.lang.ref.WeakReference;

public final class FlipbookActivityHelper {
    /**
     * Once the activity has been collected, get() returns null.
     */
    private WeakReference<FlipbookActivity> activityWeakReference;
    private boolean trashed;

    public boolean isTrashed() {
        return trashed;
    }

    public FlipbookActivityHelper(FlipbookActivity activity) {
        this.activityWeakReference = new WeakReference<>(activity);
        this.trashed = false;
    }

    public void trash() {
        activityWeakReference = null;
        trashed = true;
    }

    private FlipbookActivity activity() {
        return activityWeakReference.get();
    }


    /**
     * Phones get the display height in pixels from the default display. Tablets, flagged by the
     * R.bool.tablet resource, get a fixed value instead: whatever
     * FlipbookUtils.pixelsToDensityPixels returns for 640.
     */
    public int panelHeightForDevice() {
        Display display = activity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;
        boolean isTablet = activity().getResources().getBoolean(R.bool.tablet);
        if (isTablet) {
            height = FlipbookUtils.pixelsToDensityPixels(activity(), 640);
        }

        return height;
    }


    /**
     * Only DARK_THEME turns on the dialog's custom-theme flag. The dialog is shown under the
     * fragment tag "webpage".
     */
    public void openWebPanel(String url) {
        BookInfo.SkinTheme skinTheme = activityWeakReference.get().getBookInfo().getSkinTheme();
        boolean customTheme = skinTheme == BookInfo.SkinTheme.DARK_THEME;
        WebPageDialogFragment dialog = WebPageDialogFragment.newInstance(url, customTheme);
        dialog.show(activityWeakReference.get().getSupportFragmentManager(), "webpage");
    }
}
