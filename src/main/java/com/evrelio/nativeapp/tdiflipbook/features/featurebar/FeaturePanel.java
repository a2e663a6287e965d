/*
 * Lays out one FeaturePanelItem per enabled book feature and passes their taps on to a
 * FeaturePanelDelegate. setEnabledFeatures rebuilds the children and makes the panel each item's
 * delegate. An item's click calls buttonClick, which forwards that item's feature to the delegate
 * held here. The height from the last size change is cached for getAccurateHeight.
 */
package com.evrelio.nativeapp.tdiflipbook.features.featurebar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeaturePanel extends LinearLayout {

    /**
     * Held weakly so the panel does not keep its delegate alive; it stays null until setDelegate
     * is called.
     */
    private WeakReference<FeaturePanelDelegate> delegate;
    private float height;

    public FeaturePanel (Context context) {
        super(context);
    }

    public FeaturePanel (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturePanel (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(FeaturePanelDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Clears existing children first, so a second call replaces the buttons rather than appending
     * to them; an empty list leaves the panel empty.
     */
    public void setEnabledFeatures(ArrayList<BookInfo.Feature> enabledFeatures) {
        removeAllViews();
        for (BookInfo.Feature feature: enabledFeatures) {
            FeaturePanelItem item = new FeaturePanelItem(this.getContext(), feature);
            item.setDelegate(this);
            item.setPadding(10, 5, 10, 5);
            addView(item);
        }
    }

    public void buttonClick(FeaturePanelItem item) {
        if (this.delegate != null)
            this.delegate.get().featureButtonPressedWithIntType(item.getFeatureType());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }


    /**
     * Returns 0 until the first size change has been reported.
     */
    public float getAccurateHeight(){
        return height;
    }

}
