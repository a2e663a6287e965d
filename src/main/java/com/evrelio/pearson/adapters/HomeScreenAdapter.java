/*
 * Binds hub categories to grid cells that show a title and either an HTML icon in a WebView or a
 * single capital letter. getView keeps a ViewHolder as the view's tag and rebinds only when the
 * cell's position or the adapter's data version has changed, so repeated layout passes don't
 * reload the WebView. loadIcons posts WebView loads through a main-looper Handler, delayed by
 * position. Each holder remembers its latest pending Runnable, so a load queued for an earlier
 * binding does nothing once the cell is rebound. Title and letter colours and shadows come from
 * AppDetails and PreviewApp settings.
 */
package com.evrelio.pearson.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.hubs.HubsCategoryInterface;
import com.evrelio.pearson.views.UnclickableWebView;

import java.util.ArrayList;
import java.util.Locale;

public class HomeScreenAdapter extends ArrayAdapter<HubsCategory> {
    private final ArrayList<HubsCategory> cat;

    private final Context context;
    private static final String TAG = "HomeScreenAdapter";
    /**
     * Created in notifyDataSetChanged and used by loadIcons to post delayed WebView loads; it
     * stays null until notifyDataSetChanged has been called once.
     */
    private Handler mainHandler;
    /**
     * Bumped on each notifyDataSetChanged; a holder whose version differs is rebound even when its
     * position matches.
     */
    private int dataVersion;

    /**
     * Stored as the cell view's tag; position and version record what the cell last showed, and
     * pendingIcon is the one Runnable allowed to load its WebView.
     */
    private static class ViewHolder {

        public WebView cellIcon;
        public TextView cellTitle;
        public TextView letterItem;
        public int position;
        public int version;
        public Runnable pendingIcon;
    }

    public HomeScreenAdapter(Context context, ArrayList<HubsCategory> cat) {
        super(context, R.layout.baseview_hubs_pager_grid_frag, cat);
        this.cat = cat;
        this.context = context;
        Log.d("HS ADAPTER CREATED", "count: " + getCount());
    }

    @Override
    public void notifyDataSetChanged() {
        // A fresh Handler on the main looper is made per call; runnables posted before this call
        // can still run, but the pendingIcon check rejects any that are stale.
        mainHandler = new Handler(context.getMainLooper());
        dataVersion++;
        HomeScreenAdapter.super.notifyDataSetChanged();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final HubsCategory current = cat.get(position);

        final ViewHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.baseview_hubs_pager_grid_cell, parent, false);
            holder = new ViewHolder();
            // -1 matches no real position, so a newly inflated cell always takes the bind branch
            // below, which is also where the holder gets stored as the tag.
            holder.position = -1;
            holder.cellIcon = (UnclickableWebView) v.findViewById(R.id.homescreen_cell_image);

            // Below KitKat the WebView draws with a software layer; the transparent background
            // lets the cell behind show through the icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                holder.cellIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            }
            holder.cellIcon.setBackgroundColor(Color.TRANSPARENT);
            holder.cellTitle = (TextView) v.findViewById(R.id.homescreen_cell_title);
            holder.letterItem = (TextView) v.findViewById(R.id.letterIcon);

        } else {
            holder = (ViewHolder) v.getTag();
        }


        // Example: after notifyDataSetChanged moves dataVersion from 2 to 3, a recycled cell still
        // holding position 5 and version 2 is rebound.
        if (holder.position != position || holder.version != dataVersion) {
            holder.position = position;
            holder.version = dataVersion;
            try {
                loadIcons(current.iconType(), current.getLargeIcon(), holder, current, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(holder.letterItem != null){
                holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));
            }
            holder.letterItem.setTextColor(Color.parseColor("#ffffff"));

            // A configured title colour that Color.parseColor rejects falls back to white.
            if (AppDetails.hsTitleColor != null) {
                try{
                    holder.cellTitle.setTextColor(Color.parseColor(AppDetails.hsTitleColor));
                }catch(Exception e){
                    holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));
                }

            } else {
                holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));
            }

            if (isShadowOn()) {
                holder.cellTitle.setShadowLayer(7, 5, 5, Color.parseColor("#60000000"));
            }

            holder.cellTitle.setText(current.getTitle());
            holder.position = position;
            v.setTag(holder);
        }
        return v;
    }

    @Override
    public int getCount() {
        if (cat == null)
            return 0;
        return cat.size();
    }


    /**
     * Chooses between the letter and the WebView. IMAGE or SVG with non-empty HTML schedules a
     * WebView load; any other type, or empty HTML, shows the category's capital letter instead.
     * Clearing pendingIcon first cancels any load still queued for this holder, including when the
     * cell switches to a letter.
     */
    private void loadIcons(HubsCategoryInterface.IconType type, final String htmlString, final ViewHolder holder, final HubsCategory current, final int position) {
        holder.pendingIcon = null;
        if (type == HubsCategoryInterface.IconType.IMAGE || type == HubsCategoryInterface.IconType.SVG) {
            if (htmlString == null || htmlString.equalsIgnoreCase("")) {
                    holder.letterItem.setText(current.getCapitalLetter().toUpperCase(Locale.getDefault()));
                    holder.cellIcon.setVisibility(View.INVISIBLE);
                    holder.letterItem.setVisibility(View.VISIBLE);
            }else{
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Skips the load if the holder was rebound after this Runnable was posted,
                        // since the newer binding replaced pendingIcon.
                        if (holder.pendingIcon != this) {
                            return;
                        }
                        holder.cellIcon.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
                    }
                };
                holder.pendingIcon = r;
                // stagger icon loading by cell position
                int delay = 50 * position + 100;
                // Example: position 0 loads after 100 ms and position 4 after 50*4+100 = 300 ms,
                // spreading the WebView loads out over time.
                mainHandler.postDelayed(r, delay);

                holder.cellIcon.setClickable(false);
                holder.letterItem.setVisibility(View.INVISIBLE);
                holder.cellIcon.setVisibility(View.VISIBLE);
            }

        } else { // text

            holder.letterItem.setText(current.getCapitalLetter().toUpperCase(Locale.getDefault()));
            holder.cellIcon.setVisibility(View.INVISIBLE);
            holder.letterItem.setVisibility(View.VISIBLE);
        }

        if (isShadowOn()) {
            holder.letterItem.setShadowLayer(10, 15, 15, Color.parseColor("#60000000"));
        }
    }

    private boolean isShadowOn() {

        return PreviewApp.getInstance().isHSBtnShadowOn();
    }


}
