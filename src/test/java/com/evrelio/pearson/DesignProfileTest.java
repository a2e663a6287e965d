/*
 * Checks how the app gets an app's profile in four situations. Online after signing in, it fetches
 * the profile. Offline, it uses the cached copy. With neither, it shows a retry dialog. It also
 * reads the answer's status envelope. remember seeds what a previous run leaves, restoreApp(true)
 * starts the load, and the outcome is read from toasts, the cached JSON or the loaded PreviewApp.
 * The default proxy selector is swapped to make the apps host unreachable, and it is reset after
 * every test.
 */
package com.evrelio.pearson;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.helpers.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DesignProfileTest extends JobTest {

    /**
     * The selector in force when the class loads; putting it back undoes appsHostUnreachable.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** The apps host stops answering: its requests go to a port where nothing listens. */
    static void appsHostUnreachable(boolean unreachable) {
        ProxySelector.setDefault(!unreachable ? DIRECT : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to the apps host go through an HTTP proxy at localhost port 1, so
                // they fail to connect while other hosts are reached directly.
                return Collections.singletonList(!uri.getHost().equals("mobileapps.vendor.example") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** What a previous run leaves: the key, the last app and, unless null, its cached profile. */
    static void remember(String pin, String profile) {
        CacheController.cacheAPIKey(StartTest.DEMO_KEY);
        CacheController.cachePin(pin);
        // The key is both cached and set as the loaded key, matching the state after a sign-in.
        AppDetails.loadedApiKey = StartTest.DEMO_KEY;
        if (profile != null) {
            // The profile is stored under the pin and the app URL built with APP_MODE_UNKNOWN, the
            // same pair used to read it back.
            CacheController.updateJson(pin, PreviewAppController.getAppUrl(pin, AppDetails.AppMode.APP_MODE_UNKNOWN, false), profile);
        }
    }

    /** A test's own profile of app 1002 (a standard app on the one-section hub) with its trial's end. */
    static String ownProfile(String name, long previewEnd) {
        // previewEndDate is written as epoch milliseconds in a string, for example the current
        // time minus 1000 for a trial that ended a second ago.
        return "{\"status\":\"success\",\"data\":{\"appId\":\"1002\",\"appName\":\"" + name + "\",\"appHubId\":\"hub-none\","
                + "\"hubAppKey\":\"hk-none\",\"previewEndDate\":\"" + previewEnd + "\",\"isMasterApp\":false,"
                + "\"homeScreen\":{\"activeStyle\":\"none\"}}}";
    }

    static void waitForToast(String text) {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void reachable() {
        // Runs after each test so an unreachable host does not carry into the next one.
        appsHostUnreachable(false);
    }

    @Test
    public void choosingAnAppLoadsAndCachesItsProfileAndItsEndedTrialReturnsToTheForm() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View form = StartTest.form();
        StartTest.signIn(form, "demo@example.com", "demo-pass-1");
        ListView apps = StartTest.listedApps(form, 2);

        // Position 1 is the second of the two listed apps, whose profile is then found cached
        // under 1002.
        apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
        waitForToast(activity.getString(R.string.app_expired));
        // Read back with the same pin and URL key that remember writes with.
        String cached = CacheController.getJson("1002", PreviewAppController.getAppUrl("1002", AppDetails.AppMode.APP_MODE_UNKNOWN, false));
        assertTrue(cached.contains("\"appName\": \"Demo Standard App\""));
        StartTest.form();
    }

    @Test
    public void offlineTheCachedCopyOpensUnlessItsTrialHasJustEnded() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // No active network, so restoreApp has only the cached copy to go on.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // An end one second in the past: the copy is found, but its trial has just ended.
        remember("1002", ownProfile("Ended Copy", System.currentTimeMillis() - 1000));
        activity.restoreApp(true);
        waitForToast(activity.getString(R.string.app_expired));
        StartTest.form();

        // Overwrites the same cache entry with an end one hour ahead (3600000 ms), so this copy
        // opens.
        remember("1002", ownProfile("Running Copy", System.currentTimeMillis() + 3600000));
        activity.restoreApp(true);
        assertEquals("Running Copy", PreviewApp.getInstance().getAppName());
        assertTrue(AppDetails.isStandardApp());
    }

    @Test
    public void withNeitherAnAnswerNorACachedCopyTheRetryDialogShowsAndRetries() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        StartTest.form();
        // Host unreachable and nothing cached, so the profile can be neither fetched nor restored.
        appsHostUnreachable(true);
        remember("1002", null);
        activity.restoreApp(true);
        waitUntil("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.could_not_find_app), shadowOf(retry).getMessage().toString());

        // Reachable again before the retry, so the retry fetches 1002's profile, whose trial has
        // ended.
        appsHostUnreachable(false);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(activity.getString(R.string.app_expired));
    }

    @Test
    public void theAnswerEnvelopeDecidesAndAnErrorAnswerShowsItsMessage() throws Exception {
        // Upper-case SUCCESS passes, an error status fails, and a missing status fails too.
        assertTrue(Utils.isRequestSucceeded(new JSONObject("{\"status\":\"SUCCESS\",\"data\":{}}")));
        assertFalse(Utils.isRequestSucceeded(new JSONObject("{\"status\":\"error\",\"data\":\"x\"}")));
        assertFalse(Utils.isRequestSucceeded(new JSONObject("{\"data\":{}}")));

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Pin 9999 with nothing cached: the host's error answer comes back and its message shows
        // as a toast.
        remember("9999", null);
        activity.restoreApp(true);
        waitForToast("App not found");
        StartTest.form();
    }
}
