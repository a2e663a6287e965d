/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * package registry serves here. Only the members the blur helper calls; nothing is rendered.
 */
package android.support.v8.renderscript;

public class Element {

    /**
     * The RenderScript argument is ignored.
     */
    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
