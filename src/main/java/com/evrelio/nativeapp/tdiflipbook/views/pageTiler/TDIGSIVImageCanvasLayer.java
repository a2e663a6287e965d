/*
 * Draws one zoom level of a page as a grid of tile bitmaps painted straight onto a single canvas.
 * The constructor builds one tile URL per grid cell. When the view is sized, layoutImageViews
 * splits its area into drawing rects using the tile width from the parent delegate.
 * loadImagesInRect then requests missing tiles through Picasso, preferring a local file copy.
 * Loaded bitmaps land in parallel per-tile arrays shared by the load callbacks, clearImages and
 * onDraw, which paints whatever has arrived; sizing must happen before loading, because loading
 * reads the drawing rects.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

public class TDIGSIVImageCanvasLayer extends View implements TDIGSIVImageLayerType {
    private final String TAG = "TDIGSIVImageLayer";
    /**
     * When set, every tile is loaded whatever its visibility, and off-screen tiles are not
     * cancelled.
     */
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
    /**
     * All per-tile arrays have columns*rows slots in column-major order, so tile (x, y) is at
     * x*rows + y; with 3 columns and 2 rows, index 3 is column 1, row 1.
     */
    private Bitmap[] images;
    /**
     * Keeps a strong reference to each pending Picasso target, since Picasso holds targets only
     * weakly, and lets the request be cancelled later; null means no load is in flight.
     */
    private Target[] targets;
    private String[] imageUrls;
    private boolean[] shouldBeSet;
    /**
     * Set when a tile fails to load; every later load attempt then skips that tile, and
     * clearImages does not reset it.
     */
    private boolean[] failed;
    private Rect[] imageRects;
    private Rect[] drawingRects;

    private int h, w;
    private int totalTiles;

    private Paint paint;

    public TDIGSIVImageCanvasLayer(Context context) {
        super(context);
        this.paint = new Paint();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public TDIGSIVImageCanvasLayer(Context context, String urlBase, Integer columns, Integer rows, Integer layerIndex, Integer pageIndex, Integer zoomLevel, Integer layerWidth, String localDir) {
        super(context);
        this.paint = new Paint();
        this.handler = new Handler(Looper.getMainLooper());
        this.columns = columns;
        this.rows = rows;
        this.layerIndex = layerIndex;
        this.zoomLevel = zoomLevel;
        this.pageIndex = pageIndex;
        this.layerWidth = layerWidth;

        // Collapses doubled slashes so that appending the extracted path suffix gives a usable
        // file path.
        this.localFilesDir = localDir.replace("//", "/");

        int x = 0, y = 0;

        totalTiles = columns * rows;
        this.images = new Bitmap[totalTiles];
        this.imageRects = new Rect[totalTiles];
        this.targets = new Target[totalTiles];
        this.imageUrls = new String[totalTiles];
        this.shouldBeSet = new boolean[totalTiles];
        this.failed = new boolean[totalTiles];

        int index = 0;

        // Columns in the outer loop and rows in the inner one fix the column-major tile order that
        // every per-tile array relies on.
        while (x < columns) {
            while (y < rows) {

                // Encodes page, zoom level, column and row; page 3, zoom 2, column 1, row 0 gives
                // urlBase/p3_2_1_0.jpg.
                String nextImageURLString = urlBase + "/" + "p" + pageIndex + "_" + zoomLevel + "_" + x + "_" + y + ".jpg";

                this.imageUrls[index] = nextImageURLString;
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
     * Returns 0 until onAttachedToWindow has found a parent that implements the delegate
     * interface.
     */
    private float getTileWidth() {
        if (null != delegate)
            return delegate.tileWidthForLayer(this);
        else
            return 0;
    }

    /**
     * Only the direct parent is checked; any other parent leaves delegate null and logs an error.
     */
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
    }

    /**
     * Rebuilds drawingRects from the current size. Each tile takes the full tile width, except in
     * the last column or where less than that remains, where it takes what is left; heights follow
     * the same rule with rows.
     */
    private void layoutImageViews() {
        int originalSize = (int) Math.floor(getTileWidth());

        Log.v(TAG, "Layer " + layerIndex + " on page " + pageIndex + " received layout signal. W: " + this.w + ", H: " + this.h + ", Tile Width:" + originalSize);

        Rect[] newDrawingRects = new Rect[totalTiles];

        Integer x = 0, y = 0;
        int tempx = 0, tempy = 0;

        int index = 0;

        while (index < totalTiles) {

            int left = tempx;
            int top = tempy;

            int originalWidth, originalHeight;

            int mydx = w - tempx;
            int mydy = h - tempy;

            // check x to set right to constrain image
            if (x >= columns - 1 || mydx < originalSize)
                originalWidth = mydx;
            else
                originalWidth = originalSize;

            // check y to set bottom to constrain image
            if (y == rows - 1 || mydy < originalSize)
                originalHeight = mydy;
            else
                originalHeight = originalSize;


            // Each rect reaches one pixel past its tile size and the next tile starts at right -
            // 1, so neighbours overlap by one pixel. With w=500, tile width 256 and 2 columns,
            // column 0 spans 0 to 257 and column 1 starts at 256 with width 244, ending at 501.
            int right = Math.round(originalWidth + left + 1);
            int bottom = Math.round(originalHeight + top + 1);

            Rect drawingRect = new Rect();
            drawingRect.set(left, top, right, bottom);
            newDrawingRects[index] = drawingRect;

            tempy = bottom - 1;
            y++;

            // After the last row, move to the next column and restart at the top.
            if (y >= rows) {
                y = 0;
                x++;

                tempx = right - 1;
                tempy = 0;
            }

            index++;
        }

        this.drawingRects = newDrawingRects;

        if (!isInLayout())
            this.invalidate();
    }

    @Override
    public void loadImagesInRect(Rect rect) {
        loadImagesInRect(rect, false);
    }

    /**
     *
     * @param rect reference to a Rect that describes the visible view frame on the device.
     *             Tiles e for this page will be filled in as they enter the rect.
     */

    public void loadImagesInRect(Rect rect, boolean force) {


        setBackgroundColor(Color.TRANSPARENT);

        Log.v(TAG, "Layer " + layerIndex + " on page " + pageIndex + ". Should be loading images...");
        setVisibility(View.VISIBLE);

        float density = this.getResources().getDisplayMetrics().density;
        // Widens the argument by 100dp on each side in place, which changes the caller's Rect. The
        // per-tile test below uses this view's own local visible rect instead.
        float floodScope = 100f * density;

        rect.left = (int) (rect.left - floodScope);
        rect.top = (int) (rect.top - floodScope);
        rect.right = (int) (rect.right + floodScope);
        rect.bottom = (int) (rect.bottom + floodScope);

        Rect visibleRect = new Rect();
        this.getLocalVisibleRect(visibleRect);

        ArrayList<Integer> intersectionIndexes = new ArrayList<>();
        ArrayList<Integer> containingIndexes = new ArrayList<>();

        for (int c = 0; c < images.length; c++) {
            Rect drawingRect = new Rect();
            // Requires layoutImageViews to have run already; drawingRects is only built there.
            drawingRect.set(drawingRects[c]);

            boolean intersects = Rect.intersects(visibleRect, drawingRect);
            boolean contains = visibleRect.contains(drawingRect);

            // Unless forced, on the base layer or on layer 0, a tile outside the visible rect has
            // its pending request cancelled. A bitmap it already has is kept and still drawn.
            if (!force && !isBaseLayer() && layerIndex != 0 && !intersects) {
                if (null != targets[c])
                    FlipbookUtils.getPicasso().cancelRequest(targets[c]);
                targets[c] = null;
                continue;
            }

            shouldBeSet[c] = true;

            // Only tiles with no bitmap and no request in flight are queued. Fully visible tiles
            // load before partly visible or off-screen ones.
            if (images[c] == null && null == targets[c]) {
                if (contains)
                    containingIndexes.add(c);
                else
                    intersectionIndexes.add(c);
            }
        }

        for (Integer index : containingIndexes) {
            loadImageAtPosition(index);
        }

        for (Integer index : intersectionIndexes) {
            loadImageAtPosition(index);
        }

    }

    private void loadImageAtPosition(final int position) {

        if (failed[position])
            return;

        if (null == images)
            images = new Bitmap[totalTiles];

        final String url = imageUrls[position];

        final Uri uri = Uri.parse(url);

        // Keeps the path from six characters before "pages/"; /x/files/pages/p3.jpg yields
        // files/pages/p3.jpg, which is appended to localFilesDir to look for a stored copy.
        String localPath = uri.getPath().substring(uri.getPath().indexOf("pages/") - "pages/".length());
        localPath = this.localFilesDir + localPath;

        final File f = new File(localPath);

        if (null == images)
            images = new Bitmap[shouldBeSet.length];

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.i(TAG, "Layer " + layerIndex + " Image loaded Successfully from " + (from == Picasso.LoadedFrom.DISK ? "Disk" : from == Picasso.LoadedFrom.MEMORY ? "Memory" : "Network"));
                targets[position] = null;
                images[position] = bitmap;
                // The source rect covers the whole bitmap, so onDraw scales it into the tile's
                // drawing rect whatever its pixel size.
                imageRects[position] = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                invalidate();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // No retry and no redraw happen here; the tile stays blank and is skipped from now
                // on.
                failed[position] = true;
                shouldBeSet[position] = false;
                targets[position] = null;

                Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + uri.getLastPathSegment());
            }
        };

        // Stored before the load starts because a memory-cache hit calls onBitmapLoaded
        // synchronously inside into(), which clears this slot. Storing afterwards would leave a
        // finished target recorded as pending.
        targets[position] = target;

        // Uses the local file when it exists, otherwise the URL. A failure from either source
        // marks the tile failed, with no fallback to the other.
        if (f.exists())
            FlipbookUtils.getPicasso().load(f).into(target);
        else
            FlipbookUtils.getPicasso().load(url).into(target);
    }

    @Override
    public void updatePageIndex(Integer pageIndex) {

        // Moving to another page drops every tile; staying on the same page keeps loaded bitmaps.
        if (!pageIndex.equals(this.pageIndex))
            clearImages();

        for (int index = 0; index < imageUrls.length; index++) {
            String urlString = imageUrls[index];

            /* Obviously this shouldn't happen, but at least we're safe */

            if (null == urlString)
                continue;

            // Rewrites the page token; going from page 3 to 4 turns p3_2_1_0.jpg into
            // p4_2_1_0.jpg. String.replace rewrites every occurrence, including any in urlBase.
            urlString = urlString.replace("p" + this.pageIndex + "_", "p" + pageIndex + "_");

            imageUrls[index] = urlString;
        }

        this.pageIndex = pageIndex;

        layoutImageViews();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Hiding the layer releases its bitmaps and cancels pending loads. loadImagesInRect makes
        // it visible again before reloading.
        if (visibility != View.VISIBLE)
            clearImages();
    }

    @Override
    public void clearImages() {
        setBackgroundColor(Color.TRANSPARENT);

        // Resets each tile's flag, pending request and bitmap. The failed flags and the source
        // rects are left as they are.
        for (int c = 0; c < shouldBeSet.length; c++) {
            shouldBeSet[c] = false;

            if (null != targets[c])
                FlipbookUtils.getPicasso().cancelRequest(targets[c]);

            targets[c] = null;
            images[c] = null;
        }
    }

    @Override
    public Integer getLayerIndex() {
        return layerIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draws each loaded tile from its full source rect into its drawing rect; tiles still
        // loading stay transparent.
        for (int index = 0; index < images.length; index++) {
            Bitmap image = images[index];

            if (null != image) {
                canvas.drawBitmap(images[index], imageRects[index], drawingRects[index], this.paint);

                if (layerIndex == 0)
                    Log.v(TAG, "Drawing bitmap " + index + " in rect: " + drawingRects[index].toString() + ". On Page " + pageIndex);
            }
        }

        super.onDraw(canvas);
    }
}
