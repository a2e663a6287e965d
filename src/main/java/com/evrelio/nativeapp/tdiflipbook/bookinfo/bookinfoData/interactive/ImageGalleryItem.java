/*
 * Holds one gallery image with its full-size and thumbnail paths in both local and remote form,
 * plus an optional title, description and link. The constructor decides once, from the remote
 * image string, whether the remote paths are absolute URLs. Only in that case are imageUri and
 * thumbnailUri parsed; otherwise both stay null. Every field except description is final, so
 * description is the only value that can change after construction.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ImageGalleryItem {
    @NonNull
    public final String remoteImage;
    @NonNull
    public final String localImage;
    @NonNull
    public final String remoteThumbnail;
    @NonNull
    public final String localThumbnail;
    @Nullable
    public String description;
    @Nullable
    public final String title;
    @Nullable
    public final Uri link;
    @Nullable
    public final Uri imageUri;
    @Nullable
    public final Uri thumbnailUri;
    public final boolean urlsAreAbsolute;

    ImageGalleryItem(
            @NonNull String localImage, @NonNull String remoteImage,
            @NonNull String remoteThumbnail, @NonNull String localThumbnail,
            @Nullable String title, @Nullable String description, @Nullable String link)
    {
        // Decide whether we should work with local or remote content
        urlsAreAbsolute = remoteImage.contains("https://") || remoteImage.contains("http://");

        // The test is a substring check on remoteImage alone, and remoteImage must not be null
        // because contains is called on it. The thumbnail is not checked on its own; it is parsed
        // whenever the image path counts as absolute.
        if (urlsAreAbsolute)
        {
            this.imageUri = Uri.parse(remoteImage);
            this.thumbnailUri = Uri.parse(remoteThumbnail);
        }
        else
        {
            this.imageUri = null;
            this.thumbnailUri = null;
        }

        this.localImage = localImage;
        this.remoteImage = remoteImage;
        this.remoteThumbnail = remoteThumbnail;
        this.localThumbnail = localThumbnail;
        this.title = title;
        this.description = description;

        // Optionals
        if (link != null)
        {
            this.link = Uri.parse(link);
        }
        else
        {
            this.link = null;
        }
    }
}
