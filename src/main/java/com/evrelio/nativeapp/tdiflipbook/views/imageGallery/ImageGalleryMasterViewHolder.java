/*
 * Shows one full-size gallery page: an image, a title, and an HTML description that starts hidden
 * and is toggled by tapping the title. configure rebinds every view for a new item. It loads the
 * image from a local file, an absolute URI or a URL built on the flipbook files base, and wires an
 * image tap to the item's link. When an ImageGalleryDescriptionHandler is set, opening a
 * description goes to it; otherwise the description is shown inline and the callback is told. The
 * click listeners read the item field at tap time, so they act on the most recently bound item.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

class ImageGalleryMasterViewHolder extends RecyclerView.ViewHolder {
    private static final int IMAGE_VIEW_ID = R.id.galleryItemImageView;
    private static final int TITLE_VIEW_ID = R.id.gallerItemTitle;
    private static final int DESCRIPTION_VIEW_ID = R.id.galleryItemDescription;

    interface ImageGallerMasterViewHolderCallback {
        void openUri(Uri uri);
        void openedDescription();
    }


    private final String flipbookfilesUrl;
    private final TextView description;
    private final ImageView imageView;
    private final TextView title;
    private ImageGalleryItem item;
    private ImageGallerMasterViewHolderCallback callback;
    private ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler;


    /**
     * Views are looked up once here, and the title listener is installed once; it reads item when
     * tapped, so it keeps working after the holder is rebound.
     */
    ImageGalleryMasterViewHolder(View itemView, String flipbookFilesUrl, ImageGallerMasterViewHolderCallback callback) {
        super(itemView);
        this.callback = callback;
        imageView = (ImageView) itemView.findViewById(IMAGE_VIEW_ID);
        title = (TextView) itemView.findViewById(TITLE_VIEW_ID);
        description = (TextView) itemView.findViewById(DESCRIPTION_VIEW_ID);
        // Lets a long description scroll inside its own TextView.
        description.setMovementMethod(new ScrollingMovementMethod());
        this.flipbookfilesUrl = flipbookFilesUrl;
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing before configure has run, or when the item's description is null
                // or empty.
                if (item != null && item.description != null && !item.description.equalsIgnoreCase("")) {
                    if (description.getVisibility() == View.GONE) {
                        openDescription();
                    } else {
                        closeDescription();
                    }
                }
            }
        });
    }

    /**
     * With a null handler, descriptions open inline instead of through the handler.
     */
    public void setDescriptionHandler(ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler) {
        this.descriptionHandler = descriptionHandler;
    }

    void configure(ImageGalleryItem item) {
        this.item = item;

        // Collapses any description left open from the item this recycled holder showed before.
        this.description.setVisibility(View.GONE);

        // localImage must be non-null, since File rejects a null path; an existing local file is
        // used in place of any remote source.
        File image = new File(item.localImage);
        if (image.exists()) {
            Picasso.with(itemView.getContext()).load(image).into(imageView);
        } else {
            Uri imageUri = null;
            // Absolute items use their prebuilt imageUri as it is.
            if (item.urlsAreAbsolute) {
                imageUri = item.imageUri;
            } else {
                // A relative remoteImage is first tried as a URI on its own; if parsing throws or
                // gives no scheme, it is appended to the base. For example, img/a.jpg has no
                // scheme and becomes the base followed by img/a.jpg, while a value that starts
                // with http keeps its own scheme and is used unchanged.
                try {  imageUri = Uri.parse(item.remoteImage);  } catch (Exception e) {}
                if (imageUri == null || imageUri.getScheme() == null)
                    imageUri = Uri.parse(flipbookfilesUrl + item.remoteImage);
            }
            Picasso.with(itemView.getContext()).load(imageUri)
                    .placeholder(R.drawable.thumb_placeholder)
                    .into(imageView);
        }
        // A null or empty title is made INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        if (item.title != null && !item.title.equalsIgnoreCase("")) {
            title.setText(item.title);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.INVISIBLE);
        }
        // The description is rendered from HTML, and the title is clickable only when there is a
        // description to reveal.
        if (item.description != null && !item.description.equalsIgnoreCase("")) {
            this.description.setText(Html.fromHtml(item.description));
            title.setClickable(true);
        } else {
            title.setClickable(false);
        }

        // Only a link with a host makes the image tappable; the Uri is stored in the view tag, and
        // the listener reads it from there.
        if (item.link != null && item.link.getHost()!= null) {
            imageView.setTag(item.link);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder callback comes first; the context is tried only when no callback
                    // is set.
                    Uri uri = (Uri) v.getTag();
                    if (callback!=null)
                        callback.openUri(uri);
                    else if (itemView.getContext() instanceof WebLinkHandler)
                        ((WebLinkHandler) itemView.getContext()).openUri(uri);
                }
            });
        } else {
            // Clearing the tag and listener keeps a recycled holder from opening the previous
            // item's link.
            imageView.setTag(null);
            imageView.setOnClickListener(null);
        }
    }

    /**
     * When a handler is set, the inline view stays hidden and the callback is not told; the
     * handler receives the title and description instead.
     */
    private void openDescription() {
        if (descriptionHandler==null) {
            description.setVisibility(View.VISIBLE);
            if (callback != null) {
                callback.openedDescription();
            }
        } else {

            descriptionHandler.openDescription(item.title, item.description);
        }
    }

    private void closeDescription() {
        description.setVisibility(View.GONE);
    }
}
