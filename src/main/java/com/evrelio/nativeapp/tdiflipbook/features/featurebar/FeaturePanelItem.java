/*
 * A tappable button that shows the icon for one book feature. The constructor that takes a feature
 * reads the icon tint from a BookInfoProvider context and adds a centred ImageView. It then calls
 * setImage, which maps the feature to a drawable and applies the tint. Clicks go back to the
 * owning FeaturePanel's buttonClick through a weak reference set by setDelegate.
 */
package com.evrelio.nativeapp.tdiflipbook.features.featurebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;

import java.lang.ref.WeakReference;

public class FeaturePanelItem extends FrameLayout {

    /**
     * Weak reference to the owning panel; the click handler does nothing until setDelegate has
     * been called.
     */
    private WeakReference<FeaturePanel> delegate;
    private BookInfo.Feature featureType;
    private ImageView imageView;
    /**
     * Static, so every item shares one tint. Each item built with a BookInfoProvider context whose
     * BookInfo is non-null overwrites it, and items created later without one reuse the last
     * value.
     */
    private static int iconColor;

    /**
     * Leaves featureType and imageView unset, so setImage must not be called on items built this
     * way.
     */
    public FeaturePanelItem(Context context) {
        super(context);
    }

    public FeaturePanelItem(Context context, BookInfo.Feature feature) {
        super(context);
        this.featureType = feature;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null)
                    delegate.get().buttonClick(FeaturePanelItem.this);
            }
        });
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView);

        if (context instanceof BookInfoProvider) {
            BookInfo b = ((BookInfoProvider)context).getBookInfo();
            if (b != null)
                iconColor = b.getFeaturePanelIconColor();
        }
        // The tint has to be read before setImage, which applies it to the icon.
        setImage();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        imageView.getLayoutParams().width = widthMeasureSpec;
        imageView.getLayoutParams().height = heightMeasureSpec;

    }

    public FeaturePanelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturePanelItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(FeaturePanel delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public BookInfo.Feature getFeatureType() {
        return featureType;
    }

    /**
     * Keeps the sharing icon for any feature not listed below; NOTES uses the same drawable as
     * BOOKMARKS.
     */
    public void setImage() {
        int resId = R.drawable.se_light;
        switch (featureType) {
            case SHARING:
                resId = R.drawable.se_light;
                break;
            case THUMBNAILS:
                resId = R.drawable.ts_light;
                break;
            case CONTENTS:
                resId = R.drawable.cs_light;
                break;
            case PRINT:
                resId = R.drawable.pt_light;
                break;
            case SEARCH:
                resId = R.drawable.shi_light;
                break;
            case BOOKMARKS:
                resId = R.drawable.bk_light;
                break;
            case NOTES:
                resId = R.drawable.bk_light;
                break;
            case DOWNLOAD:
                resId = R.drawable.dd_light;
                break;
            case TRANSLATE:
                resId = R.drawable.translate;
                break;
            case CLIPPING_TOOL:
                resId = R.drawable.clipping;
                break;
            case AUTO_FLIP:
                resId = R.drawable.autoflip;
                break;
        }
        imageView.setImageResource(resId);
        imageView.setColorFilter(iconColor);
    }
}
