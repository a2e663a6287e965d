/*
 * Lays out a weighted frame holding the master ImageGalleryRecycler with two arrow buttons over
 * it, and a thumbnail recycler below. setUp feeds the same items and base URL to both recyclers
 * with this view as their callback, and they report back through movedToPosition,
 * selectedItemAtPosition and openedDescription. The slideshow is one Runnable that re-posts itself
 * on a main-looper Handler. Every user choice, and detaching from the window, removes it. The
 * handler, description handler and slideshow setters must run before setUp, which reads them.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

import java.util.List;

/**
 * Image gallery: one full-size image at a time (the master recycler) with back and next arrows,
 * and below it a thumbnail strip unless the gallery is embedded in a page. A slideshow moves to
 * the next image every slideshow duration and stops once the user picks an image or opens a
 * description.
 */
public class ImageGalleryView extends LinearLayout
        implements ImageGalleryRecycler.ImageGalleryRecyclerMasterCallback,
        ImageGalleryRecycler.ImageGalleryRecyclerThumbnailCallback {

    /**
     * Shows an image's description somewhere else than under the image, e.g. in a panel.
     */
    public interface ImageGalleryDescriptionHandler {
        void openDescription(@NonNull String title, @NonNull String description);
    }

    /**
     * The full-size recycler; the arrows and the slideshow turn it through next() and back().
     */
    private ImageGalleryRecycler master;
    /**
     * Hidden from construction until setUp fills it for a gallery that is not embedded.
     */
    private ImageGalleryRecycler thumbnails;
    private WebLinkHandler handler;
    private ImageGalleryDescriptionHandler descriptionHandler;

    private boolean slideshowEnabled;
    /**
     * Milliseconds each image is shown during a slideshow.
     */
    private int slideshowDuration;
    /**
     * Bound to the main looper, so slideshow steps run on the UI thread.
     */
    private final Handler slideshowHandler = new Handler(Looper.getMainLooper());
    private final Runnable slideshowStep = new Runnable() {
        @Override
        public void run() {
            // next() wraps from the last image to the first, so the slideshow loops.
            master.next();
            // Each step schedules the next one, so the slideshow keeps going until stopSlideShow
            // removes it. A duration of 0 re-posts with no delay.
            slideshowHandler.postDelayed(this, slideshowDuration);
        }
    };

    public ImageGalleryView(Context context) {
        super(context);
        initCommon();
    }

    public ImageGalleryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }

    private void initCommon() {
        Context context = getContext();
        setOrientation(VERTICAL);

        FrameLayout masterFrame = new FrameLayout(context);
        master = new ImageGalleryRecycler(context);
        masterFrame.addView(master, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The master cannot be swiped, so the arrows turn the images. The next arrow is the
        // theme's left arrow mirrored.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.imageGalleryIconLeft});
        // getResourceId returns 0 when the theme lacks the attribute, and setImageResource(0)
        // leaves both arrows without an image.
        int arrowRes = typedArray.getResourceId(0, 0);
        // recycle() hands the TypedArray back, so it must not be read afterwards.
        typedArray.recycle();

        ImageView backArrow = arrow(arrowRes, Gravity.START);
        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopped before turning, so the next slideshow step cannot override the user's
                // choice.
                stopSlideShow();
                master.back();
            }
        });
        masterFrame.addView(backArrow);

        ImageView nextArrow = arrow(arrowRes, Gravity.END);
        nextArrow.setScaleX(-1);
        nextArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSlideShow();
                master.next();
            }
        });
        masterFrame.addView(nextArrow);

        // A height of 0 with weight 1 gives the master frame all the height the thumbnail strip
        // does not take.
        addView(masterFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        thumbnails = new ImageGalleryRecycler(context);
        // GONE takes no space, so until setUp the master fills the whole view.
        thumbnails.setVisibility(GONE);
        addView(thumbnails, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private ImageView arrow(int imageRes, int gravity) {
        ImageView arrow = new ImageView(getContext());
        arrow.setImageResource(imageRes);
        int padding = FlipbookUtils.pixelsToDensityPixels(getContext(), 8);
        arrow.setPadding(padding, padding, padding, padding);
        // The gravity puts each arrow midway down the START or END edge of the frame; START and
        // END follow the layout direction.
        arrow.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL));
        return arrow;
    }

    /**
     * Links tapped on an image go to this handler unless the context handles them itself.
     */
    public void setHandler(WebLinkHandler handler) {
        this.handler = handler;
        // Passed on at once and again in setUp, so the master gets it whichever call comes first.
        master.setHandler(handler);
    }

    /**
     * Must be set before setUp; without one, descriptions open under the image.
     */
    public void setDescriptionHandler(ImageGalleryDescriptionHandler descriptionHandler) {
        this.descriptionHandler = descriptionHandler;
    }

    public void setSlideshowEnabled(boolean slideshowEnabled) {
        this.slideshowEnabled = slideshowEnabled;
    }

    public void setSlideshowDuration(int slideshowDuration) {
        this.slideshowDuration = slideshowDuration;
    }

    /**
     * Reports whether a slideshow is enabled, not whether one is running. After a user action has
     * stopped it, this still returns true.
     */
    public boolean isSlideShow() {
        return slideshowEnabled;
    }

    /**
     * Fills the gallery with the items; an embedded gallery has no thumbnail strip. A slideshow
     * starts here when it is enabled.
     */
    public void setUp(@NonNull String flipbookFilesUrl, @NonNull List<ImageGalleryItem> items, boolean embedded) {
        master.setHandler(handler);
        // descriptionHandler is read only here, so a later setDescriptionHandler does not reach
        // the master.
        master.setUpAsMaster(items, flipbookFilesUrl, this, descriptionHandler);

        if (embedded) {
            // Set again so that a second setUp with embedded true hides a strip shown earlier.
            thumbnails.setVisibility(GONE);
        } else {
            thumbnails.setUpAsThumbnail(items, flipbookFilesUrl, this);
            thumbnails.setVisibility(VISIBLE);
        }

        if (slideshowEnabled) {
            // The first step comes after one full duration, so the first image is shown as long as
            // the others.
            startSlideShow();
        }
    }

    /**
     * Starting again restarts the timer, so a running slideshow is never doubled.
     */
    public void startSlideShow() {
        slideshowHandler.removeCallbacks(slideshowStep);
        // Example: with a duration of 3000, the first turn comes after 3 s and then every 3 s.
        slideshowHandler.postDelayed(slideshowStep, slideshowDuration);
    }

    private void stopSlideShow() {
        slideshowHandler.removeCallbacks(slideshowStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending Runnable refers to this view, so removing it on detach keeps the slideshow
        // from turning a gallery that is off screen.
        stopSlideShow();
    }

    @Override
    public void movedToPosition(int position) {
        // Keeps the shown image's thumbnail in view.
        if (thumbnails.getVisibility() == VISIBLE && position != RecyclerView.NO_POSITION) {
            thumbnails.scrollToPosition(position);
        }
    }

    @Override
    public void openedDescription() {
        // Stopped so the image does not change while its description is open.
        stopSlideShow();
    }

    @Override
    public void selectedItemAtPosition(int position) {
        // NO_POSITION is ignored and leaves a running slideshow going; a real position stops it
        // and jumps the master there.
        if (position != RecyclerView.NO_POSITION) {
            stopSlideShow();
            master.scrollToPosition(position);
        }
    }
}
