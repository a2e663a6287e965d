/*
 * Shows one page as a stack of tiled image layers, one per zoom level, built from JSON layer data
 * and each sized to fill this view. A base layer is chosen from page width, screen density and
 * memory class. zoomChanged maps a scale to the layer that should load tiles for the visible
 * screen rectangle, and it clears finer layers when zooming out. Layout changes reload the current
 * layer's visible tiles, and each layer asks this view, as its delegate, how wide its tiles are on
 * screen. currentLayer starts at -1, so position changes load nothing until the first zoom change
 * picks a layer.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDIGSIVImage extends RelativeLayout implements TDIGSIVImageLayerDelegate {

    private final String TAG = "TDIGSIVImage";

    private int zoomLevels;
    private int pageIndex;
    /**
     * Tile width in layer pixels; tileWidthForLayer converts it to this view's pixels.
     */
    private float tileWidth;
    private int baseTileWidth;
    private float scale;
    private float gsivColumnScale;
    /**
     * Index of the layer last chosen by zoomChanged, or -1 before any choice.
     */
    private int currentLayer;

    private int basePageWidth;

    private TDIGSIVImageCanvasLayer[] layers;

    private int w;
    private int h;

    private int baseLayerIndex = 0;

    private boolean zooming = false;

    public TDIGSIVImage(Context context) {
        super(context);
    }

    public TDIGSIVImage(Context context, int page_index, String prefix, int zoom_levels, float columnscale, JSONArray layerdata, int width, float tilewidth, String gsivtype) {
        super(context);

        // Choose the base layer from screen density, memory class and the number of zoom layers
        float density = context.getResources().getDisplayMetrics().density;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int class_size = am.getMemoryClass();

        // Example: width 500, density 2.0 and three zoom levels give base layer 2; density 1.5
        // with a memory class below 180 gives 1; any width of 620 or more keeps layer 0.
        if (width < 620) {
            if ((density >= 2 || class_size >=180) && zoom_levels > 2) {
                // if we have more than two layers then use the third layer as the base layer
                baseLayerIndex = 2;
            } else if ((density >= 1.5 || class_size >=128) && zoom_levels > 1){
                // if we have more than one layer then use the second layer as the base layer
                baseLayerIndex = 1;
            }
        }

        scale = 1.0f;
        tileWidth = tilewidth;
        gsivColumnScale = columnscale;
        zoomLevels = zoom_levels;
        pageIndex = page_index;
        currentLayer = -1;
        basePageWidth = width;


        layers = new TDIGSIVImageCanvasLayer[zoomLevels];

        addOnLayoutChangeListener(layoutChangeListener);

        // A layer whose JSON entry fails is logged and left null in the array, which later loops
        // skip.
        for (Integer i = 0; i < zoomLevels; i++) {
            try {
                JSONObject object = layerdata.getJSONObject(i);

                int r = object.getInt("rows");
                int c = object.getInt("columns");

                // Zoom level for this layer
                int z = object.getInt("zoom");

                // Width of the layer in pixels
                int lw = object.getInt("layerwidth");

                TDIGSIVImageCanvasLayer layer = new TDIGSIVImageCanvasLayer(context, prefix,
                                                                            c, r,
                                                                            i, page_index,
                                                                            z, lw, gsivtype);
                // Exactly the layer at baseLayerIndex is flagged as base; if that entry failed to
                // parse, no layer carries the flag.
                layer.setBaseLayer(i == baseLayerIndex);
                layers[i] = layer;
                addView(layer);
                // The pivot sits at the top-left corner, so any scaling of a layer grows it
                // rightward and downward from the page origin.
                layer.setPivotX(0);
                layer.setPivotY(0);
            } catch (Exception e) {
                Log.e(TAG, "Exception while initialising layers", e);
            }
        }
    }

    public void zoomingBegan() {
        zooming = true;
        setDrawingCacheEnabled(true);
    }

    public void zoomingEnded(float zoom_level, View canvasView) {
        zooming = false;
        zoomChanged(zoom_level, canvasView);
    }

    public void zoomChanged(float zoom_level, View canvasView) {
        zoomChanged(zoom_level, canvasView, 0.3f);
    }


    private void zoomChanged(float zoom_level, View canvasView, float bias) {
        scale = zoom_level;

        // Which layer should be shown?
        int layerToShow = baseLayerIndex + (Math.round(zoom_level + bias) - 1);

        // Example with base 0: zoom 1.1 plus bias 0.3 rounds 1.4 to 1, giving layer 0, while zoom
        // 1.2 rounds 1.5 to 2, giving layer 1; the clamp below keeps the result between the base
        // layer and the last layer.
        if (layerToShow < baseLayerIndex) {
            layerToShow = baseLayerIndex;
        } else if (layerToShow >= layers.length) {
            layerToShow = layers.length - 1;
        }

        Rect r = new Rect();
        getGlobalVisibleRect(r);

        // If we need to swap to a different layer then do it
        if (layerToShow != currentLayer) {
            Log.d(TAG, "Checking layers began");
            // Layers below the base index are never loaded or cleared here, and the base layer
            // itself is neither loaded nor cleared; only finer layers are.
            for(int x = baseLayerIndex; x < layers.length; x++) {
                TDIGSIVImageLayerType layer = layers[x];
                if (layer == null) continue;
                if (x == layerToShow) {
                    Log.d(TAG, "Showing layer: "+ x + ". For zoom level: " + zoom_level +
                    ". On page: " + pageIndex);
                    if (layerToShow != currentLayer) {
                        if (!layer.isBaseLayer()) {
                            layer.loadImagesInRect(r);
                        }
                    }
                } else {
                    // When zooming out, clear the tiles of hidden layers that are not the base layer
                    if (currentLayer > layerToShow) {
                        // This point is reached only when moving to a coarser layer, since
                        // currentLayer still holds the previous choice; on the first call it is
                        // -1, so nothing is cleared.
                        if (!layer.isBaseLayer()) {
                            Log.d(TAG, "Clearing layer: " + x + ". For zoom level: " + zoom_level +
                                    ". On page: " + pageIndex);
                            layer.clearImages();
                        }
                    }
                }
            }
            Log.d(TAG, "Checking layers ended");
            currentLayer = layerToShow;
        }
    }

    public void positionChanged() {
        Rect r = new Rect();
        getGlobalVisibleRect(r);
        for(Integer x = 0; x < layers.length; x++) {
            TDIGSIVImageLayerType layer = layers[x];
                // Only the layer chosen by the last zoomChanged reloads, using the rectangle this
                // view now covers on screen.
                if (x == currentLayer && layer != null) {
                    Log.i(TAG, "Layer " + x + " should be loading tiles in position");
                    layer.loadImagesInRect(r);
                }
        }
    }

    private OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            positionChanged();

        }
    };

    public void updatePageIndex(int pageindex) {
        pageIndex = pageindex;
        for (int x = 0; x < layers.length; x++) {
            TDIGSIVImageLayerType layer = layers[x];

            if (layer != null) {
                layer.updatePageIndex(pageIndex);

                // If this is the base layer or the first layer we should load its visible tiles
                if (layer.isBaseLayer() || x == 0) {
                    // When the base layer is 0, only one layer loads here; otherwise both layer 0
                    // and the base layer fetch tiles for the visible rectangle, with no zoom
                    // change needed first.
                    Rect r = new Rect();
                    getGlobalVisibleRect(r);
                    layer.loadImagesInRect(r);
                }

            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;

        layoutLayers();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(changed) {
            layoutLayers();
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public float tileWidthForLayer(TDIGSIVImageLayerType layer) {
        float is = w;
        float lw = layer.getLayerWidth();
        float ls = is / lw;
        // Example: view width 1000, layer width 2000 and tile width 256 give 256 times 0.5, so 128
        // view pixels per tile; before onSizeChanged, w is 0 and the result is 0.
        float t = tileWidth * ls;

        if (layer.getLayerIndex() == 0) {
            Log.i(TAG, "Page: " + pageIndex + " Layer: " + layer.getLayerIndex() + ". LayerWidth: " + lw + ", imageWidth: " + is + " layerScale: " + ls + ", t: " + t);
        }

        return t;
    }

    private void layoutLayers() {
        Log.v(TAG, "Image "+ pageIndex + " received layout signal");
        for(TDIGSIVImageLayerType layer: layers) {
            if (layer == null) continue;
            // Every layer takes this view's current size; the params object is changed in place
            // and set again so the layer requests a new layout.
            layer.getLayoutParams().width = w;
            layer.getLayoutParams().height = h;
            layer.setLayoutParams(layer.getLayoutParams());
        }
        Log.v(TAG, "Requesting layout");
    }
}
