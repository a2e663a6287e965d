/*
 * Animates a view's layout height and width in a straight line from the start values to the target
 * values. Each frame writes the new size into the view's layout params and requests a layout.
 */
package com.evrelio.pearson.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Custom animation for resizing a view.
 */

public class ResizeAnimation extends Animation {
    final int targetHeight;
    final int targetWidth;
    View view;
    int startHeight;
    int startWidth;

    public ResizeAnimation(View view, int targetHeight, int startHeight, int targetWidth, int startWidth) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
        this.startHeight = startHeight;
        this.startWidth = startWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        // Equal start and target values skip the arithmetic, so the size stays exact.
        if (startHeight == targetHeight) {
            newHeight = startHeight;
        } else {
            // Linear blend truncated to int, e.g. start 100 and target 300 at time 0.25 give 150.
            newHeight = (int) (startHeight * (1.0F - interpolatedTime) + targetHeight * interpolatedTime);
        }
        int newWidth;
        if (startWidth == targetWidth) {
            newWidth = startWidth;
        } else {
            newWidth = (int) (startWidth * (1.0F - interpolatedTime) + targetWidth * interpolatedTime);
        }

        // The layout params are changed directly, so the view keeps the last frame's size after
        // the animation ends.
        view.getLayoutParams().height = newHeight;
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's bounds change while it runs.
        return true;
    }
}
