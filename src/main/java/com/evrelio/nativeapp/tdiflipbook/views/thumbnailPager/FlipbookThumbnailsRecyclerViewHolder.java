/*
 * Binds one thumbnail view to a page image with Picasso. It prefers the thumbnail file on local
 * storage and otherwise loads the remote one. Remote paths without a scheme are treated as
 * relative and prefixed with the flipbook files url.
 */
package com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.views.FlipbookAspectImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

class FlipbookThumbnailsRecyclerViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "ThumbnailsRecyclerView";
    private static final int IMAGEVIEW_ID = R.id.flipbookThumbnailImage;
    private final FlipbookAspectImageView imageView;
    private final String flipbookfilesUrl;

    FlipbookThumbnailsRecyclerViewHolder(final View itemView,
                                         final String flipbookFilesUrl,
                                         final float pageAspectRatio) {
        super(itemView);

        imageView = (FlipbookAspectImageView) itemView.findViewById(IMAGEVIEW_ID);
        imageView.setAspectRatio(pageAspectRatio);
        flipbookfilesUrl = flipbookFilesUrl;

        // ThumbOnClick in the adapter reads this tag to find the holder of a tapped view.
        itemView.setTag(this);
    }

    void setPage(final Page page) {
        if(!imageView.isInLayout()) {
            Log.v(TAG, "Requesting layout");
            imageView.requestLayout();
        }

        final File file = new File(page.getThumbImagePath());

        if(file.exists()) {
            try {
                Picasso.with(itemView.getContext())
                        .load(file)
                        .placeholder(R.drawable.thumb_placeholder)
                        .into(imageView);
            } catch (OutOfMemoryError e) {
                // After an out-of-memory error, collects garbage and retries once without the
                // placeholder drawable; if that fails too, the error is logged and nothing more is
                // tried.
                System.gc();
                try {
                    Picasso.with(itemView.getContext())
                            .load(file)
                            .into(imageView);
                } catch (OutOfMemoryError err) {
                    Log.e(TAG, "Could not set thumbnail image due to out of memory error", e);
                }
            }
        } else {
            Uri imageUri = null;
            // A parse failure leaves imageUri null, and the next check treats that like a relative
            // path.
            try {
                imageUri = Uri.parse(page.getRemoteThumbImagePath());
            } catch (Exception e) { /* pass on */ }

            // Relative paths are resolved against the flipbook files url
            if(imageUri == null || imageUri.getScheme() == null) {
                // This is plain concatenation with no separator added, so a remote path of
                // thumbs/1.jpg becomes the files url followed directly by thumbs/1.jpg. The files
                // url must therefore end in a slash for the path to land inside its folder.
                imageUri = Uri.parse(flipbookfilesUrl + page.getRemoteThumbImagePath());
            }

            Picasso.with(itemView.getContext())
                    .load(imageUri)
                    .placeholder(R.drawable.thumb_placeholder)
                    .into(imageView);
        }
    }

}
