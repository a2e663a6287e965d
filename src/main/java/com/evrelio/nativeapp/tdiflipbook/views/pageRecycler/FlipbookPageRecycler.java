/*
 * A RecyclerView that pages through a book, one item per page, laid out by FlipbookLayoutManager
 * either horizontally or vertically and settled on a page by FlipbookSnapHelper. Its Context must
 * implement FlipbookRecyclerDelegate, which supplies orientation, direction, page counts, pages
 * per screen and BookInfo, and hears about scroll state, size changes, zoom and pages leaving
 * view. The view is also the data source its adapter reads on each bind (stored width, height,
 * zoom level and book info). ZoomLayoutInsert callbacks are fanned out to the visible PageCells.
 * initCommon sets up a default horizontal layout, and delegateReady then rebuilds it for the
 * delegate's real orientation and direction.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Arrays;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookPageViewHolder;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.ZoomEvent;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.ZoomLayoutInsert;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

public class FlipbookPageRecycler extends RecyclerView implements ZoomLayoutInsert.ZoomLayoutInsertEventHandler, RecyclerView.RecyclerListener, FlipbookPageRecyclerAdapter.FlipbookPageRecyclerAdapaterInterface, FlipbookSnapHelper.SnapHelperDelegate {

    ///////////////////////////////////////////////////////////////////////////
    // Enums
    ///////////////////////////////////////////////////////////////////////////

    enum FlipbookPageRecyclerSwipeDirection {
        /**
         * Set in onScrolled from the sign of dx and swapped when the layout is reversed; stays
         * null until the first scroll event.
         */
        LEFT,
        RIGHT
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final String TAG = "FlipbookPageRecycler";

    ///////////////////////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The adapter that will be set to populate our RecyclerView.
     */
    private FlipbookPageRecyclerAdapter adapter;

    /**
     * The snap helper to make sure we settle on a page properly
     */
    private FlipbookSnapHelper snapHelper;

    /**
     * Delegate which will be notified of pager movements
     */
    private FlipbookRecyclerDelegate delegate;

    /**
     * Flag that will track which direction the user swiped on the pager
     */
    private FlipbookPageRecyclerSwipeDirection swipeDirection;

    /**
     * The Layout Manager that will be used by the RecyclerView to tell it how to layout items
     */
    private FlipbookLayoutManager manager;

    /**
     * An array of cells that are currently being zoomed
     */
    private PageCell[] cellsForZooming;

    /**
     * The width of this view used for zooming
     */
    private int viewWidth;

    /**
     * The height of this view used for zooming
     */
    private int viewHeight;

    /**
     * The scroll state of our old scroll
     */
    private int oldScrollState;

    /**
     * The current zoom level
     */
    private float currentZoomLevel;

    /**
     * The page requested while a layout pass was running; cleared when layout finishes.
     */
    private int pageWaiting = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public FlipbookPageRecycler(Context context) {
        // Every constructor runs initCommon after the super constructor, so the delegate check and
        // initial setup happen however the view is created.
        super(context);
        initCommon(context);
    }

    public FlipbookPageRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public FlipbookPageRecycler(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCommon(context);
    }

    /**
     * Passes the flag straight to the current FlipbookLayoutManager, so setLayoutManager must
     * already have stored one; zoomingLevelChanged enables scrolling only at zoom level 1.0.
     */
    private void setScrollingEnabled(boolean isEnabled) {
        if (isEnabled) {
            this.manager.setScrollingEnabled(isEnabled);
        }
        else {
            this.manager.setScrollingEnabled(isEnabled);
        }
    }

    /**
     * The flipped argument comes from delegate.rightToLeft(). When it is true, the whole view is
     * mirrored with scaleX -1 and the adapter mirrors every bound page as well, so each page's own
     * content is mirrored a second time and shows the right way round.
     */
    private void setVertical(boolean flipped) {
        if (this.delegate != null && isInEditMode() == false) {
            if (flipped) {
                this.setScaleX(-1);
            }
            boolean isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Two pages share the screen only in landscape and only when the delegate asks for 2;
            // in portrait a vertical layout always shows one page.
            boolean isTwoPagesDisplayed = isLandscape && this.delegate.numberOfPagesToDisplay(this) == 2;
            this.setLayoutManager(new FlipbookLayoutManager(this.getContext(), isTwoPagesDisplayed, LinearLayoutManager.VERTICAL, false));
            // A new layout manager needs a new snap helper attached to this view.
            setSnapHelper();
            if (this.adapter != null) {
                if (flipped) {
                    this.adapter.setFlipPages(true);
                }
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike setVertical, the dual-page choice ignores device orientation, and right-to-left
     * reading is done with a reversed layout rather than mirroring.
     */
    private void setHorizontal(boolean rightToLeft) {
        if (this.delegate != null && isInEditMode() == false) {
            boolean dualPageView = this.delegate.numberOfPagesToDisplay(this) == 2;
            this.setLayoutManager(new FlipbookLayoutManager(this.getContext(), dualPageView, LinearLayoutManager.HORIZONTAL, rightToLeft));
            setSnapHelper();
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    private void setSnapHelper() {
        // The old fling listener is cleared first because SnapHelper.attachToRecyclerView throws
        // IllegalStateException when the RecyclerView already has an OnFlingListener.
        this.snapHelper = null;
        this.setOnFlingListener(null);
        FlipbookSnapHelper newSnapHelper = new FlipbookSnapHelper();
        newSnapHelper.attachToRecyclerView(this);
        this.snapHelper = newSnapHelper;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recycler Configuration
    ///////////////////////////////////////////////////////////////////////////

    public void delegateReady(FlipbookRecyclerDelegate delegate) {
        // Replaces the delegate taken from the Context, reports a size change, and rebuilds the
        // layout manager and snap helper for the delegate's orientation and direction. The
        // delegate argument must not be null.
        this.delegate = delegate;
        this.delegate.pagerSizeChanged("Delegate ready");
        if (this.delegate.verticalScrolling()) {
            this.setVertical(delegate.rightToLeft());
        }
        else {
            this.setHorizontal(delegate.rightToLeft());
        }
    }

    private void initCommon(Context context) {
        // Skipped in edit mode, so layout previews need no delegate; at runtime the view throws
        // unless its Context implements FlipbookRecyclerDelegate.
        if (this.isInEditMode() == false) {
            if (context instanceof FlipbookRecyclerDelegate == false) {
                throw new RuntimeException("FlipbookPageRecycler context:" + context.getClass().getSimpleName() + " should implement FlipbookRecyclerDelegate");
            }

            this.delegate = ((FlipbookRecyclerDelegate) context);

            this.setLayerType(LAYER_TYPE_HARDWARE, null);

            // Default left-to-right horizontal layout. The adapter is still null here, so only the
            // layout manager and snap helper are set up.
            this.setHorizontal(false);

            setScrollListener();

            // Setting the adapter calls its onAttachedToRecyclerView, where it takes this view as
            // its data source.
            adapter = new FlipbookPageRecyclerAdapter();
            this.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.isInEditMode() == false) {
            // The delegate is read again from the Context because onDetachedFromWindow clears it,
            // so a view that is detached and attached again gets its callbacks back.
            if (this.getContext() instanceof FlipbookRecyclerDelegate == false) {
                throw new RuntimeException("FlipbookPageRecycler context:" + this.getContext().getClass().getSimpleName() + " should implement FlipbookRecyclerDelegate");
            }
            else {
                this.delegate = (FlipbookRecyclerDelegate) this.getContext();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // While detached, callbacks that check for null stop reaching the delegate;
        // numberOfPagesDisplayed and numberOfDisplayedPages call it without a check and need it
        // set.
        this.delegate = null;
    }

    private void setScrollListener() {
            setLegacyScrollListener();
    }

    private void setLegacyScrollListener() {
        this.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                FlipbookLayoutManager manager = (FlipbookLayoutManager) recyclerView.getLayoutManager();
                // Example: dx = 12 in a normal layout gives RIGHT, and in a reversed layout gives
                // LEFT. dx = 0, as in vertical layouts, takes the else branch.
                if (dx > 0) {
                    swipeDirection = manager.getReverseLayout() ?
                            FlipbookPageRecyclerSwipeDirection.LEFT : FlipbookPageRecyclerSwipeDirection.RIGHT;
                }
                else {
                    swipeDirection = manager.getReverseLayout() ?
                            FlipbookPageRecyclerSwipeDirection.RIGHT : FlipbookPageRecyclerSwipeDirection.LEFT;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollChange(newState);
            }
        });
    }

    @Override
    public FlipbookPageRecyclerSwipeDirection getSwipeDirection() {
        return this.swipeDirection;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof FlipbookLayoutManager) {
            this.manager = (FlipbookLayoutManager) layout;
        }
    }

    /**
     * Idle: for each visible slot, report the current position to the delegate and tell the cell
     * it is idle, then signal pagerIsIdle. Dragging: close open panels, then signal movement.
     * Settling: signal movement only.
     */
    private void scrollChange(int newState) {
        switch (newState) {
            case SCROLL_STATE_IDLE: {
                // The display callback runs once per visible slot with the same
                // positionOfCurrentPage value, so in two-page mode the delegate hears the same
                // index twice.
                for (PageCell page : getVisiblePageCells()) {
                    if (null != this.delegate) {
                        this.delegate.flipbookPagerDidDisplayPageWithIndex(this.positionOfCurrentPage(), this);
                    }

                    if (null != page) {
                        page.pagerBecameIdle();
                    }
                    else {
                        Log.e(TAG, "Tried to notify page of state, but the page cell was null");
                    }
                }
                if (this.delegate != null) {
                    this.delegate.pagerIsIdle();
                }
                break;
            }
            case SCROLL_STATE_DRAGGING: {
                if (this.delegate != null) {
                    this.delegate.closeOpenPanels();
                    this.delegate.pagerMoving();
                }
                break;
            }
            case SCROLL_STATE_SETTLING: {
                if (this.delegate != null) {
                    this.delegate.pagerMoving();
                }
                break;
            }
            default: {
                Log.e(TAG, "Unknown Scroll State");
                break;
            }
        }
    }

    /**
     * Runs the same idle hook on visible cells that an idle scroll state would, without any
     * scroll; it acts on the cells attached at the time of the call.
     */
    public void forceAutoRunItems() {
        for (PageCell page : getVisiblePageCells()) {
            if (null != page) {
                page.pagerBecameIdle();
            }
        }
    }

    public void reloadData() {
        if (null != this.adapter) {
            this.adapter.notifyDataSetChanged();
            this.forceAutoRunItems();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
        After we've resized to the appropriate size, we want to make sure we reposition our content
        so we don't have something that is off by half an inch.
         */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are stored first; the adapter sizes items from them and
        // ZoomLayoutInsert reads them through insertViewWidth and insertViewHeight.
        this.viewWidth = w;
        this.viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);

        if (null != this.delegate) {
            this.delegate.pagerSizeChanged("Page on size change");
            // Snaps back to the first fully visible page at the new size. If no page is fully
            // visible, -1 is passed and scrollToPosition clamps it to 0. The visible pages are
            // then re-panned.
            this.scrollToPosition(this.manager.findFirstCompletelyVisibleItemPosition());
            this.wrapperDidPan();
        }
        else {
            Log.w(TAG, "Pager frame notification not sent. Delegate is null");
        }

    }

    /**
     * Resizes the attached visible cells to one page slot each: width from pixelWidthOfPage and
     * height from viewHeight.
     */
    public void updatePageSizes() {
        if (this.delegate != null) {
            PageCell[] pages = this.getVisiblePageCells();
            for (PageCell page : pages) {
                this.updatePage(page);
            }
        }
    }

    public void updatePage(int pageIndex) {
        // Only a page whose holder is bound right now is refreshed; a page off screen gives a null
        // holder and nothing happens.
        RecyclerView.ViewHolder viewHolder = this.findViewHolderForAdapterPosition(pageIndex);
        if (null != viewHolder && null != viewHolder.itemView && viewHolder.itemView instanceof PageCell) {
            PageCell pageCell = (PageCell) viewHolder.itemView;
            if (this.getBookinfo() != null) {
                pageCell.configureWithItems(this.getBookinfo().getPage(pageIndex), this.getBookinfo());
            }
        }
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Float division by the pages on screen: a 1081-pixel-wide view showing two pages gives 540.5,
     * and updatePage rounds that to 541. Without a delegate the full width is used.
     */
    public float pixelWidthOfPage() {
        float viewWidth = this.viewWidth();
        if (this.delegate != null) {
            return viewWidth / this.numberOfPagesDisplayed();
        }
        else {
            return viewWidth;
        }
    }

    @Override
    public int numberOfPagesDisplayed() {
        return this.delegate.numberOfPagesToDisplay(this);
    }

    private void updatePage(PageCell page) {
        if (null != page) {
            RecyclerView.LayoutParams pageLayoutParams = (RecyclerView.LayoutParams)page.getLayoutParams();
            pageLayoutParams.width = Math.round(this.pixelWidthOfPage());
            pageLayoutParams.height = this.viewHeight;
            page.setLayoutParams(pageLayoutParams);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The first and last positions (or 1 when there is no delegate) are treated as edges and
        // not reported. For 10 pages, positions 0 and 9 are skipped and 1 to 8 are reported with
        // their cell.
        FlipbookPageViewHolder flipHolder = (FlipbookPageViewHolder) holder;
        PageCell pageCell = flipHolder.getPage();
        int pageNumber = flipHolder.getAdapterPosition();
        boolean isRightEdge = (pageNumber == 0) || (pageNumber == (this.delegate == null ? 1 : this.delegate.numberOfPagesForFlipbookPager(this) - 1));
        if (!isRightEdge && null != this.delegate) {
            this.delegate.flipbookPagerWillFinishDisplayingPageWithIndex(pageNumber, pageCell, this);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A jump requested during layout is replayed after the pass. pageWaiting is reset before
        // posting, so a later layout pass does not replay it again.
        if (this.pageWaiting != -1) {
            final int pageNumber = this.pageWaiting;
            this.pageWaiting = -1;
            this.post(new Runnable() {
                @Override
                public void run() {
                    setPageWithIndex(pageNumber);
                }
            });
        }
    }

    public void setPageWithIndex(final int pageIndex) {
        // While a layout pass is running, the index is only stored, and a later request replaces
        // an earlier one. Otherwise the scroll is posted to the main looper so it runs after the
        // current work.
        if (this.isInLayout()) {
            pageWaiting = pageIndex;
        } else {
            Handler handler = new Handler(getContext().getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Falls back to one page per screen if the delegate is gone when the posted
                    // task runs.
                    int numberOfPages = 1;
                    try {
                        numberOfPages = delegate.numberOfPagesToDisplay(FlipbookPageRecycler.this);
                    } catch (NullPointerException npe) {
                        Log.e(TAG, "Could not get number of pages to display", npe);
                    }
                    if (numberOfPages == 2) {
                        // In two-page mode an odd index moves up to the next even one: 3 becomes
                        // 4, while 4 stays 4.
                        int pageToScrollTo = ((pageIndex % 2) == 0) ? pageIndex : pageIndex + 1;
                        FlipbookPageRecycler.this.scrollToPosition(pageToScrollTo);
                    } else {
                        FlipbookPageRecycler.this.scrollToPosition(pageIndex);
                    }
                }
            });
        }
    }

    @Override
    public void scrollToPosition(int position) {
        // Clamps to the range 0 to itemCount - 1: with 10 pages, -2 becomes 0 and 12 becomes 9.
        // When itemCount is 0, only negative values are changed. Without a delegate the request is
        // ignored.
        if (delegate != null) {
            try {
                int itemCount = delegate.numberOfPagesForFlipbookPager(this);
                if (position < 0) {
                    position = 0;
                } else if (position > itemCount - 1 && itemCount != 0) {
                    position = itemCount - 1;
                }
            } catch (NullPointerException npe) {
            }

            super.scrollToPosition(position);
        }
    }

    public int numberOfCurrentPage() {
        // Converts the adapter position to the page number stored in BookInfo for that page;
        // without book info it reports 1.
        int position = this.positionOfCurrentPage();
        if (this.getBookinfo() != null) {
            return this.getBookinfo().getPage(position).getPageNumber();
        }
        else {
            return 1;
        }
    }

    public int positionOfCurrentPage() {
        // Uses the first fully visible item, falls back to the first partly visible one, and
        // returns 0 when neither exists (-1 from both).
        int firstCompletelyVisibleItem = this.manager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItem < 0) {
            firstCompletelyVisibleItem = this.manager.findFirstVisibleItemPosition();
        }
        return firstCompletelyVisibleItem > -1 ? firstCompletelyVisibleItem : 0;
    }

    public boolean shouldCenterPages() {
        // Pages are centered when a single page is shown or no delegate is attached.
        if (this.delegate == null || this.delegate.numberOfPagesToDisplay(this) == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    public int getAccurateHeight() {
        return this.viewHeight;
    }

    public boolean isPageOnRight(int position) {
        // Traced: reading left to right with two pages, position 0 is left, 2 is right and 3 is
        // left. Reading right to left with two pages, 0 is right, 2 is left and 3 is right. With
        // one page per screen, left-to-right gives false for every position and right-to-left
        // gives true for every position. Without a delegate, 0 is false and all others are true.
        boolean isEven = (this.delegate == null || (position % 2 == 0 && this.delegate.numberOfPagesToDisplay(this) == 2));
        if (position == 0) {
            return (this.delegate != null && this.delegate.readDirectionForFlipbookRecycler(this) == FlipbookRecyclerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT);
        }
        else if (this.delegate != null && this.delegate.readDirectionForFlipbookRecycler(this) == FlipbookRecyclerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT) {
            return !isEven;
        }
        else {
            return isEven;
        }
    }

    public PageCell[] getVisiblePageCells() {
        // The snap helper decides which positions count as visible. findViewByPosition returns
        // null for a position with no attached view, so the array can hold nulls, and every caller
        // checks for them.
        int[] visiblesArray = this.snapHelper.visiblePositions(this.manager);

        PageCell[] returnPages = new PageCell[visiblesArray.length];
        for (int i = 0; i < visiblesArray.length; i++) {
            int pageNum = visiblesArray[i];
            PageCell page = (PageCell)this.manager.findViewByPosition(pageNum);
            returnPages[i] = page;
        }
        return returnPages;
    }

    @Override
    public void zoomingBegan(float currentZoomLevel) {
        // Keeps the cells visible when the gesture starts, so later zoom events for the gesture
        // reach the same cells.
        this.cellsForZooming = this.getVisiblePageCells();
        this.currentZoomLevel = currentZoomLevel;
        this.notifyPagesOfZoomChange(ZoomEvent.zoomingBegan);
    }

    @Override
    public void zoomingEnded(float currentZoomLevel) {
        // The snapshot is cleared before notifying, so notifyPagesOfZoomChange collects the cells
        // visible now. The rebind reapplies the current zoom level through didZoom in
        // onBindViewHolder.
        this.cellsForZooming = null;
        this.currentZoomLevel = currentZoomLevel;
        this.adapter.notifyDataSetChanged();
        this.notifyPagesOfZoomChange(ZoomEvent.zoomingEnded);
    }

    @Override
    public void zoomingLevelChanged(float currentZoomLevel) {
        this.currentZoomLevel = currentZoomLevel;
        this.notifyPagesOfZoomChange(ZoomEvent.levelChanged);
        // Paging is locked while zoomed: a level of 1.5 disables scrolling and only exactly 1.0
        // re-enables it. Visible cells are resized before the delegate is told the new level.
        this.setScrollingEnabled(currentZoomLevel == 1.0f);
        this.updatePageSizes();
        if (this.delegate != null) {
            this.delegate.pagerDidZoomWithLevel(this, currentZoomLevel);
        }
    }

    @Override
    public int insertViewWidth() {
        // Gives ZoomLayoutInsert the size stored in onSizeChanged.
        return this.viewWidth;
    }

    @Override
    public int insertViewHeight() {
        return this.viewHeight;
    }

    @Override
    public void wrapperDidPan() {
        // Forwards a pan of the zoom wrapper to each attached visible cell; onSizeChanged also
        // calls this after resizing.
        for (PageCell page : this.getVisiblePageCells()) {
            if (null != page) {
                page.pan();
            }
        }
    }

    private void notifyPagesOfZoomChange(ZoomEvent event) {
        // With no snapshot, the currently visible cells are collected and stored for reuse by
        // later events; zoomingBegan and zoomingEnded replace it.
        if (cellsForZooming == null) {
            this.cellsForZooming = this.getVisiblePageCells();
        }
        // Pages hear zoom events only while a delegate is attached.
        if (null != this.delegate) {
            for (PageCell page : this.cellsForZooming) {
                if (null != page) {
                    switch (event) {
                        case zoomingBegan:
                            page.zoomingBegan(this.currentZoomLevel);
                            break;
                        case zoomingEnded:
                            page.zoomingEnded(this.currentZoomLevel);
                            break;
                        case zoomingCancelled:
                            page.zoomingCanceled(this.currentZoomLevel);
                            break;
                        case levelChanged:
                            page.didZoom(this.currentZoomLevel);
                            break;
                    }
                }
            }
        }

        // Only zoomingEnded has a follow-up: if the gesture ends at 1.0 or below, for example 0.8,
        // all pages are rebound. The other events only log.
        switch (event) {
            case zoomingBegan: {
                Log.i(TAG, "Do nothing");
                break;
            }
            case zoomingCancelled: {
                Log.i(TAG, "Do nothing");
                break;
            }
            case zoomingEnded: {
                if (this.currentZoomLevel <= 1.0f) {
                    this.adapter.notifyDataSetChanged();
                }
                break;
            }
            case levelChanged: {
                Log.i(TAG, "Do nothing");
                break;
            }
        }
    }

    public int[] getVisiblePageIndexes() {
        PageCell[] pages = this.getVisiblePageCells();
        int[] returnIndexes = new int[pages.length];
        int count = 0;
        for (int i = 0, ii = pages.length; i < ii; i++) {
            PageCell cell = pages[i];
            // A null cell has no page number and is skipped.
            if (null != cell) {
                int pageNumber = cell.getLastPageNumber();
                returnIndexes[count++] = pageNumber;
            }
        }
        // Trims the array to the non-null cells: two visible slots with one null give an array of
        // length 1.
        return Arrays.copyOf(returnIndexes, count);
    }

    @Nullable
    @Override
    public BookInfo getBookinfo() {
        // Returns null while detached, because onDetachedFromWindow clears the delegate.
        if (this.delegate != null) {
            return this.delegate.getBookinfo();
        }
        else {
            return null;
        }
    }

    @Override
    public int viewWidth() {
        return this.viewWidth;
    }

    @Override
    public int viewHeight() {
        return this.viewHeight;
    }

    @Override
    public int numberOfDisplayedPages() {
        return this.delegate.numberOfPagesToDisplay(this);
    }

    @Override
    public float currentZoomLevel() {
        return this.currentZoomLevel;
    }
}
