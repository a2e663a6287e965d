/*
 * Adapter that creates one PageCell item per page of the book, with the item count taken from
 * BookInfo. It gets its data source from the RecyclerView it is attached to, which must implement
 * FlipbookPageRecyclerAdapaterInterface, and drops it on detach. Binding fills the page from
 * BookInfo, sizes the item from the host's width, height and pages per screen, and applies the
 * host's current zoom level.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookPageViewHolder;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

public class FlipbookPageRecyclerAdapter extends RecyclerView.Adapter<FlipbookPageViewHolder> {

    private static final String TAG = "PageRecyclerAdapter";

    /**
     * What the adapter reads from its host view during binding and counting.
     */
    public interface FlipbookPageRecyclerAdapaterInterface {

        @Nullable
        BookInfo getBookinfo();

        int viewWidth();

        int viewHeight();

        int numberOfDisplayedPages();

        float currentZoomLevel();
    }

    private FlipbookPageRecyclerAdapaterInterface delegate;
    private boolean flipPages;

    public FlipbookPageRecyclerAdapter() {
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.delegate = null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching to any RecyclerView that is not a data source throws; otherwise every item is
        // rebound with the new source.
        if (recyclerView instanceof FlipbookPageRecyclerAdapaterInterface == false) {
            throw new RuntimeException("Recycler should implement FlipbookPageRecyclerAdapaterInterface");
        }
        else {
            this.delegate = (FlipbookPageRecyclerAdapaterInterface) recyclerView;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public FlipbookPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellItem;
        LayoutInflater inflater;

        // Inflates with the BookInfo's Context when one is available, otherwise with the parent's.
        if (null != this.delegate && null != this.delegate.getBookinfo() && (null != this.delegate.getBookinfo().getContext())) {
            inflater = LayoutInflater.from(this.delegate.getBookinfo().getContext());
        }
        else {
            inflater = LayoutInflater.from(parent.getContext());
        }

        cellItem = inflater.inflate(R.layout.page_cell, null);
        // The layout is inflated without a root, so RecyclerView LayoutParams are set here;
        // onBindViewHolder then replaces the width and height.
        cellItem.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

            return new FlipbookPageViewHolder(cellItem);
    }

    @Override
    public void onBindViewHolder(FlipbookPageViewHolder holder, int position) {
        PageCell page = holder.getPage();
        if (this.flipPages) {
            page.setScaleX(-1);
        }
        page.setPosition(position);
        page.setTag("fb" + position);
        // A missing delegate or BookInfo (NullPointerException) or a position outside the book
        // (IndexOutOfBoundsException) is logged. The item then keeps whatever content and size it
        // had before.
        try {
            BookInfo bookInfo = this.delegate.getBookinfo();
            page.configureWithItems(bookInfo.getPage(position), bookInfo);

            // Position 0 always takes the full view width, even in two-page mode. Later pages get
            // an integer share: 1081 pixels with two pages gives 1081 for the first page and 540
            // for the others.
            if (position == 0) {
                holder.itemView.getLayoutParams().width = this.delegate.viewWidth();
            }
            else {
                holder.itemView.getLayoutParams().width = this.delegate.viewWidth() / this.delegate.numberOfDisplayedPages();
            }

            holder.itemView.getLayoutParams().height = this.delegate.viewHeight();

            // The same params object is set again so the view registers the new width and height.
            holder.itemView.setLayoutParams(holder.itemView.getLayoutParams());
            Log.v(TAG, "Requesting layout");
            holder.itemView.requestLayout();

            float zoomLevel = 1.0f;
            if (this.delegate != null) {
                zoomLevel = this.delegate.currentZoomLevel();
            }

            page.didZoom(zoomLevel);

            holder.itemView.setTag(holder);
        }
        catch (NullPointerException npe) {
            Log.e(TAG, "Could not bind page view holder", npe);
        }
        catch (IndexOutOfBoundsException exception) {
            Log.e(TAG, "Page out of bounds", exception);
        }
    }

    @Override
    public int getItemCount() {
        BookInfo bookInfo = this.delegate.getBookinfo();
        if (null != bookInfo) {
            int pageCount = bookInfo.getNumPages();
            return pageCount;
        }
        else {
            return 0;
        }
    }

    /**
     * Takes effect on later binds only; setVertical calls notifyDataSetChanged afterwards so that
     * existing items are rebound.
     */
    public void setFlipPages(boolean flipPages) {
        this.flipPages = flipPages;
    }
}
