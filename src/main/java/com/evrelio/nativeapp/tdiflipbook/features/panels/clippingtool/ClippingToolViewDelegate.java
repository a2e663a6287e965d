/*
 * Receives the clipping tool's results: the cropped bitmap from Clip, and a close request from
 * Cancel.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool;

import android.graphics.Bitmap;

public interface ClippingToolViewDelegate {

    void clippingToolGotBitmap(ClippingToolView clippingToolView, Bitmap bitmap);
    void closeClippingTool(ClippingToolView clippingToolView);

}
