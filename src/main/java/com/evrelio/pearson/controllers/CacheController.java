/*
 * Keeps the app's persisted state in one static store. SharedPreferences files hold credentials,
 * the pin-keyed list of loaded apps, per-pin cached JSON with timestamps, and general settings.
 * Fresco's pipeline holds images, and the app's files directory holds downloaded or written files.
 * Every accessor goes through AppDetails.appContext, so that context must be set before the first
 * call. JSON and image freshness share one preferences file per pin, where "dateFor" keys record
 * when a URL was last stored or evicted. prefetchImage relies on removeCachedImageIfTooOld having
 * evicted stale copies, clearCacheFor drops one pin's data, and clearCache wipes everything.
 */
package com.evrelio.pearson.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.LoadedApp;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.internal.Predicate;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.CacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses shared preferences for storing:
 * - passwords and login data
 * - loaded apps (names and ids by pin)
 * - cached jsons and their update times, per pin
 * - general settings
 *
 * Also manages cached images (Fresco) and cached files.
 */
public class CacheController {

    private static final String TAG = CacheController.class.getSimpleName();

    /**
     * Holds the API key, the remember-password flag, the last username and one JSON string of
     * passwords keyed by pin; Android hands back the same SharedPreferences instance for a given
     * name within a process, so every helper here sees the others' writes.
     */
    private static SharedPreferences getSharedPreferencesForPasswords() {
        SharedPreferences sharedPref = AppDetails.appContext.getSharedPreferences("jsonCachePasswords", Context.MODE_PRIVATE);
        return sharedPref;
    }

    /**
     * Maps pin to app name; the ids file below uses the same pin keys, so the two must be written
     * and removed together or getCachedLoadedApps will skip the app.
     */
    private static SharedPreferences getSharedPreferencesForAppNames() {
        SharedPreferences sharedPref = AppDetails.appContext.getSharedPreferences("jsonCacheAppNames", Context.MODE_PRIVATE);
        return sharedPref;
    }

    private static SharedPreferences getSharedPreferencesForAppIds() {
        SharedPreferences sharedPref = AppDetails.appContext.getSharedPreferences("jsonCacheAppIds", Context.MODE_PRIVATE);
        return sharedPref;
    }
    
    /**
     * One file per pin, named "jsonCache" followed by the pin, holding "jsonFor" plus URL strings
     * and "dateFor" plus URL timestamps for both JSON and images; an empty pin maps to the file
     * "jsonCache" itself.
     */
    private static SharedPreferences getSharedPreferencesFor(String pin) {
        SharedPreferences sharedPref = AppDetails.appContext.getSharedPreferences("jsonCache" + pin, Context.MODE_PRIVATE);
        return sharedPref;
    }

    private static SharedPreferences getSharedPreferencesForGeneralSettings() {
        SharedPreferences sharedPref = AppDetails.appContext.getSharedPreferences("jsonCacheGeneral", Context.MODE_PRIVATE);
        return sharedPref;
    }

    /**
     * Runs in a fixed order: the four fixed preference files, then every preferences file whose
     * name starts with "jsonCache" (this is how per-pin files are found without knowing the pins),
     * then Fresco's memory and disk caches, then the files directory. Exceptions in the two file
     * loops are printed and swallowed, so a failing step never stops the steps after it.
     */
    public static void clearCache() {
        Log.d(TAG, "Clearing shared preferences");
        // commit writes synchronously and also empties the in-memory instance, so reads made right
        // after this return defaults even before the XML files are deleted below.
        getSharedPreferencesForPasswords().edit().clear().commit();
        getSharedPreferencesForAppNames().edit().clear().commit();
        getSharedPreferencesForAppIds().edit().clear().commit();
        getSharedPreferencesForGeneralSettings().edit().clear().commit();

        try {
            // If this directory does not exist or cannot be listed, listFiles returns null and the
            // whole loop is skipped.
            String dataPathWithoutPackageName = "/data/data/" +
                AppDetails.appContext.getPackageName() +
                "/shared_prefs/";

            File directory = new File(dataPathWithoutPackageName);
            File[] files = directory.listFiles(); //all shared preferences files
            if (files != null) {  // Make sure it's not null. Just being careful!
                for (File file : files) {
                    String fName = file.getName();
                    if (fName != null && fName.startsWith("jsonCache")) {
                        if (fName.endsWith(".xml")) {
                            // Clearing through the API before deleting the XML empties the cached
                            // in-memory instance for that name, which would otherwise keep serving
                            // old values; stripping the four characters of ".xml" turns
                            // "jsonCache42.xml" into the preference name "jsonCache42".
                            AppDetails.appContext.getSharedPreferences(fName.substring(0, fName.length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
                        }
                        // Files that start with "jsonCache" but lack the ".xml" suffix are still
                        // deleted, just without the API clear above.
                        if (!file.delete()) {
                            Log.d(TAG, "Error deleting shared preferences file: " + file.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        Log.d(TAG, "Clearing fresco cache");

        // Fresco must already be initialized, since getImagePipeline is called without a check.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
        imagePipeline.clearDiskCaches();

        Log.d(TAG, "Clearing file cache");

        try {
            File[] files = AppDetails.appContext.getFilesDir().listFiles(); //all 'normal' files
            if (files != null) {  // Make sure it's not null. Just being careful!
                for (File file : files) {
                    String fName = file.getName();
                    // Only names containing "firebase" survive; everything else, including the
                    // outputs of cacheFile, is removed, and a directory that is not empty fails to
                    // delete and is just logged.
                    if (fName != null && !fName.contains("firebase")) {
                        if (!file.delete()) {
                            Log.d(TAG, "Error deleting file: " + file.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cacheAPIKey(String key) {
        SharedPreferences.Editor editor = getSharedPreferencesForPasswords().edit();
        editor.putString("key", key);
        editor.commit();
    }

    /**
     * @return cached API key, or "EMPTY" if none is stored
     */
    public static String getCachedAPIKey() {
        return getSharedPreferencesForPasswords().getString("key", "EMPTY");
    }

    public static void cacheRememberPassword(boolean rememberPassword) {
        SharedPreferences.Editor editor = getSharedPreferencesForPasswords().edit();
        editor.putBoolean("rememberPassword", rememberPassword);
        editor.commit();
    }

    /**
     * @return cached "remember password" setting, true by default
     */
    public static boolean getCachedRememberPassword() {
        return getSharedPreferencesForPasswords().getBoolean("rememberPassword", true);
    }

    public static String getCachedUsername() {
        return getSharedPreferencesForPasswords().getString("lastUsername", "");
    }

    public static void cacheUsername(String username) {
        SharedPreferences.Editor editor = getSharedPreferencesForPasswords().edit();
        editor.putString("lastUsername", username);
        // apply updates the in-memory instance at once and writes to disk in the background, so
        // getCachedUsername sees the new value immediately even before the write finishes.
        editor.apply();
    }

    public static void removeCachedUsername() {
        SharedPreferences sp = getSharedPreferencesForPasswords();
        // Only a stored name longer than two characters is cleared; a one- or two-character name
        // is left in place.
        if (sp.getString("lastUsername", "").length() > 2) {
            String url = "";
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("lastUsername", url);
            editor.commit();
        }
    }

    /**
     * All passwords share one JSON string under "passwords": it is read, the pin's entry is set
     * (replacing any earlier one), and the whole object is written back. For example, stored
     * {"a":"x"} plus cachePassword("b","y") stores {"a":"x","b":"y"}.
     */
    public static void cachePassword(String pin, String password) {
        SharedPreferences sharedPrefs = getSharedPreferencesForPasswords();
        JSONObject jsonObj;
        String passwordsString = sharedPrefs.getString("passwords", "{}");

        try {
            jsonObj = new JSONObject(passwordsString); // json object of password items
            jsonObj.put(pin, password); // updating
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the stored string is not valid JSON; the new object holds only this
            // pin, so the unreadable entries for other pins are overwritten on commit.
            try {
                // stored passwords could not be read, start with a fresh object
                jsonObj = new JSONObject();
                jsonObj.put(pin, password);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return;
            }
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("passwords", jsonObj.toString());
        editor.commit(); // commit changes
    }

    /**
     * Returns null both when the pin has no entry and when the stored string cannot be parsed,
     * unlike getCachedUsername, which falls back to "".
     */
    public static String getCachedPasswordFor(String pin) {
        SharedPreferences sharedPrefs = getSharedPreferencesForPasswords();

        String passwordsString = sharedPrefs.getString("passwords", "{}");
        try {
            // json object of password items
            JSONObject jsonObj = new JSONObject(passwordsString);

            if (jsonObj.has(pin)) {
                return jsonObj.getString(pin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the name and id under the same pin key in two files, so a later call with the same
     * pin overwrites both; with a null pin nothing is put and the two commits write no changes.
     */
    public static void cacheLoadedApp(LoadedApp app) {
        SharedPreferences appsNames = getSharedPreferencesForAppNames();
        SharedPreferences appsIds = getSharedPreferencesForAppIds();
        SharedPreferences.Editor namesEditor = appsNames.edit();
        SharedPreferences.Editor idEditor = appsIds.edit();

        if (app.getPin() != null) {
            namesEditor.putString(app.getPin(), app.getName());
            idEditor.putString(app.getPin(), app.getAppId());
        } else {
            Log.e(TAG, "Pin is null");
        }

        namesEditor.commit(); // commit changes
        idEditor.commit(); // commit changes
    }

    /**
     * Rebuilds LoadedApp(name, pin, id) for every pin in the names file that also has an id.
     * getAll returns a map with no guaranteed order, so callers should not rely on the order of
     * the list.
     */
    public static List<LoadedApp> getCachedLoadedApps() {
        SharedPreferences appsNames = getSharedPreferencesForAppNames();
        SharedPreferences appsIds = getSharedPreferencesForAppIds();

        List <LoadedApp> loadedApps = new ArrayList<>();

        // pins are the keys in both preference files
        Set<String> keys = appsNames.getAll().keySet();
        Set<String> keysApp = appsIds.getAll().keySet();

        for (String kn : keys) {
            String name = appsNames.getString(kn, "");

            // A pin present only in the ids file is never visited, because iteration runs over the
            // names file's keys.
            if (keysApp.contains(kn)) {
                String id = appsIds.getString(kn, "");
                loadedApps.add(new LoadedApp(name, kn, id));
            } else {
                Log.w(TAG, "Skipping because no id was found for app with pin: " + kn + " and name: " + name);
            }
        }

        return loadedApps;
    }

    /**
     * Removing a pin that is not stored leaves both files unchanged.
     */
    private static void removeFromCachedLoadedApps(String pin) {
        SharedPreferences appsNames = getSharedPreferencesForAppNames();
        SharedPreferences appsIds = getSharedPreferencesForAppIds();
        SharedPreferences.Editor namesEditor = appsNames.edit();
        SharedPreferences.Editor idEditor = appsIds.edit();

        namesEditor.remove(pin);
        idEditor.remove(pin);

        namesEditor.commit(); // commit changes
        idEditor.commit(); // commit changes
    }

    /**
     * Removes the pin from the loaded-app list, resets the last-opened pin if it was this one, and
     * empties the pin's preference file. That file holds both its cached JSON and its image
     * "dateFor" timestamps.
     */
    public static void clearCacheFor(String pin) {
        removeFromCachedLoadedApps(pin);

        String lastOpened = getCachedPin();
        // getCachedPin defaults to "", so the null check only matters if null was stored;
        // contentEquals compares characters, not identity.
        if (lastOpened != null && lastOpened.contentEquals(pin)) {
            // An empty string is what getCachedPin returns when no app was last opened, so this
            // puts the setting back to its default state.
            cachePin("");
        }

        SharedPreferences cachedJsons = getSharedPreferencesFor(pin);
        SharedPreferences.Editor jsonsEditor = cachedJsons.edit();
        jsonsEditor.clear();
        jsonsEditor.commit();

        Log.w(TAG, "TODO: also clear all cached images for this pin");
    }

    /**
     * Returns null when nothing was stored for this URL under this pin.
     */
    public static String getJson(String pin, String url) {
        SharedPreferences cachedJsons = getSharedPreferencesFor(pin);

        String json = cachedJsons.getString("jsonFor" + asKey(url), null);
        return json;
    }

    /**
     * @return long time value or -1 if unknown
     */
    public static long getJsonDate(String pin, String url) {
        SharedPreferences cachedJsons = getSharedPreferencesFor(pin);

        long date = cachedJsons.getLong("dateFor" + asKey(url), -1);
        return date;
    }

    /**
     * The timestamp is the device time of this write, not a server date, so getJsonDate reports
     * when the JSON was cached locally.
     */
    public static void updateJson(String pin, String url, String json) {
        SharedPreferences cachedJsons = getSharedPreferencesFor(pin);
        SharedPreferences.Editor jsonsEditor = cachedJsons.edit();
        Log.w(TAG, "TODO: do not use SharedPreferences to store big jsons (if they will be big). Save in files and store filenames or use sql instead.");
        jsonsEditor.putString("jsonFor" + asKey(url), json);
        jsonsEditor.putLong("dateFor" + asKey(url), System.currentTimeMillis());

        jsonsEditor.commit();
    }

    /**
     * Every "jsonFor" and "dateFor" key passes through here, and it currently returns the URL
     * unchanged; changing the mapping would orphan every entry already stored.
     */
    private static String asKey(String url) {
        return url;
    }

    /**
     * Evicts the image from Fresco's caches when modificationTime is later than the stored
     * "dateFor" timestamp, then stores the current time so later calls with the same modification
     * time skip eviction. For example, with stored 1000, a time of 1500 evicts and a time of 900
     * keeps the image. A time of zero or below is replaced by now, which evicts whenever the
     * stored date is earlier, and always when none exists (-1).
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void removeCachedImageIfTooOld(
        final String pin,
        final String imageUrl,
        final long modificationTime,
        @Nullable Postprocessor postprocessor)
    {
        long currentModificationTime = modificationTime;
        if (currentModificationTime  <= 0) {
            Log.w(TAG, "Unknown image modification time. Lets update image");
            currentModificationTime = System.currentTimeMillis();
        }

        // Captured before eviction, so the stored date marks when this check ran.
        long date = System.currentTimeMillis();
        String key = asKey(imageUrl);
        SharedPreferences cachedJsons = getSharedPreferencesFor(pin);

        // The key has the same "dateFor" prefix that updateJson uses, so an image and a JSON
        // document with the same URL under the same pin share one timestamp.
        long dateStored = cachedJsons.getLong("dateFor" + key, -1);

        final Uri imageUri = Uri.parse(imageUrl);

        // Built with the same URI and optional postprocessor as in prefetchImage, so the request
        // that evicts matches the request that later fetches.
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
        if (postprocessor != null) {
            imageRequestBuilder.setPostprocessor(postprocessor);
        }
        ImageRequest imageRequest = imageRequestBuilder.build();
        if (currentModificationTime > dateStored) {
            Log.d(TAG, "Removing image from fresco caches; " +
                "dateStored: " + dateStored + " " +
                "modificationTime: " + currentModificationTime + " " +
                "imageUrl: "+ imageUrl);

            // Runs synchronously on the caller's thread; see the requirement on
            // evictFromFrescoCachesSync.
            evictFromFrescoCachesSync(imageRequest, imageUri);

            SharedPreferences.Editor jsonsEditor = cachedJsons.edit();
            jsonsEditor.putLong("dateFor" + key, date);
            jsonsEditor.commit();
        }

    }

    public static void cacheUseReleaseCandidateEnv(boolean useReleaseCandidateEnv) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putBoolean("useReleaseCandidateEnv", useReleaseCandidateEnv);
        editor.commit();
    }

    /**
     * @return Whether the release candidate environment is selected, false by default
     */
    public static boolean getCachedUseReleaseCandidateEnv() {
        return getSharedPreferencesForGeneralSettings().getBoolean("useReleaseCandidateEnv", false);
    }

    public static void cacheUseResellerEnv(boolean useResellerEnv) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putBoolean("useResellerEnv", useResellerEnv);
        editor.commit();
    }

    public static boolean getCachedUseResellerEnv() {
        return getSharedPreferencesForGeneralSettings().getBoolean("useResellerEnv", false);
    }

    public static void cacheUseDevEnv(boolean useDevEnv) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putBoolean("useDevEnv", useDevEnv);
        editor.commit();
    }

    public static boolean getCachedUseDevEnv() {
        return getSharedPreferencesForGeneralSettings().getBoolean("useDevEnv", false);
    }

    /**
     * Stored under "lastOpened"; clearCacheFor resets it to "" when the matching pin is cleared.
     */
    public static void cachePin(String pin) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putString("lastOpened", pin);
        editor.commit();
    }

    public static String getCachedPin() {
        return getSharedPreferencesForGeneralSettings().getString("lastOpened", "");
    }

    public static void cacheFirebaseCloudMessagingInstanceId(String instanceId) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putString("instanceId", instanceId);
        editor.commit();
    }

    public static String getCachedFirebaseCloudMessagingInstanceId() {
        return getSharedPreferencesForGeneralSettings().getString("instanceId", "");
    }

    public static void cacheArticleCacheSetting(boolean cacheArticles) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putBoolean("cacheArticles", cacheArticles);
        editor.commit();
    }

    public static boolean getCachedArticleCacheSetting() {
        return getSharedPreferencesForGeneralSettings().getBoolean("cacheArticles", true);
    }

    public static void cacheImageCacheSetting(boolean cacheImages) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putBoolean("cacheArticleImages", cacheImages);
        editor.commit();
    }

    public static boolean getCachedImageCacheSetting() {
        return getSharedPreferencesForGeneralSettings().getBoolean("cacheArticleImages", true);
    }

    /**
     * Stored as given, with no range check; getCachedImageQualitySetting defaults to 90 when
     * nothing is stored.
     */
    public static void cacheImageQualitySetting(int quality) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putInt("articleImageQuality", quality);
        editor.commit();
    }

    /**
     * Stored as given, with no range check; getOfflineItemsPerSection defaults to 20.
     */
    public static void cacheOfflineItemsPerSection(int itemsPerSection) {
        SharedPreferences.Editor editor = getSharedPreferencesForGeneralSettings().edit();
        editor.putInt("offlineItemsPerSection", itemsPerSection);
        editor.commit();
    }

    public static int getCachedImageQualitySetting() {
        return getSharedPreferencesForGeneralSettings().getInt("articleImageQuality", 90);
    }

    public static int getOfflineItemsPerSection() {
        return getSharedPreferencesForGeneralSettings().getInt("offlineItemsPerSection", 20);
    }

    /**
     * Checks only the Fresco disk cache, synchronously.
     *
     * @return True, if image is cached at disk; false otherwise (including an empty imageUrl)
     */
    public static boolean isImageCached(String pin, String imageUrl) {

        // A null pin is only logged, because the disk cache lookup below depends on the URL alone
        // and never uses the pin.
        if (pin == null) {
            Log.w(TAG, "App's pin is not specified in isImageCached");
        }

        if (imageUrl == null || imageUrl.length() <= 0) {
            Log.w(TAG, "Empty imageUrl passed");
            return false;
        }

        Uri uriMain = Uri.parse(imageUrl);

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uriMain);
        // The request carries no postprocessor, unlike the one prefetchImage may build.
        ImageRequest imageRequest = imageRequestBuilder.build();

        // isInDiskCacheSync blocks while the disk cache is checked.
        boolean isCached = imagePipeline.isInDiskCacheSync(imageRequest);
        return isCached;

    }

    /**
     * Prefetches an image to the disk cache, evicting the cached copy first if it is too old.
     * @param pin If pin is null, an empty pin is used
     * @param imageUrl
     * @param date image modification time
     * @param wait whether to wait until prefetching is finished
     * @param postprocessor
     */
    public static void prefetchImage(
        String pin,
        String imageUrl,
        long date,
        boolean wait,
        Postprocessor postprocessor)
    {

        // The empty pin means dates for such images go into the "jsonCache" file itself.
        if (pin == null) {
            Log.w(TAG, "App's pin is not specified in prefetchImage");
            pin = "";
        }

        if (imageUrl == null || imageUrl.length() <= 0) {
            Log.w(TAG, "Empty imageUrl passed, nothing to prefetch");
            return;
        }

        String key = asKey(imageUrl);

        // Eviction comes first so the disk check below reports a stale image as missing and it is
        // downloaded again.
        removeCachedImageIfTooOld(pin, imageUrl, date, postprocessor);

        final Uri uriMain = Uri.parse(imageUrl);

        ImagePipeline imagePipeline = Fresco.getImagePipeline();

        ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uriMain);
        if (postprocessor != null) {
            imageRequestBuilder.setPostprocessor(postprocessor);
        }
        ImageRequest imageRequest = imageRequestBuilder.build();


        if (!imagePipeline.isInDiskCacheSync(imageRequest)) {
            Log.d(TAG, "Starting image prefetch for imageUrl: " + imageUrl);
            // prefetchToDiskCache returns at once with a DataSource that completes in the
            // background; when wait is false, success or failure is never observed here.
            DataSource<Void> dataSource = imagePipeline.prefetchToDiskCache(imageRequest, AppDetails.appContext);
            if (wait) {
                // Polls every 20 ms until the source finishes; an interrupt is caught and the loop
                // goes on, so interrupting the thread does not end the wait.
                while (!dataSource.isFinished()) {
                    try {
                        Thread.sleep(20, 0); // busy-waits until prefetching is finished
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The date of -1 is below every positive modification time, so the next
                // removeCachedImageIfTooOld call for this URL evicts and stores a new date, and
                // the image is fetched again.
                if (dataSource.hasFailed()) {
                    Log.e(TAG, "Image prefetch failed: " + dataSource.getFailureCause());

                    SharedPreferences cachedJsons = getSharedPreferencesFor(pin);
                    SharedPreferences.Editor jsonsEditor = cachedJsons.edit();
                    jsonsEditor.putLong(
                        "dateFor" + key,
                        -1 // reset date to negative value to force reloading at next checks
                    );
                    jsonsEditor.commit();

                }
            }
        } else {
            Log.d(TAG, "Image prefetching is not needed for imageUrl: " + imageUrl);
        }
    }

    /**
     * Should be called only from a non-UI thread
     */
    private static void evictFromFrescoCachesSync(ImageRequest imageRequest, final Uri uri) {
        // Removes the image from both disk caches by its encoded cache key, and from both memory
        // caches by matching keys against the URI.
        ImagePipelineFactory factory = Fresco.getImagePipelineFactory();
        CacheKeyFactory cacheKeyFactory = factory.getImagePipeline().getCacheKeyFactory();
        // stays null below API 24, so memory caches are cleared without filtering
        Predicate<CacheKey> predicate = null;
        // The null argument is the caller context; the same key is used for the main and
        // small-image disk caches.
        final CacheKey cacheKey = cacheKeyFactory.getEncodedCacheKey(imageRequest, null);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            predicate = new Predicate<CacheKey>() {
                @Override
                public boolean apply(CacheKey k) {
                    return k.containsUri(uri);
                }
            };
        }

        factory.getMainFileCache().remove(cacheKey);
        factory.getBitmapMemoryCache().removeAll(predicate);
        factory.getSmallImageFileCache().remove(cacheKey);
        factory.getEncodedMemoryCache().removeAll(predicate);
    }

    /**
     * @param fileName This argument must not contain any permissions, path separators, or "..".
     * @param fileContentUrl
     */
    public static void cacheFile(String fileName, java.net.URL fileContentUrl) {
        // Streams the URL's body into the files directory under fileName, replacing any earlier
        // file. IOExceptions are logged rather than thrown, so callers learn of failure only
        // through isFileCached or the file's contents. If the failure happens before the output
        // stream opens, an earlier copy of the file stays as it was.
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URLConnection connection = null;
            // getFileStreamPath throws IllegalArgumentException for a name with a path separator,
            // and only the finally block sits around this call, so that exception reaches the
            // caller.
            File outputFile = AppDetails.appContext.getFileStreamPath(fileName);
            try {
                connection = fileContentUrl.openConnection();
                connection.setRequestProperty(
                    "User-Agent",
                    "example-apps-android");

                connection.connect();

                // download the file
                in = connection.getInputStream();

                out = new FileOutputStream(outputFile);

                // read returns how many bytes it filled, at most 1024, and only that many are
                // written, so a short final chunk is copied exactly.
                byte data[] = new byte[1024];

                int count = -1;
                while ((count = in.read(data)) != -1) {
                    out.write(data, 0, count);
                }

            } catch (IOException e) {
                Log.e(TAG, "Error getting file "+fileName+" from url "+fileContentUrl+": " + e);
                e.printStackTrace();
                // The output file exists once the stream is open, so a failure after that point
                // deletes the truncated download.
                if (out != null && !outputFile.delete()) {
                    Log.d(TAG, "Error deleting incomplete file: " + fileName);
                }
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "out close error: "+e);
            }
        }
    }

    /**
     * @param fileName This argument must not contain any permissions, path separators, or "..".
     * @param dataToCache
     */
    public static void cacheFile(String fileName, String dataToCache) {
        // Overwrites the whole file with the string through FileWriter, which uses the platform
        // default charset; an IOException is logged and not rethrown.
        Log.d(TAG, "cache");
        File outputFile = AppDetails.appContext.getFileStreamPath(fileName);
        try {

            FileWriter fr = new FileWriter(outputFile);
            fr.write(dataToCache);
            fr.flush();
            fr.close();
        } catch (IOException e) {
            Log.e(TAG, "Error caching "+fileName+": " + e);
        }
    }

    /**
     * Checks existence only, so an empty file also counts as cached.
     */
    public static boolean isFileCached(String fileName) {
        File outputFile = AppDetails.appContext.getFileStreamPath(fileName);
        return outputFile.exists();

    }

    /**
     * Returns "" when the file is missing or cannot be read, so an empty file and a failed read
     * look the same to callers; isFileCached tells the missing case apart.
     */
    public static String getCachedFile(String fileName) {
        Log.d(TAG, "getCached");
        File outputFile = AppDetails.appContext.getFileStreamPath(fileName);
        String data = "";
        if (outputFile.exists()) {
            InputStream input = null;
            try {
                input = AppDetails.appContext.openFileInput(fileName);
                data = Utils.convertStreamToString(input);
            } catch (FileNotFoundException e1) {
                Log.w(TAG, "AppDetails.load: Error loading application data from file: " + e1);
            } catch (IOException e2) {
                Log.w(TAG, "AppDetails.load: Error loading application data from file: " + e2);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e3) {
                    Log.e(TAG, "AppDetails.load: Error closing application file  after loading data: " + e3);
                }
            }
        }
        return data;
    }
}
