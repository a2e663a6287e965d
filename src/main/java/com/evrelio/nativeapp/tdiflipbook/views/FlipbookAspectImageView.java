/*
 * An ImageView that derives one measured side from the other using an aspect ratio. The
 * adjust_dimension attribute chooses the side: DIMENSION_WIDTH (0, the default) computes width
 * from height, and any other value computes height from width. The ratio starts at 1.0 and changes
 * only through setAspectRatio.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evrelio.nativeapp.R;

public class FlipbookAspectImageView extends AppCompatImageView {

    private static final int DIMENSION_WIDTH = 0;
    private static final int DIMENSION_HEIGHT = 1;
    private float aspectRatio;
    private int adjust_dimension;

    public FlipbookAspectImageView(Context context) {
        super(context);
        adjust_dimension = DIMENSION_WIDTH;
        aspectRatio = 1.0f;
    }

    public FlipbookAspectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if( !isInEditMode() && attrs != null ) {
            try {
                // The styleable value is read through the styled attributes. A
                // NumberFormatException falls back to adjusting the width.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipbookAspectImageView);
                try {
                    adjust_dimension = a.getInt(R.styleable.FlipbookAspectImageView_adjust_dimension, DIMENSION_WIDTH);
                } finally {
                    a.recycle();
                }
            } catch (NumberFormatException nfe) {
                adjust_dimension = DIMENSION_WIDTH;
            }
        }
        else {
            adjust_dimension = DIMENSION_WIDTH;
        }
        aspectRatio = 1.0f;
    }

    /**
     * Works like the two-argument constructor, but passes defStyleAttr when reading styled
     * attributes and reads them in edit mode too.
     */
    public FlipbookAspectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if( attrs != null ) {
            try {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlipbookAspectImageView, defStyleAttr, 0);
                try {
                    adjust_dimension = a.getInt(R.styleable.FlipbookAspectImageView_adjust_dimension, DIMENSION_WIDTH);
                } finally {
                    a.recycle();
                }
            } catch (NumberFormatException nfe) {
                adjust_dimension = DIMENSION_WIDTH;
            }
        }
        else {
            adjust_dimension = DIMENSION_WIDTH;
        }
        aspectRatio = 1.0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In the layout editor the superclass measurement is kept unchanged.
        if (!isInEditMode()){
            if (adjust_dimension == DIMENSION_WIDTH) {
                int width = Math.round(getMeasuredHeight() *  aspectRatio);
                // DIMENSION_WIDTH derives the width from the height. For example, a height of 200
                // with ratio 1.5 gives a width of 300. The other dimension keeps its measured size.
                setMeasuredDimension(width, getMeasuredHeight());
            }
            else {
                // Any other adjust_dimension value derives the height: a width of 400 with ratio
                // 0.75 gives a height of 300.
                int height = Math.round(getMeasuredWidth() *  aspectRatio);
                setMeasuredDimension(getMeasuredWidth(), height);
            }
        }
    }

    /**
     * In width mode the ratio is width over height, otherwise height over width. No layout is
     * requested here, so the new ratio applies on the next measure pass.
     */
    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
    }
}
