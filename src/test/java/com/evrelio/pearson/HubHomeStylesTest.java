/*
 * Opens each child app from the sign-in form and checks its home style. 1012 goes straight to its
 * first section, with a side panel for the rest. 1013 shows pages of section buttons, and 1014
 * shows a summary of every section with its latest items. 1011 shows a template home, index and
 * article page. Screens are read through shown, which collects visible texts, and tapped through
 * the nearest clickable ancestor of a text. The a_, b_, c_, d_ and z_ prefixes fix the run order
 * so the template app runs last.
 */
package com.evrelio.pearson;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.hubs.HubsCategoryInterface;
import com.evrelio.pearson.controllers.PreviewAppController;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The child apps 1012 (none), 1013 (standard), 1014 (summary) and 1011 (template), in that
 * order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubHomeStylesTest extends JobTest {

    /**
     * Built by openChild; tests reach the side panel adapter and fragments controller through it.
     */
    private BaseActivity activity;

    private void openChild(String appId) {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());
        PreviewAppController.loadChildApp(appId);
    }

    /** The texts of a view's visible views, in order. */
    static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first, so texts come out in layout order, parent before children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The nearest clickable view around the shown text. */
    private static View clickableAround(View root, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText takes an ArrayList<View>, hence the cast through ArrayList<?>. Only
        // the first match is used.
        root.findViewsWithText((ArrayList<View>) (ArrayList<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // Climbs from the text's own view to the first ancestor with a click listener, for example
        // from a title label up to its cell.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the nearest clickable view around the shown text. */
    static void tap(View root, String text) {
        clickableAround(root, text).performClick();
    }

    /** The colour of the cell around the shown text. */
    private static int cellColor(View root, String text) {
        // The cell's background must be a ColorDrawable for its colour to be read.
        return ((ColorDrawable) clickableAround(root, text).getBackground()).getColor();
    }

    private static RecyclerView sectionGrid() {
        return AppDetails.hubsSingleCategoryViewFragment.getView().findViewById(R.id.hubs_article_grid);
    }

    private static boolean showsSection(String title, int items) {
        // True once the section screen is visible, shows the title, and its grid holds exactly
        // that many items.
        return AppDetails.hubsSingleCategoryViewFragment != null && AppDetails.hubsSingleCategoryViewFragment.isVisible()
                && shown(AppDetails.hubsSingleCategoryViewFragment.getView()).contains(title)
                && sectionGrid().getAdapter().getItemCount() == items;
    }

    /** Pulls the list down as the user does, until the refresh has run. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener lives in a private field of SwipeRefreshLayout, so it is read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Shows the spinner as a pull does, then calls the app's listener. The app turning
        // refreshing off is taken as the refresh having finished.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("the refresh", () -> !swipe.isRefreshing());
    }

    @Test
    public void a_noneShowsTheFirstSectionAndTheSidePanelOpensTheOthers() {
        openChild("1012");
        // News is the first section and holds 12 items.
        waitUntil("the first section", () -> showsSection("News", 12));
        assertTrue(shown(sectionGrid()).contains("Sample Article 1"));

        ListView panel = activity.findViewById(R.id.left_drawer);
        // One side panel row per section, seven in all. Row 1 is the flipbooks section, with 4
        // items.
        assertEquals(7, activity.sidePanelHubsAdapter.getCount());
        activity.sidePanelHubsAdapter.getView(1, null, panel).performClick();
        waitUntil("the flipbooks", () -> showsSection("Flipbooks", 4) && shown(sectionGrid()).contains("Flipbook (V100)"));
    }

    @Test
    public void b_standardShowsPagesOfSectionButtons() {
        openChild("1013");
        waitUntil("the section buttons", () -> AppDetails.homeScreenFragment != null && AppDetails.homeScreenFragment.isVisible()
                && find(AppDetails.homeScreenFragment.getView(), GridView.class) != null);
        GridView page = find(AppDetails.homeScreenFragment.getView(), GridView.class);
        int perPage = page.getAdapter().getCount();
        assertTrue(perPage > 0);
        // The page count is the ceiling of 7 over perPage. With 6 per page that is (7+5)/6 = 2,
        // and with 9 per page it is 15/9 = 1.
        assertEquals((7 + perPage - 1) / perPage, AppDetails.pagerAdapter.getCount());
        assertEquals(Collections.singletonList("News"), shown(page.getAdapter().getView(0, null, page)));

        // loading the home page again, as a refresh does, shows the page already added
        activity.fragmentsController.loadHomeScreenFragment(false);
        // Idling the main looper runs the posted fragment work before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDetails.homeScreenFragment.isVisible());

        // The first button is News, and clicking it opens that section.
        page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
        waitUntil("the section", () -> showsSection("News", 12));
    }

    @Test
    public void c_summaryShowsEachSectionWithItsLatestItems() {
        openChild("1014");
        waitUntil("the summary", () -> AppDetails.hubsCategoriesViewFragment != null && AppDetails.hubsCategoriesViewFragment.isVisible());
        RecyclerView list = AppDetails.hubsCategoriesViewFragment.getView().findViewById(R.id.hubs_article_grid);
        // Each of the 7 sections gives one header row and three item rows, 28 rows in all.
        waitUntil("the sections", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7 * (1 + 3));
        List<String> texts = shown(list);
        // Flipbooks heads the summary, followed by its three latest books.
        assertEquals("Flipbooks", texts.get(0));
        assertTrue(texts.containsAll(Arrays.asList("Flipbook (V100)", "Flipbook (V91)", "Flipbook (V90)")));
    }

    @Test
    public void z_templateShowsTheHomeIndexAndArticlePagesAndPullsToRefresh() throws Exception {
        openChild("1011");
        waitUntil("the template's home page", () -> AppDetails.templatedHomeScreenFragment != null && AppDetails.templatedHomeScreenFragment.isVisible()
                && shown(AppDetails.templatedHomeScreenFragment.getView()).contains("News"));
        View home = AppDetails.templatedHomeScreenFragment.getView();
        assertTrue(shown(home).containsAll(Arrays.asList("Template Hub", "News", "Newsletter")));
        // Each home cell carries its section's colour as its background.
        assertEquals(Color.parseColor("#1E88E5"), cellColor(home, "News"));
        assertEquals(Color.parseColor("#8E24AA"), cellColor(home, "Newsletter"));
        assertTrue(shown(activity.findViewById(R.id.templated_menu_layout)).containsAll(Arrays.asList("Home", "News", "Flipbooks")));
        // The home page is refreshed before navigating on, and the index page is refreshed the
        // same way below.
        pullToRefresh(find(home, SwipeRefreshLayout.class));

        tap(home, "News");
        waitUntil("the index page", () -> AppDetails.templatedSingleCategoryViewFragment != null && AppDetails.templatedSingleCategoryViewFragment.isVisible()
                && shown(AppDetails.templatedSingleCategoryViewFragment.getView()).contains("Sample article 1"));
        View index = AppDetails.templatedSingleCategoryViewFragment.getView();
        pullToRefresh(find(index, SwipeRefreshLayout.class));

        tap(index, "Sample article 1");
        // The article page must show the article title together with the text Demo Newsroom.
        waitUntil("the article page", () -> AppDetails.templatedArticleReaderFragment != null && AppDetails.templatedArticleReaderFragment.isVisible()
                && shown(AppDetails.templatedArticleReaderFragment.getView()).containsAll(Arrays.asList("Sample article 1", "Demo Newsroom")));
    }

    @Test
    public void d_reachingTheEndOfASectionLoadsTheItemsAfterItsLastOne() throws Exception {
        openChild("1012");
        waitUntil("the first section", () -> showsSection("News", 12));

        // a section that so far holds its first item only
        JSONObject first = new JSONObject().put("item_id", "n1").put("title", "Sample article 1").put("section_id", "news");
        // Titled Latest instead of News, so showsSection can tell this section from the one shown
        // before. Its items_count is 12, but only main article n1 is given.
        HubsCategory news = new HubsCategory(new JSONObject().put("id", "news").put("title", "Latest").put("type", "articles")
                .put("color", "#1E88E5").put("items_count", 12).put("main_article", first));
        ArrayList<HubsCategoryInterface> sections = new ArrayList<>();
        sections.add(news);
        // Replaces the side panel's sections with this single one, which becomes row 0.
        activity.sidePanelHubsAdapter.reload(sections);
        activity.sidePanelHubsAdapter.getView(0, null, activity.findViewById(R.id.left_drawer)).performClick();

        // Reaching the end of the grid fetches the items after n1. Then 11 are shown, and the one
        // at index 10 is n11.
        waitUntil("the items after n1", () -> showsSection("Latest", 11));
        assertEquals("n11", news.getArticle(10).article_id);
    }
}
