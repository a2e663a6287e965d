/*
 * Shows one zoom level of a page as a grid of image views, one child per tile, that Picasso fills
 * from a local copy or the network. The constructor creates every child at a 40dp placeholder size
 * along with its tile URL. layoutImageViews runs on size change, on a changed layout and on page
 * change, and positions and sizes each child using the tile width from the parent delegate.
 * loadImagesInRect loads tiles whose views lie inside the given screen rect and empties the rest,
 * while imagesSet makes each tile be requested only once until it is reset.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.views.measureableViews.MeasureableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TDIGSIVImageLayer extends RelativeLayout implements TDIGSIVImageLayerType {
    private final String TAG = "TDIGSIVImageLayer";
    private boolean isBaseLayer;

    private TDIGSIVImageLayerDelegate delegate;

    private Handler handler;

    private Integer columns;
    private Integer rows;
    private Integer layerIndex;

    private Integer zoomLevel;
    private Integer pageIndex;
    private Integer layerWidth;

    private String localFilesDir;
    private String[] imageUrls;
    /**
     * Parallel to imageUrls and imagesSet, in column-major tile order: index = x*rows + y.
     */
    private MeasureableImageView[] imageViews;
    /**
     * True as soon as a request has been issued for the tile, not when it succeeds.
     */
    private Boolean[] imagesSet;

    private int h, w;

    public TDIGSIVImageLayer(Context context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public TDIGSIVImageLayer(Context context, String urlBase, Integer columns, Integer rows, Integer layerIndex, Integer pageIndex, Integer zoomLevel, Integer layerWidth, String localDir) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.columns = columns;
        this.rows = rows;
        this.layerIndex = layerIndex;
        this.zoomLevel = zoomLevel;
        this.pageIndex = pageIndex;
        this.layerWidth = layerWidth;

        this.localFilesDir = localDir.replace("//", "/");

        int x = 0, y = 0;

        int totalTiles = columns * rows;
        this.imageViews = new MeasureableImageView[totalTiles];
        this.imageUrls = new String[totalTiles];
        this.imagesSet = new Boolean[totalTiles];

        int index = 0;

        while (x < columns) {
            while (y < rows) {

                // FIT_XY stretches each tile bitmap to the exact bounds set in layoutImageViews.
                MeasureableImageView imageView = new MeasureableImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundColor(Color.TRANSPARENT);

                imageViews[index] = imageView;

                String nextImageURLString = urlBase + "/" + "p" + pageIndex + "_" + zoomLevel + "_" + x + "_" + y + ".jpg";

                this.imageUrls[index] = nextImageURLString;
                this.imagesSet[index] = false;

                // Placeholder size only; layoutImageViews replaces it once the layer has a size
                // and a tile width.
                int imageSize = Math.round(FlipbookUtils.densityPixelsToPixels(getContext(), 40));

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
                this.addView(imageView, imageParams);

                index++;

                y++;
            }

            x++;
            y = 0;
        }
    }

    @Override
    public void setBaseLayer(boolean baseLayer) {
        this.isBaseLayer = baseLayer;
    }

    @Override
    public boolean isBaseLayer() {
        return isBaseLayer;
    }

    @Override
    public Integer getLayerWidth() {
        return layerWidth;
    }

    /**
     * Width last reported by onSizeChanged.
     */
    int getViewWidth() {
        return w;
    }

    /**
     * Returns 0 until onAttachedToWindow finds a parent implementing the delegate interface.
     */
    private float getTileWidth() {
        if (null != delegate)
            return delegate.tileWidthForLayer(this);
        else
            return 0;
    }

    private void findDelegate() {
        if (null == getParent())
            Log.w(TAG, "Layer has no parent view group for layer: " + layerIndex + " on page: " + pageIndex);
        else if (getParent() instanceof TDIGSIVImageLayerDelegate) {
            this.delegate = (TDIGSIVImageLayerDelegate) getParent();
            Log.i(TAG, "Layer delegate found for layer: " + layerIndex + " on page: " + pageIndex);
        } else
            Log.e(TAG, "Layer parent does not implement TDIGSIVImageLayerDelegate for layer: " + layerIndex + " on page: " + pageIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        findDelegate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.w = w;
        this.h = h;
        layoutImageViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-lays tiles only on a real change, since layoutImageViews itself posts a
        // requestLayout.
        if (changed)
            layoutImageViews();
    }

    /**
     * Places each child with setX/setY and sizes it through its layout params: full tile width, or
     * the remainder in the last column or row. With w=500, tile width 256 and 2 columns, column 0
     * sits at x=0 with width 257 and column 1 at x=256 with width 245.
     */
    private void layoutImageViews() {
        int tileWidth = (int) Math.floor(getTileWidth());

        Log.v(TAG, "Layer " + layerIndex + " on page " + pageIndex + " received layout signal. W: " + w + ", H: " + h + ", Tile Width:" + tileWidth);

        Integer x = 0, y = 0;

        int tempx = 0, tempy = 0;

        int index = 0;

        while (index < imageViews.length) {

            MeasureableImageView image = imageViews[index];

            int left = tempx;
            int top = tempy;

            int myWidth, myHeight;

            int mydx = w - tempx;
            int mydy = h - tempy;

            // check x to set right to constrain image
            if (x >= columns - 1 || mydx < tileWidth)
                myWidth = mydx;
            else
                myWidth = tileWidth;

            // check y to set bottom to constrain image
            if (y == rows - 1 || mydy < tileWidth)
                myHeight = mydy;
            else
                myHeight = tileWidth;

            image.setX(left);
            image.setY(top);

            int right = Math.round(myWidth + left + 1);
            int bottom = Math.round(myHeight + top + 1);

            image.setX(left);
            image.setY(top);

            image.setScaleX(1);
            image.setScaleY(1);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(right - left, bottom - top);

            image.getLayoutParams().width = imageParams.width;
            image.getLayoutParams().height = imageParams.height;

            // Setting the same params object again makes the view apply the new width and height.
            image.setLayoutParams(image.getLayoutParams());

            // The next tile starts one pixel above the previous bottom edge, so neighbours overlap
            // by one pixel.
            tempy = bottom - 1;

            index++;
            y++;

            if (y >= rows) {
                y = 0;
                x++;

                tempx = right - 1;
                tempy = 0;
            }
        }

            // Posted to the main thread so the new child sizes are laid out after the current
            // pass; nothing is posted while hidden.
            if (getVisibility() == View.VISIBLE) handler.post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
    }

    @Override
    public void loadImagesInRect(Rect rect) {
        loadImagesInRect(rect, false);
    }

    /**
     * @param rect reference to a Rect that describes the visible view frame on the device.
     *             Tiles e for this page will be filled in as they enter the rect.
     */

    public void loadImagesInRect(Rect rect, boolean force) {

        setVisibility(View.VISIBLE);

        float density = this.getResources().getDisplayMetrics().density;
        float floodScope = 100f * density;

        // Widens the argument by 100dp on each side in place, changing the caller's Rect.
        rect.left = (int) (rect.left - floodScope);
        rect.top = (int) (rect.top - floodScope);
        rect.right = (int) (rect.right + floodScope);
        rect.bottom = (int) (rect.bottom + floodScope);


        for (int c = 0; c < imageViews.length; c++) {
            MeasureableImageView imageView = imageViews[c];

            // A tile counts as on screen only when its whole global visible rect lies inside the
            // widened rect.
            boolean shouldSet = viewOnScreen(imageView, rect);

            if (!force && !isBaseLayer() && !shouldSet && layerIndex != 0) {
                // if we don't need this image
                imagesSet[c] = false;
                // Emptying the view and resetting its flag makes the tile load again when it comes
                // back into range.
                FlipbookUtils.getPicasso().cancelRequest(imageViews[c]);
                imageViews[c].setImageDrawable(null);
                continue;
            }

            // Requests each tile only once until clearImages or an off-screen pass resets its
            // flag.
            if (!imagesSet[c]) {
                loadImageAtPosition(imageView, c);
            }
        }
    }

    private void loadImageAtPosition(final ImageView imageView, int position) {
        final String url = imageUrls[position];

        final Uri uri = Uri.parse(url);
        // Keeps the path from "files/" on; /x/files/pages/p3.jpg gives files/pages/p3.jpg, which
        // is appended to localFilesDir.
        String localPath = uri.getPath().substring(uri.getPath().indexOf("files/"));
        localPath = this.localFilesDir + localPath;

        final File f = new File(localPath);

        // prefer the local copy, falling back to the network if it can't be loaded
        if (f.exists())
            FlipbookUtils.getPicasso().load(f).noFade().priority(Picasso.Priority.HIGH).into(imageView, new Callback() {
                @Override
                public void onError() {
                    // The local copy failed to load, so the same view is retried from the network.
                    FlipbookUtils.getPicasso().load(url).priority(Picasso.Priority.HIGH).into(imageView, new Callback() {
                        @Override
                        public void onError() {
                            Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + uri.getLastPathSegment());
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }

                @Override
                public void onSuccess() {
                }
            });
        else {
            // No local copy exists, so the tile loads straight from the network.
            FlipbookUtils.getPicasso().load(url).priority(Picasso.Priority.HIGH).into(imageView, new Callback() {
                @Override
                public void onError() {
                    Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + uri.getLastPathSegment());
                }

                @Override
                public void onSuccess() {
                }
            });
        }


        // Set right after the request is issued, so a tile that fails is not requested again until
        // its flag is reset.
        imagesSet[position] = true;
    }

    @Override
    public void updatePageIndex(Integer pageIndex) {

        // A null-safe comparison: clears when exactly one side is null or the values differ.
        if (pageIndex == null ? this.pageIndex != null : !pageIndex.equals(this.pageIndex))
            clearImages();

        for (int c = 0; c < imageUrls.length; c++) {
            String urlString = imageUrls[c];

            /* Obviously this shouldn't happen, but at least we're safe */

            if (null == urlString)
                continue;

            // Swaps the page token, e.g. p3_ becomes p4_; String.replace changes every occurrence
            // in the URL.
            urlString = urlString.replace("p" + this.pageIndex + "_", "p" + pageIndex + "_");

            imageUrls[c] = urlString;
        }

        this.pageIndex = pageIndex;

        layoutImageViews();
    }

    @Override
    public void clearImages() {
        // For every tile: reset the flag, cancel the request for its view and empty the view.
        for (int index = 0; index < imagesSet.length; index++) {
            imagesSet[index] = false;
            FlipbookUtils.getPicasso().cancelRequest(imageViews[index]);
            imageViews[index].setImageDrawable(null);
        }
    }

    /**
     * Compares screen coordinates, so targetRect must be given in global coordinates too.
     */
    private boolean viewOnScreen(View view, Rect targetRect) {
        Rect mRect = new Rect();
        view.getGlobalVisibleRect(mRect);
        return targetRect.contains(mRect);
    }

    @Override
    public Integer getLayerIndex() {
        return layerIndex;
    }
}
