/*
 * Shows a rotating banner image that fills the view and opens the current banner's link when
 * tapped. initBanners stores the banners and shows the first image. Each shown image posts a
 * delayed call that shows the next one, cycling through the array. Attaching to and detaching from
 * the window start and stop that chain, and pick up or drop the context's WebLinkHandler, which
 * receives the link on click.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.squareup.picasso.Picasso;

public class BannerView extends FrameLayout {
    /**
     * Link of the banner now shown; null until the first image is set, and clicks do nothing while
     * it is null.
     */
    private String currentUrl;
    /**
     * Index of the banner now shown; it starts at -1 so that the first setNextImage lands on 0.
     */
    private Integer currentItem;
    private BannerItem[] banners;
    /**
     * Delay between images in seconds, already including the extra second added in initBanners.
     */
    private Integer bannerInterval;

    private Handler bannerRotateHandler;
    private AppCompatImageView imageView;
    private WebLinkHandler handler;

    // a reference to the web handler
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof WebLinkHandler) {
            handler = (WebLinkHandler) getContext();
        }
        // Restarts rotation after a reattach, since onDetachedFromWindow clears the handler; while
        // the handler exists, a delayed call is already pending.
        if (banners != null && bannerRotateHandler == null) {
            timeChangedImage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler = null;
        if (bannerRotateHandler != null) {
            // Drops every pending rotation callback so that no image change runs on a detached
            // view.
            bannerRotateHandler.removeCallbacksAndMessages(null);
            bannerRotateHandler = null;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentUrl != null && handler != null) {
                handler.openUrl(currentUrl);
            }
        }
    };

    public BannerView(Context context) {
        super(context);
        initCommon(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    private void initCommon(Context context) {
        // Skipped in the layout editor preview, so there no image view is created and clicks are
        // not wired.
        if (!isInEditMode()) {
            setOnClickListener(onClickListener);
            currentUrl = null;
            bannerInterval = 0;
            currentItem = -1;

            imageView = new AppCompatImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView);
            imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }
    }

    public void initBanners(BannerItem[] banners, Integer interval) {

        // A null or empty array is ignored, and any earlier banners keep rotating.
        if (null != banners && banners.length > 0) {
            // set the default background colour if we can get the book info.

            Context context = getContext();
            if (context instanceof BookInfoProvider) {
                BookInfo bookInfo = ((BookInfoProvider) context).getBookInfo();
                if (bookInfo != null && imageView != null) {
                    imageView.setBackgroundColor(bookInfo.getBackgroundColor());
                }
            }


            currentUrl = null;
            currentItem = -1;
            this.banners = banners;

            // + 1 because we haven't set the current image yet
            bannerInterval = interval + 1;

            // With interval 5, bannerInterval becomes 6 and each image stays for 6 * 1000 = 6000
            // ms; this call shows the first banner and starts the chain.
            setNextImage();
        }
    }

    private void setNextImage() {

        // only rotate while the view is visible
        if (getVisibility() == VISIBLE) {

            // When the view is not VISIBLE, nothing is shown and no next call is posted, so the
            // chain stops; onAttachedToWindow restarts it only after a detach has cleared the
            // handler.
            currentItem++;

            // Wraps to the start: with three banners, index 2 moves to 3 and is reset to 0.
            if (currentItem >= banners.length) {
                currentItem = 0;
            }

            // the current item is now set.
            String filename = banners[currentItem].image;
            this.currentUrl = banners[currentItem].link;

            Picasso.with(getContext()).
                    load(Uri.parse(filename)).
                    into(imageView);

            // trigger the next image change
            timeChangedImage();
        }
    }

    private void timeChangedImage() {

        // Created lazily on the calling thread's looper and then reused, so onDetachedFromWindow
        // can cancel all of its callbacks at once.
        if (null == bannerRotateHandler) {
            bannerRotateHandler = new Handler();
        }

        // deal with the time changing images
        bannerRotateHandler.postDelayed(new Runnable() {
            public void run() {
                setNextImage();
            }
        }, bannerInterval * 1000);
    }


}
