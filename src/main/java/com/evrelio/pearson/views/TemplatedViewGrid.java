/*
 * Builds one grid element of a JSON-described screen. It checks the grid's displaysType and its
 * style, item, header and footer layouts. When bind is true it creates a ViewPager or
 * RecyclerView, fills it through an inner RecyclerView.Adapter and adds it to the parent,
 * sometimes wrapped in a SwipeRefreshLayout. The adapter groups data into rows, and each row is a
 * GridLayout laid out by a TemplatedStyle pattern that cycles after an optional leading pattern;
 * getItemCountForPatterns, getActualIndexFromPatterns and getItemViewType keep row positions,
 * absolute data indices and patterns in step. Data comes from the static controllers in
 * AppDetails, either hub categories and their articles or the children of the parent app's current
 * mapping, chosen by displaysType.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.controllers.HubsController;
import com.evrelio.pearson.helpers.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All building happens in the constructor; afterwards the instance carries only the two public
 * fields.
 */
public class TemplatedViewGrid {

    private static final String TAG = "TemplatedViewGrid";
    /**
     * The view added to the parent: a SwipeRefreshLayout wrapping the grid when pull-to-refresh is
     * built, otherwise the ViewPager or RecyclerView itself; stays null when bind is false.
     */
    public View view;
    /**
     * Assigned only on the pull-to-refresh path, before any refresh can fire; the refresh callback
     * reads it to notify the adapter, and on every other path it remains null.
     */
    public RecyclerView grid;

    /**
     * Tests only the view's top-left corner, in screen coordinates, against the given screen size,
     * so a view whose corner is off screen counts as not on screen even if part of it shows.
     * Example: on a 1080 x 1920 screen a view at (0, 1950) gives false.
     */
    private boolean isLocatedOnScreen(View view, int width, int height) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];

        return x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * Estimates the height left for the grid: the parent's height minus the heights of sibling
     * views that take visible space. It is called lazily from onCreateViewHolder only when the
     * style gives no usable height.
     */
    private int getGridHeight(ViewGroup parent, View thisGridView) {
        int width = Utils.getScreenWidth();
        int height = Utils.getScreenHeight();
        Log.d(TAG, "resolution: " + height + " x " + width);
        int gridHeight = parent.getHeight();
        Log.d(TAG, "gridHeight initial0 = " + gridHeight);
        // A parent not yet measured reports 0, so the full screen height is used as is and no
        // siblings are subtracted.
        if (gridHeight <= 0) {
            gridHeight = height;
            Log.d(TAG, "gridHeight initial1 = " + gridHeight);
        } else {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View v = parent.getChildAt(i);
                if (v == thisGridView)
                    continue;

                int childHeight = v.getHeight();
                // A sibling is subtracted only when it is shorter than what remains, VISIBLE, not
                // fully transparent and has its corner on screen. Example: a parent of 1920 with a
                // 168-high toolbar and a hidden banner leaves 1920 - 168 = 1752.
                if (childHeight < gridHeight
                        && v.getVisibility() == View.VISIBLE
                        && v.getAlpha() > 0.0f
                        && isLocatedOnScreen(v, width, height)
                        ) {
                    gridHeight -= childHeight;
                    Log.d(TAG, "gridHeight subtracting " + childHeight + " for " + v.getClass().getSimpleName() + " all children: " + parent.getChildCount());
                }
            }
        }
        Log.d(TAG, "gridHeight = " + gridHeight);
        return gridHeight;
    }

    /**
     * Picks the pattern for a row. With a leading pattern, row 0 gets it and later rows index the
     * repeating list one place earlier; without one, rows index it directly. Both cases wrap
     * modulo the list size.
     */
    private TemplatedStyle.Pattern getPattern(TemplatedStyle style, int position) {
        int expectedPatternRepeatIncrementIndex;
        int actualIndexToLookup;

        if (style.leadingPattern != null) {
            if (position == 0) {
                return style.leadingPattern;
            } else expectedPatternRepeatIncrementIndex = -1;
        } else expectedPatternRepeatIncrementIndex = 0;

        // Example with a leading pattern and two repeating patterns: position 1 gives (1 - 1) % 2
        // = 0, position 2 gives 1 and position 3 gives 0 again. Without a leading pattern,
        // position 3 gives 3 % 2 = 1.
        actualIndexToLookup = (position + expectedPatternRepeatIncrementIndex) % style.patterns.size();

        return style.patterns.get(actualIndexToLookup);
    }

    /**
     * Parses and validates the grid JSON first, so a missing layout throws JSONException before
     * any view exists. With bind false it only constructs layouts and returns. With bind true it
     * builds, configures and attaches the views, and parent must then be non-null because addView
     * is called on it.
     */
    public TemplatedViewGrid(final JSONObject jsonGrid, ViewGroup parent, Map<String, Integer> viewIds,
                             Map<String, JSONObject> allStyles,
                             Map<String, List<JSONObject>> allLayouts,
                             Map<String, ImageResource> allImages,
                             Map<String, Typeface> allFonts,
                             final Context context, final String parentScreen,
                             boolean bind, boolean ignoreAnimations) throws JSONException {
        Log.d(TAG, "createView: " + bind);
        // getString throws when the key is missing, so displaysType is required; every comparison
        // with it below ignores case.
        final String displays = jsonGrid.getString("displaysType");
        boolean tmp_canOpenArticlesDirectly;
        // An absent key means true. Only sections mode reads this flag, to add an article id tag
        // to categories that hold exactly one downloaded article.
        if (jsonGrid.has("canOpenArticlesDirectly")) {
            tmp_canOpenArticlesDirectly = jsonGrid.getBoolean("canOpenArticlesDirectly");
        } else tmp_canOpenArticlesDirectly = true;
        final boolean canOpenArticlesDirectly = tmp_canOpenArticlesDirectly;

        // Only these five modes are accepted, and every later branch on displays assumes one of
        // them.
        if (
                !displays.equalsIgnoreCase("sections") &&
                        !displays.equalsIgnoreCase("articlesAndSections") &&
                        !displays.equalsIgnoreCase("articles") &&
                        !displays.equalsIgnoreCase("children") &&
                        !displays.equalsIgnoreCase("answers")
                ) {
            throw new JSONException("Do not know how to display " + displays);
        }

        // Style
        TemplatedStyle style;
        // The grid's style object is looked up with allStyles and wrapped in TemplatedStyle, whose
        // patterns, paddings, sizes and flags drive everything below.
        JSONObject jsonStyle = TemplatedView.getObjectMappingString("style", jsonGrid, allStyles);
        style = new TemplatedStyle(jsonStyle, context);
        // Without patterns no row can be laid out, because getPattern and the row-counting helpers
        // index into this list.
        if (style.patterns == null)
            throw new JSONException("Cannot find pattern");

        // Span count for the GridLayoutManager; it is forced to 1 below unless displays is
        // articlesAndSections.
        int headerColumns = style.headerColumns;

        // Item
        Object jsonItemIndexable = jsonGrid.get("item");
        // The item layout is required and may resolve to several variations; an empty result
        // throws.
        final List<JSONObject> jsonItemVariations = TemplatedView.getLayoutVariationsJson(jsonItemIndexable, allStyles, allLayouts);
        if (jsonItemVariations.size() < 1)
            throw new JSONException("Cannot find item layout");

        // Parent Item
        Object jsonParentItemIndexable = jsonGrid.has("parentItem") && !jsonGrid.isNull("parentItem") ? jsonGrid.get("parentItem") : null;
        // parentItem, header, collapsedHeader, footer and collapsedFooter are all optional. An
        // absent key or JSON null gives an empty list, but a present value that resolves to no
        // variation throws, each with its own message.
        final List<JSONObject> jsonParentItemVariations = jsonParentItemIndexable != null ?
                TemplatedView.getLayoutVariationsJson(jsonParentItemIndexable, allStyles, allLayouts) :
                new ArrayList<JSONObject>();
        if (jsonParentItemIndexable != null && jsonParentItemVariations.size() < 1)
            throw new JSONException("Cannot find parent item layout");

        // Header
        Object jsonHeaderIndexable = jsonGrid.has("header") && !jsonGrid.isNull("header") ? jsonGrid.get("header") : null;
        final List<JSONObject> jsonHeaderVariations = jsonHeaderIndexable != null ?
                TemplatedView.getLayoutVariationsJson(jsonHeaderIndexable, allStyles, allLayouts) :
                new ArrayList<JSONObject>();
        if (jsonHeaderIndexable != null && jsonHeaderVariations.size() < 1)
            throw new JSONException("Cannot find header layout");

        // Collapsed header
        Object jsonCollapsedHeaderIndexable = jsonGrid.has("collapsedHeader") && !jsonGrid.isNull("collapsedHeader") ? jsonGrid.get("collapsedHeader") : null;
        final List<JSONObject> jsonCollapsedHeaderVariations = jsonCollapsedHeaderIndexable != null ?
                TemplatedView.getLayoutVariationsJson(jsonCollapsedHeaderIndexable, allStyles, allLayouts) :
                new ArrayList<JSONObject>();
        if (jsonCollapsedHeaderIndexable != null && jsonCollapsedHeaderVariations.size() < 1)
            throw new JSONException("Cannot find collapsed header layout");

        // Footer
        Object jsonFooterIndexable = jsonGrid.has("footer") && !jsonGrid.isNull("footer") ? jsonGrid.get("footer") : null;
        final List<JSONObject> jsonFooterVariations = jsonFooterIndexable != null ?
                TemplatedView.getLayoutVariationsJson(jsonFooterIndexable, allStyles, allLayouts) :
                new ArrayList<JSONObject>();
        if (jsonFooterIndexable != null && jsonFooterVariations.size() < 1)
            throw new JSONException("Cannot find footer layout");

        // Collapsed Footer
        Object jsonCollapsedFooterIndexable = jsonGrid.has("collapsedFooter") && !jsonGrid.isNull("collapsedFooter") ? jsonGrid.get("collapsedFooter") : null;
        final List<JSONObject> jsonCollapsedFooterVariations = jsonCollapsedFooterIndexable != null ?
                TemplatedView.getLayoutVariationsJson(jsonCollapsedFooterIndexable, allStyles, allLayouts) :
                new ArrayList<JSONObject>();
        if (jsonCollapsedFooterIndexable != null && jsonCollapsedFooterVariations.size() < 1)
            throw new JSONException("Cannot find collapsed footer layout");

        // Without binding, a TemplatedViewLayout is constructed for every item, header and footer
        // variation with bind false and then discarded. Nothing is added to parent, view stays
        // null, and parentItem and the collapsed layouts are not visited here.
        if (!bind) {
            for (int i = 0; i < jsonItemVariations.size(); i++)
                new TemplatedViewLayout(i, jsonItemIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations);
            if (jsonHeaderIndexable != null) {
                for (int i = 0; i < jsonHeaderVariations.size(); i++)
                    new TemplatedViewLayout(i, jsonHeaderIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations);
            }
            if (jsonFooterIndexable != null) {
                for (int i = 0; i < jsonFooterVariations.size(); i++)
                    new TemplatedViewLayout(i, jsonFooterIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations);
            }
        } else {
            // Scroll-driven actions declared on the grid. A non-empty list, together with a
            // non-null parent, selects the RecyclerView subclass below that reports scroll
            // offsets.
            List onScrollActions = TemplatedView.getOnScrollActions(jsonGrid, parent, viewIds, parentScreen);

            View thisGridView;
            // paginate replaces the RecyclerView with a ViewPager fed by the same adapter. The
            // on-scroll actions, layout manager, infinite loading and pull-to-refresh below apply
            // only to the RecyclerView.
            if (style.paginate) {
                thisGridView = new ViewPager(context);
            } else {
                int styleId;
                // scrollBars picks the scrollRecyclerViewStyle theme attribute as the default
                // style; 0 means no default style attribute.
                if (style.scrollBars)
                    styleId = R.attr.scrollRecyclerViewStyle;
                else styleId = 0;

                if (onScrollActions.size() > 0 && parent != null) {
                    // RecyclerView's onScrolled gives only deltas, so the subclass keeps running
                    // totals and passes both the new and the previous totals. Example: with
                    // scrollY 100 and dy 20 the actions get y 120 and previous y 100, and scrollY
                    // then becomes 120.
                    thisGridView = new RecyclerView(context, null, styleId) {
                        private int scrollX, scrollY;

                        {
                            scrollX = scrollY = 0;
                        }

                        @Override
                        public void onScrolled(int dx, int dy) {
                            super.onScrolled(dx, dy);
                            TemplatedView.performOnScrollActions(this.scrollX + dx, this.scrollY + dy,
                                    this.scrollX, this.scrollY, this, onScrollActions);
                            this.scrollX += dx;
                            this.scrollY += dy;
                        }
                    };
                } else thisGridView = new RecyclerView(context, null, styleId);
            }

            // A grid id string maps to one generated view id kept in viewIds, so every later
            // lookup of this id through viewIds, including a rebuild of the screen, gets the same
            // integer.
            if (jsonGrid.has("id")) {
                String gridId = jsonGrid.getString("id");
                Integer viewId = viewIds.get(gridId);
                if (viewId == null) {
                    viewId = Utils.generateViewId();
                    viewIds.put(gridId, viewId);
                }
                // The grid itself is registered under its id for this screen, not any
                // pull-to-refresh wrapper built later.
                TemplatedView.rememberView(parentScreen, gridId, thisGridView);
                thisGridView.setId(viewId);
            } else if (style.paginate) {
                thisGridView.setId(Utils.generateViewId());
            }

            // Final copy so the anonymous adapter, pager adapter and listeners can reach the grid.
            final View thisGrid = thisGridView;

            // One adapter serves both grid kinds. The RecyclerView uses it directly, while the
            // ViewPager calls its create and bind methods by hand. Positions are rows, and each
            // row is either a GridLayout laid out by a pattern or a header or footer row.
            android.support.v7.widget.RecyclerView.Adapter adapter = new android.support.v7.widget.RecyclerView.Adapter() {

                // Height budget for a row. It is found on the first onCreateViewHolder and reused
                // by every later holder of this adapter; -1 means not yet found.
                int gridRealHeight = -1;

                // Gives outer edges edgePadding and inner gaps itemPadding, based on the item's
                // cell in the pattern. Example in a 2-column, 1-row pattern: the item at x=0, w=1
                // gets left edgePadding and right itemPadding, the item at x=1 gets left 0 and
                // right edgePadding, and both get top and bottom edgePadding.
                private void setGridItemMargins(GridLayout.LayoutParams layoutParams,
                                                TemplatedStyle.Pattern pattern,
                                                int i, boolean isLastChild) {
                    Pair<Integer, Integer> gridSize = getGridRelativeSize(pattern);
                    int gridColumns = gridSize.first;
                    int gridRows = gridSize.second;

                    TemplatedStyle.Item item = pattern.items.get(i);
                    int x = item.x;
                    int y = item.y;
                    int width = item.width;
                    int height = item.height;

                    int leftMargin;
                    int rightMargin;
                    int topMargin;
                    int bottomMargin;

                    if (x == 0)
                        leftMargin = style.edgePadding;
                    else leftMargin = 0;

                    // The last column, or the last child, closes with edgePadding on the right;
                    // the bottom margin follows the same rule for rows.
                    if (x != gridColumns - 1 && !isLastChild)
                        rightMargin = style.itemPadding;
                    else rightMargin = style.edgePadding;

                    if (y == 0)
                        topMargin = style.edgePadding;
                    else topMargin = 0;

                    if (y != gridRows - 1 && !isLastChild)
                        bottomMargin = style.itemPadding;
                    else bottomMargin = style.edgePadding;

                    // An item whose span reaches the right or bottom edge also gets edgePadding
                    // there, even when it starts in an inner column or row.
                    if (x + width == gridColumns) rightMargin = style.edgePadding;

                    if (y + height == gridRows) bottomMargin = style.edgePadding;

                    // The mode override comes last. articles always use itemPadding below.
                    // children and answers use it below every item except the last child, so only
                    // the final item keeps edgePadding.
                    if (displays.equalsIgnoreCase("articles") ||
                            (!isLastChild && (
                                    (displays.equalsIgnoreCase("children") ||
                                            (displays.equalsIgnoreCase("answers"))))
                            )) bottomMargin = style.itemPadding;

                    layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                }


                // Returns (columns, rows) covered by the pattern. Columns come from the last item
                // with the largest x, and rows separately from the last item with the largest y.
                // Example: items at (0,0) 1x1, (1,0) 1x2 and (0,1) 1x1 give columns 1 + 1 = 2 and,
                // from the item at (0,1), rows 1 + 1 = 2.
                private Pair<Integer, Integer> getGridRelativeSize(TemplatedStyle.Pattern pattern) {
                    int maxY = 0;
                    int maxX = 0;
                    int gridRow = 0;
                    int gridColumn = 0;
                    for (int i = 0; i < pattern.items.size(); i++) {
                        TemplatedStyle.Item item = pattern.items.get(i);
                        if (item.y >= maxY) {
                            maxY = item.y;
                            gridRow = item.y + item.height;
                        }
                        if (item.x >= maxX) {
                            maxX = item.x;
                            gridColumn = item.x + item.width;
                        }
                    }
                    return new Pair<>(gridColumn, gridRow);
                }

                // Only articlesAndSections rows can be collapsed, and there a row position is a
                // category index into hubsController.currentCategories. Every other mode reports
                // expanded.
                private boolean isCollapsed(int position) {
                    if (displays.equalsIgnoreCase("articlesAndSections")) {
                        if (position < 0 || position > AppDetails.hubsController.currentCategories.size()) {
                            Log.w(TAG, "Cannot get category index: " + position);
                            return false;
                        }

                        HubsCategory hc = AppDetails.hubsController.currentCategories.get(position);
                        if (hc == null) {
                            Log.w(TAG, "Cannot get category: " + position);
                            return false;
                        }

                        return hc.isCollapsed;
                    } else

                        return false;
                }

                // Builds the row for a view type. In articles, children and answers, header (-1)
                // and footer (-2) types get a LinearLayout holding that one layout. All other
                // types get a GridLayout sized from the pattern, which in articlesAndSections also
                // holds the category's header and footer.
                @Override
                public TemplatedViewGridViewHolder onCreateViewHolder(ViewGroup container,
                                                                      int viewType) {
                    View headerArticleView;
                    int headerViewHeight;

                    // The -1 and -2 checks are limited to the modes whose getItemViewType returns
                    // them.
                    if (viewType == -1 && (
                            displays.equalsIgnoreCase("articles") ||
                                    displays.equalsIgnoreCase("children") ||
                                    displays.equalsIgnoreCase("answers")
                    )) {
                        LinearLayout layout = new LinearLayout(context);

                        if (jsonHeaderIndexable != null) {
                            try {
                                headerArticleView = new TemplatedViewLayout(0, jsonHeaderIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                                // The header's declared layout height becomes the holder height. A
                                // JSONException leaves an empty row of height 0 instead of failing
                                // the list.
                                headerViewHeight = headerArticleView.getLayoutParams().height;
                                int headerViewWidth = headerArticleView.getLayoutParams().width;
                            } catch (JSONException e) {
                                Log.e(TAG, "Error creating header view: " + e);
                                e.printStackTrace();
                                headerArticleView = null;
                                headerViewHeight = 0;
                            }
                        } else {
                            headerArticleView = null;
                            headerViewHeight = 0;
                        }

                        if (headerArticleView != null)
                            layout.addView(headerArticleView);

                        // Counted header and footer heights stay 0 here, so bind subtracts nothing
                        // for this row when it scales heights.
                        return new TemplatedViewGridViewHolder(TemplatedViewGrid.this, layout, headerViewHeight, 0, 0);
                    }

                    if (viewType == -2 && (
                            displays.equalsIgnoreCase("articles") ||
                                    displays.equalsIgnoreCase("children") ||
                                    displays.equalsIgnoreCase("answers")
                    )) {
                        LinearLayout layout = new LinearLayout(context);

                        View footerArticleView;
                        int footerViewHeight;

                        if (jsonFooterIndexable != null) {
                            try {
                                footerArticleView = new TemplatedViewLayout(0, jsonFooterIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                                footerViewHeight = footerArticleView.getLayoutParams().height;
                                int footerViewWidth = footerArticleView.getLayoutParams().width;
                            } catch (JSONException e) {
                                Log.e(TAG, "Error creating footer view: " + e);
                                e.printStackTrace();
                                footerArticleView = null;
                                footerViewHeight = 0;
                            }
                        } else {
                            footerArticleView = null;
                            footerViewHeight = 0;
                        }

                        if (footerArticleView != null)
                            layout.addView(footerArticleView);

                        // Mirrors the header row, using the footer layout.
                        return new TemplatedViewGridViewHolder(TemplatedViewGrid.this, layout, footerViewHeight, 0, 0);
                    }

                    // Regular rows: one GridLayout whose cells follow the row's pattern.
                    GridLayout thisItemGridView = new GridLayout(context);

                    View headerView;
                    int headerHeight;

                    // In articlesAndSections viewType equals the row position, so this is the
                    // collapsed state of that category. It is read when the row is created, not
                    // when it is bound.
                    boolean gridItemIsCollapsed = isCollapsed(viewType);

                    // Per-category headers exist only in articlesAndSections; the other modes give
                    // headers a row of their own.
                    if (jsonHeaderIndexable != null && displays.equalsIgnoreCase("articlesAndSections")) {
                        try {
                            // A collapsed category uses collapsedHeader when one is given,
                            // otherwise the normal header.
                            if (gridItemIsCollapsed && jsonCollapsedHeaderIndexable != null) {
                                headerView = new TemplatedViewLayout(viewType, jsonCollapsedHeaderIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                            } else {
                                headerView = new TemplatedViewLayout(viewType, jsonHeaderIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                            }
                            headerHeight = headerView.getLayoutParams().height;
                            int headerWidth = headerView.getLayoutParams().width;
                        } catch (JSONException e) {
                            Log.e(TAG, "Error creating header view: " + e);
                            e.printStackTrace();
                            headerView = null;
                            headerHeight = 0;
                        }
                    } else {
                        headerView = null;
                        headerHeight = 0;
                    }


                    View footerView;
                    int footerHeight;

                    if (jsonFooterIndexable != null && displays.equalsIgnoreCase("articlesAndSections")) {
                        try {
                            if (gridItemIsCollapsed && jsonCollapsedFooterIndexable != null) {
                                footerView = new TemplatedViewLayout(viewType, jsonCollapsedFooterIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                            } else {
                                footerView = new TemplatedViewLayout(viewType, jsonFooterIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                            }
                            footerHeight = footerView.getLayoutParams().height;
                            int footerWidth = footerView.getLayoutParams().width;
                        } catch (JSONException e) {
                            Log.e(TAG, "Error creating footer view: " + e);
                            e.printStackTrace();
                            footerView = null;
                            footerHeight = 0;
                        }
                    } else {
                        footerView = null;
                        footerHeight = 0;
                    }

                    TemplatedStyle.Pattern pattern = getPattern(style, viewType);

                    // On the first computation a positive sectionHeight wins over the grid's
                    // height.
                    if (gridRealHeight < 0) {
                        if (style.sectionHeight > 0) {
                            gridRealHeight = style.sectionHeight;
                        } else {
                            gridRealHeight = style.height;
                        }
                        Log.d(TAG, "gridRealHeight1: " + gridRealHeight);
                    }

                    // If the style values are still negative, the height is measured from the
                    // parent, once for this adapter.
                    if (gridRealHeight < 0) {
                        gridRealHeight = getGridHeight(parent, thisGrid);
                        Log.d(TAG, "gridRealHeight2: " + gridRealHeight);
                    }

                    // Header and footer heights come out of the budget before it is split over
                    // pattern.rows. Example: a budget of 1200, header 200 and no footer with 2
                    // rows gives 500 per item row. A positive style.itemHeight replaces this
                    // result.
                    int itemHeight = (gridRealHeight - headerHeight - footerHeight) / pattern.rows;
                    if (style.itemHeight > 0) {
                        itemHeight = style.itemHeight;
                    }

                    Log.d(TAG, "itemHeight: " + itemHeight);

                    Pair<Integer, Integer> gridRelativeSize = getGridRelativeSize(pattern);
                    int gridColumns = gridRelativeSize.first;
                    int gridRows = gridRelativeSize.second;
                    // The GridLayout's rows come from the items' extent, which need not equal
                    // pattern.rows, and the item row height is multiplied by that extent.
                    int gridHeight = itemHeight * gridRows;

                    int itemCount = pattern.items.size();

                    // A collapsed category shows no items: zero rows and zero items leave the row
                    // only as tall as its header plus footer.
                    if (gridItemIsCollapsed)
                        gridHeight = gridRows = itemCount = 0;

                    int height = headerHeight + gridHeight + footerHeight;

                    // Width matches the parent and height is fixed. onBindViewHolder later shrinks
                    // or restores this height through the view's layout params.
                    thisItemGridView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height));

                    thisItemGridView.setOrientation(GridLayout.HORIZONTAL);
                    thisItemGridView.setColumnCount(gridColumns);
                    // One extra GridLayout row each for header and footer when they are built,
                    // which only the displays type that adds them does.
                    thisItemGridView.setRowCount((headerView != null ? 1 : 0) + gridRows + (footerView != null ? 1 : 0));

                    int offset;
                    // offset 1 means row 0 holds the header and every item moves down one row.
                    if (headerView != null && displays.equalsIgnoreCase("articlesAndSections")) {
                        offset = 1;

                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                        // A positive declared height is kept, and the header spans all columns.
                        // Otherwise the header takes a weighted share of both axes and fills its
                        // cell.
                        if (headerHeight > 0) {
                            lp.rowSpec = GridLayout.spec(0, 1);
                            lp.columnSpec = GridLayout.spec(0, gridColumns);
                            lp.width = 0;
                            lp.height = headerHeight;
                            lp.setGravity(Gravity.FILL_HORIZONTAL);
                        } else {
                            lp.rowSpec = GridLayout.spec(0, 1, 1.0f);
                            lp.columnSpec = GridLayout.spec(0, gridColumns, 1.0f);
                            lp.width = 0;
                            lp.height = 0;
                            lp.setGravity(Gravity.FILL);
                        }
                        thisItemGridView.addView(headerView, lp);
                    } else
                        offset = 0;

                    for (int i = 0; i < itemCount; i++) {
                        View v = null;
                        try {
                            // In children and answers, an item whose absolute index is a submenu
                            // uses the parentItem layout when one exists. The absolute index adds
                            // the items of earlier rows through getActualIndexFromPatterns, with
                            // viewType as the content row.
                            if (displays.equalsIgnoreCase("children") || displays.equalsIgnoreCase("answers")) {
                                v = new TemplatedViewLayout(i,
                                        jsonParentItemIndexable != null &&
                                                AppDetails.parentAppController.isSubmenu(getActualIndexFromPatterns(viewType, i, style)) ?
                                                jsonParentItemIndexable : jsonItemIndexable,
                                        null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                            } else
                                v = new TemplatedViewLayout(i, jsonItemIndexable, null, null, allStyles, allLayouts, allImages, allFonts, context, parentScreen, bind, ignoreAnimations).view;
                        } catch (JSONException e) {
                            // A failing item is logged and skipped, leaving its cell empty.
                            Log.e(TAG, "Error creating grid's item view: " + e);
                            e.printStackTrace();
                        }
                        if (v != null) {
                            TemplatedStyle.Item item = pattern.items.get(i);

                            int x = item.x;
                            int y = item.y;
                            int w = item.width;
                            int h = item.height;

                            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                            if (offset != 0)
                                y++;
                            // Weight equals span, so with size-0 FILL params a 2-wide item gets
                            // twice the space of a 1-wide one in GridLayout's weighted
                            // distribution.
                            layoutParams.rowSpec = GridLayout.spec(y, h, h);
                            layoutParams.columnSpec = GridLayout.spec(x, w, w);
                            layoutParams.width = 0;
                            layoutParams.height = 0;
                            layoutParams.setGravity(Gravity.FILL);

                            boolean isLastChild = false;
                            if (displays.equalsIgnoreCase("children") || displays.equalsIgnoreCase("answers")) {
                                // Works out the view type of the last content row: getItemCount
                                // minus 1 for the last index, minus 1 more when a header row
                                // starts the list and 1 more when a footer row ends it. Example
                                // with a header, a footer and three content rows: the count is 5,
                                // so 5 - 2 - 1 = 2, the last content row's type.
                                int max = getItemCount();
                                int offsetHeaders = 0;

                                if (jsonHeaderIndexable != null)
                                    offsetHeaders -= 2;
                                else offsetHeaders--;

                                if (jsonFooterIndexable != null)
                                    offsetHeaders--;

                                // Only the last item of that last row is the last child, and it
                                // gets edgePadding instead of itemPadding.
                                if (i == itemCount - 1 && viewType == max + offsetHeaders)
                                    isLastChild = true;
                            }

                            // Margins are set here with the pattern slot i; in articlesAndSections
                            // bind recomputes them with the article's position.
                            setGridItemMargins(layoutParams, pattern, i, isLastChild);

                            thisItemGridView.addView(v, layoutParams);
                        }
                    }

                    // The footer goes in the extra row added to the row count, after the header
                    // row and the item rows.
                    if (footerView != null && displays.equalsIgnoreCase("articlesAndSections")) {
                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                        // The footer is sized like the header: a positive declared height is kept,
                        // otherwise a weighted share fills the cell.
                        if (footerHeight > 0) {
                            lp.rowSpec = GridLayout.spec(offset + gridRows, 1);
                            lp.columnSpec = GridLayout.spec(0, gridColumns);
                            lp.width = 0;
                            lp.height = footerHeight;
                            lp.setGravity(Gravity.FILL_HORIZONTAL);
                        } else {
                            lp.rowSpec = GridLayout.spec(offset + gridRows, 1, 1.0f);
                            lp.columnSpec = GridLayout.spec(0, gridColumns, 1.0f);
                            lp.width = 0;
                            lp.height = 0;
                            lp.setGravity(Gravity.FILL);
                        }
                        thisItemGridView.addView(footerView, lp);
                    }

                    // Header and footer heights are clamped at 0 because layout param heights can
                    // be the negative MATCH_PARENT or WRAP_CONTENT constants. Bind subtracts these
                    // counted heights when scaling.
                    TemplatedViewGridViewHolder vh = new TemplatedViewGridViewHolder(TemplatedViewGrid.this, thisItemGridView,
                            height,
                            Math.max(headerHeight, 0),
                            Math.max(footerHeight, 0));
                    return vh;
                }

                // Fills each cell of a row with its data, hides cells that have none, then sets
                // the row height. Cell index i matches the holder's lists, which were built from
                // the same GridLayout children in the same order.
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    TemplatedViewGridViewHolder viewHolder = (TemplatedViewGridViewHolder) holder;

                    int viewType = getItemViewType(position);

                    // Header and footer types are negative, so they are clamped to 0 to obtain a
                    // pattern for the size calculation.
                    TemplatedStyle.Pattern pattern = getPattern(style, Math.max(viewType, 0));
                    Pair<Integer, Integer> gridSize = getGridRelativeSize(pattern);
                    int gridColumns = gridSize.first;
                    int gridRows = gridSize.second;
                    int itemCount = pattern.items.size();

                    // nullItems counts cells left empty, and initItems counts all GridLayout
                    // children, including any header and footer views.
                    int nullItems = 0;
                    int initItems = viewHolder.view.getChildCount();

                    boolean isOnlyChild = false;

                    // Here a position is a category. When those layouts exist, child 0 is its
                    // header and the last child its footer; the cells between are that category's
                    // articles.
                    if (displays.equalsIgnoreCase("articlesAndSections")) {
                        for (int i = 0; i < initItems; i++) {
                            HubsCategory category = AppDetails.hubsController.currentCategories.get(position);

                            // The header and footer both show the category: its title, image,
                            // colours and its id as a tag.
                            if ((i == 0 && jsonHeaderIndexable != null) || (i == initItems - 1 && jsonFooterIndexable != null)) {
                                if (viewHolder.textTitle.get(i) != null)
                                    viewHolder.textTitle.get(i).setText(category.getTitle());

                                if (viewHolder.textAuthor.get(i) != null)
                                    viewHolder.textAuthor.get(i).setText("AUTHOR");
                                if (viewHolder.textDate.get(i) != null)
                                    viewHolder.textDate.get(i).setText("DATE");
                                if (viewHolder.textSummary.get(i) != null)
                                    viewHolder.textSummary.get(i).setText("SUMMARY");

                                if (viewHolder.image.get(i) != null)
                                    TemplatedView.setCategoryImage(viewHolder.image.get(i), category);

                                viewHolder.children.get(i).setTag(R.id.tag_id_category_id, category.getCategoryId());

                                TemplatedView.addColor(viewHolder.coloredViews.get(i), category.getColor());
                                TemplatedView.addTextBackgroundColor(viewHolder.textBackgroundColoredViews.get(i), category.getColor());
                                TemplatedView.addBackgroundColor(viewHolder.backgroundColoredViews.get(i), category.getColor());
                                TemplatedView.addBorderColor(viewHolder.borderColoredViews.get(i), category.getColor());

                                viewHolder.children.get(i).setVisibility(View.VISIBLE);
                            } else {
                                // Articles of a collapsed category are not bound.
                                if (category.isCollapsed)
                                    continue;

                                // The header occupies child 0, so when a header exists the article
                                // index is the child index minus 1.
                                int actualPosition = i + (jsonHeaderIndexable != null ? -1 : 0);
                                HubsArticle article = category.getArticle(actualPosition);
                                // A cell past the category's available articles is hidden and
                                // counted for the height step at the end.
                                if (article == null) {
                                    nullItems++;
                                    viewHolder.children.get(i).setVisibility(View.GONE);
                                } else {
                                    if (viewHolder.textTitle.get(i) != null)
                                        viewHolder.textTitle.get(i).setText(article.getTitle());
                                    if (viewHolder.textAuthor.get(i) != null)
                                        viewHolder.textAuthor.get(i).setText(article.getAuthorName());
                                    if (viewHolder.textDate.get(i) != null)
                                        viewHolder.textDate.get(i).setText(article.getHumanizedDate());
                                    if (viewHolder.textSummary.get(i) != null)
                                        viewHolder.textSummary.get(i).setText(article.getSummary());

                                    if (viewHolder.image.get(i) != null)
                                        viewHolder.image.get(i).setImageURI(article.imageURL);

                                    viewHolder.children.get(i).setTag(R.id.tag_id_category_id, category.getCategoryId());
                                    viewHolder.children.get(i).setTag(R.id.tag_id_article_id, article.getArticleID());

                                    TemplatedView.addAction(viewHolder.children.get(i), "openArticle", parentScreen);

                                    TemplatedView.addColor(viewHolder.coloredViews.get(i), category.getColor());
                                    TemplatedView.addTextBackgroundColor(viewHolder.textBackgroundColoredViews.get(i), category.getColor());
                                    TemplatedView.addBackgroundColor(viewHolder.backgroundColoredViews.get(i), category.getColor());
                                    TemplatedView.addBorderColor(viewHolder.borderColoredViews.get(i), category.getColor());

                                    viewHolder.children.get(i).setVisibility(View.VISIBLE);

                                    if (viewHolder.downloadButtons.get(i) != null)
                                        TemplatedView.updateDownloadButton(viewHolder.downloadButtons.get(i), article, parentScreen);

                                    ViewGroup.LayoutParams layoutParams = viewHolder.children.get(i).getLayoutParams();
                                    int currentCategoryCount = category.currentDownloadedArticles();
                                    boolean isLastArticle = actualPosition == currentCategoryCount - 1;
                                    // Margins are recomputed with the article index, and the last
                                    // downloaded article gets edgePadding; this indexes
                                    // pattern.items by article position.
                                    setGridItemMargins((GridLayout.LayoutParams) layoutParams, pattern, actualPosition, isLastArticle);
                                }
                            }
                        }
                    } else if (displays.equalsIgnoreCase("articles")) {
                        // In articles mode the category is the one TemplatedView.getCategory finds
                        // for this grid; the header and footer rows show that category.
                        if (
                                (jsonHeaderIndexable != null && position == 0) ||
                                        (jsonFooterIndexable != null && position == getItemCount() - 1)
                                ) {
                            for (int i = 0; i < viewHolder.view.getChildCount(); i++) {
                                HubsCategory category = TemplatedView.getCategory(thisGrid);

                                if (viewHolder.textTitle.get(i) != null)
                                    viewHolder.textTitle.get(i).setText(category.getTitle());
                                if (viewHolder.textAuthor.get(i) != null)
                                    viewHolder.textAuthor.get(i).setText("AUTHOR");
                                if (viewHolder.textDate.get(i) != null)
                                    viewHolder.textDate.get(i).setText("DATE");

                                if (viewHolder.image.get(i) != null)
                                    TemplatedView.setCategoryImage(viewHolder.image.get(i), category);

                                viewHolder.children.get(i).setTag(R.id.tag_id_category_id, category.getCategoryId());

                                TemplatedView.addColor(viewHolder.coloredViews.get(i), category.getColor());
                                TemplatedView.addTextBackgroundColor(viewHolder.textBackgroundColoredViews.get(i), category.getColor());
                                TemplatedView.addBackgroundColor(viewHolder.backgroundColoredViews.get(i), category.getColor());
                                TemplatedView.addBorderColor(viewHolder.borderColoredViews.get(i), category.getColor());

                                viewHolder.children.get(i).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // position becomes a content-row index, the form
                            // getActualIndexFromPatterns expects.
                            if (jsonHeaderIndexable != null)
                                position--;

                            for (int i = 0; i < viewHolder.view.getChildCount(); i++) {
                                HubsCategory category = TemplatedView.getCategory(thisGrid);

                                // Absolute article index = items of earlier rows + cell index.
                                // Example: with a leading pattern of 1 item and repeating patterns
                                // of 3 and 2 items, row 2 cell 1 gives 1 + 3 + 1 = 5.
                                int actualPosition = getActualIndexFromPatterns(position, i, style);
                                HubsArticle article = category.getArticle(actualPosition);
                                // A category with exactly one article skips the shrinking at the
                                // end, so its single cell keeps the full row height.
                                isOnlyChild = category.currentDownloadedArticles() == 1;
                                if (article == null) {
                                    nullItems++;
                                    viewHolder.children.get(i).setVisibility(View.GONE);
                                } else {
                                    if (viewHolder.textTitle.get(i) != null)
                                        viewHolder.textTitle.get(i).setText(article.getTitle());
                                    if (viewHolder.textAuthor.get(i) != null)
                                        viewHolder.textAuthor.get(i).setText(article.getAuthorName());
                                    if (viewHolder.textDate.get(i) != null)
                                        viewHolder.textDate.get(i).setText(article.getHumanizedDate());
                                    if (viewHolder.textSummary.get(i) != null)
                                        viewHolder.textSummary.get(i).setText(article.getSummary());

                                    if (viewHolder.image.get(i) != null)
                                        viewHolder.image.get(i).setImageURI(article.imageURL);

                                    viewHolder.children.get(i).setTag(R.id.tag_id_category_id, category.getCategoryId());
                                    viewHolder.children.get(i).setTag(R.id.tag_id_article_id, article.getArticleID());

                                    TemplatedView.addAction(viewHolder.children.get(i), "openArticle", parentScreen);

                                    TemplatedView.addColor(viewHolder.coloredViews.get(i), category.getColor());
                                    TemplatedView.addTextBackgroundColor(viewHolder.textBackgroundColoredViews.get(i), category.getColor());
                                    TemplatedView.addBackgroundColor(viewHolder.backgroundColoredViews.get(i), category.getColor());
                                    TemplatedView.addBorderColor(viewHolder.borderColoredViews.get(i), category.getColor());

                                    viewHolder.children.get(i).setVisibility(View.VISIBLE);

                                    if (viewHolder.downloadButtons.get(i) != null)
                                        TemplatedView.updateDownloadButton(viewHolder.downloadButtons.get(i), article, parentScreen);
                                }
                            }
                        }
                    } else if (displays.equalsIgnoreCase("sections")) {
                        // Sections mode: each cell is a category found at its absolute index in
                        // the shared category list; an index outside the list leaves the cell
                        // hidden.
                        for (int i = 0; i < viewHolder.view.getChildCount(); i++) {
                            int actualPosition = getActualIndexFromPatterns(position, i, style);

                            // A single category keeps the row at full height.
                            isOnlyChild = AppDetails.hubsController.currentCategories.size() == 1;

                            HubsCategory category;
                            if (actualPosition < 0 || actualPosition >= AppDetails.hubsController.currentCategories.size())
                                category = null;
                            else
                                category = AppDetails.hubsController.currentCategories.get(actualPosition);

                            if (category == null) {
                                nullItems++;
                                viewHolder.children.get(i).setVisibility(View.GONE);
                            } else {
                                if (viewHolder.textTitle.get(i) != null)
                                    viewHolder.textTitle.get(i).setText(category.getTitle());
                                if (viewHolder.textAuthor.get(i) != null)
                                    viewHolder.textAuthor.get(i).setText("AUTHOR");
                                if (viewHolder.textDate.get(i) != null)
                                    viewHolder.textDate.get(i).setText("DATE");

                                if (viewHolder.image.get(i) != null)
                                    TemplatedView.setCategoryImage(viewHolder.image.get(i), category);

                                viewHolder.children.get(i).setTag(R.id.tag_id_category_id, category.getCategoryId());

                                // For a category with exactly one downloaded article, the cell
                                // also carries that article's id tag.
                                if (canOpenArticlesDirectly) {
                                    if (category.currentDownloadedArticles() == 1) {
                                        HubsArticle article = category.getArticle(0);
                                        viewHolder.children.get(i).setTag(R.id.tag_id_article_id, article.getArticleID());
                                    }
                                }

                                TemplatedView.addColor(viewHolder.coloredViews.get(i), category.getColor());
                                TemplatedView.addTextBackgroundColor(viewHolder.textBackgroundColoredViews.get(i), category.getColor());
                                TemplatedView.addBackgroundColor(viewHolder.backgroundColoredViews.get(i), category.getColor());
                                TemplatedView.addBorderColor(viewHolder.borderColoredViews.get(i), category.getColor());

                                viewHolder.children.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (
                            (displays.equalsIgnoreCase("children") || displays.equalsIgnoreCase("answers")) &&
                                    (
                                            jsonHeaderIndexable == null ||
                                                    position != 0
                                    ) &&
                                    (
                                            jsonFooterIndexable == null ||
                                                    position != getItemCount() - 1
                                    )
                            ) {
                        // The header and footer rows of children and answers match none of these
                        // branches and stay unbound. Content rows drop the header to get a
                        // content-row index.
                        if (jsonHeaderIndexable != null)
                            position--;
                        for (int i = 0; i < viewHolder.view.getChildCount(); i++) {
                            int actualPosition = getActualIndexFromPatterns(position, i, style);

                            // Children come from allChildrenMap under the current mapping id. A
                            // null id, a missing list or an out-of-range index hides the cell.
                            List<Child> cats = AppDetails.parentAppController.currentMappingId != null ? AppDetails.parentAppController.allChildrenMap.get(AppDetails.parentAppController.currentMappingId) : null;
                            Child child;
                            if (cats == null || actualPosition < 0 || actualPosition >= cats.size())
                                child = null;
                            else
                                child = cats.get(actualPosition);

                            if (child == null) {
                                nullItems++;
                                viewHolder.children.get(i).setVisibility(View.GONE);
                            } else {
                                if (viewHolder.textTitle.get(i) != null)
                                    viewHolder.textTitle.get(i).setText(child.answerText);
                                if (viewHolder.textSummary.get(i) != null)
                                    viewHolder.textSummary.get(i).setText(child.additionalText);
                                if (viewHolder.textAuthor.get(i) != null)
                                    viewHolder.textAuthor.get(i).setText("AUTHOR");
                                if (viewHolder.textDate.get(i) != null)
                                    viewHolder.textDate.get(i).setText("DATE");

                                if (viewHolder.image.get(i) != null) {
                                    viewHolder.image.get(i).setImageURI(child.cellImage);
                                }

                                // App children carry their app id and the openChildApp action; the
                                // others carry their mapping id and the openParentApp action.
                                if (child.isApp) {
                                    Log.d(TAG, "APP");
                                    viewHolder.children.get(i).setTag(R.id.tag_id_child_app_id, child.appId);
                                    TemplatedView.addAction(viewHolder.children.get(i), "openChildApp", parentScreen);
                                } else {
                                    Log.d(TAG, "QUESTION");
                                    viewHolder.children.get(i).setTag(R.id.tag_id_mapping_id, child.mappingId);
                                    TemplatedView.addAction(viewHolder.children.get(i), "openParentApp", parentScreen);
                                }

                                TemplatedView.addColor(viewHolder.coloredViews.get(i), child.color);
                                TemplatedView.addTextBackgroundColor(viewHolder.textBackgroundColoredViews.get(i), child.color);
                                TemplatedView.addBackgroundColor(viewHolder.backgroundColoredViews.get(i), child.color);
                                TemplatedView.addBorderColor(viewHolder.borderColoredViews.get(i), child.color);

                                viewHolder.children.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Header and footer LinearLayouts are created without layout params, so on a
                    // bind before they are attached they may have none and their height is left
                    // alone.
                    ViewGroup.LayoutParams layoutParams = viewHolder.view.getLayoutParams();
                    if (layoutParams != null) {
                        // Shrinks the row down to the last row of cells that hold data. In every
                        // other case it restores the height from creation, which a reused holder
                        // may have lost in an earlier shrink.
                        if (!isOnlyChild && nullItems > 0 && viewHolder.height > 0) {
                            // targetIndex is the number of filled item cells: the children minus
                            // the empty ones, minus one each for a header and a footer view,
                            // detected by their counted heights.
                            int targetIndex = initItems - nullItems;
                            if (viewHolder.countedHeaderHeight > 0)
                                targetIndex--;
                            if (viewHolder.countedFooterHeight > 0)
                                targetIndex--;

                            int c = 0;
                            float heightTargetPercents = 1.0f;
                            // Walks the cells row by row and uses the row holding the
                            // targetIndex-th cell as the fraction of rows to keep. The break
                            // leaves only the inner loop, but the counter has already passed
                            // targetIndex, so no later row matches. A targetIndex of 0 or below
                            // matches nothing and keeps the full height.
                            for (int y = 0; y < gridRows; y++) {
                                for (int x = 0; x < gridColumns; x++) {
                                    c++;

                                    if (c == targetIndex) {
                                        Log.d(TAG, "Found null items, setting height to: " + (y + 1) + "/" + gridRows);
                                        heightTargetPercents = ((float) (y + 1)) / ((float) gridRows);
                                        break;
                                    }
                                }
                            }
                            // Only the item part scales; header and footer heights are added back
                            // whole. Example: holder height 1000 with no header or footer, a 2x2
                            // pattern and 2 empty cells gives target 2, found in row 0, so 1/2 of
                            // 1000 = 500.
                            layoutParams.height = (int) (heightTargetPercents * (
                                    viewHolder.height - viewHolder.countedFooterHeight - viewHolder.countedHeaderHeight)) +
                                    viewHolder.countedFooterHeight + viewHolder.countedHeaderHeight;
                        } else
                            layoutParams.height = viewHolder.height;
                    }
                }

                // Turns a content row and a cell within it into an absolute data index. It adds
                // the item counts of every earlier row's pattern, following the same
                // leading-then-cycling order as getPattern.
                private int getActualIndexFromPatterns(int currentPosition, int offset, TemplatedStyle style) {
                    int realPosition = 0;

                    for (int i = 0; i < currentPosition; i++) {
                        if (style.leadingPattern == null)
                            realPosition += style.patterns.get(i % style.patterns.size()).items.size();
                        else if (i == 0) realPosition += style.leadingPattern.items.size();
                        else
                            realPosition += style.patterns.get((i - 1) % style.patterns.size()).items.size();
                    }

                    realPosition += offset;

                    return realPosition;
                }

                // The reverse direction: counts the rows needed for itemCount items by subtracting
                // each row's pattern size until nothing remains, so a partly filled last row still
                // counts. Example: 6 items with a leading pattern of 1 and patterns of 3 and 2
                // gives 6-1=5, 5-3=2, 2-2=0, so 3 rows; 0 items give 0 rows.
                private int getItemCountForPatterns(int itemCount, TemplatedStyle style) {
                    int i = 0;
                    int rows = 0;

                    while (itemCount > 0) {
                        if (style.leadingPattern == null) {
                            itemCount -= style.patterns.get(i % style.patterns.size()).items.size();
                            i++;
                        } else {
                            if (i == 0) {
                                itemCount -= style.leadingPattern.items.size();
                                i++;
                            } else {
                                itemCount -= style.patterns.get((i - 1) % style.patterns.size()).items.size();
                                i++;
                            }
                        }

                        rows++;
                    }

                    return rows;
                }

                // Counts rows, not data items, except in articlesAndSections, where each category
                // is one row. Header and footer rows are added for articles, children and answers
                // only when at least one content row exists, so an empty list shows neither.
                @Override
                public int getItemCount() {
                    int currentCount = 0;

                    if (displays.equalsIgnoreCase("articlesAndSections")) {
                        if (AppDetails.hubsController != null &&
                                AppDetails.hubsController.currentCategories != null)

                            currentCount = AppDetails.hubsController.currentCategories.size();
                    } else if (displays.equalsIgnoreCase("articles")) {
                        HubsCategory category = TemplatedView.getCategory(thisGrid);
                        if (category != null)
                            currentCount = category.currentDownloadedArticles();

                        currentCount = getItemCountForPatterns(currentCount, style);

                        if (currentCount > 0 && jsonHeaderIndexable != null)
                            currentCount++;
                        if (currentCount > 0 && jsonFooterIndexable != null)
                            currentCount++;
                    } else if (displays.equalsIgnoreCase("sections")) {
                        // Sections groups categories by pattern and never adds header or footer
                        // rows.
                        if (AppDetails.hubsController != null &&
                                AppDetails.hubsController.currentCategories != null)

                            currentCount = getItemCountForPatterns(AppDetails.hubsController.currentCategories.size(), style);
                    } else {
                        // children and answers land here; a missing mapping id or list counts as
                        // zero items.
                        if (AppDetails.parentAppController != null) {
                            List<Child> baseItems = AppDetails.parentAppController.currentMappingId != null ?
                                    AppDetails.parentAppController.allChildrenMap.get(
                                            AppDetails.parentAppController.currentMappingId
                                    ) : null;

                            currentCount = baseItems != null ? baseItems.size() : 0;

                            currentCount = getItemCountForPatterns(currentCount, style);

                            if (currentCount > 0 && jsonHeaderIndexable != null)
                                currentCount++;

                            if (currentCount > 0 && jsonFooterIndexable != null)
                                currentCount++;
                        }
                    }

                    Log.d(TAG, "getItemCount: " + currentCount);
                    return currentCount;
                }

                // The view type decides which holders RecyclerView may reuse, and
                // onCreateViewHolder reads it as a row index or a pattern number.
                @Override
                public int getItemViewType(int position) {
                    int realPosition;

                    // Every position gets its own view type, so onCreateViewHolder can read the
                    // row index from it and a holder is reused only for the same position.
                    if (displays.equalsIgnoreCase("articlesAndSections") ||
                            displays.equalsIgnoreCase("sections")) return position;
                    else if (displays.equalsIgnoreCase("children") || displays.equalsIgnoreCase("answers")) {
                        // Header and footer rows get the reserved types -1 and -2, which
                        // onCreateViewHolder turns into LinearLayout rows; content rows get their
                        // content index.
                        if (
                                jsonHeaderIndexable != null &&
                                        position == 0
                                )
                            return -1;

                        if (
                                jsonFooterIndexable != null &&
                                        position == getItemCount() - 1
                                )
                            return -2;

                        return position + (jsonHeaderIndexable != null ? -1 : 0);
                    } else if (displays.equalsIgnoreCase("articles")) {
                        // In articles mode view types are pattern numbers, so rows with the same
                        // pattern share holders.
                        if (jsonHeaderIndexable != null && position == 0)
                            return -1;
                        if (jsonFooterIndexable != null && position == getItemCount() - 1)
                            return -2;

                        realPosition = 0;

                        // Removing the header row makes position + realPosition the content row.
                        if (jsonHeaderIndexable != null)
                            realPosition--;

                        // View type 0 is reserved for the leading pattern, so repeating patterns start at 1
                        int leadingOffset;
                        if (style.leadingPattern == null) {
                            leadingOffset = 0;
                        } else {
                            // The first content row takes type 0; later rows subtract one more
                            // before cycling.
                            int virtualPosition = position + realPosition;
                            if (virtualPosition == 0)
                                return virtualPosition;
                            else realPosition--;
                            leadingOffset = 1;
                        }

                        // Example with a header, a leading pattern and two repeating patterns:
                        // position 1 gives 0, position 2 gives (2 - 2) % 2 + 1 = 1, position 3
                        // gives 2 and position 4 gives 1. getPattern maps these numbers back to
                        // the same patterns.
                        int finalPosition = position + realPosition;
                        finalPosition = finalPosition % style.patterns.size();
                        finalPosition += leadingOffset;

                        return finalPosition;
                    }

                    Log.w(TAG, "Unknown viewtype");
                    return 0;
                }
            };

            // The pager does no recycling: each page runs the adapter's create and bind for its
            // position, and the page is removed when the pager destroys it.
            if (style.paginate) {
                ViewPager thisViewPager = (ViewPager) thisGrid;
                final android.support.v7.widget.RecyclerView.Adapter finalAdapter = adapter;
                thisViewPager.setAdapter(new PagerAdapter() {
                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        // The page is added before binding, so bind sees the layout params the
                        // container now holds for it.
                        TemplatedViewGridViewHolder v = (TemplatedViewGridViewHolder) finalAdapter.onCreateViewHolder(container, finalAdapter.getItemViewType(position));
                        container.addView(v.view);
                        finalAdapter.onBindViewHolder(v, position);
                        // The page view itself is the key object, matched by identity in
                        // isViewFromObject.
                        return v.view;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object view) {
                        container.removeView((View) view);
                    }

                    @Override
                    public int getCount() {
                        return finalAdapter.getItemCount();
                    }

                    @Override
                    public boolean isViewFromObject(View v, Object o) {
                        return v == o;
                    }
                });
            } else {
                RecyclerView thisRecyclerView = (RecyclerView) thisGrid;
                final RecyclerView.Adapter finalAdapter = adapter;
                final View scrolledView = thisGrid;

                // Only articlesAndSections lays categories side by side in headerColumns columns;
                // every other mode uses a single span.
                if (!displays.equalsIgnoreCase("articlesAndSections"))
                    headerColumns = 1;
                if (style.direction.equalsIgnoreCase("horizontal")) {
                    thisRecyclerView.setLayoutManager(new GridLayoutManager(context, headerColumns, GridLayoutManager.HORIZONTAL, false));
                } else thisRecyclerView.setLayoutManager(new GridLayoutManager(context, headerColumns));

                thisRecyclerView.setAdapter(finalAdapter);
                if (displays.equalsIgnoreCase("articles")) {
                    // Infinite loading for articles: when the last visible row is within 5 rows of
                    // the end, one load starts for that item count.
                    thisRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        // Item count at the last trigger. A new load starts only after the count
                        // has changed, so scrolling near the end does not start repeated loads.
                        // Example: with 20 rows, reaching row 15 triggers once and not again until
                        // the count differs from 20.
                        int itemCountBeforeUpdate = 0;
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            HubsCategory category = TemplatedView.getCategory(scrolledView);
                            if (category == null) {
                                Log.w(TAG, "No category");
                                return;
                            }
                            // The layout manager set above is always a GridLayoutManager, so this
                            // cast holds.
                            GridLayoutManager gridLayoutManager = (GridLayoutManager) ((RecyclerView) scrolledView).getLayoutManager();
                            if (gridLayoutManager != null) {
                                int lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                                Log.d(TAG, "SCROLLTO: " + lastVisibleItem);
                                int totalItemCount = ((RecyclerView) scrolledView).getAdapter().getItemCount();
                                // Positions are rows, so 5 means five rows from the end, not five
                                // articles.
                                if (lastVisibleItem >= totalItemCount - 5) {
                                    if (totalItemCount != itemCountBeforeUpdate) {
                                        itemCountBeforeUpdate = totalItemCount;
                                        addMoreArticles(category);
                                    }
                                }
                            }
                        }

                        private void addMoreArticles(HubsCategory category) {
                            new ItemLoader(category).execute(Long.valueOf(0));
                        }

                        // getMoreArticles runs off the main thread in doInBackground.
                        // onPostExecute, on the main thread, notifies the adapter only when the
                        // result is 1 and otherwise just logs.
                        class ItemLoader extends AsyncTask<Long, String, Long> {
                            HubsCategory category;
                            int beforeSize = 0;
                            int afterSize = 0;

                            ItemLoader(HubsCategory category) {
                                this.category = category;
                            }


                            @Override
                            protected Long doInBackground(Long... longs) {
                                beforeSize = category.currentDownloadedArticles();
                                if (category.getMoreArticles().equalsIgnoreCase("")) {
                                    return (long) 1;
                                } else {
                                    return (long) 0;
                                }
                            }

                            @Override
                            protected void onProgressUpdate(String... params) {
                            }

                            @Override
                            protected void onPostExecute(Long result) {
                                try {
                                    if (result == 1) {
                                        RecyclerView recyclerView = (RecyclerView) scrolledView;
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    } else {
                                        Log.d(TAG, "Failed to load more articles");
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "next article: fail");
                                }
                            }
                        }

                    });
                }
            }

            if (thisGrid instanceof RecyclerView) {
                // Pull-to-refresh applies only to a RecyclerView in sections or articles mode; in
                // every other case the grid is added bare.
                if (jsonGrid.has("pullToRefresh") && jsonGrid.getBoolean("pullToRefresh")) {
                    if (
                            displays.equalsIgnoreCase("sections") ||
                                    displays.equalsIgnoreCase("articles")
                            ) {
                        // The wrapper takes the grid's place in the parent, so it gets
                        // MATCH_PARENT params of the parent's type; other parent types get default
                        // params when it is added.
                        final SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(context);
                        swipeRefreshLayout.setColorSchemeColors(style.refreshControlColor, style.refreshControlColor, style.refreshControlColor, style.refreshControlColor);
                        // The progress background is one of two fixed colours, chosen by whether
                        // the control colour is dark.
                        if (Utils.isColorDark(style.refreshControlColor))
                            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(-263173);
                        else
                            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(-14605013);
                        // The spinner's end position moves down by style.offset, the same amount
                        // the grid's top padding gets below.
                        swipeRefreshLayout.setProgressViewOffset(true, swipeRefreshLayout.getProgressViewStartOffset(), swipeRefreshLayout.getProgressViewEndOffset() + style.offset);
                        if (parent instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
                            );
                            swipeRefreshLayout.setLayoutParams(lp);
                        } else if (parent instanceof LinearLayout) {
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                            );
                            swipeRefreshLayout.setLayoutParams(lp);
                        }

                        swipeRefreshLayout.addView(thisGrid);
                        final String refreshDisplayType = displays;
                        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // Both refresh paths end in completed, which notifies the adapter
                                // through grid and stops the spinner.
                                HubsController.HubRefreshCallback hubRefreshCallback = new HubsController.HubRefreshCallback() {
                                    @Override
                                    public void completed() {
                                        grid.getAdapter().notifyDataSetChanged();
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                };

                                Log.d(TAG, "Refresh called");
                                // sections refreshes every category; articles refreshes only the
                                // controller's current category.
                                if (refreshDisplayType.equalsIgnoreCase("sections")) {
                                    AppDetails.hubsController.refreshCategories(hubRefreshCallback);
                                } else {
                                    AppDetails.hubsController.refreshCategory(hubRefreshCallback, AppDetails.hubsController.getCurrentCategory());
                                }
                            }
                        });
                        // From here the wrapper is the view added to the parent, while grid gives
                        // the refresh callback the RecyclerView.
                        this.view = swipeRefreshLayout;
                        this.grid = (RecyclerView) thisGrid;
                    } else {
                        this.view = thisGrid;
                    }
                } else {
                    this.view = thisGrid;
                }
            } else {
                this.view = thisGrid;
            }

            // Adding comes before sizing: a view without layout params gets the parent's defaults
            // on addView, so getLayoutParams is non-null on the next two lines.
            parent.addView(this.view);

            // The style's height and width overwrite the view's params, including the MATCH_PARENT
            // values set on a wrapper.
            this.view.getLayoutParams().height = style.height;
            this.view.getLayoutParams().width = style.width;

            if (thisGrid instanceof RecyclerView) {
                this.view.setPadding(style.paddingLeft,
                        style.paddingTop, style.paddingRight,
                        style.paddingBottom);
                // Padding goes on the outermost view. When the grid is wrapped it gets only the
                // top offset; when unwrapped it gets the style padding with the offset added to
                // the top, overwriting the call above.
                if (this.view == thisGrid)
                    thisGrid.setPadding(style.paddingLeft, style.paddingTop + style.offset,
                            style.paddingRight, style.paddingBottom);
                else thisGrid.setPadding(0, style.offset, 0, 0);
                // Turning clipping off lets rows scroll into the offset area at the top instead of
                // being cut at the padding.
                if (style.offset > 0)
                    ((RecyclerView) thisGrid).setClipToPadding(false);
            } else {
                // A ViewPager gets the style padding with the offset added to the top.
                this.view.setPadding(style.paddingLeft,
                        style.paddingTop + style.offset, style.paddingRight,
                        style.paddingBottom);
            }


            // Background, border and opacity apply to the grid itself, not to a refresh wrapper.
            TemplatedView.addBackground(thisGrid, style.borderWidth,
                    style.borderColor, style.backgroundColor, style.cornerRadius, style.backgroundGradient);
            TemplatedView.setOpacity(thisGrid, style.opacity);

            // The grid is tagged with the same "$color" value, under the background and border tag
            // ids, that holders search for in item views.
            if (style.findBackgroundColor) {
                thisGrid.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (style.findBorderColor) {
                thisGrid.setTag(R.id.tag_id_color_for_border, "$color");
            }

            // Relative positioning rules resolve named views through viewIds and apply to the
            // outermost view.
            if (parent instanceof RelativeLayout) {
                TemplatedView.addRelativeLayoutParams(this.view, viewIds,
                        style.leftOf, style.rightOf, style.above, style.below, style.left, style.right, style.top, style.bottom, style.align, style.verticalAlign);
            }

            // Animations run only when enabled app-wide and declared on the grid; their first key
            // frame is applied at once to the grid.
            if (AppDetails.isAnimationsEnabled && jsonGrid.has("animations")) {
                JSONArray animationsArray = jsonGrid.getJSONArray("animations");
                TemplatedAnimator.applyFirstKeyFrameImmediately(TemplatedView.parseAnimations(
                        animationsArray, thisGrid, TemplatedAnimator.screenToTriggerToAnimationsMap.get(parentScreen), ignoreAnimations));
            }

        }
    }
}
