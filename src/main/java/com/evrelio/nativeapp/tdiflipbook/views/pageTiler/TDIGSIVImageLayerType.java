/*
 * Common contract of both tile layer views, letting a parent load visible tiles, switch pages,
 * clear tiles and size either kind alike.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.graphics.Rect;
import android.view.ViewGroup;

public interface TDIGSIVImageLayerType {

    void setBaseLayer(boolean baseLayer);

    Integer getLayerWidth();

    Integer getLayerIndex();

    boolean isBaseLayer();

    void loadImagesInRect(Rect rect);

    void updatePageIndex(Integer pageIndex);

    void clearImages();

    ViewGroup.LayoutParams getLayoutParams();
    void setLayoutParams (ViewGroup.LayoutParams params);
}
