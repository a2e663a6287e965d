/*
 * Supplies the rows of the side panel's category list, the left_drawer ListView of
 * AppDetails.baseActivity, and reacts to taps on them. reload copies categories into the adapter's
 * own list and calls notifyDataSetChanged, which also restyles the list divider. getView builds
 * each row from that list and stores the row's position in its ViewHolder tag, which the shared
 * click listener reads to open that category in a new single-category fragment. highlightCell
 * colours the visible row of a category and remembers it, so the next call can restore the
 * previous row's background.
 */
package com.evrelio.pearson.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.hubs.HubsCategoryInterface;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

public class SidePanelHubsAdapter extends ArrayAdapter<HubsCategory> {
    private final static String TAG = "SidePanelHubsAdapter";
    int textViewResourceId;
    private final Context context;
    /**
     * Backing list for getCount, getView, highlightCell and the click listener. The ArrayAdapter's
     * own list is never filled, so counts come only from here; it is null until the first reload,
     * and getCount reports 0 until then.
     */
    private ArrayList<HubsCategoryInterface> objects;
    private View lastHighlightedView;
    /**
     * Colour given to every row in getView and put back on the previously highlighted row; its
     * alpha is zero, so rows are transparent.
     */
    private int backgroundColor = Color.parseColor("#00FFFFFF");

    public SidePanelHubsAdapter(Context context) {
        super(context, R.layout.sidepanel_row);
        this.context = context;
    }

    @Override
    public int getCount() {
        if (objects == null) return 0;
        return objects.size();
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();

        AppDetails.baseActivity.setPanelTextColor();

        // The divider is restyled on every change. The preview app's divider colour is used when
        // it is set, and #141516 is used when that colour is null or when Color.parseColor rejects
        // it, as with a malformed value like "#12".
        View listView = AppDetails.baseActivity.findViewById(R.id.left_drawer);
        if (listView != null) {
            ListView lv = (ListView) listView;
            String separatorColor = "#141516";
            PreviewApp previewApp = PreviewApp.getInstance();
            if (previewApp.getSPDivColor() == null) {
                separatorColor = "#141516";
            } else {
                separatorColor = previewApp.getSPDivColor();
            }

            int divColor = 0;
            try {
                divColor = android.graphics.Color.parseColor(separatorColor);
            } catch (Exception ex) {
                divColor = android.graphics.Color.parseColor("#141516");
            }
            lv.setDivider(new ColorDrawable(divColor));
            lv.setDividerHeight(1);
        }
    }

    /**
     * Returns true only when the category's row is on screen. In that case the row takes the
     * category's colour, and the previously highlighted row goes back to backgroundColor.
     */
    public boolean highlightCell(HubsCategory category) {
        if (getCount() == 0) return false;

        int row = objects.indexOf(category);

        try {
            ListView listView = (ListView) AppDetails.baseActivity.findViewById(R.id.left_drawer);
            // Converts the adapter index into a child index among the visible rows. With the
            // category at index 5, first visible position 3 and no headers, pos is 2, the third
            // visible row. Off-screen rows fall outside 0..childCount-1, so the method returns
            // false without changing any colour.
            int pos = row - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());

            if (pos >= 0 && pos < listView.getChildCount()) {
                final View thisView = listView.getChildAt(pos);
                if (lastHighlightedView != null) lastHighlightedView.setBackgroundColor(backgroundColor);
                thisView.setBackgroundColor(category.color);
                lastHighlightedView = thisView;
                return true;
            }

            return false;
        } catch (Exception ex) {
            Log.d("SidePanel: ", "Adapter Error");
            return false;
        }
    }

    /**
     * Replaces the contents with the given categories, in order, and reuses the existing list
     * object; the caller's list itself is not kept. A null argument throws in the loop after the
     * old entries have already been cleared.
     */
    public void reload(ArrayList<HubsCategoryInterface> categories) {

        lastHighlightedView = null;

        if (objects != null) {
            objects.clear();
        } else {
            objects = new ArrayList<HubsCategoryInterface>();
        }

        for (HubsCategoryInterface hci : categories) {
            objects.add(hci);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;

        HubsCategoryInterface hci = objects.get(position);

        // New rows get the shared click listener and a holder for their child views once. Recycled
        // rows take the holder back from their tag, which is set on every bind below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.sidepanel_row, parent, false);

            rowView.setOnClickListener(tileListener);

            viewHolder = new ViewHolder();
            viewHolder.displayItem = (TextView) rowView.findViewById(R.id.menuListTitle);
            viewHolder.imgItem = (WebView) rowView.findViewById(R.id.menuListImage);
            viewHolder.letterItem = (TextView) rowView.findViewById(R.id.textIcon);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                viewHolder.imgItem.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            viewHolder.imgItem.setBackgroundColor(Color.TRANSPARENT);

        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        WebView icon = (WebView) rowView
                .findViewById(R.id.menuListImage);

        PreviewApp previewApp = PreviewApp.getInstance();

        // Image and SVG icons are loaded as HTML into the WebView, with bundled assets as the base
        // URL. A null icon string, or any other icon type, hides the WebView and shows the
        // category's capital letter, upper-cased in the default locale.
        if (hci.iconType() == HubsCategoryInterface.IconType.IMAGE || hci.iconType() == HubsCategoryInterface.IconType.SVG) {

            String svg = hci.getSmallIcon();

            if (svg != null) {
                viewHolder.imgItem.loadDataWithBaseURL("file:///android_asset/", svg, "text/html", "utf-8", null);
                viewHolder.imgItem.setVisibility(View.VISIBLE);
                viewHolder.letterItem.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.imgItem.setVisibility(View.INVISIBLE);
                viewHolder.letterItem.setVisibility(View.VISIBLE);
                viewHolder.letterItem.setText(hci.getCapitalLetter().toUpperCase(Locale.getDefault()));
            }

        } else {
            viewHolder.imgItem.setVisibility(View.INVISIBLE);
            viewHolder.letterItem.setVisibility(View.VISIBLE);
            viewHolder.letterItem.setText(hci.getCapitalLetter().toUpperCase(Locale.getDefault()));
        }

        viewHolder.displayItem.setText(hci.getTitle());

        if (previewApp.isPreview()) {
            TextView title = (TextView) rowView.findViewById(R.id.menuListTitle);
            title.setTextColor(Color.parseColor(previewApp.getSPTextColor()));
        }

        // The position is refreshed on each bind because recycled rows change category; the click
        // listener uses it to find the tapped entry.
        viewHolder.position = position;
        rowView.setTag(viewHolder);

        if (backgroundColor == -1) {
            backgroundColor = rowView.getDrawingCacheBackgroundColor();
        }

        // Resetting the background on every bind also clears a highlight left on a recycled row.
        rowView.setBackgroundColor(backgroundColor);

        return rowView;
    }

    /**
     * Closes any open article, video and single-category viewers, then adds a fresh
     * single-category fragment for the tapped category, kept in AppDetails, and closes the side
     * panel. With tracking on, it also logs a Firebase select_content event with the category's
     * cat_id.
     */
    private final View.OnClickListener tileListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            HubsCategory category = (HubsCategory) objects.get(holder.position);
            AppDetails.baseActivity.fragmentsController.removeArticleViewer();
            AppDetails.baseActivity.fragmentsController.removeVideoView();
            AppDetails.baseActivity.fragmentsController.removeHubsSingleCategoryViewer();
            AppDetails.hubsSingleCategoryViewFragment = new HubsSingleCategoryViewFragment();
            AppDetails.hubsSingleCategoryViewFragment.setCategory(category);
            AppDetails.baseActivity.fragmentsController.addHubsSingleCategoryViewer(AppDetails.hubsSingleCategoryViewFragment);
            AppDetails.baseActivity.closeSidePanel();

            if(AppDetails.trackingOn) {
                Bundle bundle = new Bundle();
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, category.cat_id);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
    };


    /**
     * Builds a solid circle of the given colour, from the circle drawable on Lollipop and later
     * and from article_cell_gradient below it. mutate gives this instance its own state, so
     * recolouring it leaves other drawables from the same resource unchanged. Any failure yields
     * null.
     */
    private GradientDrawable getCircleWithColor(int color) {

        try {
            GradientDrawable normalDrawable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                normalDrawable = (GradientDrawable) AppDetails.appContext.getDrawable(R.drawable.circle);
            } else {
                normalDrawable = (GradientDrawable) ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), R.drawable.article_cell_gradient, null);
            }

            normalDrawable.mutate();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                normalDrawable.setColors(new int[]{color, color});
            } else {
                normalDrawable.setColor(color);
            }

            return normalDrawable;

        } catch (Exception ex) {
            return null;
        }
    }

    public static class ViewHolder {
        public TextView displayItem;
        public WebView imgItem;
        public TextView letterItem;
        public int position;
    }
}
