package com.evrelio.pearson.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrelio.pearson.R;
import com.evrelio.pearson.adapters.SidePanelHubsAdapter;
import com.evrelio.pearson.adapters.SidePanelPreviewAppsAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.CellStyle;
import com.evrelio.pearson.content.CustomStyleManager;
import com.evrelio.pearson.content.LoadedApp;
import com.evrelio.pearson.content.NavigationStyle;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.SidePanelPreviewAppListItem;
import com.evrelio.pearson.content.TableStyle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.controllers.AdController;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.FragmentsController;
import com.evrelio.pearson.controllers.LoadingController;
import com.evrelio.pearson.controllers.NotificationsController;
import com.evrelio.pearson.controllers.ParentAppController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.evrelio.pearson.helpers.Installation;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.DisableableSlidingPaneLayout;
import com.evrelio.pearson.views.LoadingScreenView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main activity of the app
 * - handles navigation
 */
public class BaseActivity extends FragmentActivity implements LoadingScreenView.LoadingScreenViewDelegate {
    private static final String TAG = "BaseActivity";
    public static final String ACTIVE_NOTIFICATION = "ACTIVE_NOTIFICATION";
    public static final NotificationsController notificationsController = new NotificationsController();

    public Handler handler = new Handler();
    public DisableableSlidingPaneLayout sidePanel; //side panel in sliding side panel layout object
    public RelativeLayout bkLayout; //base view layout

    public FragmentsController fragmentsController;

    public boolean isShowingWebView = false; //determine if currently showing web view or not

    //hubs side panel related components
    private ListView listView, lDrawer;
    private RelativeLayout hubsCatPanel;
    private RelativeLayout templatedMenuPanel;
    private RelativeLayout parentTemplatedMenuPanel;
    private RelativeLayout noInternetWarning;
    public FrameLayout fragmentContent;
    private RelativeLayout sidePanelMenu;
    private View webViewPanel;
    private SimpleDraweeView sidePanelBackgroundImage;
    private LoadingScreenView loadingScreen;

    public SidePanelHubsAdapter sidePanelHubsAdapter;
    public SidePanelPreviewAppsAdapter sidePanelPreviewAppsAdapter; //can view apps menu

    public final int checkInterval = 500;
    public final int checksMax = 30;

    private Handler backgroundHandler;
    private Handler homeHandler;
    private int backgroundCount = 0;
    private int homeCount = 0;

    public Runnable onBackPressed;
    //listens out for network connection changed
    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectionChange(); //do direct update
        }
    };

    private boolean waitingForBackPress;
    LocalBroadcastManager bManager;

    //polls until the locally stored side panel header image exists, up to checksMax times
    private final Runnable homeChecker = new Runnable() {
        // This is bounded polling: with checksMax=30 and checkInterval=500 ms, the checks give up
        // after about 29 attempts, roughly 14.5 s. It also stops once homeHandler is null.
        @Override
        public void run() {
            homeCount++;
            // homeCount is never reset, so after the limit is reached, later polls stop on their
            // first check.
            if (homeCount < checksMax) {
                PreviewApp preview = PreviewApp.getInstance();
                if (preview.getSPHImageLCL() != null && !preview.getSPHImageLCL().equalsIgnoreCase("")
                        && new File(preview.getSPHImageLCL()).exists()) {
                    Uri.parse(preview.getSPHImageLCL());
                    if (homeHandler != null) {
                        homeHandler.removeCallbacks(BaseActivity.this.homeChecker);
                    }
                    homeHandler = null;
                    return;
                }
                if (homeHandler != null) {
                    homeHandler.postDelayed(BaseActivity.this.homeChecker, checkInterval);
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG,"onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        //get orientation details etc and apply
        parseConfiguration(newConfig);
        //inform fragments
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("orientationChanged"));

        //refresh (reload) lists, if app is active and lists are displayed
        if (AppDetails.hubsCategoriesViewFragment !=null && AppDetails.hubsCategoriesViewFragment.isAdded() && AppDetails.hubsCategoriesViewFragment.isVisible()) {
            if (AppDetails.hubsCategoriesViewFragment.categoriesRecyclerViewAdapter != null) {
                AppDetails.hubsCategoriesViewFragment.categoriesRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
        //single hub screen
        if (AppDetails.hubsSingleCategoryViewFragment != null && AppDetails.hubsSingleCategoryViewFragment.isAdded() && AppDetails.hubsSingleCategoryViewFragment.isVisible()) {
            if (AppDetails.hubsSingleCategoryViewFragment.singleCategoryRecyclerViewAdapter != null) {
                AppDetails.hubsSingleCategoryViewFragment.singleCategoryRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
        //home screen fragment
        if (AppDetails.homeScreenFragment != null && AppDetails.homeScreenFragment.isAdded() && AppDetails.homeScreenFragment.isVisible()) {
                AppDetails.homeScreenFragment.updateBackground();
                if (AppDetails.homeScreenFragment.pager != null) {
                    Pair<Integer,Integer> screendimens = Utils.getScreenResolution(this);
                    AppDetails.homeScreenFragment.fitItemsPerPage(screendimens.first);
                }
        }
        //parent app fragment
        if (AppDetails.parentAppFragment != null && AppDetails.parentAppFragment.isAdded() && AppDetails.parentAppFragment.isVisible()) {
                AppDetails.parentAppFragment.updateBackground();

        }
        //video fragment
        if (AppDetails.hubsVideoFragment != null && AppDetails.hubsVideoFragment.isAdded() && AppDetails.hubsVideoFragment.isVisible()) {
            AppDetails.hubsVideoFragment.updateVideoLayout();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system clears immersive flags when focus is lost, for example when a dialog
            // appears, so they are reapplied each time focus returns.
            enableImmersiveMode();
        }
    }

    private void enableImmersiveMode() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // 19 is KITKAT, the first API level with SYSTEM_UI_FLAG_IMMERSIVE_STICKY. Older devices
        // keep only the fullscreen window flag.
        if (currentapiVersion >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //remove notification bar, make immersive fullscreen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        enableImmersiveMode();

        AppDetails.baseActivity = this;
        //setup fragments controller
        fragmentsController = new FragmentsController();
        //apply screen resolution configuration
        parseConfiguration(this.getResources().getConfiguration());
        //set cache
        configureCaches();
        //detect device type
        generateUserAgentInfo();
        //generate uuid
        getUUID();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        waitingForBackPress = false;

        //set overall default styles
        AppDetails.styleManager = new CustomStyleManager();
        NavigationStyle navStyle = new NavigationStyle();
        navStyle.setNavType("NO_HOME_SCREEN");
        CellStyle cellStyle = new CellStyle();
        cellStyle.setCellType("print");
        TableStyle tableStyle = new TableStyle();
        // isTablet is set by generateUserAgentInfo, which runs above. Moving this block before
        // that call would read the stale default.
        if (AppDetails.isTablet) {
            tableStyle.setTableType("mosaic");
        } else {
            tableStyle.setTableType("manuscript");
        }
        
        AppDetails.styleManager.navigationStyles.add(navStyle);
        AppDetails.styleManager.setCurrentNavStyle(navStyle);

        //setup side menu array adapter
        sidePanelHubsAdapter = new SidePanelHubsAdapter(this);

        //set base activity view
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.base_activity);
        loadingScreen = (LoadingScreenView)findViewById(R.id.loading_screen_layout);

        noInternetWarning = (RelativeLayout) findViewById(R.id.noInternetWarning);
        parentTemplatedMenuPanel = (RelativeLayout)findViewById(R.id.parent_templated_menu_layout);
        templatedMenuPanel = (RelativeLayout)findViewById(R.id.templated_menu_layout);
        configurePanels();
        configureSidePanelHubsItems();

        //restore settings (if applicable)
        restoreAppData();
        //check if this was run from a notification or link intent
        if (!parseIntent(getIntent())) {
            //not launched from intent, just simply open saved app
            Log.w(TAG, "No action intent, simply load last opened app");
            restoreApp(false);
        }

        //re-enable immersive mode once the keyboard is hidden
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "ONGLOBALLAYOUT");
                Rect r = new Rect();
                activityRootView.getRootView().getWindowVisibleDisplayFrame(r);
                int heightDiff = activityRootView.getRootView().getBottom() - r.bottom;
                DisplayMetrics dm = activityRootView.getRootView().getResources().getDisplayMetrics();
                // A visible frame shorter than the root by more than 100dp is taken as the soft
                // keyboard being shown. For example, at density 2.0 the threshold is 200 px.
                // Immersive mode is reapplied only when the keyboard is hidden, so it does not
                // fight the IME.
                if (heightDiff <= 100 * dm.density) {
                    // Keyboard is hidden, reset immersive mode
                    BaseActivity.this.enableImmersiveMode();
                }
            }
        });

        if (AppDetails.trackingOn) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
        }

        //show floating menu in preview
        if (AppDetails.isAppPreview()) {
            ((LinearLayout)findViewById(R.id.floatingMenuContainer)).setVisibility(View.VISIBLE);
        }
        //set floating back stack listener
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intent = new IntentFilter();
        intent.addAction(ACTIVE_NOTIFICATION);
        bManager.registerReceiver(bReceiver, intent);
    }

    /**
     * Restores last loaded apps at start of application in preview mode
     */
    private void restoreAppData() {
        Log.d(TAG, "restoreAppData");
        //get save loaded apps
        if (AppDetails.isAppPreview()) {
            AppDetails.loadingController.restoreCachedLoadedApps();
        }
    }

    /**
     * Kick application to load its most recently opened app
     *
     * @param fresh in preview mode, if the last cached app should be reopened instead of showing the app form
     */
    public void restoreApp(boolean fresh) {
        Log.d(TAG, "restoreApp");
        restoreSettings();
        fragmentsController.removeAllFragments();
        //check if app preview or wap app is being read
        if (AppDetails.isAppPreview()) {
            showAppsChooser();
            if (fresh) {
                //get cached values for most recently opened app
                String lastOpenedPin = CacheController.getCachedPin();
                String lastOpenedAPIKey = CacheController.getCachedAPIKey();
                // A pin of length zero, or the "EMPTY" API key, falls back to the form. A null
                // returned by the cache call would throw here.
                if (lastOpenedPin.length() <= 0 || "EMPTY".equals(lastOpenedAPIKey)) {
                    //didnt find saved cached pin or api key
                    showAppFormFragment(false); //so show form for user to enter details
                } else {
                    AppDetails.loadedApiKey = lastOpenedAPIKey;
                    String mappedLayoutFile = CacheController.getCachedFile("3EVRELIO_APP_TEMPLATE_MAPPING_FILE");
                    String layoutFile = CacheController.getCachedFile("3EVRELIO_APP_TEMPLATE");
                    //if a layout file was saved, pass it along with its mapping file
                    if(layoutFile.length() > 0){
                        PreviewAppController.loadParentApp(lastOpenedPin, false ,layoutFile,mappedLayoutFile);
                    } else {
                        PreviewAppController.loadParentApp(lastOpenedPin, false );
                    }
                }
            } else {
                showAppFormFragment(false); //user can type in new pin
            }
        } else {
            //standalone app read saved value
            Log.d(TAG, "Load app");
            String standaloneAppPin = "4445";
            boolean parentAppFound = PreviewAppController.loadParentApp(standaloneAppPin, false);
            // If a standalone build cannot load its built-in app, the activity closes.
            if (!parentAppFound){
                Log.w(TAG, "Error loading app");
                finish();
            }
        }

    }

    /**
     * Immediately restore any toggled settings
     */
    private void restoreSettings() {
        AppDetails.articleCacheEnabled = CacheController.getCachedArticleCacheSetting();
        AppDetails.imageCacheEnabled = CacheController.getCachedImageCacheSetting();
        AppDetails.imageQuality = CacheController.getCachedImageQualitySetting();
    }

    /**
     * Opens the loaded app at the given position
     *
     * @param cardPosition - position of the loaded app clicked on
     * @param fresh - passed on to the app loader
     */
    public void openApp(int cardPosition, boolean fresh) {
        Log.d(TAG, "openApp: "+cardPosition);
        openAppWithPin(AppDetails.loadingController.getAppPinForPositionClicked(cardPosition), fresh);
    }

    public void openAppWithPin(String appPin, boolean fresh) {
        fragmentsController.removeAllFragments();
        PreviewAppController.loadParentApp(appPin, fresh);
        
        if (AppDetails.trackingOn) {
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, appPin);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

    }

    /**
     * Checks current configuration and applies the relevant variables
     * @param newConfig - new configuration details
     */
    private void parseConfiguration(Configuration newConfig) {
        Log.d(TAG, "parseConfiguration");
        AppDetails.landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        Pair<Integer,Integer> intPair = Utils.getScreenResolution(this);
        int candidateWidth = intPair.first;
        int candidateHeight = intPair.second;

        if (AppDetails.landscape) {
            // The height is the screen width, if the height is greater, use that instead
            if (candidateHeight > candidateWidth) {
                candidateWidth = candidateHeight;
            }
        }

        AppDetails.screenWidth = candidateWidth;
    }

    private boolean parseIntent(Intent intent) {
        Log.d(TAG,"parseIntent");
        // The "done" extra is set once a notification action has been handled. Without this check,
        // a redelivered intent would replay the same action.
        if (intent.hasExtra("action") && !intent.hasExtra("done")) {
            return openPushNotification(intent);
        } else {
            // Dynamic link resolution is asynchronous, so this branch always returns false.
            // onCreate will therefore also call restoreApp(false) before the link's action runs.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }
                            if (deepLink != null) {
                                Log.d(TAG, "dyn link success: " + deepLink);
                                //path segments are read as keyword/value pairs
                                List<String> pathSegments = deepLink.getPathSegments();
                                String app=null, childApp=null, section=null, article=null, page=null;
                                // Path segments are read as keyword/value pairs starting at index
                                // 1, so segment 0 is skipped. The bound size-1 keeps i+1 in range,
                                // and a trailing keyword with no value is dropped. For example,
                                // with the segments [x, app, 12, page, 3], this sets app=12 and
                                // page=3.
                                for(int i = 1; i<pathSegments.size()-1; i+=2){
                                    String keyword = pathSegments.get(i);
                                    String value = pathSegments.get(i+1);
                                    if ("app".equalsIgnoreCase(keyword)){
                                        app = value;
                                    } else if ("childApp".equalsIgnoreCase(keyword)){
                                        childApp = value;
                                    } else if ("section".equalsIgnoreCase(keyword)){
                                        section = value;
                                    } else if ("article".equalsIgnoreCase(keyword)){
                                        article = value;
                                    } else if ("page".equalsIgnoreCase(keyword)) {
                                        page = value;
                                    }
                                    Log.d(TAG, "Deep link data: " + pathSegments.get(i) + "=" + pathSegments.get(i+1));
                                }
                                // The most specific key present decides the type: page beats
                                // article, article beats section, and section beats childApp. With
                                // no key at all the type stays "app", even when app itself is
                                // null.
                                String type="app";
                                if (page!=null){
                                    type="page";
                                } else if (article!=null){
                                    type="article";
                                } else if (section!=null) {
                                    type="section";
                                } else if (childApp!=null){
                                    type="child";
                                }
                                notificationsController.loadAction(type, app, childApp, section, article, page, null);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "getDynamicLink:onFailure", e);
                        }
                    });
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    /**
     * goes back to parent app
     *
     * @param view - view invoking this action
     */
    public void goBackToParent(View view) {
        Log.d(TAG, "goBackToParent");
        //remove child interface and reset for next time
        fragmentsController.removeVideoView();
        fragmentsController.removeArticleViewer();
        fragmentsController.removeHubsSingleCategoryViewer();
        fragmentsController.removeHubsCategoriesViewFragment();
        fragmentsController.removeHomeScreenFragment();
        fragmentsController.removeTemplatedArticleReader();
        fragmentsController.removeTemplatedSingleCategoryViewer();
        fragmentsController.removeTemplatedHomeScreenFragment();
        fragmentsController.removeTemplatedParentAppFragment();
        fragmentsController.removeParentAppFragment();

        //show parent app
        ParentAppController.showParentApp();
        if (AppDetails.isAppPreview()) {
            setSidePanelEnabled(true); //hubs side panel enabled
        }
        showAppsChooser();
    }

    /**
     * get UUID of installation and store in appdetails
     */
    private void getUUID() {
        Log.d(TAG, "getUUID");
        AppDetails.uuid = new Installation().toString();
        Log.d(TAG, "UUID: "+AppDetails.uuid);
    }

    @Override protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        if (loadingScreen != null && loadingScreen.getVisibility()==View.VISIBLE){
            // If the activity stops while loading, the fragments are flagged as in error, and
            // onResume then restores the app. An article opened within the last second is exempt
            // from this.
            if (AppDetails.openArticleTimestamp < System.currentTimeMillis()-1000){
                AppDetails.fragmentsError = true;
            }

            loadingScreen.endLoading(true);
        }


        if (AppDetails.trackingOn && Utils.isApplicationSentToBackground(AppDetails.appContext)){
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("app_closed", null);
        }
    }

    @Override
    protected void onDestroy() {
        // bReceiver is registered at the end of onCreate. If onCreate leaves early, this call
        // would throw.
        bManager.unregisterReceiver(bReceiver);
        super.onDestroy();
    }

    @Override protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Registration is paired with onResume. Unregistering a receiver that was never registered
        // throws, so these two calls must stay balanced.
        updateConnectionChangeListener(false);
    }

    @Override protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        updateConnectionChangeListener(true);
        // The flag is cleared before restoreApp, so a restore that fails and stops again does not
        // loop on this path unless it is re-flagged.
        if(AppDetails.fragmentsError){
            AppDetails.fragmentsError = false;

            Log.d(TAG, "restoring app due to fragments error");
            restoreApp(false);
        }
    }

    /**
     * Will update visibility of no internet warning at top of screen when connection state changes
     */
    private void onConnectionChange() {
        if (Utils.isNetworkAvailable(AppDetails.appContext)) {
            //hide warning
            noInternetWarning.setVisibility(View.GONE);
        } else {
            noInternetWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds listener for connectivity change if parameter is true, else removes it
     *
     * @param registerListener - if listener should be registered or unregistered
     */
    private void updateConnectionChangeListener(boolean registerListener) {
        if (registerListener) {
            // The warning is refreshed at once so it is correct before the first connectivity
            // broadcast arrives.
            onConnectionChange(); //update at least once
            //register listener to connectivity changed event
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectionChangeReceiver, intentFilter);
        } else {
            unregisterReceiver(connectionChangeReceiver); //remove receiver
        }
    }

    @Override protected void onResumeFragments() {
        Log.d(TAG, "onResumeFragments");
        super.onResumeFragments();
    }

    private void handlePoweredBy() {
        Log.d(TAG, "handlePoweredBy");
    }

    /**
     * Method that checks type of device hi res or standard
     * and kicks a preference to tell other functions how they should cope with images etc
     */
    private void generateUserAgentInfo() {
        Log.d(TAG, "generateUserAgentInfo");
        // Attempt to read the device's detail
        WebView wv = new WebView(this);
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setDatabasePath(wv.getContext().getFilesDir().getPath() + "/data/");
        wv.getSettings().setDomStorageEnabled(true);
        String userAgent = wv.getSettings().getUserAgentString().toLowerCase(Locale.US);

        Log.i("Device User Agent", userAgent);
        //check if hi res device or not etc and update appdetails
        AppDetails.is10inch = isTenInch();
        // Any user agent that is not "mobile without tablet" counts as a tablet, including one
        // that contains neither word.
        AppDetails.isTablet = (userAgent.contains("mobile") && !userAgent.contains("tablet")) == false;
        // indexOf > 0 misses a match at index 0, but a user agent string does not begin with this
        // text in practice.
        AppDetails.is7inchTablet = (userAgent.indexOf("nexus 7") > 0);
        // These substrings force the Kindle and tablet flags. They override the results from the
        // user agent checks above.
        if (userAgent.contains("kfjwa")
                || userAgent.contains("kfjwi")
                || userAgent.contains("kftt")) {

            AppDetails.is7inchTablet = true;
            AppDetails.isKindle = true;
            AppDetails.isTablet = true;
        }
    }

    /**
     * Prepares loading screen for content for each reload
     */
    public void showLoadingScreen(Boolean isParentMode) {
        Log.d(TAG, "showLoadingScreen");
        if (loadingScreen != null) {
            handlePoweredBy();
            loadingScreen.reset();
            loadingScreen.setAlpha(1);
            loadingScreen.setParentMode(isParentMode);
            loadingScreen.setVisibility(View.VISIBLE);
            loadingScreen.startLoadingWithDelegate(this, "Loading Content");
        } else {
            Log.w(TAG, "Loading screen failed as it was null");
        }
    }

    /**
     * Ends loading on the loading screen
     *
     * @param animated - unused
     */
    public void hideLoadingScreen(Boolean animated) {
        Log.d(TAG, "hideLoadingScreen");

        if (loadingScreen != null) {
            loadingScreen.endLoading(false);
        }
    }

    /**
     * Hides the loading screen, fading it out if animated
     */
    @Override
    public void loadingScreenProgressEnded(final LoadingScreenView view, Boolean animated) {
        Log.d(TAG, "loadingScreenProgressEnded");

        // This guard stops a second end call from starting an overlapping fade. The flag is
        // cleared on both end and cancel so a later load can fade again.
        if (view.endAnimationBeingPerformed == true) {
            return;		//dont do fade out if there's one currently occuring (stops double calling)
        }

        if (animated) {
            view.endAnimationBeingPerformed = true;	//gets unset by on-end fade handler
            Log.d(TAG, "Loading Screen: Progress ended, time to fade out");
            //start animation (which gets removed on complete)
            ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(view, "alpha", 0f);
            fadeAnimation.setDuration(500);
            fadeAnimation.setInterpolator(new DecelerateInterpolator());
            fadeAnimation.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    Log.d(TAG, "Loading Screen: fade out start");
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    view.setVisibility(View.GONE);
                    Log.d(TAG, "Loading Screen: fade out ended");
                    view.endAnimationBeingPerformed = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setVisibility(View.GONE);
                    Log.d(TAG, "Loading Screen: fade out canceled");
                    view.endAnimationBeingPerformed = false;
                }
            });
            fadeAnimation.start();
        } else {
            view.setVisibility(View.GONE);
            view.endAnimationBeingPerformed = false;
        }
    }

    @Override
    public void loadingScreenProgressLongLoadStarted(LoadingScreenView view) {
        Log.d(TAG, "loadingScreenProgressLongLoadStarted");
    }

    /**
     * Opens the vendor website
     */
    private void phoneHome() {
        Log.d(TAG, "phoneHome");
        Utils.openInChromeCustomTab("https://www.vendor.example/?utm_source=vendor-logo&utm_medium=referral&utm_campaign=app");
    }

    /**
     * Initialise ad controller and load ads from source
     */
    private void initialiseAds() {
        Log.d(TAG, "initialiseAds");
        //initialise ad controller
        AdController.getInstance().loadAdsFromSource();
    }

    /**
     * Method that tries to detect if it is showing on a 10 inch hi res display
     *
     * @return
     */
    private Boolean isTenInch() {
        Log.d(TAG, "Checking if isTenInch");
        //check width to work out if 10inch
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels >= 2560) {
            //If is 2560 this is 10" device
            return true;
        } else {
            //not 10" device
            return false;
        }
    }

    /**
     * Handles back press event,
     * - if a back press listener is set, execute it
     * - if fragments exists in history, fallback to poping backstack
     * - if we're at top level of backstack check if user has pressed back before (within timed limit) and if so finish the activity else tell user to hit again to close the app
     */
    @Override public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (onBackPressed != null) {
            Log.d(TAG, "onBackPressed: executing listener");
            onBackPressed.run(); //notify fragments
        } else {
            Log.d(TAG, "onBackPressed: no listener, ordinary fragment removing logics");
            //---- NO LISTENER ATTACHED, MUST BE FRAGMENT STACK SO FALLBACK ON TOP BACK STACK HANDLING
            FragmentManager manager = getSupportFragmentManager();
            //try to remove current fragment back stack entry
            int entries = manager.getBackStackEntryCount();
            // At one or zero back stack entries, the stack is not popped. Instead, the
            // double-press-to-exit logic runs.
            if (entries > 1) {
                for (int j = 0; j < entries; j++) {
                    String backStackEntryName = manager.getBackStackEntryAt(j).getName();
                    Log.d(TAG, "DEBUG: " + backStackEntryName);

                    // This matches only the entry second from the top, which becomes the top once
                    // the pop below runs. The fragment is refreshed before the pop takes place.
                    if (j == entries - 1 - 1) {
                        //this is second from top fragment i.e. if going back this will be top next
                        Log.w(TAG, "Forcing parentAppFragment.doOnResume()");
                        if (backStackEntryName != null && backStackEntryName.equalsIgnoreCase("parentAppFragment")) {
                            if (AppDetails.parentAppFragment !=null){
                                AppDetails.parentAppFragment.doOnResume();
                            }
                        }
                        if (backStackEntryName != null && backStackEntryName.equalsIgnoreCase("templated_parentAppFragment")) {
                            restoreTemplatedParentSidePanel();
                        }
                    }
                }

                getSupportFragmentManager().popBackStackImmediate();

                //lets check if new top fragment has set orientation override and set this if it has
                applyOrientationGoingBack();
            } else {
                //check if this is second back push within 2 seconds
                if (!waitingForBackPress) {
                    //user is first back button attempt
                    waitingForBackPress = true;
                    Toast toast = Toast.makeText(this, R.string.backClosePrompt, Toast.LENGTH_SHORT);
                    resetBackPressAfterDuration(2); //wait 2s
                    toast.show();
                } else {
                    //user is second back button attempt, close app
                    finish();
                }
            }
        }
    }

    /**
     * call to have backpress attempts nullifed after given time
     *
     * @param seconds seconds to wait for other backpress attempt before stopping the close
     */
    private void resetBackPressAfterDuration(final int seconds) {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                waitingForBackPress = false;
            }
        }, seconds * 1000);
    }

    /**
     * Applies allowable orientations for fragment if needed from fragment of top backstack fragment or if null, to allow it to be free to be changed
     */
    private void applyOrientationGoingBack() {
        Log.d(TAG, "applyOrientationGoingBack");
        try {
            int stackSize = getSupportFragmentManager().getBackStackEntryCount();
            // This runs after the pop, so the top entry is the fragment now showing. An empty
            // stack makes index -1, and that exception is caught below.
            String topFragmentName = getSupportFragmentManager().getBackStackEntryAt(stackSize - 1).getName(); //get name from top of the backstack (fragment about to appear)
            Log.d(TAG, "top fragment: " + topFragmentName);
            // The lookup assumes each back stack entry name is also its fragment tag. If no
            // fragment has that tag, the null fragment throws, and the catch below handles it.
            Fragment topFragment = (Fragment) getSupportFragmentManager().findFragmentByTag(topFragmentName);
            ViewGroup fragView = (ViewGroup) topFragment.getView();
            String supportedOrientations = (String) Utils.getSubViewTag(fragView, R.id.tag_id_supported_orientations);
            Utils.setOrientations(supportedOrientations, this);
        } catch (Exception e) {
            Log.e(TAG, "Error applying orientation");
            e.printStackTrace();
        }
    }

    /**
     * Configure memory cache that will reside and store the apps data throughout the app life
     */
    private void configureCaches() {
        Log.d(TAG, "configureCaches");
        // The caches are static on AppDetails, so they are created only once per process and
        // survive activity recreation. 30 and 10 are maximum entry counts, not sizes.
        if (AppDetails.cache == null) {
            //limit number of items in cache to 30
            AppDetails.cache = new LruCache<>(30);
            AppDetails.fontCache = new LruCache<>(10);
        }
    }

    /**
     * Set text colors of side panel components
     */
    public void setPanelTextColor() {
        Log.d(TAG, "setPanelTextColor");
        PreviewApp preview = PreviewApp.getInstance();
        try {
            if (preview.getSPTextColor() != null) {
                int selectedTextColor = Color.parseColor(preview.getSPTextColor());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Takes hub fields from preview app ad configures side panel gui with them
     * to display said data
     */
    public void configureSidePanelHubsItems() {
        Log.d(TAG, "configureSidePanelHubsItems");
        if (sidePanelBackgroundImage == null) {
            sidePanelBackgroundImage = (SimpleDraweeView) findViewById(R.id.sp_backgroundImage);
        }

        PreviewApp preview = PreviewApp.getInstance();
        String color = "";

        //set div line color of listview in navigation side panel
        if (preview.getSPDivColor() == null) {
            color = "";
        } else {
            color = preview.getSPDivColor();
        }
        if (color.contentEquals("")) {
            int divPan = Color.parseColor("#141516");
        } else {
            int divPan = Color.parseColor(color);
        }


        //Set bkg color and opacity
        if(preview.getSPBkgdColor() != null && !preview.getSPBkgdColor().equalsIgnoreCase("")){
            double alpha = preview.getSPBkgOpacity();
            String bkgdSPColor = preview.getSPBkgdColor();
            String colorWithAlpha = Utils.addAlpha(bkgdSPColor, alpha);
            sidePanelMenu.setBackgroundColor(Color.parseColor(colorWithAlpha));
        }    


        //set background to image
        if(preview.getSPBkgImageURL() != null && !preview.getSPBkgImageURL().equalsIgnoreCase("")) {
            sidePanelBackgroundImage.setImageURI(preview.getSPBkgImageURL());
        } else {
            sidePanelBackgroundImage.setImageURI((String)null);
        }

        //set side panels
        listView = (ListView) findViewById(R.id.left_drawer);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setAdapter(sidePanelHubsAdapter);
        //set other text items colors
        setPanelTextColor();
    }

    /**
     * Main method for configuring side panel, called by code to make side panel ready to operate on
     */
    private void configurePanels() {
        Log.d(TAG, "configurePanels");
        if (sidePanelBackgroundImage == null) {
            sidePanelBackgroundImage = (SimpleDraweeView) findViewById(R.id.sp_backgroundImage);
        }

        //setup side panel buttons
        hubsCatPanel = (RelativeLayout) findViewById(R.id.hub_cat_layout);
        hubsCatPanel.setVisibility(View.VISIBLE);

        parentTemplatedMenuPanel.setVisibility(View.GONE);
        templatedMenuPanel.setVisibility(View.GONE);

        //tap home listener, not attached to any view
        View.OnClickListener tapHome = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "onClick refreshButton");
                if(AppDetails.isChildApp()){
                    String appId = PreviewApp.getInstance().getPrvId();
                    notificationsController.setChildToOpen(appId);
                }
                restoreApp(true);
            }
        };


        //fetch reference to fragment container and webviewpanel initially invisible
        fragmentContent = (FrameLayout) findViewById(R.id.fragmentContent);
        webViewPanel = findViewById(R.id.webViewPanel);

        //get reference to the menu container
        sidePanelMenu = (RelativeLayout) findViewById(R.id.menuPanel);

        //refer to sliding pane layout component
        sidePanel = (DisableableSlidingPaneLayout) findViewById(R.id.slidingPaneLayout);
        sidePanel.setCoveredFadeColor(Color.TRANSPARENT); //no fade color on side panel
        sidePanel.setSliderFadeColor(Color.TRANSPARENT); //no fade color on side panel

        //set side panel listeners
        sidePanel.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override public void onPanelSlide(View view, float i) {
            }

            @Override public void onPanelOpened(View view) {
                if (view == null) {
                    return;
                }
                view.setOnTouchListener(null); //disable touch listening
            }

            @Override public void onPanelClosed(View view) {
                if (view == null) {
                    return;
                }
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true; //consume touch event and dont action it.
                    }
                });
            }
        });

        //if web view is visible on load, make it
        if (isShowingWebView) {
            webViewPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets background color of panel
     *
     * @param hexCode - hex code of color to set
     */
    public void setBackgroundColor(String hexCode) {
        Log.d(TAG, "setBackgroundColor");
        if (sidePanelBackgroundImage == null) {
            sidePanelBackgroundImage = (SimpleDraweeView) findViewById(R.id.sp_backgroundImage);
        }
        try {
            int color = Color.parseColor(hexCode);
            sidePanelBackgroundImage.setBackgroundColor(color);
        } catch (Exception ex) {
            //error parsing color
            Log.e(TAG, "Setting color to background causes error");
        }
        PreviewApp preview = PreviewApp.getInstance();
        // The image is cleared only when no background image URL is configured, so a set image
        // stays over the new color.
        if (preview.getSPBkgImageURL() == null || preview.getSPBkgImageURL().contentEquals("")) {
            //remove image resource, else this is no image so stays blank
            try {
                sidePanelBackgroundImage.setImageURI((String)null);
            } catch (Exception ex) {
                Log.e(TAG, "Removing background causes error: "+ex);
            }
        }
    }

    /**
     * If necessary sets divider line between menu items and the color of it
     *
     * @param hexCode - color to set it
     */
    public void setDividerColor(String hexCode) {
        if (lDrawer == null) {
            lDrawer = (ListView) findViewById(R.id.left_drawer);
        }
        // An empty code keeps the current divider drawable, but the height is still forced to 1
        // px. A null code throws.
        if (!hexCode.contentEquals("")) {
            lDrawer.setDivider(new ColorDrawable(Color.parseColor(hexCode)));
        }
        lDrawer.setDividerHeight(1); //height 1 px
    }

    /**
     * Sets the base view layout background to a flat colour
     *
     * @param colour - colour to set clear to (pass in colour type)
     */
    public void clearBackgroundToColor(int colour) {
        Log.d(TAG, "clearBackgroundToColor");
        if (bkLayout == null) {
            bkLayout = (RelativeLayout) findViewById(R.id.baseViewLayout);
        }
        // clear background
        if (bkLayout != null) {
            bkLayout.setBackgroundColor(colour);
        }
    }

    /**
     * Generate a list of the apps loaded into the preview app
     *
     * @return an arraylist of items to show in side nenu, with titles of loaded apps
     */
    private ArrayList<SidePanelPreviewAppListItem> getSidePanelPreviewApps() {
        Log.d(TAG,"getSidePanelPreviewApps");
        ArrayList<SidePanelPreviewAppListItem> output = new ArrayList<SidePanelPreviewAppListItem>();
        //get each loaded app
        for (int i = 0; i < AppDetails.loadingController.getAllLoadedAppsCount(); i++) {
            LoadedApp app = AppDetails.loadingController.getLoadedApp(i);
            if (app == null) {
                Log.w(TAG, "Cannot read app from loaded apps list for index: " + i);
            } else {
                //add app and its details to the output array
                SidePanelPreviewAppListItem item = new SidePanelPreviewAppListItem(app.getName(), (int) i);
                output.add(item);
            }
        }
        return output;
    }

    /**
     * Shows the menu panel that shows the categories of hubs loaded
     */
    public void showCategorySidePanel() {
        Log.d(TAG, "showCategorySidePanel");
        hubsCatPanel.setVisibility(View.VISIBLE);
        parentTemplatedMenuPanel.setVisibility(View.GONE);
        templatedMenuPanel.setVisibility(View.GONE);
    }
    
    /**
    * Shows the parent templated menu panel
    */
    public void restoreTemplatedParentSidePanel() {
        //reset menupanel
        templatedMenuPanel.setVisibility(View.GONE);
        parentTemplatedMenuPanel.setVisibility(View.VISIBLE);

        // Changing the layout params width takes effect only on the next layout pass. No
        // requestLayout is issued here.
        sidePanelMenu.getLayoutParams().width = AppDetails.parentSidePanelWidth;
        setSidePanelEnabled(AppDetails.isSidepanelEnabledInParent);
    }

    /**
     * Shows side panel based on passed view and width
     */
    public void showTemplatedSidePanel(View templatedView, int panelWidth, boolean fromParent) {
        if (hubsCatPanel!=null){
            hubsCatPanel.setVisibility(View.GONE);
        }
        if (fromParent) {
            templatedMenuPanel.setVisibility(View.GONE);
            parentTemplatedMenuPanel.setVisibility(View.VISIBLE);
            parentTemplatedMenuPanel.removeAllViews();
            parentTemplatedMenuPanel.addView(templatedView);
        } else {
            parentTemplatedMenuPanel.setVisibility(View.GONE);
            // The panel is looked up again before use, while the parent branch uses the reference
            // cached in onCreate.
            templatedMenuPanel = (RelativeLayout) findViewById(R.id.templated_menu_layout);
            templatedMenuPanel.setVisibility(View.VISIBLE);
            templatedMenuPanel.removeAllViews();
            templatedMenuPanel.addView(templatedView);
        }
        sidePanelMenu.getLayoutParams().width = panelWidth;
    }


    /**
     * Open or close side panel, depending on its current state
     *
     * @param view - view (button) invoking this toggle
     */
    public void toggleSidePanel(View view) {
        Log.d(TAG, "toggleSidePanel");
        if (sidePanel.isOpen()) {
            sidePanel.closePane();
        } else {
            sidePanel.openPane();
        }
    }

    /**
     * Enables or disables the side panel so it can lock for use in pages like form
     *
     * @param enabled enable or disable side panel
     */
    public void setSidePanelEnabled(boolean enabled) {
        sidePanel.setEnabled(enabled);
    }

    /**
     * Closes side panel (also workable using toggle method)
     */
    public void closeSidePanel() {
        Log.d(TAG, "closeSidePanel");
        sidePanel.closePane();
    }

    /**
     * Shows an error dialog with a dismiss button
     *
     * @param message message displayed to user
     * @param title title of the dialog
     */
    public void showErrorDialog(String message, String title) {
        Log.d(TAG, "showErrorDialog");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Shows a web view panel
     */
    public void showWebPanel() {
        Log.d(TAG, "showWebPanel");
        webViewPanel.setVisibility(View.VISIBLE);
        isShowingWebView = true;
    }

    /**
     * Hides the web panel and resets variable to state
     */
    public void hideWebPanel() {
        Log.d(TAG, "hideWebPanel");
        webViewPanel.setVisibility(View.INVISIBLE);
        isShowingWebView = false;
    }

    public void setUpAnalytics() {
        //get UUID for analytics
        Log.d(TAG, "setUpAnalytics");
        getUUID();
    }

    /**
     * redirects to hubs categories view fragment
     */
    private void loadHubsCategoriesViewFragment() {
        //clear existing catViewer
        AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("hubs", 0);
        //invoke add and show of category viewer
        AppDetails.baseActivity.fragmentsController.loadHubsCategoriesViewFragment();
    }

    /**
     * redirects to single category view fragment
     *
     * @param category - hub category
     */
    private void loadHubsSingleCategoryViewFragment(HubsCategory category) {
        //clear existing catViewer
        AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("catViewer", 0);
        //create instance if needed
        if (AppDetails.hubsSingleCategoryViewFragment == null){
            // The single category fragment is reused across categories, and only its category is
            // replaced.
            AppDetails.hubsSingleCategoryViewFragment = new HubsSingleCategoryViewFragment();
        }
        AppDetails.hubsSingleCategoryViewFragment.setCategory(category);
        //invoke add and show of category viewer
        fragmentsController.addHubsSingleCategoryViewer(AppDetails.hubsSingleCategoryViewFragment);
    }

    /**
     * Redirects to home screen fragmment
     *
     * @param animated - if should be animated in
     */
    public void loadHomeScreenFragment(Boolean animated) {
        Log.d(TAG, "loadHomeScreenFragment");
        //clear existing backstack
        AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("home_page",0);
        //invoke add and show of home screen
        fragmentsController.loadHomeScreenFragment(animated);
    }

    /**
     * Kills and removes homescreen if it is currently being shown
     */
    public void hideHomeScreen() {
        Log.d(TAG, "hideHomeScreen");
        if (sidePanel != null && sidePanel.isOpen()) {
            sidePanel.closePane();//close panel if open
        }
        fragmentsController.removeHomeScreenFragment();
    }

    /**
     * Takes user to settings activity
     */
    public void openSettingsPanel(View view) {
        Log.d(TAG, "openSettingsPanel");
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Handle floating menu tap, with animations
     */
    public void floatingMenuTap(View view) {
        //check if loading screen showing
        boolean isLoading = false;
        if (loadingScreen!=null && loadingScreen.getVisibility()==View.VISIBLE){
            isLoading = true;
        }

        final FloatingActionButton refresh = (FloatingActionButton) findViewById(R.id.floatingRefreshButton);
        final FloatingActionButton formList = (FloatingActionButton) findViewById(R.id.floatListButton);
        final FloatingActionButton main =(FloatingActionButton) findViewById(R.id.floatingMenuButton);
        final LinearLayout blocker = (LinearLayout) findViewById(R.id.floatingMenuBlocker);

        boolean collapseMenu = true;

        if(view instanceof FloatingActionButton){
            final FloatingActionButton btn = (FloatingActionButton) view;
            if(btn.equals(main)){
                // The blocker's visibility records the menu state: GONE means collapsed. Any tap
                // on the main button while expanded falls through and collapses the menu.
                if(blocker.getVisibility() == View.GONE){
                    //menu is collapsed, expand it
                    formList.setAlpha(0.01f);
                    formList.setTranslationY(Utils.dipToPixels(this, 30));
                    formList.setRotation(90f);

                    refresh.setAlpha(0.01f);
                    refresh.setTranslationY(Utils.dipToPixels(this, 30));
                    refresh.setRotation(90f);

                    blocker.setAlpha(0.01f);

                    formList.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.VISIBLE);
                    blocker.setVisibility(View.VISIBLE);

                    main.animate().rotation(90f).setDuration(300);
                    blocker.animate().alpha(1).setDuration(300);
                    formList.animate().translationY(0f).alpha(1f).rotation(0f).setDuration(300);
                    refresh.animate().translationY(0f).alpha(1f).rotation(0f).setStartDelay(75).setDuration(300);
                    collapseMenu = false;
                }

            }
            else if(btn.equals(formList) && !isLoading){
                showAppFormFragment(false);
            } else if(btn.equals(refresh) && !isLoading){
                openAppWithPin(AppDetails.pin, true);
            } else {
                collapseMenu = false;
            }
        }

        if(collapseMenu){
            blocker.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    blocker.setVisibility(View.GONE);
                }
            });
            formList.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    formList.setVisibility(View.INVISIBLE);
                }
            });
            refresh.animate().alpha(0f).setStartDelay(60).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    refresh.setVisibility(View.INVISIBLE);
                }
            });
            final ObjectAnimator mainRot = ObjectAnimator.ofFloat(main, "rotation", 0f);
            mainRot.setDuration(200);
            mainRot.setStartDelay(60);
            mainRot.start();
        }
    }

    /**
     * Apps chooser hook, currently does nothing
     */
    public void showAppsChooser(){

    }
    /**
     * Show the app form (preview apps only)
     */
    public void showAppFormFragment(boolean fromEmpty) {
        Log.d(TAG, "showAppFormFragment");
        //check if in app preview mode
        if (AppDetails.isAppPreview()) {
            //reset any appmode details
            AppDetails.resetAppMode();
            //tell parent app fragment to clear the background
            if (AppDetails.parentAppFragment != null) {
                AppDetails.parentAppFragment.resetParentApp(true);
            }
            // When the form is shown from an empty state, the existing fragments and home screen
            // are left in place.
            if(!fromEmpty){
                fragmentsController.removeAllFragments();
                AppDetails.baseActivity.hideHomeScreen();
            }
            //load the app form fragment
            fragmentsController.loadAppFormFragment(fromEmpty);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppDetails.baseActivity);
            builder.setTitle(R.string.sorry)
                    .setMessage("There is a problem with this app")
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    restoreApp(true);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Opens the provided url in a Chrome custom tab
     * @param url - url to open
     */
    public void showStandaloneWebView(String url) {
        Utils.openInChromeCustomTab(url);
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Only ACTIVE_NOTIFICATION is registered, so this check only guards against other
            // actions. The intent is captured so that "Open" runs the same payload.
            if(intent.getAction().equals(ACTIVE_NOTIFICATION)){
                AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).create();
                alertDialog.setTitle(intent.getStringExtra("title"));
                alertDialog.setMessage(intent.getStringExtra("body"));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Open",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPushNotification(intent);
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
    };

    private boolean openPushNotification(Intent intent){
        Log.d(TAG, "openPushNotification");
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            if(notificationsController != null){
                try {
                    // A missing "action" extra becomes "", and an empty string fails JSON parsing,
                    // so this returns false. "type" is required; every other field defaults to "".
                    JSONObject obj = new JSONObject(bundle.getString("action", ""));
                    String type = obj.getString("type");
                    String appId = obj.has("appId")?obj.getString("appId"):"";
                    String childApp = obj.has("childApp")?obj.getString("childApp"):"";
                    String section = obj.has("section")?obj.getString("section"):"";
                    String article = obj.has("article")?obj.getString("article"):"";
                    String page = obj.has("page")?obj.getString("page"):"";
                    String url = obj.has("url")?obj.getString("url"):"";

                    // The intent is marked as handled before loadAction runs, so later calls to
                    // parseIntent with it go to the dynamic link path instead.
                    intent.putExtra("done", "done");
                    return notificationsController.loadAction(type, appId, childApp, section, article, page, url);
                } catch (JSONException e){
                    Log.e(TAG, "Exception parsing notification json");
                    return false;
                }

            } else{
                Log.e(TAG, "notifications controller is dead");
                return false;
            }
        } else{
            Log.e(TAG, "No extras in intent");
            return false;
        }
    }

    final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            LinearLayout l = (LinearLayout)findViewById(R.id.floatingMenuContainer);
            // Only a menu that was made visible in preview mode is toggled. A GONE container stays
            // hidden. While the form is showing, the side panel is also locked.
            if (l != null  && l.getVisibility()!=View.GONE) {
                if (getSupportFragmentManager().findFragmentByTag("appFormFragment") != null){
                    l.setVisibility(View.INVISIBLE);
                    setSidePanelEnabled(false);
                } else {
                    l.setVisibility(View.VISIBLE);
                }
            }

        }
    };

}
