/*
 * Builds a flipbook's BookInfo from a JSON book description and then downloads the book's files.
 * onPreExecute replaces the shared Picasso instance and its disk-backed OkHttp downloader.
 * doInBackground fetches or reuses the local description, applies the config object to BookInfo,
 * creates pages and queues their images, then starts interactive-item loading and translations,
 * whose callbacks signal that the book is ready. Asynchronous downloads sit in two lists, filled
 * by addItemToDownloadQueue and drained by downloadNextItem; each OkHttp completion calls
 * itemComplete, which updates progress and pulls the next item. A few files are fetched
 * synchronously through downloadFile with HttpURLConnection, and the queue methods and
 * itemComplete are synchronized on this task because OkHttp callbacks run on the client's own
 * threads.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.V91;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo.SkinTheme;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoHelper;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums.ExecuteResult;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums.ProgressEvent;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page.InterativeItemsCallback;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements BookInfoDownloadTask on top of AsyncTask and is started through run(). The result
 * bundle reaches onPostExecute on the main thread, where failure results are reported back to the
 * BookInfo.
 */
public class BookinfoDownloadTaskV91 extends AsyncTask<Void, ProgressEvent, ExecuteResultBundle> implements BookInfoDownloadTask {


    /**
     * Drained first by downloadNextItem(true). It is filled only in live view, and
     * addItemToDownloadQueue scans it for duplicate remote paths before queueing a new item.
     */
    private ArrayList<DownloadItem> priorityDownloads;
    private List<Uri> gsivUrls;
    private int currentGSIV;
    private final String TAG = BookinfoDownloadTaskV91.class.getSimpleName();

    private BookInfo bookInfo = null;
    /**
     * Percentage of completed items, recomputed from filesDownloaded and totalFiles on every
     * completion in itemComplete.
     */
    private float progress;

    /**
     * Normal-priority queue; outside live view every queued item lands here. It is cleared under
     * this task's monitor when the task is cancelled.
     */
    private ArrayList<DownloadItem> downloadItems = null;
    /**
     * Denominator of the progress percentage. It is a float so that the division in itemComplete
     * is not integer division.
     */
    private float totalFiles;
    /**
     * Remote base URL of the book's files. Relative paths given to addItemToDownloadQueue are
     * appended to it, and with its "files/" segment removed it is the prefix swapped for the local
     * directory when URLs are mapped to local paths.
     */
    private String flipbookUrl;
    private String bookinfoUrl;
    /**
     * One client is shared by all queued downloads, so their calls share its connection pool and
     * dispatcher.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Set after the config block: true when the schema held an object under "v003".
     */
    private Boolean isParsingAudioBook;
    /**
     * Holds the connection opened most recently by getInputStreamFromUrlSynchronous. It is shared
     * across calls, and downloadFile disconnects it in its finally block.
     */
    private HttpURLConnection connection;
    /**
     * Static, so a later task can shut down the downloader built by an earlier one before
     * onPreExecute replaces it.
     */
    public static OkHttpDownloader okHttpDownloader;



    /**
     * Starts the task indirectly by posting execute() to the main looper, because AsyncTask has to
     * be executed from the main thread. Any exception is swallowed, including the one AsyncTask
     * throws when this task was already executed.
     */
    @Override
    public void run(){

        try {
            // The Handler is bound to the main looper, so the Runnable runs on the main thread
            // whatever thread calls run().
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        execute();
                    }catch (Exception e){

                    }
                }
            });
        }catch(Exception e){

        }
    }

    /**
     * Passes true for mayInterruptIfRunning, which interrupts the background thread. onCancelled
     * then clears the normal queue, and the priority wait loop in downloadAllFiles stops at its
     * next check.
     */
    @Override
    public void cancel(){
        this.cancel(true);
    }

    /**
     * Accepts only an instance of BookInfo itself, not a subclass, and throws NullPointerException
     * for both a null and a subclass argument. The base URL, the description URL and both queues
     * are fixed here, before any other method reads them.
     */
    public BookinfoDownloadTaskV91(BookInfo thisBookInfo)
    {
        if(thisBookInfo==null || thisBookInfo.getClass() != BookInfo.class)
        {
            throw new NullPointerException("Bookinfo cannot be null for BookinfoDownloadTaskV90");
        }
        bookInfo = thisBookInfo;
        flipbookUrl = bookInfo.getFlipbookFilesUrl();
        bookinfoUrl = bookInfo.getBookinfoUrl();
        downloadItems = new ArrayList<DownloadItem>();
        priorityDownloads = new ArrayList<DownloadItem>();
    }

    /**
     * Runs on the main thread after cancellation. Clearing under the same monitor that
     * downloadNextItem holds means a clear cannot interleave with an item being taken from the
     * list.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        synchronized (this) {
            downloadItems.clear();
        }

    }

    /**
     * Runs on the main thread before doInBackground. It signals that parsing has begun, then
     * builds and publishes a new Picasso instance whose disk cache lives in
     * files/pages/tiles-cache under the local files directory.
     */
    @Override
    protected void onPreExecute() {

        bookInfo.bookinfoParsingBegan();

        //Shutdown and recycle any picasso downloaders
        if(okHttpDownloader!=null){
            // Shutting down the previous static downloader before it is reassigned releases the
            // one built by an earlier task.
            okHttpDownloader.shutdown();
        }

        //Create the new file path
        File cacheDir = new File(bookInfo.getLocalFilesDirectory() + "files/pages/tiles-cache");

        if(!cacheDir.exists()){
            // mkdirs also creates any missing parent folders; its result is not checked.
            cacheDir.mkdirs();
        }

        //Create the new downloader using the max size
        okHttpDownloader = new OkHttpDownloader(cacheDir, Integer.MAX_VALUE);
        // The downloader created just above has a disk limit of Integer.MAX_VALUE bytes, so
        // Picasso's network fetches are cached in the tiles-cache folder with no practical size
        // cap.
        Picasso.Builder customBuilder = new Picasso.Builder(bookInfo.getContext());
        customBuilder.downloader(okHttpDownloader);

        //Switch off the picasso indicators
        customBuilder.indicatorsEnabled(false);

        //Get the amount of system memory available for Picasso to use
        int memClass = ((ActivityManager)bookInfo.getContext().getSystemService("activity")).getMemoryClass();

        //Calculate the amount of memory to be use for the media cache
        int memoryAssignedForCache = ((memClass / 2) * 1024) * 1024;

        //Create the cache instance
        LruCache lruMethod = new LruCache(memoryAssignedForCache);

        // The memory cache gets half the app's memory class. Example: a class of 192 MB gives (192
        // / 2) * 1024 * 1024 = 100,663,296 bytes. Because of integer division, an odd class such
        // as 129 is first halved to 64.
        customBuilder.memoryCache(lruMethod);
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888 and drops alpha, which
        // halves bitmap memory for page images.
        customBuilder.defaultBitmapConfig(Bitmap.Config.RGB_565);

        //Build the picasso instance
        Picasso customPicasso = customBuilder.build();

        //Store the picasso instance for future use
        FlipbookUtils.setPicasso(customPicasso);

    }

    /**
     * Only failure results reach BookInfo here. SUCCESS matches no case, because the ready signal
     * comes later from the translation or page-item callbacks. BAD_INFO, NET_FAIL and BAD_URL
     * share one failure path, while BAD_TEMPLATE has its own.
     */
    @Override
    protected void onPostExecute(ExecuteResultBundle executeResultBundle) {
        switch (executeResultBundle.getResult()) {
            case BAD_INFO:
                bookInfo.bookinfoFailedToReadXml(executeResultBundle);
                break;
            case NET_FAIL:
                bookInfo.bookinfoFailedToReadXml(executeResultBundle);
                break;
            case BAD_URL:
                bookInfo.bookinfoFailedToReadXml(executeResultBundle);
                break;
            case BAD_TEMPLATE:
                bookInfo.magazineIsNotValidForBookinfo();
                break;
        }
    }


    @Override
    protected void onProgressUpdate(ProgressEvent... progress) {
        ProgressEvent event = progress[0];

        switch (event) {
            default:
                break;
        }
    }
    /**
     * Keeps the preload walk going. Whether a page's dynamic items loaded or failed, the walk
     * resumes from the index given by that page's pageNumber, so one failing page does not stop
     * later pages from loading.
     */
    private InterativeItemsCallback interactiveItemQueueCallback = new InterativeItemsCallback() {
        @Override
        public void success(ArrayList<InteractiveItem> interactiveItems, Page page) {
            preloadIntItemsPage(page.pageNumber);
        }

        @Override
        public void failed(Page page) {
            preloadIntItemsPage(page.pageNumber);
        }
    };

    /**
     * Runs on the AsyncTask worker thread. All parsing, the synchronous downloads and the wait on
     * the priority queue happen here, and the returned bundle is what onPostExecute switches on.
     */
    @Override
    protected ExecuteResultBundle doInBackground(Void... voids) {

        Log.i(TAG, "   _____    ____            ____                                        ____       ___\n" +
                "  |__  /   / __ \\          /  _/   _____   _____  __  __  ___          / __ \\     <  /\n" +
                "   /_ <   / / / /          / /    / ___/  / ___/ / / / / / _ \\        / /_/ /     / / \n" +
                " ___/ /  / /_/ /         _/ /    (__  )  (__  ) / /_/ / /  __/        \\__, /  _  / /  \n" +
                "/____/  /_____/         /___/   /____/  /____/  \\__,_/  \\___/        /____/  (_)/_/   \n" +
                "                                                                                      ");

        //Get the Bookinfo schema using JSON
        ExecuteResultBundle result = parseJsonBookinfo();

        return result;
    }
    /**
     * Maps the description URL to a local path by replacing the base URL, minus "files/", with the
     * local directory. Example: with base B/files/ and local L/, B/files/data/x.json becomes
     * L/files/data/x.json. Online, any cached copy is deleted and fetched again synchronously;
     * offline, the cached copy is used as it is. The path goes into the bundle under "path"
     * whether or not the file exists.
     */
    private Bundle initBookInfoFile(){
        //Set a bundle for the result
        Bundle resultBundle = new Bundle();
        String file = "";

        //Assume everything went well
        ExecuteResult result = ExecuteResult.SUCCESS;

        //Parse the url to get the file path
        file = bookinfoUrl.replace(flipbookUrl.replace("files/",""),bookInfo.getLocalFilesDirectory());

        //Check if the file exists
        File bookinfoFile = new File(file);
        boolean fileExists = bookinfoFile.exists();

        //Check if there is internet connection
        if(!bookInfo.isNetworkAvailable()) {
            //If there is no internet connection and the file doesn't exist
            if (!fileExists) {
                result = ExecuteResult.NET_FAIL;
            }
            //If there is internet connection delete any existing file and download a new one
        }else{
            if(fileExists) {
                // Deleting first forces downloadFile to fetch again, since downloadFile returns
                // early for any path that already exists.
                bookinfoFile.delete();
            }
            downloadFile(new DownloadItem(file, bookinfoUrl));
        }


        // Only the path is passed on; parseJsonBookinfo reads it back under this key.
        resultBundle.putString("path", file);

        return resultBundle;
    }


    /**
     * Reads the local description into BookInfo in a fixed order: queue shared assets, apply
     * config values, generate pages and mark the dynamic ones, attach audio-book items, fetch menu
     * and search data, report that parsing ended, parse banners, and then start the queued
     * downloads and the page-item preload. A null JSON object returns BAD_URL and most exceptions
     * return BAD_INFO; otherwise SUCCESS is returned, while readiness is signalled later by
     * callbacks.
     */
    private ExecuteResultBundle parseJsonBookinfo(){
        ExecuteResult result = ExecuteResult.SUCCESS;

        try {
            // initBookInfoFile may download synchronously, which is one reason this runs on the
            // worker thread.
            Bundle parsingResult = initBookInfoFile();

            //Get the result
            result = ExecuteResult.SUCCESS;

            //If the parsing worked load the flipbook
            if (result == ExecuteResult.SUCCESS) {

                try {
                    //Get the JSON
                    JSONObject jsonBookinfo = getUriJsonObject(parsingResult.getString("path"));

                    //Check if the json was parsed correctly
                    if (jsonBookinfo == null) {
                        Log.e(TAG, "Problem retrieving JSON bookinfo, came back null");
                        result = ExecuteResult.BAD_URL;
                        return new ExecuteResultBundle(result, null);
                    }

                    //Add the assets to the queue for downloading

                    addAssetsToDownloadQueue();

                    //Get the JSON schema
                    JSONObject schema = jsonBookinfo.getJSONObject("v000");

                    //Get the import values
                    JSONObject config = schema.getJSONObject("v030");
                    JSONObject audioBook = null;

                    // "v003" is optional. When it is present, the audio-book pass after the config
                    // block runs.
                    if(schema.has("v003")) {
                        audioBook = schema.getJSONObject("v003");
                    }

                    // Device type comes from the R.bool.tablet resource. It selects the
                    // "v309tv"/"v309tt" flags on tablets and "v309mv"/"v309mt" otherwise.
                    if(config != null){
                        //Determine the current device
                        boolean isTablet = bookInfo !=null && bookInfo.getContext() != null ? bookInfo.getContext().getResources().getBoolean(R.bool.tablet) : false;

                        //Determine view mode. Paged or scrolling
                        bookInfo.setVerticalScroll( isTablet ? config.getBoolean("v309tv") : config.getBoolean("v309mv"));
                        // Whether the user may switch scroll mode. It is cleared later for books
                        // over 100 pages, or when the layer data cannot be read.
                        boolean allowUserToChangeVerticalScroll = isTablet ?  config.getBoolean("v309tt") : config.getBoolean("v309mt");


                        // The page count arrives as a string. A non-numeric value throws
                        // NumberFormatException, and the parse ends as BAD_INFO.
                        bookInfo.setNumPages(Integer.parseInt(config.getString("v040")));

                        //If there are more than 100 pages turn off the scrolling view
                        if(bookInfo.getNumPages() > 100){
                            allowUserToChangeVerticalScroll = false;
                        }
                        // The numeric "v310" selects one of two ways to resolve the page
                        // transition. Below 90, an override in "v309b" on tablets, otherwise
                        // "v309a", replaces "v309" whenever it is present. At 90 or above, an
                        // override is consulted only when "v309" is "custom", with "slide" as the
                        // fallback.
                        if(Integer.parseInt(config.getString("v310")) < 90) {
                            //Create a presentation view
                            String thisPageFlippingDirection = config.getString("v309");

                            if(isTablet && config.has("v309b")){
                                thisPageFlippingDirection = config.getString("v309b");
                            } else if(config.has("v309a")){
                                thisPageFlippingDirection = config.getString("v309a");
                            }

                            // Example: "fade" contains neither word and turns the presentation
                            // view on; "pageflip" contains "flip" and turns it off.
                            bookInfo.setPresentationViewEnabled(!(thisPageFlippingDirection.contains("flip") || thisPageFlippingDirection.contains("slide")));

                        }else{
                            //Create a presentation view
                            String direction = config.getString("v309");
                            // Only "custom" (in any case) consults the device override. On a phone
                            // without "v309a" it becomes "slide", which keeps the presentation
                            // view off.
                            if(direction.equalsIgnoreCase("custom")){
                                if(isTablet){
                                    if(config.has("v309b")){
                                        direction = config.getString("v309b");
                                    }else{
                                        direction = "slide";
                                    }
                                }else{
                                    if(config.has("v309a")) {
                                        direction = config.getString("v309a");
                                    }else{
                                        direction = "slide";
                                    }
                                }
                            }


                            bookInfo.setPresentationViewEnabled(!(direction.contains("flip") || direction.contains("slide")));
                        }


                        // When switching is allowed, layer sizes come from the "v004" tiler data.
                        // If TilerLayerCalculator reports false, or the data cannot be read,
                        // BookInfo computes the maximum zoom itself. A read failure also removes
                        // the user's choice of scroll mode.
                        if(allowUserToChangeVerticalScroll){
                            try {
                                JSONObject layerObject = schema.getJSONObject("v004");
                                if (!TilerLayerCalculator.calculateLayerSizes(layerObject, bookInfo)) {
                                    bookInfo.calcMaxZoomLevel();
                                }
                            } catch(JSONException e){
                                Log.e(TAG, "Json Exception while trying to read tiler data", e);
                                bookInfo.calcMaxZoomLevel();
                                allowUserToChangeVerticalScroll = false;
                            }
                        }else{
                            bookInfo.calcMaxZoomLevel();
                        }

                        // These must be set before generatePages runs. It uses the pre-cache
                        // amount to mark the first pages as priority and passes the original width
                        // and height to each Page constructor.
                        int preCacheAmount = Integer.parseInt(config.getString("v306"));
                        bookInfo.setPreCacheAmount(preCacheAmount);
                        bookInfo.setOrgPageWidth(Integer.parseInt(config.getString("v031")));
                        bookInfo.setOrgPageHeight(Integer.parseInt(config.getString("v032")));

                        // "v001" lists 1-based page numbers that use dynamic interactive items, so
                        // an entry of 5 marks getPage(4). They are applied after generatePages
                        // because the pages must already exist.
                        JSONArray dynamicPageArray = schema.getJSONArray("v001");
                        generatePages();

                        if(dynamicPageArray.length() > 0){
                            for(int i=0; i<dynamicPageArray.length();i++){
                                int dynamicPageNumber = dynamicPageArray.getInt(i);
                                Page page = bookInfo.getPage(dynamicPageNumber - 1);
                                page.setDynamicInteractiveItems(true, bookInfo.getFlipbookFilesUrl(), bookInfo.getLocalFilesDirectory());
                            }
                        }

                        if(!bookInfo.isPresentationViewEnabled() && allowUserToChangeVerticalScroll) {
                            if(((float)(bookInfo.getOrgPageHeight() / bookInfo.getOrgPageWidth())* 0 * 0 / 1000000) > 10){
                                bookInfo.setPresentationViewEnabled(true);
                            }
                        }

                        //Show intro image
                        Integer showIntro = Integer.parseInt(config.getString("v051a"));
                        // Only the value 1 selects the intro image named by "v051"; any other
                        // value falls back to "intro.png". Either name contains no "http", so the
                        // queue fetches it from the root of the base URL as a priority item.
                        bookInfo.introImageEnabled = showIntro == 1;
                        if(!bookInfo.introImageEnabled){
                            bookInfo.introImagename = "intro.png";
                        }else{
                            bookInfo.introImagename = config.getString("v051");
                        }
                        addItemToDownloadQueue(bookInfo.introImagename, true, false, -1);

                        //R2L
                        boolean isR2L = config.getString("v202").contentEquals("r2l");
                        // Only the exact lowercase "r2l" sets right-to-left.
                        if(isR2L){
                            bookInfo.setRightToLeft(true);
                        }

                        //Light/dark theme
                        boolean isLightTheme;
                        // "v318c" may be a JSON boolean or a number. getBoolean is tried first,
                        // then getInt, where 1 means light. Anything else, including a missing
                        // key, gives the dark theme.
                        try {
                            isLightTheme = config.getBoolean("v318c");
                        } catch (Exception e) {
                            isLightTheme = false;
                            try {
                                if (config.getInt("v318c") == 1) {
                                    isLightTheme = true;
                                }
                            } catch (Exception e2) {

                            }
                        }
                        if(isLightTheme){
                            bookInfo.setSkinTheme(SkinTheme.LIGHT_THEME);
                        }else{
                            bookInfo.setSkinTheme(SkinTheme.DARK_THEME);
                        }

                        //Get Hotspots settings
                        bookInfo.highlightHotspotsEnabled = config.has("v203") ? config.getBoolean("v203") : false;
                        // Highlighting is off when "v203" is absent, and its duration is always
                        // set to 1 here.
                        bookInfo.highlightHotspotsDuration = 1;

                        //Get Cover Centering settings
                        bookInfo.centerCovers = config.has("v207") ? config.getBoolean("v207") : false;


                        //Set icon colors

                        String iconColour = "#"+ config.getString("v325").replace("0x", "") .replace("0x","");
                        // Colours arrive as hex with a "0x" prefix, so "0xFF8800" becomes
                        // "#FF8800". Color.parseColor throws IllegalArgumentException on a
                        // malformed value, and here that ends the whole parse as BAD_INFO. The
                        // preloader and background colours further down are instead caught
                        // locally.
                        String backgroundColour = "#" + config.getString("v325a").replace("0x", "").replace("0x","");

                        bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(backgroundColour));
                        bookInfo.setFeaturePanelIconColor(Color.parseColor(iconColour));

                        // When "v400" is false, the configured panel colours are replaced by theme
                        // defaults: white icons on black for the dark theme, black on white for
                        // the light theme. This relies on the theme having been set above.
                        if(!config.getBoolean("v400")){
                            if(bookInfo.getSkinTheme() == SkinTheme.DARK_THEME) {
                                iconColour = "#FFFFFF";
                                backgroundColour = "#000000";
                            }else{
                                iconColour = "#000000";
                                backgroundColour = "#FFFFFF";
                            }

                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(backgroundColour));
                            bookInfo.setFeaturePanelIconColor(Color.parseColor(iconColour));

                        }

                        //Background audio
                        boolean enableBackgroundAudio = config.getString("v190").contentEquals("true");
                        // Only the exact string "true" enables background audio. The remote file
                        // is queued at normal priority. The local path under
                        // files/assets/background matches what the queue's mapping produces when
                        // the base URL ends in "files/".
                        if(enableBackgroundAudio){
                            bookInfo.setBackgroundAudioOn(true);
                            String backgroundAudioTargetUrl = flipbookUrl + "assets/background/background.mp3";
                            bookInfo.setBackgroundAudioTarget(backgroundAudioTargetUrl);
                            addItemToDownloadQueue(backgroundAudioTargetUrl, false, false, 0);
                            String backgroundAudioLocalPath = bookInfo.getLocalFilesDirectory() + "files/assets/background/background.mp3";
                            bookInfo.setBackgroundAudioLocal(backgroundAudioLocalPath);
                        }



                        // Banners need "v210" to parse as true. In live view they are also limited
                        // to tablets, and the tablet check uses the delegate's context rather than
                        // BookInfo's.
                        boolean showBanners = Boolean.parseBoolean(config.getString("v210"));

                        //Check if we are viewing in live view
                        if(bookInfo.isLiveView()) {
                            //Only show the banner if it is a tablet in liveview
                            bookInfo.setBannersEnabled(showBanners && bookInfo.getDelegate().getBookContext(bookInfo).getResources().getBoolean(R.bool.tablet));
                        }else{
                            //Show the banner
                            bookInfo.setBannersEnabled(showBanners);

                        }


                        //Preloader logo color
                        String logoColour = "#" + config.getString("v052d").replace("0x", "");
                        // A malformed logo colour is logged and skipped instead of failing the
                        // parse.
                        try {
                            bookInfo.setPreLoaderColor(Color.parseColor(logoColour));
                        }catch(Exception e){
                            Log.e(TAG , "Failed setting color");
                            e.printStackTrace();
                        }

                        //Enable shadows
                        int gutterHeight = Integer.parseInt(config.getString("v400a"));
                        bookInfo.setGutterHeight(gutterHeight);
                        boolean pageShadowEnabled=Boolean.parseBoolean(config.getString("v402"));
                        bookInfo.setPageShadowsEnabled(pageShadowEnabled);

                        String bgColor;
                        // Only a "v213b" of 1 downloads a background image. Its relative path from
                        // "v213c" is made absolute and fetched synchronously before parsing
                        // continues.
                        boolean bgImageEnabled = Integer.parseInt(config.getString("v213b")) ==  1;
                        if(bgImageEnabled){
                           bgColor = config.getString("v213c");
                            bgColor = flipbookUrl + bgColor;
                            downloadBackgroundImage(bgColor);

                        }

                        int bgColor2;
                        // Any failure here, including a missing "v213d", is caught and leaves
                        // BookInfo's background colour unchanged.
                        try {
                            String bgColourVal = "" + config.getString("v213d").replace("0x", "");
                            bgColor2 = Color.parseColor("#" + bgColourVal);
                            bookInfo.setBackgroundColor(bgColor2);
                        }catch(Exception e){
                            Log.e(TAG , "Failed setting color");
                            e.printStackTrace();
                        }

                        //Set book shading if there is some
                        int spineShadingAmount = Integer.parseInt(config.getString("v315"));
                        bookInfo.setSpineShading(spineShadingAmount);
                        bookInfo.setCompanyId(config.getString("v702"));

                        // Bottom navigation stays on unless "v318b" is present and equals "none"
                        // in any case.
                        bookInfo.bottomNavigationEnabled = config.has("v318b") ?
                                (config.getString("v318b").equalsIgnoreCase("none") ? false : true) : true;

                        ArrayList<BookInfo.Feature> enabledFeatures = new ArrayList<>();

                        //Create a list of all the enabled features
                        int shareFeature = Integer.parseInt(config.getString("v037"));
                        // Each feature flag is a numeric string and counts as on when it is
                        // greater than zero. getString throws for a missing key, so a missing key
                        // or a non-numeric value among these fails the parse as BAD_INFO.
                        int searchFeature = Integer.parseInt(config.getString("v323"));
                        int contentsFeature = Integer.parseInt(config.getString("v034"));
                        int printFeature = Integer.parseInt(config.getString("v035"));
                        int magnifyFeature = Integer.parseInt(config.getString("v038"));
                        int bookmarkFeature = Integer.parseInt(config.getString("v301"));
                        int downloadFeature = Integer.parseInt(config.getString("v322"));
                        String translationFeatureVal = config.getString("v206");
                        int translationFeature = translationFeatureVal != null ? Integer.parseInt(config.getString("v206")) : 0;

                        int clippingTool = 0;
                        // "v205" and "v204" are read only when present. When absent, the clipping
                        // tool stays at 0 and auto-flip at -1, so both are off.
                        if(config.has("v205") && config.getString("v205") != null) {
                            clippingTool = Integer.parseInt(config.getString("v205"));
                        }
                        int autoflip=-1;
                        if(config.has("v204") && config.getString("v204") != null) {
                            autoflip = Integer.parseInt(config.getString("v204"));
                        }
                        // Any positive "v204" turns auto-flip on. "v204a" is divided by 1000 with
                        // integer division, so 4500 gives an interval of 4.
                        if(autoflip > 0){
                            //autoFlipEnabled
                            Integer.parseInt(config.getString("v170"));
                            bookInfo.autoFlipEnabled = true;
                            bookInfo.autoFlipInterval = config.getInt("v204a")/1000;
                            enabledFeatures.add(BookInfo.Feature.AUTO_FLIP);
                        }

                        //Add the feature to the enabled list if it is enabled
                        if(downloadFeature>0){
                            // Download also needs "v170" to be 1 or 5; any other value leaves it
                            // off even when "v322" is positive.
                            int downloadPdf = Integer.parseInt(config.getString("v170"));
                            if(downloadPdf== 1 || downloadPdf == 5) {
                                enabledFeatures.add(BookInfo.Feature.DOWNLOAD);
                            }
                        }
                        if(translationFeature>0){
                            enabledFeatures.add(BookInfo.Feature.TRANSLATE);
                        }
                        if(shareFeature>0){
                            enabledFeatures.add(BookInfo.Feature.SHARING);
                        }
                        // "v323" adds the THUMBNAILS feature. SEARCH comes from "v038" below,
                        // which also switches on the search data download.
                        if(searchFeature>0){
                            enabledFeatures.add(BookInfo.Feature.THUMBNAILS);
                        }
                        if(contentsFeature>0){
                            enabledFeatures.add(BookInfo.Feature.CONTENTS);
                            bookInfo.setContentsMenuEnabled(true);
                        }else {
                            bookInfo.setContentsMenuEnabled(false);
                        }
                        if(printFeature>0){
                            // Printing is offered only on KitKat (API 19) and above, where the
                            // Android print framework exists.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                enabledFeatures.add(BookInfo.Feature.PRINT);
                            }
                        }
                        if(magnifyFeature>0){
                            enabledFeatures.add(BookInfo.Feature.SEARCH);
                            bookInfo.setSearchEnabled(true);
                        }else {
                            bookInfo.setSearchEnabled(false);
                        }
                        if(bookmarkFeature>0){
                            enabledFeatures.add(BookInfo.Feature.BOOKMARKS);
                        }
                        if(clippingTool>0){
                            enabledFeatures.add(BookInfo.Feature.CLIPPING_TOOL);
                        }
                        // When no feature is on, neither the enabled flag nor the list is set, so
                        // BookInfo keeps its previous values. Otherwise a true "v304" turns the
                        // features off as a group.
                        if(enabledFeatures.size()>0) {
                            bookInfo.setFeaturesEnabled(!config.getBoolean("v304"));
                            bookInfo.setEnabledFeatures(enabledFeatures);
                        }

                        int userLoginType = 0;
                        // "v307" selects the login mode and defaults to 0 (no login) when it is
                        // missing or not numeric. The codes -1, -2 and -3 select LOGIN_ZOOM,
                        // LOGIN_START and LOGIN_TIME; the last reads its timeout in seconds from
                        // "v307e". Values 1 to 999 select LOGIN_PAGE at that page number, and
                        // anything else, such as 1000 or -4, turns login off.
                        try {
                            userLoginType = Integer.parseInt(config.getString("v307"));
                        }catch(Exception e){}
                        switch(userLoginType){
                            case 0:
                                bookInfo.setUserLoginEnabled(false);
                                break;
                            case -1:
                                bookInfo.setUserLoginEnabled(true);
                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                                break;
                            case -2:
                                bookInfo.setUserLoginEnabled(true);
                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                                break;
                            case -3:
                                bookInfo.setUserLoginEnabled(true);
                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                                bookInfo.setUserLoginTimeoutSeconds(Integer.parseInt(config.getString("v307e")));
                                break;
                            default:
                                if(userLoginType>0 && userLoginType<1000){
                                    bookInfo.setUserLoginEnabled(true);
                                    bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                    bookInfo.setUserLoginPageNumber(userLoginType);
                                }else{
                                    bookInfo.setUserLoginEnabled(false);
                                }
                        }

                        // The forgot link is enabled only when "v307c" parses as true and "v307d"
                        // is longer than four characters; otherwise it is disabled.
                        if(bookInfo.isUserLoginEnabled()){
                            boolean loginForgotEnabled = Boolean.parseBoolean(config.getString("v307c"));
                            if(loginForgotEnabled){
                                String loginForgotUrl = config.getString("v307d");
                                if(loginForgotUrl.length() > 4) {
                                    bookInfo.setUserLoginForgotLink(loginForgotUrl);
                                    bookInfo.setUseLoginForgotEnabled(true);
                                }else{
                                    bookInfo.setUseLoginForgotEnabled(false);
                                }

                            }else{
                                bookInfo.setUseLoginForgotEnabled(false);
                            }

                        }
                    }
                    // Set outside the config block, so audio-book parsing depends only on "v003"
                    // being present.
                    isParsingAudioBook = audioBook != null;

                    if(isParsingAudioBook) {
                        JSONArray audioBookPages = audioBook.getJSONArray("v011");

                        bookInfo.setAudioBookEnabled(true);

                        // Entries whose "v014" page number is negative are skipped. The others
                        // attach to getPage(number - 1).
                        for (int i = 0; i < audioBookPages.length(); i++) {
                            JSONObject audioBookPage = audioBookPages.getJSONObject(i);
                            String pageNumberStr = audioBookPage.getString("v014");
                            int pageNumber = Integer.parseInt(pageNumberStr);

                            if(pageNumber > -1){

                                String itemType = audioBookPage.getString("v013");
                                String targetUri = audioBookPage.getString("v020");

                                if(itemType != null && targetUri != null) {
                                    Page page = bookInfo.getPage(pageNumber - 1);
                                    // Each entry becomes an auto-starting InteractiveItem with a
                                    // nominal 1 by 1 frame. Type "aud" is stored on the item as
                                    // "aos" but is still switched on as "aud" below. For "aud",
                                    // the relative target is queued and the item gets both the
                                    // remote URL and the local path. For "del", the target is
                                    // parsed as a delay duration. Other types get neither.
                                    InteractiveItem item = new InteractiveItem(1, 1, 1, 1, itemType.equalsIgnoreCase("aud") ? "aos" : itemType);

                                    switch (itemType) {
                                        case "aud":
                                            String localAudioPath = bookInfo.getLocalFilesDirectory() + "files/" + targetUri;
                                            targetUri = flipbookUrl + targetUri;

                                            // A page index is passed but notify is false, so audio
                                            // completions fire no page callback.
                                            addItemToDownloadQueue(targetUri, false, false, pageNumber - 1);
                                            item.setLocalTarget(localAudioPath);
                                            item.setTarget(targetUri);
                                            break;
                                        case "del":
                                            item.setDelayDuration(Integer.parseInt(targetUri));
                                            break;
                                    }

                                    item.setAutoStart(true);
                                    page.addInteractiveItem(item);
                                }
                            }


                        }
                    }

                    // Menu and search data are fetched synchronously before bookinfoParsingEnded,
                    // so on success the files exist locally at that point. downloadAllFiles later
                    // queues the same paths, and the queue counts them as done because the files
                    // exist.
                    if(bookInfo.isContentsMenuEnabled()) {
                        //Create the download item
                        DownloadItem contentsItem = new DownloadItem(bookInfo.getLocalFilesDirectory() + "files/data/menuinfo.json", flipbookUrl + "data/menuinfo.json");
                        downloadFile(contentsItem);
                    }
                    if(bookInfo.isSearchEnabled()) {
                        DownloadItem contentsItem = new DownloadItem(bookInfo.getLocalFilesDirectory() + "files/data/search.json", flipbookUrl + "data/search.json");
                        downloadFile(contentsItem);
                    }

                    //Book data has parsed successfully, call the ended method
                    bookInfo.bookinfoParsingEnded();
                    // Banners are parsed after parsing is reported as ended. parseBanners may turn
                    // banners back off when it finds no usable item.
                    if(bookInfo.isBannersEnabled()) {
                        parseBanners();
                    }
                    // Online, translations load only after page 0's interactive items succeed, so
                    // the preload walk starts after that page. If those items fail, the book is
                    // shown without loading translations. Offline, translations load straight away.
                    boolean online = bookInfo.isNetworkAvailable();
                    downloadAllFiles(online ? 1 : 0);
                    if(online) {
                        bookInfo.getPage(0).loadInteractiveItemsWithCallBack(new InterativeItemsCallback() {
                            @Override
                            public void success(ArrayList<InteractiveItem> interactiveItems, Page p) {
                                //Load the translations
                                bookInfo.translations = new FlipbookTranslations(91);
                                bookInfo.translations.initialiseUsingDefaultsWithCallback(bookInfo.getContext(), new FlipbookTranslations.FlipbookTranslationCallack() {
                                    @Override
                                    public void success() {
                                        bookInfo.flipbookHasBecomeReadyForShow();
                                    }

                                    @Override
                                    public void failed() {
                                        bookInfo.bookinfoFailedToReadXml(new ExecuteResultBundle(ExecuteResult.BAD_INFO, null));
                                    }
                                });
                            }

                            @Override
                            public void failed(Page p) {
                                bookInfo.flipbookHasBecomeReadyForShow();
                            }
                        }, bookInfo);
                    }else{
                        bookInfo.translations = new FlipbookTranslations(91);
                        bookInfo.translations.initialiseUsingDefaultsWithCallback(bookInfo.getContext(), new FlipbookTranslations.FlipbookTranslationCallack() {
                            @Override
                            public void success() {
                                bookInfo.flipbookHasBecomeReadyForShow();
                            }

                            @Override
                            public void failed() {
                                bookInfo.bookinfoFailedToReadXml(new ExecuteResultBundle(ExecuteResult.BAD_INFO, null));
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Problem parsing the bookinfo file ", e);
                    e.printStackTrace();
                    // An exception whose message contains ".close()" is not treated as a parse
                    // failure and falls through to SUCCESS; one with no message is a failure.
                    if (e.getMessage() == null || !e.getMessage().contains(".close()")) {

                        result = ExecuteResult.BAD_INFO;
                        return new ExecuteResultBundle(result, e);
                    }
                }
            }
        }catch(Exception e){
            // Catches failures from initBookInfoFile, which runs outside the inner try, and
            // returns the current result together with the exception.
            Log.e(TAG, "Problem parsing bookinfo json : " +e.getLocalizedMessage());
            e.printStackTrace();
            return new ExecuteResultBundle(result, e);
        }
        //Return the result
        return new ExecuteResultBundle(result, null);
    }

    /**
     * Queues the shared book assets only while BookInfo has no pages, so parsing into a BookInfo
     * that already holds pages does not queue them again. The preloader is fetched synchronously
     * first; the buttons and optional files are then queued.
     */
    private void addAssetsToDownloadQueue() {
        if(bookInfo.getPages().size() == 0){

            //Download the preloader
            downloadPreLoader();

            //Add the buttons to the queue
            addButtonsToQueue();

            //Add the optional files to the queue
            addOptionalsToQueue();
        }
    }

    /**
     * Reads banner definitions by passing the remote data/topbanner.json URL to
     * FlipbookUtils.getUriJsonObject, and also queues the same URL for download. Each item whose
     * image does not contain ".swf" is queued from assets/banner and stored with its link as an
     * absolute URL. A null result or no usable item disables banners. An exception, such as a
     * missing "data" object, is logged and leaves the flag as the config set it.
     */
    private void parseBanners() {
        try{
            ArrayList<BannerItem> items = new ArrayList<>();
            String pathUrl = flipbookUrl + "data/topbanner.json";

            addItemToDownloadQueue(pathUrl, true, false, -1);

            JSONObject data = FlipbookUtils.getUriJsonObject(pathUrl, null);

            if(data!= null)
            {
                JSONObject dataContents = data.getJSONObject("data");
                // imageInterval is a numeric string; a non-numeric value ends in the catch below.
                bookInfo.setBannerInterval(Integer.parseInt(dataContents.getString("imageInterval")));

                JSONArray jsonArray = dataContents.getJSONArray("item");
                for(int i=0; i<jsonArray.length(); i++){

                    JSONObject itemData = jsonArray.getJSONObject(i);

                    String bannerImage = itemData.getString("image");
                    String bannerUrl = itemData.getString("link");

                    if(!bannerImage.contains(".swf")){
                        String bannerImagePath = "assets/banner/" + bannerImage;
                        addItemToDownloadQueue(bannerImagePath, true, false, -1);
                        bannerImagePath = bookInfo.getFlipbookFilesUrl() + bannerImagePath;

                        BannerItem newItem = new BannerItem(bannerImagePath, bannerUrl);


                        items.add(newItem);

                    }
                }
            }
            if(items.size() == 0) {
                bookInfo.setBannersEnabled(false);
            }
            else {
                bookInfo.banners = items;
            }
        }catch(Exception e){ e.printStackTrace(); }
    }


    /**
     * Walks forward from a 0-based page index to the first page with dynamic interactive items and
     * starts loading them. The queue callback resumes the walk when that load ends, so this walk
     * loads one page at a time and stops at getNumPages(). Pages without dynamic items are skipped
     * by recursion. Example: with five pages where only index 3 is dynamic, a call with 1 passes
     * through 1 and 2 and loads index 3.
     */
    private void preloadIntItemsPage(int pageNumber) {

        if(pageNumber < bookInfo.getNumPages()) {
            Page page = bookInfo.getPage(pageNumber);
            if(page.usesDynamicInteractiveItems()){
                page.loadInteractiveItemsWithCallBack(interactiveItemQueueCallback,bookInfo);
            }else{
                preloadIntItemsPage(pageNumber + 1);
            }
        }
    }

    /**
     * Starts the preload walk, queues menu and search data as priority in live view, fixes the
     * total, and then starts numThreads download chains. Each chain keeps going because every
     * completion calls downloadNextItem. While online, the worker thread then polls every 200 ms
     * until the priority list is empty or the task is cancelled.
     */
    private void downloadAllFiles(int firstPreloadedPage) {
        try {
            preloadIntItemsPage(firstPreloadedPage);

            if (bookInfo.isContentsMenuEnabled()) {
                addItemToDownloadQueue("data/menuinfo.json", bookInfo.isLiveView(),false, -1);
            }
            if (bookInfo.isSearchEnabled()) {
                addItemToDownloadQueue("data/search.json", bookInfo.isLiveView(),false, -1);
            }


            // totalFiles is the size of both queues at this moment. Items queued later are not
            // included, but their completions still raise filesDownloaded.
            totalFiles = downloadItems.size() + priorityDownloads.size();
            // Reset here, so files skipped by addItemToDownloadQueue during parsing no longer
            // count. Skips from later calls still do.
            filesDownloaded = 0;
            int numThreads = BookInfoHelper.numberOfDownloadThreads();
            Log.i(TAG, "Beginning flipbook download with " + numThreads + " threads");
            Log.i(TAG, "There are " + numThreads + " priority items to download");


            int i = 0;
            // Each call takes one item and starts an asynchronous request, so numThreads calls
            // give numThreads parallel chains. A call falls back to the normal list when the
            // priority list is empty. With both lists empty, each call may report completion
            // immediately.
            while(i<numThreads){
                downloadNextItem(true);
                i++;
            }
            //Wait for the priority queue to empty
            if(bookInfo.isNetworkAvailable()) {
                while (priorityDownloads.size() > 0 && !isCancelled()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }





    /**
     * Queues image tiles for every page and for layers up to the last layer; in live view only the
     * first layer is used. The layer index jumps to one past each layer's "zoom" value, so if
     * layer 0 has zoom 0 and layer 1 has zoom 2, the next index visited is 3. Tiles are priority
     * for pages up to the pre-cache amount, and totalFiles grows by one per tile.
     */
    private void downloadGSIVImages(){
        //Get the image layers

        currentGSIV = 0;

        gsivUrls = new ArrayList<>();
        try {
            int lastLayer = bookInfo.isLiveView() ? 1 : bookInfo.getLayers().length();

            int totalPages = bookInfo.getNumPages();

            for(int pageNumber = 1; pageNumber < totalPages+1; pageNumber++){

                int zoomAmount;
                //Advance to the layer after the current zoom level
                for(int layerIndex = 0; layerIndex < lastLayer; layerIndex = zoomAmount + 1) {

                    // Each layer entry holds "zoom", "columns" and "rows" as strings. A missing
                    // layer or key throws JSONException, which ends the whole loop.
                    JSONObject layer = bookInfo.getLayers().getJSONObject(layerIndex);
                    zoomAmount = Integer.parseInt(layer.getString("zoom"));
                    int tilesAcross = Integer.parseInt(layer.getString("columns"));
                    int tilesDown = Integer.parseInt(layer.getString("rows"));

                    for ( int x_counter = 0; x_counter < tilesAcross; x_counter++ ) {
                        for ( int y_counter = 0; y_counter < tilesDown; y_counter++ ) {
                            //p21_4_1_0.jpg
                            //p16_3_0_2.jpg
                            String itemPath = "pages/tiles/p" + pageNumber + "_" + zoomAmount + "_" + x_counter + "_" + y_counter + ".jpg";

                            boolean isPriority = pageNumber < bookInfo.getPreCacheAmount()+1;
                            // Page numbers here are 1-based and are passed as the page index,
                            // whereas generatePages passes number - 1. notify is false, so no
                            // callback uses the index.
                            addItemToDownloadQueue(itemPath, isPriority, false, pageNumber );
                            totalFiles++;

                        }
                    }

                }

            }

        } catch (JSONException e) {

            Log.e(TAG, e.getLocalizedMessage());
        }
    }


    /**
     * Takes the head of the priority list when asked for priority and that list is not empty;
     * otherwise it takes the head of the normal list unless the task is cancelled. A chain that
     * moves to the normal list stays there, because its item is started with isPriority false.
     * With both lists empty, it reports completion once the counted files reach the total.
     */
    private synchronized void downloadNextItem(boolean isPriority) {




        try{
            if(isPriority && priorityDownloads.size()>0) {
                DownloadItem item = priorityDownloads.get(0);
                priorityDownloads.remove(item);

                downloadItemThreaded(item, true);

            }else if(downloadItems.size()>0 && !isCancelled()) {

                DownloadItem item = downloadItems.get(0);
                downloadItems.remove(item);

                downloadItemThreaded(item, false);
            }else {
                if(filesDownloaded >= totalFiles) {
                    bookInfo.downloadCompleted();
                }
            }
        }catch(IndexOutOfBoundsException e){
            Log.e(TAG, e.toString());
        }


    }

    /**
     * Count of finished or skipped items, a float like totalFiles. It is raised by completions and
     * by addItemToDownloadQueue for paths that already exist.
     */
    private float filesDownloaded = 0;
    /**
     * Requests started but not finished. It is raised when a request is enqueued and lowered in
     * itemComplete.
     */
    private float itemsInProgress = 0;

    /**
     * Called from OkHttp callback threads for each finished request, whether it succeeded or
     * failed. It updates progress, reports completion when the percentage reaches 100 or more, and
     * then pulls the next item for the same chain.
     */
    private synchronized void itemComplete(DownloadItem item, boolean isPriority) {

        itemsInProgress--;
        filesDownloaded++;

        //Calculate the download progress
        if (bookInfo != null) {
            // Example: with totalFiles 40, the 8th completion gives 8 / 40 * 100 = 20.0, and 20.0
            // % 10 = 0 is logged. The 10th gives 25.0, and 5.0 is not logged. Only values from a
            // multiple of ten up to just under the next whole number pass the test.
            progress = ((filesDownloaded / totalFiles) * 100);
            if(progress % 10 < 1) {
                Log.i(TAG, "File download progress for flipbook at " + progress + "% with " + filesDownloaded + " files out of " + totalFiles);
            }
            bookInfo.updateDownloadProgress(progress);

            //Check if the download is complete
            if (progress >= 100) {
                bookInfo.downloadCompleted();
            }


        } else {
            Log.e(TAG, "BookInfo is null while updating download progress");
        }
        // Finishing one item always pulls the next one, until both queues are empty.
        downloadNextItem(isPriority);
    }

    /**
     * Counts the item as in progress and enqueues an OkHttp GET for its remote path. Network
     * failure, a non-2xx response, a stream error and success each end in a call to itemComplete,
     * which keeps the chain moving. Items marked notify also report their page index to BookInfo.
     * A null item returns without touching the counters.
     */
    private void downloadItemThreaded(final DownloadItem item, final boolean isPriority) {
        if(item == null){
            return;
        }
        itemsInProgress++;
        Request request = new Request.Builder()
                .url(item.remotePath)
                .build();
        try {
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(call.request().url().uri().toString().contains("mp4")){
                        Log.i(TAG, "video");
                    }

                    e.printStackTrace();
                    // A network failure still notifies the page and completes the item, so page
                    // listeners and the chain are not left waiting.
                    if(item.notify) {
                        bookInfo.pageWasDownloaded(item.pageIndex);
                    }
                    itemComplete(item, isPriority);
                }


                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // A non-2xx response still counts as complete so the chain continues. Its body
                    // is closed after itemComplete, which may already have started the next
                    // request.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Failed to download file: " + call.request().url().uri().toString() + " Response:" + response.code());
                        if (item.notify){
                                bookInfo.pageWasDownloaded(item.pageIndex);
                        }
                        itemComplete(item, isPriority);
                        response.body().close();
                        response.close();
                        return;
                    }



                    InputStream input = response.body().byteStream();
                    try {

                        if(input != null) {
                            File file = new File(item.localPath);

                            // The parent folder is everything before the last separator, so
                            // /x/files/pages/a.jpg gives /x/files/pages.
                            String filePath = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                            File fileFolder = new File(filePath);
                            boolean success = true;

                            //Create the folder if it does not exist
                            if (!fileFolder.exists() && !fileFolder.mkdirs()) {
                                success = false;
                            }

                            //Create the download item if it does not exist
                            if (success) {

                                //Create the item if it is not already there
                                if (!file.exists() && !file.createNewFile()) {
                                    success = false;
                                }
                            } else {
                                Log.e(TAG, "Failed to create folder");
                            }

                            //Continue if the folder and file have been created
                            if (success) {

                                //Create the download resource
                                OutputStream output = new FileOutputStream(file);
                                // Bytes are copied in 1 KB chunks straight into the target file. A
                                // transfer cut off midway therefore leaves a partial file, which
                                // the IOException branch below deletes.
                                byte[] buffer = new byte[1024];
                                int len1;

                                //Write the bytes to the file output stream
                                while ((len1 = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, len1);
                                }

                                //Close off the file
                                output.flush();
                                output.close();
                            } else {
                                Log.e(TAG, "Failed to save file");
                            }
                        }

                    } catch (IOException e1) {
                        // The partial file is removed so that a later addItemToDownloadQueue call
                        // does not treat it as already downloaded. An ENOSPC message means the
                        // device is full, and BookInfo is told to stop its tasks and report it.
                        new File(item.localPath).delete();
                        if(e1.getMessage() != null && e1.getMessage().contains("ENOSPC")){
                            Log.e(TAG, "IO EXCEPTION: No space left on device; " + e1.getLocalizedMessage());
                            bookInfo.stopTasks();
                            bookInfo.noDiskSpace();

                        }else{
                            String errorMessage = "IO Exception";
                            if(e1.getLocalizedMessage() != null){
                                errorMessage = e1.getLocalizedMessage();
                            }
                            Log.e(TAG, "IO EXCEPTION: " +  errorMessage);
                        }
                    } catch (Exception e2) {

                        e2.printStackTrace();
                    } finally {
                        //Close the input stream if it is open
                        if(input != null) {
                            input.close();
                        }

                        //Close the response
                        if(response != null){
                            // Closing the body releases the connection back to the client's pool.
                            // The page notification and itemComplete follow whether or not the
                            // file was written.
                            response.body().close();
                            response.close();
                        }

                        if(item.notify) {
                            bookInfo.pageWasDownloaded(item.pageIndex);
                        }
                        itemComplete(item, isPriority);
                    }

                }

            });
        } catch (Exception e) {
            // If enqueue itself throws, the item is still completed so that its chain does not
            // stall.
            Log.e(TAG, e.getLocalizedMessage());
            itemComplete(item, isPriority);
        }

    }

    /**
     * bgColor holds the absolute image URL built from "v213c". The local path swaps the full base
     * URL for the local directory, so B/files/assets/bg.jpg becomes L/assets/bg.jpg, whereas the
     * queue's mapping would give L/files/assets/bg.jpg. The fetch is synchronous, and the local
     * path is passed to BookInfo without checking that the file was written.
     */
    private void downloadBackgroundImage(String bgColor){
        //Get the URL
        DownloadItem item = new DownloadItem(bgColor.replace(flipbookUrl, bookInfo.getLocalFilesDirectory()), bgColor);

        //Immediately add the image to the file system
        downloadFile(item);

        //Set the local path in Bookinfo
        bookInfo.backgroundImageDownloadedWithLocalPath(item.localPath);
    }




    /**
     * Creates Page objects numbered 1 to getNumPages() and adds them in that order; elsewhere,
     * page n is fetched with getPage(n - 1). Thumbnails are always queued. Large and small images
     * are queued only when GSIV is off, with notify, which takes effect only in live view. With a
     * pre-cache amount of 3, pages 1 to 3 are priority and page 4 is not.
     */
    private void generatePages() {

        String localFilesDirectory = bookInfo.getLocalFilesDirectory();
        int numberOfPages = bookInfo.getNumPages();

        //Loop through all the pages
        for(int i=1; i<=numberOfPages; i++){

            Page newPage = new Page(i, flipbookUrl, localFilesDirectory, bookInfo.getOrgPageWidth(), bookInfo.getOrgPageHeight(), 91);

            //Check if the page is before the preload amount
            boolean priority = (i < bookInfo.getPreCacheAmount()+1);

            if(!bookInfo.isGsivEnabled()) {
                //Tell the DownloadManager to start downloading
                addItemToDownloadQueue(newPage.getRemoteLargeImagePath(), priority, true, i -1);
                addItemToDownloadQueue(newPage.getRemoteSmallImagePath(), priority, true, i-1);
            }

            addItemToDownloadQueue(newPage.getRemoteThumbImagePath(), priority, false, i - 1);

            bookInfo.addPage(newPage);
        }
    }


    /**
     * Fetches the preloader logo synchronously and passes its local path to BookInfo. The full
     * base URL is swapped for the local directory, so B/files/assets/preloader/pl.png becomes
     * L/assets/preloader/pl.png.
     */
    private void downloadPreLoader(){
        //Get the URL
        String iconLogoUrl = flipbookUrl + "assets/preloader/pl.png";
        DownloadItem item = new DownloadItem(iconLogoUrl.replace(flipbookUrl, bookInfo.getLocalFilesDirectory()), iconLogoUrl);

        //Immediately add the logo to the file system
        downloadFile(item);

        //Set the local path in Bookinfo
        bookInfo.preloaderIconDownloadedWithLocalPath(item.localPath);
    }

    /**
     * Queues each name under assets/buttons as a priority item. The base URL is prepended because
     * the names contain no "http", and any file already on disk is counted as done instead.
     */
    private void addButtonsToQueue() {
        String[] buttons = {
                "an.png","ao.png",
                "ct.png", "dd.png",
                "ee.png", "el.png",
                "fh.png", "fl.png",
                "lg.png", "in.png",
                "it.png", "jt.png",
                "ns.png", "ph.png",
                "sc.png", "vo.png",
                "wk.png", "ig.png",
                "prss.png", "pfb.png",
                "pgo.png", "ptwi.png",
                "pslide.png", "pvim.png",
                "pflick.png", "part.png",
                "pem.png", "ptblr.png",
                "pyou.png", "pwrt.png",
                "wpg.png","fwp.png"
        };

        for(String button: buttons){
            addItemToDownloadQueue("assets/buttons/" + button, true, false, -1);
        }

    }

    /**
     * Reports only the normal queue; priority items and requests in flight are not counted.
     */
    @Override
    public int getRemainingItems() {
        if(downloadItems != null) {
            return downloadItems.size();
        }else {
            return 0;
        }
    }

    /**
     * Passes absolute URLs, which the "http" test in addItemToDownloadQueue leaves unchanged. The
     * preloader and data/bookinfo.xml are priority items; the two sounds are not.
     */
    private void addOptionalsToQueue(){

        addItemToDownloadQueue(flipbookUrl + "assets/preloader/pl.png", true, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollover.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollout.mp3", false, false, -1);

        addItemToDownloadQueue(flipbookUrl + "data/bookinfo.xml", true, false, -1);
    }



    @Override
    public void addItemToDownloadQueue(Uri uri, File outputFile, boolean priority, boolean notify,int pageIndex) {

    }

    /**
     * Central queueing rule for asynchronous downloads. A path without "http" is taken as relative
     * to the base URL. The local path replaces the base URL minus "files/" with the local
     * directory, so B/files/pages/a.jpg becomes L/files/pages/a.jpg. An item is skipped, and
     * counted in filesDownloaded, when its URL is already in the priority list, when its file
     * exists, or when it resolves outside the local directory. Outside live view, priority and
     * notify are ignored.
     */
    @Override
    public synchronized void addItemToDownloadQueue(String path, boolean priority, boolean provideNotification, int pageIndex)
    {
        // The check runs first because path.contains below would otherwise throw with no message.
        if(path == null) throw new NullPointerException("The path cannot be null");

        boolean downloadFile = true;

        //Check if the path is a url
        if(!path.contains("http")) {
            path = flipbookUrl + path;
        }

        // The duplicate check scans only the priority list and compares remote paths without
        // regard to case.
        for(DownloadItem item: priorityDownloads) {
            if(item.remotePath.equalsIgnoreCase(path)){
                downloadFile = false;
            }
        }

        //Setup the item
        DownloadItem item = new DownloadItem(path.replace(flipbookUrl.replace("files/",""), bookInfo.getLocalFilesDirectory()),path);

        //Make sure the file is not already downloaded and stays inside the local files directory
        downloadFile = isInsideLocalFilesDirectory(item.localPath) && !(new File(item.localPath).exists()) && downloadFile;



        //Add the item to the download queue if necessary
        if(downloadFile)
        {
            if(bookInfo.isLiveView()){
                //Determine if the item needs a notification
                if(provideNotification) {
                    item.setNeedsNotify(pageIndex);
                }

                //Determine the priority status
                if (priority) {
                    priorityDownloads.add(item);
                } else {
                    downloadItems.add(item);
                }
            }else {
                downloadItems.add(item);
            }
        }else{
            filesDownloaded++;
        }
    }


    /**
     * Resolves both paths canonically, which removes ".." segments and symbolic links, and accepts
     * the target only if it starts with the base. An IOException from resolution rejects it. The
     * separator is appended to the base only when the configured directory ends with one, so
     * "/data/app/" accepts "/data/app/x" but not "/data/app2/x".
     */
    private boolean isInsideLocalFilesDirectory(String localPath)
    {
        String dir = bookInfo.getLocalFilesDirectory();
        if (dir == null) dir = "";
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) || !dir.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronous download used during parsing. It skips paths outside the local directory or
     * already on disk, reads through getInputStreamFromUrlSynchronous, creates missing folders and
     * the file, and copies the stream in 1 KB chunks. On an exception it deletes the partial file
     * and calls itself again. attempts is raised on every entry, so at most five tries run. A null
     * stream, for example from a 4xx reply, returns without writing anything.
     */
    private void downloadFile(DownloadItem downloadItem)
    {
        if (!isInsideLocalFilesDirectory(downloadItem.localPath)) {
            Log.e(TAG, "Local path is outside the files directory");
            return;
        }
        int attemps = ++downloadItem.attempts;
        boolean fileExists = new File(downloadItem.localPath).exists();
        boolean downloadFile = !fileExists;
        if(!downloadFile) return;

        //Get the input stream from the Url
        if(downloadItem.remotePath.contains("mp4")){
            Log.e(TAG, "video");
        }
        InputStream input = getInputStreamFromUrlSynchronous(downloadItem.remotePath);

        try
        {
            if(input != null)
            {
                File file = new File(downloadItem.localPath);
                String filePath = downloadItem.localPath.substring(0,downloadItem.localPath.lastIndexOf(File.separator));
                File fileFolder = new File(filePath);
                boolean success = true;

                //Create the folder if it does not exist
                if (!fileFolder.exists() && !fileFolder.mkdirs()) {
                    success = false;
                }

                //Create the download item if it does not exist
                if(success){
                    if(!file.exists() && !file.createNewFile()) {
                        success = false;
                    }
                }else{
                    Log.e(TAG, "Failed to create folder");
                }

                //Create the download resource
                if(success) {
                    OutputStream output = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len1;

                    //Write the bytes to the file output stream
                    while ((len1 = input.read(buffer)) != -1)
                        output.write(buffer, 0, len1);

                    output.flush();
                    output.close();
                    input.close();

                    if(downloadItem.notify){
                        if(downloadItem.remotePath.contains("pages/interactive/")){
                            bookInfo.getPage(downloadItem.pageIndex).loadInteractiveItemsWithCallBack(null,bookInfo);

                        }else {
                            bookInfo.pageWasDownloaded(downloadItem.pageIndex);
                        }
                    }
                }else{
                    Log.e(TAG, "Failed to save file");
                }

                return;
            }


        }
        catch (Exception e) {
            new File(downloadItem.localPath).delete();
            if(attemps < 5) {
                downloadFile(downloadItem);
            }
        }
        finally {

            //Ensure that the connection is closed
            if (connection != null) {
                // connection is the shared field, so this disconnects whichever connection
                // getInputStreamFromUrlSynchronous opened last.
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a namespace-aware pull parser over a remote URL, read through FlipbookUtils, or over
     * a local file. It returns null if the factory, the file or setInput fails. The stream stays
     * open for the caller to read through the parser, and the null encoding lets the parser detect
     * the encoding itself.
     */
    protected XmlPullParser getUriXmlPullParser(String path) {
        //Setup the variables
        XmlPullParserFactory pullParserFactory;
        XmlPullParser parser = null;
        InputStream stream = null;
        Boolean ok = true;

        try
        {
            // Initiate and set up the XMLPullParser for use
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            parser = pullParserFactory.newPullParser();
        }
        catch (XmlPullParserException e)
        {
            ok = false;
        }

        //Get the input stream from a website or a file
        if( path.contains("http://") || path.contains("https://")){
            stream = FlipbookUtils.getInputStreamForParser(path);
        }
        else {
            //Get the file from the useable path
            File configFile = new File(path);
            try {
                stream = new FileInputStream(configFile);
            } catch (Exception e) {
                ok = false;
            }
        }

        //Set the parser input
        if(ok) {

            try {
                parser.setInput(stream, null);
            } catch (XmlPullParserException e) {
                ok = false;
                e.printStackTrace();
            }
        }
        //Nullify a potentially unfinished parser

        return !ok ? null : parser;
    }

    /**
     * Reads a remote URL, through FlipbookUtils, or a local file as UTF-8 and parses the whole
     * text as one JSON object. Lines are joined without their breaks, which JSON treats as
     * whitespace outside strings. It returns null when the file cannot be opened, the stream is
     * null or the text is not valid JSON, and parseJsonBookinfo turns that null into BAD_URL.
     */
    @Nullable
    protected JSONObject getUriJsonObject(String path) {
        //Setup the variables
        InputStream stream = null;
        JSONObject jsonObject = null;
        Boolean ok = true;

        //Get the input stream from a website or a file
        if( path.contains("http://") || path.contains("https://")){
            stream = FlipbookUtils.getInputStreamForParser(path);
        }
        else {
            //Get the file from the useable path
            File configFile = new File(path);
            try {
                stream = new FileInputStream(configFile);
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
        }

        //Read from the input stream
        if(stream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonObject = new JSONObject(sb.toString());

            } catch(Exception e){
                e.printStackTrace();
            }

        }

        return !ok ? null : jsonObject;
    }

    /**
     * Opens an HttpURLConnection for an http or https URI, stores it in the shared connection
     * field, and follows 301, 302, 303 and 307 replies by hand through the Location header, up to
     * two redirects. setFollowRedirects is a static switch for every HttpURLConnection in the
     * process. With it on, same-protocol redirects are already followed internally, so the manual
     * loop mainly sees cross-protocol ones. Any final status from 200 to 399 returns the stream;
     * 400 or more, an IOException or a non-HTTP URI returns null.
     */
    private InputStream getInputStreamFromUrlSynchronous(String uri)
    {
        InputStream in = null;

        if (uri.contains("http://") || uri.contains("https://")) {

            try {
                boolean needsRedirect;
                int numberOfRedirects = 0;
                do {
                    //Update the URL in case a redirect happened
                    URL url = new URL(uri);

                    //Create the connection
                    HttpURLConnection.setFollowRedirects(true);
                    connection = (HttpURLConnection) url.openConnection();

                    //Check if the server wants a redirect
                    needsRedirect = connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                            || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                            || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
                            || connection.getResponseCode() == 307;


                    if(needsRedirect){
                        numberOfRedirects++;
                        uri = connection.getHeaderField("Location");
                    }
                } while (needsRedirect && numberOfRedirects < 2);

                //Get the input stream if the response is 2xx or 3xx
                if(connection.getResponseCode() > 199 && connection.getResponseCode() < 400) {
                    in = connection.getInputStream();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return in;
    }


    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class DownloadItem
    {
        /**
         * Absolute local target; its missing parent folders are created when the item is
         * downloaded.
         */
        public String localPath;
        /**
         * Absolute URL, which is also the key for the duplicate check in addItemToDownloadQueue.
         */
        public String remotePath;
        /**
         * When true, completion reports pageIndex to BookInfo; pageIndex is only meaningful in
         * that case.
         */
        public boolean notify;
        public int pageIndex;
        /**
         * Raised by each downloadFile call on this item, and the retry stops once it reaches 5.
         * Downloads through the queue do not use it.
         */
        public int attempts = 0;

        public DownloadItem(String local, String remote)
        {
            this.localPath = local;
            this.remotePath = remote;
            notify = false;
        }

        /**
         * Sets both fields together, so a notifying item always carries the page index it reports.
         */
        public void setNeedsNotify(int pageIndex)
        {
            this.pageIndex = pageIndex;
            notify = true;
        }
    }
}
