/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * package registry serves here. Only the members the blur helper calls; nothing is rendered.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * A bitmap's pixels: the allocation works on the bitmap it was made from.
 */
public class Allocation {

    final Bitmap bitmap;

    private Allocation(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap target) {
        if (target != bitmap) {
            copyPixels(bitmap, target);
        }
    }

    static void copyPixels(Bitmap from, Bitmap to) {
        // When the bitmaps differ in size, only their shared top-left area is copied; the library
        // throws on a size mismatch.
        int width = Math.min(from.getWidth(), to.getWidth());
        int height = Math.min(from.getHeight(), to.getHeight());
        int[] pixels = new int[width * height];
        from.getPixels(pixels, 0, width, 0, 0, width, height);
        to.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
