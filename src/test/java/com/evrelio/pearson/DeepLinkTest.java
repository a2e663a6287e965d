/*
 * Starts the base activity with an ACTION_VIEW intent carrying a share link, then checks where the
 * link leads. That is either a child app's article page, or the action, child, section, article
 * and page that the notifications controller reads from the path, plus the cached pin. An API key
 * is cached before each test so the app acts as already signed in.
 */
package com.evrelio.pearson;

import android.content.Intent;
import android.net.Uri;

import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.NotificationsController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** A deep link (the intent's data URI, through the dynamic link stand-in) opens its target. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest extends ChildAppJobTest {

    @Before
    public void signedIn() {
        // as signing in leaves it
        CacheController.cacheAPIKey("ak-demo-7f3c21");
    }

    private static BaseActivity open(String link) {
        return Robolectric.buildActivity(BaseActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    @Test
    public void aLinkToAnArticleOfAChildOpensThatArticle() {
        // The path names parent app 1001, its child 1011, section news and article n3.
        BaseActivity activity = open("https://share.vendor.example/hub-template/app/1001/childApp/1011/section/news/article/n3");
        // the parent's trial has ended: the test goes on past the check, as the app would
        waitUntil("the trial check", () -> activity.getString(R.string.app_expired).equals(ShadowToast.getTextOfLatestToast()));
        NotificationsTest.openParentPastTheTrialCheck();
        // Only once past the parent's check does the child's article page show article 3.
        articlePageShowing("body of sample article 3.");
    }

    @Test
    public void theMostSpecificKeyDecidesAndTheFirstSegmentAndATrailingKeywordAreSkipped() {
        // After the skipped first segment come the keys app, childApp, page, section and article.
        // page is the most specific, so it sets the action with 4 as the page to load. article
        // ends the path with no value after it, so the article to open is empty.
        open("https://share.vendor.example/app/childApp/1012/page/4/section/news/article");
        waitUntil("the link's action", () -> "page".equals(NotificationsController.getAction()));
        assertEquals("1012", BaseActivity.notificationsController.getChildToOpen());
        assertEquals("news", BaseActivity.notificationsController.getSectionToOpen());
        assertEquals("", BaseActivity.notificationsController.getArticleToOpen());
        assertEquals("4", NotificationsController.getArticlePageToBeLoaded());

        // Here the first segment x is skipped, and app alone sets the action, with its value 1002
        // cached as the pin.
        open("https://share.vendor.example/x/app/1002");
        waitUntil("the link's action", () -> "app".equals(NotificationsController.getAction()));
        assertEquals("1002", CacheController.getCachedPin());
    }
}
