/*
 * Supplies the full-size gallery pages to a RecyclerView, inflating one holder per page and
 * binding each to the item at its position in the shared list. Holder events, a link tap or an
 * opened description, come back to this adapter through the holder callback. The adapter forwards
 * them to the RecyclerView it is attached to, which must implement
 * ImageGalleryMasterAdapterCallback. The description handler must be set before holders are
 * created, because a holder receives it only when it is built.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;

import java.util.List;

class ImageGalleryMasterAdapter
        extends RecyclerView.Adapter<ImageGalleryMasterViewHolder>
        implements ImageGalleryMasterViewHolder.ImageGallerMasterViewHolderCallback {

    /**
     * Receives the events this adapter forwards from its holders; the attached RecyclerView must
     * implement it.
     */
    interface ImageGalleryMasterAdapterCallback {
        void openUri(Uri uri);
        void openedDescription();
    }

    private final String flipbookFilesUrl;
    private final List<ImageGalleryItem> items;


    /**
     * Set on attach and cleared on detach; while it is null, holder events are dropped.
     */
    private ImageGalleryMasterAdapterCallback callback;
    private ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler;


    ImageGalleryMasterAdapter(List<ImageGalleryItem> items, String flipbookFilesUrl)
    {
        this.items = items;
        this.flipbookFilesUrl = flipbookFilesUrl;
    }

    @Override
    public ImageGalleryMasterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_gallery_master_view_holder, null);
        // Each page is made to fill the RecyclerView in both directions, so the horizontal list
        // shows one page at a time.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        // The adapter itself is the holder's callback, so holder events pass through openUri and
        // openedDescription below.
        ImageGalleryMasterViewHolder viewHolder = new ImageGalleryMasterViewHolder(view, flipbookFilesUrl, this);
        // Holders that already exist keep the handler that was set when they were built; a later
        // setDescriptionHandler reaches only new holders.
        viewHolder.setDescriptionHandler(descriptionHandler);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ImageGalleryMasterViewHolder holder, int position) {
        ImageGalleryItem item = items.get(position);
        holder.configure(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void openUri(Uri uri) {
        if (callback != null)
            callback.openUri(uri);
    }

    @Override
    public void openedDescription() {
        if (callback != null)
            callback.openedDescription();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching to a RecyclerView that cannot receive the forwarded events fails at once with
        // a RuntimeException.
        if (recyclerView instanceof ImageGalleryMasterAdapterCallback)
            this.callback = (ImageGalleryMasterAdapterCallback) recyclerView;
        else
            throw new RuntimeException("Recycler view should implement ImageGalleryMasterAdapterCallback");
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.callback = null;
    }

    public void setDescriptionHandler(ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler) {
        this.descriptionHandler = descriptionHandler;
    }
}
