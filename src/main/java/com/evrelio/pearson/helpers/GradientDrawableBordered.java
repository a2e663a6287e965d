/*
 * A GradientDrawable that remembers values it was given, so callers can read them back. It records
 * the stroke width from every setStroke overload, the gradient center and the colors passed at
 * construction. It also carries a free-form type label and a colorable flag.
 */
package com.evrelio.pearson.helpers;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;

/**
 * Extended GradientDrawable storing the stroke width separately and
 * the gradient colors set and center.
 *
 */

public class GradientDrawableBordered extends GradientDrawable {

    /**
     * Stays 0 until a setStroke overload is called; getStrokeWidth returns this value, not
     * anything read from the drawable.
     */
    private int backupStrokeWidth = 0;
    private boolean colorable = true;
    private String type = "";
    private int [] colorsSet;
    /**
     * Starts at 0.5, the middle of the bounds, so the getters report the middle until
     * setGradientCenter is called.
     */
    private float gradCenterX = 0.5F;
    private float gradCenterY = 0.5F;

    /**
     * The no-argument constructor leaves colorsSet null and type empty.
     */
    public GradientDrawableBordered(){

    }

    public GradientDrawableBordered(Orientation orientation, int[] colors, String type) {
        super(orientation, colors);
        this.type = type;
        // The array reference is kept as given, so later changes to the caller's array show
        // through getColorsSet.
        colorsSet = colors;
    }

    public int [] getColorsSet(){
        return colorsSet;
    }

    public float getGradCenterX(){
        return gradCenterX;
    }
    public float getGradCenterY(){
        return gradCenterY;
    }

    @Override
    public void setGradientCenter(float x, float y){
        super.setGradientCenter(x, y);
        gradCenterX = x;
        gradCenterY = y;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStrokeWidth(){
        return backupStrokeWidth;
    }

    public void setColorable(boolean colorable) {
        this.colorable = colorable;
    }

    public boolean getColorable(){
        return colorable;
    }

    @Override
    public void setStroke(int width, @ColorInt int color) {
        super.setStroke(width, color);
        this.backupStrokeWidth = width;
    }

    @Override
    public void setStroke(int width, ColorStateList colorStateList) {
        super.setStroke(width, colorStateList);
        this.backupStrokeWidth = width;
    }

    @Override
    public void setStroke(int width, @ColorInt int color, float dashWidth, float dashGap) {
        super.setStroke(width, color, dashWidth, dashGap);
        this.backupStrokeWidth = width;
    }

    @Override
    public void setStroke(int width, ColorStateList colorStateList, float dashWidth, float dashGap) {
        super.setStroke(width, colorStateList, dashWidth, dashGap);
        this.backupStrokeWidth = width;
    }
}
