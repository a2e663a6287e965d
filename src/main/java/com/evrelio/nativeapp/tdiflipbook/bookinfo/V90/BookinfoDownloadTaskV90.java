/*
 * Fetches a flipbook's bookinfo description, in json or in the older xml format, fills the shared
 * BookInfo with its settings, pages and interactive items, and downloads every file the flipbook
 * needs. run posts execute to the main thread, onPreExecute sets up the Picasso tile cache, and
 * doInBackground picks the format and hands over to parseJsonBookinfo or parseXMLBookinfo. Both
 * parsers pass assets to addItemToDownloadQueue, which fills downloadItems and priorityDownloads,
 * while downloadFile fetches files needed straight away, synchronously. downloadAllFiles then
 * starts a fixed number of OkHttp download chains; each completion in itemComplete updates the
 * shared counters and pulls the next item through downloadNextItem. The flipbook is declared ready
 * by the translation callback at the end of parsing, and only failures reach onPostExecute.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.V90;

import android.app.ActivityManager;
import android.content.Context;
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
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoHelper;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoConstants;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums.ExecuteResult;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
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
 * Async task that downloads the bookinfo file and the flipbook assets
 */
public class BookinfoDownloadTaskV90 extends AsyncTask<Void, BookInfoEnums.ProgressEvent, ExecuteResultBundle> implements BookInfoDownloadTask {
    private final String TAG = BookinfoDownloadTaskV90.class.getSimpleName();

    /**
     * Chooses only the banner description format in parseBanners, topbanner.json or topbanner.xml;
     * the bookinfo format itself is tracked separately in isUsingJsonBookinfo.
     */
    private final boolean usesJson;
    /**
     * Remote base of the flipbook files. addItemToDownloadQueue, doInBackground and
     * initBookInfoFile strip "files/" from it before swapping in the local directory, while
     * downloadPreLoader and downloadBackgroundImage swap the whole value.
     */
    private String flipbookUrl;
    private BookInfo bookInfo;
    private String bookinfoUrl;
    /**
     * Starts as whether bookinfoUrl contains ".json" and may be switched to false by the fallback
     * in doInBackground; downloadAllFiles also uses it to choose .json or .xml for the menu and
     * search data.
     */
    private Boolean isUsingJsonBookinfo;
    /**
     * Set from the presence of the json audio block. In the xml parser it is switched on at the
     * value003 start tag and off at its end tag, so value011 triggers are only read inside that
     * block.
     */
    private Boolean isParsingAudioBook;
    /**
     * Normal queue for the threaded chains: addItemToDownloadQueue appends, downloadNextItem takes
     * from the front, and onCancelled clears it.
     */
    private ArrayList<DownloadItem> downloadItems;
    /**
     * Taken by the chains before anything in downloadItems, and only filled in live view.
     * downloadAllFiles holds the background thread until this list is empty, which happens once
     * every priority item has been started.
     */
    private ArrayList<DownloadItem> priorityDownloads;
    /**
     * One client per task; its enqueue calls run the threaded downloads, and their callbacks, on
     * the client's own worker threads.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * The progress counters are floats so the division in itemComplete gives fractional
     * percentages. totalFiles is set in downloadAllFiles and then raised once per tile.
     * filesDownloaded counts finished items plus items skipped because they were already queued or
     * already on disk.
     */
    private float totalFiles;
    private float filesDownloaded = 0;
    /**
     * Raised when a threaded download starts and lowered in itemComplete.
     */
    private float itemsInProgress = 0;
    private float progress;
    private List<Uri> gsivUrls;
    private int currentGSIV;
    /**
     * Last connection opened by getInputStreamFromUrlSynchronous, which downloadFile disconnects
     * when it finishes. Every synchronous download in this task shares it, and these downloads run
     * one after another on the calling thread.
     */
    private HttpURLConnection connection;
    /**
     * Static, so each new task can shut down the previous task's downloader in onPreExecute before
     * replacing it. It is the disk-backed downloader behind the Picasso instance handed to
     * FlipbookUtils.
     */
    public static OkHttpDownloader okHttpDownloader;

    @Override
    public void run() {
        try {
            // AsyncTask.execute must be called on the main thread, so the call is posted to the
            // main looper and run itself may be called from any thread. Exceptions are swallowed,
            // including the IllegalStateException AsyncTask throws when the same task is executed
            // twice.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        execute();
                    } catch (Exception ignored) {
                    }
                }
            });
        }catch (Exception ignored){}
    }

    @Override
    public void cancel() {
        // cancel(true) interrupts the background thread if it is running, which can cut short the
        // sleep loop in downloadAllFiles; downloadNextItem also checks isCancelled before taking
        // each normal item.
        cancel(true);
    }

    /**
     * Only an object whose runtime class is exactly BookInfo is accepted: null and subclasses both
     * end in the NullPointerException below. bookinfoUrl must be non-null, because the ".json"
     * check runs at once.
     */
    public BookinfoDownloadTaskV90(BookInfo bookInfo, boolean usesJson) {
        if (bookInfo != null && bookInfo.getClass() == BookInfo.class) {
            this.usesJson = usesJson;
            this.bookInfo = bookInfo;
            flipbookUrl = bookInfo.getFlipbookFilesUrl();
            bookinfoUrl = bookInfo.getBookinfoUrl();
            isUsingJsonBookinfo = bookinfoUrl.contains(".json");
            downloadItems = new ArrayList<DownloadItem>();
            priorityDownloads = new ArrayList<DownloadItem>();
        } else {
            throw new NullPointerException("Bookinfo cannot be null for " + BookinfoDownloadTaskV90.class.getSimpleName());
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onCancelled runs on the main thread after doInBackground returns. Emptying the normal
        // queue stops the chains from taking further normal items; items still in
        // priorityDownloads can still be taken.
        downloadItems.clear();
    }

    /**
     * Sets up the Picasso instance with a disk cache for the page tiles
     */
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before any background work, so bookInfo learns that parsing has
        // begun before doInBackground starts.
        bookInfo.bookinfoParsingBegan();
        // The downloader is static and shared, so the one built by an earlier task is shut down
        // before it is replaced.
        if (okHttpDownloader != null) {
            okHttpDownloader.shutdown();
        }
        // The tile cache sits under the flipbook's local directory. The path is joined by plain
        // concatenation, so the directory string needs its trailing separator.
        File savedPicassoCache = new File(bookInfo.getLocalFilesDirectory()+ "files/pages/tiles-cache");
        if (!savedPicassoCache.exists()) {
            savedPicassoCache.mkdirs();
        }

        // A byte limit of Integer.MAX_VALUE leaves the disk cache effectively unbounded.
        okHttpDownloader = new OkHttpDownloader(savedPicassoCache, Integer.MAX_VALUE);
        Picasso.Builder picassoBuilder = new Picasso.Builder(bookInfo.getContext());
        picassoBuilder.downloader(okHttpDownloader);
        picassoBuilder.indicatorsEnabled(false);

        int memoryClass = ((ActivityManager) bookInfo.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // The memory cache gets a third of the app's memory class, in whole megabytes. A memory
        // class of 192 gives 192 / 3 = 64, so 64 * 1024 * 1024 = 67,108,864 bytes; integer
        // division drops remainders, so a memory class of 200 gives 66 MB.
        picassoBuilder.memoryCache(new LruCache((1024 * 1024) * (memoryClass/ 3)));
        Picasso picasso = picassoBuilder.build();
        // The built Picasso instance is published through FlipbookUtils for loading page tiles.
        FlipbookUtils.setPicasso(picasso);
    }

    @Override
    protected void onPostExecute(ExecuteResultBundle results) {
        // Only failures are reported here. SUCCESS falls to the default branch because readiness
        // is signalled instead by the translation callback set up at the end of each parser.
        switch (results.getResult()) {
            case BAD_TEMPLATE:
                bookInfo.magazineIsNotValidForBookinfo();
                break;
            case NET_FAIL:
            case BAD_URL:
            case BAD_INFO:
                bookInfo.bookinfoFailedToReadXml(results);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onProgressUpdate(BookInfoEnums.ProgressEvent... events) {
        BookInfoEnums.ProgressEvent event = events[0];
        switch (event) {
            default:
                return;
        }
    }

    /**
     * Handles downloading the bookinfo and any initial assets that need handling
     *
     * @param voids empty void
     * @return result of the downloading bookinfo
     */
    @Override
    protected ExecuteResultBundle doInBackground(Void... voids) {
        ExecuteResultBundle results;
        //Fall back to the xml bookinfo when no json bookinfo is available online or locally
        if(isUsingJsonBookinfo && !FlipbookUtils.remoteFileExists(bookinfoUrl)){
            // Local copy path: the remote prefix before "files/" is replaced by the local
            // directory. With flipbookUrl = B + "files/" and bookinfoUrl = B +
            // "files/data/bookinfo.json", the result is localDir + "files/data/bookinfo.json".
            String localTarget = bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());
            File fileCheck = new File(localTarget);
            if (!fileCheck.exists()) {
                // When neither a remote nor a local json file exists, the flag and the url both
                // switch to bookinfo.xml in the same folder, so parseXMLBookinfo runs below.
                isUsingJsonBookinfo = false;
                bookinfoUrl = bookinfoUrl.replace("bookinfo.json", "bookinfo.xml");
            }
        }

        // A json url with a local copy but no remote file stays on the json path and is parsed
        // from the local file.
        if (isUsingJsonBookinfo) {
            Log.i(TAG, " ____  _____    _____                     __      _____    ______ _ _       _                 _      _                 _ _             \n"+
                    " |___ \\|  __ \\  |_   _|                    \\ \\    / / _ \\  |  ____| (_)     | |               | |    | |               | (_)            \n" +
                    "   __) | |  | |   | |  ___ ___ _   _  ___   \\ \\  / / (_) | | |__  | |_ _ __ | |__   ___   ___ | | __ | | ___   __ _  __| |_ _ __   __ _ \n" +
                    "  |__ <| |  | |   | | / __/ __| | | |/ _ \\   \\ \\/ / > _ <  |  __| | | | '_ \\| '_ \\ / _ \\ / _ \\| |/ / | |/ _ \\ / _` |/ _` | | '_ \\ / _` |\n" +
                    "  ___) | |__| |  _| |_\\__ \\__ \\ |_| |  __/    \\  / | (_) | | |    | | | |_) | |_) | (_) | (_) |   <  | | (_) | (_| | (_| | | | | | (_| |\n" +
                    " |____/|_____/  |_____|___/___/\\__,_|\\___|     \\/   \\___/  |_|    |_|_| .__/|_.__/ \\___/ \\___/|_|\\_\\ |_|\\___/ \\__,_|\\__,_|_|_| |_|\\__, |\n" +
                    "                                                                      | |                                                          __/ |\n" +
                    "                                                                      |_|                                                         |___/ ");
            results = parseJsonBookinfo();
        }else{
            Log.i(TAG, " ____  _____    _____                     __      ________   ______ _ _       _                 _      _                 _ _             \n"+
                    " |___ \\|  __ \\  |_   _|                    \\ \\    / /____  | |  ____| (_)     | |               | |    | |               | (_)            \n" +
                    "   __) | |  | |   | |  ___ ___ _   _  ___   \\ \\  / /    / /  | |__  | |_ _ __ | |__   ___   ___ | | __ | | ___   __ _  __| |_ _ __   __ _ \n" +
                    "  |__ <| |  | |   | | / __/ __| | | |/ _ \\   \\ \\/ /    / /   |  __| | | | '_ \\| '_ \\ / _ \\ / _ \\| |/ / | |/ _ \\ / _` |/ _` | | '_ \\ / _` |\n" +
                    "  ___) | |__| |  _| |_\\__ \\__ \\ |_| |  __/    \\  /    / /    | |    | | | |_) | |_) | (_) | (_) |   <  | | (_) | (_| | (_| | | | | | (_| |\n" +
                    " |____/|_____/  |_____|___/___/\\__,_|\\___|     \\/    /_/     |_|    |_|_| .__/|_.__/ \\___/ \\___/|_|\\_\\ |_|\\___/ \\__,_|\\__,_|_|_| |_|\\__, |\n" +
                    "                                                                        | |                                                          __/ |\n" +
                    "                                                                        |_|                                                         |___/ ");
            results = parseXMLBookinfo();
        }

        return results;
    }

    private Bundle initBookInfoFile(){
        // Makes sure the bookinfo file is on disk and returns its local path under the key "path".
        Bundle results = new Bundle();

        ExecuteResult executeResult = ExecuteResult.SUCCESS;

        // Uses the same prefix swap as the fallback check in doInBackground, so both look at the
        // same local file.
        String localTarget = bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());

        //Check for a previously downloaded bookinfo file
        boolean bookinfoExists = false;
        File fileCheck = new File(localTarget);
        bookinfoExists = fileCheck.exists();

        //We need either a network connection or a local copy
        if (bookInfo.isNetworkAvailable() || bookinfoExists) {
            //Replace the local copy whenever we are online
            if (!bookinfoExists || bookInfo.isNetworkAvailable()) {
                // Together with the outer check, this means the file is downloaded again whenever
                // the network is up, and an existing local copy is used unchanged when offline.
                // The old file is deleted first because downloadFile returns without fetching when
                // its target already exists.
                if (fileCheck.exists()) {
                    fileCheck.delete();
                }
                // downloadFile blocks this background thread until the file is written or its
                // attempts run out.
                this.downloadFile(new DownloadItem(localTarget, bookinfoUrl));
            }
        } else {
            executeResult = ExecuteResult.NET_FAIL;
        }

        // The path is returned even when neither the network nor a local copy is available; the
        // caller's read then finds no file.
        results.putString("path", localTarget);

        return results;
    }

    /**
     * Handles parsing flipbooks with a JSON format bookinfo.json
     * @return result of parsing the bookinfo
     */
    private ExecuteResultBundle parseJsonBookinfo(){
        // Steps: fetch and read the file, queue the default assets, read the value001
        // (interactives), value030 (general settings) and value003 (audio book) children of
        // value000, apply the settings to bookInfo and build the pages, attach the items to pages,
        // then fetch menu and search data, run the downloads and load translations.
        ExecuteResultBundle bookinfoFileResult;

        ExecuteResult executeResult = ExecuteResult.SUCCESS;
        //Last exception met while parsing, handed back together with the result
        Exception parseException = null;

        String localBookinfoFileTarget;

        try {
            Bundle bundle = initBookInfoFile();

            localBookinfoFileTarget = bundle.getString("path");
            executeResult = ExecuteResult.SUCCESS;

            if (executeResult != ExecuteResult.SUCCESS) {
                return new ExecuteResultBundle(executeResult, null);
            }

            try {
                // Reads the local copy. A missing file or malformed json gives null instead of an
                // exception, which is reported as BAD_URL.
                JSONObject json = getUriJsonObject(localBookinfoFileTarget);

                //Test we actually have a valid bookinfo json file
                if (json == null) {
                    Log.e(TAG, "Problem retrieving JSON bookinfo, came back null");
                    executeResult = ExecuteResult.BAD_URL;
                    bookinfoFileResult = new ExecuteResultBundle(executeResult, null);
                    return bookinfoFileResult;
                }

                JSONObject generalInfo = null;
                boolean containsInteractives = false;
                //Json array of interactive items
                JSONArray interactives = null;

                //Generate all the main assets
                addAssetsToDownloadQueue();

                // Every section sits under the root key value000. A missing key throws
                // JSONException, which the catch at the end turns into BAD_INFO.
                JSONObject jsonRoot = json.getJSONObject("value000");

                //Check for Interactive Items Node
                containsInteractives = jsonRoot.has("value001");
                if (containsInteractives) {
                    // value001 may be present but hold json null, in which case no interactive
                    // items are read.
                    JSONObject interactivesNode = (!jsonRoot.isNull("value001")) ? jsonRoot.getJSONObject("value001") : null;
                    if (interactivesNode != null) {
                        boolean containsInteractiveItem = interactivesNode.has("value012");
                        if (containsInteractiveItem) {
                            try {
                                // getJSONArray throws when value012 holds a single object, so that
                                // case is wrapped into a one-element array; the loop further down
                                // only handles arrays.
                                interactives = interactivesNode.getJSONArray("value012");
                            }catch (JSONException e){
                                //There was only one array item
                                JSONObject interactiveArrayItem = interactivesNode.getJSONObject("value012");

                                interactives = new JSONArray();
                                interactives.put(interactiveArrayItem);
                            }
                        }
                    }
                }

                //Get the general info
                generalInfo = jsonRoot.getJSONObject("value030");
                //Get Audiobook Data
                JSONObject audioBookData;
                // The audio book block is optional; null here skips the audio trigger pass that
                // follows the interactive items.
                if (jsonRoot.has("value003")) audioBookData = jsonRoot.getJSONObject("value003");
                else audioBookData = null;

                if (generalInfo != null) {
                    // Tablet detection comes from the R.bool.tablet resource; without a context
                    // the phone settings are used.
                    boolean isTablet = (bookInfo != null && bookInfo.getContext() != null) ? bookInfo.getContext().getResources().getBoolean(R.bool.tablet) : false;

                    // value310 is compared with 90 to choose between two rules for the page mode
                    // and for whether tiling is used.
                    int templateVersion = Integer.parseInt(generalInfo.getString("value310"));
                    boolean tiledEnabled;
                    String pageMode;
                    // Below 90, value309 is the default. A tablet that has value309b uses it;
                    // otherwise value309a wins whenever present, so a tablet without value309b
                    // still takes value309a. Tiling stays off in this branch.
                    if (templateVersion < 90) {
                        pageMode = generalInfo.getString("value309");
                        if (isTablet && generalInfo.has("value309b")) {
                            pageMode = generalInfo.getString("value309b");
                        } else if (generalInfo.has("value309a")) {
                            pageMode = generalInfo.getString("value309a");
                        }
                        bookInfo.setPresentationViewEnabled(!pageMode.contains("flip") && !pageMode.contains("slide"));
                        bookInfo.setVerticalScroll(pageMode.contains("vertical"));
                        tiledEnabled = false;
                    } else {
                        pageMode = generalInfo.getString("value309");
                        // From 90 up, any mode other than "custom" turns tiling on. For "custom" a
                        // tablet takes value309b or "slide", a phone value309a or "slide", and
                        // tiling follows whether the chosen mode contains "tile". A phone with
                        // value309a = "tile-vertical" gets tiling, vertical scroll, and
                        // presentation view, since the mode holds neither "flip" nor "slide".
                        if (pageMode.equalsIgnoreCase("custom")) {
                            //Custom mode has separate tablet and phone settings, defaulting to slide
                            if (isTablet) {
                                pageMode = generalInfo.has("value309b") ? generalInfo.getString("value309b") : "slide";
                            } else if (generalInfo.has("value309a")) {
                                pageMode = generalInfo.getString("value309a");
                            } else {
                                pageMode = "slide";
                            }
                            tiledEnabled = pageMode.contains("tile");
                        } else {
                            tiledEnabled = true;
                        }
                        // Presentation view is on for any mode without "flip" or "slide", and
                        // vertical scroll for any mode containing "vertical".
                        bookInfo.setPresentationViewEnabled(!pageMode.contains("flip") && !pageMode.contains("slide"));
                        bookInfo.setVerticalScroll(pageMode.contains("vertical"));
                    }

                    if (tiledEnabled) {
                        try {
                            // A false return from TilerLayerCalculator falls back to
                            // calcMaxZoomLevel. A JSONException, such as a missing value004 node,
                            // does the same and also turns tiling off for the presentation check
                            // below.
                            if (!TilerLayerCalculator.calculateLayerSizes(jsonRoot.getJSONObject("value004"), bookInfo)) {
                                bookInfo.calcMaxZoomLevel();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Json Exception while trying to read tiler data", e);
                            bookInfo.calcMaxZoomLevel();
                            tiledEnabled = false;
                        }
                    } else {
                        bookInfo.calcMaxZoomLevel();
                    }

                    // The page count and pre-cache amount must be set before generatePages, which
                    // reads both to create the pages and choose their download priority.
                    bookInfo.setNumPages(Integer.parseInt(generalInfo.getString("value040")));
                    int previewSize = Integer.parseInt(generalInfo.getString("value306"));
                    bookInfo.setPreCacheAmount(previewSize);
                    generatePages();

                    bookInfo.setOrgPageWidth(Integer.parseInt(generalInfo.getString("value031")));
                    bookInfo.setOrgPageHeight(Integer.parseInt(generalInfo.getString("value032")));

                    if (!bookInfo.isPresentationViewEnabled() && tiledEnabled) {
                        if (bookInfo.getOrgPageHeight() / bookInfo.getOrgPageWidth() * 0 * 0 / 1000000 > 10.0F) {
                            bookInfo.setPresentationViewEnabled(true);
                        }
                    }

                    //Cover and background stuff
                    String showIntro = generalInfo.getString("value051a");
                    // The intro image is on when value051a parses to 1; any other number uses
                    // "intro.png". Either name is queued as a priority item and resolved against
                    // flipbookUrl.
                    bookInfo.introImageEnabled = Integer.parseInt(showIntro) == 1;
                    if (bookInfo.introImageEnabled) {
                        bookInfo.introImagename = generalInfo.getString("value051");
                    } else {
                        bookInfo.introImagename = "intro.png";
                    }
                    addItemToDownloadQueue(bookInfo.introImagename, true, false,-1);

                    // Right to left is only ever switched on here, never set back to false.
                    boolean rightToLeft = generalInfo.getString("value202").contentEquals("r2l");
                    if (rightToLeft) bookInfo.setRightToLeft(true);

                    String skinTheme = "0";
                    skinTheme = generalInfo.getString("value318c");
                    // A value318c of 1 gives the light theme and any other number the dark one; a
                    // non-number throws and fails the parse.
                    if(Integer.parseInt(skinTheme) == 1){
                        bookInfo.setSkinTheme(BookInfo.SkinTheme.LIGHT_THEME);
                    }else {
                        bookInfo.setSkinTheme(BookInfo.SkinTheme.DARK_THEME);
                    }

                    // Both flags default to false when their keys are missing; the highlight
                    // duration is fixed at 1.
                    bookInfo.highlightHotspotsEnabled = (generalInfo.has("value203")) ? generalInfo.getBoolean("value203") : false;
                    bookInfo.highlightHotspotsDuration = 1;

                    bookInfo.centerCovers = (generalInfo.has("value207")) ? generalInfo.getBoolean("value207") : false;

                    // Colours arrive as "0x"-prefixed hex, so stripping the prefix and adding "#"
                    // turns "0xFF8800" into "#FF8800" for Color.parseColor. The two parseColor
                    // calls below have no catch of their own, so a malformed colour throws
                    // IllegalArgumentException and ends the parse with BAD_INFO.
                    String hex1 = "#" + generalInfo.getString("value325").replace("0x", "").replace("0x", "");
                    String hex2 = "#" + generalInfo.getString("value325a").replace("0x", "").replace("0x", "");

                    bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(hex2));
                    bookInfo.setFeaturePanelIconColor(Color.parseColor(hex1));
                    boolean isCustomColours = generalInfo.getString("value400").contentEquals("true");

                    // Unless value400 is "true", the panel colours just set are replaced by theme
                    // defaults: a black panel with white icons for the dark theme, the reverse for
                    // the light one.
                    if (!isCustomColours) {
                        if (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME) {
                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#000000"));
                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#FFFFFF"));
                        } else {
                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#FFFFFF"));
                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#000000"));
                        }
                    }

                    //Sound Settings
                    boolean backgroundAudioOn = generalInfo.getString("value190").contentEquals("true");
                    // Background audio comes from a fixed path under the flipbook files and is
                    // stored at the matching path under the local directory.
                    if (backgroundAudioOn) {
                        bookInfo.setBackgroundAudioOn(true);
                        String audioTarget = flipbookUrl + "assets/background/background.mp3";

                        bookInfo.setBackgroundAudioTarget(audioTarget);
                        // Queued at normal priority with page 0. Notify is false, so no page is
                        // told when the file arrives.
                        addItemToDownloadQueue(audioTarget, false, false, 0);

                        String audioTargetPath = bookInfo.getLocalFilesDirectory()+"files/assets/background/background.mp3";
                        bookInfo.setBackgroundAudioLocal(audioTargetPath);
                    }

                    boolean showBanners = Boolean.parseBoolean(generalInfo.getString("value210"));
                    // In live view, banners also require the book's context to report a tablet;
                    // otherwise value210 alone decides.
                    if(bookInfo.isLiveView()){
                        bookInfo.setBannersEnabled((showBanners && bookInfo.getDelegate().getBookContext(bookInfo).getResources().getBoolean(R.bool.tablet)));
                    }else {
                        bookInfo.setBannersEnabled(showBanners);
                    }

                    String preloaderColor = "#" + generalInfo.getString("value052d").replace("0x", "");

                    // Unlike the panel colours, a bad preloader colour is only logged, and
                    // bookInfo keeps its previous value.
                    try {
                        bookInfo.setPreLoaderColor(Color.parseColor(preloaderColor));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed setting color");
                        e.printStackTrace();
                    }
                    bookInfo.setGutterHeight(Integer.parseInt(generalInfo.getString("value400a")));
                    bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(generalInfo.getString("value402")));

                    // A value213b of 1 fetches the background image named by value213c
                    // synchronously, before parsing continues.
                    int enableBg = Integer.parseInt(generalInfo.getString("value213b"));
                    if (enableBg == 1) {
                        String bgPath = generalInfo.getString("value213c");
                        downloadBackgroundImage(flipbookUrl + bgPath);
                    }

                    try {
                        int hex = Color.parseColor("#" + generalInfo.getString("value213d").replace("0x", ""));
                        bookInfo.setBackgroundColor(hex);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed setting color");
                        e.printStackTrace();
                    }

                    int spineDepth = Integer.parseInt(generalInfo.getString("value315"));
                    bookInfo.setSpineShading(spineDepth);
                    String companyId = generalInfo.getString("value702");
                    bookInfo.setCompanyId(companyId);

                    // Bottom navigation is on unless value318b equals "none" in any letter case; a
                    // missing key also turns it on.
                    if (generalInfo.has("value318b")){
                        String hasBottomNavigationButtons = generalInfo.getString("value318b");
                        if(hasBottomNavigationButtons.equalsIgnoreCase("none")){
                            bookInfo.bottomNavigationEnabled = false;
                        }else {
                            bookInfo.bottomNavigationEnabled =  true;
                        }

                    }else{
                        bookInfo.bottomNavigationEnabled =  true;
                    }
                    /* Features */
                    ArrayList<BookInfo.Feature> features = new ArrayList<BookInfo.Feature>();
                    // Each feature flag is a numeric string, and any value above 0 turns the
                    // feature on. A non-number throws NumberFormatException and fails the parse.
                    int share = Integer.parseInt(generalInfo.getString("value037"));
                    int showThumbs = Integer.parseInt(generalInfo.getString("value323"));
                    int contents = Integer.parseInt(generalInfo.getString("value034"));
                    int print = Integer.parseInt(generalInfo.getString("value035"));
                    int fulltext = Integer.parseInt(generalInfo.getString("value038"));
                    int bookmark = Integer.parseInt(generalInfo.getString("value301"));
                    int download = Integer.parseInt(generalInfo.getString("value322"));
                    //Translate to dictionary feature
                    String locale = generalInfo.getString("value206");
                    int language = (locale != null) ? Integer.parseInt(generalInfo.getString("value206")) : 0;
                    //Clip tool
                    int clipToolInt = (generalInfo.has("value205") && generalInfo.getString("value205") != null) ? Integer.parseInt(generalInfo.getString("value205")) : 0;
                    //Gather up state of autoflip feature
                    int autoFlip = (generalInfo.has("value204") && generalInfo.getString("value204") != null) ? Integer.parseInt(generalInfo.getString("value204")) : -1;

                    // A missing value205 gives a clip tool value of 0 (off) and a missing value204
                    // gives an auto flip value of -1 (off). The auto flip interval in value204a is
                    // divided by 1000 with integer division, so 4500 becomes 4. value170 must also
                    // parse as a number here, or the parse fails.
                    if (autoFlip > 0) {
                        Integer.parseInt(generalInfo.getString("value170"));
                        bookInfo.autoFlipEnabled = true;
                        bookInfo.autoFlipInterval = (generalInfo.getInt("value204a")/1000);
                        features.add(BookInfo.Feature.AUTO_FLIP);
                    }

                    if (download > 0) {
                        // The download feature is only added for value170 equal to 1 or 5; other
                        // values leave it out even when value322 is positive.
                        int downloadType = Integer.parseInt(generalInfo.getString("value170"));
                        if (downloadType == 1 || downloadType == 5) {
                            features.add(BookInfo.Feature.DOWNLOAD);
                        }
                    }

                    if (language > 0) {
                        features.add(BookInfo.Feature.TRANSLATE);
                    }

                    if (share > 0) {
                        features.add(BookInfo.Feature.SHARING);
                    }
                    if (showThumbs > 0) {
                        features.add(BookInfo.Feature.THUMBNAILS);
                    }
                    if (contents > 0) {
                        features.add(BookInfo.Feature.CONTENTS);
                        bookInfo.setContentsMenuEnabled(true);
                    } else {
                        bookInfo.setContentsMenuEnabled(false);
                    }
                    // Print is only offered from API 19 (KitKat) upward.
                    if (print > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        features.add(BookInfo.Feature.PRINT);
                    }
                    if (fulltext > 0) {
                        features.add(BookInfo.Feature.SEARCH);
                        bookInfo.setSearchEnabled(true);
                    } else {
                        bookInfo.setSearchEnabled(false);
                    }
                    if (bookmark > 0) {
                        features.add(BookInfo.Feature.BOOKMARKS);
                    }
                    if (clipToolInt > 0) {
                        features.add(BookInfo.Feature.CLIPPING_TOOL);
                    }
                    // Features are applied only when at least one is on. value304 set to true
                    // passes false to setFeaturesEnabled while the list is still stored; with no
                    // features neither setter is called.
                    if (features.size() > 0) {
                        bookInfo.setFeaturesEnabled(generalInfo.getBoolean("value304") != true);
                        bookInfo.setEnabledFeatures(features);
                    }

                    /*
                     * Parse the userDetails
                     */
                    int loginPage = 0;
                    // A missing or non-numeric value307 leaves loginPage at 0, meaning no login.
                    try {
                        loginPage = Integer.parseInt(generalInfo.getString("value307"));
                    }catch(Exception e){

                    }
                    // Login codes: -3 is time-based with the timeout in seconds from value307e, -2
                    // is at start, -1 is on zoom, 0 is none and marks the user authenticated, and
                    // 1 to 999 is a login at that page. Anything else, such as 1000 or -4,
                    // disables login and leaves the authenticated flag untouched.
                    switch (loginPage) {
                        case -3:
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                            bookInfo.setUserLoginTimeoutSeconds(Integer.parseInt(generalInfo.getString("value307e")));
                            bookInfo.setUserAuthenticated(false);
                            break;
                        case -2:
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                            bookInfo.setUserAuthenticated(false);
                            break;
                        case -1:
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                            bookInfo.setUserAuthenticated(false);
                            break;
                        case 0:
                            bookInfo.setUserLoginEnabled(false);
                            bookInfo.setUserAuthenticated(true);
                            break;
                        default:
                            if (loginPage > 0 && loginPage < 1000) {
                                bookInfo.setUserLoginEnabled(true);
                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                bookInfo.setUserLoginPageNumber(loginPage);

                            }else {
                                bookInfo.setUserLoginEnabled(false);
                            }
                            break;

                    }
                    // The forgotten-credentials link is only enabled when value307c parses as true
                    // and value307d is longer than 4 characters: "abcd" is rejected, "abcde" is
                    // accepted.
                    if (bookInfo.isUserLoginEnabled()) {
                        boolean hasForgotnLoginCredential = Boolean.parseBoolean(generalInfo.getString("value307c"));

                        if (hasForgotnLoginCredential) {
                            String link = generalInfo.getString("value307d");
                            if (link.length() > 4) {
                                bookInfo.setUserLoginForgotLink(link);
                                bookInfo.setUseLoginForgotEnabled(true);
                            } else {
                                bookInfo.setUseLoginForgotEnabled(false);
                            }
                        } else {
                            bookInfo.setUseLoginForgotEnabled(false);
                        }


                    }
                }

                if (interactives != null) {
                    // Each item has its own try, so a bad item is logged and skipped while the
                    // rest are still read. The last such exception is kept in parseException and
                    // returned beside a result that stays SUCCESS.
                    for (int i = 0, length = interactives.length(); i < length; i++) {
                        try {
                            JSONObject interactiveCommand = interactives.getJSONObject(i);

                            // value014 is 1-based, so page 1 maps to index 0 for getPage.
                            int page = Integer.parseInt(interactiveCommand.getString("value014")) - 1;
                            Page interactivePage = bookInfo.getPage(page);

                            InteractiveItem item = new InteractiveItem();
                            String type = interactiveCommand.getString("value013");
                            // The item keeps "hot" as its type, and only the local variable moves
                            // to the sub type. From then on the sub type drives every check below,
                            // including whether the item counts as recognised.
                            item.setType(type);
                            if (type.equalsIgnoreCase("hot")) {
                                //Hotspots are handled by their own sub type from here on
                                type = interactiveCommand.getString("value013a");
                                item.setHotspotType(type);
                            }

                            // value021 is used as text content, target and ad link at once; the
                            // type branches below may overwrite the target.
                            String adLink = "";
                            if (interactiveCommand.has("value021")) {
                                item.setTextContent(interactiveCommand.getString("value021"));
                                adLink = interactiveCommand.getString("value021");
                                item.setTarget(adLink);
                            }

                            try {
                                // This try only catches RuntimeException, such as the
                                // unsupported-type exception below. A JSONException from these
                                // branches escapes to the per-item catch instead and drops the
                                // whole item.
                                if (type.equalsIgnoreCase("wpg")) {
                                    String target = interactiveCommand.getString("value020");
                                    item.setTarget(target);
                                    String label2 = interactiveCommand.getString("value020a");
                                    item.setTitle(label2);

                                    if (bookInfo.getContext() != null) {
                                        if (interactiveCommand.has("value029d") && interactiveCommand.has("value029e")) {
                                            // Padding comes from value029d on tablets and
                                            // value029e on phones, and only when both keys exist.
                                            int padding = (bookInfo.getContext().getResources().getBoolean(R.bool.tablet)) ? Integer.parseInt(interactiveCommand.getString("value029d")) : Integer.parseInt(interactiveCommand.getString("value029e"));
                                            item.setPadding(padding);
                                        }
                                    }
                                } else if (type.equalsIgnoreCase("vos") || type.equalsIgnoreCase("pvl") || type.equalsIgnoreCase("vema") || type.equalsIgnoreCase("vemp") || type.equalsIgnoreCase("aos") || type.equalsIgnoreCase("adv") || type.equalsIgnoreCase("pal") || type.equalsIgnoreCase("vos")) {
                                    // For media types, value020d names the source kind. A
                                    // "relative" file gets both a local path under "files/" and a
                                    // remote url under flipbookUrl, and is queued for download.
                                    String videoType = (interactiveCommand.has("value020d")) ? interactiveCommand.getString("value020d") : null;
                                    item.setVideoType(videoType);

                                    String target = interactiveCommand.getString("value020");

                                    if(videoType != null && videoType.contentEquals("relative")) {
                                        //Relative videos also get a local location on the device
                                        String localVideoTarget = bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        item.setLocalTarget(localVideoTarget);
                                        target = flipbookUrl+target;

                                        item.setTarget(target);
                                        // The relative file is queued here with the item's own
                                        // page number. The next queue call with the same url finds
                                        // it already queued, so it is only counted.
                                        addItemToDownloadQueue(item.getTarget(), false, false, item.getPageNo());
                                    }
                                    item.setTarget(target);

                                    // A target equal to flipbookUrl means the relative path was
                                    // empty, so nothing is queued.
                                    if (!target.equalsIgnoreCase(flipbookUrl)) {
                                        addItemToDownloadQueue(target, false, false, page);
                                    }

                                    // A poster is only queued when value020a is not empty; an
                                    // empty value leaves remotePoster equal to flipbookUrl.
                                    if (type.equalsIgnoreCase("vema") || type.equalsIgnoreCase("vemp")) {
                                        //The poster is loaded from the flipbook files
                                        String posterPath = interactiveCommand.getString("value020a");
                                        String remotePoster = flipbookUrl + posterPath;
                                        String localPoster = bookInfo.getLocalFilesDirectory() + "files/" + posterPath;
                                        item.setPoster(remotePoster);
                                        if(!remotePoster.equalsIgnoreCase(flipbookUrl)) {
                                            addItemToDownloadQueue(remotePoster, false, false, page);
                                            item.setLocalPoster(localPoster);
                                        }
                                    }

                                    // Ad items store a local copy path and the click link read
                                    // from value021.
                                    if (type.equalsIgnoreCase("adv")) {
                                        String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        target =  flipbookUrl+target;
                                        item.setType("adv");
                                        addItemToDownloadQueue(target, false, false, page);
                                        item.setLocalTarget(localTarget);
                                        item.setAdLink(adLink);
                                    }

                                    if (type.equalsIgnoreCase("pal") || type.equalsIgnoreCase("aos")) {
                                        String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        target =  flipbookUrl+target;
                                        addItemToDownloadQueue(target, false, false, page);
                                        item.setLocalTarget(localTarget);
                                        item.setTarget(target);

                                        if(interactiveCommand.has("value020d")){
                                            item.hidesAudioControls = interactiveCommand.getBoolean("value020d");
                                        }
                                    }

                                    // The analytics label is also set after the branches, from the
                                    // same key.
                                    String label = interactiveCommand.getString("value022");
                                    item.setAnalyticsLabel(label);
                                } else if (type.equalsIgnoreCase("img") || type.equalsIgnoreCase("iem")) {
                                    item.initGallery();
                                    // Galleries need both value020a, read as the slideshow flag,
                                    // and value020d, read as the duration. Without both keys the
                                    // gallery stays empty.
                                    if (interactiveCommand.has("value020a") && interactiveCommand.has("value020d")) {
                                        JSONArray images;
                                        item.galleryIsSlidshow = interactiveCommand.getBoolean("value020a");
                                        item.galleryDuration = interactiveCommand.getInt("value020d");

                                        //A gallery can hold either a single image object or an array of them
                                        if (interactiveCommand.has("value010")) {
                                            // For each image, value020 is the remote file and
                                            // value020c the thumbnail; each is queued at normal
                                            // priority and given a local path under "files/". A
                                            // missing value020 or value020c reaches
                                            // addItemToDownloadQueue as null and throws
                                            // NullPointerException, which the RuntimeException
                                            // catch below logs, leaving the gallery with the
                                            // images added so far.
                                            int k = 0;
                                            try {
                                                images = interactiveCommand.getJSONArray("value010");
                                            } catch (JSONException e) {
                                                JSONObject data = interactiveCommand.getJSONObject("value010");
                                                images = new JSONArray();
                                                images.put(data);
                                            }
                                            for (; k < images.length(); k++) {
                                                JSONObject imageInfo = images.getJSONObject(k);

                                                String image = (imageInfo.has("value020")) ? imageInfo.getString("value020") : null;
                                                addItemToDownloadQueue(image, false, false, 0);
                                                String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + image;

                                                String thumb = (imageInfo.has("value020a")) ? imageInfo
                                                        .getString("value020a") : null;
                                                String localThumb = (imageInfo.has("value020c")) ? imageInfo.getString("value020c") : null;
                                                addItemToDownloadQueue(localThumb, false, false, 0);
                                                String localThumbTarget = bookInfo.getLocalFilesDirectory() + "files/" + localThumb;

                                                String label2 = (imageInfo.has("data")) ? imageInfo.getString("data") : null;
                                                String description = (imageInfo.has("value022")) ? imageInfo.getString("value022") : "";

                                                item.addGalleryItem(localTarget, image, localThumb, localThumbTarget, description, label2,thumb);
                                            }
                                        }
                                    }
                                } else if (BookInfo.isHubType(type)) {
                                    String hubUrl = interactiveCommand.getString("value020");
                                    item.setTarget(hubUrl); //Url is the full link to the target topic
                                    String storyTitle = interactiveCommand.getJSONObject("value021").getString("data");
                                    item.setTitle(storyTitle);

                                    // For a url whose path segments are [..., "p1", "section",
                                    // "s2", ...], the section id is "s2" and the publication id is
                                    // "p1". The API base is the url up to the first occurrence of
                                    // "p1", followed by "api/".
                                    List<String> urlSegments = Uri.parse(hubUrl).getPathSegments();
                                    int sectionIndex = urlSegments.indexOf("section");
                                    item.setHubSectionId(urlSegments.get(sectionIndex + 1));
                                    // Hub categories are loaded once per book, on this background
                                    // thread. A result of 0 stores the controller and marks it
                                    // loaded; any other result leaves the load to be tried again
                                    // on the next hub item.
                                    if(!bookInfo.isHubLoaded()){
                                        String publicationId = urlSegments.get(sectionIndex - 1);
                                        String urlBase = hubUrl.substring(0, hubUrl.indexOf(publicationId)) + "api/";

                                        HubsLiteController hubsController = new HubsLiteController();
                                        int result = hubsController.loadCategoriesForPublication(publicationId, urlBase);
                                        if(result == 0) {
                                            bookInfo.setHubController(hubsController);
                                            bookInfo.setHubLoaded(true);
                                        }
                                    }
                                } else if(type.contentEquals("ani") || type.contentEquals("aem")){
                                    try {
                                        String target = interactiveCommand.getString("value020");
                                        //Assets can be loaded from other locations, otherwise they come from the flipbook files
                                        if((type.contentEquals("ani") || type.contentEquals("aem")) && (!target.contains("https://") && !target.contains("http://"))){
                                            target =  flipbookUrl+target;
                                        }

                                        item.setTarget(target);

                                        if(type.contentEquals("aem")){
                                            String  posterPath = interactiveCommand.getString("value020a");
                                            String  remotePoster = flipbookUrl+posterPath;
                                            String localPoster = bookInfo.getLocalFilesDirectory() + "files/" + posterPath;
                                            item.setPoster(remotePoster);
                                            if(!remotePoster.equalsIgnoreCase(flipbookUrl)) {
                                                addItemToDownloadQueue(remotePoster, false, false, page);
                                                item.setLocalPoster(localPoster);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to set target for interactive item: " + e.getMessage());
                                    }
                                } else {
                                    // Unknown types throw, and the catch below turns that into a
                                    // warning. The item still gets its geometry but is never added
                                    // to a page.
                                    if(!BookInfoConstants.isTypeRecognised(type)) {
                                        throw new RuntimeException("\""+type+"\" item is not supported by Apps");
                                    }
                                    // A recognised type with no branch of its own takes its target
                                    // from value020, unless one was already set from value021.
                                    if(item.getTarget() == null && interactiveCommand.has("value020")){
                                        item.setTarget(interactiveCommand.getString("value020"));
                                    }else{
                                        Log.w(TAG, type + " Type recognised but it has no explicit configuration");
                                    }
                                }
                            } catch (RuntimeException e) {
                                Log.w(TAG, "Unsupported item found", e);
                            }

                            // The geometry keys value016 to value019 are required integers; a
                            // missing or non-numeric one drops the item through the per-item
                            // catch.
                            String pos_x = interactiveCommand.getString("value016");
                            item.setAutoStart(BookInfoConstants.isAutoStartType(type));
                            item.setPosX(Integer.parseInt(pos_x));

                            String pos_y = interactiveCommand.getString("value017");
                            item.setPosY(Integer.parseInt(pos_y));

                            String width = interactiveCommand.getString("value018");
                            item.setWidthItem(Integer.parseInt(width));

                            String height = interactiveCommand.getString("value019");
                            item.setHeightItem(Integer.parseInt(height));

                            String rotation = interactiveCommand.getString("value019a");
                            if(rotation !=  null){
                                item.setRotation(Float.parseFloat(rotation));
                            }

                            // Both colours are optional, and each opacity defaults to 1 when its
                            // key is missing.
                            if (interactiveCommand.has("value023b")) {
                                String normalColor = interactiveCommand.getString("value023b");
                                float normalColorOpacity = (interactiveCommand.has("value024b")) ? Float.parseFloat(interactiveCommand.getString("value024b")) : 1;
                                item.setNormalColor(normalColor, normalColorOpacity);
                            }

                            if (interactiveCommand.has("value023a")) {
                                String selectedColor = interactiveCommand.getString("value023a");
                                float selectedColorOpacity = (interactiveCommand.has("value024a")) ? Float.parseFloat(interactiveCommand.getString("value024a")) : 1;
                                item.setSelectedColor(selectedColor, selectedColorOpacity);
                            }

                            String label = interactiveCommand.getString("value022");
                            item.setAnalyticsLabel(label);

                            // Info items take their text from the data field inside value021 and
                            // their title from value020, and are always added. Other types are
                            // only added when recognised.
                            if (type.equalsIgnoreCase("info")) {
                                if (interactiveCommand.has("value021")) {
                                    item.setTextContent(interactiveCommand.getJSONObject("value021").getString("data"));
                                }
                                if (interactiveCommand.has("value020")) {
                                    item.setTitle(interactiveCommand.getString("value020"));
                                }
                                interactivePage.addInteractiveItem(item);
                            } else {
                                //We add all recognised types to the bookinfo to be handled as we wire items up
                                if(BookInfoConstants.isTypeRecognised(type)) {
                                    interactivePage.addInteractiveItem(item);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Skipped interactive item due to exception: ", e);
                            parseException = e;
                        }
                    }
                }
                boolean audioBook = (audioBookData != null) ? true : false;
                isParsingAudioBook = audioBook;
                //Handle audio book
                if (isParsingAudioBook) {
                    // Audio book triggers: value014 is 1-based and lowered by one before getPage.
                    // "aud" triggers become "aos" items with a local and a remote file, "del"
                    // triggers get a delay parsed from value020, and every trigger becomes an
                    // autostart item of unit size.
                    JSONArray audioTrigger = audioBookData.getJSONArray("value011");
                    bookInfo.setAudioBookEnabled(true);
                    for (int l = 0; l < audioTrigger.length(); l++) {
                        JSONObject jsData = audioTrigger.getJSONObject(l);
                        int page = Integer.parseInt(jsData.getString("value014"));

                        //Generate item if we have a page reference to trigger from.
                        if (page > -1) {

                            String type = jsData.getString("value013");
                            String target = jsData.getString("value020");

                            //Only generate valid items
                            if (type != null && target != null) {
                                page--;
                                Page interactivePage = bookInfo.getPage(page);

                                InteractiveItem item1 = new InteractiveItem(1, 1, 1, 1, (type.equalsIgnoreCase("aud") ? "aos" : type));

                                switch (type) {
                                    case "del":
                                        item1.setDelayDuration(Integer.parseInt(target));
                                        break;
                                    case "aud":
                                        String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        String absoluteTarget = flipbookUrl + target;
                                        addItemToDownloadQueue(absoluteTarget, false, false, page);
                                        item1.setLocalTarget(localTarget);
                                        item1.setTarget(absoluteTarget);
                                        break;
                                }

                                item1.setAutoStart(true);
                                interactivePage.addInteractiveItem(item1);
                            }
                        }
                    }
                }
                // Menu and search data are fetched synchronously here so they are on disk before
                // parsing is declared finished. downloadAllFiles queues the same files again;
                // those calls find them on disk and skip them.
                if (bookInfo.isContentsMenuEnabled()) {
                    localBookinfoFileTarget = bookInfo.getLocalFilesDirectory()+"files/data/menuinfo.json";
                    this.downloadFile(new DownloadItem(localBookinfoFileTarget, flipbookUrl+"data/menuinfo.json"));
                }
                if (bookInfo.isSearchEnabled()) {
                    localBookinfoFileTarget = bookInfo.getLocalFilesDirectory()+"files/data/search.json";
                    this.downloadFile(new DownloadItem(localBookinfoFileTarget, flipbookUrl+"data/search.json"));
                }

                // Parsing is signalled as ended before banners are parsed and before the queued
                // downloads start.
                bookInfo.bookinfoParsingEnded();
                if (bookInfo.isBannersEnabled()) {
                    this.parseBanners();
                }
                // downloadAllFiles holds this background thread until every priority item has been
                // started, so doInBackground, and onPostExecute after it, waits for that.
                this.downloadAllFiles();

                // Translation setup gives the final signal: success marks the flipbook ready to
                // show, and failure reports BAD_INFO through the same callback used for read
                // failures.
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

            catch (Exception e)
            {
                Log.e(TAG, "Problem parsing the bookinfo file: " + e.getMessage());
                e.printStackTrace();
                // Errors whose message mentions ".close()" do not fail the parse and fall through to
                // the result below; one with no message fails it.
                if(e.getMessage() == null || !e.getMessage().contains(".close()")) {
                    executeResult = ExecuteResult.BAD_INFO;
                    bookinfoFileResult = new ExecuteResultBundle(executeResult, e);
                    return bookinfoFileResult;
                }
            }
        } catch (Exception e) {
            // Failures outside the inner try keep executeResult at SUCCESS and return the
            // exception beside it.
            Log.e(TAG, "Problem parsing bookinfo json : " + e.getLocalizedMessage());
            e.printStackTrace();
            parseException = e;
        }

        return new ExecuteResultBundle(executeResult, parseException);
    }

    /**
     * Centralised way of adding the defaults for flipbooks
     */
    private void addAssetsToDownloadQueue() {
        // Defaults are only queued while bookInfo has no pages, so a BookInfo whose pages are
        // already built does not get them queued again. Both parsers call this before
        // generatePages.
        if (bookInfo.getPages().size() == 0) {
            // need to load a pl.png
            this.downloadPreLoader();
            // need to load a full set of buttons
            this.addButtonsToQueue();
            // load in optionals
            addOptionalsToQueue();
        }
    }

    /**
     * Handles parsing the old xml bookinfo format.
     * @return result of parsing the bookinfo
     */
    private ExecuteResultBundle parseXMLBookinfo() {
        // Streams the xml with a pull parser, holding the current item in local state between
        // start, text and end events. General settings come from the attributes of value030, items
        // from value012, gallery images from value010, audio triggers from value011 inside
        // value003, and info text from the text that follows a value021 tag.
        ExecuteResultBundle bookinfoFileResult = null;

        ExecuteResult executeResult = ExecuteResult.SUCCESS;
        String localBookinfoFileTarget;

        Bundle bundle = initBookInfoFile();
        localBookinfoFileTarget = bundle.getString("path");

        //Check to see if we had a network failure
        if (executeResult != ExecuteResult.SUCCESS) {
            return new ExecuteResultBundle(executeResult, null);
        }

        //First get a parser for the XML data on this URL
        XmlPullParser parser = null;

        try {
            // A local file that cannot be opened makes getUriXmlPullParser return null rather than
            // throw, so it is reported as BAD_URL below; only an exception escaping that call
            // gives NET_FAIL.
            parser = getUriXmlPullParser(localBookinfoFileTarget);
        } catch (Exception e) {
            Log.e(TAG, "Problem retrieving bookinfo: " +e.getMessage());
            executeResult = ExecuteResult.NET_FAIL;
            bookinfoFileResult = new ExecuteResultBundle(executeResult, e);
            return bookinfoFileResult;
        }

        //Test we actually have a valid bookinfo xml file
        if(parser == null)
        {
            Log.e(TAG, "Problem retrieving XML bookinfo, came back null");
            executeResult = ExecuteResult.BAD_URL;
            bookinfoFileResult = new ExecuteResultBundle(executeResult, null);
            return bookinfoFileResult;
        }

        //Parse the bookinfo file
        try {
            String currentTag = null;

            // Galleries and info items are built across several events, so each item and its page
            // are held here until the item's value012 end tag adds it.
            Page galleryPage = null;
            InteractiveItem galleryItem = null;
            Page infoPage = null;
            InteractiveItem infoItem = null;
            int event = parser.getEventType();
            // Number of images added to the current gallery. It is passed as the index for
            // description text and reset when the gallery closes.
            int gallery_item_cnt = 0;
            boolean hasImages = false, hasTextNode = false;
            boolean readingGalleryDescription = false, readingTextContent = false;

            // Queued before value030 builds the pages, since addAssetsToDownloadQueue only acts
            // while there are none.
            addAssetsToDownloadQueue();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        switch (currentTag) {
                            case "value030": //Start General
                                String pageFlipping = parser.getAttributeValue(null, "value309");

                                // Only the plain value309 mode is read in the xml format: there is
                                // no tablet or template-version handling and no tiling setup.
                                Boolean flippingEnabled = (!pageFlipping.contains("flip") && !pageFlipping.contains("slide"));
                                bookInfo.setPresentationViewEnabled(flippingEnabled);

                                bookInfo.setNumPages(Integer.parseInt(parser.getAttributeValue(null, "value040")));
                                int previewSize = Integer.parseInt(parser.getAttributeValue(null, "value306"));
                                bookInfo.setPreCacheAmount(previewSize);
                                generatePages();

                                bookInfo.setOrgPageWidth(Integer.parseInt(parser.getAttributeValue(null, "value031")));
                                bookInfo.setOrgPageHeight(Integer.parseInt(parser.getAttributeValue(null, "value032")));

                                // value051a is parsed as a boolean here ("true"), not as the
                                // number used by the json format.
                                bookInfo.introImageEnabled = Boolean.parseBoolean(parser.getAttributeValue(null, "value051a"));
                                if (bookInfo.introImageEnabled) {
                                    bookInfo.introImagename = parser.getAttributeValue(null, "value051");
                                } else {
                                    bookInfo.introImagename = "intro.png";
                                }
                                addItemToDownloadQueue(bookInfo.introImagename, true, false, -1);

                                if (parser.getAttributeValue(null, "value202").contentEquals("r2l")) {
                                    bookInfo.setRightToLeft(true);
                                }

                                String skinTheme = "0";
                                // Like the other attributes, this lookup passes no namespace.
                                skinTheme = parser.getAttributeValue(null, "value318c");
                                // A missing value318c, or the text "null", defaults to 0 and so to
                                // the dark theme.
                                if(skinTheme == null || skinTheme.equalsIgnoreCase("null")){
                                    skinTheme = "0";
                                }
                                if(Integer.parseInt(skinTheme) == 1){
                                    bookInfo.setSkinTheme(BookInfo.SkinTheme.LIGHT_THEME);
                                }else {
                                    bookInfo.setSkinTheme(BookInfo.SkinTheme.DARK_THEME);
                                }
                                // Missing colour attributes fall back to white icons and a black
                                // panel; present ones are parsed with no catch, so a malformed
                                // value fails the parse.
                                String hex1XML = parser.getAttributeValue(null, "value325");
                                if (hex1XML != null) {
                                    hex1XML = "#" + hex1XML.replace("0x", "").replace("0x", "");
                                    bookInfo.setFeaturePanelIconColor(Color.parseColor(hex1XML));
                                }else {
                                    bookInfo.setFeaturePanelIconColor(Color.WHITE);
                                }

                                String hex2XML = parser.getAttributeValue(null, "value325a");
                                if (hex2XML != null) {
                                    hex2XML = "#"  + hex2XML.replace("0x", "").replace("0x", "");
                                    bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(hex2XML));
                                } else {
                                    bookInfo.setFeaturePanelBackgroundColor(Color.BLACK);
                                }

                                // With value400 missing, the colours above are kept; with it
                                // present and not "true", the theme defaults replace them.
                                String isCustomColoursStr = parser.getAttributeValue(null, "value400");
                                if (isCustomColoursStr != null) {
                                    boolean isCustomColours = isCustomColoursStr.contentEquals("true");
                                    if (!isCustomColours) {
                                        if (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME) {
                                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#000000"));
                                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#FFFFFF"));
                                        } else {
                                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#FFFFFF"));
                                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#000000"));
                                        }
                                    }

                                }

                                String backgroundAudioOn = parser.getAttributeValue(null, "value190");

                                if (backgroundAudioOn !=  null && backgroundAudioOn.contentEquals("true")) {
                                    bookInfo.setBackgroundAudioOn(true);

                                    String audioTarget = flipbookUrl + "assets/background/background.mp3";
                                    bookInfo.setBackgroundAudioTarget(audioTarget);

                                    addItemToDownloadQueue(audioTarget, false, false, 0);

                                    String audioTargetPath = bookInfo.getLocalFilesDirectory()+"files/assets/background/background.mp3";
                                    bookInfo.setBackgroundAudioLocal(audioTargetPath);

                                }

                                // Banners are read from "value210", as in the json bookinfo.
                                boolean showBanners = Boolean.parseBoolean(parser.getAttributeValue(null, "value210"));
                                bookInfo.setBannersEnabled(showBanners);

                                String preloaderColor = "#"+parser.getAttributeValue(null, "value052d").replace("0x", "");

                                try {
                                    bookInfo.setPreLoaderColor(Color.parseColor(preloaderColor));
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed setting color");
                                    e.printStackTrace();
                                }
                                // Gutter height and page shadows default to 0 and false when their
                                // attributes are absent.
                                String gutterHeightStr = parser.getAttributeValue(null, "value400a");
                                if (gutterHeightStr != null) {
                                    bookInfo.setGutterHeight(Integer.parseInt(gutterHeightStr));
                                } else {
                                    bookInfo.setGutterHeight(0);
                                }
                                String shadowsEnabledStr = parser.getAttributeValue(null, "value402");
                                if (shadowsEnabledStr != null) {
                                    bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(shadowsEnabledStr));
                                } else {
                                    bookInfo.setPageShadowsEnabled(false);
                                }

                                int enableBg = Integer.parseInt(parser.getAttributeValue(null, "value213b"));
                                if (enableBg == 1) {
                                    String bgPath = parser.getAttributeValue(null, "value213c");
                                    downloadBackgroundImage(flipbookUrl +bgPath);
                                }
                                try {
                                    int hex = Color.parseColor("#" + parser.getAttributeValue(null, "value213d").replace("0x", ""));
                                    bookInfo.setBackgroundColor(hex);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed setting color");
                                    e.printStackTrace();
                                }

                                int spineShading = Integer.parseInt(parser.getAttributeValue(null, "value315"));
                                bookInfo.setSpineShading(spineShading);

                                String companyId = parser.getAttributeValue(null, "value702");
                                bookInfo.setCompanyId(companyId);

                                // The same numeric feature flags as the json format, without clip
                                // tool or auto flip. Print has no API level check, and any enabled
                                // feature passes true to setFeaturesEnabled.
                                ArrayList<BookInfo.Feature> features = new ArrayList<BookInfo.Feature>();
                                int share = Integer.parseInt(parser.getAttributeValue(null, "value037"));
                                int showThumbs = Integer.parseInt(parser.getAttributeValue(null, "value323"));
                                int contents = Integer.parseInt(parser.getAttributeValue(null, "value034"));
                                int print = Integer.parseInt(parser.getAttributeValue(null, "value035"));
                                int fulltext = Integer.parseInt(parser.getAttributeValue(null, "value038"));
                                int bookmark = Integer.parseInt(parser.getAttributeValue(null, "value301"));
                                int download = Integer.parseInt(parser.getAttributeValue(null, "value322"));
                                //Translate to dictionary feature
                                int language = (parser.getAttributeValue(null, "value206") != null) ? Integer.parseInt(parser.getAttributeValue(null, "value206")) : 0;

                                if (download > 0) {
                                    int downloadType = Integer.parseInt(parser.getAttributeValue(null, "value170"));
                                    if (downloadType == 1 || downloadType == 5) {
                                        features.add(BookInfo.Feature.DOWNLOAD);
                                    }
                                }

                                // getAttributeValue returns null for a missing value206, which
                                // gives 0 and leaves translation off.
                                if (language > 0) {
                                    features.add(BookInfo.Feature.TRANSLATE);
                                }

                                if (share > 0) {
                                    features.add(BookInfo.Feature.SHARING);
                                }
                                if (showThumbs > 0) {
                                    features.add(BookInfo.Feature.THUMBNAILS);
                                }
                                if (contents > 0) {
                                    features.add(BookInfo.Feature.CONTENTS);
                                    bookInfo.setContentsMenuEnabled(true);
                                } else {
                                    bookInfo.setContentsMenuEnabled(false);
                                }
                                if (print > 0) {
                                    features.add(BookInfo.Feature.PRINT);
                                }
                                if (fulltext > 0) {
                                    features.add(BookInfo.Feature.SEARCH);
                                    bookInfo.setSearchEnabled(true);
                                } else {
                                    bookInfo.setSearchEnabled(false);
                                }
                                if (bookmark > 0) {
                                    features.add(BookInfo.Feature.BOOKMARKS);
                                }
                                if (features.size() > 0) {
                                    bookInfo.setFeaturesEnabled(true);
                                    bookInfo.setEnabledFeatures(features);
                                }

                                //get user details
                                int loginPage = 0;
                                try {
                                    loginPage = Integer.parseInt(parser.getAttributeValue(null, "value307"));
                                }catch(Exception e){

                                }
                                // The same login codes as the json format, except that the
                                // authenticated flag is never set here. The in-range branch breaks
                                // early; out-of-range values fall through to disabling login.
                                switch (loginPage) {
                                    case -3:
                                        bookInfo.setUserLoginEnabled(true);
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                                        bookInfo.setUserLoginTimeoutSeconds(Integer.parseInt(parser.getAttributeValue(null, "value307e")));
                                        break;
                                    case -2:
                                        bookInfo.setUserLoginEnabled(true);
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                                        break;
                                    case -1:
                                        bookInfo.setUserLoginEnabled(true);
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                                        break;
                                    case 0:
                                        bookInfo.setUserLoginEnabled(false);
                                        break;
                                    default:
                                        if (loginPage > 0 && loginPage < 1000) {
                                            bookInfo.setUserLoginEnabled(true);
                                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                            bookInfo.setUserLoginPageNumber(loginPage);
                                            break;
                                        }

                                        bookInfo.setUserLoginEnabled(false);
                                        break;

                                }

                                if (bookInfo.isUserLoginEnabled()) {
                                    String loginForgotLinkEnabledStr = parser.getAttributeValue(null, "value307c");

                                    // The forgotten-credentials link needs value307c to parse as
                                    // true and value307d to be longer than 4 characters.
                                    if (loginForgotLinkEnabledStr != null && Boolean.parseBoolean(loginForgotLinkEnabledStr)) {
                                        String link = parser.getAttributeValue(null, "value307d");
                                        if (link.length() > 4) {
                                            bookInfo.setUserLoginForgotLink(link);
                                            bookInfo.setUseLoginForgotEnabled(true);
                                        } else {
                                            bookInfo.setUseLoginForgotEnabled(false);
                                        }
                                    } else {
                                        bookInfo.setUseLoginForgotEnabled(false);
                                    }


                                }
                                break; // end General section

                            case "value012": { // open an interactive item
                                // Unlike the json parser there is no per-item catch around this
                                // item: a bad number in any of its attributes ends the whole parse
                                // with BAD_INFO. value014 is 1-based, as in json.
                                int page = Integer.parseInt(parser.getAttributeValue(null, "value014")) - 1;
                                Page interactivePage = bookInfo.getPage(page);
                                InteractiveItem interactiveItem = new InteractiveItem();
                                String itemType = parser.getAttributeValue(null, "value013");
                                interactiveItem.setType(itemType);
                                // value021 is read as an attribute and set as the target; for info
                                // items the text inside a value021 child element is read later.
                                String adLink = parser.getAttributeValue(null, "value021");
                                interactiveItem.setTarget(adLink);
                                if (itemType.equalsIgnoreCase("hot")) {
                                    //Hotspots are handled by their own sub type from here on
                                    itemType = parser.getAttributeValue(null, "value013a");
                                    interactiveItem.setHotspotType(itemType);
                                }

                                // When value020d is absent, a video type is chosen before the
                                // target is resolved.
                                if (itemType.equalsIgnoreCase("vos") || itemType.equalsIgnoreCase("pvl") || itemType.equalsIgnoreCase("vema") || itemType.equalsIgnoreCase("vemp") || itemType.equalsIgnoreCase("aos") || itemType.equalsIgnoreCase("adv") || itemType.equalsIgnoreCase("pal") || itemType.equalsIgnoreCase("vos")) {
                                    String videoType = parser.getAttributeValue(null, "value020d");
                                    //Items without a video type are treated as relative files
                                    if (videoType == null) {
                                        videoType = (itemType.equalsIgnoreCase("yemp") || itemType.equalsIgnoreCase("yema")) ? "youtube" : "relative";
                                    }
                                    interactiveItem.setVideoType(videoType);

                                    String target = parser.getAttributeValue(null, "value020");
                                    // A relative file gets a local path under "files/", and its
                                    // url is prefixed with flipbookUrl.
                                    if (videoType != null && videoType.contentEquals("relative")) {
                                        interactiveItem.setLocalTarget(bookInfo.getLocalFilesDirectory() + "files/" + target);
                                        target = flipbookUrl + target;
                                        interactiveItem.setTarget(target);
                                    }
                                    interactiveItem.setTarget(target);
                                    if (!target.equalsIgnoreCase(flipbookUrl)) {
                                        addItemToDownloadQueue(target, false, false, page);
                                    }

                                    if (itemType.equalsIgnoreCase("vema") || itemType.equalsIgnoreCase("vemp")) {
                                        //The poster is loaded from the flipbook files
                                        String posterPath = parser.getAttributeValue(null, "value020a");
                                        String remotePoster = flipbookUrl + posterPath;
                                        String localPoster = bookInfo.getLocalFilesDirectory() + "files/" + posterPath;
                                        interactiveItem.setPoster(remotePoster);
                                        if (!remotePoster.equalsIgnoreCase(flipbookUrl)) {
                                            addItemToDownloadQueue(remotePoster, false, false, page);
                                            interactiveItem.setLocalPoster(localPoster);
                                        }
                                    }

                                    // For ad items the local path is built from the target with
                                    // flipbookUrl removed, so a prefixed relative target maps back
                                    // to localDir + "files/" + the relative path.
                                    if (itemType.equalsIgnoreCase("adv")) {
                                        String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + target.replace(flipbookUrl, "");
                                        target = flipbookUrl + target;
                                        interactiveItem.setLocalTarget(localTarget);
                                        interactiveItem.setAdLink(adLink);
                                    }

                                    // pal and aos items are queued and get a local path in the
                                    // same way, with flipbookUrl removed from the target.
                                    if (itemType.equalsIgnoreCase("pal") || itemType.equalsIgnoreCase("aos")) {
                                        String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + target.replace(flipbookUrl, "");
                                        addItemToDownloadQueue(target, false, false, page);
                                        interactiveItem.setLocalTarget(localTarget);
                                        interactiveItem.setTarget(target);
                                    }

                                    interactiveItem.setAnalyticsLabel(parser.getAttributeValue(null, "value022"));
                                } else if (itemType.equalsIgnoreCase("img") || itemType.equalsIgnoreCase("iem")) {
                                    interactiveItem.initGallery();
                                    // hasImages makes this item wait for its value010 children and
                                    // its own end tag.
                                    hasImages = true;
                                } else {
                                    try {
                                        String target = parser.getAttributeValue(null, "value020");
                                        //Assets can be loaded from other locations, otherwise they come from the flipbook files
                                        if ((itemType.equalsIgnoreCase("ani") || itemType.equalsIgnoreCase("aem")) && !target.contains("http://") && !target.contains("https://")) {
                                            target = flipbookUrl + target;
                                        }
                                        interactiveItem.setTarget(target);
                                        if (itemType.contentEquals("aem")) {
                                            String posterPath = parser.getAttributeValue(null, "value020a");
                                            String remotePoster = flipbookUrl + posterPath;
                                            String localPoster = bookInfo.getLocalFilesDirectory() + "files/" + posterPath;
                                            interactiveItem.setPoster(remotePoster);
                                            if (!remotePoster.equalsIgnoreCase(flipbookUrl)) {
                                                addItemToDownloadQueue(remotePoster, false, false, page);
                                                interactiveItem.setLocalPoster(localPoster);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to set target for interactive item: " + e.getMessage());
                                    }
                                }

                                if (itemType.contentEquals("info")) {
                                    hasTextNode = true;
                                }
                                // The geometry attributes must be present integers. Colour
                                // attributes may be null and are passed on as they are, and each
                                // opacity defaults to 1 when absent.
                                interactiveItem.setAutoStart(BookInfoConstants.isAutoStartType(itemType));
                                interactiveItem.setPosX(Integer.parseInt(parser.getAttributeValue(null, "value016")));
                                interactiveItem.setPosY(Integer.parseInt(parser.getAttributeValue(null, "value017")));
                                interactiveItem.setWidthItem(Integer.parseInt(parser.getAttributeValue(null, "value018")));
                                interactiveItem.setHeightItem(Integer.parseInt(parser.getAttributeValue(null, "value019")));
                                String rotation = parser.getAttributeValue(null, "value019a");
                                if (rotation != null) {
                                    interactiveItem.setRotation(Float.parseFloat(rotation));
                                }
                                String normalColor = parser.getAttributeValue(null, "value023b");
                                String normalColorOpacity = parser.getAttributeValue(null, "value024b");
                                interactiveItem.setNormalColor(normalColor, (normalColorOpacity != null) ? Float.parseFloat(normalColorOpacity) : 1);
                                String selectedColor = parser.getAttributeValue(null, "value023a");
                                String selectedColorOpacity = parser.getAttributeValue(null, "value024a");
                                interactiveItem.setSelectedColor(selectedColor, (selectedColorOpacity != null) ? Float.parseFloat(selectedColorOpacity) : 1);
                                interactiveItem.setAnalyticsLabel(parser.getAttributeValue(null, "value022"));

                                //Galleries and info items are added once their closing tag is reached
                                if (hasImages) {
                                    galleryPage = interactivePage;
                                    galleryItem = interactiveItem;
                                } else if (hasTextNode) {
                                    infoPage = interactivePage;
                                    infoItem = interactiveItem;
                                } else {
                                    try {
                                        // Items that are neither galleries nor info items go
                                        // straight to their page once recognised; unsupported ones
                                        // are only logged.
                                        if (!BookInfoConstants.isTypeRecognised(itemType)) {
                                            throw new RuntimeException("\"" + itemType + "\" item is not supported by Apps");
                                        }
                                        interactivePage.addInteractiveItem(interactiveItem);
                                    } catch (RuntimeException e) {
                                        Log.e(TAG, "Failed to add interactive item", e);
                                    }
                                }
                                break;
                            }
                            case "value010": { // gallery image
                                // Images outside a gallery item are ignored. The image and its
                                // thumbnail (value020c) are queued at normal priority, and the
                                // count rises before the description flag is set, so the first
                                // image's description is written with index 1.
                                if (hasImages) {
                                    String image = parser.getAttributeValue(null, "value020");
                                    addItemToDownloadQueue(image, false, false, 0);
                                    String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + image;
                                    String thumb = parser.getAttributeValue(null, "value020a");
                                    String localThumb = parser.getAttributeValue(null, "value020c");
                                    addItemToDownloadQueue(localThumb, false, false, 0);
                                    galleryItem.addGalleryItem(localTarget, image, localThumb,
                                            bookInfo.getLocalFilesDirectory() + "files/" + localThumb,
                                            parser.getAttributeValue(null, "value022"), "", thumb);
                                    gallery_item_cnt++;
                                    readingGalleryDescription = true;
                                }
                                break;
                            }
                            case "value003":
                                isParsingAudioBook = true; //open the audio book block
                                break;
                            case "value011": { // audio book trigger
                                // Triggers are only read inside a value003 block. As in json, the
                                // 1-based page is lowered by one, "aud" becomes an "aos" item with
                                // local and remote files, "del" sets a delay, and other types get
                                // an autostart item with no extra setup.
                                if (isParsingAudioBook) {
                                    bookInfo.setAudioBookEnabled(true);
                                    int triggerPage = Integer.parseInt(parser.getAttributeValue(null, "value014"));
                                    if (triggerPage > -1) {
                                        String triggerType = parser.getAttributeValue(null, "value013");
                                        String triggerTarget = parser.getAttributeValue(null, "value020");
                                        if (triggerType != null && triggerTarget != null) {
                                            triggerPage--;
                                            Page audioPage = bookInfo.getPage(triggerPage);
                                            InteractiveItem audioItem = new InteractiveItem(1, 1, 1, 1, (triggerType.equalsIgnoreCase("aud") ? "aos" : triggerType));
                                            switch (triggerType) {
                                                case "aud": {
                                                    String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + triggerTarget;
                                                    String absoluteTarget = flipbookUrl + triggerTarget;
                                                    addItemToDownloadQueue(absoluteTarget, false, false, triggerPage);
                                                    audioItem.setLocalTarget(localTarget);
                                                    audioItem.setTarget(absoluteTarget);
                                                    break;
                                                }
                                                case "del":
                                                    audioItem.setDelayDuration(Integer.parseInt(triggerTarget));
                                                    break;
                                                default:
                                                    break;
                                            }
                                            audioItem.setAutoStart(true);
                                            audioPage.addInteractiveItem(audioItem);
                                        }
                                    }
                                }
                                break;
                            }
                            case "value021": // text content of an info item
                                // The next text event is taken as the info item's content once,
                                // then the flag clears.
                                if (hasTextNode) {
                                    readingTextContent = true;
                                }
                                break;
                            default:
                                //do nothing
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String currentTagEnded = parser.getName();

                        switch (currentTagEnded) {
                            case "value003":
                                //closing the audio settings
                                isParsingAudioBook = false;
                                break;
                            case "value012":
                                // Closing an item adds a pending gallery or info item to the page
                                // captured at its start tag and resets the flags for the next
                                // item.
                                if (hasImages) {
                                    galleryPage.addInteractiveItem(galleryItem);
                                    hasImages = false;
                                    gallery_item_cnt = 0;
                                }
                                // A finished info item is added to its page once, at its own
                                // closing tag.
                                if (hasTextNode) {
                                    infoPage.addInteractiveItem(infoItem);
                                    hasTextNode = false;
                                }
                                break;
                            case "value010":
                                // Clearing the flag here keeps the text handling below from
                                // writing this end tag's text as a description.
                                if (readingGalleryDescription) {
                                    readingGalleryDescription = false;
                                }
                                break;
                            default:
                                //Do nothing
                                break;
                        }
                        //Closing tags also go through the pending text handling below
                    case XmlPullParser.TEXT:
                        if (readingGalleryDescription) {
                            // Description text goes to the image at index gallery_item_cnt; the
                            // flag stays set until that image's end tag.
                            galleryItem.setGalleryItemDescription(gallery_item_cnt, parser.getText());
                        }
                        if (readingTextContent) {
                            infoItem.setTextContent(parser.getText());
                            readingTextContent = false;
                        }
                        break;
                    default:
                        //Do Nothing
                }

                event = parser.next();
            } //events while exiting

            // Banners are parsed before parsing is declared ended here, the reverse of the json
            // order.
            if(bookInfo.isBannersEnabled()){
                parseBanners();
            }

            if (bookInfo.isContentsMenuEnabled()) {
                String path = bookInfo.getLocalFilesDirectory()+"data/menuinfo.xml";

                this.downloadFile(new DownloadItem(path, flipbookUrl+"data/menuinfo.xml"));
            }

            bookInfo.bookinfoParsingEnded();
            this.downloadAllFiles();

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

        } catch (Exception e) {
            Log.e(TAG, "Problem parsing the bookinfo file: " + e.getMessage());
            e.printStackTrace();
            if(e.getMessage() == null || !e.getMessage().contains(".close()")) {
                executeResult = ExecuteResult.BAD_INFO;
                bookinfoFileResult = new ExecuteResultBundle(executeResult, e);
                return bookinfoFileResult;
            }
        }

        // Every path that reaches this line returns SUCCESS with no exception attached.
        return new ExecuteResultBundle(executeResult, null);
    }

    /**
     * Handles parsing the banners local and remote
     */
    private void parseBanners() {
        // Any error is printed and swallowed, leaving bannersEnabled and the banner list as they
        // were.
        try {
            String path;
            ArrayList<BannerItem> bannerItems = new ArrayList<>();

            // The format follows usesJson, not the bookinfo format chosen in doInBackground.
            String bannerInfoPath =  flipbookUrl + (usesJson ? "data/topbanner.json" : "data/topbanner.xml");

            // The banner description is queued as a priority item for later download, but it is
            // read here straight from the remote url.
            this.addItemToDownloadQueue(bannerInfoPath, true, false,-1);

            String bannerImgPath;
            if(usesJson){
                JSONObject json = FlipbookUtils.getUriJsonObject(bannerInfoPath, null);
                if (json != null) {
                    JSONObject jsonObjData = json.getJSONObject("data");
                    // imageInterval is stored as an int, and each entry of item supplies an image
                    // name and a link.
                    bookInfo.setBannerInterval(Integer.parseInt(jsonObjData.getString("imageInterval")));

                    JSONArray bannersArray = jsonObjData.getJSONArray("item");
                    for (int i = 0; i < bannersArray.length(); i++) {
                        JSONObject jsonBannerPathData = bannersArray.getJSONObject(i);
                        bannerImgPath = jsonBannerPathData.getString("image");
                        path = jsonBannerPathData.getString("link");
                        //Flash banners are skipped
                        if (!bannerImgPath.contains(".swf")) {
                            // Images are queued relative to assets/banner, and the BannerItem gets
                            // the full remote url.
                            this.addItemToDownloadQueue("assets/banner/"+bannerImgPath, true, false,-1);
                            bannerImgPath = bookInfo.getFlipbookFilesUrl()+"assets/banner/"+bannerImgPath;
                            bannerItems.add(new BannerItem(bannerImgPath, path));

                        }
                    }
                }

            }else{
                // Xml banners come as image and link elements: an image's text sets the pending
                // image name, and the following link text pairs with it. After a skipped .swf
                // image the pending name is null, so that image's link is not used.
                XmlPullParser parser = getUriXmlPullParser(bannerInfoPath);
                String imagePath = null;
                int event;
                boolean isLink = false, isImage = false;

                if (parser != null) {
                    event = parser.getEventType();

                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                //Starting a new image or a link for that image
                                if (parser.getName().equalsIgnoreCase("image")) {
                                    isImage = true;
                                } else {
                                    if (parser.getName().equalsIgnoreCase("link")) {
                                        isLink = true;
                                    }
                                }
                                break;
                            case XmlPullParser.TEXT:
                                if (isImage) {
                                    bannerImgPath = parser.getText();
                                    //Flash banners are skipped
                                    if (!bannerImgPath.contains(".swf")) {
                                        this.addItemToDownloadQueue("assets/banner/"+bannerImgPath, true, false,-1);
                                        // Unlike the json branch, the stored image path is the
                                        // bare name as read, not a full url.
                                        imagePath = bannerImgPath;
                                    } else {
                                        imagePath = null;
                                    }
                                    isImage = false;
                                } else if (isLink) {
                                    if (imagePath != null) {
                                        path = parser.getText();
                                        bannerItems.add(new BannerItem(imagePath, path));
                                        isLink = false;
                                    }

                                }
                                break;
                        }

                        event = parser.next();

                    } //events while exiting

                }
            }

            // No usable banners turns banners off.
            if (bannerItems.size() == 0) {
                bookInfo.setBannersEnabled(false);
            } else {
                bookInfo.banners = bannerItems;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadAllFiles() {
        try {
            if (bookInfo.isContentsMenuEnabled()) {
                // Relative paths are resolved against flipbookUrl by addItemToDownloadQueue; in
                // live view these entries are priority items.
                String remote = (isUsingJsonBookinfo) ? "data/menuinfo.json": "data/menuinfo.xml";
                addItemToDownloadQueue(remote, bookInfo.isLiveView(), false, -1);
            }

            if (bookInfo.isSearchEnabled()) {
                String remote = (isUsingJsonBookinfo) ? "data/search.json": "data/search.xml";
                addItemToDownloadQueue(remote, bookInfo.isLiveView(), false, -1);
            }

            // totalFiles is taken from both queues, before the tiles are added;
            // downloadGSIVImages then raises it once per tile it generates.
            totalFiles = downloadItems.size() + priorityDownloads.size();
            // Resetting here discards counts added for items skipped earlier, which were never
            // part of totalFiles; the tiles added next are counted on both sides.
            this.filesDownloaded = 0;
            if (bookInfo.isGsivEnabled()) {
                downloadGSIVImages();
            }

            // Starts one chain per thread. Each call dispatches one item and each completion
            // dispatches the next, so at most this many threaded downloads run at once.
            int numberThreads = BookInfoHelper.numberOfDownloadThreads();
            int i = 0;
            Log.i(TAG, "Beginning flipbook download with " + numberThreads + " threads");
            Log.i(TAG, "There are " + priorityDownloads.size() + " priority items to download");
            for (; i < numberThreads; i++) {
                downloadNextItem(true);
            }
            // Priority items leave their list when they start, so this 200 ms poll ends once all
            // of them have started, not finished, or when the task is cancelled.
            while (priorityDownloads.size() > 0 && !this.isCancelled()) {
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

    private void downloadGSIVImages() {
        gsivUrls = new ArrayList<>();
        currentGSIV = 0;
        try {
            // In live view only the first layer is used; otherwise layers are walked up to the
            // array's length.
            int layerCount = (bookInfo.isLiveView()) ? 1 : bookInfo.getLayers().length();

            int amountToDownload = bookInfo.getNumPages();
            for (int currentImage = 1; currentImage < amountToDownload + 1; currentImage++)
            {
                // Layers are walked by zoom level: after a layer with zoom z, the next index read
                // is z + 1. With zooms 0, 1, 2 at indexes 0, 1, 2 every layer is read; a layer 0
                // with zoom 1 would skip index 1.
                int zoomLevel;
                //The next layer read is the one following the current zoom level
                for (int layerId = 0; layerId < layerCount; layerId = zoomLevel + 1) {
                    JSONObject layerInfo = bookInfo.getLayers().getJSONObject(layerId);
                    zoomLevel = Integer.parseInt(layerInfo.getString("zoom"));
                    int cols = Integer.parseInt(layerInfo.getString("columns"));
                    int rows = Integer.parseInt(layerInfo.getString("rows"));
                    int cellX, cellY;

                    for (cellX = 0; cellX < cols; cellX++) {
                        for (cellY = 0; cellY < rows; cellY++) {
                            // Tile names are p{page}_{zoom}_{column}_{row}.jpg, so page 3, zoom 1,
                            // column 0, row 2 gives pages/tiles/p3_1_0_2.jpg. Pages up to the
                            // pre-cache amount are queued as priority items.
                            String remotePath = "pages/tiles/p" + currentImage + "_" + zoomLevel + "_" + (cellX) + "_" + (cellY) + ".jpg";
                            addItemToDownloadQueue(remotePath, currentImage < bookInfo.getPreCacheAmount() + 1, false, currentImage);

                            // Every tile adds to totalFiles, and a tile skipped as already present
                            // also adds to filesDownloaded, so the progress ratio stays balanced.
                            totalFiles++;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed layer ends tile generation; tiles queued before it stay queued.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized on the task, like itemComplete, because it is called on OkHttp callback threads
     * as well as on the background thread.
     */
    private synchronized void downloadNextItem(boolean usePriorities) {
        try {
            // A priority chain drains priorityDownloads first and then moves on to the normal
            // queue; a normal chain never returns to priority items. With both queues empty,
            // completion is reported once the finished count reaches totalFiles.
            if (usePriorities && priorityDownloads.size() > 0) {
                DownloadItem priorityItem = priorityDownloads.get(0);
                priorityDownloads.remove(priorityItem);
                downloadItemThreaded(priorityItem, true);
            } else if ((downloadItems.size() > 0) && !this.isCancelled()) {
                DownloadItem poppedItem = downloadItems.get(0);
                downloadItems.remove(poppedItem);
                downloadItemThreaded(poppedItem, false);
            } else if (filesDownloaded >= totalFiles) {
                bookInfo.downloadCompleted();
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
    }

    private synchronized void itemComplete(final DownloadItem item, boolean priority){
        this.itemsInProgress -= 1;
        this.filesDownloaded += 1;

        if (this.bookInfo != null) {
            // Progress is a percentage of totalFiles: 30 of 120 files gives 25.0. The modulo test
            // logs at about every tenth percent, for example 10.0 or 20.5, but not at 25.0.
            progress = (this.filesDownloaded / this.totalFiles) * 100;

            if (progress % 10 < 1) {
                Log.i(TAG, "File download progress for flipbook at " + progress + "% with " + this.filesDownloaded + " files out of " + this.totalFiles);
            }
            bookInfo.updateDownloadProgress(progress);

            // Equality with 100 holds when filesDownloaded reaches totalFiles exactly, for example
            // 120 of 120.
            if (progress == 100) {
                bookInfo.downloadCompleted();
            }
        }else{
            Log.e(TAG, "Bookinfo is null while updating download progress");
        }
        // Pulling the next item here keeps the chain going; the finished item's priority flag
        // decides which queue is tried first.
        downloadNextItem(priority);
    }

    private void downloadItemThreaded(final DownloadItem item, final boolean priority) {
        if(item == null){
            return;
        }

        itemsInProgress += 1;

        Request request = new Request.Builder().url(item.remotePath).build();
        try {
            // enqueue runs the request on OkHttp's worker threads. Each outcome below ends in
            // itemComplete, which is what moves the chain on to the next item.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    if(call.request().url().uri().toString().contains("mp4")){
                        Log.i(TAG, "video");
                    }
                    e.printStackTrace();
                    // Pages that asked to be notified are told on failure too.
                    if(item.notify){
                        bookInfo.pageWasDownloaded(item.pageIndex);
                    }
                    itemComplete(item,priority);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //Check successfully requested
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Failed to download file: " + call.request().url().uri().toString() +" Response:"+response.code());
                        if(item.notify){
                            bookInfo.pageWasDownloaded(item.pageIndex);
                        }
                        itemComplete(item,priority);
                        response.body().close();
                        response.close();
                    } else {
                        InputStream inputStream = response.body().byteStream();
                        try {
                            // Writing is refused unless the canonical target path lies inside the
                            // local files directory.
                            if (!isInsideLocalFilesDirectory(item.localPath)) {
                                Log.e(TAG, "File path is outside the local files directory: " + item.localPath);
                            } else if (inputStream != null) {
                                File targetFile = new File(item.localPath);

                                // The parent folder comes from the last separator in the path; a
                                // path without one makes substring throw, and the generic catch
                                // prints it.
                                String parentFolderPath = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                                File parentFolder = new File(parentFolderPath);
                                boolean canWrite = parentFolder.exists() ? true : parentFolder.mkdirs();

                                if (canWrite) {
                                    canWrite = (targetFile.exists()) ? true : targetFile.createNewFile();
                                } else {
                                    Log.e(TAG, "Failed to create folder");
                                }

                                if (canWrite) {
                                    FileOutputStream outputStream = new FileOutputStream(targetFile);
                                    // Copies the body in 1024-byte chunks.
                                    final byte[] buffer = new byte[1024];
                                    int bytesRead;

                                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, bytesRead);

                                    }
                                    outputStream.flush();
                                    outputStream.close();

                                } else {
                                    Log.e(TAG, "Failed to save file");
                                }

                            }
                        } catch (final IOException e) {
                            // A failed write deletes the partial file, because the queue treats an
                            // existing file as already downloaded.
                            new File(item.localPath).delete();
                            // ENOSPC in the message marks a full disk, so bookInfo is told to stop
                            // its tasks and to report the lack of space.
                            if(e.getMessage() != null && e.getMessage().contains("ENOSPC")){
                                Log.e(TAG, "IO EXCEPTION: No space left on device; "+ e.getLocalizedMessage());
                                bookInfo.stopTasks();
                                bookInfo.noDiskSpace();
                            }else{
                                final String errorMessage = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "IO Exception";
                                Log.e(TAG, "IO EXCEPTION: "+ errorMessage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (response != null) {
                                response.body().close();
                                response.close();
                            }

                            if(item.notify){
                                bookInfo.pageWasDownloaded(item.pageIndex);
                            }

                            itemComplete(item,priority);
                        }
                    }
                }


            });
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());

            itemComplete(item,priority);
        }
    }

    private void downloadBackgroundImage(String uri) {
        // The local path swaps the whole flipbookUrl for the local directory, so flipbookUrl +
        // "assets/bg.jpg" becomes localDir + "assets/bg.jpg". The download is synchronous, and
        // bookInfo receives the path after it returns, whether or not the file was written.
        String path = uri.replace(flipbookUrl, bookInfo.getLocalFilesDirectory());
        DownloadItem item = new DownloadItem(path, uri);
        this.downloadFile(item);
        bookInfo.backgroundImageDownloadedWithLocalPath(item.localPath);
    }

    private void generatePages() {
        String path = bookInfo.getLocalFilesDirectory();
        int numberOfPagesInFlipbook = bookInfo.getNumPages();

        for (int i = 1; i <= numberOfPagesInFlipbook; i++)
        {
            // Pages are numbered from 1 but queued with 0-based page indexes (i - 1).
            Page newPage = new Page(i, flipbookUrl, path, bookInfo.getOrgPageWidth(), bookInfo.getOrgPageHeight(), 90);
            //Set this page to precache if it's within the precache range
            boolean shouldCache = (i < bookInfo.getPreCacheAmount() + 1);
            // Pages up to the pre-cache amount are priority: with an amount of 2, pages 1 and 2
            // are priority and page 3 onward is not. Without GSIV tiles the large and small images
            // are queued with notify set; thumbnails are always queued, without notify.
            if (!bookInfo.isGsivEnabled()) {
                String largeImage = newPage.getRemoteLargeImagePath();
                String smallImage = newPage.getRemoteSmallImagePath();
                this.addItemToDownloadQueue(largeImage, shouldCache, true, i - 1);
                this.addItemToDownloadQueue(smallImage, shouldCache, true, i - 1);

            }
            String thumbImage = newPage.getRemoteThumbImagePath();
            this.addItemToDownloadQueue(thumbImage, shouldCache, false, i - 1);
            bookInfo.addPage(newPage);
        }
    }

    private void downloadPreLoader() {
        String uri = flipbookUrl+"assets/preloader/pl.png";
        // Same whole-prefix swap as downloadBackgroundImage: the result is localDir +
        // "assets/preloader/pl.png". The fetch is synchronous, and bookInfo gets the path after it
        // returns.
        String path = uri.replace(flipbookUrl, bookInfo.getLocalFilesDirectory());
        DownloadItem item = new DownloadItem(path, uri);
        this.downloadFile(item);
        bookInfo.preloaderIconDownloadedWithLocalPath(item.localPath);
    }

    private void addButtonsToQueue() {
        // Each of these names is queued as a priority item relative to assets/buttons.
        String[] buttons = {"an.png", "ao.png", "ct.png", "dd.png", "ee.png", "el.png", "fh.png", "fl.png", "lg.png",
                "in.png", "it.png", "jt.png", "ns.png", "ph.png", "sc.png", "vo.png", "wk.png", "ig.png", "prss.png",
                "pfb.png", "pgo.png", "ptwi.png", "pslide.png", "pvim.png", "pflick.png", "part.png", "pem.png",
                "ptblr.png", "pyou.png", "pwrt.png", "wpg.png"};
        for (String buttonName : buttons) {
            String uri = "assets/buttons/" + buttonName;
            addItemToDownloadQueue(uri, true, false, -1);
        }
    }

    private void addOptionalsToQueue() {
        // pl.png is also fetched synchronously by downloadPreLoader just before; this queue entry
        // maps to a local path under "files/".
        addItemToDownloadQueue(flipbookUrl + "assets/preloader/pl.png", true, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollover.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollout.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "data/bookinfo.xml", true, false, -1);
    }

    @Override
    public void addItemToDownloadQueue(Uri uri, File localFile, boolean priority, boolean notify, int pageNumber) {

    }

    /**
     * This allows us to queue an item for download.
     * It will not download immediately but will add the item to the queue.
     * Files that have already been queued or downloaded will not be added.
     *
     * @param remotePath the location of the item being downloaded online, relative paths are resolved against the flipbook files
     * @param priority   if this file will download right now or after priority files have been downloaded.
     *                   This will only work if the reader is set to priority download mode
     * @param notify     if the page should be told once the file has been downloaded
     * @param pageNumber the page number the file relates to
     */
    @Override
    public void addItemToDownloadQueue(String remotePath, boolean priority, boolean notify, int pageNumber){
        // A null path is rejected at once.
        if (remotePath == null) {
            throw new NullPointerException("The path cannot be null");
        }
        // Anything without "http" is treated as relative, so "assets/buttons/an.png" becomes
        // flipbookUrl + "assets/buttons/an.png".
        if (!remotePath.contains("http")) {
            remotePath = flipbookUrl + remotePath;
        }

        // The duplicate check compares case-insensitively across both queues, and neither loop
        // stops at the first match.
        boolean shouldDownload = true;
        //check we are not already in the queue

        for (DownloadItem i : downloadItems) {
            if (i.remotePath.equalsIgnoreCase(remotePath)) {
                shouldDownload = false;
            }
        }
        for (DownloadItem i : priorityDownloads) {
            if (i.remotePath.equalsIgnoreCase(remotePath)) {
                shouldDownload = false;
            }
        }

        // Local path: the remote prefix before "files/" becomes the local directory, so B +
        // "files/pages/p1.jpg", with flipbookUrl = B + "files/", maps to localDir +
        // "files/pages/p1.jpg".
        DownloadItem item = new DownloadItem(remotePath.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory()), remotePath);
        File previouslyDownloadedFile = new File(item.localPath);
        boolean downloadRequired = !previouslyDownloadedFile.exists();

        // Outside live view every item goes to the normal queue and no page is notified; priority
        // and notify only apply in live view.
        if (downloadRequired && shouldDownload) {
            if (bookInfo.isLiveView()) {
                if (notify) {
                    item.setNeedsNotify(pageNumber);
                }
                if (priority) {
                    priorityDownloads.add(item);
                } else {
                    downloadItems.add(item);
                }
            } else {
                downloadItems.add(item);
            }
        } else {
            // Duplicates and files already on disk count as downloaded straight away, keeping
            // progress in step with totalFiles.
            filesDownloaded ++;
        }
    }


    /**
     * Allows us to check how many items the task wants to download but hasn't started to download yet
     *
     * @return number of remaining items to be downloaded
     */
    @Override
    public int getRemainingItems(){
        // Counts only the normal queue; priority items still waiting are not included.
        return (downloadItems != null) ? downloadItems.size() : 0;
    }

    private void downloadFile(DownloadItem item) {
        // Synchronous download on the calling thread, used for files needed before parsing
        // continues. attempts counts every call for this item, including retries.
        item.attempts++;
        File previouslyDownloadedFile = new File(item.localPath);

        // An existing file counts as done, so callers must delete it first to force a fresh copy.
        if (previouslyDownloadedFile.exists()) {
            return;
        }

        if (!isInsideLocalFilesDirectory(item.localPath)) {
            Log.e(TAG, "File path is outside the local files directory: " + item.localPath);
            return;
        }

        if(item.remotePath.contains("mp4")){
            Log.e(TAG, "video");
        }

        // A null stream, from a non-http url, an error status or an IO failure, ends this attempt
        // without a retry.
        InputStream inputStream = getInputStreamFromUrlSynchronous(item.remotePath);

        if (inputStream != null) {
            try {
                File targetFile = new File(item.localPath);

                String parentFolderPath = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                File parentFolder = new File(parentFolderPath);
                boolean canWrite = parentFolder.exists() ? true : parentFolder.mkdirs();

                if (canWrite) {
                    canWrite = (targetFile.exists()) ? true : targetFile.createNewFile();
                } else {
                    Log.e(TAG, "Failed to create folder");
                }

                if (canWrite) {
                    FileOutputStream outputStream = new FileOutputStream(targetFile);
                    final byte[] buffer = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);

                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();

                    // Notify only applies to items marked by setNeedsNotify; the items this class
                    // builds for synchronous fetches are never marked.
                    if (item.notify) {
                        bookInfo.pageWasDownloaded(item.pageIndex);
                    }

                } else {
                    Log.e(TAG, "Failed to save file");
                }
            } catch (Exception e) {
                // A failure while writing deletes the partial file and retries. Since attempts
                // counts calls and the check is below 5, there are at most five tries: the fifth
                // failure has attempts = 5 and stops.
                new File(item.localPath).delete();
                if(item.attempts < 5) downloadFile(item);
            } finally {

                // Disconnects the connection opened by getInputStreamFromUrlSynchronous.
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } else {

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Creates a pull parser for a local file path or a remote url
     *
     * @return the parser, or null when it could not be set up
     */
    protected XmlPullParser getUriXmlPullParser(String uriString) {
        XmlPullParser newPullParser=null;
        boolean validParser = true;

        try {
            XmlPullParserFactory newPullParserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness is on, and attributes are looked up with a null namespace
            // throughout.
            newPullParserFactory.setNamespaceAware(true);
            newPullParser = newPullParserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            newPullParser = null;
            validParser = false;
        }

        InputStream inputStream = null;


        if (!uriString.contains("http://") && !uriString.contains("https://")) {
            try {
                File bookInfoFile = new File(uriString);
                inputStream = new FileInputStream(bookInfoFile);
            } catch (Exception e) {
                validParser = false;
            }
        } else {

            inputStream = FlipbookUtils.getInputStreamForParser(uriString);
        }

        if (validParser) {
            try {
                // A null encoding lets the parser detect the encoding from the document itself.
                newPullParser.setInput(inputStream, null);
            } catch (XmlPullParserException e) {
                validParser = false;
                e.printStackTrace();
            }
        }

        // null stands for any setup failure; the bookinfo parser reports it as BAD_URL and the
        // banner parser skips reading.
        return (!validParser) ? null : newPullParser;
    }

    /**
     * Reads a local file path or a remote url into a json object
     *
     * @return the json object, or null when it could not be read
     */
    @Nullable
    protected JSONObject getUriJsonObject(String uriString) {
        JSONObject newest=null;
        boolean validResult = true;

        InputStream inputStream = null;

        if (!uriString.contains("http://") && !uriString.contains("https://")) {
            try {
                File bookInfoFile = new File(uriString);
                inputStream = new FileInputStream(bookInfoFile);
            } catch (Exception e) {
                validResult = false;
                e.printStackTrace();
            }
        } else {

            inputStream = FlipbookUtils.getInputStreamForParser(uriString);
        }

        try {
            if(inputStream != null){
                // Lines are joined without separators before parsing. This keeps the json valid,
                // because line breaks only occur as whitespace between tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                newest = new JSONObject(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            newest = null;
        }

        // A local file that cannot be opened, a null stream or malformed content all give null.
        return (!validResult) ? null : newest;
    }

    /**
     * Opens a stream to the given url, handling redirects to another location
     *
     * @param urlString the remote location
     * @return the stream, or null when the url could not be read
     */
    private InputStream getInputStreamFromUrlSynchronous(String urlString) {
        InputStream inputStream = null;
        int amountRedirect = 0;
        if (urlString.contains("http://") || urlString.contains("https://")) {
            try {
                boolean redirect = false;

                do{
                    // HttpURLConnection.setFollowRedirects is process-wide, and with it the
                    // connection follows redirects within one protocol by itself. The loop handles
                    // redirect codes that still come back, such as a move between http and https.
                    URL url = new URL(urlString);
                    // optional default is GET
                    HttpURLConnection.setFollowRedirects(true);
                    // The connection is kept in the field so downloadFile can disconnect it
                    // afterwards.
                    connection = (HttpURLConnection) url.openConnection();
                    // Each redirect replaces urlString with the Location header. The loop opens at
                    // most two connections: after one redirect it tries once more, and the second
                    // response is used whatever its status.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                            || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                            || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
                            || connection.getResponseCode() == 307) {
                        redirect = true;
                        amountRedirect++;
                        urlString = connection.getHeaderField("Location");
                    } else {
                        redirect = false;
                    }


                }while(redirect && amountRedirect < 2);

                // Any status from 200 to 399 opens the stream; other statuses return null.
                boolean hasValidResponseCode = connection.getResponseCode() > 199 && connection.getResponseCode() < 400;
                if (hasValidResponseCode) {
                    inputStream = connection.getInputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return inputStream;
    }

    private boolean isInsideLocalFilesDirectory(String path) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. The separator
            // added to the base stops a sibling such as /x/book2 from matching a base of /x/book,
            // and a path equal to the base itself is accepted.
            String base = new File(bookInfo.getLocalFilesDirectory()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(basePrefix);
        } catch (IOException e) {
            // A path that cannot be resolved is refused.
            return false;
        }
    }

    /**
     * One file to fetch: its local and remote paths, whether a page is told when it finishes, and
     * a retry counter used only by downloadFile.
     */
    private class DownloadItem {

        public String localPath;
        public String remotePath;
        public boolean notify;
        public int pageIndex;
        /**
         * Raised at the start of each downloadFile call and checked against 5 before a retry.
         */
        public int attempts = 0;
        public DownloadItem(String localPath, String remotePath) {
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.notify = false;
        }

        /**
         * Marks the item so the page with the given index is told when the file finishes, whether
         * it succeeded or failed in the threaded path.
         */
        public void setNeedsNotify(int pageIndex) {
            this.pageIndex = pageIndex;
            this.notify = true;
        }
    }
}
