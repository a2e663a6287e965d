/*
 * Shows a list of contents items as rows with a title and an arrow, and reports each tapped row's
 * item to the listener given at construction. Rows come from the items field set through setItems,
 * not from ArrayAdapter's own storage. Each row view keeps a ViewHolder in its tag, and the shared
 * click listener reads the row's item back from that tag.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.contents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsItem;

import java.util.List;

public class ContentsAdapter extends ArrayAdapter<ContentsItem> {

    interface ContentsAdapterListener {
        void itemSelected(ContentsItem item);
    }

    /**
     * Caches the row's views and the item it currently shows; the click listener reads item from
     * here, so it is refreshed on every bind.
     */
    private class ViewHolder {
        public int position;
        public TextView text;
        ImageView arrow;

        public ContentsItem item;
    }

    private ContentsAdapterListener contentsAdapterListener;

    private List<ContentsItem> items;
    List<ContentsItem> getItems() {
        return items;
    }
    /**
     * Replaces the list reference and redraws; getCount and getView read the new list.
     */
    public void setItems(List<ContentsItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * ArrayAdapter's own storage stays empty; getView inflates contents_panel_cell whatever
     * resource is passed.
     */
    ContentsAdapter(Context context, int resource, @NonNull ContentsAdapterListener contentsAdapterListener) {
        super(context, resource);
        this.contentsAdapterListener = contentsAdapterListener;

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.contents_panel_cell, null, false);
        }

        ViewHolder viewHolder = (ViewHolder) v.getTag();

        // Only a freshly inflated view has no holder, so the click listener is attached once per
        // view, not on every recycle.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            v.setOnClickListener(itemClickListener);
            viewHolder.text = (TextView) v.findViewById(R.id.contents_cell_text);
            viewHolder.arrow = (ImageView) v.findViewById(R.id.contents_arrow);
        }

        ContentsItem item = items.get(position);
        viewHolder.position = position;
        viewHolder.text.setText(item.title);
        viewHolder.item = item;
        // The tag is set again after each bind so a tap on a recycled view reports the item now
        // shown.
        v.setTag(viewHolder);

        // A null list and an empty list both hide the arrow.
        if(item.getChildren() != null && item.getChildren().size() > 0 ) {
            viewHolder.arrow.setVisibility(View.VISIBLE);
        } else {
            viewHolder.arrow.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public int getCount() {
        // A null list counts as 0 rows, so the list can be attached before setItems is called.
        return items != null ? items.size(): 0;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            ContentsItem contentsItem = viewHolder.item;

            if(contentsAdapterListener != null) {
                contentsAdapterListener.itemSelected(contentsItem);
            }
        }
    };
}
