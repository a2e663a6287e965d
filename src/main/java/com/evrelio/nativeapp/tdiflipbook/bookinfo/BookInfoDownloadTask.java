package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.Uri;

import java.io.File;

/**
 * A queue of downloads that is run, cancelled and queried for how many items remain.
 */
public interface BookInfoDownloadTask {

    void run();

    void addItemToDownloadQueue(String url, boolean isImage, boolean isCancemMailable, int index);

    void addItemToDownloadQueue(Uri url, File target, boolean isImage, boolean isCancelable, int index);

    void cancel();

    int getRemainingItems();
}
