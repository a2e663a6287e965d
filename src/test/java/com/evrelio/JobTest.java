/*
 * Base for Robolectric tests that drive the app against servers that StandInServer starts once per
 * test class. Subclasses use waitUntil to let queued work finish and find to pick views out of the
 * resulting tree.
 */
package com.evrelio;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A job run as the user runs it: the app under Robolectric, against the stand-in servers. */
public abstract class JobTest {

    @BeforeClass
    public static void startServers() throws IOException {
        StandInServer.start();
    }

    /** Runs the main looper while the app's background work answers, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Gives the condition 20 seconds. Each idle runs every task already queued on the main
        // looper, so results posted from background threads are handled before each check.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop here.
                fail("timed out waiting for " + what);
            }
            try {
                // The 50 ms pause lets background threads make progress between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the type in the tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Same depth-first order as Utils.getViewByType, but the result is cast to the requested
        // type.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
