/*
 * Shows one flipbook page inside a page recycler. A plain page uses two Picasso-loaded image
 * views, with a larger image swapped in when zoomed past 1.3; a page with tiling enabled uses a
 * single tiled giant image instead. configureWithItems binds a page, builds the child views on the
 * first call, loads the right image and lays out the page's interactive items on an interactive
 * grid, loading them first when the page supplies them dynamically. updateFrame works out the page
 * rectangle from the book's original page size and the recycler's size, and setFrame moves every
 * child to that rectangle. Zoom, pan and idle callbacks from the recycler drive image swapping,
 * tile updates and auto-start items.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.PageObserver;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;
import com.evrelio.nativeapp.tdiflipbook.views.pageTiler.TDIGSIVImage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageCell extends RelativeLayout implements PageObserver {

    private static String TAG = "PageCell";

    private ImageView smallImageView;
    private ImageView bigImageView;
    private ProgressBar spinner;
    private PageInteractiveGrid interactiveGrid;
    private PageFrame frame;
    private Page page;
    private float max_scale;
    private int largepageW;
    private int largepageH;
    private String currentImagePath;
    /**
     * True while the large image is the requested one; configureWithItems reads it to keep the
     * same zoom mode when a new page is bound.
     */
    private boolean showingLargeImage;
    private float currentScaledLevel;
    private boolean zoomInProgress;
    /**
     * Starts at -1, so the first page bound counts as a change and its interactive items get laid
     * out.
     */
    private int lastPageNumber;
    private boolean completedInit;
    /**
     * gsivEnabled is set by configureGSIV before the views exist. gsiv records which set of views
     * completeInit actually built, and every later method branches on gsiv.
     */
    private boolean gsivEnabled = false;
    private boolean gsiv;
    private int position;
    private int viewHeight;
    private int viewWidth;
    private TDIGSIVImage giantImage;
    private String remoteTileDir;
    private JSONArray layerDescription;
    public Integer baseColumns;
    private float columnScale;
    private Integer layers;
    private Integer baseWidth;
    private Integer tileWidth;
    private String localFilesDir;

    public PageCell(Context context) {
        super(context);
        initCommon(context);
    }

    public PageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public PageCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon(context);
    }

    /**
     * Stores the tiling settings that completeInit passes to the giant image. It has to run before
     * completeInit, because the choice of views is fixed once completedInit is true. A JSON error
     * leaves baseColumns unset and is only printed.
     */
    private void configureGSIV(String remoteTileDir, JSONArray layerDescription, float columnScale, Integer layers,int baseWidth, int tileWidth, String localFilesDir) {
        this.gsivEnabled = true;
        this.tileWidth = tileWidth;
        this.remoteTileDir = remoteTileDir;
        this.layerDescription = layerDescription;
        this.columnScale = columnScale;
        this.layers = layers;
        this.baseWidth = baseWidth;
        this.localFilesDir = localFilesDir;

        try {
            JSONObject base = layerDescription.getJSONObject(0);
            this.baseColumns = Integer.parseInt(base.getString("rows"));
            this.baseColumns = Integer.parseInt(base.getString("columns"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLastPageNumber() {
        return lastPageNumber;
    }

    /**
     * Sets only the starting state and creates the hidden spinner. Child views are built later by
     * completeInit, because the choice between plain images and tiles depends on the first page
     * bound.
     */
    private void initCommon(Context context) {
        completedInit = false;
        currentScaledLevel = 1.0f;
        currentImagePath = "empty";
        showingLargeImage = false;
        zoomInProgress = false;
        lastPageNumber = -1;

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);

    }

    /**
     * Runs once per cell. Children are added in drawing order: the image view or views first, then
     * the interactive grid above them, then the spinner on top. All of them get full-size params
     * that setFrame later resizes.
     */
    private void completeInit(Context context) {
        completedInit = true;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (!gsivEnabled) {
            gsiv = false;
            try {
                smallImageView = new ImageView(context);
                smallImageView.setBackgroundColor(Color.WHITE);
                smallImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                bigImageView = new ImageView(context);
                bigImageView.setBackgroundColor(Color.TRANSPARENT);
                bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            catch (NullPointerException necontext) {
                Log.e(TAG, "Fresco failed to initialise due to a null pointer error.");
                necontext.printStackTrace();
            }

            addView(smallImageView, params);
            addView(bigImageView, params);

            this.interactiveGrid = new PageInteractiveGrid(context);
            addView(this.interactiveGrid, params);

            RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // In plain mode the spinner is 80 density-independent pixels square and centred; in
            // tiled mode it gets the full-size params instead.
            spinnerParams.width = Math.round(FlipbookUtils.densityPixelsToPixels(context, 80));
            spinnerParams.height = Math.round(FlipbookUtils.densityPixelsToPixels(context, 80));
            addView(spinner, spinnerParams);
        } else {
            gsiv = true;
            this.giantImage = new TDIGSIVImage(context,1, this.remoteTileDir, this.layers, this.columnScale, this.layerDescription, this.baseWidth, this.tileWidth, this.localFilesDir);
            this.giantImage.setBackgroundColor(Color.WHITE);
            this.addView(this.giantImage, params);
            this.interactiveGrid = new PageInteractiveGrid(context);
            addView(this.interactiveGrid, params);
            addView(this.spinner, params);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        updateFrame();
    }

    /**
     * The parent is cast to FlipbookPageRecycler without a check. Page geometry comes only from a
     * context that is a FlipbookDataProvider. When it is, the original page size is recorded and
     * the max scale refreshed.
     */
    public void updateFrame() {

        PageFrame newFrame = null;

        FlipbookPageRecycler pageRecycler = (FlipbookPageRecycler)getParent();

        if (getContext() instanceof FlipbookDataProvider) {

            FlipbookDataProvider provider = (FlipbookDataProvider) getContext();
            BookInfo info = provider.getBookInfo();

            setLargepageW(info.getOrgPageWidth());
            setLargepageH(info.getOrgPageHeight());

            boolean isOnRight = pageRecycler.isPageOnRight(this.position);

            newFrame = rectForImage(isOnRight, info);

            // In a left-to-right book shown as a two-page spread, the first page is pushed right.
            // With centred covers it moves by half its width, e.g. a 400-wide frame at x 0 goes to
            // x 200; otherwise it moves by its full width, to x 400.
            if (position == 0 && !info.isRightToLeft()) {
                if (provider.numberOfPagesToDisplay(this.getParent()) == 2) {
                    if (info.centerCovers) { newFrame.x += (newFrame.width / 2);}
                    else { newFrame.x += newFrame.width;}
                }
            } else {
                // In a two-page spread with centred covers, the last page of a book with an even
                // page count moves right by half its width. Any other page on the right is pinned
                // to x 0.
                if (info.getNumPages() % 2 == 0 && provider.numberOfPagesToDisplay(this.getParent()) == 2 && info.centerCovers && position == info.getNumPages() - 1) {
                    newFrame.x += newFrame.width / 2;
                } else if (provider.numberOfPagesToDisplay(this.getParent()) == 2 && info.centerCovers && position == info.getNumPages() - 1 && info.getNumPages() % 2 == 0){
                    newFrame.x += newFrame.width / 2;
                } else {
                    newFrame.x = isOnRight ? 0 : newFrame.x;
                }
            }

            this.max_scale = ((FlipbookDataProvider) getContext()).maxScale();
        }
        setFrame(newFrame);
    }

    /**
     * Called when scrolling stops: it lays out the items and starts the auto-start ones. page must
     * already be bound by configureWithItems, because it is read without a null check.
     */
    public void pagerBecameIdle() {

        Log.i(TAG, "Pager scrolling ended, informing interactive items so that auto play items may start");
        if (interactiveGrid != null) {
            final Handler handler = new Handler(getContext().getMainLooper());
            // Static items are laid out at once and auto start items launched. Dynamic items are
            // only laid out and launched if already loaded, and are posted to the main thread.
            if (!this.page.usesDynamicInteractiveItems()) {
                Log.i(TAG, "Setting Static int items");
                interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(),page.getOrgPageWidth(),page.getOrgPageHeight(),page.getPageNumber());
                interactiveGrid.launchAutoStartItems();
            }
            else if (page.getInteractiveItems().size() > 0) {
                Log.i(TAG, "Setting Cached int items");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
                        interactiveGrid.launchAutoStartItems();
                    }
                });
            }
            else  {
                Log.i(TAG, "Requires items to load");
            }
        }

    }

    /**
     * Binds a recycled cell to a page. Observers on the previous page are removed first so that
     * page no longer calls back into this cell. frame is cleared so the next setFrame cannot treat
     * a frame from an earlier page as unchanged.
     */
    public void configureWithItems(@NonNull Page pageInfo, @NonNull final BookInfo info) {
        Log.i(TAG, "page configuring for page numbered " + pageInfo.pageNumber);

        if (this.page != null) {
            this.page.removePageObservers();
        }

        if (pageInfo.getPageNumber() > 3) {
            Log.d(TAG, "");
        }

        frame = null;

        this.page = pageInfo;

        this.page.setPageObserver(this);

        // Child views are built only on the first bind, so the tiled or plain mode chosen for the
        // first page stays for the life of this cell.
        if (!completedInit) {
            if (pageInfo.gsivEnabled) {
                this.configureGSIV(pageInfo.remoteTileDir, pageInfo.layerDescription, pageInfo.columnScale, pageInfo.layers, pageInfo.baseWidth, pageInfo.tileWidth, pageInfo.localFilesDir);
            }
            completeInit(getContext());
        }

        // Keeps the current zoom mode: a cell that was showing a large image loads the new page's
        // large image.
        if (gsiv) { giantImage.updatePageIndex(pageInfo.pageNumber); }
        else if (showingLargeImage) { setLargeImage(); }
        else { setSmallImage(); }

        // Items are laid out again and the zoom reset to 1 only when the page number changes;
        // binding the same page again keeps the grid as it is.
        if (pageInfo.pageNumber != lastPageNumber) {
            this.interactiveGrid.clearItems();
            lastPageNumber = pageInfo.pageNumber;
            currentScaledLevel = 1.0f;
            final Handler handler = new Handler(getContext().getMainLooper());
            // Fetches dynamic items that are not loaded yet. On success they are laid out only if
            // this cell still shows that page, because a recycled cell may have moved on by then.
            // On failure, whatever items the page holds are laid out on the main thread.
            if (pageInfo.usesDynamicInteractiveItems() && !pageInfo.interativeItemsReady()) {
                pageInfo.loadInteractiveItemsWithCallBack(new Page.InterativeItemsCallback() {
                    @Override
                    public void success(ArrayList<InteractiveItem> interactiveItems, Page pageInfo) {
                        if (pageInfo.pageNumber == page.pageNumber) {
                            interactiveGrid.setLayoutInteractiveItems(interactiveItems, pageInfo.getOrgPageWidth(), pageInfo.getOrgPageHeight(), pageInfo.getPageNumber());
                        } else {
                            Log.e(TAG, "Tried setting interactive items but the page number has changed from " + pageInfo.pageNumber + " to " + page.pageNumber);
                        }
                    }

                    @Override
                    public void failed(final Page pageInfo) {
                        if (pageInfo.pageNumber == page.pageNumber) {
                            Runnable showItems = new Runnable() {
                                @Override
                                public void run() {
                                    interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
                                }
                            };
                            handler.post(showItems);
                        }
                    }
                }, info);
            }
            // Items the page already holds are posted to the main thread, so their layout runs
            // after this bind returns.
            if (this.page.getInteractiveItems().size() > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
                    }
                });
            }
        } else {
            Log.i(TAG, "Not setting page info pageNumber:" + pageInfo.pageNumber + ", lastpage: " + lastPageNumber);
        }

        if (frame != null)
        {
            setFrame(frame);
            if (gsiv && giantImage != null) {
                giantImage.zoomChanged(currentScaledLevel, this);
            }
        }

    }

    /**
     * Only the tiled image reacts to panning; plain image views move with the recycler.
     */
    public void pan() {
        if (gsiv) {
            giantImage.positionChanged();
        }
    }
    /**
     * On plain pages a scale above 1.3, e.g. 1.5, swaps in the large image, and 1.3 or below, e.g.
     * 1.2, goes back to the small one. Tiled pages pass the scale to the giant image instead.
     */
    public void didZoom(float scale) {
        currentScaledLevel = scale;
        if (gsiv)   {
            Log.d(TAG, "Given Zoom Level: " + scale);
            giantImage.zoomChanged(scale, this);
        } else {
            if (currentScaledLevel > 1.3) {
                this.setLargeImage();
            } else {
                this.setSmallImage();
            }
        }
    }

    public void zoomingBegan(float scale) {
        zoomInProgress = true;
        currentScaledLevel = scale;
        if (gsiv) {
            giantImage.zoomingBegan();
        }
    }

    /**
     * The end of a gesture only ever drops back to the small image; switching up to the large
     * image is left to didZoom. The tiled image gets zoomChanged and then zoomingEnded, in that
     * order.
     */
    public void zoomingEnded(float scale) {
        zoomInProgress = false;
        currentScaledLevel = scale;
        if (currentScaledLevel <= 1.3)
            this.setSmallImage();
        if (gsiv) { Log.d(TAG, "Given Zoom Level: " + scale); giantImage.zoomChanged(scale, this); }
        if (gsiv) {
            giantImage.zoomingEnded(scale, this);
        }
    }

    public int getPosition() { return position; }

    public void setPosition(int position) { this.position = position; }

    /**
     * Unlike the other zoom callbacks, this leaves currentScaledLevel unchanged.
     */
    public void zoomingCanceled(float scale) {
        zoomInProgress = false;
        if (scale <= 1.3)
            this.setSmallImage();
    }

    /**
     * Does nothing but reapply the grid's layout params when the frame has the same position and
     * size as the current one. Otherwise it stores the frame and, once a page is bound, moves and
     * resizes the image view or views and the interactive grid to match. It then requests a layout
     * either way.
     */
    public void setFrame(PageFrame inFrame) {

        if (frame != null && frame.isEqualTo(inFrame)) {

            interactiveGrid.setLayoutParams(interactiveGrid.getLayoutParams());

            Log.e(TAG, "Frame is the same, so there's no point in setting it. Page:" + page.pageNumber + ", Frame: " + inFrame.toString());

            return;
        }

        this.frame = inFrame;

        if (page != null) {
            if (gsiv) {
                this.giantImage.setX(inFrame.x);
                this.giantImage.setY(inFrame.y);
                RelativeLayout.LayoutParams params = (LayoutParams) this.giantImage.getLayoutParams();
                params.width = Math.round(inFrame.width);
                params.height = Math.round(inFrame.height);
                this.giantImage.setLayoutParams(params);
            }
            else {
                smallImageView.setX(inFrame.x);
                smallImageView.setY(inFrame.y);
                smallImageView.getLayoutParams().height = Math.round(inFrame.height);
                smallImageView.getLayoutParams().width = Math.round(inFrame.width);
                bigImageView.setX(inFrame.x);
                bigImageView.setY(inFrame.y);
                bigImageView.getLayoutParams().height = Math.round(inFrame.height);
                bigImageView.getLayoutParams().width = Math.round(inFrame.width);
            }
            // The grid's old size is saved so its onSizeChanged can be called directly with the
            // old and new sizes, giving it the new dimensions before the next layout pass.
            int prevHeight = this.interactiveGrid.viewHeight;
            int prevWidth = this.interactiveGrid.viewWidth;
            this.interactiveGrid.setX(inFrame.x);
            this.interactiveGrid.setY(inFrame.y);
            this.interactiveGrid.viewHeight = Math.round(inFrame.height);
            this.interactiveGrid.viewWidth = Math.round(inFrame.width);
            this.interactiveGrid.getLayoutParams().height = Math.round(inFrame.height);
            this.interactiveGrid.getLayoutParams().width = Math.round(inFrame.width);

            this.interactiveGrid.onSizeChanged(this.interactiveGrid.viewWidth, this.interactiveGrid.viewHeight, prevWidth, prevHeight);

            // Setting the same params object again makes each view pick up the width and height
            // changed above.
            if (gsiv) {
                this.giantImage.setLayoutParams(this.giantImage.getLayoutParams());
            }
            else {
                smallImageView.setLayoutParams(smallImageView.getLayoutParams());
                bigImageView.setLayoutParams(bigImageView.getLayoutParams());
            }

            this.interactiveGrid.setLayoutParams(this.interactiveGrid.getLayoutParams());
            this.spinner.setLayoutParams(spinner.getLayoutParams());
        }
        Log.v(TAG, "Requesting layout");
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recomputes the frame once attached, because the calculation needs the recycler parent.
        updateFrame();
    }

    /**
     * Loads only when the small image path differs, ignoring case, from the last path requested.
     * The local file is used when it exists; otherwise the remote URL is fetched with the spinner
     * showing. On success the large view is hidden and emptied so the small image shows through.
     */
    public void setSmallImage() {
        if (!gsiv) {
            smallImageView.setVisibility(View.VISIBLE);
            String newImagePath = page.getSmallImagePath();
            showingLargeImage = false;
            if (currentImagePath == null || !newImagePath.equalsIgnoreCase(currentImagePath)) {
                currentImagePath = newImagePath;
                Uri uri;
                File imageFile = new File(currentImagePath);
                if (imageFile.exists()) {
                    String path = "file://" + currentImagePath;
                    uri = Uri.parse(path);
                } else {
                    spinner.setVisibility(View.VISIBLE);
                    uri = Uri.parse(page.getRemoteSmallImagePath());
                }
                Callback picassoCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        bigImageView.setVisibility(GONE);
                        bigImageView.setImageURI(null);
                        spinner.setVisibility(GONE);
                    }

                    @Override
                    public void onError() {
                        spinner.setVisibility(GONE);
                    }
                };
                Picasso.with(getContext()).load(uri.toString()).noFade().into(smallImageView, picassoCallback);
            }
        }
        return;
    }
    /**
     * Returns true when a load was started, and always for tiled pages. A repeat call for the same
     * path while already showing large returns false. The small image stays visible under the
     * large one until that loads, and is shown again if the load fails.
     */
    public boolean setLargeImage() {
        if (gsiv) { return true; }

        boolean updatedImage = false;
        String newImagePath = page.getLargeImagePath();

        if (!newImagePath.equalsIgnoreCase(currentImagePath) || !showingLargeImage) {
            currentImagePath = newImagePath;

            showingLargeImage = true;

            currentImagePath = newImagePath;

            Uri uri;

            File imageFile = new File(currentImagePath);

            if (imageFile.exists()) {
                String path = "file://" + currentImagePath;
                uri = Uri.parse(path);
            } else {
                uri = Uri.parse(this.page.getRemoteLargeImagePath());
            }

            bigImageView.setVisibility(View.VISIBLE);

            Callback picassoCallback = new Callback() {

                @Override
                public void onSuccess() {
                    smallImageView.setVisibility(GONE);
                }

                @Override
                public void onError() {
                    bigImageView.setVisibility(GONE);
                    smallImageView.setVisibility(VISIBLE);
                }
            };
            Picasso.with(getContext()).load(uri.toString()).noFade().into(bigImageView, picassoCallback);

            updatedImage = true;
        }
        return updatedImage;
    }

    public void clearImage() {
        smallImageView.setImageURI(null);
        bigImageView.setImageURI(null);
    }

    public void setLargepageW(int largepageW) {
        this.largepageW = largepageW;
    }

    public void setLargepageH(int largepageH) {
        this.largepageH = largepageH;
    }

    /**
     * Fits the book's original page size into one page slot of the recycler, keeping the aspect
     * ratio. pageScale is always the first scale tried, even when the fit falls back to the other
     * side, and ratio stays 0 unless a fallback ran.
     */
    private PageFrame rectForImage(boolean isOnRight, BookInfo info) {

        PageFrame newFrame;

        FlipbookPageRecycler pageRecycler = (FlipbookPageRecycler)getParent();

        float pageWidth = pageRecycler.pixelWidthOfPage();
        float pageHeight = pageRecycler.getViewHeight();

        float orgPageWidth = info.getOrgPageWidth();
        float orgPageHeight = info.getOrgPageHeight();

        boolean showTwoPages = pageRecycler.shouldCenterPages();

        // Portrait: fit to the slot height first, and if that is too wide, fit to the width. E.g.
        // 600x800 in a 500x1000 slot: scale 1.25 gives width 750 > 500, so ratio 1.333 gives
        // height 666.7 at width 500; the added pixel makes it 667.7, and offsety is (1000 - 667.7)
        // / 2 = 166.2.
        if (orgPageHeight > orgPageWidth)
        {

            float pageScale = pageHeight / orgPageHeight;

            float normOrgWidth = orgPageWidth * pageScale;

            float normOrgHeight = pageHeight;
            float ratio = 0;
            if (normOrgWidth > pageWidth)
            {
                ratio = orgPageHeight / orgPageWidth;
                normOrgHeight = pageWidth * ratio;
                normOrgWidth = pageWidth;
            }

            normOrgHeight +=  1;

            float offsety = (pageHeight - normOrgHeight) / 2;
            // Horizontal slack is halved when pages are centred; otherwise all of it goes before
            // the page. A page on the right is pinned to x 0.
            float offsetx = (pageWidth - normOrgWidth) / (showTwoPages ? 2 : 1);

            if (offsety < 0) { offsety = 0; }
            if (isOnRight) { offsetx = 0; }
            else { if (offsetx < 0) { offsetx = 0; } }

            newFrame = new PageFrame(offsetx, offsety, normOrgWidth, normOrgHeight, pageScale, ratio);
        // Landscape size pages...
        } else {

            // Landscape or square: fit to the slot width. If the height overflows, fit to the
            // height, and if the width then overflows, fit back to the width. E.g. 1000x600 in a
            // 500x400 slot: scale 0.5 gives height 300, which fits, so the frame is 500x300 with
            // offsety 50.
            float pageScale = pageWidth/ orgPageWidth;

            float normOrgHeight = orgPageHeight * pageScale;

            float ratio = 0.0f;
            float fullPageWidth = pageWidth;
            if (normOrgHeight > pageHeight) {
                ratio    = orgPageWidth / orgPageHeight;
                fullPageWidth = pageHeight * ratio;
                normOrgHeight = pageHeight;
            }
            if (fullPageWidth > pageWidth) {
                ratio = orgPageHeight / orgPageWidth;
                fullPageWidth = pageWidth;
                normOrgHeight = pageWidth * ratio;
            }

            float offsety = (pageHeight - normOrgHeight) / 2;
            float offsetx = (pageWidth - fullPageWidth) / (showTwoPages ? 2 : 1);

            if (offsetx < 0) { offsetx = 0; }
            if (offsety < 0) { offsety = 0; }

            Log.d("PAGE FRAME 2: ", "HEIGHT: " + normOrgHeight + " WIDTH: " + fullPageWidth + " SCALE: " + pageScale);

            newFrame = new PageFrame(isOnRight ? 0 : offsetx, offsety, fullPageWidth, normOrgHeight, pageScale, ratio);
        }

        return newFrame;

    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any video playing in the grid once the cell leaves the window.
        super.onDetachedFromWindow();

        try {
            if (interactiveGrid != null) {
                interactiveGrid.stopVideoPlayback(null);
            }
        }
        catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException while trying to stop videos for page: " + page.getPageNumber(), e);
        }
     }


    /**
     * Observer callback from the bound page: lays out all of its items again at the page's
     * original size.
     */
    @Override
    public void interactiveItemsChanged() {
        interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(),page.getOrgPageWidth(),page.getOrgPageHeight(),page.getPageNumber());
    }

    /**
     * Observer callback for a single item: lays out only that item.
     */
    @Override
    public void interactiveItemsChanged(InteractiveItem interactiveItem) {
        interactiveGrid.layoutInteractiveItem(interactiveItem,page.getOrgPageWidth(),page.getOrgPageHeight(),page.getPageNumber());
    }
}
