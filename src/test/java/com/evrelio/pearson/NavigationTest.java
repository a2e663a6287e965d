/*
 * Drives the main activity under Robolectric to check the floating menu and the back button once
 * an app is open. Each test starts from the sign-in form and opens app 1002 from a cached profile
 * while the apps host is made unreachable, so the trial check runs on that cached copy.
 * Reachability is switched back on once the app's section has loaded. The tests share static state
 * in AppDetails and the host switch, so the switch is reset after every test.
 */
package com.evrelio.pearson;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.PreviewAppController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends JobTest {

    /**
     * Runs after each test, even a failing one, so a test that leaves the host unreachable cannot
     * change what the next test sees.
     */
    @After
    public void reachable() {
        DesignProfileTest.appsHostUnreachable(false);
    }

    /** An app behind the trial check: a test's own cached profile, opened while the apps host does not answer. */
    private static BaseActivity startWithOwnApp() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        StartTest.form();
        openOwnApp(activity);
        return activity;
    }

    private static void openOwnApp(BaseActivity activity) {
        DesignProfileTest.appsHostUnreachable(true);
        // The cached profile expires 3600000 ms (one hour) after now, so this copy passes the
        // trial check while the host gives no newer answer.
        DesignProfileTest.remember("1002", DesignProfileTest.ownProfile("Running Copy", System.currentTimeMillis() + 3600000));
        activity.restoreApp(true);
        waitUntil("the app's section", () -> AppDetails.hubsSingleCategoryViewFragment != null
                && AppDetails.hubsSingleCategoryViewFragment.isVisible() && AppDetails.hubsSingleCategoryViewFragment.hasLoaded());
        // Turned back on only after the section has loaded, so later requests in the test, such as
        // a refresh, reach the host.
        DesignProfileTest.appsHostUnreachable(false);
    }

    private static void tapMenu(BaseActivity activity, int button) {
        // The menu button is clicked first because the target buttons sit in the floating menu it
        // opens.
        activity.findViewById(R.id.floatingMenuButton).performClick();
        activity.findViewById(button).performClick();
    }

    @Test
    public void theFloatingMenuRefreshesTheAppAndItsListOpensTheForm() {
        BaseActivity activity = startWithOwnApp();
        tapMenu(activity, R.id.floatListButton);
        StartTest.form();
        // The list button must close the floating menu as it returns to the form.
        assertFalse(activity.findViewById(R.id.floatingMenuContainer).isShown());

        // refresh asks the portal for the app again, whose copy's trial has ended
        openOwnApp(activity);
        // The host is reachable again here, so the refresh fetches app 1002 afresh, and this time
        // its trial check fails.
        tapMenu(activity, R.id.floatingRefreshButton);
        DesignProfileTest.waitForToast(activity.getString(R.string.app_expired));
        String url = PreviewAppController.getAppUrl("1002", AppDetails.AppMode.APP_MODE_UNKNOWN, false);
        // The refetched answer is cached under the same URL that the controller builds for this
        // app and mode.
        assertTrue(CacheController.getJson("1002", url).contains("Demo Standard App"));
        StartTest.form();
    }

    @Test
    public void backStepsBackAndTwoBacksWithinTwoSecondsLeave() {
        BaseActivity activity = startWithOwnApp();
        RecyclerView grid = AppDetails.hubsSingleCategoryViewFragment.getView().findViewById(R.id.hubs_article_grid);
        waitUntil("the section's items", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewWithTag("article").performClick();
        // Two back stack entries: the section, then the article opened from its first item.
        waitUntil("the article", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);

        activity.onBackPressed();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // One back press pops the article and shows the section again, without leaving.
        assertTrue(AppDetails.hubsSingleCategoryViewFragment.isVisible());

        String prompt = activity.getString(R.string.backClosePrompt);
        activity.onBackPressed();
        assertEquals(prompt, ShadowToast.getTextOfLatestToast());
        // After a two-second wait the first prompt's window has run out, so the next back only
        // prompts again. The back after that, with no wait, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
