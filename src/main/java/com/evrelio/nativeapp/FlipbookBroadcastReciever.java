/*
 * Forwards every broadcast it receives to a single callback as an online flag, computed at that
 * moment by FlipbookUtils.isNetworkOnline. Which broadcasts arrive depends on how the receiver is
 * registered.
 */
package com.evrelio.nativeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

/**
 * Receives connectivity changes and tells the callback whether the device is now online.
 */
public class FlipbookBroadcastReciever extends BroadcastReceiver {

    public interface FlipbookConnectivityCallback {
        void networkConnectionChanged(boolean online);
    }

    private FlipbookConnectivityCallback networkCallback;

    public void setNetworkCallback(FlipbookConnectivityCallback networkCallback) {
        this.networkCallback = networkCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a callback is set, or after it is set to null, are
        // dropped.
        if (networkCallback != null) {
            networkCallback.networkConnectionChanged(FlipbookUtils.isNetworkOnline(context));
        }
    }
}
