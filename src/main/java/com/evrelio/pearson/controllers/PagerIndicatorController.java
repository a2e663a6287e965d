/*
 * Draws a row of dot indicators in a LinearLayout, inflating one pageindicator view per page, and
 * marks one dot as active by swapping its drawable. Every rebuild clears the dot list and the
 * layout together, so list indices match the child views. lastSelected records which dot shows the
 * active image, so a change redraws only the old and new dots.
 */
package com.evrelio.pearson.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;

import java.util.ArrayList;

// A pager indicator controller that uses dots.
public class PagerIndicatorController {

    /**
     * -1 means no dot is active; it is reset whenever the dots are rebuilt.
     */
    private int lastSelected = -1;

    private LayoutInflater inflater;
    private ArrayList<Dot> dots;

    private Drawable activeImage;
    private Drawable inActiveImage;

    private class Dot {
        public View view;
        public FrameLayout frame;
        public ImageView image;
    }

    private LinearLayout layout;

    /**
     * Uses Context.getDrawable on API 21 and later, and the support-library lookup before that.
     */
    private Drawable getDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return AppDetails.appContext.getDrawable(resId);
        else
            return ResourcesCompat.getDrawable(AppDetails.appContext.getResources(), resId, null);
    }

    /**
     * All dots start unhighlighted; a later setSelected marks one.
     */
    public PagerIndicatorController(int dots, LinearLayout layout) {
        if (layout == null)
            throw new NullPointerException("Layout cannot be null");

        this.layout = layout;
        this.layout.removeAllViews();

        this.dots = new ArrayList<>();

        inflater = (LayoutInflater) this.layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        activeImage = getDrawable(R.drawable.activedot);
        inActiveImage = getDrawable(R.drawable.inactivedot);

        for (int i = 0; i < dots; i++) {
            addDot();
        }
    }

    public PagerIndicatorController(LinearLayout layout) {
        if (layout == null)
            throw new NullPointerException("Layout cannot be null");

        this.layout = layout;

        inflater = (LayoutInflater) this.layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.layout.removeAllViews();

        activeImage = getDrawable(R.drawable.activedot);
        inActiveImage = getDrawable(R.drawable.inactivedot);
        dots = new ArrayList<>();
    }

    public void setDots(int dots, int selected) {
        this.dots.clear();
        this.layout.removeAllViews();
        lastSelected = -1;

        // Checked after clearing, so a rejected call still leaves the layout empty.
        if (selected >= dots)
            throw new NullPointerException("Selected index cannot be greater than the number of dots");

        for (int i = 0; i < dots; i++) {
            addDot();

            // Highlighting as soon as dot i exists keeps the size check in highlightDot satisfied.
            // For example, setDots(3, 1) adds dots 0 and 1, marks 1, then adds 2.
            if (i == selected) {
                highlightDot(selected);
            }
        }
    }


    public void setSelected(int selected) {
        highlightDot(selected);
    }


    public void setDots(int dots) {
        this.dots.clear();
        this.layout.removeAllViews();
        lastSelected = -1;

        for (int i = 0; i < dots; i++) {
            addDot();
        }
    }

    public Boolean hasItems() {
        return this.dots.size() > 0;
    }


    private void addDot() {
        Log.i("Pager Indicator", "adding dot");

        if (layout == null)
            throw new NullPointerException("Layout cannot be null");

        Dot dot = new Dot();
        dot.view = inflater.inflate(R.layout.pageindicator, layout, false);
        dot.frame = (FrameLayout) dot.view.findViewById(R.id.indicatorFrame);
        dot.image = (ImageView) dot.frame.findViewById(R.id.dot_image);

        dots.add(dot);

        layout.addView(dot.view);
    }

    private void highlightDot(int index) {

        // Rejects an index at or past the current dot count.
        if (index >= dots.size())
            throw new NullPointerException("Index of Dot is larger than the number of dots in the view");

        if (index == lastSelected)
            return;

        // Resets the previous dot only if it still exists in the list.
        if (lastSelected > -1 && lastSelected < dots.size())
            dots.get(lastSelected).image.setImageDrawable(inActiveImage);

        dots.get(index).image.setImageDrawable(activeImage);

        lastSelected = index;
    }
}
