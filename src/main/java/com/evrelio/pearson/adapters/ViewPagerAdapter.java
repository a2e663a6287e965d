/*
 * Splits the hub categories into home-screen grid pages and serves them to a ViewPager.
 * notifyDataSetChanged rebuilds the page list from AppDetails.hubsController, chunked by the grid
 * size from itemsPerPage, before passing the change to the base class. getItemPosition reports
 * every fragment as gone, so the pager recreates all pages on each change.
 */
package com.evrelio.pearson.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.fragments.HomeScreenGridFragment;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private final static String TAG = ViewPagerAdapter.class.getSimpleName();

    private final ArrayList<HomeScreenGridFragment> pages = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void reset() {
        pages.clear();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    /**
     * Saved pager state is ignored; pages come only from the rebuilt list.
     */
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        Log.d(TAG, "notifyDataSetChanged");
        if(AppDetails.hubsController!=null){
            // When the controller is missing or has no categories, the previous pages are kept.
            if(AppDetails.hubsController.count()>0){
                pages.clear();

                ArrayList categories = new ArrayList<>();

                if (AppDetails.hubsController != null && AppDetails.hubsController.getCategories().size() > 0) {
                    categories.addAll(AppDetails.hubsController.getCategories());
                }

                ArrayList<HubsCategory> categoriesOnPage = new ArrayList<>();
                int count = 0;
                // Categories are cut into pages of itemsPerPage, capped at
                // AppDetails.ITEMS_PER_PAGE, and the last page takes the remainder: 10 categories
                // at 4 per page give pages of 4, 4 and 2.
                for (int i = 0; i < categories.size() ; i++) {
                    count++;
                    categoriesOnPage.add((HubsCategory) categories.get(i));
                    int itemsPerPage = itemsPerPage();
                    if (itemsPerPage > AppDetails.ITEMS_PER_PAGE) {
                        itemsPerPage = AppDetails.ITEMS_PER_PAGE;
                    }

                    if (count >= itemsPerPage || i == categories.size() - 1) {
                        HomeScreenGridFragment gridFragment = HomeScreenGridFragment.newInstance(pages.size() - 1, categoriesOnPage);
                        pages.add(gridFragment);
                        count = 0;
                        categoriesOnPage = new ArrayList<>();
                    }
                }
            }
        }

        Log.d(TAG, "Did finish notify");
        // After the pages are rebuilt, the home screen's background is loaded if it has not been
        // yet. The base class is told last, so the pager reads the new count.
        if (AppDetails.homeScreenFragment != null && !AppDetails.homeScreenFragment.backgroundImageLoaded) {
            AppDetails.homeScreenFragment.updateBackground();
        }

        super.notifyDataSetChanged();
    }

    /**
     * Reads a "cols x rows" layout string from PreviewApp, using the landscape or portrait setting
     * on tablets and the mobile setting otherwise, and returns cols times rows; null or empty
     * keeps the 3x3 default of 9. For "3 x 4", index is 2, "3 " gives 3 and "x 4" gives 4 once
     * spaces and the x are removed, so the result is 12.
     */
    private int itemsPerPage() {
        int cols = 3;
        int rows = 3;
        PreviewApp previewApp = PreviewApp.getInstance();
        if (AppDetails.isTablet) {
            int index = 0;
            String frameSize = "";

            if (AppDetails.landscape) {
                frameSize = previewApp.getHSTLBtnLayout();
            } else {
                frameSize = previewApp.getHSTPBtnLayout();
            }

            if (frameSize != null && !frameSize.equalsIgnoreCase("")) {
                index = frameSize.indexOf("x");
                cols = Integer.parseInt(frameSize.substring(0, index).replace(" ", "").replace("x", ""));
                rows = Integer.parseInt(frameSize.substring(index).replace(" ", "").replace("x", ""));
            }

        } else {
            int index = 0;
            String frameSize = "";

            frameSize = previewApp.getHSMBtnLayout();
            if (frameSize != null && !frameSize.equalsIgnoreCase("")) {
                index = frameSize.indexOf("x");
                cols = Integer.parseInt(frameSize.substring(0, index).replace(" ", "").replace("x", ""));
                rows = Integer.parseInt(frameSize.substring(index).replace(" ", "").replace("x", ""));
            }
        }

        return cols * rows;
    }
}
