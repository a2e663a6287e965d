/*
 * Binds the preview-app entries of the sliding menu and opens an app when a row's title is tapped.
 * getView tags the title, delete and refresh views and the row itself with the item's id, and the
 * adapter, registered as the title's click listener, reads that tag back in onClick.
 */
package com.evrelio.pearson.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.SidePanelPreviewAppListItem;

import java.util.ArrayList;

public class SidePanelPreviewAppsAdapter extends ArrayAdapter<SidePanelPreviewAppListItem> implements View.OnClickListener {
    private final static String TAG = SidePanelPreviewAppsAdapter.class.getSimpleName();

    private final ArrayList<SidePanelPreviewAppListItem> items;
    private final BaseActivity baseActivity;

    public SidePanelPreviewAppsAdapter(BaseActivity baseActivity, ArrayList<SidePanelPreviewAppListItem> items) {
        super(baseActivity, R.layout.sliding_menu_row, items);
        this.baseActivity = baseActivity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.sliding_menu_row, null);
        }

        SidePanelPreviewAppListItem item = items.get(position);

        RelativeLayout delete = (RelativeLayout) view.findViewById(R.id.ch_delete);
        RelativeLayout refresh = (RelativeLayout) view.findViewById(R.id.ch_refresh);

        // A null item leaves a recycled row with its previous text and tags.
        if (item != null) {
            TextView textTwo = (TextView) view.findViewById(R.id.text_view_two);
            if (textTwo != null) {
                textTwo.setText(item.getText());
                textTwo.setTag(item.getId());

                delete.setTag(item.getId());
                refresh.setTag(item.getId());

                textTwo.setOnClickListener(this);
            }

            view.setTag(item.getId());
        }

        return view;
    }

    /**
     * Closes the side panel, shows the loading screen, then opens the app whose id is the clicked
     * view's tag. The tag must be an Integer, so getId has to return an int or Integer or the cast
     * throws.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick SidePanelPreviewAppsAdapter, view tag: " + v.getTag());

        baseActivity.toggleSidePanel(null);

        baseActivity.showLoadingScreen(false);
        baseActivity.openApp((Integer) v.getTag(), false);
    }
}
