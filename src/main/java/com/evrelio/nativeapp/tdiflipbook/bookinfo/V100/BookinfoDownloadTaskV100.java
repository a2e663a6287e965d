/*
 * Downloads a flipbook's JSON configuration, copies its layout, theme, feature, login and audio
 * settings into the shared BookInfo, and then downloads the page images, tiles and assets it
 * lists. run() posts execute() to the main looper. onPreExecute builds a disk-cached Picasso
 * instance, and doInBackground parses the file, builds Page objects and fills two lists,
 * priorityDownloads and downloadItems. downloadAllFiles starts several download chains that drain
 * those lists, with itemComplete turning filesDownloaded and totalFiles into a percentage for
 * BookInfo. Once the first page's interactive items have loaded, the audio book and the
 * translations are set up in turn, and only then is BookInfo told on the main thread that the
 * flipbook is ready.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.V100;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoHelper;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.FeatureItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Asynchronous task for reading the bookinfo.json file and using the response.
 */
public class BookinfoDownloadTaskV100 extends AsyncTask<Void, BookInfoEnums.ProgressEvent, ExecuteResultBundle> implements BookInfoDownloadTask {

    // PROPERTIES & COMPONENTS
    private final String TAG = BookinfoDownloadTaskV100.class.getSimpleName();                  // TAG is set to simple class name for use in debug logs
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Static, so it outlives a single task: onPreExecute of the next task shuts down the
     * downloader left by the previous one before creating its own.
     */
    private static OkHttpDownloader okHttpDownloader;                                           // Downloader used by picasso
    /**
     * Overwritten by getInputStreamFromUrlSynchronous on every connection it opens, including each
     * redirect hop, and disconnected afterwards by downloadFile, so it only ever refers to the
     * most recent synchronous connection.
     */
    private HttpURLConnection connection;                                                       // The current connection used for synchronous downloads

    private BookInfo bookInfo;                                                                  // The container holding the data for the flipbook
    private String bookinfoUrl;                                                                 // The url used to get the bookinfo data from.
    private String flipbookUrl;                                                                 // The url used to get the flipbook data from.
    /**
     * The normal download queue. Chains take from index 0, so items download in the order they
     * were queued. onCancelled clears it, and its size is what getRemainingItems reports.
     */
    private ArrayList<DownloadItem> downloadItems;
    /**
     * Only filled in live view. Each chain drains this list before it touches downloadItems, and
     * doInBackground does not return until this list is empty.
     */
    private ArrayList<DownloadItem> priorityDownloads;
    /**
     * Created lazily on the first download and passed to AndroidNetworking, so the network work of
     * every chain shares one background thread even when several chains are running.
     */
    private Executor downloadExecutor;

    /**
     * Also incremented whenever a queue request is skipped as a duplicate or because its file is
     * already on disk, so skipped files still count toward progress.
     */
    private float filesDownloaded = 0;                                                          // The number of files downloaded so far
    private float itemsInProgress = 0;
    /**
     * A float so that filesDownloaded / totalFiles in itemComplete is floating-point division
     * rather than integer division.
     */
    private float totalFiles;                                                                   // The calculated total files that need downloaded from every page of the flipbook
    private float progress;                                                                     // The current progress as determined by files downloaded and total files.
    private Boolean isParsingAudioBook;

    /**
     * success(enabled) reports whether audio book items were added. fail() means the audio book
     * could not be read. Both callers continue to translateThenReady either way.
     */
    interface AudioBookCallback {
        void success(boolean enabled);
        void fail();
    }

    /**
     * Lets a download chain continue after an item has finished, once its retries are used up or
     * it has been rejected.
     */
    private interface DownloadCallback {
        void downloadFinished(boolean success);
    }

    /**
     * Pairs a local destination path with its remote URL, and carries the retry count and the page
     * to notify when the file arrives.
     */
    private class DownloadItem {
        /**
         * Incremented before every try. Both download paths stop retrying once it reaches 5.
         */
        int attempts = 0;
        public String localPath;
        String remotePath;
        public boolean notify;
        /**
         * Read only when notify is true. It is a 0-based page index.
         */
        public int pageIndex;

        DownloadItem(String loc, String rem) {
            localPath = loc;
            remotePath = rem;
            notify = false;
        }

        /**
         * Marks the item so BookInfo.pageWasDownloaded(pageIndex) is called when the download
         * ends. Only the live-view branches of addItemToDownloadQueue call it.
         */
        void setNeedsNotify(int index) {
            pageIndex = index;
            notify = true;
        }

        /**
         * Compares remote paths only, so two items for the same URL are equal even if their local
         * paths differ. ArrayList.remove(item) in downloadNextItem relies on this comparison.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof DownloadItem) {
                DownloadItem compare = (DownloadItem)obj;
                return compare.remotePath.equals(remotePath);
            }
            return super.equals(obj);
        }

        String filename() {
            Uri downloadUri = Uri.parse(remotePath);
            return downloadUri.getLastPathSegment();
        }
    }

    /**
     * Allows the BookInfoDownloadTask to run.
     */
    @Override
    public void run() {
        // AsyncTask.execute must be called on the UI thread, so the call is posted to the main
        // looper. Any exception it throws, such as IllegalStateException when the task has already
        // been executed, is swallowed.
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        execute();
                    }
                    catch(Exception exception)
                    {
                        return;
                    }
                }
            });
        }
        catch (Exception exception)
        {
            return;
        }
    }


    /**
     * Allows the BookInfoDownloadTask to be cancelled
     */
    @Override
    public void cancel() {
        // Passing true lets a running doInBackground be interrupted. The polling loop in
        // downloadAllFiles also checks isCancelled on every pass.
        super.cancel(true);
    }

    public BookinfoDownloadTaskV100(BookInfo bookInfo)
    {
        // The exact class is required: a subclass of BookInfo is rejected with the same
        // NullPointerException as a null argument.
        if (bookInfo == null || bookInfo.getClass() != BookInfo.class) {
            throw new NullPointerException("Bookinfo cannot be null for BookinfoDownloadTaskV90");
        }
        this.bookInfo = bookInfo;

        // flipbookUrl is the prefix that addItemToDownloadQueue adds to relative paths, and the
        // part it replaces with the local files directory when building local paths.
        flipbookUrl = bookInfo.getFlipbookFilesUrl();
        bookinfoUrl = bookInfo.getBookinfoUrl();
        downloadItems = new ArrayList<>();
        priorityDownloads = new ArrayList<>();

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Only the normal queue is cleared here. priorityDownloads keeps its items.
        downloadItems.clear();
    }

    @Override
    public int getRemainingItems() {
        return downloadItems != null ? downloadItems.size() : 0;
    }

    /**
     * Sets up the tile cache and the Picasso instance used for page images.
     * These are performed BEFORE attempting to download the files.
     */
    @Override
    protected void onPreExecute()
    {
        /// Notify the bookInfo that we are starting to parse the bookinfo.json file
        bookInfo.bookinfoParsingBegan();

        // Releases the downloader from a previous task before the static field is replaced.
        if (okHttpDownloader != null) {
            okHttpDownloader.shutdown();
        }

        // The path is built by plain concatenation, so getLocalFilesDirectory is expected to end
        // with a separator. The same holds for every other local path built in this class.
        File cacheDir = new File(bookInfo.getLocalFilesDirectory() + "files/pages/tiles-cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Disk cached downloader for picasso
        okHttpDownloader = new OkHttpDownloader(cacheDir, Integer.MAX_VALUE);
        Picasso.Builder builder = new Picasso.Builder(bookInfo.getContext());
        builder.downloader(okHttpDownloader);
        builder.indicatorsEnabled(false);

        // set custom cache
        ActivityManager am = (ActivityManager) (bookInfo.getContext().getSystemService(Context.ACTIVITY_SERVICE));
        // When no ActivityManager is returned, no new Picasso instance is built and FlipbookUtils
        // keeps whatever instance it had before.
        if (am != null)
        {
            // Uses a third of the app's memory class, which is in megabytes, as the byte size of
            // the cache. For example, a memory class of 256 gives 256 / 3 = 85 in integer
            // division, so 85 * 1024 * 1024 bytes.
            int cacheSize = 1024 * 1024 * (am.getMemoryClass() / 3);
            builder.memoryCache(new LruCache(cacheSize));
            FlipbookUtils.setPicasso(builder.build());
        }
    }

    /**
     * When complete, notifies the bookInfo if the bookinfo could not be used.
     *
     * @param result The result of reading the bookinfo.
     */
    @Override
    protected void onPostExecute(ExecuteResultBundle result)
    {
        // SUCCESS is not handled here, because readiness is reported later by the translation
        // callbacks. Any result without a case is ignored.
        switch (result.getResult()) {
            case BAD_TEMPLATE: {
                bookInfo.magazineIsNotValidForBookinfo();
                break;
            }
            case NET_FAIL:
            case BAD_URL:
            case BAD_INFO: {
                bookInfo.bookinfoFailedToReadXml(result);
                break;
            }
        }
    }

    /**
     * Receives progress events published by the task.
     * @param progress The progress events.
     */
    @Override
    protected void onProgressUpdate(BookInfoEnums.ProgressEvent... progress)
    {

        BookInfoEnums.ProgressEvent progressEvent = progress[0];

        switch (progressEvent)
        {
            default: {

                break;
            }
        }
    }

    @Override
    protected ExecuteResultBundle doInBackground(Void... params)
    {
        Log.i(TAG, "   _____ ____     ____                        _    _________ \n" +
                "  |__  // __ \\   /  _/___________  _____     | |  / <  / __ \\\n" +
                "   /_ </ / / /   / // ___/ ___/ / / / _ \\    | | / // / / / /\n" +
                " ___/ / /_/ /  _/ /(__  |__  ) /_/ /  __/    | |/ // / /_/ / \n" +
                "/____/_____/  /___/____/____/\\__,_/\\___/     |___//_/\\____/  \n" +
                "                                                             ");
        // Runs on the AsyncTask worker thread, which is why the synchronous network calls made
        // during parsing are allowed here.
        return parseJsonBookinfo();
    }

    /**
     * Works out where bookinfo.json lives on disk, downloads a fresh copy when the network is up,
     * and returns the local path under the key "path".
     */
    private Bundle initBookInfoFile() {
        Bundle initBundle = new Bundle();
        Boolean shouldDownload = true;


        String filePath = bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());
        File book = new File(filePath);

        // Offline with no cached copy: nothing is downloaded, but the path is still returned for
        // the parse step to try.
        if (!bookInfo.isNetworkAvailable() && !book.exists()) {
            Log.w(TAG, "No network and no local file");
            shouldDownload = false;
        }
        else if (book.exists() && !bookInfo.isNetworkAvailable()) {
            shouldDownload = false;
        }
        else if (book.exists()) {
            book.delete();
        }

        if (shouldDownload) {
            // A synchronous download on this worker thread, with up to five attempts.
            downloadFile(new DownloadItem(filePath, bookinfoUrl));
        }

        initBundle.putString("path", filePath);
        return initBundle;
    }

    /**
     * Parses the bookinfo.json file. runs on a background thread.
     */
    private ExecuteResultBundle parseJsonBookinfo()
    {
        // Stays SUCCESS unless the JSON comes back null (BAD_URL) or the inner catch rejects an
        // exception (BAD_INFO).
        BookInfoEnums.ExecuteResult result = BookInfoEnums.ExecuteResult.SUCCESS;
        Exception exception = null;
        String filePath;

        try
        {
            // [1] Download the Bookinfo JSON
            Bundle bookInfoFile = initBookInfoFile();
            filePath = bookInfoFile.getString("path");

            try {

                // [2] Start parsing
                JSONObject bookinfoJson;
                // The JSON is read from the remote bookinfo URL together with the local path
                // prepared above.
                bookinfoJson = FlipbookUtils.getUriJsonObject(bookInfo.getBookinfoUrl(), filePath);

                if (bookinfoJson != null) {

                    // Runs before any pages are generated, so on a first parse the empty-pages
                    // check in addAssetsToDownloadQueue passes.
                    addAssetsToDownloadQueue(bookinfoJson);

                    if (bookinfoJson.has("issueId")) {
                        int issueid = bookinfoJson.getInt("issueId");
                        bookInfo.setIssueid(String.valueOf(issueid));
                    } else {
                        // Without an issueId in the JSON, the last path segment of flipbookUrl is
                        // used as the issue id.
                        Uri uri = Uri.parse(flipbookUrl);
                        String issueid = uri.getLastPathSegment();
                        bookInfo.setIssueid(issueid);
                    }

                    // [2.1] Get viewmode information
                    final boolean isHD = bookInfo != null && bookInfo.getContext() != null ? bookInfo.getContext().getResources().getBoolean(R.bool.tablet) : false;
                    JSONObject imagesObj = bookinfoJson.getJSONObject("images");
                    bookInfo.setOrgPageWidth(imagesObj.getInt("width"));
                    bookInfo.setOrgPageHeight(imagesObj.getInt("height"));
                    JSONObject viewModeObj = bookinfoJson.getJSONObject("viewMode");
                    viewModeObj = viewModeObj.getJSONObject(isHD ? "tablet" : "mobile");
                    String style = viewModeObj.getString("style");
                    boolean hasTiles = viewModeObj.getBoolean("tiles");
                    boolean isVertical = viewModeObj.getBoolean("vertical");
                    // Any style other than "slide", compared without regard to case, turns on the
                    // presentation view.
                    bookInfo.setPresentationViewEnabled(!style.equalsIgnoreCase("slide"));
                    bookInfo.setVerticalScroll(isVertical);
                    if (hasTiles) {
                        JSONObject tilerLayers = bookinfoJson.getJSONObject("tiles");
                        // When tiles are used and calculateLayerSizes returns false,
                        // calcMaxZoomLevel is the fallback. Without tiles, calcMaxZoomLevel is
                        // always used.
                        if (!TilerLayerCalculator.calculateLayerSizes(tilerLayers, bookInfo)) {
                            bookInfo.calcMaxZoomLevel();
                        }
                    } else {
                        bookInfo.calcMaxZoomLevel();
                    }
                    // The page count is read as a string and parsed. A value that is not numeric
                    // throws NumberFormatException, which the inner catch turns into BAD_INFO.
                    bookInfo.setNumPages(Integer.parseInt((bookinfoJson.getString("numberOfPages"))));
                    // Must be set before generatePages and downloadGSIVImages, which both read it.
                    // With 4, pages 1 to 4 get priority downloads.
                    bookInfo.setPreCacheAmount(4);
                    JSONArray interativePages = bookinfoJson.getJSONArray("interactivePages");
                    // Depends on the page count and the original page sizes having been set above.
                    generatePages();

                    if (interativePages.length() > 0) {
                        for (int i = 0; i < interativePages.length(); i++) {
                            int pageNumber = interativePages.getInt(i);
                            // The JSON lists 1-based page numbers, so 1 is subtracted to get the
                            // page index.
                            bookInfo.getPage(pageNumber - 1).setDynamicInteractiveItems(true, bookInfo.getFlipbookFilesUrl(), bookInfo.getLocalFilesDirectory());
                        }
                    }

                    JSONObject introCover = bookinfoJson.has("intro") ? bookinfoJson.getJSONObject("intro") : null;
                    if (introCover != null) {
                        String introAsset = introCover.has("link") ? introCover.getString("link") : null;
                        if (introAsset != null) {
                            bookInfo.introImageEnabled = true;
                            bookInfo.introImagename = introAsset;
                            // Queued as priority with no page notify. Outside live view,
                            // addItemToDownloadQueue ignores the priority flag.
                            addItemToDownloadQueue(bookInfo.introImagename, true, false, -1);
                        }
                    }
                    bookInfo.setRightToLeft(bookinfoJson.getBoolean("rightToLeft"));
                    String theme = bookinfoJson.getString("theme");
                    // Any value other than exactly "light" selects the dark theme.
                    bookInfo.setSkinTheme(theme.equals("light") ? BookInfo.SkinTheme.LIGHT_THEME : BookInfo.SkinTheme.DARK_THEME);
                    bookInfo.highlightHotspotsEnabled = bookinfoJson.getBoolean("highlightHotspots");
                    bookInfo.highlightHotspotsDuration = 1; // Hotspots are always highlighted for 1 second
                    // An optional key: when it is missing, covers are not centred.
                    bookInfo.centerCovers = bookinfoJson.has("centerCover") && bookinfoJson.getBoolean("centerCover");

                    // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                    // Here that ends the whole parse as BAD_INFO, whereas the preloader colour
                    // below is wrapped in its own try.
                    String iconColor = bookinfoJson.getString("iconColour").replace("0x", "");
                    String panelColor = bookinfoJson.getString("iconBackgroundColour").replace("0x", "");
                    bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(panelColor));
                    bookInfo.setFeaturePanelIconColor(Color.parseColor(iconColor));

                    JSONObject backgroundAudio = bookinfoJson.has("backgroundAudio") ? bookinfoJson.getJSONObject("backgroundAudio") : null;
                    if (backgroundAudio != null) {
                        if (backgroundAudio.getBoolean("enabled")) {
                            String audioFile = backgroundAudio.getString("audioFile");
                            bookInfo.setBackgroundAudioOn(true);
                            // Queued as a normal, non-priority item without a page notify.
                            addItemToDownloadQueue(audioFile, false, false, 0);
                        }
                    }

                    boolean enableBanners = bookinfoJson.getBoolean("topBanner");
                    if (bookInfo.isLiveView()) {
                        // In live view, banners also need the tablet resource flag from the
                        // delegate's context.
                        bookInfo.setBannersEnabled(enableBanners && bookInfo.getDelegate().getBookContext(bookInfo).getResources().getBoolean(R.bool.tablet));
                    }
                    else {
                        bookInfo.setBannersEnabled(enableBanners);
                    }

                    String preloaderColor = bookinfoJson.getString("preloaderColour");
                    // A colour that cannot be parsed is only logged here, so parsing carries on
                    // with the preloader colour unchanged.
                    try {
                        bookInfo.setPreLoaderColor(Color.parseColor(preloaderColor));
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Failed setting color");
                        e.printStackTrace();

                    }
                    bookInfo.setGutterHeight(Integer.parseInt(bookinfoJson.getString("skinlessGutter")));
                    // Boolean.parseBoolean is true only for "true" in any case, so every other
                    // string turns page shadows off.
                    bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(bookinfoJson.getString("dropShadow")));

                    // getString throws when the key is missing, so this key is required.
                    String backgroundImage = bookinfoJson.getString("backgroundImage");
                    if (backgroundImage != null) {
                        downloadBackgroundImage(backgroundImage);
                    }

                    // A disabled spine shading is stored as a width of 0.
                    JSONObject spineShading = bookinfoJson.getJSONObject("spineShading");
                    if (spineShading.getBoolean("enabled")) {
                        int spineWidth = spineShading.getInt("width");
                        bookInfo.setSpineShading(spineWidth);
                    }
                    else {
                        bookInfo.setSpineShading(0);
                    }

                    String brandId = bookinfoJson.getString("brandId");
                    bookInfo.setCompanyId(brandId);

                    // Bottom navigation is enabled unless explicitly set to none
                    boolean bottomNavEnabled = !bookinfoJson.has("v318b") || !bookinfoJson.getString("v318b").equalsIgnoreCase("none");
                    bookInfo.bottomNavigationEnabled = bottomNavEnabled;
                    JSONObject features = bookinfoJson.has("features") ? bookinfoJson.getJSONObject("features") : null;
                    if (features != null) {
                        // When features are hidden, the panels object is not read at all.
                        boolean hideFeatures = features.getBoolean("hide");
                        bookInfo.setFeaturesEnabled(!hideFeatures);
                        if (!hideFeatures) {
                            int total = features.getInt("total");
                            JSONObject panels = features.getJSONObject("panels");
                            // Each panel value is a 1-based position. For example,
                            // {"search":2,"contents":1} with total 2 gives [contents, search].
                            // Values of 0 or less are skipped. A value above total throws and ends
                            // the parse as BAD_INFO, and two keys with the same position leave
                            // whichever the iterator visits last.
                            FeatureItem[] featureItems = new FeatureItem[total];
                            Iterator<String> panelIds = panels.keys();
                            while (panelIds.hasNext()) {
                                String featureName = panelIds.next();
                                int index = panels.getInt(featureName) - 1;
                                if (index > -1) {
                                    featureItems[index] = new FeatureItem(featureName, index);
                                }
                            }
                            ArrayList<BookInfo.Feature> enabledFeatures = new ArrayList<>();
                            for (FeatureItem item : featureItems) {
                                // Positions that no panel claimed stay null and are skipped.
                                if (item == null) {
                                    continue;
                                }
                                // "contents" and "search" also set the flags that decide below
                                // whether menu.json and search.json are fetched. An unknown name
                                // is only logged.
                                switch (item.getName()) {
                                    case "contents": {
                                        bookInfo.setContentsMenuEnabled(true);
                                        enabledFeatures.add(BookInfo.Feature.CONTENTS);
                                        break;
                                    }
                                    case "thumbnails": {
                                        enabledFeatures.add(BookInfo.Feature.THUMBNAILS);
                                        break;
                                    }
                                    case "bookmarks": {
                                        enabledFeatures.add(BookInfo.Feature.BOOKMARKS);
                                        break;
                                    }
                                    case "sharing": {
                                        enabledFeatures.add(BookInfo.Feature.SHARING);
                                        break;
                                    }
                                    case "translate": {
                                        enabledFeatures.add(BookInfo.Feature.TRANSLATE);
                                        break;
                                    }
                                    case "search": {
                                        bookInfo.setSearchEnabled(true);
                                        enabledFeatures.add(BookInfo.Feature.SEARCH);
                                        break;
                                    }
                                    case "clipping": {
                                        enabledFeatures.add(BookInfo.Feature.CLIPPING_TOOL);
                                        break;
                                    }
                                    case "autoflip": {
                                        enabledFeatures.add(BookInfo.Feature.AUTO_FLIP);
                                        break;
                                    }
                                    case "download": {
                                        enabledFeatures.add(BookInfo.Feature.DOWNLOAD);
                                        break;
                                    }
                                    case "print": {
                                        enabledFeatures.add(BookInfo.Feature.PRINT);
                                        break;
                                    }
                                    default: {
                                        Log.w(TAG, "Feature '" + item.getName() + "' was not recognised.");
                                    }
                                }
                            }
                            // The list is stored in panel order.
                            bookInfo.setEnabledFeatures(enabledFeatures);
                        }
                    }

                    // When login is missing or disabled, login is off and the user counts as
                    // already authenticated.
                    if (bookinfoJson.has("userLogin")) {
                        JSONObject userLoginJson = bookinfoJson.getJSONObject("userLogin");
                        if (userLoginJson.getBoolean("enabled")) {
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserAuthenticated(false);
                            // Login stays enabled when this block fails. For example, type "zoom"
                            // without a "value" key throws at getString and falls back to
                            // LOGIN_START.
                            try {
                                String type = userLoginJson.getString("type");
                                final JSONObject forgotPassword = userLoginJson.has("forgotPassword") ? userLoginJson.getJSONObject("forgotPassword") : null;
                                String value = userLoginJson.getString("value");
                                if (forgotPassword != null) {
                                    if (forgotPassword.getBoolean("enabled")) {
                                        String link = forgotPassword.getString("link");
                                        bookInfo.setUserLoginForgotLink(link);
                                    }
                                }
                                // For "time", value is read as seconds. For "page" or "pages",
                                // value is read as a page number. Any other type logs the user in
                                // at the start.
                                switch (type) {
                                    case "time": {
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                                        bookInfo.setUserLoginTimeoutSeconds(Integer.parseInt(value));
                                        break;
                                    }
                                    case "pages":
                                    case "page": {
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                        bookInfo.setUserLoginPageNumber(Integer.parseInt(value));
                                        break;
                                    }
                                    case "zoom": {
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                                        break;
                                    }
                                    default: {
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to set the correct login type and data. Defaulting to login on start", e);
                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                            }
                        }
                        else {
                            bookInfo.setUserLoginEnabled(false);
                            bookInfo.setUserAuthenticated(true);
                        }
                    }
                    else {
                        bookInfo.setUserLoginEnabled(false);
                        bookInfo.setUserAuthenticated(true);
                    }

                    // Download the contents menu and search data files
                    String filePath1 = bookInfo.getLocalFilesDirectory() + "files/data";

                    if (bookInfo.isContentsMenuEnabled()) {
                        // A synchronous download into files/data. downloadAllFiles later queues
                        // data/menu.json, which maps to the same local file, so once this download
                        // succeeds the queued copy is skipped and counted as done.
                        ANResponse downloadResponse = AndroidNetworking.download(bookInfo.getFlipbookFilesUrl() + "data/{filename}", filePath1, "menu.json")
                                .addPathParameter("filename", "menu.json")
                                .build().executeForDownload();
                        if (!downloadResponse.isSuccess()) {
                            Log.e(TAG, "Contents file could not be downloaded. " + downloadResponse.toString());
                        }
                    }

                    if (bookInfo.isSearchEnabled()) {
                        // The same synchronous download for the search data. A failure is only
                        // logged, as for the menu.
                        ANResponse downloadResponse = AndroidNetworking.download(bookInfo.getFlipbookFilesUrl() + "data/{filename}", filePath1, "search.json")
                                .addPathParameter("filename", "search.json")
                                .build().executeForDownload();
                        if (!downloadResponse.isSuccess()) {
                            Log.e(TAG, "Contents file could not be downloaded. " + downloadResponse.toString());
                        }
                    }

                    // Parsing is reported as ended before banners are parsed and before the file
                    // downloads begin.
                    bookInfo.bookinfoParsingEnded();
                    if (bookInfo.isBannersEnabled()) {
                        parseBanners();
                    }

                    // Blocks this worker thread until the priority queue has been emptied.
                    downloadAllFiles();

                    Log.i(TAG, "Loading interactive items for first page");
                    // Whether the first page's interactive items load or fail, the same audio book
                    // check and translations follow, so both branches end in translateThenReady.
                    bookInfo.getPage(0).loadInteractiveItemsWithCallBack(new Page.InterativeItemsCallback() {
                        @Override
                        public void success(ArrayList<InteractiveItem> items, Page page) {
                            Log.w(TAG, "First page interactive items obtained");
                            final JSONObject jsnObject = bookinfoJson;
                            checkAudioBookWithCallBack(jsnObject, new AudioBookCallback() {
                                @Override
                                public void success(boolean enabled) {
                                    Log.w(TAG, "Flipbook opening " + (enabled ? "with audio book enabled" : "without audio book"));
                                    translateThenReady();
                                }

                                @Override
                                public void fail() {
                                    Log.w(TAG, "Audio book failed to parse but the flipbook will open anyway");
                                    translateThenReady();
                                }
                            });
                        }

                        @Override
                        public void failed(Page page) {
                            Log.w(TAG, "Failed to obtain First page interactive items");
                            final JSONObject jsnObject = bookinfoJson;
                            checkAudioBookWithCallBack(jsnObject, new AudioBookCallback() {
                                @Override
                                public void success(boolean enabled) {
                                    Log.w(TAG, "Flipbook opening " + (enabled ? "with audio book enabled" : "without audio book"));
                                    translateThenReady();
                                }

                                @Override
                                public void fail() {
                                    Log.w(TAG, "Audio book failed to parse but the flipbook will open anyway");
                                    translateThenReady();
                                }
                            });
                        }
                    }, bookInfo);


                }
                else
                {
                    Log.e(TAG, "Problem retrieving JSON bookinfo, came back null");
                    // BAD_URL makes onPostExecute call bookinfoFailedToReadXml.
                    result = BookInfoEnums.ExecuteResult.BAD_URL;
                }

            }
            catch (Exception e)
            {
                Log.e(TAG, "Problem parsing the bookinfo file ", e);
                e.printStackTrace();

                // Exceptions whose message mentions ".close()" are logged but leave the result as
                // SUCCESS. An exception with no message fails the parse.
                if (e.getMessage() == null || !e.getMessage().contains(".close()"))
                {
                    result = BookInfoEnums.ExecuteResult.BAD_INFO;
                    exception = e;
                }
            }
        }
        catch(Exception e)
        {
            // Errors from initBookInfoFile end up here. The result is left as it was, so
            // onPostExecute reports nothing for them.
            exception = e;
            Log.e(TAG, "Problem parsing bookinfo json : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return new ExecuteResultBundle(result, exception);
    }

    /**
     * Loads the translations, then tells BookInfo the flipbook is ready. Both outcomes post to the
     * main looper, so flipbookHasBecomeReadyForShow always runs on the UI thread.
     */
    private void translateThenReady() {
        Log.i(TAG,  "Loading Translations");
        bookInfo.translations = new FlipbookTranslations(91);
        bookInfo.translations.initialiseUsingDefaultsWithCallback(bookInfo.getContext(), new FlipbookTranslations.FlipbookTranslationCallack() {
            @Override
            public void success() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bookInfo.flipbookHasBecomeReadyForShow();
                    }
                });
            }

            @Override
            public void failed() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<BookInfo.Feature> features = bookInfo.getEnabledFeatures();
                        // Removes TRANSLATE from the features when the translations fail to load.
                        // Removing it when it was never enabled changes nothing.
                        features.remove(BookInfo.Feature.TRANSLATE);
                        bookInfo.setEnabledFeatures(features);
                        Log.e(TAG, "Translations failed to initialise so disabling translation feature");
                        bookInfo.flipbookHasBecomeReadyForShow();
                    }
                });
            }
        });
    }

    /**
     * Decides the audio book from the JSON. A null object, a missing key or a false value all
     * report success(false). When it is enabled, a local audiobook.json is reused if it exists,
     * and otherwise it is downloaded first. The callback may therefore run on the thread that
     * delivers the download result.
     */
    private void checkAudioBookWithCallBack(final JSONObject jsnObject, final AudioBookCallback callback) {
        if (jsnObject != null) {
            if (jsnObject.has("audioBook")) {
                try {
                    boolean isEnabled = jsnObject.getBoolean("audioBook");
                    if (isEnabled) {
                        String audioBookData = flipbookUrl + "data/audiobook.json";
                        String filePath = bookInfo.getLocalFilesDirectory() + "files/data/audiobook.json";

                        final File file = new File(filePath);

                        if (file.exists()) {
                            JSONArray jsonArray = FlipbookUtils.getUriJsonArray(file.getAbsolutePath(), null);
                            boolean success = parseAudioBookJson(jsonArray);
                            if (success) {
                                callback.success(true);
                            }
                            else {
                                callback.fail();
                            }
                        }
                        else {
                            // The directory is the absolute path with the file name removed, so
                            // the file downloads next to where the existence check above looked.
                            AndroidNetworking.download(audioBookData, file.getAbsolutePath().replace(file.getName(), ""), file.getName())
                                    .setPriority(Priority.HIGH)
                                    .setTag(audioBookData)
                                    .build().startDownload(new DownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    File audiobookFile = new File(file.getAbsolutePath());
                                    if (audiobookFile.exists()) {
                                        JSONArray jsonArray = FlipbookUtils.getUriJsonArray(audiobookFile.getAbsolutePath(), null);
                                        boolean success = parseAudioBookJson(jsonArray);
                                        if (success) {
                                            callback.success(true);
                                        }
                                        else {
                                            callback.fail();
                                        }
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    callback.fail();
                                }
                            });
                        }
                    } else {
                        callback.success(false);
                    }

                } catch (Exception e) {
                    // getBoolean throws for a value that cannot be read as a boolean, which is
                    // reported through fail().
                    Log.e(TAG, "Could not enable audiobook", e);
                    callback.fail();
                }
            } else {
                callback.success(false);
            }
        }
        else {
            callback.success(false);
        }
    }

    /**
     * Each entry holds page, type and value. "audio" queues the file and adds an auto-starting
     * audio item to the page. Any other type adds an auto-starting delay whose duration is value
     * parsed as an int. Bad entries are logged and skipped. For example, three entries with one
     * missing "page" add 2 items and return true, while an empty array returns false.
     */
    private boolean parseAudioBookJson(JSONArray jsonArray) {
        int numbersAdded = 0;

        for (int audioNum = 0; audioNum < jsonArray.length(); audioNum++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(audioNum);
                int page = obj.getInt("page");
                String type = obj.getString("type");
                String value = obj.getString("value");
                Page relevantPage = bookInfo.getPage(page-1);

                if (type.equalsIgnoreCase("audio")) {
                    Uri fileUri = Uri.parse(value);
                    String audioDir = bookInfo.getLocalFilesDirectory() + "files/audiobook/";
                    // A last segment such as ".." resolves to the parent of the audiobook
                    // directory, so the entry is skipped and not counted.
                    if (!isWithinDirectory(audioDir, new File(audioDir + fileUri.getLastPathSegment()))) {
                        Log.w(TAG, "Audio book item has an invalid file name: " + value);
                        continue;
                    }
                    // Added straight to the normal queue, bypassing the duplicate check, the
                    // on-disk check and the filesDownloaded counting in addItemToDownloadQueue.
                    downloadItems.add(new DownloadItem(bookInfo.getLocalFilesDirectory() + "files/audiobook/" + fileUri.getLastPathSegment(), value));

                    InteractiveItem audioRef = new InteractiveItem(0, 0, 1, 1, "aud");
                    audioRef.setLocalTarget(bookInfo.getLocalFilesDirectory() + "files/audiobook/" + fileUri.getLastPathSegment());
                    audioRef.setTarget(value);
                    audioRef.setAutoStart(true);
                    relevantPage.addAudioBookItem(audioRef);
                }
                else {
                    InteractiveItem delayRef = new InteractiveItem(0, 0, 1, 1, "del");
                    delayRef.setDelayDuration(Integer.parseInt(value));
                    delayRef.setAutoStart(true);
                    relevantPage.addAudioBookItem(delayRef);
                }
                numbersAdded++;
            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to get item from Audio book Json Array", e);
            }
            catch (Exception e) {
                Log.e(TAG, "Unknown problem when parsing audio book", e);
            }
        }
        Log.i(TAG, "Finished parsing audio book data with " + numbersAdded + " items added");
        return numbersAdded > 0;
    }

    /**
     * Runs only while the BookInfo has no pages, which is a first parse. The preloader and the
     * buttons are downloaded directly here rather than queued.
     */
    private void addAssetsToDownloadQueue(JSONObject jsonObject) {
        if (bookInfo.getPages().size() == 0){
            try {
                downloadPreLoader(jsonObject.getString("preloader"));
            }
            catch (JSONException e) {
                Log.e(TAG, "Could not get preloader address from json", e);
            }
            downloadButtons();
            addOptionalsToQueue();
        }
    }

    private void addOptionalsToQueue() {
    }

    /**
     * The banner JSON is queued for download and is also read directly from its URL. Images whose
     * name contains ".swf" are left out. With no usable banners, banners are turned off. Any
     * exception is only printed, which leaves the banner settings as they were.
     */
    private void parseBanners()
    {
        try {
            ArrayList<BannerItem> bannerItems = new ArrayList<BannerItem>();

            String filePath = flipbookUrl + "data/topbanner.json";
            addItemToDownloadQueue(filePath, true, false, -1);
            JSONObject jsonObject = FlipbookUtils.getUriJsonObject(filePath, null);
            if (jsonObject != null) {
                jsonObject = jsonObject.getJSONObject("data");
                bookInfo.setBannerInterval(Integer.parseInt(jsonObject.getString("imageInterval")));
                JSONArray bannerArray = jsonObject.getJSONArray("item");
                for (int i = 0; i < bannerArray.length(); i++)
                {
                    JSONObject bannerObject = bannerArray.getJSONObject(i);
                    String bannerImage = bannerObject.getString("image");
                    String bannerLink = bannerObject.getString("link");

                    if (!bannerImage.contains(".swf"))
                    {
                        // The relative path is given the flipbookUrl prefix in
                        // addItemToDownloadQueue, so it matches bannerImagePath below.
                        addItemToDownloadQueue("assets/banner/"+bannerImage, true, false, -1);

                        String bannerImagePath = bookInfo.getFlipbookFilesUrl() + "assets/banner/" + bannerImage;
                        BannerItem banner = new BannerItem(bannerImagePath, bannerLink);
                        bannerItems.add(banner);
                    }
                }
            }

            if (bannerItems.size() == 0) {
                bookInfo.setBannersEnabled(false);
            }
            else {
                bookInfo.banners = bannerItems;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the remaining data files, fixes the progress total, starts the download chains and
     * waits for the priority queue to empty.
     */
    private void downloadAllFiles() {
        try {
            for (Page relevantPage : bookInfo.getPages()) {
                // Every page's interactive JSON is preloaded before the download chains start.
                relevantPage.preloadInteractiveItemsJson(bookInfo);
            }

            if (bookInfo.isContentsMenuEnabled()) {
                // Both data files are queued as priority in live view and as normal items
                // otherwise.
                addItemToDownloadQueue("data/menu.json", bookInfo.isLiveView(), false, -1);
            }

            if (bookInfo.isSearchEnabled()) {
                addItemToDownloadQueue("data/search.json", bookInfo.isLiveView(), false, -1);

            }

            // The total is taken from both queues after pages, assets, menu and search have been
            // queued. It is taken before GSIV tiles are added, which increment it themselves.
            // filesDownloaded is reset here, so any skipped items counted during queueing are
            // discarded.
            totalFiles = downloadItems.size() + priorityDownloads.size();
            filesDownloaded = 0;
            if (bookInfo.isGsivEnabled()) {
                downloadGSIVImages();
            }

            // Each call to downloadNextItem(true) below starts one chain that downloads a single
            // item at a time.
            int numOfThreads = BookInfoHelper.numberOfDownloadThreads();

            Log.i(TAG, "Beginning flipbook download with " + numOfThreads + " threads");
            Log.i(TAG, "There are " + priorityDownloads.size() + " priority items to download");

            for (int i = 0; i < numOfThreads; i++) {
                downloadNextItem(true);
            }

            // Polls every 200 ms. Items leave priorityDownloads when their download starts, so the
            // loop ends once every priority item has started, not once all have finished. An
            // interrupted sleep is printed and the loop goes on.
            while (priorityDownloads.size() > 0) {
                if (isCancelled()) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a tile for every page, layer, column and row, and adds each one to totalFiles. Tiles
     * that are skipped as duplicates or because they exist on disk are still added to totalFiles,
     * and they also increment filesDownloaded inside addItemToDownloadQueue.
     */
    private void downloadGSIVImages() {
        try {
            // Live view only uses layer 0.
            int numLayers = bookInfo.isLiveView() ? 1 : bookInfo.getLayers().length();
            int pages = bookInfo.getNumPages();
            for (int page = 1; page < pages + 1; page++) {
                int zoom;
                // The next layer index follows on from the zoom value of the current layer
                for (int layer = 0; layer < numLayers; layer = zoom + 1) {
                    JSONObject layerJson = bookInfo.getLayers().getJSONObject(layer);
                    zoom = Integer.parseInt(layerJson.getString("zoom"));
                    int columns = Integer.parseInt(layerJson.getString("columns"));
                    int rows = Integer.parseInt(layerJson.getString("rows"));
                    String path;

                    for (int col = 0; col < columns; col++) {
                        for (int row = 0; row < rows; row++) {
                            // For example, page 3, zoom 2, column 1, row 0 gives
                            // "pages/tiles/p3_2_1_0.jpg".
                            path = "pages/tiles/p" + page + "_" + zoom + "_" + col + "_" + row + ".jpg";
                            // Tiles for pages 1 up to the pre-cache amount are priority. The page
                            // number itself is passed as the page index, and notify is false.
                            addItemToDownloadQueue(path, page < bookInfo.getPreCacheAmount() + 1, false, page);
                            totalFiles++;
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * A priority chain takes priority items first and then moves on to normal items. A chain stops
     * once both queues are empty, and calls downloadCompleted when filesDownloaded has reached
     * totalFiles. Only the normal branch checks for cancellation.
     */
    private void downloadNextItem(final boolean priority) {
        try {
            if (priority && priorityDownloads.size() > 0) {
                final DownloadItem item = priorityDownloads.get(0);
                // remove(item) matches on the remote path through equals, which here removes the
                // item just read from index 0.
                priorityDownloads.remove(item);
                downloadFileWithCallback(item, new DownloadCallback() {
                    @Override
                    public void downloadFinished(boolean success) {
                        downloadNextItem(true);
                    }
                }, true);
            }
            else if (downloadItems.size() > 0 && !isCancelled()) {
                final DownloadItem item = downloadItems.get(0);
                downloadItems.remove(item);
                downloadFileWithCallback(item, new DownloadCallback() {
                    @Override
                    public void downloadFinished(boolean success) {
                        // The chain passes its own priority flag on, so a priority chain goes back
                        // to the priority queue first when new items appear there.
                        downloadNextItem(priority);
                    }
                }, priority);

            } else if (filesDownloaded >= totalFiles) {
                bookInfo.downloadCompleted();
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Counts one finished file, reports progress and continues the chain. For example, 25 of 200
     * files gives 12.5. Progress from 10.0 to 10.99 passes the % 10 < 1 check and is logged.
     * Reaching exactly 100 calls downloadCompleted.
     */
    private void itemComplete(DownloadItem item, boolean priority) {
        itemsInProgress--;
        filesDownloaded++;
        if (bookInfo != null) {
            progress = filesDownloaded / totalFiles * 100;
            if (progress % 10 < 1) {
                Log.i(TAG,"File download progress for flipbook at " + progress + "% with " + filesDownloaded + " files out of " + totalFiles);
            }
            bookInfo.updateDownloadProgress(progress);
            if (progress == 100.0) {
                bookInfo.downloadCompleted();
            }
        }
        else {
            Log.e(TAG, "BookInfo is null while updating download progress");
        }
        downloadNextItem(priority);
    }

    /**
     * Saves the image in the root of the local files directory under its last URL segment. An
     * existing file is reported at once. Otherwise it is downloaded at high priority, success is
     * reported to BookInfo and failure is only logged.
     */
    private void downloadBackgroundImage(String imagePath) {
        Uri downloadUri = Uri.parse(imagePath);
        final String filePath = bookInfo.getLocalFilesDirectory() + downloadUri.getLastPathSegment();

        File file = new File(filePath);
        // A URL whose last segment is ".." would resolve outside the files directory, so it is
        // rejected.
        if (!isWithinDirectory(bookInfo.getLocalFilesDirectory(), file)) {
            Log.e(TAG, "Background image has an invalid file name: " + imagePath);
            return;
        }
        if (!file.exists()) {
            AndroidNetworking.download(imagePath, bookInfo.getLocalFilesDirectory(), downloadUri.getLastPathSegment())
                    .setPriority(Priority.HIGH)
                    .setTag(imagePath)
                    .build().startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    bookInfo.backgroundImageDownloadedWithLocalPath(filePath);
                }

                @Override
                public void onError(ANError anError) {
                    Log.e(TAG, "Background image failed: " + anError.getErrorDetail() + ". " + imagePath);
                }
            });
        }
        else {
            bookInfo.backgroundImageDownloadedWithLocalPath(filePath);
        }
    }

    /**
     * Creates Page 1 to numPages in order. Large and small images are queued only when GSIV is
     * off, with notify set so BookInfo hears when each page (0-based) arrives. Thumbnails are
     * always queued without a notify. Pages up to the pre-cache amount are priority.
     */
    private void generatePages() {
        String rootDir = bookInfo.getLocalFilesDirectory();
        int numPages = bookInfo.getNumPages();
        for (int i = 1; i <= numPages; i++) {
            Page page = new Page(i, flipbookUrl, rootDir, bookInfo.getOrgPageWidth(), bookInfo.getOrgPageHeight(), 100);
            boolean priority = i < bookInfo.getPreCacheAmount() + 1;
            if (!bookInfo.isGsivEnabled()) {
                addItemToDownloadQueue(page.getRemoteLargeImagePath(), priority, true, i - 1);
                addItemToDownloadQueue(page.getRemoteSmallImagePath(), priority, true, i - 1);
            }
            addItemToDownloadQueue(page.getRemoteThumbImagePath(), priority, false, i - 1);
            bookInfo.addPage(page);
        }
    }

    /**
     * Follows the same steps as downloadBackgroundImage, but reports to
     * preloaderIconDownloadedWithLocalPath.
     */
    private void downloadPreLoader(String preloaderImageLink) {
        Uri downloadUri = Uri.parse(preloaderImageLink);
        final String filePath = bookInfo.getLocalFilesDirectory() + downloadUri.getLastPathSegment();

        File file = new File(filePath);
        if (!isWithinDirectory(bookInfo.getLocalFilesDirectory(), file)) {
            Log.e(TAG, "Preloader image has an invalid file name: " + preloaderImageLink);
            return;
        }
        if (!file.exists()) {
            AndroidNetworking.download(preloaderImageLink, bookInfo.getLocalFilesDirectory(), downloadUri.getLastPathSegment())
                    .setPriority(Priority.HIGH)
                    .setTag(preloaderImageLink)
                    .build().startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    bookInfo.preloaderIconDownloadedWithLocalPath(filePath);
                }

                @Override
                public void onError(ANError anError) {
                    Log.e(TAG, "Preloader image failed: " + anError.getErrorDetail() + ". " + preloaderImageLink);
                }
            });
        }
        else {
            bookInfo.preloaderIconDownloadedWithLocalPath(filePath);
        }
    }

    private void downloadButtons() {
        // Fixed icon file names, each fetched from assets/buttons/ under the flipbook files URL.
        String[] buttonImages = {"vo.png", "an.png", "ao.png", "ct.png", "dd.png", "ee.png", "el.png", "fh.png", "fl.png", "lg.png", "in.png", "it.png", "jt.png", "ns.png", "ph.png", "sc.png", "wk.png", "ig.png", "prss.png", "pfb.png", "pgo.png", "ptwi.png", "pslide.png", "pvim.png", "pflick.png", "part.png", "pem.png", "ptblr.png", "pyou.png", "pwrt.png", "wpg.png", "fwp.png"};
        String localDir = bookInfo.getLocalFilesDirectory() + "files/assets/buttons/";

        for (String button : buttonImages) {
            String subPath = "assets/buttons/" + button;
            String filePath = bookInfo.getFlipbookFilesUrl() + subPath;
            String local = localDir + button;

            File localFile = new File(local);
            // Only missing icons are fetched, synchronously, and they are not counted in the
            // download progress.
            if (!localFile.exists()) {

                ANResponse downloadResponse = AndroidNetworking.download(filePath, localDir, button).build().executeForDownload();
                if (!downloadResponse.isSuccess()) {
                    // Logs the HTTP status code when a response exists, and the error detail
                    // otherwise.
                    Log.w(TAG, "Button image failed to download with code: " + (downloadResponse.getError().getResponse() != null ? String.valueOf(downloadResponse.getError().getResponse().code()) : downloadResponse.getError().getErrorDetail()));
                }

            }
        }
    }

    @Override
    public void addItemToDownloadQueue(String filePath, boolean priority, boolean notify, int pageIndex) {
        if (filePath == null) {
            throw new NullPointerException("The path cannot be null");
        }

        // Any path containing "http" anywhere is treated as an absolute URL.
        if (!filePath.contains("http")) {
            filePath = flipbookUrl + filePath;
        }

        boolean add = true;
        // Non-priority requests check the normal queue for duplicates, and every request checks
        // the priority queue, all ignoring case. A priority request can therefore be added even
        // when the same URL is already in the normal queue.
        if (!priority) {
            for (DownloadItem item : downloadItems) {
                if (item.remotePath.equalsIgnoreCase(filePath)) {
                    add = false;
                }
            }
        }
        for (DownloadItem item : priorityDownloads) {
            if (item.remotePath.equalsIgnoreCase(filePath)) {
                add = false;
            }
        }
        DownloadItem item = new DownloadItem(filePath.replace(flipbookUrl, bookInfo.getLocalFilesDirectory() + "files/"), filePath);
        File file = new File(item.localPath);
        if (file.exists()) {
            add = false;
        }
        if (add) {
            // Priority and notify only take effect in live view. Otherwise every item goes to the
            // normal queue without a page notify.
            if (bookInfo.isLiveView()) {
                if (notify) {
                    item.setNeedsNotify(pageIndex);
                }
                if (priority) {
                    priorityDownloads.add(item);
                }
                else {
                    downloadItems.add(item);
                }
            }
            else {
                downloadItems.add(item);
            }
        }
        else {
            filesDownloaded++;
        }
    }

    /**
     * The destination file is given directly. Unlike the String version, both queues are checked
     * for duplicates whatever the priority.
     */
    @Override
    public void addItemToDownloadQueue(Uri filePath, File destFile, boolean priority, boolean notify, int pageIndex) {
        if (destFile == null) {
            throw new NullPointerException("The path cannot be null");
        }

        boolean add = true;
        for (DownloadItem item : downloadItems) {
            if (item.remotePath.equalsIgnoreCase(filePath.toString())) {
                add = false;
            }
        }
        for (DownloadItem item : priorityDownloads) {
            if (item.remotePath.equalsIgnoreCase(filePath.toString())) {
                add = false;
            }
        }

        if (destFile.exists()) {
            add = false;
        }
        if (add) {
            DownloadItem item = new DownloadItem(destFile.getAbsolutePath(), filePath.toString());
            if (bookInfo.isLiveView()) {
                if (notify) {
                    item.setNeedsNotify(pageIndex);
                }
                if (priority) {
                    priorityDownloads.add(item);
                }
                else {
                    downloadItems.add(item);
                }
            }
            else {
                downloadItems.add(item);
            }
        }
        else {
            filesDownloaded++;
        }
    }

    /**
     * A synchronous download used for bookinfo.json. Nothing is retried when no stream is
     * returned, which happens for a non-http URL, an unaccepted status code or an IOException.
     */
    private void downloadFile(DownloadItem item) {
        item.attempts++;
        File potentialFile = new File(item.localPath);
        // An existing local file is never downloaded again. A failed attempt deletes what it had
        // written, so that the retry fetches the file again.
        if (potentialFile.exists()) {
            return;
        }
        if (item.remotePath.contains("mp4")) {
            Log.e(TAG, "video");
        }
        InputStream inputStream = getInputStreamFromUrlSynchronous(item.remotePath);
        if (inputStream != null) {
            try {

                File destinationFile = new File(item.localPath);
                // The destination directory is everything before the last separator in the local
                // path.
                String destinationPath = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                boolean success = true;

                // make sure folder exists
                File targetDirectory = new File(destinationPath);
                if (!targetDirectory.exists()) {
                    success = targetDirectory.mkdirs();
                }

                // create file
                if (success) {
                    if (!destinationFile.exists()) {
                        success = destinationFile.createNewFile();
                    }
                }
                else {
                    Log.e(TAG, "Failed to create folder");
                }

                // save file
                if (success) {
                    OutputStream outputStream = new FileOutputStream(destinationFile);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                }
                else {
                    Log.e(TAG, "Failed to save file");
                }


            } catch (Exception e) {
                new File(item.localPath).delete();
                // attempts is incremented at the start of each call, so the fifth failed call sees
                // 5 and stops, for at most five tries in total.
                if (item.attempts < 5) {
                    // try again
                    downloadFile(item);
                }
            }
            finally {
                // Disconnects whichever connection getInputStreamFromUrlSynchronous stored last.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        else if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Downloads one item asynchronously on the shared executor. A rejected file name is counted as
     * complete without downloading. Each error retries until attempts reaches 5. The final failure
     * still notifies the page and counts the item as complete, so progress can reach 100 and page
     * listeners are not left waiting.
     */
    private void downloadFileWithCallback(final DownloadItem item, final DownloadCallback callback, final boolean priority) {
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newSingleThreadExecutor();
        }
        String locationPath = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
        if (item.filename().contains("ig.png")) {
            Log.e(TAG, "downloading image gallery icon");
        }
        // Rejects a file name that resolves outside its own directory, such as "..".
        if (!isWithinDirectory(locationPath, new File(locationPath, item.filename()))) {
            Log.w(TAG, "File has an invalid file name, " + item.remotePath);
            itemComplete(item, priority);
            callback.downloadFinished(false);
            return;
        }
        AndroidNetworking.download(item.remotePath, locationPath, item.filename())
                .setExecutor(downloadExecutor)
                .build().startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                if (item.notify) {
                    bookInfo.pageWasDownloaded(item.pageIndex);
                }
                // On success the item is completed, which advances filesDownloaded and continues
                // the chain.
                itemComplete(item, priority);
            }

            @Override
            public void onError(ANError error) {
                Log.w(TAG, "File failed to download, " + item.remotePath + ". " + error.getErrorBody(), error.getCause());
                // attempts starts at 0, so the first error makes it 1 and a retry follows. The
                // fifth error makes it 5 and ends the retries.
                item.attempts++;
                if (item.attempts < 5) {
                    downloadFileWithCallback(item, callback, priority);
                }
                else {
                    if (item.notify) {
                        bookInfo.pageWasDownloaded(item.pageIndex);
                    }
                    itemComplete(item, priority);
                    callback.downloadFinished(false);
                }
            }
        });
    }

    /**
     * Compares canonical paths, with a trailing separator added to the base, so "/a/b" does not
     * accept "/a/bc/x". The directory itself is not counted as inside. An IOException counts as
     * outside.
     */
    private static boolean isWithinDirectory(String directory, File file) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Nullable
    protected JSONObject getUriJsonObject(String uri) {
        if (uri.contains("https://") || uri.contains("http://") || uri.charAt(0) != '/') {
            ANResponse<JSONObject> response = AndroidNetworking.get(uri)
                    .addHeaders("User-Agent", "Flipbook Viewer Android")
                    .build().executeForJSONObject();

            if (response.isSuccess()) {
                Object obj = response.getResult();
                if (obj instanceof JSONObject) {
                    return (JSONObject)obj;
                } else {
                    Log.e(TAG, "Failed to get JSONObject from response");
                }
            } else {
                Log.e(TAG, "Failed to get JSONObject from url. " + response.getError().getErrorDetail());
            }
            return null;
        } else {

            JSONObject object = null;
            File file = new File(uri);

            StringBuilder text = new StringBuilder();
            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }

                object = new JSONObject(text.toString());
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Failed to get JSONObject from file.", e);
            } finally {
                try {
                    // br is still null when opening the file failed, so the resulting
                    // NullPointerException is caught along with IOException.
                    br.close();
                } catch (IOException | NullPointerException ex) {
                    // Fail silently
                }
            }

            return object;
        }

    }


    /**
     * Returns the response stream for status codes 200 to 399. It returns null for URLs that are
     * not http, for other codes and on IOException.
     */
    private InputStream getInputStreamFromUrlSynchronous(String url) {

        InputStream inputStream = null;

        if (url.contains("http://") || url.contains("https://")) {
            boolean redirect = true;
            int numRedirects = 0;

            try {
                do {
                    URL urlObject = new URL(url);
                    // setFollowRedirects is a static HttpURLConnection setting, so it applies to
                    // every HttpURLConnection in the process.
                    HttpURLConnection.setFollowRedirects(true);
                    connection = (HttpURLConnection) urlObject.openConnection();

                    // Check for redirect by response code, because the above setting doesn't follow redirects from http to https
                    switch (connection.getResponseCode()) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        // HttpURLConnection has no named constant for 307, so the number is
                        // written out.
                        case 307:
                            redirect = true;
                            numRedirects++;
                            // A Location value that does not form a valid URL makes new URL throw
                            // MalformedURLException, an IOException, so null is returned.
                            url = connection.getHeaderField("Location");
                            break;
                        default:
                            // HttpURLConnection should have already followed the redirect.
                            redirect = false;
                            break;
                    }
                } while (redirect && numRedirects < 2);

                int responseCode = connection.getResponseCode();
                if (responseCode > 199 && responseCode < 400) {
                    inputStream = connection.getInputStream();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return inputStream;
    }
}
