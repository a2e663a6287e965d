/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no package registry serves here.
 * There is no crash server, so starting the kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
