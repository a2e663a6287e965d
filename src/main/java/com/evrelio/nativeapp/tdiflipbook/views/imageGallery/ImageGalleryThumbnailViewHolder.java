/*
 * Binds one thumbnail image, using a local file when it exists and otherwise loading a remote URI
 * through Picasso with a placeholder shown meanwhile. The remote URI is the item's absolute
 * thumbnailUri if its URLs are absolute. Otherwise it is remoteThumbnail as it stands when that
 * has a scheme, or remoteThumbnail appended to the flipbook files base.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageGalleryThumbnailViewHolder extends RecyclerView.ViewHolder {

    private static final int IMAGE_VIEW_ID = R.id.thumbnailImage;

    private final String flipbookfilesUrl;

    private final AppCompatImageView imageView;
    private ImageGalleryItem item;

    public ImageGalleryThumbnailViewHolder(View itemView, String flipbookfilesUrl) {
        super(itemView);
        this.flipbookfilesUrl = flipbookfilesUrl;
        imageView = (AppCompatImageView) itemView.findViewById(IMAGE_VIEW_ID);
    }


    void configure(ImageGalleryItem item) {
        this.item = item;
        // localThumbnail must be non-null, since File rejects a null path.
        File image = new File(item.localThumbnail);
        if (image.exists()) {
            Picasso.with(itemView.getContext()).load(image).into(imageView);
        } else {
            Uri imageUri = null;
            if (item.urlsAreAbsolute) {
                imageUri = item.thumbnailUri;
            } else {
                // An exception from parsing leaves imageUri null, and the next check then falls
                // back to the form built on the base.
                try {    imageUri = Uri.parse(item.remoteThumbnail);  } catch (Exception e) {}
                if (imageUri == null || imageUri.getScheme() == null)
                    imageUri = Uri.parse(flipbookfilesUrl + item.remoteThumbnail);
            }
            Picasso.with(itemView.getContext()).load(imageUri)
                    .placeholder(R.drawable.thumb_placeholder)
                    .into(imageView);
        }
    }

    /**
     * Returns the last bound item, or null before configure is first called.
     */
    ImageGalleryItem getItem() {
        return item;
    }
}
