/*
 * Overlays a movable, resizable selection rectangle on a parent view and crops that part of the
 * parent into a bitmap. The rectangle's position comes from the width of the left spacer and the
 * height of the top spacer, and its size from its own layout params. On ACTION_DOWN, onTouchEvent
 * picks an edge or the whole rectangle; each ACTION_MOVE changes those sizes, and ACTION_UP clears
 * the choice. Clip captures the parent view's drawing cache, crops the rectangle's area and passes
 * the result to the delegate, while Cancel asks the delegate to close the tool. Both the delegate
 * and the parent view are held through weak references.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.measureableViews.MeasureableFrameLayout;
import com.evrelio.nativeapp.tdiflipbook.views.measureableViews.MeasureableImageView;

import java.lang.ref.WeakReference;

public class ClippingToolView extends FrameLayout {

    /**
     * Which part of the selection the current gesture drags; MOVE is the default and means the
     * whole rectangle.
     */
    private enum TouchType {
        LEFT, RIGHT, TOP, BOTTOM, MOVE
    }

    /**
     * The selection rectangle; its hit rect gives both the touch zones and the crop area.
     */
    private MeasureableImageView clippingView;

    /**
     * Spacers before the selection: the width of the left one and the height of the top one set
     * the selection's left and top offsets.
     */
    private MeasureableFrameLayout layout_left;
    private MeasureableFrameLayout layout_top;

    private Button btnCancel;
    private Button btnClip;

    private ImageView resizeBallLeft;
    private ImageView resizeBallTop;
    private ImageView resizeBallRight;
    private ImageView resizeBallBottom;

    /**
     * Held weakly, so this view doesn't keep its owner alive. setDelegate must be called before
     * either button is tapped, because getDelegate dereferences this field; a collected delegate
     * makes get() return null.
     */
    private WeakReference<ClippingToolViewDelegate> delegate;
    // Getters & Setters
    public void setDelegate(ClippingToolViewDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    private ClippingToolViewDelegate getDelegate() {
        return this.delegate.get();
    }

    /**
     * Touch position of the previous event, so each move applies only the change since that event,
     * not since the touch began.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * True while a gesture that began on the selection or on an edge band is being tracked.
     */
    private boolean touchDown = false;

    /**
     * Set on ACTION_DOWN and reset to MOVE on ACTION_UP.
     */
    private TouchType touchTpye;

    /**
     * The view whose drawing is captured when Clip is tapped.
     */
    private WeakReference<View> parentView;

    /**
     * Every constructor takes the view to clip from and runs the same setup.
     */
    public ClippingToolView(Context context, AttributeSet attrs, int defStyle, View parentView) {
        super(context, attrs, defStyle);
        initCommon(context, parentView);
    }

    public ClippingToolView(Context context, AttributeSet attrs, View parentView) {
        super(context, attrs);
        initCommon(context, parentView);
    }

    public ClippingToolView(Context context, View parentView) {
        super(context);
        initCommon(context, parentView);
    }

    /**
     * Inflates the layout into this view and looks up the children that touch handling and
     * clipping use. It must run before any touch, because onTouchEvent uses those children without
     * null checks.
     */
    private void initCommon(final Context context, View view) {
        inflate(context, R.layout.clipping_tool_selection_window, this);
        this.parentView = new WeakReference<>(view);

        clippingView = findViewById(R.id.clipping_selection_image);

        btnCancel = findViewById(R.id.cancel_button);
        btnClip = findViewById(R.id.clip_button);

        btnClip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extractImage();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDelegate().closeClippingTool(ClippingToolView.this);
            }
        });

        layout_left = findViewById(R.id.frameLayout_left);
        layout_top = findViewById(R.id.frameLayout_top);

        // Makes this view clickable so that touches don't pass through onto the main canvas
        setClickable(true);

        // Resize handles
        resizeBallLeft = findViewById(R.id.resize_ball_left);
        resizeBallTop = findViewById(R.id.resize_ball_top);
        resizeBallRight = findViewById(R.id.resize_ball_right);
        resizeBallBottom = findViewById(R.id.resize_ball_bottom);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Half-width, in pixels, of the band around each edge that grabs that edge; each band is
        // 30 pixels across, centred on its edge.
        final int sensitivity = 15;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Rect rectOfView = new Rect();
                clippingView.getHitRect(rectOfView);

                touchTpye = TouchType.MOVE; // Initialize the touch type

                // For a hit rect with left 100, top 50, right 300 and bottom 250, the left band
                // spans x 85 to 115 and y 50 to 250. Rect.contains includes the left and top
                // bounds but excludes the right and bottom ones.
                Rect leftSide = new Rect(rectOfView.left - sensitivity, rectOfView.top, rectOfView.left + sensitivity, rectOfView.bottom);
                Rect rightSide = new Rect(rectOfView.right - sensitivity, rectOfView.top, rectOfView.right + sensitivity, rectOfView.bottom);
                Rect topSide = new Rect(rectOfView.left, rectOfView.top - sensitivity, rectOfView.right, rectOfView.top + sensitivity);
                Rect bottomSide = new Rect(rectOfView.left, rectOfView.bottom - sensitivity, rectOfView.right, rectOfView.bottom + sensitivity);

                // Left side
                if (leftSide.contains((int) event.getX(), (int) event.getY())) {
                    // Edges are tested in the order left, right, top, bottom, so a touch inside
                    // two bands takes the first one. For example, (110, 60) lies in both the left
                    // band and the top band (y 35 to 65), and it selects LEFT.
                    touchTpye = TouchType.LEFT;
                    resizeBallLeft.setImageResource(R.drawable.clipping_rect_selected);
                }

                // Right side
                else if (rightSide.contains((int) event.getX(), (int) event.getY())) {
                    touchTpye = TouchType.RIGHT;
                    resizeBallRight.setImageResource(R.drawable.clipping_rect_selected);
                }

                // Top side
                else if (topSide.contains((int) event.getX(), (int) event.getY())) {
                    touchTpye = TouchType.TOP;
                    resizeBallTop.setImageResource(R.drawable.clipping_rect_selected);
                }

                // Bottom side
                else if (bottomSide.contains((int) event.getX(), (int) event.getY())) {
                    touchTpye = TouchType.BOTTOM;
                    resizeBallBottom.setImageResource(R.drawable.clipping_rect_selected);
                }

                // Start tracking if the touch is inside the selection or on one of its sides
                if (rectOfView.contains((int) event.getX(), (int) event.getY()) || touchTpye != TouchType.MOVE) {
                    // A touch outside both the rectangle and every edge band leaves touchDown
                    // false, so the moves that follow change nothing.
                    startX = event.getX();
                    startY = event.getY();
                    touchDown = true;
                }

                break;

            case MotionEvent.ACTION_UP:
                // Ends the gesture, whatever touch type was active.
                touchDown = false;

                clippingView.setBackgroundColor(Color.TRANSPARENT);

                // Only an edge gesture set a handle to the selected image, so only then are all
                // four handles reset.
                if (touchTpye != TouchType.MOVE) {
                    // Reset "normal" image views for side resizing
                    resizeBallLeft.setImageResource(R.drawable.clipping_rect_normal);
                    resizeBallTop.setImageResource(R.drawable.clipping_rect_normal);
                    resizeBallRight.setImageResource(R.drawable.clipping_rect_normal);
                    resizeBallBottom.setImageResource(R.drawable.clipping_rect_normal);
                }

                // Back to the default touch type
                touchTpye = TouchType.MOVE;

                break;

            case MotionEvent.ACTION_MOVE:
                // Diffs are measured from the previous event; for example, a finger moving from x
                // 120 to 130 gives diffX 10.
                if (touchDown) {
                    float currentX = event.getX();
                    float currentY = event.getY();

                    float diffX = currentX - startX;
                    float diffY = currentY - startY;

                    float newX, newY;

                    // newX and newY are the rectangle's proposed top-left corner after the drag;
                    // only the MOVE case uses them.
                    newX = clippingView.getX() + (diffX);
                    newY = clippingView.getY() + (diffY);

                    Rect parentRect = new Rect();
                    // Bounds of this whole view, used to keep a moved rectangle inside it.
                    this.getHitRect(parentRect);

                    switch (touchTpye) {
                        case LEFT:
                            // Dragging the left edge keeps the right edge fixed: the rectangle
                            // shrinks by diffX while the left spacer grows by the same amount. For
                            // example, width 200 and spacer 50 with diffX 10 give 190 and 60. The
                            // width is kept at least 1, as for the right edge.
                            diffX = Math.min(diffX, clippingView.viewWidth - 1);
                            clippingView.getLayoutParams().width = Math.round(clippingView.viewWidth - diffX);
                            // Setting the params back, even as the same object, is what makes the
                            // view lay itself out again; editing the width field alone would not
                            // show the change.
                            clippingView.setLayoutParams(clippingView.getLayoutParams());

                            layout_left.getLayoutParams().width = Math.round(layout_left.viewWidth + diffX);
                            layout_left.setLayoutParams(layout_left.getLayoutParams());

                            break;
                        case RIGHT:
                            // The right and bottom edges only change size; the size is kept at
                            // least 1 so a large negative diff cannot shrink it to zero or below.
                            clippingView.getLayoutParams().width = Math.max(1, (int) (clippingView.getLayoutParams().width + diffX));
                            clippingView.setLayoutParams(clippingView.getLayoutParams());

                            break;
                        case TOP:
                            // Works like LEFT on the vertical axis. For example, height 150,
                            // spacer 40 and diffY -20 give 170 and 20, and the cap on diffY keeps
                            // the height at least 1.
                            diffY = Math.min(diffY, clippingView.viewHeight - 1);
                            clippingView.getLayoutParams().height = Math.round(clippingView.viewHeight - diffY);
                            clippingView.setLayoutParams(clippingView.getLayoutParams());


                            layout_top.getLayoutParams().height = Math.round(layout_top.viewHeight + diffY);
                            layout_top.setLayoutParams(layout_top.getLayoutParams());
                            break;

                        case BOTTOM:
                            // As with RIGHT, the new height is truncated toward zero and kept at
                            // least 1; the top spacer is untouched, so the top edge stays where it
                            // is.
                            clippingView.getLayoutParams().height = Math.max(1, (int) (clippingView.getLayoutParams().height + diffY));
                            clippingView.setLayoutParams(clippingView.getLayoutParams());
                            break;
                        case MOVE:
                            // The destination is truncated to whole pixels before the bounds
                            // check.
                            int destX = (int) newX;
                            int destY = (int) newY;

                            // The move is applied only if both the new top-left and bottom-right
                            // corners lie inside this view. Otherwise the step is dropped rather
                            // than clamped, so a drag past an edge leaves the rectangle where it
                            // was. Because Rect.contains excludes right and bottom, the far corner
                            // must stay strictly inside.
                            if (parentRect.contains(destX, destY) && parentRect.contains(destX + clippingView.viewWidth, destY + clippingView.viewHeight)) {
                                RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) layout_left.getLayoutParams();
                                leftParams.width = destX;
                                layout_left.setLayoutParams(leftParams);

                                RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) layout_top.getLayoutParams();
                                topParams.height = destY;
                                layout_top.setLayoutParams(topParams);
                            }

                            break;
                    }
                }

                // Runs for every move, tracked or not, so the next diff starts from this position.
                startX = event.getX();
                startY = event.getY();

                break;

        }

        // When nothing is tracked, the event falls to FrameLayout's handling, which also returns
        // true because initCommon made this view clickable.
        return touchDown || super.onTouchEvent(event);
    }

    /**
     * Crops the parent view's current rendering to the selection's hit rect and hands the result
     * to the delegate. The hit rect is taken before anything is hidden, and its left and top are
     * used directly as pixel offsets into the capture.
     */
    private void extractImage() {
        Rect rectOfView = new Rect();
        clippingView.getHitRect(rectOfView);

        // View we've been clipping out of
        View drawView = parentView.get();

        // The selection and its handles are hidden before the capture and stay hidden afterwards;
        // this method never shows them again.
        clippingView.setVisibility(INVISIBLE);
        resizeBallLeft.setVisibility(INVISIBLE);
        resizeBallTop.setVisibility(INVISIBLE);
        resizeBallRight.setVisibility(INVISIBLE);
        resizeBallBottom.setVisibility(INVISIBLE);

        // createBitmap rejects a zero or negative size, so an unmeasured selection is cropped as 1
        // pixel.
        int width = clippingView.viewWidth > 0 ? clippingView.viewWidth : 1;
        int height = clippingView.viewHeight > 0 ? clippingView.viewHeight : 1;

        drawView.setDrawingCacheEnabled(true);
        // getDrawingCache renders the parent while caching is on; caching is switched off and the
        // cache destroyed right afterwards, so no cache is kept between clips.
        Bitmap viewCache = Bitmap.createBitmap(drawView.getDrawingCache());
        drawView.setDrawingCacheEnabled(false);
        drawView.destroyDrawingCache();

        // Keeps the crop inside the captured bitmap
        width = Math.min(width, viewCache.getWidth() - rectOfView.left);
        // For example, a capture 1000 pixels wide with left 900 and width 200 crops only 100
        // pixels, because createBitmap throws if the area runs past the source's right or bottom
        // edge.
        height = Math.min(height, viewCache.getHeight() - rectOfView.top);

        // Cuts the selected area out of the captured view
        Bitmap b = Bitmap.createBitmap(viewCache, rectOfView.left, rectOfView.top, width, height);

        getDelegate().clippingToolGotBitmap(this, b);
    }

}
