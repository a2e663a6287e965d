/*
 * Shows the hub's categories and their articles as one scrolling grid, styled from PreviewApp
 * settings, and routes a tapped article to the right viewer. onCreateView wires the side-menu
 * button, and onViewCreated reads colours and sizes, then builds the adapter, a grid layout
 * manager with MySpanSizeLookup, the MyItemOffsetDecoration margins and a parallax scroll listener
 * before applying any category scroll requested earlier. Callers choose a category through
 * setCategoryForScroll, switchToHubMode or scrollToCatFromHomeScreen; each maps it to an adapter
 * position and scrolls after a short delay. Article taps go through
 * loadArticleExpandingArticleImage to loadVideo or loadArticle, which check network or a cached
 * file and then hand off to fragments, activities and controllers held statically in AppDetails.
 */
package com.evrelio.pearson.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.pearson.R;
import com.evrelio.pearson.adapters.HubsCategoriesRecyclerViewAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.hubs.HubsCategoryInterface;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.HubsGridParallaxScrollListener;
import com.evrelio.pearson.views.NoncrashingGridLayoutManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class HubsCategoriesViewFragment extends BaseFragment {
    private static final String TAG = HubsCategoriesViewFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; the only assignment shown here sets it to false
     * when switchToHubMode runs.
     */
    public static Boolean flipbookMode = false;

    private RecyclerView recyclerView;
    public HubsCategoriesRecyclerViewAdapter categoriesRecyclerViewAdapter;
    /**
     * Holds a category index, not an adapter position; scrollToCategory(int) turns it into a
     * position, and onViewCreated resets it to 0 after using it.
     */
    private int scrollToPosWhenLoaded = 0; // Hack since the recycler view isn't ready when this gets set
    /**
     * Set from outside through setScrollState and only read back through isScrolling; nothing in
     * this class changes it on its own.
     */
    private boolean scrolling;
    private Context context;
    private FrameLayout transitionFrame;
    private ImageView transitionImage;
    private SimpleDraweeView rotationImage;

    public SimpleDraweeView categoryImage;
    public TextView categoryTitle;

    public int summaryBackgroundColor;
    public int summarySectionTextColor;
    public int summaryHeaderBarColor;
    public int summaryHeaderBarIconColor;
    public int summaryEdgePadding;
    public int summaryItemPadding;
    public int summaryItemsPerSection;
    public double summaryRowHeight;
    public int summaryItemTitleColor;
    public int summaryItemDateColor;
    public int summaryItemIconColor;
    public int summaryItemGradientColor;
    /**
     * Eleven black stops whose alpha rises from 0 to 240, the last two equal; onViewCreated may
     * recolour them while keeping each alpha.
     */
    public int[] summaryItemGradientColors;
    public String summaryTextFormat;

    private Toolbar titleBar;
    private Handler eHandler;

    private ProgressBar loader;
    private String hubid;

    /**
     * closeTransitionImage restores the transition frame's width and height from these two values.
     */
    private int originalW = 0;
    private int originalH = 0;

    /**
     * Counts runs of expandchecker; it is not reset here, so the cap of 15 covers all calls to
     * recheckExpandImage combined.
     */
    private int expandCount = 0;

    public HubsCategoriesViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.hubs_summary_page, container, false);
        // Later replaced by the application context in loadVideo and loadArticle, and filled from
        // AppDetails.appContext in switchToHubMode if still null.
        context = view.getContext();

        final ImageView expand = (ImageView) view.findViewById(R.id.expand_button);

        // The activity's side-panel state is set again every time the view is created, so it
        // always follows the current AppDetails setting.
        if (AppDetails.isSideMenuEnabled()) {
            expand.setVisibility(View.VISIBLE);
            expand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppDetails.baseActivity.toggleSidePanel(null);
                }
            });
            AppDetails.baseActivity.setSidePanelEnabled(true);
        } else {
            expand.setVisibility(View.GONE);
            AppDetails.baseActivity.setSidePanelEnabled(false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.hubs_article_grid);
        loader = (ProgressBar) view.findViewById(R.id.article_spinner);

        // --- Grab style settings
        PreviewApp previewApp = PreviewApp.getInstance();
        // The second argument is the fallback handed to Utils.tryParseColorFrom, e.g. light grey
        // #ededed for the page background.
        summaryBackgroundColor = Utils.tryParseColorFrom(previewApp.getSummaryBackgroundColor(), Color.parseColor("#ededed"));
        summarySectionTextColor = Utils.tryParseColorFrom(previewApp.getSummarySectionTextColor(), Color.parseColor("#000000"));
        summaryHeaderBarColor = Utils.tryParseColorFrom(previewApp.getSummaryHeaderBarColor(), Color.parseColor("#ffffff"));
        summaryHeaderBarIconColor = Utils.tryParseColorFrom(previewApp.getSummaryHeaderBarIconColor(), Color.parseColor("#141414"));

        summaryEdgePadding = previewApp.getSummaryEdgePadding();
        summaryItemPadding = previewApp.getSummaryItemPadding();
        summaryItemsPerSection = previewApp.getSummaryItemsPerSection();
        summaryRowHeight = previewApp.getSummaryRowHeight();

        summaryItemTitleColor = Utils.tryParseColorFrom(previewApp.getSummaryItemTitleColor(), Color.parseColor("#ffffff"));
        summaryItemDateColor = Utils.tryParseColorFrom(previewApp.getSummaryItemDateColor(), Color.parseColor("#ffffff"));
        summaryItemIconColor = Utils.tryParseColorFrom(previewApp.getSummaryItemIconColor(), Color.parseColor("#ffffff"));
        summaryItemGradientColor = Utils.tryParseColorFrom(previewApp.getSummaryItemGradientColor(), Color.parseColor("#000000"));

        summaryTextFormat = previewApp.getSummaryTextFormat();

        // Alphas 0, 20, 41 … 240 give a transparent-to-dark ramp; Color.argb packs each as
        // 0xAARRGGBB with RGB all zero.
        summaryItemGradientColors = new int[]{Color.argb(0, 0, 0, 0), Color.argb(20, 0, 0, 0), Color.argb(41, 0, 0, 0), Color.argb(61, 0, 0, 0), Color.argb(74, 0, 0, 0), Color.argb(84, 0, 0, 0), Color.argb(97, 0, 0, 0), Color.argb(153, 0, 0, 0), Color.argb(220, 0, 0, 0), Color.argb(240, 0, 0, 0), Color.argb(240, 0, 0, 0),};

        // Keep each step's alpha, swap in the configured gradient colour
        if (summaryItemGradientColor != Color.parseColor("#000000")) {
            // Skipped for black because the stops are already black. Example: configured
            // 0xff336699 and a stop of 0x99000000 give 0x99000000 + 0x00336699 = 0x99336699; the
            // configured colour's own alpha is dropped.
            for (int i = 0; i < summaryItemGradientColors.length; i++) {
                int alpha = summaryItemGradientColors[i] & 0xff000000;
                // Plain addition works like OR here because the alpha mask and the RGB mask share
                // no bits.
                summaryItemGradientColors[i] = alpha + (summaryItemGradientColor & 0x00ffffff);
            }
        }

        Log.d(TAG, "RECREATING categoriesRecyclerViewAdapter");
        // A fresh adapter replaces the public field each time the view is created;
        // MySpanSizeLookup and both scrollToCategory methods read it through this field.
        categoriesRecyclerViewAdapter = new HubsCategoriesRecyclerViewAdapter(summaryItemsPerSection);

        recyclerView.setAdapter(categoriesRecyclerViewAdapter);
        // The same span count goes to MySpanSizeLookup so that its full-width items take the whole
        // row: 2 on phones and 7-inch tablets, summaryItemsPerSection otherwise.
        NoncrashingGridLayoutManager layoutManager = new NoncrashingGridLayoutManager(AppDetails.appContext, (usePhoneSpan() ? 2 : summaryItemsPerSection), RecyclerView.VERTICAL, false);


        layoutManager.setSpanSizeLookup(new MySpanSizeLookup((usePhoneSpan() ? 2 : summaryItemsPerSection)));
        recyclerView.setLayoutManager(layoutManager);

        // Scroll to the category that was selected before the view was ready
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // The scroll requested below is posted 300 ms later by scrollToCategory, after the grid
        // has had time to lay out.
        recyclerView.measure(params.width, params.height);

        scrollToCategory(scrollToPosWhenLoaded);
        // Cleared so a later view creation does not scroll to the same category again unless a
        // caller sets it anew.
        scrollToPosWhenLoaded = 0;

        // Padding settings are in dp and converted to pixels before MyItemOffsetDecoration uses
        // them as margins.
        MyItemOffsetDecoration decoration = new MyItemOffsetDecoration(Utils.quickDpToPx(summaryEdgePadding), Utils.quickDpToPx(summaryItemPadding));
        recyclerView.addItemDecoration(decoration);

        AppDetails.baseActivity.showCategorySidePanel();

        HubsGridParallaxScrollListener scrollListener = new HubsGridParallaxScrollListener();
        recyclerView.addOnScrollListener(scrollListener);

        // --- Set up animation

        transitionFrame = (FrameLayout) view.findViewById(R.id.transition_frame);
        transitionImage = (ImageView) view.findViewById(R.id.transition_image);
        rotationImage = (SimpleDraweeView) view.findViewById(R.id.rotation_image);
        rotationImage.setVisibility(View.GONE);

        // Created once and shared through AppDetails; loadCategoryArticles needs it to exist
        // before the first category is opened.
        if (AppDetails.hubsSingleCategoryViewFragment == null) {
            AppDetails.hubsSingleCategoryViewFragment = new HubsSingleCategoryViewFragment();
        }

        // --- Colour the bar & icons

        titleBar = (Toolbar) view.findViewById(R.id.title_bar_container);
        titleBar.setBackgroundColor(summaryHeaderBarColor);

        categoryTitle = (TextView) view.findViewById(R.id.cat_top_title);
        categoryImage = (SimpleDraweeView) view.findViewById(R.id.cat_top_image);
        categoryImage.setVisibility(View.GONE);

        // null or "blank" clears the title; "text" and "image" both set the configured text when
        // it is non-empty; "image" also shows the title image. Any other style keeps the layout's
        // own text.
        String titleStyle = previewApp.getSummaryTitleStyle();
        if (titleStyle == null || titleStyle.equalsIgnoreCase("blank")) {
            categoryTitle.setText("");
        } else {
            if (titleStyle.equalsIgnoreCase("text") || titleStyle.equalsIgnoreCase("image")) {
                String title = previewApp.getSummaryTitleText();
                if (title != null && title.length() > 0) {
                    categoryTitle.setText(title);
                }
            }

            if (titleStyle.equalsIgnoreCase("image")) {
                String imgurl = previewApp.getSummaryTitleImage();
                if (imgurl != null) {
                    categoryImage.setVisibility(View.VISIBLE);
                    // TODO: this may be long to load...
                    categoryImage.getLayoutParams().width = Utils.quickDpToPx(previewApp.getSummaryTitleImageWidth());
                    categoryImage.getLayoutParams().height = Utils.quickDpToPx(previewApp.getSummaryTitleImageHeight());
                    categoryImage.setImageURI(imgurl);
                }
            }
        }


        // findViewById on the toolbar returns null for an icon absent from this layout, hence the
        // check; SRC_IN keeps each icon's shape and replaces its colour.
        int imgIds[] = new int[]{R.id.expand_button, R.id.back_symbol, R.id.settings_button};
        for (int imgId : imgIds) {
            ImageView img = (ImageView) titleBar.findViewById(imgId);
            if (img != null) {
                img.setColorFilter(summaryHeaderBarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // %x prints the packed ARGB int, e.g. ffededed for the default background.
        Log.d(TAG, "Setting background color: " + String.format("%x", summaryBackgroundColor));
        view.setBackgroundColor(summaryBackgroundColor);
        recyclerView.setBackgroundColor(summaryBackgroundColor);
    }

    public void setScrollState(Boolean s) {
        scrolling = s;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Open a category after a 200ms delay.
     */
    public void openCategoryWithDelay(final HubsCategory cat) {
        Log.d(TAG, "openCategoryWithDelay");
        Handler handler = new Handler();

        final int delay = 200; // ms

        handler.postDelayed(new Runnable() {
            public void run() {
                loadCategoryArticles(cat);
            }
        }, delay);
    }

    public void setCategoryForScroll(HubsCategory category) {
        // Stays 0, the first category, when no cat_id matches; the loop does not break, so with
        // duplicate ids the last match wins. category must not be null.
        int categoryIndex = 0;
        for (int i = 0; i < AppDetails.hubsController.currentCategories.size(); i++) {
            if (AppDetails.hubsController.currentCategories.get(i).cat_id.contentEquals(category.cat_id)) {
                categoryIndex = i;
            }
        }
        // Only stored here; onViewCreated applies it the next time the view is created.
        scrollToPosWhenLoaded = categoryIndex;
    }

    public void scrollToCatFromHomeScreen(final HubsCategory category) {

        // The private overload also closes the side panel straight away, before the delayed scroll
        // runs.
        scrollToCategory(category);

    }

    public Boolean hasLoaded() {
        // True once onViewCreated has set an adapter on the grid.
        return recyclerView != null && recyclerView.getAdapter() != null;
    }

    /**
     * Before the view exists the category index is stored for onViewCreated; afterwards the
     * adapter is set again and a new grid layout manager is built. A null category leaves the
     * index at 0 and skips the scroll.
     */
    public void switchToHubMode(final HubsCategory category) {
        flipbookMode = false;

        // Scroll to cat position
        int categoryIndex = 0;
        for (int i = 0; i < AppDetails.hubsController.currentCategories.size(); i++) {
            if (category != null && AppDetails.hubsController.currentCategories.get(i).cat_id.contentEquals(category.cat_id)) {
                categoryIndex = i;
            }
        }

        if (recyclerView != null) {
            if (context == null) {
                context = AppDetails.appContext;
            }


            Log.w(TAG, "TODO: need to recreate categoriesRecyclerViewAdapter here, before setting it again?");
            recyclerView.setAdapter(categoriesRecyclerViewAdapter);

            // As in onViewCreated, phones and 7-inch tablets use the 2-column phone span. A new
            // scroll listener is added on every call, so each mode
            // switch stacks another listener.
            NoncrashingGridLayoutManager layoutManager = new NoncrashingGridLayoutManager(AppDetails.appContext, (usePhoneSpan() ? 2 : summaryItemsPerSection), RecyclerView.VERTICAL, false);
            layoutManager.setSpanSizeLookup(new MySpanSizeLookup((usePhoneSpan() ? 2 : summaryItemsPerSection)));
            recyclerView.setLayoutManager(layoutManager);
            // Makes the grid rebind its items under the new layout manager and span lookup.
            categoriesRecyclerViewAdapter.notifyDataSetChanged();

            // Scroll to category specified
            if (category != null) {
                scrollToCategory(categoryIndex);
            } else {
                Log.d(TAG, "Switched mode without scrolling");
            }

            HubsGridParallaxScrollListener scrollListener = new HubsGridParallaxScrollListener();
            recyclerView.addOnScrollListener(scrollListener);

        } else {
            scrollToPosWhenLoaded = categoryIndex;
        }
    }

    /**
     * Gives each cell its margins from holder.articlePosition, which is read from the view's tag.
     * Top is always 0, and the bottom gap is itemOffset except for -1, which gets no margin. On
     * phones 1 gets an edge margin on the left and 2 on the right; on larger screens 3 gets edge
     * margins on both sides.
     */
    public class MyItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int edgeOffset;
        private int itemOffset;

        public MyItemOffsetDecoration(int edgeOffset, int itemOffset) {
            this.edgeOffset = edgeOffset;
            this.itemOffset = itemOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // A tag that is not a ViewHolder makes this cast throw ClassCastException, which the
            // catch below logs, leaving the zero offsets that super set.
            HubsCategoriesRecyclerViewAdapter.ViewHolder holder = (HubsCategoriesRecyclerViewAdapter.ViewHolder) view.getTag();
            try {
                if (usePhoneSpan()) {
                    if (holder != null && holder.articlePosition == -1) {
                        outRect.set(0, 0, 0, 0);
                    } else if (holder != null && holder.articlePosition == 1) {
                        // Example: edge 16 dp and item 8 dp give left 16 dp, right 8 dp, bottom 8
                        // dp, converted to pixels.
                        outRect.set(edgeOffset, 0, itemOffset, itemOffset);
                    } else if (holder != null && holder.articlePosition == 2) {
                        outRect.set(0, 0, edgeOffset, itemOffset);
                    } else {
                        outRect.set(edgeOffset, 0, edgeOffset, itemOffset);
                    }
                } else {
                    if (holder != null && holder.articlePosition == 3) {
                        outRect.set(edgeOffset, 0, edgeOffset, itemOffset);
                    } else if (holder != null && holder.articlePosition == 1) {
                        outRect.set(edgeOffset, 0, itemOffset, itemOffset);
                    } else if (holder != null && holder.articlePosition == 2) {
                        outRect.set(0, 0, edgeOffset, itemOffset);
                    } else if (holder != null && holder.articlePosition == -1) {
                        outRect.set(0, 0, 0, 0);
                    } else {
                        outRect.set(0, 0, itemOffset, itemOffset);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting padding: " + e);
            }
        }
    }

    /**
     * spanCnt2 is a full row and spanCnt1 a single column; phoneFlipbookSpan uses integer
     * division, so with the phone span of 2 a flipbook takes 1 column and two fit side by side.
     */
    public class MySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        final int phoneFlipbookSpan;
        final int phoneSpan;
        final int spanCnt1;
        final int spanCnt2;

        public MySpanSizeLookup(int spanCnt2) {
            this.spanCnt1 = 1;
            this.spanCnt2 = spanCnt2;

            this.phoneSpan = spanCnt2;
            this.phoneFlipbookSpan = spanCnt2 / 2;
        }

        @Override
        public int getSpanSize(int position) {
            int ret;
            // isCollection is true when the article's category has exactly one downloaded article;
            // the search stops at the first category whose id matches.
            HubsArticle article = categoriesRecyclerViewAdapter.getObject(position);
            boolean isCollection = false;
            if (article != null && AppDetails.hubsController != null && AppDetails.hubsController.currentCategories != null) {
                for (int i = 0; i < AppDetails.hubsController.currentCategories.size(); i++) {
                    HubsCategory cat = AppDetails.hubsController.currentCategories.get(i);
                    if (cat.getCategoryId().equals(article.getCatID())) {
                        int cnt = cat.currentDownloadedArticles();
                        isCollection = (cnt == 1);
                        break;
                    }
                }
            }

            // Each category takes numArticlesPerCategory + 1 positions; e.g. with 4 per category,
            // positions 0, 5 and 10 start a block and are full width. On phones only flipbooks
            // take less than the full row.
            if (usePhoneSpan()) {
                if (position == 0) {
                    ret = phoneSpan;
                } else if (position % (categoriesRecyclerViewAdapter.numArticlesPerCategory + 1) == 0) {
                    ret = phoneSpan;
                } else if (article != null && article.contentType != null && article.contentType.equals("flipbook")) {
                    ret = phoneFlipbookSpan;
                } else {
                    ret = phoneSpan;
                }
            } else {
                // On larger screens block starts and single-article categories fill the row, and
                // every other article takes one column.
                if (position == 0) {
                    ret = this.spanCnt2;
                } else if (position % (categoriesRecyclerViewAdapter.numArticlesPerCategory + 1) == 0) {
                    ret = this.spanCnt2;
                } else if (isCollection) {
                    ret = this.spanCnt2;
                } else {
                    ret = this.spanCnt1;
                }
                Log.d(TAG, "getSpanSize: " + ret);
            }
            return ret;
        }
    }

    public void scrollToCategory(int categoryIndex) {
        Log.d(TAG, "scrollToCategory");
        // Example: 4 articles per category and index 3 give position 3 × 5 = 15; with 12 items it
        // is clamped to 11.
        final int scrollPosition = Math.min(categoryIndex * (categoriesRecyclerViewAdapter.numArticlesPerCategory + 1), categoriesRecyclerViewAdapter.getItemCount() - 1); // Don't scroll past the last item
        Log.d(TAG, "SCROLLING TO POSITION: " + scrollPosition);

        // Scroll after a short delay
        Handler handler = new Handler();
        final int delay = 300; // ms

        // The runnable checks recyclerView again because the view can be gone by the time the
        // delay ends.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (recyclerView != null) {
                    smoothScrollToPosition(scrollPosition);
                }
            }
        }, delay);
    }

    /**
     * Finds the first category with a matching cat_id, falling back to 0, and reads the category
     * count now for the delayed position calculation.
     */
    private void scrollToCategory(final HubsCategoryInterface cat) {
        Log.d(TAG, "scrollToCategory2");
        final String catId = cat.getCategoryId();
        final int categoryCount = AppDetails.hubsController.currentCategories.size();
        int categoryIndex = 0;
        for (int i = 0; i < categoryCount; i++) {
            HubsCategory c = AppDetails.hubsController.currentCategories.get(i);
            if (c != null && c.cat_id != null && c.cat_id.contentEquals(catId)) {
                categoryIndex = i;
                break;
            }
        }

        final int position = categoryIndex;
        // Scroll after a short delay
        Handler handler = new Handler();
        final int delay = 300; // ms

        handler.postDelayed(new Runnable() {
            public void run() {
                if (recyclerView != null) {
                    // Scrolls to the top of the category
                    int s = 0;
                    try {
                        // Here the block size is the item count divided by the category count,
                        // e.g. 20 items over 4 categories give 5, so index 2 scrolls to 10; a null
                        // adapter throws the NullPointerException caught below.
                        int limit = (recyclerView.getAdapter().getItemCount() / categoryCount);
                        s = position * limit;
                        smoothScrollToPosition(s);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Error calculating position: " + e);
                    }
                    Log.d(TAG, "SCROLLING TO POSITION: " + s);
                }
            }
        }, delay);

        // Close the sidepanel
        AppDetails.baseActivity.closeSidePanel();
    }

    /**
     * Aims one item past the target in the scroll direction: if the first visible item is 12 and
     * the target 5, it scrolls to 4; if the first visible item is 0 and the target 10, it scrolls
     * to 11. The cast requires the layout manager set in this class to be a GridLayoutManager.
     */
    private void smoothScrollToPosition(int position) {
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        if (firstVisible >= position) {
            recyclerView.smoothScrollToPosition(Math.max(position - 1, 0));
        } else {
            recyclerView.smoothScrollToPosition(position + 1);
        }
    }


    private void recheckExpandImage() {
        // A new Handler on the calling thread is needed before the first run, because
        // expandchecker reschedules itself only while eHandler is non-null.
        eHandler = new Handler();
        expandchecker.run();
    }

    /**
     * Polls every 2 seconds until the side-panel image file exists, and stops after 14 attempts.
     * The existence check and the image shown both use getSPXImageLCL. Clearing eHandler stops
     * the chain from rescheduling itself.
     */
    private final Runnable expandchecker = new Runnable() {
        public void run() {
            expandCount++;
            if (expandCount < 15) {
                PreviewApp app = PreviewApp.getInstance();
                if (app.getSPXImageLCL() != null && !app.getSPXImageLCL().equalsIgnoreCase("")) {
                    File file = new File(app.getSPXImageLCL());
                    if (file.exists()) {
                        // getActivity() is null once the fragment is detached; the icon update is
                        // then skipped but polling still stops.
                        ImageView expand = getActivity() == null ? null : (ImageView) getActivity().findViewById(R.id.expand_button);
                        Uri uri = Uri.parse(app.getSPXImageLCL());
                        if (expand != null)
                            expand.setImageURI(uri);

                        // Clearing eHandler makes the guard below fail, so the file is not checked
                        // again after it is found.
                        if (eHandler != null)
                            eHandler.removeCallbacks(expandchecker);
                        eHandler = null;
                        return;
                    }
                }
            }
            // When the file is missing, the next check is posted 2000 ms later, until the count
            // reaches 15.
            if (eHandler != null && expandCount < 15)
                eHandler.postDelayed(expandchecker, 2000);
        }
    };


    private Boolean isCached(String filename) {
        Boolean b = false;

        String mPath = filename;
        // getFileStreamPath resolves the name inside the app's private files directory; callers
        // pass categoryId + "_" + articleId.
        File mFile = AppDetails.appContext.getFileStreamPath(mPath);
        if (mFile.exists()) {
            b = true;
        }

        return b;
    }


    /**
     * Static so the inner decoration and span lookup, and other classes, can call it without an
     * instance.
     */
    public static boolean usePhoneSpan() {
        // 7 inch is a phone for 2-span purposes
        return AppDetails.is7inchTablet || !AppDetails.isTablet;
    }


    public void loadCategoryArticles(HubsCategory cat) {
        // Relies on hubsSingleCategoryViewFragment having been created in onViewCreated; the same
        // shared fragment is reused for every category.
        AppDetails.hubsSingleCategoryViewFragment.setCategory(cat);

        AppDetails.baseActivity.fragmentsController.addHubsSingleCategoryViewer(AppDetails.hubsSingleCategoryViewFragment);
    }

    public void loadArticleExpandingArticleImage(Drawable d, int startLoadingPos, HubsArticle article) {
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(startLoadingPos);

        // These checks are case-sensitive and throw if contentType is null; only "youtube" goes to
        // loadVideo, and every other type goes to loadArticle.
        Boolean isYoutube = (article.contentType.contentEquals("youtube"));

        Boolean isTwitter = (article.contentType.contentEquals("twitter") || article.contentType.contentEquals("facebook") || article.contentType.contentEquals("instagram") || article.contentType.contentEquals("tumblr") || article.contentType.contentEquals("flickr") || article.contentType.contentEquals("google"));

        Boolean isFlipbook = (article.contentType.contentEquals("flipbook"));

        if (isYoutube) {
            // --- Is a youtube video
            loadVideo(article);
        } else if (isFlipbook) {
            loadArticle(article);
        } else {
            loadArticle(article);
        }
    }

    /**
     * Undoes the transition state: shows the title bar, resets the image position and frame size,
     * hides the frame and makes the grid fully opaque. It needs the views found in onViewCreated.
     */
    public void closeTransitionImage() {
        titleBar.setVisibility(View.VISIBLE);
        transitionImage.setImageDrawable(null);
        transitionImage.setX(0);
        transitionImage.setY(0);
        transitionFrame.getLayoutParams().height = originalH;
        transitionFrame.getLayoutParams().width = originalW;
        transitionImage.setVisibility(View.VISIBLE);
        transitionFrame.setVisibility(View.GONE);
        recyclerView.setAlpha(1);
    }

    public void hideTransitionImage() {
        transitionImage.setImageDrawable(null);
        transitionImage.setVisibility(View.GONE);
    }

    private void loadVideo(HubsArticle article) {
        String idstring = article.categoryId + "_" + article.article_id;
        Boolean cached = isCached(idstring);

        context = AppDetails.baseActivity.getApplicationContext();

        // Continues when the network is up or a file named after the article exists in private
        // storage; otherwise only a toast is shown.
        if (Utils.isNetworkAvailable(context) || cached) {
            HubsCategory category = AppDetails.hubsController.getCategoryWithId(article.categoryId);

            if (AppDetails.hubsVideoFragment == null) {
                AppDetails.hubsVideoFragment = new HubsVideoFragment();
            }

            // The shared video fragment is added to the screen before loadVideo is called on it,
            // with the category looked up from the article's categoryId.
            AppDetails.baseActivity.fragmentsController.addVideoView(AppDetails.hubsVideoFragment);
            AppDetails.hubsVideoFragment.loadVideo(article, category);
        } else {
            // TODO: if no internet, catch and show an error before
            // transitioning
            Utils.writeToast("We need internet to load this article!");
            if (!cached)
                Log.d(TAG, "Article was not cached");
        }
    }

    public void loadArticle(HubsArticle article) {
        String idstring = article.categoryId + "_" + article.article_id;
        Boolean cached = isCached(idstring);

        context = AppDetails.baseActivity.getApplicationContext();

        // Flipbooks open even offline; other types need the network or a cached file.
        if (Utils.isNetworkAvailable(context) || cached || article.contentType.equalsIgnoreCase("flipbook")) {

            HubsCategory category = AppDetails.hubsController.getCategoryWithId(article.categoryId);

            // Matching is case-insensitive; these types open in a new reader fragment each time,
            // added before its loadArticle call.
            if (article.contentType.equalsIgnoreCase("email") || article.contentType.equalsIgnoreCase("articles") || article.contentType.equalsIgnoreCase("youtube") || article.contentType.equalsIgnoreCase("vimeo") || article.contentType.equalsIgnoreCase("google-alerts")) {
                HubsArticleReaderFragment articleReaderFragment = new HubsArticleReaderFragment();
                AppDetails.baseActivity.fragmentsController.addArticleViewer(articleReaderFragment);
                articleReaderFragment.loadArticle(article, category, true, false);
            } else if (article.contentType.equalsIgnoreCase("flipbook")) {
                // Flipbooks open in their own activity
                String flipPath = article.optionUrl.replace("index.html", "");
                Intent intent = new Intent(AppDetails.appContext, FlipbookActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("flipbook", flipPath);
                AppDetails.appContext.startActivity(intent);
            } else {
                // TODO: Google Alerts, FB, IG, Twitter, Tumblr, Flickr
                Utils.openInChromeCustomTab(article.optionUrl);
            }
        } else {
            // Restores the grid and title bar before the toast so the screen does not stay
            // mid-transition.
            closeTransitionImage();
            titleBar.setVisibility(View.VISIBLE);
            Utils.writeToast("We need internet to load this article!");
            if (!cached)
                Log.d(TAG, "Article was not cached");
        }
    }

    /**
     * Shares a plain-text link through the system chooser; any exception is only printed, and the
     * user sees nothing.
     */
    public void openshare(String link, String categoryId, String appId, String articleId, String articleTitle) {
        // Share functionality
        try {
            Intent sendIntent = new Intent();
            String desiredURL = link;
            String websiteURL = "http://hubs.sharehost.example/";

            if (desiredURL == null) {
                // Used only when no link is given; the URL is built from the app id, then the
                // category id and the article id, in that order.
                desiredURL = websiteURL + appId + "/section/" + categoryId + "/article/" + articleId;
            }

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, articleTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, desiredURL);

            // Request code 1 returns the result to this fragment's onActivityResult.
            startActivityForResult(Intent.createChooser(sendIntent, "Share article with"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
