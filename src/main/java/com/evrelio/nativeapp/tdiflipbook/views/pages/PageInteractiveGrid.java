/*
 * Lays one flipbook page's interactive items over the page as buttons, placed and sized from the
 * page's original width, and turns taps on them into actions handled by the hosting activity.
 * setLayoutInteractiveItems stores the items and takes the activity as the delegate. onSizeChanged
 * then rebuilds one IGButton per item once the view has a size. Embedded items get a gallery,
 * video or animation view laid exactly over their button, and launchAutoStartItems later starts
 * auto-start items through the same paths a tap would. Button bitmaps are cached statically per
 * item type, and added views are tracked weakly in add order.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoConstants;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.AnimationView;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.imageGallery.ImageGalleryView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PageInteractiveGrid extends RelativeLayout {
    private final static String TAG = "PageInteractiveGrid";
    /**
     * Passed to each new IGButton as its source page and used in log messages.
     */
    private int pageIndex;
    /**
     * Original page width in the book's own units. Divided by viewWidth, it gives the one scale
     * factor applied to every item's position and size. The height field is stored but does not
     * enter the scaling.
     */
    private float orgPageWidth;
    private float orgPageHeight;
    /**
     * Each embedded video view created in setEmbeddedFeature is appended here.
     */
    public ArrayList<VideoPlayerView> playingVideos = new ArrayList();
    private ArrayList<InteractiveItem> interactiveItems;
    /**
     * Both stay zero until the first onSizeChanged. While either is zero, every layout call
     * returns without adding views.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * The hosting activity, read from the context in setLayoutInteractiveItems. It is null before
     * that first call, and the auto-run and layout paths check for that.
     */
    private PageInteractiveGridDelegate delegate;
    private boolean waitingForLayout;
    /**
     * Set for the length of layoutInteractiveItems, so a call arriving while one is running
     * returns at once instead of laying items out twice.
     */
    private boolean layingOut = false;
    /**
     * Static, so it is shared by every grid in the process. It is keyed by item type and created
     * lazily in getButtonImage.
     */
    private static Map<String, Bitmap> cachedButtons;
    private static Map<String, Bitmap> usedButtons;
    /**
     * Buttons drawn without an image, which means hotspots and embedded items. highlightHotspots
     * animates these.
     */
    private ArrayList<IGButton> hotSpots = new ArrayList<IGButton>();
    /**
     * Replaced by a new list whenever all views are removed, so index i refers to the i-th view
     * added since the last clear.
     */
    private ArrayList<WeakReference<View>> interactiveItemViews;

    public PageInteractiveGrid(Context context) {
        super(context);
        // Lets children draw outside the grid's bounds, so a rotated or edge-placed button is not
        // cut off.
        setClipChildren(false);
        waitingForLayout = false;
    }

    public PageInteractiveGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        waitingForLayout = false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        layoutInteractiveItems(interactiveItems, orgPageWidth, orgPageHeight, pageIndex, true);
    }

    /**
     * Each item's button, added with its layout params, is also recorded weakly in add order, so
     * the auto-run and video-stop loops can reach the views without holding them once they are
     * removed.
     */
    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        if (interactiveItemViews == null)
            interactiveItemViews = new ArrayList();

        interactiveItemViews.add(new WeakReference<View>(child));
    }

    /**
     * Walks only views that already exist, so it has an effect only after a layout has created the
     * buttons.
     */
    void launchAutoStartItems() {
        runAutoRuns();
    }

    /**
     * Hotspot highlighting runs whenever the book enables it, even when auto-play is refused. The
     * item pass needs both stored items and the delegate's permission to auto-play.
     */
    private void runAutoRuns() {
        if (null == delegate) {
            Log.e(TAG, "Delegate is null. AutoStart items cannot be launched");
            return;
        }

        boolean allowsAutoPlay = delegate.autoPlaysAllowed();

        if (delegate.getBookInfo().highlightHotspotsEnabled)
            highlightHotspots();

        if (interactiveItems != null && allowsAutoPlay) {
            // Walks recorded views in add order. Cleared references and views that are not
            // IGButton fail the instanceof test and are skipped.
            for (WeakReference<View> itemView : interactiveItemViews) {
                View v = itemView.get();
                if (v instanceof IGButton == false) continue;

                IGButton b = (IGButton) v;
                InteractiveItem item = b.getInteractiveItem();
                String actionType = BookInfoConstants.isHotspot(item.getType()) ? item.getHotspotType() : item.getType();

                // Items that are neither auto-start nor embedded are left for the user to tap.
                if (item.isAutoStart() || item.isEmbedded()) {
                    if (b.hasEmbeddedView()) {
                        View bView = b.getEmbeddedView();

                        // An embedded video plays here only if its item is also auto-start. Before
                        // it plays, any other playing embedded video on this page is stopped, so
                        // one plays at a time. An embedded video that is not auto-start is left
                        // alone.
                        if (bView instanceof VideoPlayerView && item.isAutoStart()) {
                            VideoPlayerView vv = (VideoPlayerView) bView;
                            vv.setBackgroundColor(Color.BLACK);
                            vv.bringToFront();
                            if (!vv.isPlaying()) {
                                stopVideoPlayback(vv);
                                vv.play();
                            }
                        } else if (bView instanceof AnimationView) {
                            ((AnimationView) bView).reload();
                        } else if (bView instanceof ImageGalleryView) {
                            ImageGalleryView ig = (ImageGalleryView) bView;
                            if (ig.isSlideShow())
                                ig.startSlideShow();
                        }
                    } else {
                        // An auto-start item with no embedded view runs the same action a tap
                        // would. This includes an embedded item whose view could not be created.
                        launchButtonAction(b);
                    }
                }
            }
        }

    }

    /**
     * Replaces the page's items and views. If the context does not implement
     * PageInteractiveGridDelegate, a RuntimeException is thrown after the old views are already
     * gone. The list must not be null, since its size is logged first. If the view has no size
     * yet, the layout call returns early and onSizeChanged builds the buttons later.
     */
    public void setLayoutInteractiveItems(ArrayList<InteractiveItem> listOfInteractiveItems, float orgPageWidth, float orgPageHeight, int pageIndex) {
        Log.i(TAG, "Interactive items setting for page: " + pageIndex + " with " + listOfInteractiveItems.size() + " items OrgPageSize: " + orgPageWidth + "x" + orgPageHeight);
        this.pageIndex = pageIndex;
        this.interactiveItems = listOfInteractiveItems;
        this.orgPageWidth = orgPageWidth;
        this.orgPageHeight = orgPageHeight;
        this.removeAllViews();
        interactiveItemViews = new ArrayList();

        if (!(getContext() instanceof PageInteractiveGridDelegate))
            throw new RuntimeException("The current activity should implement the PageInteractiveGridDelegate interface");
        this.delegate = (PageInteractiveGridDelegate) getContext();

        layoutInteractiveItems(interactiveItems, orgPageWidth, orgPageHeight, pageIndex, true);
    }

    /**
     * With items set to null, later size changes lay out nothing until new items are set.
     */
    public void clearItems() {
        interactiveItems = null;
        this.removeAllViews();
        interactiveItemViews = new ArrayList();
    }

    /**
     * Adds buttons only for items not already in the current list, matched with contains, and
     * keeps the existing buttons. For example, current [A, B] and new [B, C] lay out only C and
     * store [B, C]. A later size change then rebuilds from that whole list. A list must already
     * have been set, since contains is called on it.
     */
    public void updateInterativeItems(ArrayList<InteractiveItem> listOfInteractiveItems, float orgPageWidth, float orgPageHeight, int pageIndex) {
        ArrayList<InteractiveItem> itemsToLayout = new ArrayList<>();
        for (InteractiveItem item : listOfInteractiveItems)
            if (!interactiveItems.contains(item))
                itemsToLayout.add(item);

        interactiveItems = listOfInteractiveItems;
        layoutInteractiveItems(itemsToLayout, orgPageWidth, orgPageHeight, pageIndex, false);
    }

    /**
     * When emptyViewBeforeLayout is true, this is a full rebuild: all views are removed first.
     * When it is false, the given items are appended to what is already shown.
     */
    private void layoutInteractiveItems(ArrayList<InteractiveItem> listOfInteractiveItems, float orgPageWidth, float orgPageHeight, int pageIndex, boolean emptyViewBeforeLayout) {
        if (layingOut)
            return;
        layingOut = true;

        if (viewWidth == 0 || viewHeight == 0 || listOfInteractiveItems == null) {
            layingOut = false;
            return;
        }

        // A zero or negative original size is only logged here. The zero case gets a fallback
        // below.
        if (orgPageWidth <= 0 || orgPageHeight <= 0)
            Log.e(TAG, "Org page sizes are 0 for pageIndex:" + pageIndex);

        if (emptyViewBeforeLayout) {
            this.removeAllViews();
            interactiveItemViews = new ArrayList();
        }

        if (null == delegate) {
            Log.e(TAG, "Delegate not set. " + pageIndex);
            return;
        } else if (orgPageHeight == 0 || orgPageWidth == 0) {
            this.orgPageWidth = delegate.getBookInfo().getOrgPageWidth();
        }

        if (listOfInteractiveItems.size() > 0) {
            // Items are placed synchronously, so this path must run on the main thread. The
            // private layoutInteractiveItem throws otherwise, and that exception is caught and
            // logged there.
            for (int i = 0; i < listOfInteractiveItems.size(); i++)
                layoutInteractiveItem(listOfInteractiveItems.get(i));

            invalidate();
        }
        layingOut = false;
    }

    /**
     * Returns true once the item is scheduled, not placed. The size arguments only decide whether
     * the width fallback is applied. Placement later reads the fields as they are when the posted
     * task runs.
     */
    public boolean layoutInteractiveItem(final InteractiveItem item, float orgPageWidth, float orgPageHeight, final int pageIndex) {
        if (viewWidth == 0 || viewHeight == 0 || item == null) {
            Crashlytics.log("Did not layout interactive item because the page width and height are Zero on page " + pageIndex);
            Log.w(TAG, "Did not layout interactive item because the page width and height are Zero");
            return false;
        }

        if (orgPageHeight == 0 || orgPageWidth == 0) {
            if (null == delegate) {
                Crashlytics.log("Not placing interactive item because the original page height cannot be determined");
                Log.e(TAG, "layoutInteractiveItem - Delegate not set." + pageIndex);
                return false;
            } else
                this.orgPageWidth = delegate.getBookInfo().getOrgPageWidth();
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                layoutInteractiveItem(item);
                requestLayout();
            }
        };

        // Posting to the main looper lets callers on other threads add an item. The button is
        // created on a later main-thread pass and is followed by requestLayout.
        new Handler(Looper.getMainLooper()).post(task);
        return true;
    }

    /**
     * Turns one item into an IGButton at its scaled place and wires it either to a tap action or
     * to an embedded view. Any exception, including the off-thread one below, is sent to
     * Crashlytics and the item is skipped.
     */
    private void layoutInteractiveItem(final InteractiveItem submittedInteractiveItem) {
        try {
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
                throw new RuntimeException("Trying to layout an interactive item off the UI thread");

            final String titem_type_string = submittedInteractiveItem.getType();
            Boolean sendActionToActivity = false;
            // Every item except a hotspot is drawn with a button image
            Boolean makeButton = !titem_type_string.contentEquals("hot");

            final float item_x = submittedInteractiveItem.getPosX();
            final float item_y = submittedInteractiveItem.getPosY();

            // Worked example: orgPageWidth 1000 and viewWidth 500 give a ratio of 2. An item at
            // (200, 300) sized 100×50 then lands at (100, 150) sized 50×25. Height is divided by
            // the width ratio too, so the item keeps its proportions.
            float ratioPageWidth = orgPageWidth / (float) viewWidth;
            float ratioWidth;
            float ratioHeight;

            ratioHeight = (float) submittedInteractiveItem.getHeightItem() / ratioPageWidth;
            ratioWidth = (float) submittedInteractiveItem.getWidthItem() / ratioPageWidth;

            // A scaled size of one pixel or less is only logged. The button is still added.
            if (ratioHeight <= 1 || ratioWidth <= 1)
                Log.e(TAG, "Interactive item is null size");

            float calc_left_percent = item_x / ratioPageWidth;
            float calc_top_percent = item_y / ratioPageWidth;

            int calc_item_width = Math.round(ratioWidth);
            int calc_item_height = Math.round(ratioHeight);
            int color = 0;

            final IGButton button = new IGButton(getContext(), pageIndex);

            // Embedded items get no image and no click listener. setEmbeddedFeature covers them
            // with a live view instead.
            if (submittedInteractiveItem.isEmbedded()) {
                sendActionToActivity = true;
                makeButton = false;
            }

            button.setVisibility(View.VISIBLE);
            button.normalColor = submittedInteractiveItem.normalColor;
            button.selectedColor = submittedInteractiveItem.selectedColor;
            button.hidesAudioControls = submittedInteractiveItem.hidesAudioControls;
            button.interactiveItem = submittedInteractiveItem;
            // The page-turn delay is copied only for this type. launchButtonAction passes it to
            // the delegate.
            if (titem_type_string.equalsIgnoreCase("del"))
                button.pageTurnDelayDuration = submittedInteractiveItem.delayDuration;

            // Image buttons share the cached bitmap for their type. Every other button, hotspot or
            // embedded, goes into hotSpots.
            if (makeButton) {
                Bitmap buttonBitMap = getButtonImage(titem_type_string);
                button.setAdjustViewBounds(true);
                button.setPadding(0, 0, 0, 0);
                button.setImageBitmap(buttonBitMap);
            } else hotSpots.add(button);

            // A normal colour of -1 counts as unset and gives 0, which is fully transparent.
            button.setBackgroundColor(button.normalColor != -1 ? button.normalColor : color);

            if (titem_type_string.contentEquals("hot"))
                button.setHotSpot(true);
            if (titem_type_string.contentEquals("pho"))
                Log.i(TAG, "");

            // Position is set as a translation from the grid's top-left corner. Size comes from
            // the layout params below.
            button.setX(calc_left_percent);
            button.setY(calc_top_percent);

            LayoutParams params = new LayoutParams(calc_item_width, calc_item_height);

            button.setMinimumWidth(calc_item_width);
            button.setMinimumHeight(calc_item_height);

            // Goes through the addView override, which records the button in interactiveItemViews
            // for the auto-run and video-stop loops.
            this.addView(button, params);

            try {
                // View rotation is clockwise, so 360 − r turns the button r degrees the other way.
                // For example, 30 becomes 330. A null or zero rotation leaves the button upright.
                if (submittedInteractiveItem.getRotation() != null && submittedInteractiveItem.getRotation() != 0) {
                    button.setRotation(360 - submittedInteractiveItem.getRotation());
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "Could not set rotation (if any) on button", e);
            }

            // Only non-embedded buttons react to taps.
            if (sendActionToActivity == false) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchButtonAction(button);
                    }
                });
            } else {
                setEmbeddedFeature(button);
            }
        } catch (Exception e) {
            Crashlytics.log("Failed to add interactive item to page.");
            Crashlytics.logException(e);
            return;
        }
    }

    /**
     * Animates each button's background from its normal to its selected colour and back: one
     * repeat in REVERSE mode. With a highlight duration of 2, each leg takes 2000 ms, 4000 ms in
     * all. The delegate must be set, because the duration is read from its book info.
     */
    public void highlightHotspots() {
        for (IGButton button : hotSpots) {
            final ValueAnimator colorAnimation = ObjectAnimator.ofInt(button, "backgroundColor", button.normalColor, button.selectedColor);
            colorAnimation.setEvaluator(new ArgbEvaluator());
            colorAnimation.setRepeatCount(1);
            colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimation.setDuration(delegate.getBookInfo().highlightHotspotsDuration * 1000);
            colorAnimation.start();
        }
    }

    /**
     * Stops every playing embedded video on the page except the one passed in. Passing null stops
     * them all. The i-th stored item is paired with the i-th recorded view by index.
     */
    void stopVideoPlayback(VideoPlayerView activeVideoPlayer) {
        if (interactiveItems == null)
            return;

        for (int i = 0; i < interactiveItems.size(); i++) {
            InteractiveItem item = interactiveItems.get(i);
            if (item.isAutoStart() || item.isEmbedded()) {
                // An index with no recorded view is skipped.
                if (interactiveItemViews.size() > i) {
                    View v = interactiveItemViews.get(i).get();

                    if (v instanceof IGButton == false) continue;

                    IGButton b = (IGButton) v;
                    if (b.hasEmbeddedView()) {
                        if (b.getEmbeddedView() instanceof VideoPlayerView) {
                            VideoPlayerView vv = (VideoPlayerView) b.getEmbeddedView();
                            if (activeVideoPlayer != vv && vv.isPlaying()) {
                                vv.stopPlayback();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The context must be a FlipbookActivity, because it is cast here. Each overlay copies the
     * sender's position, size and rotation so it covers the button exactly. Size is set through
     * layout params after addView, once those params exist.
     */
    public void setEmbeddedFeature(IGButton sender) {
        FlipbookActivity activity = ((FlipbookActivity) getContext());
        String type = sender.getInteractiveItem().type;
        String target = sender.getInteractiveItem().target;
        String videoType = sender.getInteractiveItem().videoType;
        String poster = sender.getInteractiveItem().poster;
        String localPoster = sender.getInteractiveItem().localPoster;

        if (type.contentEquals("iem")) {
            ImageGalleryView galleryView = new ImageGalleryView(getContext());
            galleryView.setDescriptionHandler(new ImageGalleryView.ImageGalleryDescriptionHandler() {
                @Override
                public void openDescription(@NonNull String title, @NonNull String description) {
                    InteractiveItem item = new InteractiveItem();
                    item.setType("info");
                    item.setTitle(title);
                    item.setTextContent(description);
                    delegate.openInfoPanel(item);
                }
            });
            addView(galleryView);

            galleryView.setX(sender.getX());
            galleryView.setY(sender.getY());
            galleryView.getLayoutParams().width = sender.getLayoutParams().width;
            galleryView.getLayoutParams().height = sender.getLayoutParams().height;
            galleryView.setRotation(sender.getRotation());

            galleryView.setSlideshowEnabled(sender.interactiveItem.galleryIsSlidshow);
            galleryView.setSlideshowDuration(sender.interactiveItem.galleryDuration);
            // The gallery is loaded from the book's files URL, and a slideshow starts at once if
            // enabled.
            galleryView.setUp(delegate.getBookInfo().getFlipbookFilesUrl(), sender.getInteractiveItem().getGalleryItems(), true);

            if (galleryView.isSlideShow())
                galleryView.startSlideShow();
        } else if (type.contentEquals("vemp") || type.contentEquals("vema")) {
            try {
                Context context = getContext();
                // The delegate is used as the player's context only if it is both a Context and a
                // VideoPlayerDelegate. Otherwise the grid's own context is used and a warning is
                // logged.
                if (delegate instanceof VideoPlayerView.VideoPlayerDelegate && delegate instanceof Context)
                    context = (Context) delegate;
                else
                    Log.w(TAG, "Video Context is not instance of Video Player Delegate");

                final VideoPlayerView vv = VideoPlayerView.videoPlayerViewWithoutAutoSizing(context);
                VideoPlayerView.VideoType videoQuery = VideoPlayerView.VideoType.FILE;
                String localDirectory = activity.getBookInfo().getLocalFilesDirectory();
                String flipbookFilesUrl = activity.getBookInfo().getFlipbookFilesUrl();
                if (null != playingVideos)
                    playingVideos.add(vv);

                String uri = null;
                // With no video type, or "relative", the remote files URL prefix in the target is
                // swapped for the local directory plus "files/". For example, F + "media/a.mp4"
                // becomes L + "files/media/a.mp4". YouTube and Vimeo keep a null uri. Any other
                // type keeps FILE, with the target itself as the uri.
                if (null == videoType || videoType.equalsIgnoreCase("relative")) {
                    videoQuery = VideoPlayerView.VideoType.FILE;
                    uri = target.replace(flipbookFilesUrl, localDirectory + "files/");
                } else if (videoType.equalsIgnoreCase("youtube"))
                    videoQuery = VideoPlayerView.VideoType.YOUTUBE;
                else if (videoType.equalsIgnoreCase("vimeo"))
                    videoQuery = VideoPlayerView.VideoType.VIMEO;
                else
                    uri = target;

                // The player gets both the original target and the mapped uri.
                vv.configure(target, uri, videoQuery, context);
                vv.configurePosterImage(poster, localPoster);
                this.addView(vv);

                vv.setX(sender.getX());
                vv.setY(sender.getY());
                vv.getLayoutParams().width = sender.getLayoutParams().width;
                vv.getLayoutParams().height = sender.getLayoutParams().height;
                vv.setRotation(sender.getRotation());
                vv.setBackgroundColor(Color.BLACK);
                // Linking the player to its button is what lets runAutoRuns and stopVideoPlayback
                // find it.
                sender.setEmbeddedView(vv);
            } catch (NoClassDefFoundError e) {
                // If the video classes cannot be loaded, the error is logged and the button is
                // left with no embedded view.
                Log.e(TAG, "Could not embedded video", e);
            }
        } else if (type.contentEquals("aem")) {
            // These keys are read by AnimationView.setUp.
            Bundle querystring = new Bundle();
            querystring.putString("Target", target);
            querystring.putString("Poster", poster);
            querystring.putBoolean("TDI_EMBEDDED", true);

            AnimationView av = new AnimationView(getContext());
            this.addView(av);

            av.setX(sender.getX());
            av.setY(sender.getY());
            av.getLayoutParams().width = sender.getLayoutParams().width;
            av.getLayoutParams().height = sender.getLayoutParams().height;
            av.setRotation(sender.getRotation());

            // The animation is set up only when the context can supply book info. Otherwise the
            // view is added but not configured.
            if (getContext() instanceof BookInfoProvider)
                av.setUp(querystring, ((BookInfoProvider) getContext()).getBookInfo());

            av.setBackgroundColor(Color.TRANSPARENT);
            sender.setEmbeddedView(av);
        }
    }

    /**
     * Returns the button bitmap for an item type from files under the book's local
     * "files/assets/buttons/" folder. A type that is not listed, or a file that fails to decode,
     * yields a blank 1×1 bitmap. That bitmap is cached as well, so each type is decoded at most
     * once per process and all its buttons share one bitmap.
     */
    private Bitmap getButtonImage(String imageType) {
        if (cachedButtons == null)
            cachedButtons = new HashMap<>();

        Bitmap ret = cachedButtons.get(imageType);
        if (ret != null) return ret;

        // The context must be a FlipbookActivity, because the local files directory is read from
        // it.
        String path = ((FlipbookActivity) getContext()).getBookInfo().getLocalFilesDirectory();
        path = path + "files/assets/buttons/";

        switch (imageType) {
            case "com":
                ret = BitmapFactory.decodeFile(path + "ct.png");
                break;
            case "gtp":
                ret = BitmapFactory.decodeFile(path + "jt.png");
                break;
            case "ani":
                ret = BitmapFactory.decodeFile(path + "an.png");
                break;
            case "pho":
                ret = BitmapFactory.decodeFile(path + "ph.png");
                break;
            case "pal":
                ret = BitmapFactory.decodeFile(path + "ao.png");
                break;
            case "em":
                ret = BitmapFactory.decodeFile(path + "el.png");
                break;
            case "wpg":
                ret = BitmapFactory.decodeFile(path + "wpg.png");
                break;
            case "fwp":
                ret = BitmapFactory.decodeFile(path + "fwp.png");
                break;
            case "img":
                ret = BitmapFactory.decodeFile(path + "ig.png");
                break;
            case "pvl":
                ret = BitmapFactory.decodeFile(path + "vo.png");
                break;
            case "info":
                ret = BitmapFactory.decodeFile(path + "in.png");
                break;
            case "wl":
                ret = BitmapFactory.decodeFile(path + "wk.png");
                break;
            case "rss":
                ret = BitmapFactory.decodeFile(path + "prss.png");
                break;
            case "yout":
                ret = BitmapFactory.decodeFile(path + "pyou.png");
                break;
            case "twit":
                ret = BitmapFactory.decodeFile(path + "ptwi.png");
                break;
            case "email":
                ret = BitmapFactory.decodeFile(path + "pem.png");
                break;
            case "fbook":
                ret = BitmapFactory.decodeFile(path + "pfb.png");
                break;
            case "google":
                ret = BitmapFactory.decodeFile(path + "pgo.png");
                break;
            case "article":
                ret = BitmapFactory.decodeFile(path + "part.png");
                break;
            case "flickr":
                ret = BitmapFactory.decodeFile(path + "pflick.png");
                break;
            case "tmblr":
                ret = BitmapFactory.decodeFile(path + "ptblr.png");
                break;
            case "vimeo":
                ret = BitmapFactory.decodeFile(path + "pvim.png");
                break;
            case "slide":
                ret = BitmapFactory.decodeFile(path + "pslide.png");
                break;
            case "write":
                ret = BitmapFactory.decodeFile(path + "pwrt.png");
                break;
            default:
                break;
        }
        if (ret == null) {
            ret = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        cachedButtons.put(imageType, ret);
        return ret;
    }

    /**
     * Runs the action for a tapped or auto-started button, chosen by its type. A hotspot uses its
     * hotspot type instead. Most branches call the delegate, so it must be set. Some types are
     * compared exactly and others ignoring case. A type matching no branch does nothing.
     */
    public void launchButtonAction(IGButton sender) {
        InteractiveItem item = sender.getInteractiveItem();
        String type = item.getType();
        Crashlytics.log("Launching button: " + type);
        String target = item.target;
        String localTarget = item.localTarget;

        if (type.contentEquals("hot")) {
            sender.setHotSpot(true);
            type = item.getHotspotType();
        }

        // The audio panel opens only when none is already open. The last flag is true only for
        // "aud".
        if (type.equalsIgnoreCase("pal") || type.equalsIgnoreCase("aos") || type.contentEquals("aud")) {
            if (!delegate.isAudioPopUpOpen())
                delegate.openAudioPanel(localTarget, target, sender.sourcePage, sender.hidesAudioControls, type.contentEquals("aud"));
        } else if (type.contentEquals("del")) {
            delegate.startPageTurnDelayTimer(sender.pageTurnDelayDuration, sender.sourcePage);
        } else if (type.equalsIgnoreCase("em")) {
            // Sends an email with the target as the only recipient, through a chooser. The
            // new-task flag lets the intent start from a non-activity context.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{target});
            getContext().startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
        } else if (type.equalsIgnoreCase("vemp")) {
            // Embedded videos are driven by their own player view
        } else if (type.equalsIgnoreCase("pvl") || type.equalsIgnoreCase("vos"))
            delegate.openVideoPanel(sender.interactiveItem);
        else if (type.equalsIgnoreCase("wl")) {
            // The context must implement WebLinkHandler. Otherwise, or if opening fails, the error
            // is only logged.
            try {
                if (getContext() instanceof WebLinkHandler == false)
                    throw new RuntimeException("interactive grid context should be an activity implementing WebLinkHandler");

                WebLinkHandler weblinkHandler = ((WebLinkHandler) getContext());
                weblinkHandler.openUrl(target);
            } catch (Exception e) {
                Log.e(TAG, "Could not open url for web button", e);
            }
        } else if (type.equalsIgnoreCase("info"))
            delegate.openInfoPanel(sender.interactiveItem);
        else if (type.equalsIgnoreCase("wpg") || type.contentEquals("fwp")) {
            delegate.openWebPanel(sender.getInteractiveItem().target);
        } else if (type.equalsIgnoreCase("img"))
            delegate.openImageGallery(sender.interactiveItem);
        else if (type.equalsIgnoreCase("ani"))
            delegate.openAnimationPanelWithUrl(target);
        else if (type.equalsIgnoreCase("pho")) {
            // When the phone resource flag is true, the dialer opens with the number, but only if
            // some app can handle the intent. Otherwise a dialog shows the number with an OK
            // button that closes it.
            Resources res = getResources();
            if (res.getBoolean(R.bool.phone)) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", target, null));
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(intent);
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage("Phone Number: " + target).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else if (type.equalsIgnoreCase("gtp")) {
            // Navigation runs 100 ms later on the main thread, after the current click handling
            // has returned.
            Handler mHandler = new Handler(getContext().getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delegate.goToPage(target);
                }
            }, 100);
        } else if (type.equalsIgnoreCase("com")) {
            delegate.openCommentDialogWith(sender.getInteractiveItem().getTarget());
        } else if (type.contentEquals("adv")) {
            delegate.openAdPanel(sender.interactiveItem);
        } else if (BookInfo.isHubType(type)) {
            // Hub types open their section in a popup unless the direct route below applies.
            String sectionId = item.getHubSectionId();
            if (getContext() instanceof BookInfoProvider) {
                BookInfo bookInfo = ((BookInfoProvider) getContext()).getBookInfo();
                if (bookInfo != null && bookInfo.isHubLoaded()) {
                    HubsLiteController hubController = bookInfo.getHubController();
                    HubsLiteCategory category = hubController.getCategoryWithId(sectionId);

                    // A section with a single article is opened directly in a custom tab
                    if (category.getArticles() != null && category.getArticles().length == 1) {
                        HubsLiteArticle article = category.getArticle(0);

                        // Example: a hubs URL of X + "/api/" with hub 7, section 3 and article 42
                        // becomes X + "/7/section/3/article/42?partial=true".
                        String hubUrl = hubController.getHubsUrl().replace("/api/", "/");
                        hubUrl += hubController.getHubId() + "/";
                        hubUrl += "section/" + category.getCategoryId() + "/";
                        hubUrl += "article/" + article.article_id + "?partial=true";

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        CustomTabsIntent customTabsIntent = builder.build();

                        int color = bookInfo.getFeaturePanelBackgroundColor();
                        builder.setToolbarColor(color);
                        customTabsIntent.launchUrl(getContext(), Uri.parse(hubUrl));
                        // Returning here skips the popup fallback.
                        return;
                    }
                }
            }
            // Reached when the hub is not loaded, the context gives no book info, or the section
            // does not hold exactly one article.
            delegate.openInteractivePopUpDialogFragment(item);
        }
    }
}
