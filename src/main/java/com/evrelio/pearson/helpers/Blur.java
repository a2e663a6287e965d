/*
 * Makes blurred copies of bitmaps with RenderScript's intrinsic blur, and can hand that work to
 * the image pipeline as a postprocessor. The postprocessor calls blurWithRenderScriptInPlace. That
 * method blurs into a new bitmap through blurWithRenderScript, then copies the pixels back over
 * the given bitmap. blurWithRenderScript first repacks the source as ARGB_8888, so both
 * allocations hold four 8-bit channels.
 */
package com.evrelio.pearson.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.facebook.imagepipeline.request.BasePostprocessor;

public class Blur {

    public static BasePostprocessor getBlurPostprocessor(final Context context) {
        // The returned postprocessor keeps the given Context and builds a new RenderScript context
        // for each bitmap it processes.
        return new BasePostprocessor() {
            @Override
            public void process(Bitmap bitmap) {
                blurWithRenderScriptInPlace(context, bitmap);
            }

            @Override
            public String getName() {
                // Every postprocessor built here reports this same fixed name to the pipeline.
                return "blurPostprocessor";
            }

        };
    }

    /**
     * Blurs {@code sourceBitmap} setting the blurred version over the original image.
     * <p> It Uses RenderScript.
     */
    public static void blurWithRenderScriptInPlace(Context context, Bitmap sourceBitmap) {
        Bitmap intermediateBitmap = blurWithRenderScript(context, sourceBitmap);
        // One int per pixel, sized from the blurred copy, which has the source's size; a 100x50
        // bitmap needs 5000 entries. setPixels then requires sourceBitmap to be mutable.
        int[] pixels = new int[intermediateBitmap.getWidth() * intermediateBitmap.getHeight()];
        intermediateBitmap.getPixels(pixels, 0, intermediateBitmap.getWidth(), 0, 0, intermediateBitmap.getWidth(), intermediateBitmap.getHeight());
        sourceBitmap.setPixels(pixels, 0, intermediateBitmap.getWidth(), 0, 0, intermediateBitmap.getWidth(), intermediateBitmap.getHeight());
    }

    /**
     * Blurs {@code sourceBitmap} using RenderScript and returns result blurred {@link Bitmap}.
     */
    public static Bitmap blurWithRenderScript(Context context, Bitmap sourceBitmap) {
        try {
            // Every source is converted, not only RGB565 ones; if the conversion throws, the
            // original bitmap is blurred as it is.
            sourceBitmap = RGB565toARGB888(sourceBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bitmap destBitmap =
                Bitmap.createBitmap(
                        sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);

        // A new RenderScript context is made on each call and destroyed before returning, so no
        // native state is kept between blurs.
        RenderScript renderScript = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(renderScript, sourceBitmap);
        Allocation output = Allocation.createFromBitmap(renderScript, destBitmap);

        ScriptIntrinsicBlur blur =
                ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(input);
        // A radius of 15 pixels; ScriptIntrinsicBlur accepts radii above 0 up to 25.
        blur.setRadius(15);
        blur.forEach(output);

        // forEach writes into the allocation, not the bitmap, so the result is copied out before
        // the context is destroyed.
        output.copyTo(destBitmap);
        renderScript.destroy();

        return destBitmap;
    }

    /**
     * {@link RenderScript} doesn't handle RGB565 bitmaps.
     */
    private static Bitmap RGB565toARGB888(Bitmap img) {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        // getPixels returns ARGB ints whatever the source config, so writing them into an
        // ARGB_8888 bitmap performs the conversion.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

        return result;
    }
}
