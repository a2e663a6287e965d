/*
 * Holds one tab-bar item's view and the parts the tab adapter fills in, all found once when the
 * holder is created. Single views come from placeholder tags such as "$title" or "$image"; colour
 * targets are lists of descendants whose colour tag equals "$color", one list per kind of
 * colouring. Each may be null or empty when the template lacks it.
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

class TemplatedViewTabsViewHolder extends RecyclerView.ViewHolder {

    /**
     * The tab view whose adapter created this holder.
     */
    final TemplatedViewTabs tabsParent;
    public View view;
    public SimpleDraweeView image;
    public TextView textTitle;
    public TextView textAuthor;
    public TextView textDate;
    public TextView textSummary;

    public View downloadButton;

    public List<View> coloredViews;
    public List<View> textBackgroundColoredViews;
    public List<View> backgroundColoredViews;
    public List<View> borderColoredViews;


    public TemplatedViewTabsViewHolder(TemplatedViewTabs parent, View view) {
        super(view);

        this.tabsParent = parent;
        this.view = view;

        this.image = (SimpleDraweeView) view.findViewWithTag("$image");
        this.textTitle = (TextView) view.findViewWithTag("$title");
        this.textAuthor = (TextView) view.findViewWithTag("$author");
        this.textDate = (TextView) view.findViewWithTag("$date");
        this.textSummary = (TextView) view.findViewWithTag("$summary");


        // The item root must be a ViewGroup, since the colour lookups search its descendants.
        ViewGroup grp = (ViewGroup) view;
        this.coloredViews = Utils.getViewsByTag(grp, R.id.tag_id_color, "$color");
        this.textBackgroundColoredViews =
                Utils.getViewsByTag(grp, R.id.tag_id_color_for_text_background, "$color");
        this.backgroundColoredViews = Utils.getViewsByTag(grp, R.id.tag_id_color_for_background, "$color");
        this.borderColoredViews = Utils.getViewsByTag(grp, R.id.tag_id_color_for_border, "$color");

        // The download button's parts are resolved once and cached as a tag on the button, for the
        // download-state updates done during binding.
        this.downloadButton = view.findViewWithTag("downloadButton");
        if (this.downloadButton != null) {
            FlipbookDownloader.ViewHolder downloadButtonViewHolder = TemplatedView.getDownloadButtonViews(this.downloadButton);
            this.downloadButton.setTag(R.id.tag_id_download_button_viewholder, downloadButtonViewHolder);
        }
    }



}
