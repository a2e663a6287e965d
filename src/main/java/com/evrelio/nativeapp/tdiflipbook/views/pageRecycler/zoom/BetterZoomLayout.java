/*
 * Frame layout that pinch-zooms and pans one ZoomLayoutInsert child by moving and resizing it, and
 * reports progress to that child through callbacks. Two-pointer gestures go to a
 * ScaleGestureDetector, whose listener updates the zoom level while keeping the focal point fixed.
 * During a pinch the child is only scaled visually; on ACTION_UP, completeZoom turns that scale
 * into a real layout width and height. When zoomed in and not pinching, single-finger moves shift
 * the child within bounds that keep it covering the layout. The zoom ranges from MIN_SCALE up to a
 * limit set by the canvas bitmap size and the book's maximum zoom level.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;

public class BetterZoomLayout extends FrameLayout implements ZoomLayout {

    private static final String TAG = "BetterZoomLayout";

    /**
     * Scale relative to this layout's own size; onScale keeps it within MIN_SCALE and maxZoom(),
     * and the reset methods return it to MIN_SCALE.
     */
    private float currentZoomLevel;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Last position given to the child; onScale zooms around it and completeZoom reapplies it.
     */
    private float lastViewX = 0;
    private float lastViewY = 0;
    /**
     * Size most recently requested through adjustViewSizeToScale, which completeZoom commits when
     * a pinch ends.
     */
    private float lastCalculatedWidth = 0;
    private float lastCalculatedHeight = 0;
    /**
     * True from onScaleBegin until the next ACTION_UP; while it is set, panning is skipped and
     * resizes use view scale instead of layout params.
     */
    private Boolean zoomInProgress;

    /**
     * Pointer position from the previous pan event; each ACTION_MOVE adds the delta since then to
     * translateX and translateY.
     */
    private float startX = 0;
    private float startY = 0;
    private float translateX = 0;
    private float translateY = 0;
    /**
     * Recomputed on each ACTION_MOVE: true when the step is 2 pixels or more on either axis.
     */
    private boolean dragged = false;
    /**
     * Hidden FIT_XY image view, kept in front and given the child's layout params in
     * onSizeChanged.
     */
    private ImageView imageView;

    /**
     * Set when the Context implements FlipbookDataProvider; it supplies the book's maximum zoom
     * level.
     */
    private FlipbookDataProvider dataSource;

    /**
     * Measured size of this layout, written by both onMeasure and onSizeChanged; the zoomed child
     * size is this size times currentZoomLevel.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Both start at 7000, which dispatchDraw treats as not yet read from the canvas.
     */
    private int maxCanvasWidth = 7000;
    private int maxCanvasHeight = 7000;

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }
    public BetterZoomLayout(Context context) {
        super(context);
        initCommon(context);
    }

    public BetterZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public BetterZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Read once on the first draw, while the width is still at its starting value: each axis
        // becomes the canvas maximum bitmap size less 150.
        if(maxCanvasWidth == 7000){
            maxCanvasWidth = canvas.getMaximumBitmapWidth() - 150;
            maxCanvasHeight = canvas.getMaximumBitmapHeight() - 150;
        }
        super.dispatchDraw(canvas);
    }

    public static final float MIN_SCALE = 1f;

    private float maxZoom(){
        // Integer division of the canvas limit by the view size, so 4000 / 1080 gives 3; this
        // needs a nonzero measured size.
        float max = Math.min(maxCanvasWidth / viewWidth, maxCanvasHeight / viewHeight);

        if (dataSource != null) {
            // The provider's book-info lookup can throw NullPointerException; when it does, the
            // canvas limit alone is kept.
            try {
                max = Math.min(dataSource.getBookInfo().getMaxZoomLevel(), max);
            } catch (NullPointerException ignore) {
                Log.w(TAG, "Could not get correct max zoom level.", ignore);
            }
            // A book maximum of 0 is treated as unset, and the canvas limit is used instead.
            if (max == 0) {
                max = Math.min(maxCanvasWidth / viewWidth, maxCanvasHeight / viewHeight);
            }
        }

        Log.v(TAG, "Using max zoom level of " + max);

        return max;
    }

    private void initCommon(Context ctx){
        zoomInProgress = false;
        currentZoomLevel = 1;
        // The pinch listener is an inner class, so it updates this instance's zoom fields in
        // place.
        scaleGestureDetector = new ScaleGestureDetector(ctx, new OnPinchListener());
        if (ctx instanceof FlipbookDataProvider) dataSource = (FlipbookDataProvider)ctx;
        this.setLayerType(LAYER_TYPE_HARDWARE, null);
        imageView = new ImageView(ctx);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image view is added first, and child() skips it because it searches only for a
        // ZoomLayoutInsert.
        addView(imageView);
        imageView.setVisibility(GONE);
        imageView.bringToFront();
    }

    public float getCurrentZoomLevel() {
        return currentZoomLevel;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getPointerCount();
        // Two or more pointers are intercepted so that pinches reach onTouchEvent instead of the
        // child.
        boolean passToChild = action > 1 || super.onInterceptTouchEvent(ev);

        // While zoomed in, run the event through onTouchEvent as well so panning still works.
        if (currentZoomLevel > MIN_SCALE && !passToChild) {
            onTouchEvent(ev);
        }

        return passToChild;
    }



    /**
     * Returns the child to this layout's own size at origin 0,0 and notifies it of the new level;
     * resetZoomP does the same without the notification.
     */
    public void resetZoom(){
        currentZoomLevel = MIN_SCALE;
        adjustViewSizeToScale(0,0, viewWidth, viewHeight);
        child().zoomingLevelChanged(currentZoomLevel);
    }

    /**
     * When onScaleEnd calls this, zoomInProgress is still set, so the child is only scaled here
     * and completeZoom applies the size on the next ACTION_UP.
     */
    public void resetZoomP(){
        currentZoomLevel = MIN_SCALE;
        adjustViewSizeToScale(0,0, viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // If there are more than 2 pointers, we fall back to the default handling.
        if (motionEvent.getPointerCount() > 2) {
            return super.onTouchEvent(motionEvent);
        }

        Boolean consumed = false;

        if (motionEvent.getPointerCount() == 2) {
            // Execute onTouch locally only if we are at 2 points (zooming)
            consumed = scaleGestureDetector.onTouchEvent(motionEvent);
        }

        // Panning runs only when no pinch is active and the content is zoomed in; at MIN_SCALE,
        // touches go to the default handling.
        if (!scaleGestureDetector.isInProgress() && !zoomInProgress && currentZoomLevel > MIN_SCALE) {
            // Not zooming, we will check if we need to pan the image or not.

            final int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    final float x = motionEvent.getX();
                    final float y = motionEvent.getY();
                    startX = x;
                    startY = y;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {

                    final float x = motionEvent.getX();
                    final float y = motionEvent.getY();
                    dragged = false;
                    // Deltas accumulate into the translation and the start point moves forward, so
                    // each event adds only its own step.
                    final float dx = x - startX;
                    final float dy = y - startY;
                    translateX += dx;
                    translateY += dy;
                    startX = x;
                    startY = y;
                    dragged = (
                        dx <= -2 || dx >= 2 || dy <= -2 || dy >= 2
                    );
                    break;
                }
            }


            if (dragged) {
                consumed = true;

                // The proposed origin is clamped between the view size minus the scaled size and
                // 0; a width of 1000 at zoom 2 allows x from -1000 to 0, so 50 becomes 0.
                float originX = imageView.getX() + translateX;
                float originY = imageView.getY() + translateY;

                float scaledWidth = viewWidth * currentZoomLevel;
                float scaledHeight = viewHeight * currentZoomLevel;

                int padding = 0;
                if (originX > padding) {
                    originX = padding;
                }
                if (originY > padding) {
                    originY = padding;
                }

                if (originX < (viewWidth - scaledWidth - padding)) {
                    originX = viewWidth - scaledWidth - padding;
                }

                if (originY < (viewHeight - scaledHeight - padding)) {
                    originY = viewHeight - scaledHeight - padding;
                }

                // The translation is recomputed from the clamped origin, so dragging past an edge
                // does not build up extra offset.
                translateX = originX - imageView.getX();
                translateY = originY - imageView.getY();

                adjustViewSizeToScale(originX, originY, scaledWidth, scaledHeight);
                child().wrapperDidPan();
            } else {
                consumed = false;
            }


        } else if (zoomInProgress && motionEvent.getAction() == MotionEvent.ACTION_UP){

            // We zoomed and stopped scrolling: apply the final size to the view.

            zoomInProgress = false;
            // The size comes from the latest onScale or resetZoomP call.
            completeZoom(lastCalculatedWidth, lastCalculatedHeight);
            consumed = true;
            child().zoomingEnded(currentZoomLevel);

        }

        // The event counts as handled here only for a consumed ACTION_MOVE; every other event also
        // goes to FrameLayout's handling.
        return (consumed && motionEvent.getAction() == MotionEvent.ACTION_MOVE) || super.onTouchEvent(motionEvent);
    }

    /**
     * This function adjust the view (and only the view, not the actual rendering) according to the given
     * width/height/X/Y/.
     *
     * @param viewX - X position
     * @param viewY - Y position
     * @param calculatedWidth - Width of the element
     * @param calculatedHeight - Height of the element
     */
    private void adjustViewSizeToScale(float viewX, float viewY, float calculatedWidth, float calculatedHeight){
        // Position and size are compared with the previous call, so the child is told of a pan
        // only when it moves and is resized only when its rounded size differs.
        boolean panned = lastViewX != viewX || lastViewY != viewY;
        boolean sizeChanged;
        lastViewX = viewX;
        lastViewY = viewY;

        int localViewWidth = child().getViewWidth();
        int localViewHeight = child().getViewHeight();

        if ( localViewWidth == Math.round(calculatedWidth) && localViewHeight == Math.round(calculatedHeight)
                ) {
            sizeChanged = false;
        } else {
            sizeChanged = true;
        }

        lastCalculatedWidth = calculatedWidth;
        lastCalculatedHeight = calculatedHeight;

        child().setX(viewX);
        child().setY(viewY);

        if (panned) {
            child().wrapperDidPan();
        }

        Log.v(TAG, "Panning to: " + viewX + "," + viewY);

        if (zoomInProgress) {
            // If we only move the view without changing its size, we will not resize the tileview
            // this, in turn, actually improves performances since we do not have to redraw it.
            // We otherwise scale it
            if(sizeChanged) {

                child().setPivotX(0);
                child().setPivotY(0);

                // The visual scale comes from the child's current size, so 1000 wide scaled to
                // 1500 gives 1.5; pivot 0,0 keeps the top-left corner at the set X and Y.
                float scaleX = calculatedWidth / child().getViewWidth();
                float scaleY = calculatedHeight / child().getViewHeight();
                child().setScaleX(scaleX);
                child().setScaleY(scaleY);


                child().zoomChangeLite(currentZoomLevel);
                Log.w(TAG, "Scaling to virtual size: " + viewWidth * currentZoomLevel + "x" + viewHeight * currentZoomLevel);
            }



        } else {
            if(sizeChanged) {

                // Outside a pinch the size is applied as real layout params, and any leftover
                // scale is reset to 1.
                ViewGroup.LayoutParams params = child().getLayoutParams();
                params.width = Math.round(calculatedWidth);
                params.height = Math.round(calculatedHeight);
                child().setLayoutParams(params);
                child().setPivotX(lastViewX);
                child().setPivotY(lastViewY);
                child().setScaleX(MIN_SCALE);
                child().setScaleY(MIN_SCALE);
                child().invalidate();

            }

        }

    }

    private void completeZoom(float width, float height){
        Log.v(TAG, "Completing zoom with last coords: " +lastViewX + "," + lastViewY);

        // The visual scale from the pinch is replaced by a real layout size with the same rounded
        // dimensions, then the last origin is reapplied.
        ViewGroup.LayoutParams params = child().getLayoutParams();
        params.width = Math.round(width);
        params.height = Math.round(height);

        Log.w(TAG, "Scaling to actual size: " + width + "x" + height);
        child().setScaleX(MIN_SCALE);
        child().setScaleY(MIN_SCALE);
        child().setLayoutParams(params);
        child().setX(lastViewX);
        child().setY(lastViewY);

        child().zoomingLevelChanged(currentZoomLevel);

    }

    public int getChildWidth(){
        return  child().getViewWidth();
    }

    public int getChildHeight(){
        return  child().getViewHeight();
    }

    /**
     * Returns the first child that implements ZoomLayoutInsert. Every caller, including
     * onSizeChanged, needs one to be present, or a RuntimeException is thrown.
     */
    private ZoomLayoutInsert child(){
        for(int i= 0; i < this.getChildCount(); ++i) {
            View nextChild = this.getChildAt(i);
            if (nextChild instanceof ZoomLayoutInsert){
                return (ZoomLayoutInsert)nextChild;
            }
        }
        throw new RuntimeException("Missing insert view");
    }

    public float getZoomLevel(){
        return currentZoomLevel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Size from the measure spec; onSizeChanged also writes these fields with the laid-out
        // size.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Gives the hidden image view the insert child's layout params.
        imageView.setLayoutParams(child().getLayoutParams());
    }

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            // A zoom that ends below 1.21 snaps back to MIN_SCALE.
            if(currentZoomLevel < 1.21){
                resetZoomP();
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Notifies the child, then sets the flag that makes later adjustViewSizeToScale calls
            // scale the child instead of relaying it out.
            child().zoomingBegan(currentZoomLevel);
            zoomInProgress = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The scale factor is the span ratio since the previous onScale, so the level is
            // multiplied, for example 2.0 times 1.1 gives 2.2, then clamped between MIN_SCALE and
            // maxZoom().
            float scaleFactor = detector.getScaleFactor();

            final float previousZoomLevel = currentZoomLevel;
            currentZoomLevel *= scaleFactor;

            currentZoomLevel = currentZoomLevel < MIN_SCALE ? MIN_SCALE : currentZoomLevel;
            currentZoomLevel = currentZoomLevel*100 / 100;

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            currentZoomLevel = Math.max(MIN_SCALE, Math.min(currentZoomLevel, maxZoom()));

            if (previousZoomLevel != currentZoomLevel) {

                // Get the viewbox (location + size)
                float originX = lastViewX;
                float originY = lastViewY;

                float width = viewWidth * currentZoomLevel;
                float height = viewHeight * currentZoomLevel;

                // Calculate the distance from the pivot point of the view, then alter that relative position
                // according to current zoom level.
                float focusedX = focusX - originX;
                float focusedY = focusY - originY;
                // Keeps the focal point still: a focus 300 px from the origin with factor 1.1
                // moves 30 px further out, so the origin shifts 30 px left.
                float newX = (focusedX * scaleFactor - focusedX);
                float newY = (focusedY * scaleFactor - focusedY);

                // Make sure the origin point is correct, and not smaller than permitted
                originX = originX - newX;
                originY = originY - newY;
                float padding = 0;
                // Same bounds as panning: the origin stays between the view size minus the zoomed
                // size and 0.
                if (originX > padding) originX = padding;
                if (originY > padding) originY = padding;

                if (originX < (viewWidth - width - padding))
                    originX = viewWidth - width - padding;

                if (originY < (viewHeight - height - padding))
                    originY = viewHeight - height - padding;


                // Store translation data
                translateY = originY;
                translateX = originX;

                // Because onScaleBegin set zoomInProgress, this resize goes through the scale
                // path.
                adjustViewSizeToScale(originX, originY, width, height);
                long start = System.currentTimeMillis();
                Log.i("TIME", "time taken " + (System.currentTimeMillis() - start));

            }

            return true;
        }

    }
}
