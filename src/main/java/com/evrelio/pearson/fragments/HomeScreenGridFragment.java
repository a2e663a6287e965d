/*
 * Shows one grid of hub category buttons. newInstance sets the fallback column count (at least 1)
 * and the category list. When the view is created, updateGridLayout sets the column count from the
 * layout string, capped by AppDetails.ITEMS_PER_ROW, along with vertical alignment and side
 * margins; onViewCreated then binds a HomeScreenAdapter over the same list. Tapping an item opens
 * that category in the shared HubsSingleCategoryViewFragment through the activity's
 * fragmentsController, and logs a Firebase select_content event when tracking is on.
 * handleNotification matches a pending section id to a category, can also open an article, then
 * clears the pending state.
 */
package com.evrelio.pearson.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.adapters.HomeScreenAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.controllers.NotificationsController;
import com.evrelio.pearson.helpers.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HomeScreenGridFragment extends BaseFragment {
    private static final String TAG = "HomeScreenGridFragment";

    private int numColumns;
    private GridView gridView;
    private HomeScreenAdapter adapter;
    private HubsCategoriesViewFragment hartVF;
    private ArrayList<HubsCategory> categories;

    public static HomeScreenGridFragment newInstance(int num, ArrayList<HubsCategory> categories){
        // A zero or negative count is raised to 1.
        if(num <=0) num =1;

        HomeScreenGridFragment f = new HomeScreenGridFragment();
        // The caller's list is stored as given; click positions index into it.
        f.categories = categories;
        f.numColumns = num;

        return f;
    }

    // Empty constructor, required as per Fragment docs
    public HomeScreenGridFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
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


    /**
     * Returns early without a grid. When first called from onCreateView, the adapter is still
     * null, so no refresh happens.
     */
    public void updateGridLayout(){
        if(this.gridView == null){
            Log.w(TAG, "Cannot update grid layout, gridView is null");
            return;
        }
        PreviewApp a = PreviewApp.getInstance();
        String hstBtnLayout = null;
        int finalNumColumns = numColumns;

        //columns x rows
        if(AppDetails.isTablet){
            // Unlike the pager fragment, the orientation here comes from the current
            // configuration. Only the column part of the layout string is used.
            if(AppDetails.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                hstBtnLayout = a.getHSTPBtnLayout();
            else
                hstBtnLayout = a.getHSTLBtnLayout();
            if(hstBtnLayout!=null && !hstBtnLayout.equalsIgnoreCase("")){
                // Splits at a lowercase 'x'; for example "4 x 3" gives "4 ", which is stripped to
                // 4 columns.
                int xInd = hstBtnLayout.indexOf("x");
                String columnsToParse = hstBtnLayout.substring(0, xInd);
                String numberToParseColumns = columnsToParse.replace(" ", "");
                finalNumColumns = Integer.parseInt(numberToParseColumns);
            }
        }else
        {
            hstBtnLayout = a.getHSMBtnLayout();
            if(hstBtnLayout!=null && !hstBtnLayout.equalsIgnoreCase("")){
                int xInd = hstBtnLayout.indexOf("x");
                String columnsToParse = hstBtnLayout.substring(0, xInd);
                String numberToParseColumns = columnsToParse.replace(" ", "");
                finalNumColumns = Integer.parseInt(numberToParseColumns);
            }
        }

        // The width-based per-row count wins when smaller; for example, a "4 x 3" layout with only
        // 3 fitting per row shows 3 columns.
        if(AppDetails.ITEMS_PER_ROW < finalNumColumns){
            finalNumColumns = AppDetails.ITEMS_PER_ROW;
        }

        this.gridView.setNumColumns(finalNumColumns);

        //align button images
        a = PreviewApp.getInstance();
        if(a.getHSBtnAlign()!=null){
            String align = a.getHSBtnAlign();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gridView.getLayoutParams();
            if(align!=null && align.length()>0){
                if(align.contentEquals("TOP")){
                    // removeRule exists only above API 16; below that, adding the rule with 0
                    // clears it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    }
                    // TOP drops bottom alignment and adds a 50px top margin, CENTER centers
                    // vertically, and any other value aligns to the bottom.
                    params.topMargin = 50;
                }else if(align.contentEquals("CENTER")){
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    }
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                }else{
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            }

            //padding
            int maxPadding = ((AppDetails.screenWidth) - (
                    Utils.quickDpToPx(
                            (AppDetails.isTablet?142:120)
                                    * finalNumColumns) + ((AppDetails.screenWidth/50)*finalNumColumns))) / 2;

            if (maxPadding < 0){
                // Negative room, from too many columns, becomes a 1px margin.
                maxPadding = 1;
            }
            int padding = a.getHSBtnPadding();

            // Integer math; for example, 250 gives 250/10*2 = 50, so the padding becomes 300. The
            // boost applies only above 200.
            int halfAdjust = padding / 10 * 2;

            if(padding > 200){
                padding += halfAdjust;
            }

            // The side margins use the smaller of the configured padding and maxPadding.
            if(padding < maxPadding){
                params.leftMargin = padding;
                params.rightMargin = padding;
            }else{
                params.leftMargin = maxPadding;
                params.rightMargin = maxPadding;
                padding = maxPadding;
            }

            Log.d(TAG, "MAX SCREEN PADDING: " + maxPadding + "px");
            Log.d(TAG, "BUTTON PADDING IN DP: " + padding);
        }

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = null;

        if (savedInstanceState != null){
            v = super.onCreateView(inflater, container, savedInstanceState);
        }

        //if not onSaveinstance
        if (v == null) {
            v = inflater.inflate(R.layout.baseview_hubs_pager_grid_frag, container, false);
        }

        gridView = (GridView) v.findViewById(R.id.pager_grid_view);

        updateGridLayout();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(TAG, "Grid Item was Clicked!");

                // The click position indexes the categories list directly, so the adapter must
                // present that list in the same order.
                HubsCategory category = categories.get(position);

                loadHubsCategoriesViewFragmentAsHub(category);

                if(AppDetails.trackingOn){
                    Bundle params = new Bundle();
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);

                    params.putString(FirebaseAnalytics.Param.ITEM_ID, category.cat_id);
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                }
            }
        });

        return(v);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, categories == null? "null": categories.size()+" categories");
        // The adapter is created once per fragment instance and reused if the view is recreated;
        // it is attached only to a grid that has none.
        if (adapter == null) {

            adapter = new HomeScreenAdapter(gridView.getContext(), categories);

        }

        if(gridView.getAdapter() == null){
            gridView.setAdapter(adapter);
        }

        // Refreshes the grid even when both the adapter and its binding already existed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach(){
        // Uses reflection to set the support Fragment's private mChildFragmentManager field to
        // null after detaching.
        super.onDetach();
        // clear the child fragment manager via reflection
        Field childFragmentManager = null;
        try {
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        childFragmentManager.setAccessible(true);
        childFragmentManager.setAccessible(true);
        try {
            childFragmentManager.set(this, null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void handleNotification(){
        String sectionToOpen = null;
        // A standard section id takes priority over a child section id; an empty string means none
        // is pending.
        if(!BaseActivity.notificationsController.getSectionToOpen().contentEquals(""))
        {
            sectionToOpen = BaseActivity.notificationsController.getSectionToOpen();
        }else{
            if(!BaseActivity.notificationsController.getChildSectionToOpen().contentEquals(""))
                sectionToOpen = BaseActivity.notificationsController.getChildSectionToOpen();
        }

        if(sectionToOpen==null || sectionToOpen.length()<=0) return;

        int categoryIndex = 0;

        Boolean targetFound = false;
        if (!sectionToOpen.contentEquals("") && categories != null) {
            // There is no break, so when ids repeat, the last matching category is opened.
            for (int i = 0; i < categories.size(); i++) {
                final HubsCategory category = categories.get(i);

                if (category.cat_id.contentEquals(sectionToOpen)) {
                    targetFound = true;
                    categoryIndex = i;
                }
            }

            if (targetFound) {
                HubsCategory category = categories.get(categoryIndex);
                loadHubsCategoriesViewFragmentAsHub(category);
                Log.d(TAG, "Ntn Action: Category Opened");

                // An article opens only for the "openArticle" action. Its id is reset before the
                // lookup, so it is consumed even if no such article is found.
                if (NotificationsController.getAction().contentEquals("openArticle")) {
                    //open article
                    String artToOpen = BaseActivity.notificationsController.getArticleToOpen();
                    if (!artToOpen.contentEquals("")) {

                        BaseActivity.notificationsController.resetArticleToOpen();
                        //OPEN THIS ARTICLE
                        if (category.getArticleWithId(artToOpen) != null) {
                            if(AppDetails.hubsCategoriesViewFragment != null)
                                AppDetails.hubsCategoriesViewFragment.loadArticle(category.getArticleWithId(artToOpen));
                            else
                                Log.e(TAG, "hubsCategoriesViewFragment is null, cannot load article");
                            Log.d(TAG, "Ntn Action: Article Opened");
                        } else {
                            Log.e(TAG, "getArticleWithId returned null");
                        }
                    }
                }
            }
        }
        // Pending sections are cleared whenever one was set, even if no category matched or the
        // list was null.
        BaseActivity.notificationsController.resetStandardSectionToOpen();
        BaseActivity.notificationsController.resetChildSectionToOpen();
        NotificationsController.setChildToOpen(null);
    }

    private void loadHubsCategoriesViewFragmentAsHub(HubsCategory category){
        // The current viewer is removed, then a single shared viewer instance is created lazily,
        // given the new category and added back.
        AppDetails.baseActivity.fragmentsController.removeHubsSingleCategoryViewer();

        if(AppDetails.hubsSingleCategoryViewFragment == null){
            AppDetails.hubsSingleCategoryViewFragment = new HubsSingleCategoryViewFragment();
        }
        AppDetails.hubsSingleCategoryViewFragment.setCategory(category);

        AppDetails.baseActivity.fragmentsController.addHubsSingleCategoryViewer(AppDetails.hubsSingleCategoryViewFragment);
    }
}
