/*
 * Builds the home screen: it inflates the layout, attaches a new ViewPagerAdapter (also stored in
 * AppDetails.pagerAdapter) to the pager, and shows or hides the menu and parent-return buttons.
 * After a layout pass reports a positive width, it works out the grid size once. The rows come
 * from a "columns x rows" layout string in PreviewApp, the columns per page come from the measured
 * width, and the counts are written into static AppDetails fields before the adapter is refreshed.
 * It also tints the menu icon and loads the background image with Fresco, showing a blurred
 * low-res image before the full one, picked by orientation.
 */
package com.evrelio.pearson.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.adapters.ViewPagerAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.controllers.PagerIndicatorController;
import com.evrelio.pearson.helpers.Blur;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.Locale;

public class HomeScreenFragment extends BaseFragment {
    private static final String TAG = "HomeScreenFragment";
    private static final int NUM_ITEMS = 10;

    public ViewPager pager;

    private PagerIndicatorController indicator;
    private String lastSentImage;
    private SimpleDraweeView backgroundImageView;
    private FrameLayout parentReturnButton;
    private FrameLayout menuButton;
    private ImageView menuButtonImage;
    private View network;
    /**
     * Written at the end of onCreateView and read in the layout callback; until it is true, no
     * grid fitting happens.
     */
    private volatile boolean created;
    /**
     * While true, onCreateAnimation swaps any fragment transition for an empty zero-length
     * animation.
     */
    private Boolean enableTransactionAnimations = true;

    private View viewL = null;
    public boolean backgroundImageLoaded = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
        }
        Log.d(TAG,"Attached to activity");
    }

    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
    }

    /**
     * Check for return to parent button display
     */
    public void parentReturnCheck(){
        // A non-standard (child) app shows the return-to-parent button; a standard app hides it.
        // Nothing happens before the view has been created.
        if(!AppDetails.isStandardApp()){ //childapp
            if(parentReturnButton != null) parentReturnButton.setVisibility(View.VISIBLE);
        }else{ //parentapp
            if(parentReturnButton != null) parentReturnButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fits the number of items per row and page to the given width
     */
    public void fitItemsPerPage(float w){
        Log.d(TAG,"fitItemPerPage");
        // Registers this instance in AppDetails every time a fit runs.
        AppDetails.homeScreenFragment = this;
        float dpWidth = this.pixelsToDp(w);
        int itemSize = (AppDetails.isTablet?60:25);
        // Columns per page is width in dp over (200px in dp plus a gap of 60 dp on tablets or 25
        // on phones), truncated. For example, with xdpi 320 the factor is 2, so w=1080 gives 540
        // dp and 200px gives 100 dp; a phone then gets 540/125 = 4.32, which becomes 4 columns.
        int colsPerPage = (int) (dpWidth / (this.pixelsToDp(200) + itemSize));
        // Must run before the next lines, because it fills numColumns and numRows from the layout
        // string.
        setDimensions();
        AppDetails.gridColumnCount = numColumns;
        // Rows come from the layout string but columns come from the width, so "3 x 3" at 4
        // fitting columns gives 12 items per page and 4 per row.
        AppDetails.ITEMS_PER_PAGE = (numRows * colsPerPage);
        AppDetails.ITEMS_PER_ROW = colsPerPage;

        // Called before the view exists, this only updates the AppDetails fields.
        if (pager != null && AppDetails.pagerAdapter != null) {
            AppDetails.pagerAdapter.notifyDataSetChanged();
        }
    }

    private int numColumns;
    private int numRows;
    /**
     * Parses "C x R" into the column and row counts; for example "4 X 3" is lowercased, split at
     * the 'x' (index 2) into "4 " and "x 3", and stripped of 'x' and spaces to give 4 and 3. The
     * string must contain an 'x' and numbers on both sides, or substring or parseInt throws.
     */
    private void setDimensions(){
        Log.d(TAG, "setDimensions");
        PreviewApp a = PreviewApp.getInstance();
        String hstBtnLayout = null;
        //columns x rows
        if(AppDetails.isTablet){
            // Tablets choose the landscape or portrait layout by the AppDetails.landscape flag,
            // falling back to 8x1 or 4x3 when the value is empty; phones use one layout with a 3x3
            // default.
            if(AppDetails.landscape)
                hstBtnLayout = a.getHSTLBtnLayout();
            else
                hstBtnLayout = a.getHSTPBtnLayout();
            if(hstBtnLayout==null || hstBtnLayout.equalsIgnoreCase("")){
                if(AppDetails.landscape)
                    hstBtnLayout = "8 x 1";
                else
                    hstBtnLayout = "4 x 3";
            }
        }else
        {
            hstBtnLayout = a.getHSMBtnLayout();
            if(hstBtnLayout==null || hstBtnLayout.equalsIgnoreCase("")){
                hstBtnLayout = "3 x 3";
            }
        }
        String lowercaseDimensions = hstBtnLayout.toLowerCase(Locale.ENGLISH);
        int xInd = lowercaseDimensions.indexOf("x");
        String columnsToParse = lowercaseDimensions.substring(0, xInd);
        String rowsToParse = lowercaseDimensions.substring(xInd, lowercaseDimensions.length());
        String numberToParseColumns = columnsToParse.replace("x", "");
        numberToParseColumns = numberToParseColumns.replace(" ", "");
        String numberToParseRows = rowsToParse.replace("x", "");
        numberToParseRows = numberToParseRows.replace(" ", "");
        // These locals shadow the fields until they are copied over just below.
        int numRows = Integer.parseInt(numberToParseRows);
        int numCols = Integer.parseInt(numberToParseColumns);
        this.numRows = numRows;
        this.numColumns = numCols;
        AppDetails.NUM_COLUMNS = numColumns;
        AppDetails.NUM_ROWS = numRows;
    }



    public float getWidth(){
        if(getView()!=null){
            return getView().getMeasuredWidth();
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");

        View v = null;

        // When restoring, the base class view is tried first; the layout is inflated only if that
        // yields nothing.
        if (savedInstanceState != null){
            v = super.onCreateView(inflater, container, savedInstanceState);
        }

        //if not onSaveinstance
        if (v == null) {
            v = inflater.inflate(R.layout.homescreen_fragment, container, false);
        }

        viewL = v;

        parentReturnButton = (FrameLayout)v.findViewById(R.id.parent_home_frame);

        menuButton = (FrameLayout)v.findViewById(R.id.menu_button_frame);

        menuButtonImage = (ImageView)v.findViewById(R.id.menu_button);
        LinearLayout l = (LinearLayout)v.findViewById(R.id.indicatorLayout);

        pager = (ViewPager)v.findViewById(R.id.pager);

        // Keeps up to 9 pages on each side of the current one alive instead of recreating them.
        pager.setOffscreenPageLimit(9);

        // Runs after every layout pass until it removes itself. Any exception, such as getView()
        // still being null, is logged, and the listener then waits for the next pass.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display
                            try{
                                if(getView().getMeasuredWidth()>-1){
                                    // fit items / columns
                                    float width = getView().getMeasuredWidth();
                                    if(width>0 && created){
                                        fitItemsPerPage(width);
                                        // Removed only after a fit with a positive width, so the
                                        // fit runs once for this view.
                                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            }catch (Exception ex){
                                Log.w(TAG,"Exception in onGlobalLayout: "+ex);
                            }
            }
        });

        // A fresh adapter on the child fragment manager replaces any earlier global one.
        AppDetails.pagerAdapter = buildAdapter();
        pager.setAdapter(AppDetails.pagerAdapter);

        // The side-menu setting controls both the button and the activity's side panel.
        if(AppDetails.isSideMenuEnabled()){
            menuButton.setVisibility(View.VISIBLE);
            AppDetails.baseActivity.setSidePanelEnabled(true);
        }else{
            menuButton.setVisibility(View.GONE);
            AppDetails.baseActivity.setSidePanelEnabled(false);
        }

        // Set last, so the layout listener cannot fit before the pager and its adapter are in
        // place.
        created = true;

        return(v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        Log.d(TAG,"onViewCreated");

        super.onViewCreated(view, savedInstanceState);
        // Outside app preview mode, the chooser frame is hidden.
        if(!AppDetails.isAppPreview()){
            //appearance fixes
            View frame = view.findViewById(R.id.chooserFrame);
            frame.setVisibility(View.GONE);
        }

        //Appearance / Backgrounds
        backgroundImageView = (SimpleDraweeView) view.findViewById(R.id.homescreen_background);
        updateBackground();
        if(menuButtonImage != null){
            PreviewApp a = PreviewApp.getInstance();
            // SRC_IN keeps the icon's shape but paints it in the configured header icon color, or
            // white if that color does not parse.
            menuButtonImage.setColorFilter(
                    Utils.tryParseColorFrom(a.getHs_headerBarIconColor(), Color.parseColor("#ffffff")),
                    PorterDuff.Mode.SRC_IN);
        }
    }

    public void updateBackground() {
        Log.d(TAG,"updateBackground");
        if(backgroundImageView == null){ Log.w(TAG,"backgroundImageView is null"); return;}
        PreviewApp a = PreviewApp.getInstance();
        backgroundImageView.setVisibility(View.VISIBLE);
        // The plain background color shows while images load, or when there is none.
        backgroundImageView.setBackgroundColor(a.getHSBkgColor());

        //Set Url
        String previewImageUrl = "";
        String previewLowRes = "";
        // The current orientation's URLs are preferred, with a fallback to the other
        // orientation's; for example, in portrait with only a landscape URL set, the landscape
        // image is used. With neither set, the value stays "".
        if(AppDetails.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //LOAD PORTRAIT
            if(a.getHSPTImgURL() != null && a.getHSPTImgURL().length()>0)
                previewImageUrl = a.getHSPTImgURL();
            else if (a.getHSLSImgURL() != null && a.getHSLSImgURL().length()>0)
                previewImageUrl = a.getHSLSImgURL();

            if(a.getHSPTScaledImg() != null && a.getHSPTScaledImg().length()>0)
                previewLowRes = a.getHSPTScaledImg();
            else if (a.getHSLSScaledImg() != null && a.getHSLSScaledImg().length()>0)
                previewLowRes = a.getHSLSScaledImg();

        }else
        {
            //LOAD LANDSCAPE
            if(a.getHSLSImgURL() != null && a.getHSLSImgURL().length()>0)
                previewImageUrl = a.getHSLSImgURL();
            else if (a.getHSPTImgURL() != null && a.getHSPTImgURL().length()>0)
                previewImageUrl = a.getHSPTImgURL();

            if(a.getHSLSScaledImg() != null && a.getHSLSScaledImg().length()>0)
                previewLowRes = a.getHSLSScaledImg();
            else if (a.getHSPTScaledImg() != null && a.getHSPTScaledImg().length()>0)
                previewLowRes = a.getHSPTScaledImg();
        }

        //Load background image with low res and nicer blur postprocessor
        if (previewLowRes != null && previewImageUrl != null){
            //LowRes
            ImageRequest lowResRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(previewLowRes))
                    .setPostprocessor(Blur.getBlurPostprocessor(getContext()))
                    .build();

            // Reusing the old controller and retaining the image on failure keeps the last shown
            // picture if the full request fails.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(lowResRequest)
                    .setImageRequest(ImageRequest.fromUri(previewImageUrl))
                    .setOldController(backgroundImageView.getController())
                    .setRetainImageOnFailure(true)
                    .build();

            backgroundImageView.setController(controller);
        }
    }

    //convert pixel to dp
    private static float pixelsToDp(float px) {
        // Returns 0 without an app context, which makes the column count 0. The conversion divides
        // by xdpi/160 (the physical horizontal dpi, not the logical density) and rounds to whole
        // dp.
        if(AppDetails.appContext==null) return 0;
        DisplayMetrics d = AppDetails.appContext.getResources().getDisplayMetrics();
        float dp = px / (d.xdpi / (float) DisplayMetrics.DENSITY_MEDIUM);
        return Math.round(dp);
    }

    private ViewPagerAdapter buildAdapter() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        return adapter;
    }


    public void setEnableTransactionAnimations(Boolean enableTransactionAnimations) {
        this.enableTransactionAnimations = enableTransactionAnimations;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a;

        // The empty zero-duration animation makes the transition instant; when the flag is false,
        // the default animation is used.
        if(enableTransactionAnimations){
            a = new Animation() {
            };

            a.setDuration(0);

            return a;

        }
        else return super.onCreateAnimation(transit, enter, nextAnim);
    }

}
