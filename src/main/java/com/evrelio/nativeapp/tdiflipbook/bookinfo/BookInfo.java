/*
 * Holds the configuration, pages and login state of one flipbook publication and drives its
 * loading from a remote bookinfo file. A constructor normalises the given URL into a bookinfo URL
 * and a files base URL, then startLoadingWithDelegate or startLoadingWithDownloadDelegate runs a
 * version check and picks a download task by version. That task fills this object through the
 * setters and addPage, and reports progress back through the notifier methods. Each notifier posts
 * to the main looper before calling one of two weakly held delegates. A static list shared by
 * every instance records which local flipbook directories are being loaded.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.V100.BookinfoDownloadTaskV100;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.V90.BookinfoDownloadTaskV90;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.V91.BookinfoDownloadTaskV91;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookInfo {

    public enum Feature {
        SHARING,
        THUMBNAILS,
        CONTENTS,
        PRINT,
        SEARCH,
        BOOKMARKS,
        NOTES,
        DOWNLOAD,
        TRANSLATE,
        CLIPPING_TOOL,
        AUTO_FLIP
    }

    public enum SkinTheme {
        LIGHT_THEME,
        DARK_THEME
    }

    public enum UserLoginType {
        LOGIN_PAGE,
        LOGIN_ZOOM,
        LOGIN_TIME,
        LOGIN_START
    }

    public enum LoginResult {
        LOGIN_SUCCESS,
        BAD_PASSWORD,
        ACCOUNT_DISABLED,
        SERVER_ERROR,
        SERVER_UNAVAILABLE,
        UNKNOWN,
        NETWORK_ERROR
    }

    public interface PreloadCallback {
        void preloadCompleted(int amount);
    }

    private static final String TAG = "BookInfo";
    /**
     * Shared by every instance. It holds local flipbook directories, and bookinfoUrl is also
     * removed in stopTasks. remove(Object) drops only the first match, so a path added twice needs
     * two removals before isFlipbookDownloading reports false.
     */
    private static final ArrayList<String> downloadsInProgress = new ArrayList<>();
    /**
     * Static, so setHubController on any instance replaces the controller that every instance
     * returns.
     */
    private static HubsLiteController hubController;

    /**
     * Local directory for this flipbook's files; getIntroImagePath and saveFlipbookDownloadState
     * append names directly, so the value is expected to end with a separator.
     */
    private String localFilePath;
    private String issueId;
    /**
     * Remote base that relative file locations are appended to; proceedWithLoading replaces it
     * with the directory reported by the version checker.
     */
    private String flipbookFilesUrl;
    private String bookinfoUrl;
    private String companyId;
    private String username;
    private String password;
    /**
     * Epoch milliseconds of the saved login, or -1 when none is known; checkLoginGrace treats -1
     * as no grace.
     */
    private long lastLogin;
    private ArrayList<Page> pages;
    private boolean rightToLeft;
    private boolean presentationViewEnabled;
    /**
     * Public and not set anywhere in this class, so it stays null until other code assigns it.
     */
    public FlipbookTranslations translations;

    private String preloaderImagePath;
    public boolean highlightHotspotsEnabled;
    public int highlightHotspotsDuration;
    /**
     * Stored by setPreCacheAmount and passed to BookinfoFinishedPreloadingPages.
     */
    private int preCacheAmount;

    private boolean featuresEnabled;
    private ArrayList<BookInfo.Feature> enabledFeatures;
    /**
     * Both panel colours start as white until the download task sets them.
     */
    private int featurePanelBackgroundColor = Color.WHITE;
    private int featurePanelIconColor = Color.WHITE;
    private int preLoaderColor;
    private int backgroundColor;

    private boolean contentsMenuEnabled;
    /**
     * Transient fields are skipped by Java serialization; this one is built by initContentsMenu
     * once parsing ends.
     */
    private transient ContentsMenu contentsMenu;

    public boolean bottomNavigationEnabled;

    public ArrayList<BannerItem> banners;
    private int bannerInterval;
    private int bannerHeight;
    private boolean bannersEnabled;
    private String backgroundImagePath;

    public String introImagename;
    public boolean introImageEnabled;

    private boolean userLoginEnabled;
    private int userLoginPageNumber;
    private UserLoginType userLoginType;
    private boolean useLoginForgotEnabled;
    private String userLoginForgotLink;
    private int userLoginTimeoutSeconds;
    private boolean userAuthenticated;
    private boolean publicationLocked;

    private boolean verticalScroll;

    private int orgPageWidth;
    private int orgPageHeight;

    private int numPages;

    private SkinTheme skinTheme;

    /**
     * Both delegates are held weakly, so once a delegate is collected every callback below finds
     * null and is skipped rather than failing.
     */
    private WeakReference<BookInfoDelegate> delegate;
    private WeakReference<BookInfoDownloadDelegate> downloadDelegate;


    /**
     * Created in proceedWithLoading and set to null by stopTasks; the download queue methods need
     * it to be non-null.
     */
    private BookInfoDownloadTask downloadTask;
    /**
     * Set from the version checker result; it selects the download task class and the search and
     * menu file names.
     */
    private int bookinfoVersion;

    // GSIV object layer specific variables
    private float columnScale;
    private int levels;
    private int basepageWidth;
    private int tileSize;


    /**
     * Public flag that this class never reads or writes after initialisation.
     */
    public boolean verifyingSavedLogin = false;
    private boolean gsivEnabled;
    private JSONArray layers;

    private boolean audioBookEnabled;

    public boolean autoFlipEnabled;
    public int autoFlipInterval;
    public boolean timerLocked = false;
    public boolean centerCovers;

    /**
     * Transient, and built by initSearchProvider once parsing ends with search enabled.
     */
    private transient SearchProvider searchProvider;
    private boolean searchEnabled;

    private boolean backgroundAudioOn;
    private String backgroundAudioTarget;
    private String backgroundAudioLocal;
    private boolean isBackgroundAudioPlaying;

    private float maxZoomLevel;

    private boolean pageShadowsEnabled;

    private int spineShading;
    private boolean spineShadingEnabled;
    private int gutterHeight;

    private boolean usesTestServer = false;

    public String getIssueId(){
        return issueId;
    }

    public JSONArray getLayers(){
        return layers;
    }

    /**
     * Not called in this class; it drops the layer data and turns off the GSIV branch in addPage.
     */
    private void disableGSIV(){
        layers = null;
        gsivEnabled = false;
    }

    /**
     * Returns 0 unless enableGSIVwithValues or calcMaxZoomLevel ran first; a zero value is only
     * logged, not replaced.
     */
    public float getMaxZoomLevel(){
        if(maxZoomLevel == 0){
            Log.w(TAG, "maxZoomLevel is zero, Zooming is set to 4");
        }
        return maxZoomLevel;
    }

    /**
     * Turns GSIV on and derives the max zoom from the last layer's column count. Example: tileSize
     * 256 and columns 4 give 256/2 + 256*3 = 896; on a 1080 px screen at density 2.625 (about 411
     * dp) that is 2.18, so maxZoomLevel is about 2.68. Without a context the fallback is 3.5 + 0.5
     * = 4.0. The Integer arguments are unboxed, so null throws NullPointerException.
     */
    public void enableGSIVwithValues(JSONArray layers, float columnScale, Integer levels, Integer basepageWidth, Integer tileSize){
        gsivEnabled = true;
        this.layers = layers;

        // Fallback width ratio used when no context is available or the layer JSON cannot be read.
        float actualContentWidth = 3.5f;
        if(getContext() != null) {
            try {
                float dpt = getContext().getResources().getDisplayMetrics().density;
                float dpWidth = getContext().getResources().getDisplayMetrics().widthPixels / dpt;
                // The last layer entry is taken as the one that gives the column count; an empty
                // array makes getJSONObject throw JSONException, which is caught below.
                JSONObject columnLayer = layers.getJSONObject(layers.length() - 1);
                int columns = Integer.parseInt(columnLayer.getString("columns"));
                // tileSize / 2 is integer division, so an odd tile size loses half a pixel; one
                // column uses the whole tile width.
                float columnWidth = (columns > 1) ? ((tileSize / 2) + (tileSize * (columns - 1))) : tileSize;
                actualContentWidth = columnWidth / dpWidth;
                Log.i(TAG, "Max zoom level will be: " + actualContentWidth);

            } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        }

        // The extra 0.5 is added on both the computed and the fallback path.
        maxZoomLevel = actualContentWidth + 0.5f;



        this.layers = layers;
        this.columnScale = columnScale;
        this.levels = levels;
        this.basepageWidth = basepageWidth;
        this.tileSize = tileSize;
    }

    /**
     * Not tied to any layer data; it always sets a fixed 4.
     */
    public void calcMaxZoomLevel(){
        maxZoomLevel = 4.f;
    }

    public boolean isGsivEnabled(){
        return gsivEnabled;
    }

    private boolean hubLoaded;
    public boolean isHubLoaded(){
        return hubLoaded;
    }

    public void setHubLoaded(boolean hubLoaded){
        this.hubLoaded = hubLoaded;
    }

    public HubsLiteController getHubController(){
        return hubController;
    }

    public void setHubController(HubsLiteController hubsLiteController){
        hubController = hubsLiteController;
    }

    public void setIssueid(String issueId){
        this.issueId = issueId;
    }

    public boolean isAudioBookEnabled(){
        return audioBookEnabled;
    }

    public void setAudioBookEnabled(boolean audio){
        audioBookEnabled = audio;
    }

    private boolean isLiveView;
    /**
     * Spaces become %20 before validation because URI.create rejects raw spaces. For example,
     * "…/my book/files" passes here, while the three-argument constructor would reject it. Invalid
     * input throws NullPointerException with a message rather than IllegalArgumentException.
     * Instances built here are always live view.
     */
    public BookInfo(String url, String filesDir) {
        String cleanUrl = url.replace(" ", "%20");
        if(BookInfo.urlValid(cleanUrl)){
            bookinfoUrl = createCorrectBookInfo(cleanUrl);
            // The files base is cut from the input URL, not from the corrected bookinfoUrl. An
            // input ending in index.html therefore keeps that name until proceedWithLoading
            // replaces the value.
            flipbookFilesUrl = cleanUrl.replace("data/bookinfo.xml", "");
            flipbookFilesUrl = flipbookFilesUrl.replace("data/bookinfo.json", "");
            localFilePath = filesDir;
            isLiveView = true;

            initialiseCommon();

        }else{
            throw new NullPointerException("A valid url must be provided");
        }
    }

    /**
     * Same as the two-argument form, but the URL is not space-encoded first and the caller chooses
     * live view. Live view decides which delegate magazineIsNotValidForBookinfo notifies.
     */
    public BookInfo(String url, String filesDir, boolean isLiveView) {
        if(BookInfo.urlValid(url)){
            bookinfoUrl = createCorrectBookInfo(url);
            flipbookFilesUrl = url.replace("data/bookinfo.xml", "");
            flipbookFilesUrl = flipbookFilesUrl.replace("data/bookinfo.json", "");
            localFilePath = filesDir;
            this.isLiveView = isLiveView;

            initialiseCommon();
        }else{
            throw new NullPointerException("A valid url must be provided");
        }
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public int getBannerInterval() {
        return bannerInterval;
    }

    public void setBannerInterval(int bannerInterval) {
        this.bannerInterval = bannerInterval;
    }

    public boolean isUsesTestServer() {
        return usesTestServer;
    }

    public void setUsesTestServer(boolean usesTestServer) {
        this.usesTestServer = usesTestServer;
    }

    /**
     * Reports the current task's queue, not the shared static list of the same name; it is false
     * before loading starts and after stopTasks.
     */
    public boolean downloadsInProgress(){
        return downloadTask != null && downloadTask.getRemainingItems() > 0;
    }

    /**
     * Forwards to the download task, which exists only after the version check in
     * proceedWithLoading has succeeded.
     */
    public void addItemToDownloadQueue(Uri source, File dest, boolean priority, boolean notify, int position){
        downloadTask.addItemToDownloadQueue(source, dest, priority, notify, position);
    }

    public void addItemToDownloadQueue(String target, boolean priority, boolean notify, int position){
        downloadTask.addItemToDownloadQueue(target, priority, notify, position);
    }

    /**
     * Shared by both constructors; bottom navigation defaults on and no saved login is assumed.
     */
    private void initialiseCommon(){
        lastLogin = -1;
        pages = new ArrayList<>();
        enabledFeatures = new ArrayList<>();
        readytoview = false;
        audioBookEnabled = false;
        bottomNavigationEnabled = true;
    }

    /**
     * Maps the accepted URL shapes to a bookinfo file. A URL that already names data/bookinfo.* is
     * kept; "…/book/index.html" becomes "…/book/data/bookinfo.json"; "…/book/files" becomes
     * "…/book/files/data/bookinfo.json"; and any other value such as "…/book" becomes
     * "…/book/files/data/bookinfo.json". The /files test ignores case.
     */
    private String createCorrectBookInfo(String url){
        if(url.contains("data/bookinfo.")){
            return url;
        }

        if(url.contains("index.html")){
            return url.replace("index.html", "data/bookinfo.json");
        }

        if(url.toLowerCase().endsWith("/files") || url.toLowerCase().endsWith("/files/")){
            if(url.charAt(url.length() - 1) != '/') {
                url += "/";
            }
            return url + "data/bookinfo.json";
        }

        // Always true here, since the first check already returned for URLs containing
        // data/bookinfo., so the final return is never reached.
        if( !url.contains("data/bookinfo.")) {
            // charAt on an empty string would throw StringIndexOutOfBoundsException, but an empty
            // URL reaches this only when URI.create accepted it.
            if(url.charAt(url.length() - 1) != '/') {
                url += "/";
            }
            return url + "files/data/bookinfo.json";
        }

        return url;
    }

    /**
     * Writes the username, the password as set by setLoginCredentials, and the current time into a
     * private preferences file named per company. Nothing is saved without a delegate. apply()
     * writes asynchronously.
     */
    public void saveCurrentLogin(){
        if(getDelegate() != null) {
            SharedPreferences sp = getDelegate().getBookContext(this).getSharedPreferences("company_" + getCompanyId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("un", username);
            editor.putString("pp", password);
            editor.putLong("ts", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Reads the three values written by saveCurrentLogin. A missing delegate or context shows up
     * as a NullPointerException, which is caught and clears the login state.
     */
    private void loadSavedLogin() {
        try {
            SharedPreferences sp = getDelegate().getBookContext(this).getSharedPreferences("company_" + getCompanyId(), Context.MODE_PRIVATE);
            if (sp != null) {
                username = sp.getString("un", null);
                password = sp.getString("pp", null);
                lastLogin = sp.getLong("ts", -1);
            }
        }catch(NullPointerException npe){
            Log.e(TAG, "NUll pointer when attempting to open Shared Prefs");
            username = null;
            password = null;
            lastLogin = -1;
        }
        catch(OutOfMemoryError oome){
            Log.e(TAG, "Out of memory error when attempting to open Shared Prefs");
            username = null;
            password = null;
            lastLogin = -1;
        }
    }

    /**
     * Any exception is ignored, so a failed removal leaves the stored values in place without
     * notice.
     */
    public void removeSavedLogin() {
        try {
            if (getDelegate() != null) {
                Context context = getDelegate().getBookContext(this);
                if(context != null) {
                    SharedPreferences sp = context.getSharedPreferences("company_" + getCompanyId(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("un");
                    editor.remove("pp");
                    editor.remove("ts");
                    editor.apply();
                }
            }
        }catch(Exception e){

        }
    }

    /**
     * Grace lasts 14 whole days after the saved timestamp, and TimeUnit truncates. For example, 13
     * days 23 hours gives 13, so this returns true, and exactly 14 days returns false. A timestamp
     * in the future gives a negative count and also returns true.
     */
    public boolean checkLoginGrace(){
        if(lastLogin == -1){
            return false;
        }
        long now = System.currentTimeMillis();
        long dif = now - lastLogin;

        long difdays = TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS);
        if(difdays < 14){
            return true;
        }
        return false;
    }

    /**
     * Loads from preferences only when either value is missing in memory, so credentials already
     * set are never overwritten by stored ones.
     */
    public boolean hasSavedLogin(){
        if(username == null || password == null){
            loadSavedLogin();
        }
        return (username != null && password != null);
    }

    public String getUsername(){
        return username;
    }

    public String getEncrptedPassword(){
        return password;
    }

    /**
     * The password is kept encrypted with FlipbookUtils.encryptAES under a key derived by md5 of
     * the company id. setCompanyId must therefore run first, and getEncrptedPassword returns this
     * encrypted form.
     */
    public void setLoginCredentials(String un, String pass){
        username = un;
        String key = FlipbookUtils.md5(getCompanyId());
        password = FlipbookUtils.encryptAES(key, pass);
    }

    /**
     * Cancels the task, drops the main delegate and clears this book's entries from the shared
     * list. The download delegate is not cleared, so callbacks already posted may still reach it.
     */
    public void stopTasks(){
        if(downloadTask != null){
            downloadTask.cancel();
            downloadTask = null;
        }
        if(delegate != null){
            delegate.clear();
        }
        downloadsInProgress.remove(localFilePath);
        downloadsInProgress.remove(bookinfoUrl);
    }

    /**
     * Only indices 0 to size-1 are accepted; any other value throws instead of returning null.
     */
    public Page getPage(int index){
        if(index > -1 && index < pages.size()){
            return pages.get(index);
        }else{
            throw new IndexOutOfBoundsException("A page does not exist for this index: " + index);
        }
    }

    /**
     * URI.create never returns null, so this is true exactly when the string parses as a URI.
     */
    private static boolean urlValid(String url){
        try {
            URI uri = URI.create(url);
            return uri != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLiveView(){
        return isLiveView;
    }

    /**
     * Each notifier below builds a main-looper Handler and posts, so delegate callbacks run on the
     * main thread whatever thread the download task calls from.
     */
    public void updateDownloadProgress(final float progress){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDownloadDelegate() != null) {
                    getDownloadDelegate().bookInfoUpdatingProgress(progress, BookInfo.this);
                }
            }
        });
    }

    /**
     * Clears this book from the shared list, writes the download.state marker read by
     * isFlipbookDownloaded, then tells the download delegate.
     */
    public void downloadCompleted(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(downloadsInProgress.contains(localFilePath)){
                        downloadsInProgress.remove(localFilePath);
                    }
                }catch(IndexOutOfBoundsException ibe){
                    Log.e(TAG, ibe.toString());
                }

                saveFlipbookDownloadState();
                if(getDownloadDelegate() != null) {
                    getDownloadDelegate().bookInfoDownloadCompleted(BookInfo.this);
                }
            }
        });
    }

    /**
     * Clears the in-progress entry so the book no longer reports as downloading, then tells the
     * download delegate about the disk space failure.
     */
    public void noDiskSpace(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
               downloadsInProgress.remove(localFilePath);
               if(getDownloadDelegate() != null) {
                   getDownloadDelegate().bookInfoDownloadFailedDiskSpace(BookInfo.this);
               }
            }
        });
    }

    /**
     * A null delegate throws; otherwise it is held weakly.
     */
    public void setDelegate(BookInfoDelegate bid){
        if(bid == null){
            throw new NullPointerException("Delegate cannot be null");
        }
        delegate = new WeakReference<>(bid);
    }

    /**
     * Marks the book as downloading, then runs the version check on the caller's thread. Without a
     * bookinfo URL the delegate is told at once.
     */
    public void startLoadingWithDelegate(BookInfoDelegate bid){
        downloadsInProgress.add(localFilePath);
        setDelegate(bid);

        if(bookinfoUrl != null) {
            proceedWithLoading();
        }else{
            if(getDelegate() != null) {
                (getDelegate()).BookinfoFailedToReadXml(this, "No valid URL provided");
            }
        }

    }

    /**
     * Runs only the version check and passes its result to the callback; it changes no fields and
     * creates no download task.
     */
    public void preloadBookInfo(BookinfoPreloadCallback callback){
        BookinfoVersionChecker checker = new BookinfoVersionChecker();
        checker.runWithCallback(bookinfoUrl, getLocalFilesDirectory(), new BookinfoVersionChecker.VersionCheckerCallback() {
            @Override
            public void versionFound(VersionCheckerResult result) {
                callback.success(result.remotePath, result.localpath, result.remoteFilesDir, result.version);
            }

            @Override
            public void failed(String error, @Nullable Throwable throwable) {
                callback.fail();
            }
        });
    }

    public int getVersion(){
        return bookinfoVersion;
    }

    /**
     * Picks the download task by version: 100 and up uses V100, 91 to 99 uses V91, 90 uses V90
     * with true, and anything lower uses V90 with false. For example, version 95 selects V91. The
     * URL fields are replaced by the checker's paths before the task runs.
     */
    private void proceedWithLoading(){
        BookinfoVersionChecker checker = new BookinfoVersionChecker();
        checker.runWithCallback(bookinfoUrl, getLocalFilesDirectory(), new BookinfoVersionChecker.VersionCheckerCallback() {
            @Override
            public void versionFound(VersionCheckerResult result) {
                bookinfoVersion = result.version;
                bookinfoUrl = result.remotePath;
                flipbookFilesUrl = result.remoteFilesDir;
                if(result.version >= 100){
                    downloadTask = new BookinfoDownloadTaskV100(BookInfo.this);

                } else if(result.version >= 91){
                    downloadTask = new BookinfoDownloadTaskV91(BookInfo.this);

                }else if(result.version >= 90){
                    downloadTask = new BookinfoDownloadTaskV90(BookInfo.this, true);

                }else{
                    downloadTask = new BookinfoDownloadTaskV90(BookInfo.this, false);

                }
                downloadTask.run();
            }

            @Override
            public void failed(String error, @Nullable Throwable throwable) {
                if(getDelegate() != null) {
                    (getDelegate()).BookinfoFailedToReadXml(BookInfo.this, error);
                }
            }
        });
    }

    /**
     * Unlike startLoadingWithDelegate, the version check is posted to the main looper rather than
     * run on the caller's thread.
     */
    public void startLoadingWithDownloadDelegate(BookInfoDownloadDelegate dd){
        downloadsInProgress.add(localFilePath);
        downloadDelegate = new WeakReference<>(dd);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                proceedWithLoading();
            }
        });

    }

    private BookInfoDownloadDelegate getDownloadDelegate(){
        if(downloadDelegate !=  null){
            return downloadDelegate.get();
        }
        return null;
    }

    /**
     * Rejects null and any subclass of Page, since the class must match exactly. Only pages added
     * after enableGSIVwithValues get the tile source, so GSIV must be enabled before pages are
     * added.
     */
    public void addPage(Page paj){
        if(paj == null || paj.getClass() != Page.class){
            throw new NullPointerException("Page cannot be null");
        }
        // in gsiv mode need to configure the tilesource
        if(gsivEnabled) {
            paj.configureGSIV(flipbookFilesUrl + "pages/tiles", layers, columnScale, levels, basepageWidth, tileSize, getLocalFilesDirectory());
        }
        pages.add(paj);
    }

    public BookInfoDelegate getDelegate(){
        if(delegate != null) {
            return delegate.get();
        }
        return null;
    }

    /**
     * Remote and local paths share the same relative name, so the provider can work from either
     * location.
     */
    private void initSearchProvider(){
        String searchRemotePath = getFlipbookFilesUrl() + relativeSearchFileLocation();
        String searchLocalPath = getLocalFilesDirectory() + relativeSearchFileLocation();
        searchProvider = new SearchProvider(searchRemotePath, searchLocalPath, bookinfoVersion);
        searchProvider.parse();
    }

    /**
     * Versions 90 and up use the JSON search file; earlier versions use XML.
     */
    public String relativeSearchFileLocation(){
        if(bookinfoVersion >= 100){
            return "data/search.json";
        } else if(bookinfoVersion >= 91){
            return "data/search.json";
        }else if(bookinfoVersion >= 90){
            return "data/search.json";
        }else{
            return "data/search.xml";
        }
    }

    /**
     * Called from bookinfoParsingEnded when the contents menu is enabled; both paths use the same
     * version-dependent relative name.
     */
    private void initContentsMenu(){
        contentsMenu = new ContentsMenu(flipbookFilesUrl + relativeMenuFileLocation(), getLocalFilesDirectory() + relativeMenuFileLocation());
        contentsMenu.setVersion(bookinfoVersion);
        contentsMenu.parse();
    }

    /**
     * Version 100 and up use a path that starts with files/; versions 90 to 99 use menuinfo.json
     * and earlier versions use menuinfo.xml.
     */
    public String relativeMenuFileLocation(){
        if(bookinfoVersion >= 100){
            return "files/data/menu.json";
        } else if(bookinfoVersion >= 91){
            return "data/menuinfo.json";
        }else if(bookinfoVersion >= 90){
            return "data/menuinfo.json";
        }else{
            return "data/menuinfo.xml";
        }
    }

    /**
     * A live view reports the invalid book to the main delegate; a download-only load reports it
     * to the download delegate as completed instead.
     */
    public void magazineIsNotValidForBookinfo(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isLiveView){
                    if(getDelegate() != null) {
                        getDelegate().magazineIsNotValidForBookinfo(BookInfo.this);
                    }
                }else{
                    if(getDownloadDelegate() != null) {
                        getDownloadDelegate().bookInfoDownloadCompleted(BookInfo.this);
                    }
                }
            }
        });
    }

    /**
     * True if either delegate reports network; with neither delegate set this is false.
     */
    public boolean isNetworkAvailable(){
        return (getDelegate() != null && getDelegate().networkAvailable()) || (getDownloadDelegate() != null && getDownloadDelegate().networkAvailable());
    }

    public boolean isDeviceSmartphone(){
        return (getDelegate() != null) && getDelegate().isDeviceSmartphone();
    }

    public void bookinfoParsingBegan(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().BookinfoDidStartReadingXml(BookInfo.this);
                }
            }
        });
    }

    /**
     * The finish callback is posted, but the contents menu and search provider are built on the
     * calling thread before this returns. Their setup therefore does not wait for the delegate
     * callback.
     */
    public void bookinfoParsingEnded(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().BookinfoDidFinishReadingXml(BookInfo.this);
                }
            }
        });
        if(contentsMenuEnabled) {
            initContentsMenu();
        }
        if(searchEnabled) {
            initSearchProvider();
        }
    }

    /**
     * Without a throwable, the result code chooses the message, and any other code leaves it null.
     * With a throwable, its localized message is used or a generic text replaces it. The main
     * delegate gets the text; otherwise the download delegate gets a network failure.
     */
    public void bookinfoFailedToReadXml(ExecuteResultBundle bundle){
        String msg;
        if(bundle.getThrowable() == null) {
            switch (bundle.getResult()) {
                case BAD_INFO:
                    msg = "Sorry, the publication configuration file is Damaged or corrupt. Please contact the publisher for further information.";
                    break;
                case NET_FAIL:
                    msg = "Sorry, the publication could not be loaded due to a network error. Please ensure you have an active internet connection and try again.";
                    break;
                case BAD_URL:
                    msg = "Sorry, the publication could not be found on the publisher's website. Please contact the publisher for further information.";
                    break;
                default:
                    msg = null;
                    break;
            }
        }else{
            try {
                msg = bundle.getThrowable().getLocalizedMessage();
                if(msg == null) {
                    msg =  "Sorry, the configuration for this publication cannot be read. Please contact the publisher for further information.";
                }
            }catch(Exception e){
                Log.e(TAG, e.toString());
                msg = "Sorry, the configuration for this publication cannot be read. Please contact the publisher for further information.";
            }
        }

        final String alertMessage = msg;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
               downloadsInProgress.remove(localFilePath);
               if(getDelegate() != null) {
                   getDelegate().BookinfoFailedToReadXml(BookInfo.this, alertMessage);
               }else{
                   if(getDownloadDelegate() != null) {
                       getDownloadDelegate().bookInfoDownloadFailedNetwork(BookInfo.this);
                   }
               }
            }
        });
    }

    /**
     * The path is stored right away, so getPreloaderImagePath returns it even before the posted
     * callback runs.
     */
    public void preloaderIconDownloadedWithLocalPath(final String loadersPath){
        preloaderImagePath = loadersPath;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().BookinfoRetrievedPreloaderImageWithLocalPath(loadersPath, BookInfo.this);
                }
            }
        });
    }

    public String getPreloaderImagePath(){
        return preloaderImagePath;
    }

    public void backgroundImageDownloadedWithLocalPath(final String bgPath){
        backgroundImagePath = bgPath;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().bookinfoRetrievedBackgroundImageWithLocalPath(bgPath, BookInfo.this);
                }
            }
        });
    }

    /**
     * Becomes true only after template validation succeeds; it is never reset to false after that.
     */
    private boolean readytoview;
    /**
     * The template check runs from the main looper. On success the delegate is told first and
     * readytoview is set afterwards. On failure an error goes to the delegate and the flag stays
     * false.
     */
    public void flipbookHasBecomeReadyForShow(){
        // check that the magazine's domain is registered in the templates
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TemplateValidator.checkIsMagazineValid(bookinfoUrl, new TemplateValidator.TemplateValidatorCallback() {
                    @Override
                    public void success(boolean b) {
                        if(getDelegate() != null) {
                            getDelegate().BookinfoFinishedPreloadingPages(preCacheAmount, BookInfo.this);
                        }
                        readytoview = true;
                    }

                    @Override
                    public void fail() {
                        if(getDelegate() != null) {
                            getDelegate().BookinfoFailedToReadXml(BookInfo.this, "Unregistered domain. Please add this domain to your templates.");
                        }
                    }
                }, bookinfoVersion, issueId);


            }
        });

    }

    public boolean readyToView(){
        return readytoview;
    }

    public void pageWasDownloaded(final int position){

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().BookinfoFinishedDownloadingPage(position, BookInfo.this);
                }
            }
        });
    }

    /**
     * Checks for the marker written by saveFlipbookDownloadState; the directory lookup also
     * creates the directory if it is missing.
     */
    public static Boolean isFlipbookDownloaded(String url, Context context){
        String file = getFilesDirectoryForFlipbook(url, context);
        file += "download.state";
        File flagFile = new File(file);
        return flagFile.exists();
    }

    /**
     * Builds the same directory string as getFilesDirectoryForFlipbook but does not create it. It
     * matches only when localFilePath was built in that exact form. For example,
     * "…/book/files/data/bookinfo.json" hashes "…/book/".
     */
    public static Boolean isFlipbookDownloading(String url, Context context){
        String file = FlipbookUtils.getFlipbookFilesDir(context) + "/" + FlipbookUtils.md5( (url.contains("bookinfo.json") || url.contains("bookinfo.xml")) ? url.replace("files/data/bookinfo.json", "").replace("files/data/bookinfo.xml", "") : url) + "/";
        return downloadsInProgress.contains(file);
    }

    /**
     * The file's existence is the whole state; nothing is written into it.
     */
    private void saveFlipbookDownloadState(){
        String filepath = localFilePath + "download.state";
        File f = new File(filepath);
        if (!f.exists()) {
            try {
                boolean va = f.createNewFile();
                if(va) {
                    Log.i(TAG, "Saved download state file");
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to save download state file: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Only the files/data/bookinfo.json or .xml suffix is stripped before hashing. A bookinfo URL
     * and its bare base therefore map to the same directory, while an index.html form hashes
     * differently.
     */
    public static String getFilesDirectoryForFlipbook(String flipbookURL, Context context){
        String file = FlipbookUtils.getFlipbookFilesDir(context) + "/" + FlipbookUtils.md5( (flipbookURL.contains("bookinfo.json") || flipbookURL.contains("bookinfo.xml")) ? flipbookURL.replace("files/data/bookinfo.json", "").replace("files/data/bookinfo.xml", "") : flipbookURL) + "/";
        File dir = new File(file);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return file;
    }

    /**
     * Prefers the main delegate's context and falls back to the download delegate's; with neither
     * set this returns null.
     */
    public Context getContext(){
        if(getDelegate() != null) {
            return getDelegate().getBookContext(this);
        }else if(getDownloadDelegate() != null){
            return getDownloadDelegate().getContext();
        }
        return null;
    }

    public void setPresentationViewEnabled(boolean presentationViewEnabled) {
        this.presentationViewEnabled = presentationViewEnabled;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public void setPreCacheAmount(int preCacheAmount) {
        this.preCacheAmount = preCacheAmount;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public void setOrgPageWidth(int orgPageWidth) {
        this.orgPageWidth = orgPageWidth;
    }

    public void setOrgPageHeight(int orgPageHeight) {
        this.orgPageHeight = orgPageHeight;
    }

    public void setFeaturesEnabled(boolean featuresEnabled) {
        this.featuresEnabled = featuresEnabled;
    }

    public void setEnabledFeatures(ArrayList<Feature> enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public void setFeaturePanelBackgroundColor(int featurePanelBackgroundColor) {
        this.featurePanelBackgroundColor = featurePanelBackgroundColor;
    }

    public void setFeaturePanelIconColor(int featurePanelIconColor) {
        this.featurePanelIconColor = featurePanelIconColor;
    }

    /**
     * The posted callback sends the value passed in, since the parameter shadows the field inside
     * the runnable.
     */
    public void setPreLoaderColor(int preLoaderColor) {
        this.preLoaderColor = preLoaderColor;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().BookinfoRetrievedPreloaderTextColor(preLoaderColor, BookInfo.this);
                }
            }
        });
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(getDelegate() != null) {
                    getDelegate().BookinfoRetrievedBackgroundColor(backgroundColor, BookInfo.this);
                }
            }
        });
    }

    public void setSkinTheme(SkinTheme skinTheme) {
        this.skinTheme = skinTheme;
    }

    public void setPageShadowsEnabled(boolean pageShadowsEnabled) {
        this.pageShadowsEnabled = pageShadowsEnabled;
    }

    private void setSpineShadingEnabled(boolean spineShadingEnabled) {
        this.spineShadingEnabled = spineShadingEnabled;
    }

    /**
     * Any positive amount turns shading on, and zero or a negative amount turns it off.
     */
    public void setSpineShading(int spineShading) {
        this.spineShading = spineShading;
        setSpineShadingEnabled(spineShading > 0);
    }

    public void setGutterHeight(int gutterAmount) {
        this.gutterHeight = gutterAmount;
    }

    public void setContentsMenuEnabled(boolean contentsMenuEnabled) {
        this.contentsMenuEnabled = contentsMenuEnabled;
    }

    /**
     * The height is always set to 60, whether banners are being enabled or disabled.
     */
    public void setBannersEnabled(boolean bannersEnabled) {
        this.bannersEnabled = bannersEnabled;
        setBannerHeight(60);
    }

    private void setBannerHeight(int bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    /**
     * Enabling login marks the user as not authenticated, and disabling it marks them
     * authenticated. Call setUserAuthenticated afterwards to override this.
     */
    public void setUserLoginEnabled(boolean userLoginEnabled) {
        this.userLoginEnabled = userLoginEnabled;
        setUserAuthenticated(!userLoginEnabled);
    }

    public void setUserLoginPageNumber(int userLoginPageNumber) {
        this.userLoginPageNumber = userLoginPageNumber;
    }

    public void setUserLoginType(UserLoginType userLoginType) {
        this.userLoginType = userLoginType;
    }

    public void setUseLoginForgotEnabled(boolean useLoginForgotEnabled) {
        this.useLoginForgotEnabled = useLoginForgotEnabled;
    }

    public void setUserLoginForgotLink(String userLoginForgotLink) {
        this.userLoginForgotLink = userLoginForgotLink;
    }

    public void setUserLoginTimeoutSeconds(int userLoginTimeoutSeconds) {
        this.userLoginTimeoutSeconds = userLoginTimeoutSeconds;
    }

    public void setUserAuthenticated(boolean userAuthenticated) {
        this.userAuthenticated = userAuthenticated;
    }

    public void setPublicationLock(Boolean publicationLocked){
        this.publicationLocked = publicationLocked;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setBackgroundAudioOn(Boolean backgroundAudioOn) {
        this.backgroundAudioOn = backgroundAudioOn;
    }

    public void setBackgroundAudioTarget(String backgroundAudioTarget) {
        this.backgroundAudioTarget = backgroundAudioTarget;
    }

    public void setBackgroundAudioLocal(String backgroundAudioLocal) {
        this.backgroundAudioLocal = backgroundAudioLocal;
    }

    public void setBackgroundAudioPlaying(Boolean backgroundAudioPlaying) {
        this.isBackgroundAudioPlaying = backgroundAudioPlaying;
    }

    /**
     * The name is appended without a check, so a null introImagename yields a path ending in
     * "null".
     */
    public String getIntroImagePath(){
        return localFilePath + "files/" + introImagename;
    }

    public boolean isPresentationViewEnabled() {
        return presentationViewEnabled;
    }

    /**
     * An empty string stands in for null so callers can concatenate without checks.
     */
    public String getLocalFilesDirectory() {
        return (localFilePath != null) ? localFilePath : "";
    }

    public String getFlipbookFilesUrl() {
        return (flipbookFilesUrl != null) ? flipbookFilesUrl : "";
    }

    public String getBookinfoUrl() {
        return bookinfoUrl;
    }

    private String getCompanyId(){
        return companyId;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public int getNumPages() {
        return numPages;
    }

    public int getOrgPageWidth() {
        return orgPageWidth;
    }

    public int getOrgPageHeight() {
        return orgPageHeight;
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    public boolean isFeaturesEnabled() {
        return featuresEnabled;
    }

    public ArrayList<Feature> getEnabledFeatures() {
        return enabledFeatures;
    }

    public int getFeaturePanelBackgroundColor() {
        return featurePanelBackgroundColor;
    }

    public int getFeaturePanelIconColor() {
        return featurePanelIconColor;
    }

    public int getPreLoaderColor() {
        return preLoaderColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * DARK_THEME is the default when no theme has been set.
     */
    public SkinTheme getSkinTheme() {
        return (skinTheme != null) ? skinTheme : SkinTheme.DARK_THEME;
    }

    public boolean isContentsMenuEnabled() {
        return contentsMenuEnabled;
    }

    public ContentsMenu getContentsMenu() {
        return contentsMenu;
    }

    public boolean isBannersEnabled() {
        return bannersEnabled;
    }

    public boolean isUserLoginEnabled() {
        return userLoginEnabled;
    }

    public int getUserLoginPageNumber() {
        return userLoginPageNumber;
    }

    public UserLoginType getUserLoginType() {
        return userLoginType;
    }

    public boolean isUseLoginForgotEnabled() {
        return useLoginForgotEnabled;
    }

    public String getUserLoginForgotLink() {
        return userLoginForgotLink;
    }

    public int getUserLoginTimeoutSeconds() {
        return userLoginTimeoutSeconds;
    }

    public boolean isUserAuthenticated() {
        return userAuthenticated;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public SearchProvider getSearchProvider() {
        return searchProvider;
    }

    public boolean getBackgroundAudioOn() {
        return backgroundAudioOn;
    }

    public String getBackgroundAudioTarget() {
        return backgroundAudioTarget;
    }

    public String getBackgroundAudioLocal(){
        return backgroundAudioLocal;
    }

    public boolean isBackgroundAudioPlaying(){
        return isBackgroundAudioPlaying;
    }

    public int getPreCacheAmount() {
        // fixed amount; the stored preCacheAmount is not used here
        return 4;
    }

    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }

    /**
     * The match is exact and case sensitive, and a null argument throws NullPointerException from
     * the string switch.
     */
    public static boolean isHubType(String hubType){
        switch(hubType){
            case "fbook":
            case "twit":
            case "yout":
            case "article":
            case "slide":
            case "google":
            case "write":
            case "flickr":
            case "tmblr":
            case "rss":
            case "vimeo":
            case "email":
                return true;
            default:
                return false;
        }
    }
}
