package com.evrelio.pearson;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.fragments.HubsArticleReaderFragment;
import com.evrelio.pearson.views.TemplatedView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading and sharing articles on the child apps 1012 (no home page: a section's items, the side panel) and 1011 (template). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // a later child app would keep 1011's template
public class ArticleReaderTest extends ChildAppJobTest {

    @Before
    public void openTheAppWithoutAHomePage() {
        openChildApp("1012");
        waitUntil("the first item", () -> cell(0, "article") != null);
    }

    private WebView readerShowing(String text) {
        // Polls until the reader fragment exists and its web view's last loaded HTML holds the
        // text, so the returned view already shows that article.
        waitUntil("the article " + text, () -> reader() != null && html(reader().webView).contains(text));
        return reader().webView;
    }

    private HubsArticleReaderFragment reader() {
        return (HubsArticleReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("articleViewer");
    }

    private Intent viewed(String url) {
        // Takes the next recorded started activity, so each call checks a later intent than the
        // call before it.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        return view;
    }

    @Test
    public void anArticleShowsItsHtmlWithImagesInlinedFollowsItsLinksAndTheNextArticle() {
        cell(0, "article").performClick();
        WebView webView = readerShowing("This is the body of sample article 1.");
        // the first image is the top image; the others are inlined
        assertFalse(html(webView).contains("media/red.png") || html(webView).contains("media/blue.png"));
        assertTrue(html(webView).contains("src='data:image/png;base64,"));
        assertEquals("article://n1", shadowOf(webView).getLastLoadDataWithBaseURL().historyUrl);
        assertTrue(html(webView).contains("nexthub://n2"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An https link is claimed by the client (true) and sent out as a view intent, which
        // viewed then consumes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.vendor.example/news/n2"));
        viewed("https://www.vendor.example/news/n2");
        client.shouldOverrideUrlLoading(webView, "article://n3");
        assertTrue(html(readerShowing("body of sample article 3.")).contains("nexthub://n4"));
        client.shouldOverrideUrlLoading(webView, "nexthub://n4");
        readerShowing("body of sample article 4.");
    }

    @Test
    public void eachTypeShowsItsOwnHtmlOrGoesWhereTheCodeSendsIt() {
        openSection("newsletter");
        cell(0, "article").performClick();
        // A newsletter renders its own HTML, with the issue title next to the body.
        assertTrue(html(readerShowing("Hello reader, here is what happened this week.")).contains("Newsletter issue 1"));

        // Closes the reader before picking another section, so reader() can only find the one
        // opened next.
        activity.fragmentsController.removeArticleViewer();
        openSection("alerts");
        cell(0, "article").performClick();
        String alert = html(readerShowing("Topic 1 was mentioned on a site you follow."));
        // An alert's HTML links to its page on the site with the orgArticleUrl class.
        assertTrue(alert.contains("href='https://www.vendor.example/alerts/g1' class='orgArticleUrl'"));

        activity.fragmentsController.removeArticleViewer();
        openSection("slides");
        cell(0, "article").performClick();
        // A slides item opens no reader. It goes out directly as a view intent on the deck's link.
        viewed("https://www.slideshare.net/demo/deck-1");
    }

    @Test
    public void shareSendsTheArticlesLink() {
        cell(0, "share").performClick();
        assertShared("https://www.vendor.example/news/n1");

        cell(0, "article").performClick();
        WebView webView = readerShowing("This is the body of sample article 1.");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sharetime://n1");
        assertShared("https://www.vendor.example/news/n1");
    }

    @Test
    public void templatedArticlePageShowsItsHtmlWithImagesInlinedFollowsItsLinksAndShares() {
        // Switches from 1012, opened in @Before, to the template app 1011 within the same
        // activity.
        PreviewAppController.loadChildApp("1011");
        waitUntil("the template home page", () -> AppDetails.templatedHomeScreenFragment != null && AppDetails.templatedHomeScreenFragment.isVisible());
        // Opens news item n1 on the template's article page directly, without tapping a home cell.
        TemplatedView.openArticle("news", "n1", null, "homePage", (View) null);
        WebView webView = articlePageShowing("This is the body of sample article 1.");
        assertFalse(html(webView).contains("media/blue.png"));
        assertTrue(html(webView).contains("src='data:image/png;base64,"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "https://www.vendor.example/news/n2");
        viewed("https://www.vendor.example/news/n2");
        client.shouldOverrideUrlLoading(webView, "nexthub://n2");
        webView = articlePageShowing("This is the body of sample article 2.");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sharetime://n2");
        assertShared("https://www.vendor.example/news/n2");
    }
}
