/*
 * Helpers for reader tests that start from the feature panel. pressFeature finds and taps the
 * button for a feature, and panel waits for the dialog fragment that the tap opens. row builds a
 * list row through the adapter, and waitForPage waits on the current page. All waiting goes
 * through waitUntil.
 */
package com.evrelio.nativeapp;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanel;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanelItem;


import static org.junit.Assert.fail;

/** Reader jobs that start from a button of the reader's feature panel. */
public abstract class FeaturePanelJobTest extends ReaderJobTest {

    /** Taps the feature panel's button for the feature, as the user does. */
    protected static void pressFeature(FlipbookActivity activity, BookInfo.Feature feature) {
        FeaturePanel panel = (FeaturePanel) activity.findViewById(R.id.featureHolder);
        // Every child is cast to FeaturePanelItem, so a child of another type would throw
        // ClassCastException.
        for (int i = 0; i < panel.getChildCount(); i++) {
            FeaturePanelItem item = (FeaturePanelItem) panel.getChildAt(i);
            if (item.getFeatureType() == feature) {
                item.performClick();
                // A condition that is already true, used for the looper pass it gives the reader
                // to answer the tap.
                waitUntil("the feature's answer", () -> true);
                return;
            }
        }
        // Reached only when no child's feature type matches.
        fail("no " + feature + " button in the feature panel");
    }

    /** The panel that the reader shows under the tag, once it shows. */
    protected static DialogFragment panel(FlipbookActivity activity, String tag) {
        waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The cast fails if the fragment under the tag is not a DialogFragment.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }


    /** The list's row at the position as its adapter makes and binds it. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The holder is created and bound directly, outside of layout, so any position works even
        // if it would be off-screen; the row is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Waits until the reader shows the page (1-based). */
    protected static void waitForPage(FlipbookActivity activity, int page) {
        // getCurrentPage counts from 1, unlike the int goToPage's 0-based index.
        waitUntil("page " + page, () -> activity.getCurrentPage() == page);
    }
}
