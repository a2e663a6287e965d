/*
 * Static fields and helpers shared by every screen of the app, with no instances. Screens and
 * controllers write their state here and read other screens' state back. The mode setters choose
 * which of the three is*App checks returns true. The endpoint methods pick a base address from the
 * environment flags.
 */
package com.evrelio.pearson.content;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.view.View;

import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.adapters.ViewPagerAdapter;
import com.evrelio.pearson.content.parent.AppListItem;
import com.evrelio.pearson.controllers.HubsController;
import com.evrelio.pearson.controllers.LoadingController;
import com.evrelio.pearson.controllers.ParentAppController;
import com.evrelio.pearson.fragments.AppFormFragment;
import com.evrelio.pearson.fragments.HomeScreenFragment;
import com.evrelio.pearson.fragments.HubsCategoriesViewFragment;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.evrelio.pearson.fragments.HubsVideoFragment;
import com.evrelio.pearson.fragments.ParentAppFragment;
import com.evrelio.pearson.fragments.TemplatedArticleReaderFragment;
import com.evrelio.pearson.fragments.TemplatedHomeScreenFragment;
import com.evrelio.pearson.fragments.TemplatedParentAppFragment;
import com.evrelio.pearson.fragments.TemplatedSingleCategoryViewFragment;
import com.evrelio.pearson.helpers.FlipbookDownloader;
import com.evrelio.pearson.views.TemplatedViewTabs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state of the app shell: the application context and the current activity, the
 * controllers and fragments in use, the registries shared between screens, the device and screen
 * figures, the settings, the loaded app and hub, and the endpoints of the chosen environment.
 */
public class AppDetails {

    /**
     * Kind of the app being shown: unknown until a design profile says otherwise.
     */
    public enum AppMode {
        APP_MODE_UNKNOWN,
        APP_MODE_STANDARD,
        APP_MODE_PARENT,
        APP_MODE_CHILD
    }

    /**
     * Private, so it changes only through the setters and reset below. At UNKNOWN, isParentApp,
     * isChildApp and isStandardApp all return false.
     */
    private static AppMode appMode = AppMode.APP_MODE_UNKNOWN;

    // context and activity
    public static Context appContext;
    public static BaseActivity baseActivity;

    // controllers
    public static HubsController hubsController;
    public static ParentAppController parentAppController;
    /**
     * The only controller created on class load; the others stay null until some other code
     * assigns them.
     */
    public static LoadingController loadingController = new LoadingController();
    /**
     * Must be assigned before any CellStyle is constructed, because the CellStyle constructor adds
     * itself to this manager's list.
     */
    public static CustomStyleManager styleManager;

    // fragments and views in use
    public static AppFormFragment appFormFragment;
    public static HomeScreenFragment homeScreenFragment;
    public static HubsCategoriesViewFragment hubsCategoriesViewFragment;
    public static HubsSingleCategoryViewFragment hubsSingleCategoryViewFragment;
    public static HubsVideoFragment hubsVideoFragment;
    public static ParentAppFragment parentAppFragment;
    public static TemplatedArticleReaderFragment templatedArticleReaderFragment;
    public static TemplatedHomeScreenFragment templatedHomeScreenFragment;
    public static TemplatedParentAppFragment templatedParentAppFragment;
    public static TemplatedSingleCategoryViewFragment templatedSingleCategoryViewFragment;
    public static ViewPagerAdapter pagerAdapter;
    /**
     * Weak, so get() returns null once the tabs view has been garbage collected; callers must
     * check.
     */
    public static WeakReference<TemplatedViewTabs> tabsViewRef;

    // registries
    public static List<DesignProfile> designProfiles = new ArrayList<>();
    public static List<AppListItem> allAppListItems = new ArrayList<>();
    public static List<String> standardAppList = new ArrayList<>();
    public static List<String> standardIDList = new ArrayList<>();
    public static List<String> parentAppIDList = new ArrayList<>();
    /**
     * This list and the next one are filled by the addTo... methods, which append without checking
     * for duplicates.
     */
    public static List<NotificationApp> appsAllowingNotifications = new ArrayList<>();
    public static List<NotificationApp> appsReadyForNotifications = new ArrayList<>();
    /** Flipbook downloader of each templated screen, by screen name. */
    public static Map<String, FlipbookDownloader> flipbookDownloaders = new HashMap<>();
    /** Selected tab of each templated screen, by screen name, kept across rotation. */
    public static Map<String, Integer> selectedTabIndexToKeepOnRotation = new HashMap<>();
    /** Templated views by screen name, then by view id. */
    public static Map<String, Map<String, WeakReference<View>>> allTemplatedViews = new HashMap<>();
    /**
     * No initializer, so both caches are null until some other code creates them.
     */
    public static LruCache<String, Object> cache;
    public static LruCache<String, Typeface> fontCache;

    // device and screen
    public static boolean isTablet;
    public static boolean is7inchTablet;
    public static boolean is10inch;
    public static boolean isKindle;
    public static boolean landscape;
    public static int screenWidth;
    /**
     * These screen figures are 0 until some other code computes them.
     */
    public static int ITEMS_PER_PAGE;
    public static int ITEMS_PER_ROW;
    public static int NUM_COLUMNS;
    public static int NUM_ROWS;
    public static int gridColumnCount;
    public static int parentSidePanelWidth;
    public static boolean isSidepanelEnabledInParent;

    // settings (the same defaults as the cached settings)
    public static boolean articleCacheEnabled = true;
    public static boolean imageCacheEnabled = true;
    /**
     * A percentage; SettingsActivity sets it in steps of 10, from 10 to 100.
     */
    public static int imageQuality = 90;
    public static boolean isAnimationsEnabled = true;
    public static boolean trackingOn = true;
    public static boolean useNewApi = false;
    /**
     * All three environment flags start false, so the endpoint methods return production addresses
     * by default.
     */
    public static boolean useDevEnv;
    public static boolean useReleaseCandidateEnv;
    public static boolean useResellerEnv;

    // the loaded app and hub
    public static String pin;
    public static String hubId;
    public static String appkey;
    public static String loadedApiKey;
    public static String currentNotificationID;
    public static String uuid;
    public static boolean storeNotificationLists = false;
    public static boolean fragmentsError;
    public static boolean singleCategoryViewEnabled;
    public static boolean indexPageAsHomePage;
    public static long openArticleTimestamp;
    public static String featuredIcon;
    public static String featuredIconType;
    public static String hsTitleColor;
    public static String homeBackgroundColor;
    public static int sidePanelTextColor;
    public static String landscapeBKG;
    public static String portraitBKG;
    public static String localLandscapeBKG;
    public static String localPortraitBKG;

    /**
     * An app in the notification lists, with its name and whether notifications are on for it.
     */
    public static class NotificationApp {
        private final String name;
        private final String id;
        private final boolean enabled;

        public NotificationApp(String name, String id, boolean enabled) {
            this.name = name;
            this.id = id;
            this.enabled = enabled;
        }

        /**
         * The only value of the record that can be read from outside.
         */
        public String getId() {
            return id;
        }
    }

    /**
     * This build ships the sign-in form and the preview tools.
     */
    public static boolean isAppPreview() {
        // Always true, so isSideMenuEnabled is also always true.
        return true;
    }

    /**
     * The hubs side menu is enabled in the preview app, as BaseActivity enables the hubs side panel.
     */
    public static boolean isSideMenuEnabled() {
        return isAppPreview();
    }

    /**
     * Each setter replaces the mode, so the last one called decides which is*App check returns
     * true.
     */
    public static void setAppIsParent() {
        appMode = AppMode.APP_MODE_PARENT;
    }

    public static void setAppIsChild() {
        appMode = AppMode.APP_MODE_CHILD;
    }

    public static void setAppIsStandard() {
        appMode = AppMode.APP_MODE_STANDARD;
    }

    /**
     * Back to UNKNOWN, where all three is*App checks return false.
     */
    public static void resetAppMode() {
        appMode = AppMode.APP_MODE_UNKNOWN;
    }

    public static boolean isParentApp() {
        return appMode == AppMode.APP_MODE_PARENT;
    }

    public static boolean isChildApp() {
        return appMode == AppMode.APP_MODE_CHILD;
    }

    public static boolean isStandardApp() {
        return appMode == AppMode.APP_MODE_STANDARD;
    }

    /**
     * Sets the hub whose sections and items are loaded next.
     */
    public static void setHub(String hubAppKey, String theHubId) {
        // Both values are set together, so the app key and hub id always refer to the same hub.
        appkey = hubAppKey;
        hubId = theHubId;
    }

    /**
     * The API key the signed-in user was given.
     */
    public static String apiKey() {
        // Null until loadedApiKey has been assigned.
        return loadedApiKey;
    }

    public static void addToNotificationsReadyList(String appName, String appId, boolean enabled) {
        // Adds a new entry on every call; the same app id added twice appears twice.
        appsReadyForNotifications.add(new NotificationApp(appName, appId, enabled));
    }

    public static void addToNotificationsEnabledList(String appName, String appId, boolean enabled) {
        appsAllowingNotifications.add(new NotificationApp(appName, appId, enabled));
    }

    public static void addToParentAppIDList(String pin) {
        // Appended as given; this list and the two standard lists below keep duplicates and
        // insertion order.
        parentAppIDList.add(pin);
    }

    public static void addtoStandardAppList(String pin) {
        standardAppList.add(pin);
    }

    public static void addToStandardIDList(String appId) {
        standardIDList.add(appId);
    }

    // Endpoints: the environment flags are checked in order, and the first one set wins: reseller,
    // then release candidate, then dev; production otherwise.

    public static String appsEndpoint() {
        // Example: with useDevEnv and useReleaseCandidateEnv both true, the release-candidate
        // address is returned. Every address ends with a slash, so callers append relative paths.
        if (useResellerEnv) {
            return "https://apps.vendor-reseller.example/";
        } else if (useReleaseCandidateEnv) {
            return "https://rc-mobileapps.vendor.example/";
        } else if (useDevEnv) {
            return "https://test-mobileapps.vendor.example/";
        }
        return "https://mobileapps.vendor.example/";
    }

    public static String hubsEndpoint() {
        if (useResellerEnv) {
            return "https://hubs.vendor-reseller.example/";
        } else if (useReleaseCandidateEnv) {
            return "https://rc-hubs.vendor.example/";
        } else if (useDevEnv) {
            return "https://test-hubs.vendor.example/";
        }
        return "https://hubs.vendor.example/";
    }

    public static String centralEndpoint() {
        if (useResellerEnv) {
            return "https://central.vendor-reseller.example/";
        } else if (useReleaseCandidateEnv) {
            return "https://rc-central.vendor.example/";
        } else if (useDevEnv) {
            return "https://test-central.vendor.example/";
        }
        return "https://central.vendor.example/";
    }

    public static String shareEndpoint() {
        if (useResellerEnv) {
            return "https://share.vendor-reseller.example/";
        } else if (useReleaseCandidateEnv) {
            return "https://rc-share.vendor.example/";
        } else if (useDevEnv) {
            return "https://test-share.vendor.example/";
        }
        return "https://share.vendor.example/";
    }
}
