/*
 * Lets a tile layer ask its parent view for the tile width in pixels.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

public interface TDIGSIVImageLayerDelegate {
    float tileWidthForLayer(TDIGSIVImageLayerType layer);
}
