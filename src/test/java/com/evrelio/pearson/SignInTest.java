/*
 * Drives the sign-in form through a refused and a successful sign-in, the remembered key and
 * password on the next start, and the commands typed into the e-mail field. Commands switch the
 * server environment flags, clear the caches together with the settings, or open the settings
 * screen. The environment survives a restart of the application. After each command the test reads
 * the endpoint getters on AppDetails to show which flags are set.
 */
package com.evrelio.pearson;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.activities.SettingsActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends JobTest {

    @Test
    public void signInListsTheUsersAppsDeniesAWrongPasswordAndTheRememberedPasswordFillsTheForm() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        View form = StartTest.form();

        StartTest.signIn(form, "demo@example.com", "wrong-pass");
        // A wrong password is refused with a toast, and the form stays on the e-mail field without
        // listing apps.
        waitUntil("the denial", () -> "Access denied".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.findViewById(R.id.layoutAppList).isShown());
        assertTrue(form.findViewById(R.id.txtUsername).isShown());

        StartTest.signIn(form, "demo@example.com", "demo-pass-1");
        // listedApps is given the expected count of two apps; the second one is the demo standard
        // app.
        ListView apps = StartTest.listedApps(form, 2);
        assertEquals("Demo Standard App", apps.getAdapter().getItem(1));

        // the next start lists the apps with the remembered key; back at the form, the remembered
        // password comes with the e-mail
        Robolectric.buildActivity(BaseActivity.class).setup();
        // With the key remembered, the second start goes straight to the app list, so the back
        // button is needed to reach the form.
        View next = StartTest.form();
        StartTest.listedApps(next, 2);
        next.findViewById(R.id.buttonBackToLogin).performClick();
        ((EditText) next.findViewById(R.id.txtUsername)).setText("demo@example.com");
        // Typing the e-mail alone fills in the password stored for it at the last successful
        // sign-in.
        assertEquals("demo-pass-1", ((EditText) next.findViewById(R.id.txtPassword)).getText().toString());
    }

    private static void type(View form, String command) {
        EditText username = form.findViewById(R.id.txtUsername);
        username.setText(command);
        // A recognised command is cleared from the field once it runs, which the test checks after
        // each one.
        assertEquals("", username.getText().toString());
    }

    @Test
    public void typedCommandsSwitchAndKeepTheEnvironmentClearTheCachesAndOpenTheSettings() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        View form = StartTest.form();
        // With no command typed, the default central endpoint is used.
        assertEquals("https://central.vendor.example/", AppDetails.centralEndpoint());

        // each flag wins over the ones typed before it: reseller, then release candidate, then dev
        type(form, "mod_dev");
        assertEquals("https://test-central.vendor.example/", AppDetails.centralEndpoint());
        // Release candidate is turned on after dev and wins, so the apps endpoint moves to its
        // release candidate host.
        type(form, "mod_rc");
        assertEquals("https://rc-mobileapps.vendor.example/", AppDetails.appsEndpoint());
        type(form, "mod_resell");
        assertEquals("https://hubs.vendor-reseller.example/", AppDetails.hubsEndpoint());
        // Typing mod_rc a second time turns that flag off. With reseller still on, the reseller's
        // own share endpoint is used.
        type(form, "mod_rc");
        assertEquals("https://share.vendor-reseller.example/", AppDetails.shareEndpoint());
        // A second mod_resell turns reseller off too, leaving only dev, whose test share endpoint
        // is shown.
        type(form, "mod_resell");
        assertEquals("https://test-share.vendor.example/", AppDetails.shareEndpoint());

        // the next start keeps the environment: the application reads it back
        AppDetails.useDevEnv = false;
        // Clearing the flag in memory and rerunning the application's onCreate shows that the dev
        // flag is read back from storage.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("https://test-mobileapps.vendor.example/", AppDetails.appsEndpoint());

        // signing in on that environment is remembered, and mod_reset clears it with the settings
        StartTest.signIn(form, "demo@example.com", "demo-pass-1");
        StartTest.listedApps(form, 2);
        // Quality is set to 50 first, so the reset has a change to undo back to 90.
        CacheController.cacheImageQualitySetting(50);
        type(form, "mod_reset");
        assertEquals("Cleared all caches.", ShadowToast.getTextOfLatestToast());
        // After the reset, the cached key reads "EMPTY", the password for the address is gone and
        // the dev flag is off.
        assertEquals("EMPTY", CacheController.getCachedAPIKey());
        assertNull(CacheController.getCachedPasswordFor("demo@example.com"));
        assertEquals(90, CacheController.getCachedImageQualitySetting());
        assertFalse(CacheController.getCachedUseDevEnv());

        type(form, "mod_set");
        // mod_set starts the settings activity from the main one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
