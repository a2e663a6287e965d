/*
 * Gathers stateless static helpers used across the app. Most take what they need as arguments, but
 * the toast, custom tab and analytics helpers read AppDetails.appContext, AppDetails.baseActivity
 * and AppDetails.trackingOn, so those must be set before they are called. The image URL helpers
 * build on one another, as getImageUrl adds its parameter through getImageScalingUrl. The JSON
 * helpers copy through toString and walk keys through iteratorToIterable.
 */
package com.evrelio.pearson.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrelio.pearson.content.AppDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the app shell: screen and units, view lookups, colours, text, dates,
 * image URLs, hashing and encoding, JSON, network state, custom tabs, toasts and analytics.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Format of the dates the hubs server sends with its items (item_date), in UTC.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // ---- screen and units

    /**
     * Converts dp to px with the system display metrics, so no context is needed.
     */
    public static int quickDpToPx(int dp) {
        // Resources.getSystem() gives the system display metrics, so this works before any
        // activity exists; at density 2.0, 16 dp becomes 32 px, and Math.round rounds halves up.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Unlike quickDpToPx, this uses the context's metrics and keeps the fraction: 10.5 dp at
        // density 1.5 gives 15.75 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Converts px to dp, rounded to the nearest whole dp.
     */
    public static int pxToDpRigth(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by density and rounds: 45 px at density 2.0 is 22.5 dp, which rounds to 23.
        return Math.round(px / metrics.density);
    }

    public static int getScreenWidth() {
        // Read from the system metrics, as in quickDpToPx, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * @return the display's width (first) and height (second) in px, as they are in the current
     * orientation
     */
    public static Pair<Integer, Integer> getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the window manager's default display, rather than from the system
        // resources that getScreenWidth and getScreenHeight read.
        wm.getDefaultDisplay().getMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return "landscape" or "portrait", the keys that layouts and styles use for their
     * orientation blocks; null when the orientation is undefined
     */
    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        }
        // Any other configuration value, such as ORIENTATION_UNDEFINED, falls through to here, so
        // callers must handle null.
        return null;
    }

    /**
     * Locks the activity to the orientations a page supports: "portrait", "landscape", or "all"
     * (also any other value, or null), which lets the sensor decide.
     */
    public static void setOrientations(String supportedOrientations, Activity activity) {
        // UNSPECIFIED stays for null, "all" and any unrecognised value; matching ignores case, so
        // "Portrait" also locks. The sensor variants still allow both portrait rotations, or both
        // landscape sides.
        int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (supportedOrientations != null) {
            if (supportedOrientations.equalsIgnoreCase("portrait")) {
                requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else if (supportedOrientations.equalsIgnoreCase("landscape")) {
                requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
        }
        Log.d(TAG, "setOrientations: " + supportedOrientations);
        activity.setRequestedOrientation(requested);
    }

    // ---- views

    public static int generateViewId() {
        return ViewCompat.generateViewId();
    }

    /**
     * @return the root and every view below it whose tag under the key equals the value
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, int key, String value) {
        ArrayList<View> views = new ArrayList<>();
        // Because value.equals is called, value must not be null, and a tag that is not an equal
        // String never matches. The root is checked here because addViewsByTag looks only at
        // children.
        if (value.equals(root.getTag(key))) {
            views.add(root);
        }
        addViewsByTag(root, key, value, views);
        return views;
    }

    private static void addViewsByTag(ViewGroup group, int key, String value, List<View> views) {
        // Walks depth first in child order, adding each match before its own matching descendants,
        // so results come in pre-order.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (value.equals(child.getTag(key))) {
                views.add(child);
            }
            if (child instanceof ViewGroup) {
                addViewsByTag((ViewGroup) child, key, value, views);
            }
        }
    }

    /**
     * @return the first view, the given one or one below it, that is an instance of the type;
     * null if there is none
     */
    public static View getViewByType(View view, Class<?> type) {
        // The view itself is checked before its children, and the first child's whole subtree is
        // searched before the second child is looked at.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = getViewByType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the first tag under the key found on the view or, depth first, below it; null if
     * there is none
     */
    public static Object getSubViewTag(View view, int key) {
        Object tag = view.getTag(key);
        if (tag == null && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The loop stops as soon as a subtree gives a non-null tag, so later siblings are
            // never visited.
            for (int i = 0; i < group.getChildCount() && tag == null; i++) {
                tag = getSubViewTag(group.getChildAt(i), key);
            }
        }
        return tag;
    }

    // ---- colours

    /**
     * @param color    a colour string such as "#ff0000"
     * @param fallback the colour returned when the string is null or cannot be parsed
     */
    public static int tryParseColorFrom(String color, int fallback) {
        try {
            // Every exception is caught, so a null or malformed string such as "#12" gives the
            // fallback instead of failing.
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Scales the colour's alpha by the factor (0 to 1).
     */
    public static int adjustAlpha(int color, float factor) {
        // Scales the existing alpha instead of replacing it: an opaque colour (255) with factor
        // 0.5 gives 127.5, rounded to 128, while a colour already at alpha 100 gives 50.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Puts an alpha into a "#rrggbb" colour string: addAlpha("#ff0000", 0.5) gives "#80ff0000".
     *
     * @param alpha opacity from 0 to 1
     */
    public static String addAlpha(String originalColor, double alpha) {
        // Alpha 0.02 gives 5.1, rounded to 5, which is hex "5" and is padded to "05" so the string
        // keeps two alpha digits; the "#" is then replaced by "#" plus those digits.
        long alphaFixed = Math.round(alpha * 255);
        String alphaHex = Long.toHexString(alphaFixed);
        if (alphaHex.length() == 1) {
            alphaHex = "0" + alphaHex;
        }
        return originalColor.replace("#", "#" + alphaHex);
    }

    /**
     * A colour is dark when its perceived brightness is below half.
     */
    public static boolean isColorDark(int color) {
        // Weights each channel by how bright it looks. Pure red gives brightness 0.299, so
        // darkness is 0.701 and the colour is dark; white gives darkness 0. A darkness of exactly
        // 0.5 counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Builds a style attribute for an HTML element: a gradient from the colour (its alpha
     * ignored), opaque at the side opposite the given one, to transparent at the given side.
     *
     * @param side "top", "bottom", "left" or "right": the side the colour fades out toward
     * @return for example style='background:linear-gradient(to top, rgba(0,0,0,1) 0%, rgba(0,0,0,0) 100%);'
     */
    public static String createGradientHtmlBackgroundFromColor(String side, int color) {
        // The side is inserted as given, so it must be a CSS side keyword; each channel is written
        // as 0 to 255.
        String rgb = Color.red(color) + "," + Color.green(color) + "," + Color.blue(color);
        return "style='background:linear-gradient(to " + side + ", rgba(" + rgb + ",1) 0%, rgba(" + rgb + ",0) 100%);'";
    }

    // ---- text and HTML

    /**
     * @return the HTML text with its markup applied and its entities decoded
     */
    @SuppressWarnings("deprecation")
    public static Spanned spannedString(String html) {
        // Uses the one-argument Html.fromHtml, which is deprecated on newer platforms; that is why
        // the warning is suppressed.
        return Html.fromHtml(html);
    }

    /**
     * Applies a design profile's text format to a label text: "UPPERCASE", "LOWERCASE" or
     * "TITLECASE" (each word starts with a capital); any other format leaves the case as it is.
     * HTML entities in the text are decoded first.
     */
    public static Spanned applyTextStyle(String text, String textFormat) {
        // toString drops the spans, so only the decoded text survives. Markup such as bold is
        // lost, and the returned SpannableString carries no styling.
        String result = spannedString(text).toString();
        if (textFormat != null) {
            if (textFormat.equalsIgnoreCase("UPPERCASE")) {
                // Case changes follow the device's default locale, so results can differ between
                // languages.
                result = result.toUpperCase(Locale.getDefault());
            } else if (textFormat.equalsIgnoreCase("LOWERCASE")) {
                result = result.toLowerCase(Locale.getDefault());
            } else if (textFormat.equalsIgnoreCase("TITLECASE")) {
                StringBuilder builder = new StringBuilder(result.length());
                boolean wordStart = true;
                for (int i = 0; i < result.length(); i++) {
                    char c = result.charAt(i);
                    builder.append(wordStart ? Character.toUpperCase(c) : c);
                    // A character is capitalised only at the start or after whitespace, and the
                    // rest keep their case, so "the big DAY" becomes "The Big DAY".
                    wordStart = Character.isWhitespace(c);
                }
                result = builder.toString();
            }
        }
        return new SpannableString(result);
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder builder = new StringBuilder();
        // Reads up to 4096 chars per call until read returns -1 at the end of the stream; closing
        // the reader in finally also closes the given stream, even when reading fails.
        char[] buffer = new char[4096];
        int count;
        try {
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    public static <T> Iterable<T> iteratorToIterable(final Iterator<T> iterator) {
        // The Iterable hands back the same iterator each time, so it can be looped over only once,
        // as in a single for-each over JSONObject.keys().
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return iterator;
            }
        };
    }

    // ---- dates

    /**
     * @param date a server date, "yyyy-MM-dd HH:mm:ss" in UTC
     * @return the date, or null when the string is null or not in that format
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        // Makes a new formatter per call because SimpleDateFormat keeps mutable state and is not
        // thread-safe; Locale.US keeps parsing independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse reads a valid date from the start of the string and ignores any trailing text.
            return format.parse(date);
        } catch (ParseException e) {
            Log.w(TAG, "Cannot parse date: " + date);
            return null;
        }
    }

    /**
     * @return the date relative to now, such as "5 minutes ago" or "2 days ago"
     */
    public static String humaniseDate(Context context, Date date) {
        // MINUTE_IN_MILLIS makes minutes the smallest unit shown; date must not be null.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * @return a cache-busting query parameter with the current time in seconds, "t=1500000000"
     */
    public static String getTimeStamp() {
        // Integer division drops the milliseconds, so calls within the same second give the same
        // value.
        return "t=" + (System.currentTimeMillis() / 1000);
    }

    // ---- image URLs

    /**
     * Adds scaling parameters to an image URL.
     *
     * @param bounds parameters each starting with "&", for example "&w=1024&t=2017-01-01"
     */
    public static String getImageScalingUrl(String url, String bounds) {
        if (url == null) {
            return null;
        }
        // Joins with "&" when the URL already has a query; otherwise the leading "&" is swapped
        // for "?". "a.jpg" with "&w=1024" becomes "a.jpg?w=1024", and "a.jpg?x=1" becomes
        // "a.jpg?x=1&w=1024".
        if (url.contains("?")) {
            return url + bounds;
        }
        return url + "?" + bounds.substring(1);
    }

    /**
     * Adds the image's update date to its URL, so a changed image gets a new URL.
     *
     * @param dateUpdated "-1" when the image has no update date
     * @return null when the url is null
     */
    public static String getImageUrl(String url, String dateUpdated) {
        if (url == null) {
            return null;
        }
        // With "-1" the result is "a.jpg?t=-1", so an image with no update date keeps one fixed
        // URL.
        return getImageScalingUrl(url, "&t=" + dateUpdated);
    }

    // ---- hashing and encoding

    /**
     * @return the MD5 hash of the text as 32 lowercase hex digits
     */
    public static String getMd5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the text's UTF-8 bytes; the 16-byte digest gives 32 hex digits.
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0 to 255, so each byte prints as exactly two
                // digits, for example "0f".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are standard on every Java platform, so the checked exceptions are
            // wrapped rather than passed on to callers.
            throw new RuntimeException(e);
        }
    }

    public static String encodeTobase64PNG(Bitmap image) {
        return encodeToBase64(image, Bitmap.CompressFormat.PNG);
    }

    public static String encodeTobase64JPEG(Bitmap image) {
        return encodeToBase64(image, Bitmap.CompressFormat.JPEG);
    }

    private static String encodeToBase64(Bitmap image, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest setting; the whole bitmap is compressed into memory before
        // encoding.
        image.compress(format, 100, out);
        // NO_WRAP leaves out line breaks, giving one continuous Base64 string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ---- JSON

    /**
     * @return a deep copy of the object
     */
    public static JSONObject clone(JSONObject object) throws JSONException {
        // Round-trips through the JSON text, so nested objects and arrays become new instances
        // too, and later edits to either copy stay apart.
        return new JSONObject(object.toString());
    }

    /**
     * @return a list of deep copies of the objects
     */
    public static List<JSONObject> clone(List<JSONObject> objects) throws JSONException {
        // The copies keep the order of the input list.
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject object : objects) {
            copies.add(clone(object));
        }
        return copies;
    }

    /**
     * Puts every key of the source into the target, replacing the target's value for keys that
     * both have.
     *
     * @return the target
     */
    public static JSONObject merge(JSONObject target, JSONObject source) throws JSONException {
        // Shallow: a nested object or array from the source goes into the target as the same
        // instance, so later edits to it show in both; the target is changed in place.
        for (String key : iteratorToIterable(source.keys())) {
            target.put(key, source.get(key));
        }
        return target;
    }

    /**
     * The portal answers with an envelope: {"status": "success", "data": ...} when the request
     * succeeded, and another status with the error message in "data" when it did not.
     */
    public static boolean isRequestSucceeded(JSONObject response) {
        // optString gives an empty string when "status" is missing, so a malformed envelope counts
        // as failed instead of throwing; case is ignored.
        return response.optString("status").equalsIgnoreCase("success");
    }

    // ---- files

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a folder that is not empty.
            // listFiles returns null on an I/O error, and then the folder's own delete fails and
            // is logged.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // A failed delete is only logged: the caller gets no error, and sibling files are still
        // tried.
        if (!fileOrDirectory.delete()) {
            Log.w(TAG, "Cannot delete " + fileOrDirectory);
        }
    }

    // ---- device state

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and counts as offline, as does a network that exists but is
        // not yet connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return true when no activity of this app is in the foreground any more
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // Fills in the importance of this app's own process; any level other than foreground, such
        // as visible, counts as in the background.
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    // ---- user interface

    public static void writeToast(String message) {
        // Uses AppDetails.appContext, so no activity is needed, but that context must already be
        // set.
        Toast.makeText(AppDetails.appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the URL in a custom tab and records it as selected "url" content.
     */
    public static void openInChromeCustomTab(String url) {
        openInChromeCustomTab(url, true);
    }

    /**
     * Opens the URL in a custom tab, or in any browser when no app handles custom tabs.
     *
     * @param track whether to record the URL as selected "url" content; callers that record the
     *              content themselves pass false
     */
    public static void openInChromeCustomTab(String url, boolean track) {
        Log.d(TAG, "openInChromeCustomTab: " + url);
        Uri uri = Uri.parse(url);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Shows the page title in the tab's toolbar, not only the URL.
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        try {
            // Launched from AppDetails.baseActivity. When no app supports custom tabs this throws
            // and a plain ACTION_VIEW intent is tried; if that has no handler either, the failure
            // is only logged.
            customTabsIntent.launchUrl(AppDetails.baseActivity, uri);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Could not open custom tab", e);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                AppDetails.baseActivity.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "No app can open " + url, e2);
            }
        }
        // Tracking runs whichever way the URL opened, even when nothing could open it.
        if (track) {
            trackSelectContent("url", url, null);
        }
    }

    // ---- analytics

    /**
     * Logs an analytics event without parameters, when tracking is on.
     */
    public static void trackEvent(String eventName) {
        // The flag is read on every call, so switching AppDetails.trackingOn off stops logging at
        // once.
        if (AppDetails.trackingOn) {
            FirebaseAnalytics.getInstance(AppDetails.appContext).logEvent(eventName, null);
        }
    }

    /**
     * Logs a select_content event, when tracking is on.
     *
     * @param name the item's name, left out when null
     */
    public static void trackSelectContent(String contentType, String id, String name) {
        // Nothing is built or sent while tracking is off; openInChromeCustomTab calls this with
        // the content type "url" and no name.
        if (AppDetails.trackingOn) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            if (name != null) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            }
            FirebaseAnalytics.getInstance(AppDetails.appContext).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
}
