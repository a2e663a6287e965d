/*
 * Queue-based download job: items are added by URL or target file, with priority, notify and
 * index, then run, cancelled or counted.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.Uri;

import java.io.File;

public interface BookInfoDownloadTask {

    void run();

    void addItemToDownloadQueue(String url, boolean priority, boolean notify, int index);

    void addItemToDownloadQueue(Uri url, File target, boolean priority, boolean notify, int index);

    void cancel();

    int getRemainingItems();
}
