/*
 * Base for tests that open a child app from the sign-in form and then poll its screens through
 * static AppDetails fields. openChildApp sets the activity field that openSection and assertShared
 * read, so it must run first. cell, html and articlePageShowing return null or an empty string
 * until the awaited view exists. That lets them be polled inside waitUntil without throwing.
 */
package com.evrelio.pearson;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.PreviewAppController;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs behind the trial check: a child app (the sample apps 1011-1014), which the code exempts. */
public abstract class ChildAppJobTest extends JobTest {

    protected BaseActivity activity;

    protected void openChildApp(String appId) {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());
        PreviewAppController.loadChildApp(appId);
        // The hub counts as ready when seven categories are loaded and either the section screen
        // (an app without a home page, such as 1012) or the template home (1011) is visible.
        waitUntil("the hub", () -> AppDetails.hubsController != null && AppDetails.hubsController.currentCategories.size() == 7
                && (AppDetails.hubsSingleCategoryViewFragment != null && AppDetails.hubsSingleCategoryViewFragment.isVisible()
                || AppDetails.templatedHomeScreenFragment != null && AppDetails.templatedHomeScreenFragment.isVisible()));
    }

    /** Picks a section in the side panel of the app without a home page (1012). */
    protected void openSection(String id) {
        ListView panel = activity.findViewById(R.id.left_drawer);
        // Side panel rows follow the order of currentCategories, so a category's index there is
        // its row position.
        int index = AppDetails.hubsController.currentCategories.indexOf(AppDetails.hubsController.getCategoryWithId(id));
        // Builds that row's view from the adapter and clicks it, rather than looking for it among
        // the drawer's laid-out children.
        activity.sidePanelHubsAdapter.getView(index, null, panel).performClick();
        // The section fragment may still hold the previous section's articles. So the wait also
        // checks that the first article's category is the one picked and that its first cell is
        // bound.
        waitUntil("section " + id, () -> AppDetails.hubsSingleCategoryViewFragment.isVisible()
                && AppDetails.hubsSingleCategoryViewFragment.articles.get(0).categoryId.equals(id) && cell(0, "article") != null);
    }

    /** The view with that tag in the section's item at that position, once it is laid out. */
    protected static View cell(int position, String tag) {
        RecyclerView grid = find(AppDetails.hubsSingleCategoryViewFragment.getView(), RecyclerView.class);
        // Null while the grid or the item's holder is not laid out yet.
        RecyclerView.ViewHolder holder = grid == null ? null : grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewWithTag(tag);
    }


    /** The HTML last loaded into the first web view under the view. */
    protected static String html(View view) {
        WebView webView = find(view, WebView.class);
        // Empty when there is no web view or nothing has been loaded into it, so a contains()
        // check in a wait is simply false.
        return webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The templated article page, once it shows that text. */
    protected static WebView articlePageShowing(String text) {
        waitUntil("the article page " + text, () -> AppDetails.templatedArticleReaderFragment != null
                && AppDetails.templatedArticleReaderFragment.isVisible() && html(AppDetails.templatedArticleReaderFragment.getView()).contains(text));
        return find(AppDetails.templatedArticleReaderFragment.getView(), WebView.class);
    }

    protected void assertShared(String link) {
        // Sharing opens a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the link as
        // EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
