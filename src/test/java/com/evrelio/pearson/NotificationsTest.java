/*
 * Checks push notification handling end to end, on top of the parent app 1001 and its child 1011.
 * One test waits until the device token cached by the app appears in the apps host's registration
 * list for 1001, then checks the fields sent with it. The others hand a RemoteMessage to the
 * listener service, check the dialog it shows and tap Open, then follow each action type to its
 * target: a URL, an app, a child app, a section, an article or a book page. Actions that name 1001
 * reload its cached copy, whose trial has ended, so those tests go on through
 * openParentPastTheTrialCheck.
 */
package com.evrelio.pearson;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.ParentAppController;
import com.evrelio.pearson.helpers.MyFirebaseListenerService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device token is registered, a push shows the Open dialog, and each action lands on its target. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest extends ChildAppJobTest {

    /**
     * Toast count taken just before Open is tapped, so the trial check waits match only a toast
     * shown after that tap.
     */
    private int toasts;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());
        // as signing in leaves it
        AppDetails.loadedApiKey = "ak-demo-7f3c21";
        // The registration test later expects this same key in the record sent with the token.
        CacheController.cacheAPIKey(AppDetails.loadedApiKey);
    }

    /** The parent app 1001 as loadDesignProfile goes on with it when its trial has not ended. */
    static void openParentPastTheTrialCheck() {
        AppDetails.currentNotificationID = "1001";
        AppDetails.parentAppController = new ParentAppController();
        ParentAppController.requestListAndLaunchParentView("1001", false);
    }

    /** Hands a push in as the host would, and taps Open on the dialog it shows. */
    private void receiveAndOpen(String action) {
        // create() runs the service's onCreate before the message is delivered.
        MyFirebaseListenerService service = Robolectric.buildService(MyFirebaseListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", action),
                new RemoteMessage.Notification("Sample news", "Something new to read", null, null)));
        // Idling the main looper runs any posted work, so the dialog is there to be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sample news", shadowOf(dialog).getTitle().toString());
        assertEquals("Something new to read", shadowOf(dialog).getMessage().toString());
        // The action is offered on the neutral button, labelled Open.
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        toasts = ShadowToast.shownToastCount();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action reloads the cached parent app, whose trial has ended: then the test goes on past the check. */
    private void expiredThenParentPastTheTrialCheck() {
        // The count check is needed because the latest toast may still be an earlier expired
        // message unless the count has grown past the one recorded before the tap.
        waitUntil("the trial check", () -> ShadowToast.shownToastCount() > toasts
                && activity.getString(R.string.app_expired).equals(ShadowToast.getTextOfLatestToast()));
        openParentPastTheTrialCheck();
    }

    private static JsonArray registrations(String appId) throws Exception {
        // Reads the host's registration list for the app directly, so the check does not depend on
        // what the app reports about itself.
        URL url = new URL("https://mobileapps.vendor.example/rest/devicetoken/createOrUpdate/app/" + appId);
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            // Only the "data" array is returned; each element is expected to carry a "token"
            // string.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("data");
        }
    }

    private static JsonObject registration(String appId, String token) throws Exception {
        for (JsonElement e : registrations(appId)) {
            if (e.getAsJsonObject().get("token").getAsString().equals(token)) {
                return e.getAsJsonObject();
            }
        }
        // Null when no entry has the token, which the wait below treats as not yet registered.
        return null;
    }

    @Test
    public void theTokenIsRegisteredAndAPushOpensItsUrl() throws Exception {
        openParentPastTheTrialCheck();
        // Waits until the token is cached, non-empty and listed on the host. An exception from the
        // lookup fails the test at once instead of being retried.
        waitUntil("the registered token", () -> {
            try {
                String token = CacheController.getCachedFirebaseCloudMessagingInstanceId();
                return token != null && token.length() > 0 && registration("1001", token) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JsonObject sent = registration("1001", CacheController.getCachedFirebaseCloudMessagingInstanceId());
        // The record carries the key set in start, marks the device as preview, and lists child
        // app 1011 among its applications.
        assertEquals("ak-demo-7f3c21", sent.get("apiKey").getAsString());
        assertTrue(sent.get("preview").getAsBoolean());
        assertTrue(sent.getAsJsonArray("applications").toString().contains("\"1011\""));

        receiveAndOpen("{\"type\": \"url\", \"url\": \"https://www.vendor.example/news/n5\"}");
        // A url action ends in an ACTION_VIEW intent for exactly that address.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.vendor.example/news/n5", view.getDataString());
    }

    @Test
    public void aPushWithoutANotificationPartStillOffersItsAction() {
        MyFirebaseListenerService service = Robolectric.buildService(MyFirebaseListenerService.class).create().get();
        // The notification part is null here, so the data part alone must still bring up the
        // dialog with its Open button.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("action", "{\"type\": \"url\", \"url\": \"https://www.vendor.example/news/n5\"}"), null));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.vendor.example/news/n5", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAppActionLoadsThatAppWhoseTrialHasEnded() {
        receiveAndOpen("{\"type\": \"app\", \"appId\": \"1002\"}");
        // An app action stores its app ID as the cached pin before loading it.
        assertEquals("1002", CacheController.getCachedPin());
        waitUntil("the trial check", () -> ShadowToast.shownToastCount() > toasts
                && activity.getString(R.string.app_expired).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aChildSectionAndArticleActionOpensThatArticleBehindTheParent() {
        receiveAndOpen("{\"type\": \"article\", \"appId\": \"1001\", \"childApp\": \"1011\", \"section\": \"news\", \"article\": \"n3\"}");
        expiredThenParentPastTheTrialCheck();
        // Once the parent is past the check, child 1011 is recognised by its hub ID.
        waitUntil("the child app", () -> AppDetails.isChildApp() && "hub-template".equals(AppDetails.hubId));
        // The target article n3 must then be open with its body text.
        articlePageShowing("body of sample article 3.");
    }

    @Test
    public void aChildActionAndASectionActionOpenTheirTargetsBehindTheParent() {
        receiveAndOpen("{\"type\": \"child\", \"appId\": \"1001\", \"childApp\": \"1011\"}");
        expiredThenParentPastTheTrialCheck();
        waitUntil("the child app", () -> AppDetails.isChildApp() && "hub-template".equals(AppDetails.hubId)
                && AppDetails.templatedHomeScreenFragment != null && AppDetails.templatedHomeScreenFragment.isVisible());

        // The second push goes through the same helper. The toast count it records keeps the
        // second wait from matching the first expired toast.
        receiveAndOpen("{\"type\": \"section\", \"appId\": \"1001\", \"childApp\": \"1011\", \"section\": \"alerts\"}");
        expiredThenParentPastTheTrialCheck();
        waitUntil("the section", () -> AppDetails.templatedSingleCategoryViewFragment != null
                && AppDetails.templatedSingleCategoryViewFragment.isVisible()
                && "alerts".equals(AppDetails.hubsController.getCurrentCategory().getCategoryId()));
    }

    @Test
    public void aPageActionOpensTheBookAtThatPage() {
        receiveAndOpen("{\"type\": \"page\", \"appId\": \"1001\", \"childApp\": \"1011\", \"section\": \"books\", \"article\": \"bv100\", \"page\": \"2\"}");
        expiredThenParentPastTheTrialCheck();
        waitUntil("the book", () -> {
            // peek leaves the intent in the queue, so the assertions below can take it with
            // getNextStartedActivity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(FlipbookActivity.class.getName());
        });
        Intent book = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://books.vendor.example/books/v100/", book.getStringExtra("flipbook"));
        // The page arrives as the string "2" in the action but reaches the book as an int extra;
        // -1 would mean the extra is missing.
        assertEquals(2, book.getIntExtra("page", -1));
    }
}
