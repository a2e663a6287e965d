/*
 * A page rectangle in cell coordinates, together with the scale and aspect ratio it was computed
 * with.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

public class PageFrame {

    public float x;
    public float y;
    public float width;
    public float height;
    public float pageScale;
    public float ratio;

    public PageFrame(float x,float y,float width, float height, float pageScale, float ratio) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pageScale = pageScale;
        this.ratio = ratio;
    }

    /**
     * Compares only position and size, as exact floats; pageScale and ratio are ignored, so two
     * frames count as equal even when those differ.
     */
    public boolean isEqualTo(PageFrame otherFrame) {
        return otherFrame.x == this.x && otherFrame.y == this.y && otherFrame.width == this.width && otherFrame.height == this.height;
    }

    public String toString() {
        return "PageFrame:("+x+", "+y+", "+width+", "+height+")";
    }

}
