/*
 * Shows one hub category's articles in a scrolling grid that loads more as the user nears the end,
 * and opens a tapped article in the right viewer. setCategory must run before the view is created,
 * because onViewCreated and fillArticles read the category directly. onViewCreated pulls styling
 * from the PreviewApp singleton, chooses which header button to show, builds a six-span grid, and
 * copies the category's articles into the shared articles list. A scroll listener starts
 * ItemLoader near the end of the list; it fetches more in the background, then appends and
 * notifies the grid on the main thread. loadArticle and loadVideo send each article by contentType
 * to a video fragment, a reader fragment, a flipbook activity or a browser tab.
 */
package com.evrelio.pearson.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.pearson.R;
import com.evrelio.pearson.adapters.HubsSingleCategoryRecyclerViewAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.HubsGridParallaxScrollListener;
import com.evrelio.pearson.views.NoncrashingGridLayoutManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HubsSingleCategoryViewFragment extends BaseFragment {
    private static final String TAG = HubsSingleCategoryViewFragment.class.getSimpleName();

    /**
     * Articles copied from the category so far. fillArticles only appends to it, starting at its
     * current size, and the span lookup checks its first entry's contentType.
     */
    public List<HubsArticle> articles = new ArrayList<>();
    private Context context;

    public String hubid;

    public int menuViewBackgroundColor;
    public int menuViewHeaderBarColor;
    public int menuViewHeaderBarIconColor;
    public int menuViewSectionTextColor;
    public int menuViewItemGradientColor;
    public int menuViewItemDateColor;
    public int menuViewItemTitleColor;
    public int menuViewItemIconColor;
    public int menuViewEdgePadding;
    public int menuViewItemPadding;
    public double menuViewRowHeight;
    public String menuViewTextFormat;

    public HubsSingleCategoryRecyclerViewAdapter singleCategoryRecyclerViewAdapter;
    private RecyclerView cGridView;
    private boolean isSideMenuEnabled = true;
    public RelativeLayout backButton;
    public ImageView expandButton;

    public FrameLayout transitionFrame;
    public ImageView transitionImage;
    public SimpleDraweeView rotationImage;
    public Toolbar titleBar;

    public TextView categoryTitle;
    public SimpleDraweeView categoryImage;

    /**
     * Eleven gradient steps whose alpha rises from 0 to 240. They are black unless onViewCreated
     * recolours them.
     */
    public int[] menuViewItemGradientColors;

    private HubsCategory category;

    /**
     * Adapter item count at the last load request. The scroll listener starts a new load only when
     * the count has changed, so repeated scroll events at the same size send one request.
     * onViewCreated resets it to 0.
     */
    private int articlesCountBeforeUpdate = 0;

    /**
     * Frame size that closeTransitionImage writes back into transitionFrame's layout params.
     */
    int originalW = 0;
    int originalH = 0;

    public boolean scrolling;

    /**
     * Milliseconds between polls for the expand image. maxCount caps the polls: the image is
     * checked while expandCount is 1 to 14 and reposting stops after the fifteenth run.
     */
    private int mInterval = 2000;
    private Handler eHandler;

    private int expandCount = 0;
    private int maxCount = 15;

    /**
     * Polls for the local image path from PreviewApp. When the file exists, it sets that image on
     * the expand button and stops polling.
     */
    Runnable expandchecker = new Runnable() {
        @Override
        public void run() {
            // The counter is never reset, so later calls to recheckExpandImage share the same
            // 15-run budget.
            expandCount++;

                if (expandCount < maxCount) {

                PreviewApp previewApp = PreviewApp.getInstance();

                if (previewApp.getSPXImageLCL() != null && !previewApp.getSPXImageLCL().equalsIgnoreCase("")) {
                    if(new File(previewApp.getSPXImageLCL()).exists()) {
                        // Looks the button up through the activity, not the fragment's field; it
                        // is null when the fragment is detached.
                        ImageView expandButton = getActivity() == null ? null : (ImageView) getActivity().findViewById(R.id.expand_button);


                        Uri imagepath = Uri.parse(previewApp.getSPXImageLCL());

                        if (expandButton != null) {
                            expandButton.setImageURI(imagepath);
                        }

                        if (eHandler != null)
                            eHandler.removeCallbacks(expandchecker);

                        // Clearing eHandler is what stops the repost check at the end of run after
                        // a successful load.
                        eHandler = null;

                        return;
                    }
                }
            }

            // Polling goes on only while eHandler is non-null and the attempt limit is not reached;
            // with no call to recheckExpandImage first, run executes once.
            if(eHandler != null && expandCount < maxCount)
                eHandler.postDelayed(expandchecker, mInterval);
        }
    };

    /**
     * Hands the back action to the back button's own click listener when that button is visible;
     * otherwise it finishes the base activity.
     */
    private void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        if (backButton != null && (backButton.getVisibility() == View.VISIBLE))
            backButton.performClick();
        else
            AppDetails.baseActivity.finish();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the hubs view
        View rootView = inflater.inflate(R.layout.hubs_summary_page, container, false);

        // Get the context
        context = rootView.getContext();

        // Caches the side-menu setting for onViewCreated, which runs later and uses it to choose
        // between the expand button and the back button.
        if (AppDetails.isSideMenuEnabled()) {
            isSideMenuEnabled = true;
            AppDetails.baseActivity.setSidePanelEnabled(true);
        }
        else {
            isSideMenuEnabled = false;
            AppDetails.baseActivity.setSidePanelEnabled(false);

        }

        return rootView;
    }

    /**
     * The 0L argument is ignored by ItemLoader.doInBackground.
     */
    public void addMoreArticles() {
        new ItemLoader().execute(0L);
    }

    /**
     * Must be called before the view is created; onViewCreated and fillArticles dereference
     * category without a null check.
     */
    public void setCategory(HubsCategory category) {
        Log.d(TAG, "setCategory: " + ((category == null) ? "null" : category.cat_id));
        this.category = category;
    }

    /**
     * Appends category articles from index articles.size() up to numArticles - 1 and skips nulls.
     * Example: with 10 already held and numArticles 15, it tries indexes 10 to 14.
     */
    private void fillArticles() {
        Log.d(TAG, "fillArticles");

        int N = category.numArticles;

        if(N <= articles.size()) {
            Log.w(TAG,"Nothing to add");
            return;
        }

        int i = articles.size();

        Log.d(TAG,"ADDING ARTICLES STARTED, STARTINDEX: "+i);

        for (; i < N; i++) {
            if(category.getArticle(i) != null) {
                articles.add(category.getArticle(i));
                Log.d(TAG,"ADDING: "+category.getArticle(i).article_id);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Set helper instance reference
        PreviewApp previewApp = PreviewApp.getInstance();

        // Set colors and other properties
        menuViewBackgroundColor = previewApp.getMVBkgdCol();

        menuViewHeaderBarColor = previewApp.getMVHdrCol();
        menuViewHeaderBarIconColor = Utils.tryParseColorFrom(previewApp.getMv_headerBarIconColor(), Color.parseColor("#141414"));
        menuViewSectionTextColor = Utils.tryParseColorFrom(previewApp.getMv_sectionTextColor(), Color.parseColor("#000000"));

        menuViewEdgePadding = previewApp.getMv_edgePadding();
        menuViewItemPadding = previewApp.getMv_itemPadding();
        menuViewRowHeight = previewApp.getMv_rowHeight();

        menuViewItemTitleColor = previewApp.getMVTitleCol();
        menuViewItemDateColor = previewApp.getMVDateCol();
        menuViewItemIconColor = Utils.tryParseColorFrom(previewApp.getMv_iconColor(), Color.parseColor("#ffffff"));
        menuViewItemGradientColor = Utils.tryParseColorFrom(previewApp.getMv_gradientColor(), Color.parseColor("#000000"));
        menuViewTextFormat = previewApp.getMv_textFormat();

        menuViewItemGradientColors = new int[] {Color.argb(0, 0, 0, 0),
                Color.argb(20, 0, 0, 0),
                Color.argb(41, 0, 0, 0),
                Color.argb(61, 0, 0, 0),
                Color.argb(74, 0, 0, 0),
                Color.argb(84, 0, 0, 0),
                Color.argb(97, 0, 0, 0),
                Color.argb(153, 0, 0, 0),
                Color.argb(220, 0, 0, 0),
                Color.argb(240, 0, 0, 0),
                Color.argb(240, 0, 0, 0),};

        // Keep each step's alpha, replace its RGB with the configured gradient color
        if(menuViewItemGradientColor != Color.parseColor("#000000")) {
            for(int i = 0; i < menuViewItemGradientColors.length; i++) {
                // Keeps only the alpha byte, then adds the configured RGB. Example: the alpha-61
                // step 0x3D000000 with gradient colour 0xFF336699 becomes 0x3D336699.
                menuViewItemGradientColors[i] &= ~0x00ffffff;
                menuViewItemGradientColors[i] += (0x00ffffff & (menuViewItemGradientColor));
            }
        }

        // With the side menu on and header style "none", the expand button toggles the side panel.
        // Otherwise the expand button is hidden and the back button shows unless the style is
        // "none". getHSStyle must not return null.
        if (isSideMenuEnabled && previewApp.getHSStyle().equalsIgnoreCase("none")) {
            expandButton = (ImageView) view.findViewById(R.id.expand_button);
            expandButton.setVisibility(View.VISIBLE);

            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppDetails.baseActivity.toggleSidePanel(null);
                }
            });
        } else {
            expandButton = (ImageView) view.findViewById(R.id.expand_button);
            expandButton.setVisibility(View.GONE);

            backButton = (RelativeLayout) view.findViewById(R.id.back_button);

            if(previewApp.getHSStyle().equalsIgnoreCase("none"))
                backButton.setVisibility(View.GONE);
            else {
                backButton.setVisibility(View.VISIBLE);

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppDetails.baseActivity.onBackPressed();
                    }
                });
            }
        }

        // Setup the articles grid
        cGridView = (RecyclerView) view.findViewById(R.id.hubs_article_grid);
        // Six spans let sizes 2 and 3 tile whole rows: three items of width 2, or two of width 3.
        RecyclerView.LayoutManager mLayoutManager = new NoncrashingGridLayoutManager(AppDetails.appContext, 6, GridLayoutManager.VERTICAL, false);

        ((GridLayoutManager)mLayoutManager).setSpanSizeLookup(new MySpanSizeLookup(2, 3));

        cGridView.setLayoutManager(mLayoutManager);

        MyItemOffsetDecoration itemDecoration = new MyItemOffsetDecoration(Utils.quickDpToPx(menuViewEdgePadding), Utils.quickDpToPx(menuViewItemPadding));
        cGridView.addItemDecoration(itemDecoration);

        // Clearing first lets fillArticles copy again from index 0 each time the view is rebuilt.
        // Resetting the counter lets the first scroll near the end request a load.
        articles.clear();
        fillArticles();
        articlesCountBeforeUpdate = 0;

        // Setup the articles grid adapter
        singleCategoryRecyclerViewAdapter = new HubsSingleCategoryRecyclerViewAdapter();
        cGridView.setAdapter(singleCategoryRecyclerViewAdapter);
        singleCategoryRecyclerViewAdapter.notifyDataSetChanged();

        ViewGroup.LayoutParams layoutParams = cGridView.getLayoutParams();
        cGridView.measure(layoutParams.width, layoutParams.height);

        // Show the side panel
        AppDetails.baseActivity.showCategorySidePanel();

        cGridView.addOnScrollListener(new HubsGridParallaxScrollListener());

        // After each scroll, it asks for more when the last visible position is within five of the
        // item count. Example: with 20 items, reaching position 15 starts a load, and later
        // scrolls at 20 items start nothing more.
        cGridView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            public synchronized void onScrolled ( RecyclerView recyclerView , int dx , int dy ){
                super.onScrolled(recyclerView, dx, dy);

                NoncrashingGridLayoutManager layoutManager = (NoncrashingGridLayoutManager) cGridView.getLayoutManager();

                if(null != layoutManager){
                    int scrollto = layoutManager.findLastVisibleItemPosition();

                    Log.d(HubsSingleCategoryViewFragment.TAG, "SCROLLTO: " + scrollto);

                    int count = cGridView.getAdapter().getItemCount();

                    if(scrollto >= count-5) {
                        if(count != articlesCountBeforeUpdate) {
                            articlesCountBeforeUpdate = count;
                            HubsSingleCategoryViewFragment.this.addMoreArticles();
                        }
                    }
                }
            }
        });

        transitionFrame = view.findViewById(R.id.transition_frame);
        transitionImage = view.findViewById(R.id.transition_image);
        rotationImage = view.findViewById(R.id.rotation_image);
        rotationImage.setVisibility(View.GONE);

        titleBar = (Toolbar) view.findViewById(R.id.title_bar_container);

        categoryTitle = view.findViewById(R.id.cat_top_title);
        categoryTitle.setText(category.getTitle());
        categoryTitle.setTextColor(menuViewSectionTextColor);

        categoryImage = (SimpleDraweeView) view.findViewById(R.id.cat_top_image);
        categoryImage.setVisibility(View.GONE);

        cGridView.setBackgroundColor(menuViewBackgroundColor);
        titleBar.setBackgroundColor(menuViewHeaderBarColor);

        // Tints each header icon present in the toolbar; ids not found there are skipped by the
        // null check.
        int[] iconids = {R.id.expand_button, R.id.back_symbol, R.id.settings_button};

        for(int vid : iconids) {
            ImageView icon = (ImageView) titleBar.findViewById(vid);

            if(null != icon) {
                icon.setColorFilter(menuViewHeaderBarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Scrolls the grid back to the top 300 ms after the view is set up. The Handler is bound
        // to the calling (main) thread's looper.
        try {
            Handler loadDelay = new Handler();

            loadDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cGridView.scrollToPosition(0);
                }
            }, 300);
        }
        catch(Exception e) {
            Log.e(TAG,"Error scrolling to top");
        }
    }

    /**
     * Stores the flag that isScrolling returns.
     */
    public void setScrollState(Boolean state) {
        scrolling = state;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Creates the polling Handler on the calling thread, which needs a Looper, then runs the first
     * check at once instead of waiting an interval.
     */
    public void recheckExpandImage() {
        eHandler = new Handler();

        expandchecker.run();

    }

    /**
     * True only after onViewCreated has set up the grid and its adapter.
     */
    public Boolean hasLoaded() {
        if (cGridView == null || cGridView.getAdapter() == null)
            return false;
        else
            return true;
    }

    /**
     * Checks the app's internal files directory for a file with this name; callers pass
     * "categoryId_articleId".
     */
    public static Boolean isCached(String article_id) {
        File file = AppDetails.appContext.getFileStreamPath(article_id);
        return file.exists();
    }

    /**
     * Only "youtube" goes to loadVideo. Flipbooks and every other type go to loadArticle, which
     * routes them further.
     */
    public void loadArticleExpandingArticleImage(Drawable d, int pos, HubsArticle article) {
        RecyclerView.ViewHolder viewHolder = cGridView.findViewHolderForAdapterPosition(pos);

        Boolean isVideo = (article.contentType.contentEquals("youtube")) ;
        Boolean isSocial =  (article.contentType.contentEquals("twitter") || article.contentType.contentEquals("facebook")
                || article.contentType.contentEquals("instagram") || article.contentType.contentEquals("tumblr")
                || article.contentType.contentEquals("flickr") || article.contentType.contentEquals("google"));
        Boolean isFlipbook =  (article.contentType.contentEquals("flipbook"));

        if ( isVideo)
            loadVideo(article);
        else if (isFlipbook) {
            loadArticle(article);
        } else { // Other content type

            loadArticle(article);
        }
    }

    /**
     * When offline with no cached copy it shows a toast and stops. Otherwise it reuses or creates
     * the shared video fragment in AppDetails, registers it, and loads the article with its
     * category, looked up by id.
     */
    public void loadVideo(HubsArticle article) {
        String categoryStringId = article.categoryId;
        String articleStringId = article.article_id;
        Boolean cached = false;

        String article_id = categoryStringId + "_" + articleStringId;

        cached = isCached(article_id);
        context = AppDetails.baseActivity.getApplicationContext();;
        if ( !Utils.isNetworkAvailable(context) && !cached )
        {
            Utils.writeToast("We need internet to load this article!");

            if ( !cached )
                Log.d(TAG,"Article was not cached");

            return;
        }

        HubsCategory category = AppDetails.hubsController.getCategoryWithId(categoryStringId);
        // Launch the video fragment
        if ( AppDetails.hubsVideoFragment == null) {
            AppDetails.hubsVideoFragment = new HubsVideoFragment();
        }

        AppDetails.baseActivity.fragmentsController.addVideoView(AppDetails.hubsVideoFragment);
        AppDetails.hubsVideoFragment.loadVideo(article, category);

    }

    /**
     * Undoes the article-open transition: shows the title bar, clears and repositions the image,
     * restores the frame size, hides the frame and makes the grid fully opaque.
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

        cGridView.setAlpha(1.0f);
    }

    /**
     * Clears the transition image and hides it, but leaves the frame and title bar as they are.
     */
    public void hideTransitionImage() {

        transitionImage.setImageDrawable(null);
        transitionImage.setVisibility(View.GONE);

    }

    /**
     * Flipbooks skip the offline check. A fixed set of reader types, compared case-insensitively,
     * opens a new reader fragment; flipbooks start FlipbookActivity; anything else opens optionUrl
     * in a custom tab.
     */
    public void loadArticle(HubsArticle article) {

        String categoryStringId = article.categoryId;

        String articleStringId = article.article_id;

        Boolean cached = false;

        String article_id = categoryStringId + "_" + articleStringId;


        cached = isCached(article_id);
        context = AppDetails.baseActivity.getApplicationContext();;
        if ( !Utils.isNetworkAvailable(context) && !cached && !article.contentType.equalsIgnoreCase("flipbook") )
        {
            closeTransitionImage();

            titleBar.setVisibility(View.VISIBLE);
            Utils.writeToast("We need internet to load this article!");

            if ( !cached )
                Log.d(TAG,"Article was not cached");

            return;
        }

        HubsCategory category = AppDetails.hubsController.getCategoryWithId(categoryStringId);

        if (article.contentType.equalsIgnoreCase("email") || article.contentType.equalsIgnoreCase("articles")
                || article.contentType.equalsIgnoreCase("youtube") || article.contentType.equalsIgnoreCase("vimeo")
        || article.contentType.equalsIgnoreCase("google-alerts")) {

            // Create a new article reader fragment
            HubsArticleReaderFragment hubsArticleFragment = new HubsArticleReaderFragment();

            // Register the hub article fragment
            AppDetails.baseActivity.fragmentsController.addArticleViewer(hubsArticleFragment);

            // Load the article into the article fragment
            hubsArticleFragment.loadArticle(article, category, true, false);
        }
        else if(article.contentType.equalsIgnoreCase("flipbook")) {
            Intent intent = new Intent(AppDetails.appContext, FlipbookActivity.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Removes every "index.html" from the URL, so a path ending "book/index.html" is
            // passed as "book/".
            String url = article.optionUrl.replace("index.html", "");

            intent.putExtra("flipbook", url);
            AppDetails.appContext.startActivity(intent);
        }
        else
        {
            Utils.openInChromeCustomTab(article.optionUrl);
        }
    }

    /**
     * Moves the title bar up by half the scroll delta, using integer division, but only while the
     * new y stays strictly between 0 and minus the computed height. Example: y -10 and dy 40 give
     * -30, which is applied if that height is above 30.
     */
    public void adjustTitleBar(int dy) {

            int y = (int) (titleBar.getY() - (int)(dy/2));

            int height = Utils.quickDpToPx(titleBar.getHeight());


            if(y < 0 && y > -height)
                titleBar.setY(y);
    }

    /**
     * Shares a plain-text link through the system chooser with request code 1. A null url is
     * replaced by one built from the hub, category and article ids, and any exception is only
     * printed.
     */
    public void openshare(String url, String categoryId, String hubid, String articleId, String subject){
        try {

        Intent sendIntent = new Intent();

             sendIntent.setAction(Intent.ACTION_SEND);
            // Without braces only this assignment depends on the check; the later intent setup
            // always runs.
            if(url == null)
             url ="http://hubs.publisher.example/"+hubid+"/section/"+categoryId+"/article/"+articleId;

             sendIntent.setType("text/plain");

            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);


            startActivityForResult(Intent.createChooser(sendIntent, "Share article with"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets spacing from the articlePosition of the ViewHolder stored in each item's view tag.
     * Position 1 gets the left edge, position 2 the right edge, and the rest depend on the phone
     * layout.
     */
    public class MyItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int itemOffset;
        private int edgeOffset;

        public MyItemOffsetDecoration(int _edgeOffset, int _itemOffset) {
            edgeOffset = _edgeOffset;
            itemOffset = _itemOffset;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // A missing tag or one of another type lands in the catch, leaving the offsets as the
            // superclass set them.
            try {
                HubsSingleCategoryRecyclerViewAdapter.ViewHolder vh = (HubsSingleCategoryRecyclerViewAdapter.ViewHolder) view.getTag();

                if (vh.articlePosition == 1) {
                    outRect.set(edgeOffset, 0, itemOffset, itemOffset);
                } else if (vh.articlePosition == 2) {
                    outRect.set(0, 0, edgeOffset, itemOffset);
                } else {
                    if(HubsCategoriesViewFragment.usePhoneSpan()) {
                        outRect.set(edgeOffset, 0, edgeOffset, itemOffset);
                    }
                    else
                        outRect.set(0, 0, itemOffset, itemOffset);
                }
            }
            catch(Exception e) {
                Log.e(HubsSingleCategoryViewFragment.TAG,"Error setting padding: "+e);
            }
        }
    }

    /**
     * Phone layouts give each item all 6 spans, or 3 (two per row) when the first article is a
     * flipbook. Tablet layouts give flipbook lists spanCnt1 per item and otherwise use the
     * repeating pattern. Example with (2, 3): position 7 has 7 % 5 = 2, so span 2.
     */
    public class MySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        int spanCnt1 = 0;
        int spanCnt2 = 0;
        int phoneSpan = 0;
        int phoneFlipbookSpan = 0;

        public MySpanSizeLookup(int _cnt1, int _cnt2) {
            spanCnt1 = _cnt1;
            spanCnt2 = _cnt2;

            phoneSpan = 6;
            phoneFlipbookSpan = 3;
        }

        @Override
        public int getSpanSize(int viewpos) {
            // Tablet rows repeat every 5 items: three items at spanCnt1, then two at spanCnt2
            if (HubsCategoriesViewFragment.usePhoneSpan()) {

                if(articles != null && articles.size() > 0 && articles.get(0).contentType != null && articles.get(0).contentType.equals("flipbook")) {
                    return phoneFlipbookSpan;
                }

                return phoneSpan;
            }
            else {
                if(articles != null && articles.size() > 0 && articles.get(0).contentType != null && articles.get(0).contentType.equals("flipbook")) {
                    return spanCnt1;
                }

                switch (viewpos % 5) {
                    default:
                    case (0):
                        return spanCnt1;
                    case (1):
                        return spanCnt1;
                    case (2):
                        return spanCnt1;
                    case (3):
                        return spanCnt2;
                    case (4):
                        return spanCnt2;
                }
            }
        }
    }

    /**
     * doInBackground calls category.getMoreArticles off the main thread and returns 1 when it
     * returns an empty string, 0 otherwise. onPostExecute runs on the main thread and touches the
     * list and grid only when the result is 1.
     */
    private class ItemLoader extends AsyncTask<Long, String, Long> {

        int beforeSize = 0;
        int afterSize = 0;

        protected Long doInBackground(Long... params) {

            // Stored before the fetch but read nowhere in the shown code.
            beforeSize = category.currentDownloadedArticles();

            // fetch the network resource
            if ( category.getMoreArticles().equalsIgnoreCase("") )
            {

                return (long) 1;
            }
            else
                return (long) 0;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Long result) {
            try {
                if(result == 1) {
                    int beforeCount = articles.size();

                    // Read before fillArticles, so it is the start position of the newly
                    // inserted range.
                    int listpos = cGridView.getAdapter().getItemCount();
                    fillArticles();

                    try {
                        // The inserted count is the growth of articles. Example: with 20 before
                        // and 30 after, and an adapter count of 20, it notifies 10 items from
                        // position 20.
                        cGridView.getAdapter().notifyItemRangeInserted(listpos, articles.size() - beforeCount);
                    }
                    catch(Exception e) {
                        Log.e(HubsSingleCategoryViewFragment.TAG, "2WAY View error: "+e);
                    }
                } else
                    Log.d(TAG,"Failed to load more articles");
            } catch (Exception e) {
                // The outer catch covers errors such as a null adapter, and only logs them.
                Log.d(TAG, "next article: fail");
            }
        }
    }

}
