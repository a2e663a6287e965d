/*
 * Feeds the thumbnail strip one holder per Page, and every holder is built with the same files url
 * and aspect ratio. A single click listener is shared by all item views. It finds the tapped
 * holder through the view tag the holder sets on itself, then passes that holder's position to the
 * RecyclerView the adapter is attached to. That RecyclerView must implement
 * FlipbookThumbnailsRecyclerAdapterCallback, and attaching to any other throws.
 */
package com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;

import java.util.List;

public class FlipbookThumbnailsRecyclerAdapter
        extends RecyclerView.Adapter<FlipbookThumbnailsRecyclerViewHolder> {

    private final List<Page> pages;
    private final float pageAspectRatio;
    private final String flipbookFilesUrl;

    private final ThumbOnClick clickListener;
    /**
     * Set on attach to a RecyclerView and cleared on detach, so clicks made while detached are
     * ignored.
     */
    private FlipbookThumbnailsRecyclerAdapterCallback callback;

    FlipbookThumbnailsRecyclerAdapter(final List<Page> pages,
                                      final String flipbookFilesUrl,
                                      final float pageAspectRatio) {
        this.pages = pages;
        this.pageAspectRatio = pageAspectRatio;
        this.flipbookFilesUrl = flipbookFilesUrl;
        clickListener = new ThumbOnClick();
    }

    @Override
    public FlipbookThumbnailsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.flipbook_thumbnail_recycler_view_holder, null);

        // This works because the holder built on the next line stores itself as this view's tag,
        // which ThumbOnClick reads back.
        v.setOnClickListener(clickListener);
        return new FlipbookThumbnailsRecyclerViewHolder(v, flipbookFilesUrl, pageAspectRatio);
    }

    @Override
    public void onBindViewHolder(FlipbookThumbnailsRecyclerViewHolder holder, int position) {
        holder.setPage(pages.get(position));
    }

    @Override
    public int getItemCount() {
        // Sized from the list given at construction, so after that list changes
        // notifyDataSetChanged must be called, as load does.
        return pages.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if(recyclerView instanceof FlipbookThumbnailsRecyclerAdapterCallback) {
            callback = (FlipbookThumbnailsRecyclerAdapterCallback) recyclerView;
        } else {
            throw new RuntimeException("RecyclerView should implement FlipbookThumbnailsRecyclerAdapterCallback");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        callback = null;
    }

    private class ThumbOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FlipbookThumbnailsRecyclerViewHolder holder =
                    (FlipbookThumbnailsRecyclerViewHolder) v.getTag();

            if(callback != null) {
                // The position can be RecyclerView.NO_POSITION, which is -1, while the adapter's
                // data is being changed, and it is passed on as it is.
                callback.itemSelected(holder.getAdapterPosition());
            }
        }
    }

    interface FlipbookThumbnailsRecyclerAdapterCallback {
        void itemSelected(int index);
    }
}
