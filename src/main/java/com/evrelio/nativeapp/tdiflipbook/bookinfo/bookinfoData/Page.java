/*
 * Holds one page's image locations, optional tiled-image settings and interactive items, and
 * notifies observers of item changes on the main thread. The constructor derives local and remote
 * image paths from the book version. configureGSIV and setDynamicInteractiveItems fill in tiling
 * and directory settings afterwards. Items arrive through the add and put methods, or through
 * loadInteractiveItemsWithCallBack, which runs a versioned loader on a static four-thread pool and
 * marks the page ready on success. preloadInteractiveItemsJson relies on localFilesDir being set
 * first. It then either queues the page's JSON file for download through BookInfo or loads the
 * items straight away.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItemLoaderV100;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItemLoaderV91;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page {

    public static final String TAG = "PAGE";
    private static final int DEFAULT_THREAD_POOL_SIZE = 4;

    private static Handler threadHandler;
    /**
     * This pool is shared by every Page and created lazily on the first load, so at most four
     * pages load items at once and further tasks wait in its queue.
     */
    private static ExecutorService executorService;

    /**
     * Held weakly, so a finished task can be collected. Once it is gone, a new load is treated as
     * not running.
     */
    WeakReference<InterativeItemTask> task;
    private String largeImagePath;
    private String smallImagePath;
    private String thumbImagePath;
    private String remoteLargeImagePath;
    private String remoteSmallImagePath;
    private String remoteThumbImagePath;
    ArrayList<InteractiveItem> interactiveItems;
    /**
     * Set to true only when a load task succeeds. Items added through the add or put methods do
     * not change it.
     */
    private boolean itemsLoaded;
    private ArrayList<PageObserver> pageObservers = new ArrayList<>();
    public int pageNumber;
    public boolean gsivEnabled = false;
    public String remoteTileDir;
    public JSONArray layerDescription;
    public Integer layers;
    public float columnScale;
    public Integer baseColumns;
    public Integer baseRows;
    public Integer baseWidth;
    public Integer tileWidth;
    public String localFilesDir;
    public String remoteFilesDir;
    private int orgPageWidth;
    private int orgPageHeight;
    private Boolean dynamicInteractiveItems = false;

    /**
     * Both remoteDir and localDir are joined by plain concatenation, so each must end with a
     * separator. Local paths add a "files/" segment that remote paths lack. For page 3 with
     * version 99, the remote small image is remoteDir + "pages/tablet/3.jpg". From version 100 on,
     * the small and thumb paths both point to "pages/mobile/3.jpg".
     */
    public Page(int pageNumber, String remoteDir, String localDir, int orgPageWidth, int orgPageHeight, int bookInfoVersion) {
        this.pageNumber = pageNumber;
        this.dynamicInteractiveItems = false;
        remoteLargeImagePath = remoteDir + "pages/large/" + pageNumber + ".jpg";
        largeImagePath = localDir + "files/pages/large/" + pageNumber + ".jpg";
        if (bookInfoVersion < 100) {
            remoteSmallImagePath = remoteDir + "pages/tablet/" + pageNumber + ".jpg";
            smallImagePath = localDir + "files/pages/tablet/" + pageNumber + ".jpg";
            remoteThumbImagePath = remoteDir + "pages/smartphone/" + pageNumber + ".jpg";
            thumbImagePath = localDir + "files/pages/smartphone/" + pageNumber + ".jpg";
        } else {
            remoteSmallImagePath = remoteDir + "pages/mobile/" + pageNumber + ".jpg";
            smallImagePath = localDir + "files/pages/mobile/" + pageNumber + ".jpg";
            remoteThumbImagePath = remoteDir + "pages/mobile/" + pageNumber + ".jpg";
            thumbImagePath = localDir + "files/pages/mobile/" + pageNumber + ".jpg";
        }
        interactiveItems = new ArrayList<>();
        this.orgPageWidth = orgPageWidth;
        this.orgPageHeight = orgPageHeight;
    }

    public Boolean usesDynamicInteractiveItems() {
        return dynamicInteractiveItems;
    }

    /**
     * Reads the base grid from the first entry of layerDescription, whose "rows" and "columns"
     * values are strings parsed as integers. On a JSONException the error is printed and baseRows
     * and baseColumns keep their earlier values, null if never set. A non-numeric value throws
     * NumberFormatException out of this method.
     */
    public void configureGSIV(String remoteDir, JSONArray layerDescription, float columnScale, Integer layers, int baseWidth, int tileWidth, String localDir) {

        this.gsivEnabled = true;
        this.tileWidth = tileWidth;
        this.remoteTileDir = remoteDir;
        this.layerDescription = layerDescription;
        this.columnScale = columnScale;
        this.layers = layers;
        this.baseWidth = baseWidth;
        this.localFilesDir = localDir;
        JSONObject baseDetails = null;
        try {
            baseDetails = layerDescription.getJSONObject(0);
            this.baseRows = Integer.parseInt(baseDetails.getString("rows"));
            this.baseColumns = Integer.parseInt(baseDetails.getString("columns"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ready once the page's own items have loaded; audio book items added before that do not count.
     */
    public boolean interativeItemsReady() {

        return itemsLoaded;

    }

    public int getOrgPageWidth() {
        return orgPageWidth;
    }

    public int getOrgPageHeight() {
        return orgPageHeight;
    }

    /**
     * Prefers the downloaded large image, returned as a file: URI, and falls back to the remote
     * large image path when no local file exists.
     */
    public String getPrintFileUri() {
        File largePath = new File(largeImagePath);
        if (largePath.exists()) {
            return largePath.toURI().toString();
        }
        return remoteLargeImagePath;
    }

    /**
     * Also sets localFilesDir, which preloadInteractiveItemsJson uses to build the local JSON
     * path, so call this before preloading.
     */
    public void setDynamicInteractiveItems(Boolean dynamic, String remoteDir, String localDir) {
        this.dynamicInteractiveItems = dynamic;
        this.remoteFilesDir = remoteDir;
        this.localFilesDir = localDir;
    }

    /**
     * Besides storing the item, this posts a per-item notification to the main looper. Observers
     * therefore run on the main thread after the current message, even when this is called from a
     * worker thread.
     */
    public void addInteractiveItem(final InteractiveItem item) {

        // download and checkout items are not shown on the page
        if (item.type.equalsIgnoreCase("dow") ||
                item.type.equalsIgnoreCase("cart")) {
            return;
        }

        // The item is tagged with this page's number before it is stored, so it can be traced back
        // to its page.
        item.setPageNo(pageNumber);
        interactiveItems.add(item);

        if (threadHandler == null) {
            threadHandler = new Handler(Looper.getMainLooper());
        } else {
            if (!threadHandler.getLooper().getThread().isAlive()) {
                threadHandler = new Handler(Looper.getMainLooper());
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemsChanged(item);
            }
        });

    }

    /**
     * Same filtering and storing as addInteractiveItem, but no observer is notified. A caller
     * using this must call notifyItemsChanged itself if observers should refresh.
     */
    public void putInteractiveItem(final InteractiveItem item) {

        if (item.type.equalsIgnoreCase("dow") ||
                item.type.equalsIgnoreCase("cart")) {
            return;
        }

        item.setPageNo(pageNumber);
        interactiveItems.add(item);

    }

    /**
     * Unlike the other add methods, this does not filter download or cart types and does not
     * notify observers.
     */
    public void addAudioBookItem(final InteractiveItem item) {

        item.setPageNo(pageNumber);
        interactiveItems.add(item);

    }

    /**
     * Posts a single whole-list notification to the main thread. It iterates the observers at run
     * time, so observers added before the post runs are included.
     */
    public void notifyItemsChanged() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PageObserver observer : pageObservers) {
                    observer.interactiveItemsChanged();
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread. It is reached only through the Runnable that
     * addInteractiveItem posts to the main looper.
     */
    private void notifyItemsChanged(InteractiveItem item) {
        for (PageObserver observer : pageObservers) {
            observer.interactiveItemsChanged(item);
        }
    }

    /**
     * A null observer is ignored. Duplicates are not checked, so registering the same observer
     * twice makes it receive each notification twice.
     */
    public void setPageObserver(PageObserver pageObserver) {

        if (pageObserver == null)
            return;

        pageObservers.add(pageObserver);

    }

    /**
     * Empties the observer list.
     */
    public void removePageObservers() {
        pageObservers.removeAll(pageObservers);
    }

    /**
     * Returns the live list rather than a copy, so later additions show up in it and changes made
     * by the caller affect this page.
     */
    public ArrayList<InteractiveItem> getInteractiveItems() {
        return interactiveItems;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getLargeImagePath() {
        return largeImagePath;
    }

    public String getSmallImagePath() {
        return smallImagePath;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public String getRemoteLargeImagePath() {
        return remoteLargeImagePath;
    }

    public String getRemoteSmallImagePath() {
        return remoteSmallImagePath;
    }

    public String getRemoteThumbImagePath() {
        return remoteThumbImagePath;
    }

    private JSONObject getUriJsonObject(String urlString) {
        Boolean isUri = true;
        InputStream inputStream = null;
        if (urlString.contains("http://")) {
            inputStream = FlipbookUtils.getInputStreamForParser(urlString);
        } else if (urlString.contains("https://")) {
            inputStream = FlipbookUtils.getInputStreamForParser(urlString);
        } else {
            try {
                File file = new File(urlString);
                inputStream = new FileInputStream(file);
            } catch (Exception e) {
                isUri = false;
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = null;

        if (inputStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String json = sb.toString();
                jsonObject = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isUri) {
            return null;
        }

        return jsonObject;
    }

    /**
     * If the last task is still referenced and running, the new request fails at once through
     * callback.failed rather than starting a second loader. Otherwise a new task is remembered
     * weakly and submitted to the shared pool.
     */
    public void loadInteractiveItemsWithCallBack(final InterativeItemsCallback callback, final BookInfo bookInfo) {

        if (task != null && task.get() != null && task.get().running) {
            if (callback != null) {
                callback.failed(this);
            }
            return;
        }

        InterativeItemTask interativeItemTask = new InterativeItemTask(callback, bookInfo);
        task = new WeakReference<>(interativeItemTask);

        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }

        interativeItemTask.executeOnExecutor(executorService);

    }

    /**
     * doInBackground runs on a pool thread, and onPostExecute runs on the main thread, as
     * AsyncTask provides.
     */
    private class InterativeItemTask extends AsyncTask<Void, Void, Boolean> {

        private boolean running;
        private InterativeItemsCallback callback;
        private BookInfo bookInfo;

        InterativeItemTask(InterativeItemsCallback callback, BookInfo bookInfo) {
            this.callback = callback;
            this.bookInfo = bookInfo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The running flag is set only once the task actually starts on a pool thread.
            running = true;
            // Book versions of 100 and above use the V100 loader and older ones use V91. The
            // loader receives this Page and is given the job of placing items on it.
            Boolean result = (bookInfo.getVersion() >= 100 ? new InteractiveItemLoaderV100() : new InteractiveItemLoaderV91())
                    .loadInteractiveItemsWithCallBack(bookInfo, Page.this);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            running = false;
            if (result) {
                // Marked ready before the callback, so interativeItemsReady already reports true
                // when success runs.
                itemsLoaded = true;
                if (callback != null) {
                    // Success is delivered in a later main-loop message, while failure is
                    // delivered directly here on the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(interactiveItems, Page.this);
                        }
                    });
                }
            } else {
                if (callback != null) {
                    callback.failed(Page.this);
                }
            }
        }

    }

    /**
     * Does nothing unless dynamic items were enabled. For localFilesDir "/data/b/" and page 5, it
     * checks "/data/b/pages/interactive/5.json". If the file is missing, it asks BookInfo to queue
     * the relative path for download along with the page number. If the file exists, it loads the
     * items with no callback.
     */
    public void preloadInteractiveItemsJson(BookInfo bookInfo) {
        if (dynamicInteractiveItems) {
            String localPagePath = localFilesDir + "pages/interactive/" + pageNumber + ".json";
            File interactivePageFile = new File(localPagePath);
            if (!interactivePageFile.exists()) {
                bookInfo.addItemToDownloadQueue("pages/interactive/" + pageNumber + ".json", false, true, pageNumber);
            } else {
                loadInteractiveItemsWithCallBack(null, bookInfo);
            }
        }
    }

    /**
     * success receives the page's live item list, not a copy.
     */
    public interface InterativeItemsCallback {

        void success(ArrayList<InteractiveItem> interactiveItems, Page page);

        void failed(Page page);

    }
}
