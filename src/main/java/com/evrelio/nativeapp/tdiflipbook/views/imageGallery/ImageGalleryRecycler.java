/*
 * Serves as a horizontal RecyclerView in one of two gallery roles. As master it shows full-size
 * pages that snap into place and cannot be dragged sideways; as a thumbnail strip it lists the
 * thumbnails. Calling setUpAsMaster or setUpAsThumbnail after construction picks the role; until
 * then it is a plain horizontal list with no adapter. As master it reports the current position to
 * its master callback after each settle and each programmatic scroll, and relays link and
 * description events from its adapter. As a thumbnail strip it passes each tap on as a selected
 * position.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

import java.util.List;

public class ImageGalleryRecycler
        extends RecyclerView
        implements ImageGalleryThumbnailAdapter.ImageGalleryThumbnailAdapterCallback,
        ImageGalleryMasterAdapter.ImageGalleryMasterAdapterCallback {

    /**
     * Reports no horizontal scrolling, so the user cannot drag between master pages; pages change
     * through scrollToPosition, which next and back use.
     */
    private class MasterLayoutManger extends LinearLayoutManager {

        MasterLayoutManger(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }
    }

    interface ImageGalleryRecyclerThumbnailCallback {
        void selectedItemAtPosition(int position);
    }

    interface ImageGalleryRecyclerMasterCallback {
        void movedToPosition(int position);
        void openedDescription();
    }



    private LinearLayoutManager layoutManager;
    /**
     * Stays false until setUpAsMaster runs; it gates next, back and position reporting.
     */
    private boolean roleIsMaster;
    private ImageGalleryRecyclerMasterCallback masterCallback;
    private ImageGalleryRecyclerThumbnailCallback thumbnailCallback;
    /**
     * The same list the adapter holds; next uses its size to find the last page.
     */
    private List<ImageGalleryItem> items;
    private WebLinkHandler handler;
    private ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler;
    private Adapter adapter;


    public ImageGalleryRecycler(Context context) {
        super(context);
        initCommon();
    }

    public ImageGalleryRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }


    public void setHandler(WebLinkHandler handler) {
        this.handler = handler;
    }

    /**
     * Default horizontal layout for either role; setUpAsMaster replaces it.
     */
    private void initCommon() {
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        roleIsMaster = false;
    }

    /**
     * Swaps in the layout manager that cannot be dragged and attaches a LinearSnapHelper so each
     * page settles in place. A second call would attach a second snap helper, which RecyclerView
     * rejects with an IllegalStateException.
     */
    public void setUpAsMaster(@NonNull List<ImageGalleryItem> items, @NonNull String flipbookFilesUrl, @NonNull ImageGalleryRecyclerMasterCallback callback, ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler) {
        this.layoutManager = new MasterLayoutManger(getContext());
        this.layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);
        this.descriptionHandler = descriptionHandler;

        roleIsMaster = true;
        this.masterCallback = callback;
        this.items = items;
        ImageGalleryMasterAdapter adapter = new ImageGalleryMasterAdapter(items, flipbookFilesUrl);
        // The handler must reach the adapter before setAdapter, because holders are created
        // afterwards and copy it only when they are built.
        adapter.setDescriptionHandler(descriptionHandler);
        this.adapter = adapter;
        setAdapter(this.adapter);
    }

    /**
     * Keeps the default layout manager and adds no snap helper; roleIsMaster stays false, so next,
     * back and position reports are skipped.
     */
    public void setUpAsThumbnail(@NonNull List<ImageGalleryItem> items, @NonNull String flipbookFilesUrl, @NonNull ImageGalleryRecyclerThumbnailCallback callback) {
        this.items = items;
        this.thumbnailCallback = callback;
        adapter = new ImageGalleryThumbnailAdapter(items, flipbookFilesUrl);
        setAdapter(adapter);
    }

    /**
     * Wraps around at the end. With 5 items at position 4, the test 4 < 4 fails and it jumps to 0;
     * at position 2 it moves to 3.
     */
    void next() {
        if (roleIsMaster) {
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position < items.size()-1) {
                scrollToPosition(position+1);
            }else {
                scrollToPosition(0);
            }
        }
    }

    /**
     * Does not wrap: at position 0 nothing happens.
     */
    void back() {
        if (roleIsMaster) {
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position > 0) {
                scrollToPosition(position-1);
            }
        }
    }

    /**
     * Reports the page that settled once scrolling stops, for example after the snap helper
     * finishes.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && roleIsMaster && masterCallback!=null) {
            masterCallback.movedToPosition(layoutManager.findFirstVisibleItemPosition());
        }
    }

    /**
     * Reports the requested position straight away, so next and back notify the callback without
     * waiting for layout.
     */
    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        if (roleIsMaster && masterCallback != null)
            masterCallback.movedToPosition(position);
    }

    @Override
    public void selectedItem(int position) {
        if (thumbnailCallback != null)
            thumbnailCallback.selectedItemAtPosition(position);
    }

    /**
     * The context is tried before the handler from setHandler; if neither can open links, the Uri
     * is ignored.
     */
    @Override
    public void openUri(Uri uri) {
        if (getContext() instanceof WebLinkHandler)
            ((WebLinkHandler)getContext()).openUri(uri);
        else if (handler!=null) {
            handler.openUri(uri);
        }
    }

    @Override
    public void openedDescription() {
        if (masterCallback != null)
            masterCallback.openedDescription();
    }
}
