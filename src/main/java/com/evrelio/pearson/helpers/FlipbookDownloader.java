/*
 * Runs one flipbook download at a time and keeps list-row views in step with it. download acts as
 * a toggle: a url that is being fetched or queued is stopped, an already stored flipbook is
 * deleted, and any other url starts at once. If another download is running, the url joins
 * urlsQueue and its row joins holdersQueue at the same index. The BookInfo delegate callbacks
 * report progress, completion and failure, update the current row through a weak reference, and
 * then start the next queued url. updateViewHolder rebinds recycled rows, so progress lands on
 * whichever row now shows each url.
 */
package com.evrelio.pearson.helpers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadDelegate;
import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.hubs.HubsArticle;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage downloads and its view state.
 */

public class FlipbookDownloader implements BookInfoDownloadDelegate {

    /**
     * setState maps each value to which of the download, delete and pause buttons is visible.
     */
    public enum DownloadState{
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED,
        DOWNLOAD_NOT_AVAILABLE,
    }

    private static final String TAG = FlipbookDownloader.class.getSimpleName();
    /**
     * True from the start of the current download until it completes, fails, is stopped or is
     * reset; the other methods check it before they trust bookinfo.
     */
    private boolean isDownloading = false;
    /**
     * Set while stopping, so a completion reported afterwards neither shows a toast nor starts the
     * next download; it is cleared when a new download starts.
     */
    private boolean isStopping = false;
    public static class ViewHolder {
        public View downloadButton;
        public View deleteButton;
        public View pauseButton;
        public TextView statusText;
    }

    private BookInfo bookinfo;
    /**
     * The row showing the current download. It is weak so a discarded row can be collected, and
     * each use checks get() for null.
     */
    private WeakReference<ViewHolder> holder;
    /**
     * urlsQueue and holdersQueue are parallel lists: entry i of one belongs to entry i of the
     * other, so every add and remove touches both at the same index.
     */
    private List<String> urlsQueue = new ArrayList<>();
    private List<WeakReference<ViewHolder>> holdersQueue = new ArrayList<>();

    public boolean isDownloadingFrom(String articleUrl){
        // A url counts as in progress when it is the one being fetched, or when it is waiting in
        // the queue.
        if (isDownloading && bookinfo!= null && bookinfo.getBookinfoUrl().equals(articleUrl)) {
            return true;
        }

        if (urlsQueue.contains(articleUrl)){
            return true;
        }
        return false;
    }

    public String downloadUrlFrom(String articleUrl){
        // Plain substring replacement, e.g. .../book/index.html becomes
        // .../book/files/data/bookinfo.json; a url without index.html comes back unchanged.
        return articleUrl.replace("index.html","files/data/bookinfo.json");
    }

    synchronized public void download(String downloadUrl, ViewHolder viewHolder){
        if (isDownloadingFrom(downloadUrl))
        {
            // dlNext is true, so stopping the current download moves on to the next queued one.
            stop(downloadUrl, viewHolder, true);
        }
        else if (BookInfo.isFlipbookDownloaded(downloadUrl, AppDetails.baseActivity)){
            delete(downloadUrl, viewHolder);
        }
        else {
            if (isDownloading)
            {
                // A null url, or one already queued, is rejected before any state changes; the
                // early return also skips marking the row as downloading.
                if (downloadUrl != null && !urlsQueue.contains(downloadUrl)){
                    urlsQueue.add(downloadUrl);
                    holdersQueue.add(new WeakReference<>(viewHolder));

                    Utils.writeToast(AppDetails.appContext.getResources().getString(R.string.download_already));

                    Log.d(TAG, "Cannot download, another downloading in progress, adding to queue");
                }else{
                    Log.e(TAG,downloadUrl == null? "Tried to download from (null)" :"The url is already in queue. This should not happen");
                    return;
                }
            }
            else
                {
                if (viewHolder !=null) {
                    // A null row leaves the previous holder reference as it was.
                    holder = new WeakReference<>(viewHolder);
                }

                isDownloading = true;
                isStopping = false;

                bookinfo = new BookInfo(downloadUrl,BookInfo.getFilesDirectoryForFlipbook(downloadUrl,AppDetails.baseActivity),false);
                // Progress and results come back through this object's delegate methods.
                bookinfo.startLoadingWithDownloadDelegate(this);
            }
            // Reached both for a started and for a queued download, so the row shows the pause
            // button in either case.
            setState(viewHolder,DownloadState.DOWNLOADING);
        }
    }

    synchronized public void setState(ViewHolder viewHolder, DownloadState state){

        if (viewHolder == null){
            Log.e(TAG,"No viewHolder, cannot set state");
            return;
        }

        if (state == DownloadState.NOT_DOWNLOADED) {
            viewHolder.downloadButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.pauseButton.setVisibility(View.GONE);
        } else if (state == DownloadState.DOWNLOADING) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.pauseButton.setVisibility(View.VISIBLE);
        } else if (state == DownloadState.DOWNLOADED) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.pauseButton.setVisibility(View.GONE);
        } else if (state == DownloadState.DOWNLOAD_NOT_AVAILABLE) {
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.pauseButton.setVisibility(View.GONE);
        }

        viewHolder.statusText.setText("");

    }

    synchronized public void delete(String downloadUrl, ViewHolder viewHolder){
        Log.d(TAG, "delete: " + downloadUrl);
        String directory = BookInfo.getFilesDirectoryForFlipbook(downloadUrl,AppDetails.baseActivity);

        String mPath;

        if (directory.endsWith("/")) {
            mPath = directory.substring(0,directory.length() -1 );
        } else {
            mPath = directory;
        }
        File f = new File(mPath);
        // Only the directory's contents are removed; the directory itself stays.
        if (f.isDirectory()) {
            String[] legalFiles = f.list();
            for (String legalFile : legalFiles) {
                File singleFile = new File(f, legalFile);
                Utils.deleteRecursive(singleFile);
            }
        }

        // And set the status that it is deleted
        setState(viewHolder,DownloadState.NOT_DOWNLOADED);
    }

    public synchronized void reset() {
        if (isDownloading && bookinfo != null){

            // The local holder is captured before stop, because stop sets this.holder to null.
            ViewHolder holder = this.holder != null ? this.holder.get() : null;
            // dlNext is false so reset does not start the queue it is about to clear.
            stop(bookinfo.getBookinfoUrl(), holder, false);

            if (holder != null){
                setState(holder,DownloadState.NOT_DOWNLOADED);
            }
        }

        urlsQueue.clear();
        for (WeakReference<ViewHolder> holderWeakReference : holdersQueue) {
            ViewHolder viewHolder = holderWeakReference.get();
            if (viewHolder != null) {
                setState(viewHolder,DownloadState.NOT_DOWNLOADED);
            }
        }
        holdersQueue.clear();

        isStopping = false;
        isDownloading = false;
    }

    synchronized public void stop(String downloadUrl, ViewHolder viewHolder, boolean dlNext){
        Log.d(TAG, "stop: " + downloadUrl);
        if (isDownloading && bookinfo!= null && bookinfo.getBookinfoUrl().equals(downloadUrl)){

            // Current download
            setState(viewHolder, DownloadState.NOT_DOWNLOADED);
            if (bookinfo != null)
            {

                // set stopping to true to avoid sending toasts after stopping.
                isStopping = true;
                // isStopping is set before stopTasks, so any completion callback that follows is
                // recognised as coming after a stop.
                bookinfo.stopTasks();
            }
            isDownloading = false;

            // Once bookinfo is null, later callbacks for the stopped BookInfo fail the url match
            // in bookInfoDownloadCompleted and processError.
            bookinfo = null;
            holder = null;
            if (dlNext) {
                downloadNext();
            }

        }
        else{
            // In download queue
            if (downloadUrl != null && urlsQueue.contains(downloadUrl)){
                if (viewHolder !=null) {
                    setState(viewHolder, DownloadState.NOT_DOWNLOADED);
                }

                // The matching entry is removed here, wherever it sits in the queue.
                if (urlsQueue.size()>0) {
                    // The same index serves both lists because they are kept parallel; stopping
                    // the second queued url removes index 1 from each.
                    int idx = urlsQueue.indexOf(downloadUrl);
                    String uq = urlsQueue.get(idx);
                    WeakReference<ViewHolder> hr = holdersQueue.get(idx);
                    if(uq != null && uq.contentEquals(downloadUrl)) {
                        setState(viewHolder, DownloadState.NOT_DOWNLOADED);
                        if(hr != null && hr.get() != null ) {
                            // The queued row can differ from the row passed in after recycling, so
                            // both are reset.
                            setState(hr.get(), DownloadState.NOT_DOWNLOADED);
                        }
                    }
                    urlsQueue.remove(idx);
                    holdersQueue.remove(idx);

                    Log.d(TAG, "Removed from download queue: " + downloadUrl);
                }
            }
        }
    }

    synchronized private void downloadNext(){
        Log.d(TAG, "downloadNext");

        // Takes the head of both lists, so queued downloads start in the order they were
        // requested.
        String downloadUrl = (urlsQueue.size() < 1)? null : urlsQueue.remove(0);
        WeakReference<ViewHolder> vh = (holdersQueue.size() < 1)? null: holdersQueue.remove(0);

        if (downloadUrl!=null) {
            // Callers clear isDownloading first, and the url has left the queue, so download takes
            // its start or delete branch rather than queueing the url again.
            download(downloadUrl,vh.get());
        }
    }


    synchronized public void updateViewHolder(HubsArticle article, ViewHolder holder){
        // A holder recycled from a queued url no longer stands for that url.
        for (int i = 0; i < holdersQueue.size(); i++) {
            // Compared by identity. A row object queued earlier for another url loses that slot,
            // so later updates for that url no longer reach this row.
            if (holdersQueue.get(i).get() == holder) {
                holdersQueue.set(i, new WeakReference<ViewHolder>(null));
            }
        }

        if (article!=null && article.optionUrl !=null){
            // If there is a downloaded flipbook for the url refresh the view
            String downloadUrl = downloadUrlFrom(article.optionUrl);

            BookInfo f = new BookInfo(downloadUrl,BookInfo.getFilesDirectoryForFlipbook(downloadUrl,AppDetails.baseActivity),false);
            // The row shows the downloading state first; each branch below then sets its final
            // state.
            setState(holder, DownloadState.DOWNLOADING);
            // A live-view flipbook offers no download, so all three buttons are hidden.
            if (f.isLiveView()) {
                setState(holder, DownloadState.DOWNLOAD_NOT_AVAILABLE);
            }
            else if (BookInfo.isFlipbookDownloaded(downloadUrl, AppDetails.baseActivity)) {
                setState(holder, DownloadState.DOWNLOADED);
            }
            else
            {

                // Else, if download in course update the holder
                boolean hasViewHolderUpdated = false;
                if (isDownloading) {
                    if (bookinfo != null && bookinfo.getBookinfoUrl().equals(downloadUrl)) {
                        // The recycled row that now shows the active url takes over its progress
                        // updates.
                        this.holder = new WeakReference<>(holder);
                        hasViewHolderUpdated = true;
                    } else {
                        // Unset if holder is current
                        if (this.holder != null && holder == this.holder.get()) {
                            // A row that showed the active download now shows another url, so it
                            // stops receiving progress.
                            this.holder = new WeakReference<>(null);
                        }
                    }
                }

                if (!hasViewHolderUpdated) {
                    // For every download in the queue, update it if match.
                    for (int i = 0; i < urlsQueue.size(); i++) {
                        String uq = urlsQueue.get(i);
                        WeakReference<ViewHolder> hr = holdersQueue.get(i);
                        if (uq != null && uq.contentEquals(downloadUrl)) {
                            // The queue slot now points at this row, so the state set when the url
                            // starts or is stopped reaches it.
                            holdersQueue.set(i, new WeakReference<>(holder));
                            hasViewHolderUpdated = true;
                            break;
                        }
                    }
                }

                // if the viewHolder is not being updated, to avoid having wrong state make it not
                // downloaded.
                if (!hasViewHolderUpdated){
                    // The url is neither active nor queued, so the row offers a download.
                    setState(holder,DownloadState.NOT_DOWNLOADED);
                }
            }
        }
        else{
            setState(holder,DownloadState.DOWNLOAD_NOT_AVAILABLE);
        }
    }

    @Override
    public void bookInfoUpdatingProgress(float progress, BookInfo bookInfo) {
        Log.d(TAG, "Downloading " + bookInfo.getBookinfoUrl() + " Progress: " + progress);
        TextView statusText = (holder!= null && holder.get()!=null)? holder.get().statusText : null;
        if (statusText != null) {
            // Progress is truncated to a whole number, e.g. 42.7 shows as 42 %.
            statusText.setText( String.valueOf(((int)progress))+" %");
        }
    }

    @Override
    public void bookInfoDownloadCompleted(BookInfo bookInfo) {
        Log.d(TAG, "downloadCompleted: " +bookInfo.getBookinfoUrl());

        // If the current downloading flipbook is the one which finished download.
        if (bookInfo != null && bookInfo.getBookinfoUrl() != null && bookinfo != null && bookinfo.getBookinfoUrl() != null && bookinfo.getBookinfoUrl().contentEquals(bookInfo.getBookinfoUrl()) ) {
            isDownloading = false;

            if (holder != null && holder.get()!=null) {
                setState(holder.get(),DownloadState.DOWNLOADED);
                TextView statusText = (holder.get()!=null)? holder.get().statusText : null;
                if (statusText != null) {
                    statusText.setText("");
                }
            }

            // After a stop, neither the toast nor downloadNext runs here; stop moves the queue on
            // itself when asked.
            if (!isStopping) {
                Utils.writeToast(AppDetails.appContext.getResources().getString(R.string.download_f));
                downloadNext();
            }
        }

    }

    /**
     * dnext decides whether the queue moves on after a failure; the failure callbacks shown pass
     * true.
     */
    private void processError(BookInfo bookInfo, boolean dnext){
        if (bookInfo != null && bookInfo.getBookinfoUrl() != null && bookinfo != null && bookinfo.getBookinfoUrl() != null && bookinfo.getBookinfoUrl().contentEquals(bookInfo.getBookinfoUrl()) ) {
            isDownloading = false;

            Utils.writeToast(AppDetails.appContext.getResources().getString(R.string.download_err));

            if (holder != null && holder.get()!=null) {
                setState(holder.get(),DownloadState.NOT_DOWNLOADED);
                TextView statusText = (holder.get()!=null)? holder.get().statusText : null;
                if (statusText != null) {
                    statusText.setText("");
                }
            }

            if (dnext) {
                downloadNext();
            }
        }
    }


    @Override
    public void bookInfoDownloadFailedNetwork(BookInfo bookInfo) {
        Log.d(TAG, "Flipbook download error: network" );
        processError(bookInfo, true);
    }

    @Override
    public void bookInfoDownloadFailedDiskSpace(BookInfo bookInfo) {
        Log.d(TAG, "Flipbook download error: disk" );
        processError(bookInfo,true);
    }

    @Override
    public boolean networkAvailable() {
        return Utils.isNetworkAvailable(AppDetails.appContext);
    }

    @Override
    public Context getContext() {
        return AppDetails.baseActivity;
    }
}
