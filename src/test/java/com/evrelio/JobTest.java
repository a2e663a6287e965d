package com.evrelio;

import android.os.Looper;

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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
