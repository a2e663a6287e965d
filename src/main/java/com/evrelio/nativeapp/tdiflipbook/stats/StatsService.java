/*
 * Sends analytics items to a stats endpoint one at a time. reportStat appends to a queue in a
 * lazily created singleton. When nothing is in flight, nextItem takes the head and issues a
 * low-priority GET on a single-thread executor, and each response calls nextItem again until the
 * queue is empty. A failed item goes back to the end of the queue, and nextItem is rescheduled on
 * the main thread after a delay that grows with the error count; after 60 failures no more retries
 * are scheduled.
 */
package com.evrelio.nativeapp.tdiflipbook.stats;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StatsService {

    static private final String TAG = "StatsService";

    static public final int PRODUCTION = 0;
    static public final int TEST = 1;
    static public final int DEV = 2;
    static public final int SANDBOX = 3;

    static private StatsService instance;
    /**
     * Milliseconds per accumulated error: after the third failure the retry waits 2000 * 3 = 6000
     * ms.
     */
    private int baseDelay = 2000;
    private ArrayList<StatsItem> itemsToReport = new ArrayList<>();
    private Executor executor;
    /**
     * True from the moment a request is issued until nextItem finds the queue empty, including
     * while a retry is waiting; addStatItem checks it so it does not start a second chain.
     */
    private boolean running = false;
    /**
     * Counts failures for the whole life of the service; nothing in this class resets it, so
     * successes don't shorten later delays.
     */
    private int errorCount = 0;

    private StatsService() {
    }

    static private StatsService getInstance() {
        if (instance == null) {
            instance = new StatsService();
        }

        return instance;
    }

    static public void reportStat(final StatsItem item) {
        getInstance().addStatItem(item);
    }

    private synchronized void addStatItem(StatsItem item) {
        itemsToReport.add(item);

        if (!running) {
            nextItem();
        }
    }

    private synchronized void nextItem() {
        if (itemsToReport.size() > 0) {
            running = true;

            // Items leave in arrival order; the head is removed before the request so the next
            // call to nextItem sees the following item.
            final StatsItem item = itemsToReport.get(0);
            itemsToReport.remove(0);

            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }

            AndroidNetworking.get(endpoint(item.getEnvironment()))
                    .addQueryParameter("publicationUrl", item.getPublicationurl())
                    .addQueryParameter(item.getName(), item.getValue())
                    .addQueryParameter("fromPage", String.valueOf(item.getPageNumber()))
                    .addQueryParameter("timestamp", String.valueOf(item.getTimestamp()))
                    .addHeaders("User-Agent", "Flipbook-Viewer-Android")
                    .setPriority(Priority.LOW)
                    .setExecutor(executor)
                    .setTag("stats")
                    .getResponseOnlyFromNetwork()
                    .build().getAsString(new StringRequestListener() {
                @Override
                public void onResponse(String response) {
                    Log.v(TAG, "Stat reported: " + response);

                    nextItem();
                }

                @Override
                public void onError(ANError anError) {
                    errorCount ++;

                    Log.v(TAG, "Stat not reported: " + anError.getErrorDetail());

                    if (errorCount < 60) {
                        // requeue and retry with a growing delay
                        synchronized (StatsService.this) {
                            // Added at the tail, so items queued in the meantime are tried before
                            // this one is tried again.
                            itemsToReport.add(item);
                        }
                        // The Handler is bound to the main thread's Looper, since the callback
                        // thread may have none.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextItem();
                            }
                        }, baseDelay * errorCount);
                    } else {
                        // Drops every pending request tagged stats; no nextItem is scheduled from
                        // this path, so queued items are not sent from here.
                        AndroidNetworking.cancel("stats");
                    }
                }
            });
        } else {
            running = false;
        }
    }

    private String endpoint(int environment) {
        String endpointUrl = "https://stats.vendor.example/pixel";

        // Unmatched codes, including PRODUCTION, keep the default URL.
        switch (environment) {
            case DEV:
                endpointUrl = "https://dev-stats.vendor.example/pixel";
                break;
            case TEST:
                endpointUrl = "https://test-stats.vendor.example/pixel";
                break;
            case SANDBOX:
                endpointUrl = "http://localhost/pixel";
                break;
        }

        return endpointUrl;
    }

}
