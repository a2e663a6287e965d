/*
 * Shows the video articles of AppDetails.hubsVideoFragment in a RecyclerView grid, each cell with
 * a title, date, author and a thumbnail loaded by URI into a SimpleDraweeView. The constructor
 * copies the list once and skips null entries, so later changes to the fragment's list are not
 * seen. A tap passes the cell's layout position back to that fragment's playVideoFromList.
 */
package com.evrelio.pearson.adapters;

import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class HubsVideoListAdapter extends RecyclerView.Adapter<HubsVideoListAdapter.ViewHolder> {

    /**
     * Snapshot taken by the constructor; its positions match the source list only when the source
     * holds no nulls.
     */
    private final ArrayList<HubsArticle> objects = new ArrayList<>();


    public HubsVideoListAdapter() {

        // AppDetails.hubsVideoFragment must be set before construction; a null list leaves the
        // adapter empty.
        List<HubsArticle> arr = AppDetails.hubsVideoFragment.currentVideoArticleList;
        if(arr != null){
            for (int i = 0; i < arr.size(); i++) {
                        if(arr.get(i) != null) {
                            objects.add(arr.get(i));
                        }
            }
        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hubs_vid_list_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View v = holder.itemView;
        final HubsArticle obj = objects.get(position);
        final TextView titleTextView = holder.vidTitleTextView;
        final SimpleDraweeView imageV = holder.vidImageView;
        final TextView dateTextView = holder.vidDateTextView;
        final TextView authorTextview = holder.vidAuthorTextView;
        // The cast expects the RecyclerView to use a GridLayoutManager; every cell is forced to a
        // height of 150 dp, converted to pixels.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
        layoutParams.height = Utils.quickDpToPx(150);
        v.setLayoutParams(layoutParams);

        // A null title, date or author skips its setter, so a recycled cell keeps the text it
        // showed last.
        final String title = obj.getTitle();
        if (title != null) {
            titleTextView.setText(title);
        }

        final String date = obj.getDate();
        if (date != null) {
            dateTextView.setText(date);
        }

        final String author = obj.getAuthorName();
        if (author != null) {
            authorTextview.setText(author);
        }

        final String url = obj.imageURL;
        // A null or empty image URL likewise leaves the drawee unchanged.
        if (url != null && !url.contentEquals("")) {
            final Uri pth = Uri.parse(url);
            imageV.setImageURI(pth);
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView vidTitleTextView;
        public final TextView vidDateTextView;
        public final TextView vidAuthorTextView;
        public final SimpleDraweeView vidImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            vidTitleTextView = (TextView) itemView.findViewById(R.id.vid_cell_title);
            vidDateTextView = (TextView) itemView.findViewById(R.id.vid_cell_date_text);
            vidAuthorTextView = (TextView) itemView.findViewById(R.id.vid_cell_author_text);
            vidImageView = (SimpleDraweeView) itemView.findViewById(R.id.vid_cell_drawee);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The layout position is passed on as is. Playback is attempted only when the hub
            // controller has categories set; otherwise the tap is just logged.
            final int position = getLayoutPosition();
            if (AppDetails.hubsController.currentCategories != null) {
                AppDetails.hubsVideoFragment.playVideoFromList(position);
            } else {
                Log.e("currentCategories: ", "not set");
            }
        }
    }
}
