/*
 * Hosts one child view at index 0, sizes it during zooming, and passes pan and zoom events to it
 * when it implements ZoomLayoutInsertEventHandler. On a size change, a child that is still
 * unmeasured and unzoomed is stretched to this layout's size. zoomingBegan captures the child's
 * reported unzoomed size. zoomingLevelChanged multiplies that size by the scale and writes it into
 * the child's layout params, and zoomingEnded records the final scale. zoomingBegan has to run
 * before zoomingLevelChanged, because the stored sizes otherwise stay 0 and the child is resized
 * to nothing.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ZoomLayoutInsert extends FrameLayout {

    private static final String TAG = "ZoomLayoutInsert";
    /**
     * Child size captured at scale 1 by zoomingBegan; zoomingLevelChanged scales these values
     * rather than the current size, so repeated level changes do not compound.
     */
    private int ogViewWidth;
    private int ogViewHeight;

    public interface ZoomLayoutInsertEventHandler {
        int insertViewWidth();
        int insertViewHeight();
        void wrapperDidPan();
        void zoomingBegan(float scale);
        void zoomingLevelChanged(float scale);
        void zoomingEnded(float scale);
    }

    private int viewWidth;
    private int viewHeight;
    /**
     * Last scale passed to zoomingLevelChanged or zoomingEnded; 1.0 means unzoomed, and it gates
     * both the initial child sizing and the capture of the original size.
     */
    private float currentScale = 1.0f;

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public ZoomLayoutInsert(@NonNull Context context) {
        super(context);
        initCommon(context);
    }

    public ZoomLayoutInsert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public ZoomLayoutInsert(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Only a child that has not been laid out yet (0 by 0) at scale 1 is stretched, so a child
        // already sized by zooming keeps its zoomed dimensions when this layout resizes.
        if (child() != null && child().getHeight() == 0 && child().getWidth() == 0 && currentScale == 1.0f) {
            ViewGroup.LayoutParams layoutParams = child().getLayoutParams();
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
            child().setLayoutParams(layoutParams);
        }
    }

    private void initCommon(Context context) {
    }

    private View child(){
        return getChildAt(0);
    }


    /** The following methods, which are all package private, forward messages to the layout's
     * direct subview if that view conforms to ZoomLayoutInsertEventHandler.
     */

    void wrapperDidPan(){
        if (child() instanceof ZoomLayoutInsertEventHandler){
            ((ZoomLayoutInsertEventHandler)child()).wrapperDidPan();
        }
    }

    void zoomingBegan(float scale){
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            Log.d("",  "3Passing zoom level: " + scale);
            ZoomLayoutInsertEventHandler zoomLayoutInsertEventHandler = (ZoomLayoutInsertEventHandler)child();
            zoomLayoutInsertEventHandler.zoomingBegan(scale);
            // The size is captured only when neither the recorded scale nor this view's own scaleX
            // shows a zoom, so the stored size is the unzoomed one.
            if (currentScale == 1.0f && this.getScaleX() == 1.0f){
                ogViewHeight = zoomLayoutInsertEventHandler.insertViewHeight();
                ogViewWidth = zoomLayoutInsertEventHandler.insertViewWidth();
            }
        }
    }

    void zoomingLevelChanged(float scale){
        this.currentScale = scale;
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            ZoomLayoutInsertEventHandler zoomLayoutInsertEventHandler = (ZoomLayoutInsertEventHandler)child();
            ViewGroup.LayoutParams layoutParams = child().getLayoutParams();
            // Example: an original 800 by 1200 at scale 1.5 gives layout params of 1200 by 1800.
            layoutParams.width = Math.round(ogViewWidth * scale);
            layoutParams.height = Math.round(ogViewHeight * scale);
            child().setLayoutParams(layoutParams);
            Log.d(TAG, "Passing zoom level: " + scale);
            zoomLayoutInsertEventHandler.zoomingLevelChanged(scale);
        }
    }

    void zoomingEnded(float scale){
        this.currentScale = scale;
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            Log.d("",  "2Passing zoom level: " + scale);
            ((ZoomLayoutInsertEventHandler)child()).zoomingEnded(scale);
        }
    }

    void zoomChangeLite(float scale) {
        ZoomLayoutInsertEventHandler zoomLayoutInsertEventHandler = (ZoomLayoutInsertEventHandler) child();
    }
}
