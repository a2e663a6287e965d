/*
 * Shows a flipbook's page thumbnails as a horizontal, snapping strip and reports a tapped
 * thumbnail to the hosting context as a page number. setPages installs an adapter over the page
 * list. A tap flows from the adapter's click listener to itemSelected here, then on to the
 * context's goToPage. The context must implement FlipbookThumbnailsRecyclerCallback; this is
 * checked and stored when the view is attached to a window and cleared on detach.
 */
package com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;

import java.util.List;

public class FlipbookThumbnailsRecycler
        extends RecyclerView
        implements FlipbookThumbnailsRecyclerAdapter.FlipbookThumbnailsRecyclerAdapterCallback{

    /**
     * Held only while the view is attached to a window and null otherwise, so taps made outside
     * that span are dropped.
     */
    private FlipbookThumbnailsRecyclerCallback callback;
    public interface FlipbookThumbnailsRecyclerCallback {
        void goToPage(final int pageNum);
    }

    public FlipbookThumbnailsRecycler(Context context) {
        super(context);
        if(isInEditMode())
            return;

        initCommon(context, false);
    }

    public FlipbookThumbnailsRecycler(Context context,
                                      @Nullable AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode())
            return;

        initCommon(context, false);
    }

    /**
     * Builds a fresh horizontal layout manager on each call, reversed when rightToLeft is true,
     * and it replaces any previous one.
     */
    private void initCommon(final Context context, final boolean rightToLeft) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setReverseLayout(rightToLeft);
        setLayoutManager(layoutManager);

        // A second call, as from setRightToLeft, finds a fling listener already set, so attaching
        // throws IllegalStateException; that is ignored and the first snap helper stays in use.
        try {
            new LinearSnapHelper().attachToRecyclerView(FlipbookThumbnailsRecycler.this);
        } catch (IllegalStateException e) { /* pass on */ }
    }

    public void load() {
        if(getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    public void setPages(final List<Page> pages,
                         final String flipbookFilesUrl,
                         final float pageAspectRatio) {
        setAdapter(new FlipbookThumbnailsRecyclerAdapter(pages, flipbookFilesUrl, pageAspectRatio));
    }

    /**
     * Jumps without animation to the thumbnail at pageNum, which is used directly as a zero-based
     * adapter position.
     */
    public void setPage(int pageNum) {
        scrollToPosition(pageNum);
    }

    /**
     * Method from FlipbookThumbnailsRecyclerAdapter callback
     * @param index thumbnail index
     */
    @Override
    public void itemSelected(int index) {
        if(callback != null) {
            callback.goToPage(index);
        }
    }

    public void setRightToLeft(boolean rtl) {
        initCommon(getContext(), rtl);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Context c = getContext();
        if(isInEditMode()) return;

        if(c instanceof FlipbookThumbnailsRecyclerCallback) {
            callback = (FlipbookThumbnailsRecyclerCallback) c;
        } else {
            throw new RuntimeException("Activity should implement FlipbookThumbnailsRecyclerCallback");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        callback = null;
    }

}
