/*
 * Robolectric tests that walk app 1001's parent menu from a started BaseActivity through its
 * questions to a child hub and back. Each test first runs openParentPastTheTrialCheck, which
 * installs a fresh ParentAppController, optionally with a template, and requests the menu. The
 * helpers read the static fragments held on AppDetails. Every step therefore polls that shared
 * state with waitUntil instead of relying on return values. Grid menus are read through the grid
 * adapter, while templated menus are read and tapped through HubHomeStylesTest.shown and tap.
 */
package com.evrelio.pearson;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.controllers.ParentAppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The parent app 1001's menu. Its trial has ended, so each test begins behind the check: the
 * controller that a passed profile makes, then the menu request that follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentAppTest extends JobTest {

    /** A parent design with a template of its own: the question and a grid of its answers. */
    private static final String TEMPLATE = "{'template': {"
            + "'layouts': [{'id': 'answerCell', 'type': 'linear', 'style': {'width': 'fill', 'height': '64'},"
            + "  'components': [{'type': 'label', 'text': '$title', 'style': {'width': 'fill', 'height': 'wrap_content'}}]}],"
            + "'parentMenu': {'component': {'type': 'linear', 'style': {'direction': 'vertical', 'width': 'fill', 'height': 'fill'},"
            + "  'components': [{'type': 'label', 'text': '$title', 'style': {'width': 'fill', 'height': '56'}},"
            + "    {'type': 'grid', 'displaysType': 'answers', 'item': 'answerCell', 'style': {'width': 'fill', 'height': 'fill',"
            + "      'direction': 'vertical', 'pattern': [{'rows': 3, 'columns': 1, 'pattern': [{'x': 0, 'y': 0, 'width': 1, 'height': 1},"
            + "        {'x': 0, 'y': 1, 'width': 1, 'height': 1}, {'x': 0, 'y': 2, 'width': 1, 'height': 1}]}]}}]}}}}";

    /**
     * Kept so tests can send back presses to the same activity and check that it is not finishing.
     */
    private BaseActivity activity;

    /**
     * Waits for the sign-in form before replacing the controller, so the controller and the menu
     * request both come after the activity's setup has shown that form.
     */
    private void openParentPastTheTrialCheck(JSONObject template) throws Exception {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitUntil("the sign-in form", () -> AppDetails.appFormFragment != null && AppDetails.appFormFragment.isVisible());
        AppDetails.parentAppController = new ParentAppController();
        // A null template leaves the new controller's template fields as it built them. A template
        // is always paired with an empty mapping object.
        if (template != null) {
            AppDetails.parentAppController.template = template;
            AppDetails.parentAppController.template_mapping_file = new JSONObject("{}");
        }
        ParentAppController.requestListAndLaunchParentView("1001", false);
    }

    /**
     * Returns null while there is no parent fragment or its view is not yet created.
     */
    private static GridView menuGrid() {
        View root = AppDetails.parentAppFragment == null ? null : AppDetails.parentAppFragment.getView();
        return root == null ? null : (GridView) root.findViewById(R.id.sliding_grid_view);
    }

    /** The answers the menu shows, as their labels. */
    private static List<String> answers() {
        GridView grid = menuGrid();
        List<String> labels = new ArrayList<>();
        // The null checks in the loop condition make an unbuilt menu give an empty list. That lets
        // waitUntil keep polling size() without an exception.
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh cell, so labels
            // come from the adapter's data rather than from what is on screen.
            View cell = grid.getAdapter().getView(i, null, grid);
            labels.add(((TextView) cell.findViewById(R.id.sgrid_item_label)).getText().toString());
        }
        return labels;
    }

    /** Each answer's title as the grid lays it out has room for its text. */
    private static void assertTitlesDrawn() {
        // For the first question this waits for 3 laid-out children before the width check, which
        // tests for more than 100 pixels.
        waitUntil("the answers laid out", () -> menuGrid().getChildCount() == menuGrid().getAdapter().getCount());
        for (int i = 0; i < menuGrid().getChildCount(); i++) {
            assertTrue(menuGrid().getChildAt(i).findViewById(R.id.sgrid_item_label).getWidth() > 100);
        }
    }

    private static String question() {
        return ((TextView) AppDetails.parentAppFragment.getView().findViewById(R.id.question_button)).getText().toString();
    }

    private static void tapAnswer(String label) {
        GridView grid = menuGrid();
        // The label must be among answers(). The same index is used for the cell, the position and
        // the id passed to the click.
        int position = answers().indexOf(label);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /**
     * Looks the child up by mappingId in the controller's list and fails the test if there is no
     * such child.
     */
    private static String menuStyleOf(String mappingId) {
        for (Child child : AppDetails.parentAppController.allChildren) {
            if (mappingId.equals(child.mappingId)) {
                return child.menuStyle;
            }
        }
        throw new AssertionError("no child " + mappingId);
    }

    /**
     * True only once the app has switched into child mode and the hub categories fragment is
     * visible.
     */
    private static boolean childHubShown() {
        return AppDetails.isChildApp() && AppDetails.hubsCategoriesViewFragment != null && AppDetails.hubsCategoriesViewFragment.isVisible();
    }

    @Test
    public void theMenuLeadsThroughAnswersToAChildAndBackReturnsToTheParent() throws Exception {
        openParentPastTheTrialCheck(null);
        waitUntil("the parent's menu", () -> answers().size() == 3);
        assertEquals("Which hub would you like to read?", question());
        assertEquals(Arrays.asList("Template home", "No home page", "More home styles"), answers());
        assertTitlesDrawn();
        // answers with no style of their own take their question's
        assertEquals("m-root", menuStyleOf("m-1011"));
        assertEquals("m-more-q", menuStyleOf("m-1013"));

        // Opening this answer replaces the 3 answers with the 2 answers of the next question.
        tapAnswer("More home styles");
        waitUntil("the next question", () -> answers().size() == 2);
        assertEquals("Which style?", question());
        assertTitlesDrawn();
        assertEquals(Arrays.asList("Standard home", "Summary home"), answers());

        // back inside the menu goes up one question
        activity.onBackPressed();
        waitUntil("the first question again", () -> answers().size() == 3);
        assertEquals("Which hub would you like to read?", question());

        tapAnswer("More home styles");
        waitUntil("the next question", () -> answers().size() == 2);
        tapAnswer("Summary home");
        waitUntil("the child's hub", ParentAppTest::childHubShown);

        // Back from the child returns to the question the child was picked from, not to the first
        // question. The activity stays open.
        activity.onBackPressed();
        waitUntil("the parent again", () -> !AppDetails.isChildApp() && !AppDetails.hubsCategoriesViewFragment.isAdded());
        assertTrue(AppDetails.parentAppFragment.isVisible());
        assertEquals(Arrays.asList("Standard home", "Summary home"), answers());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aChildWithoutATemplateOpenedAfterATemplatedOneShowsItsOwnHome() throws Exception {
        // Opens a templated child first, so that the second, untemplated child shows its home
        // after the templated layout was in use.
        openParentPastTheTrialCheck(null);
        waitUntil("the parent's menu", () -> answers().size() == 3);
        tapAnswer("Template home");
        waitUntil("the template's home", () -> AppDetails.templatedHomeScreenFragment != null && AppDetails.templatedHomeScreenFragment.isVisible());

        activity.onBackPressed();
        waitUntil("the parent again", () -> AppDetails.parentAppFragment.isVisible() && answers().size() == 3);
        tapAnswer("No home page");
        // The untemplated child opens on its single-section view, and the wait lasts until that
        // section shows "News".
        waitUntil("its first section", () -> AppDetails.isChildApp() && AppDetails.hubsSingleCategoryViewFragment != null
                && AppDetails.hubsSingleCategoryViewFragment.isVisible() && HubHomeStylesTest.shown(AppDetails.hubsSingleCategoryViewFragment.getView()).contains("News"));
        // The hub layout is shown and the templated menu layout is hidden, so the earlier child's
        // templated layout is not left on screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hub_cat_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.templated_menu_layout).getVisibility());
    }

    @Test
    public void aParentWithATemplateShowsItsTemplatedMenu() throws Exception {
        // TEMPLATE renders the parent menu as a vertical stack: a label for the question, then a
        // one-column, 3-row grid whose cells use answerCell to show each answer's title.
        openParentPastTheTrialCheck(new JSONObject(TEMPLATE));
        waitUntil("the templated menu", () -> AppDetails.templatedParentAppFragment != null && AppDetails.templatedParentAppFragment.isVisible()
                && HubHomeStylesTest.shown(AppDetails.templatedParentAppFragment.getView()).contains("More home styles"));
        // Expected are 4 texts: the question label first, then the 3 answer cells in grid order.
        assertEquals(Arrays.asList("Which hub would you like to read?", "Template home", "No home page", "More home styles"),
                HubHomeStylesTest.shown(AppDetails.templatedParentAppFragment.getView()));

        HubHomeStylesTest.tap(AppDetails.templatedParentAppFragment.getView(), "More home styles");
        // Tapping in the templated menu also moves down one question and keeps the same templated
        // fragment visible.
        waitUntil("the next question", () -> AppDetails.templatedParentAppFragment != null && AppDetails.templatedParentAppFragment.isVisible()
                && HubHomeStylesTest.shown(AppDetails.templatedParentAppFragment.getView()).equals(Arrays.asList("Which style?", "Standard home", "Summary home")));

        HubHomeStylesTest.tap(AppDetails.templatedParentAppFragment.getView(), "Summary home");
        waitUntil("the child's hub", ParentAppTest::childHubShown);

        // Back from the child removes the hub and shows the templated parent fragment again, not
        // the plain grid one.
        activity.onBackPressed();
        waitUntil("the parent again", () -> !AppDetails.hubsCategoriesViewFragment.isAdded() && AppDetails.templatedParentAppFragment.isVisible());
    }
}
