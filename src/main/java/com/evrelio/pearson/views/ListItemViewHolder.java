/*
 * Gives one list row quick access to the child views that list binding fills in. Each view is
 * found once, at construction, by its tag, and kept in a field. A field stays null when the
 * inflated layout has no view with that tag, so binding code must check for null before using it.
 * Four lists gather every view tagged "$color" under a different tag key. Binding then paints each
 * list with the same item color, but in a different way for each list.
 */
package com.evrelio.pearson.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.helpers.FlipbookDownloader;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

class ListItemViewHolder extends RecyclerView.ViewHolder {
    final TemplatedViewList owner;

    public View view;
    public SimpleDraweeView image;
    public TextView textTitle;
    public TextView textAuthor;
    public TextView textDate;
    public TextView textSummary;
    
    
    /**
     * All four lists hold "$color" views, each collected under its own tag key. A view lands in a
     * list only if that key is set, so one view can appear in several lists.
     */
    public List<View> coloredViews;
    public List<View> textBackgroundColoredViews;
    public List<View> backgroundColoredViews;
    public List<View> borderColoredViews;

    
    // download
    public View downloadButton;

    public ListItemViewHolder(TemplatedViewList owner, View view) {
        super(view);

        this.owner = owner;

        this.view = view;
        this.image = (SimpleDraweeView) view.findViewWithTag("$image");
        this.textTitle = (TextView) view.findViewWithTag("$title");
        this.textAuthor= (TextView) view.findViewWithTag("$author");
        this.textDate = (TextView) view.findViewWithTag("$date");
        this.textSummary = (TextView) view.findViewWithTag("$summary");
        // The root view must be a ViewGroup, because it is cast for the tag searches below.
        ViewGroup viewGroup = (ViewGroup) view;
        this.coloredViews = Utils.getViewsByTag((ViewGroup) view, R.id.tag_id_color, "$color");
        this.textBackgroundColoredViews = Utils.getViewsByTag(viewGroup, R.id.tag_id_color_for_text_background, "$color");
        this.backgroundColoredViews = Utils.getViewsByTag(viewGroup, R.id.tag_id_color_for_background, "$color");
        this.borderColoredViews = Utils.getViewsByTag(viewGroup, R.id.tag_id_color_for_border, "$color");

		// The download button is found by its plain tag. Its inner views are resolved once here
		// and stored on the button under tag_id_download_button_viewholder. Later binding can then
		// update the button without searching again.
		this.downloadButton = view.findViewWithTag("downloadButton");
		if(downloadButton != null){
			FlipbookDownloader.ViewHolder holder = TemplatedView.getDownloadButtonViews(downloadButton);
			this.downloadButton.setTag(R.id.tag_id_download_button_viewholder, holder);
		}
    }
}
