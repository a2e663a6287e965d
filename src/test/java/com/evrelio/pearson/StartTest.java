/*
 * Robolectric tests of the app's first screen. One test starts with nothing stored, signs in
 * through the form and waits for the listed apps. The other first stores a key and a pin in
 * CacheController, so the start lists that key's apps and can reopen the remembered app. The
 * helpers form, signIn and listedApps wait for AppDetails.appFormFragment to be visible, fill and
 * submit the fields, and wait for the list to reach an exact row count.
 */
package com.evrelio.pearson;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.PreviewAppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest {

    /**
     * The key the first test expects sign-in to load, and the one the second test stores as if a
     * previous run had kept it.
     */
    static final String DEMO_KEY = "ak-demo-7f3c21";

    /** The sign-in form once the app has put it on screen. */
    static View form() {
        // Both checks are needed: the field stays null until the fragment exists, and the fragment
        // can exist before it is visible.
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());
        return AppDetails.appFormFragment.getView();
    }

    static void signIn(View form, String username, String password) {
        ((EditText) form.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) form.findViewById(R.id.txtPassword)).setText(password);
        form.findViewById(R.id.btnLogin).performClick();
    }

    static ListView listedApps(View form, int count) {
        ListView apps = form.findViewById(R.id.listViewApps);
        // The count must match exactly, so extra rows also keep it waiting; the list may not have
        // an adapter yet.
        waitUntil(count + " listed apps", () -> apps.getAdapter() != null && apps.getAdapter().getCount() == count);
        return apps;
    }

    @Test
    public void firstStartShowsTheSignInFormAndSignsInAgainstThePortal() {
        // Only create and start run here, so the form can be checked before the rest of the
        // lifecycle runs.
        ActivityController<BaseActivity> start = Robolectric.buildActivity(BaseActivity.class).create().start();

        // nothing is remembered yet: the form shows its sign-in fields, not a list of apps for a key
        assertEquals(View.GONE, AppDetails.appFormFragment.getView().findViewById(R.id.layoutAppList).getVisibility());
        start.postCreate(null).resume().visible();
        View form = form();
        assertTrue(form.findViewById(R.id.txtUsername).isShown());
        assertTrue(form.findViewById(R.id.txtPassword).isShown());

        signIn(form, "demo@example.com", "demo-pass-1");
        // The list reaching two rows is the sign that the sign-in went through.
        listedApps(form, 2);
        assertEquals(DEMO_KEY, AppDetails.loadedApiKey);
    }

    @Test
    public void aStartWithARememberedKeyListsItsAppsAndRestoresTheRememberedApp() {
        // what a previous run leaves: the portal's key and the last opened app
        CacheController.cacheAPIKey(DEMO_KEY);
        CacheController.cachePin("1002");

        // setup() runs the whole lifecycle through visible in one call, unlike the step-by-step
        // start in the first test.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View form = form();
        listedApps(form, 2);
        assertTrue(form.findViewById(R.id.layoutAppList).isShown());

        // the path the app takes to reopen the last app (notifications, the parent's home)
        activity.restoreApp(true);
        String expired = activity.getString(R.string.app_expired);
        waitUntil("the remembered app's answer", () -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(CacheController.getJson("1002",
                PreviewAppController.getAppUrl("1002", AppDetails.AppMode.APP_MODE_UNKNOWN, false)));
        // Called only to wait: after the expired app, the sign-in form is expected back on screen.
        form();
    }
}
