/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * package registry serves here. Only the members the blur helper calls; nothing is rendered.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /**
     * Empty here; the library's destroy releases the context.
     */
    public void destroy() {
    }
}
