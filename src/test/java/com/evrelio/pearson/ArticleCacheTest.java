/*
 * Opens child app 1012 from the sign-in form, waits for the first section's articles to be written
 * to the cache, and then cuts the network and opens items from the section grid. The network is
 * cut in two ways. The connectivity shadow reports no active network, and a default proxy selector
 * throws on every request, so any fetch fails instead of being answered. The selector saved when
 * the app opens is put back after each test.
 */
package com.evrelio.pearson;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.fragments.HubsArticleReaderFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Caching a section's articles on the child app 1012 (no home style: the first section, News, shows at once). */
@RunWith(RobolectricTestRunner.class)
public class ArticleCacheTest extends JobTest {

    private BaseActivity activity;
    /**
     * Default proxy selector saved by openChildApp. It stays null if a test never opens the app,
     * and then backOnline restores nothing.
     */
    private ProxySelector online;

    private void openChildApp() {
        online = ProxySelector.getDefault();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());
        // The child app is loaded only after the sign-in form is up.
        PreviewAppController.loadChildApp("1012");
        waitUntil("the section", () -> AppDetails.hubsSingleCategoryViewFragment != null && AppDetails.hubsSingleCategoryViewFragment.isVisible());
    }

    @After
    public void backOnline() {
        if (online != null) {
            ProxySelector.setDefault(online);
        }
    }

    /** No network: the device says so, and no request reaches the stand-in. */
    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Throwing from select refuses every connection made through the default selector,
                // so any article shown offline must have come from the cache.
                throw new IllegalStateException("offline: " + uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private static boolean cached(String categoryAndId, String text) {
        // Both checks must hold: an entry exists for the category_id key, and its stored text
        // contains the expected body.
        return CacheController.isFileCached(categoryAndId) && CacheController.getCachedFile(categoryAndId).contains(text);
    }

    private static void tapItem(int position) {
        RecyclerView grid = AppDetails.hubsSingleCategoryViewFragment.getView().findViewById(R.id.hubs_article_grid);
        // Scrolling first makes the recycler bind the item, because
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        grid.scrollToPosition(position);
        waitUntil("item " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewWithTag("article").performClick();
    }

    private HubsArticleReaderFragment reader() {
        return (HubsArticleReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("articleViewer");
    }

    @Test
    public void aSectionsFirstArticlesAreCachedAndOpenOffline() {
        openChildApp();
        // Caching runs on its own after the section opens, so the test polls until news_n1 and
        // news_n2 both hold their bodies before cutting the network.
        waitUntil("the first articles cached", () -> cached("news_n1", "body of sample article 1.") && cached("news_n2", "body of sample article 2."));

        goOffline();
        tapItem(0);
        waitUntil("the reader", () -> reader() != null);
        // The reader feeds the cached HTML to its web view through loadDataWithBaseURL, so the
        // last such call must carry article 1's body.
        waitUntil("the cached article", () -> reader().webView != null && shadowOf(reader().webView).getLastLoadDataWithBaseURL() != null
                && shadowOf(reader().webView).getLastLoadDataWithBaseURL().data.contains("This is the body of sample article 1."));
    }

    @Test
    public void onlyOfflineItemsPerSectionAreCachedAndAnUncachedArticleNeedsTheNetwork() {
        // Set before the app opens so the limit applies to the first caching pass. With 3 per
        // section, news_n1 to news_n3 are cached and news_n4 is not.
        CacheController.cacheOfflineItemsPerSection(3);
        openChildApp();
        waitUntil("three articles cached", () -> cached("news_n3", "body of sample article 3."));
        // The limit counts per section, so the newsletter and books sections get their first items
        // cached as well.
        waitUntil("the other sections' first articles", () -> cached("newsletter_e2", "e2") && cached("books_bv90", "bv90"));
        assertTrue(cached("news_n1", "body of sample article 1."));
        assertFalse(CacheController.isFileCached("news_n4"));

        goOffline();
        // Position 3 is the fourth item, past the three cached. Offline it cannot be loaded, so a
        // toast shows and no reader fragment is added.
        tapItem(3);
        waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("We need internet to load this article!", ShadowToast.getTextOfLatestToast());
        assertNull(reader());
    }
}
