/*
 * Process-wide Application subclass that prepares shared services before any activity runs.
 * attachBaseContext installs MultiDex first. onCreate then starts crash reporting, copies the
 * cached environment choices into AppDetails' static fields, and initializes Fresco's image
 * pipeline with a size-limited disk cache.
 */
package com.evrelio.pearson.controllers;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evrelio.pearson.content.AppDetails;
import com.facebook.cache.common.CacheErrorLogger;
import com.facebook.cache.common.CacheEvent;
import com.facebook.cache.common.CacheEventListener;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import io.fabric.sdk.android.Fabric;

public class ApplicationController extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts before the rest of initialization, so failures in the steps below
        // can still be reported.
        Fabric.with(this, new Crashlytics());

        // AppDetails holds these values in static fields that the rest of the app reads. The three
        // flags restore the environment selection saved in CacheController from an earlier run.
        AppDetails.appContext = getApplicationContext();
        AppDetails.useDevEnv = CacheController.getCachedUseDevEnv();
        AppDetails.useReleaseCandidateEnv = CacheController.getCachedUseReleaseCandidateEnv();
        AppDetails.useResellerEnv = CacheController.getCachedUseResellerEnv();

        configureFresco();
    }

    private void configureFresco() {
        Log.w("FRESCO", "Warning: fresco will not use disk cache at all if it cannot create cache file (512Mb)");
        // The cache limit shrinks as the device runs low on storage: 512 MB normally, 200 MB when
        // disk space is low and 20 MB when it is very low.
        DiskCacheConfig disk =  DiskCacheConfig.newBuilder(getApplicationContext())
                .setMaxCacheSize(512 * ByteConstants.MB)
                .setMaxCacheSizeOnLowDiskSpace(200 * ByteConstants.MB)
                .setMaxCacheSizeOnVeryLowDiskSpace(20 * ByteConstants.MB)
                .setCacheErrorLogger(new CacheErrorLogger() {
                    // Cache errors are dropped without logging.
                    @Override
                    public void logError(CacheErrorCategory category, Class<?> aClass, String s, Throwable throwable) {}
                }).setCacheEventListener(new CacheEventListener() {
                    // All cache events are ignored. The listener is registered but records
                    // nothing.
                    @Override
                    public void onHit(CacheEvent event) {

                    }
                    @Override
                    public void onMiss(CacheEvent event) {

                    }
                    @Override
                    public void onReadException(CacheEvent event) {

                    }
                    @Override
                    public void onEviction(CacheEvent event) {

                    }
                    @Override
                    public void onCleared() {

                    }

                    @Override
                    public void onWriteAttempt(CacheEvent event) {

                    }
                    @Override
                    public void onWriteSuccess(CacheEvent event) {

                    }
                    @Override
                    public void onWriteException(CacheEvent event) {

                    }
                })
                .build();
        // Downsampling lets large images be decoded at a reduced size, and the main disk cache
        // uses the limits above.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .setMainDiskCacheConfig(disk)
                .build();
        // This must run before any Fresco view or pipeline call. onCreate runs before any activity
        // starts, which ensures that.
        Fresco.initialize(getApplicationContext(), config);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so that classes in secondary dex files
        // can already be loaded when onCreate runs.
        MultiDex.install(this);
    }
}
