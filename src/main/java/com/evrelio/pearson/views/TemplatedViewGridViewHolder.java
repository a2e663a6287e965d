/*
 * Row holder for the grid adapter. At creation it walks the row's direct children once and
 * records, for each child, the views tagged for image, title, author, date, summary, the colour
 * groups and a download button. All lists are parallel and indexed by child position, so binding
 * reads slot i without searching the view tree again; a view that findViewWithTag does not find
 * leaves null in its slot.
 */
package com.evrelio.pearson.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

class TemplatedViewGridViewHolder extends RecyclerView.ViewHolder {

    public ViewGroup view;
    /**
     * Row height set at creation; bind either restores it or scales it when cells are empty.
     */
    public int height;
    public List<View> children;
    public List<SimpleDraweeView> image;
    public List<TextView> textTitle;
    public List<TextView> textAuthor;
    public List<TextView> textDate;
    public List<TextView> textSummary;

    public List<List<View>> coloredViews;
    public List<List<View>> textBackgroundColoredViews;
    public List<List<View>> backgroundColoredViews;
    public List<List<View>> borderColoredViews;

    public List<View> downloadButtons;

    /**
     * Header and footer heights counted inside height, never negative; bind keeps them whole when
     * scaling.
     */
    public int countedHeaderHeight = 0;
    public int countedFooterHeight = 0;

    final TemplatedViewGrid templatedViewGrid;

    public TemplatedViewGridViewHolder(TemplatedViewGrid templatedViewGrid, View v,
                                   int height, int countedHeaderHeight, int countedFooterHeight) {
        super(v);
        this.templatedViewGrid = templatedViewGrid;
        // The row must be a ViewGroup, and so must each child because of the casts below;
        // otherwise a ClassCastException is thrown.
        this.view = (ViewGroup) v;
        this.height = height;
        this.countedHeaderHeight = countedHeaderHeight;
        this.countedFooterHeight = countedFooterHeight;

        children = new ArrayList<>();
        image = new ArrayList<>();
        textTitle = new ArrayList<>();
        textAuthor = new ArrayList<>();
        textDate = new ArrayList<>();
        textSummary = new ArrayList<>();

        coloredViews = new ArrayList<>();
        textBackgroundColoredViews = new ArrayList<>();
        backgroundColoredViews = new ArrayList<>();
        borderColoredViews = new ArrayList<>();

        downloadButtons = new ArrayList<>();

        // Children are read only here, so views added to the row later are not in the lists.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            children.add(child);

            // findViewWithTag also matches the child itself and returns the first match in its
            // subtree.
            image.add((SimpleDraweeView) child.findViewWithTag("$image"));
            textTitle.add((TextView) child.findViewWithTag("$title"));
            textAuthor.add((TextView) child.findViewWithTag("$author"));
            textDate.add((TextView) child.findViewWithTag("$date"));
            textSummary.add((TextView) child.findViewWithTag("$summary"));

            // These searches start at the child, so every entry holds only the tagged views of that
            // child.
            this.coloredViews.add(Utils.getViewsByTag((ViewGroup) child, R.id.tag_id_color, "$color"));
            this.textBackgroundColoredViews.add(Utils.getViewsByTag((ViewGroup) child, R.id.tag_id_color_for_text_background, "$color"));
            this.backgroundColoredViews.add(Utils.getViewsByTag((ViewGroup) child, R.id.tag_id_color_for_background, "$color"));
            this.borderColoredViews.add(Utils.getViewsByTag((ViewGroup) child, R.id.tag_id_color_for_border, "$color"));

            View downloadButton = child.findViewWithTag("downloadButton");
            if (downloadButton != null) {
                // Save all child views of download button to itself
                downloadButton.setTag(R.id.tag_id_download_button_viewholder,
                        TemplatedView.getDownloadButtonViews(downloadButton));
            }
            // The slot stays null when the child has no download button, and bind checks for that
            // before updating it.
            this.downloadButtons.add(downloadButton);
        }
    }

}
