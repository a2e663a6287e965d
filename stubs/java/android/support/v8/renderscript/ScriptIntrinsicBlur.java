/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * package registry serves here. Only the members the blur helper calls; nothing is rendered.
 */
package android.support.v8.renderscript;

/**
 * No blur is rendered: forEach copies the input to the output unchanged.
 */
public class ScriptIntrinsicBlur {

    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * The radius is ignored; the library rejects values outside 0 < r <= 25.
     */
    public void setRadius(float radius) {
    }

    public void forEach(Allocation output) {
        Allocation.copyPixels(input.bitmap, output.bitmap);
    }
}
