/*
 * Callbacks a BookInfo uses while it loads a flipbook. It reports the start, finish or failure of
 * reading, preloader and background details, and per-page download and preload progress. It also
 * asks the host for a Context, the device type, network availability and a files directory.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;

public interface BookInfoDelegate {


    Context getBookContext(BookInfo self);

    boolean isDeviceSmartphone();

    void BookinfoDidStartReadingXml(BookInfo self);

    void BookinfoRetrievedPreloaderImageWithLocalPath(String path, BookInfo self);

    void BookinfoDidFinishReadingXml(BookInfo sself);

    void BookinfoRetrievedBackgroundColor(int red, BookInfo self);

    void BookinfoRetrievedPreloaderTextColor(int red, BookInfo self);

    void BookinfoFinishedDownloadingPage(int page, BookInfo self);

    void BookinfoFinishedPreloadingPages(int page, BookInfo self);

    void BookinfoFailedToReadXml(BookInfo self, String message);

    void magazineIsNotValidForBookinfo(BookInfo self);

    boolean networkAvailable();

    String getFilesDirectoryForFlipbook(String mag);

    void bookinfoRetrievedBackgroundImageWithLocalPath(String path, BookInfo self);
}
