/*
 * Supplies thumbnail holders for the gallery strip, binding each to the item at its position in
 * the shared list. A tap on a thumbnail becomes its adapter position, passed to the RecyclerView
 * the adapter is attached to. That RecyclerView must implement
 * ImageGalleryThumbnailAdapterCallback, and the callback is set only between attach and detach.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;

import java.util.List;

class ImageGalleryThumbnailAdapter
        extends RecyclerView.Adapter<ImageGalleryThumbnailViewHolder> {

    interface ImageGalleryThumbnailAdapterCallback {
        void selectedItem(int position);
    }


    private final String flipbookFilesUrl;
    private ImageGalleryThumbnailAdapterCallback callback;
    private final List<ImageGalleryItem> items;


    ImageGalleryThumbnailAdapter(List<ImageGalleryItem> items, String flipbookFilesUrl)
    {
        this.items = items;
        this.flipbookFilesUrl = flipbookFilesUrl;
    }


    @Override
    public ImageGalleryThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_gallery_thumbnail_view_holder, null);
        return new ImageGalleryThumbnailViewHolder(view, flipbookFilesUrl);
    }

    @Override
    public void onBindViewHolder(ImageGalleryThumbnailViewHolder holder, int position) {
        ImageGalleryItem item = items.get(position);
        holder.configure(item);
        // The holder is kept in the view tag so the listener looks up its current position when
        // tapped, rather than the bind-time position, which goes stale when items move.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    ImageGalleryThumbnailViewHolder holder = (ImageGalleryThumbnailViewHolder) v.getTag();
                    // getAdapterPosition returns NO_POSITION (-1) while the adapter is updating,
                    // and that value is passed on unchanged.
                    callback.selectedItem(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching to a RecyclerView that does not implement the callback throws, so this adapter
        // works only inside an implementer such as ImageGalleryRecycler.
        if (recyclerView instanceof ImageGalleryThumbnailAdapterCallback)
            this.callback = (ImageGalleryThumbnailAdapterCallback) recyclerView;
        else
            throw new RuntimeException("RecyclerView should implement ImageGalleryThumbnailAdapterCallback");
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Taps after detach are ignored, because the listener checks for null.
        this.callback = null;
    }
}
