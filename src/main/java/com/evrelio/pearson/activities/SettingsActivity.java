/*
 * Settings screen with two switches and two seek bars. onCreate first loads the stored values from
 * CacheController into the widgets, then adds listeners that save every later change at once. The
 * seek bars work in steps: progress p stands for (p + 1) * step, so the lowest position is one
 * step and the highest is 100.
 */
package com.evrelio.pearson.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;

/**
 * The settings screen: article cache, image cache, image quality and offline items per section.
 * Each change is stored through CacheController at once and, for the settings the app keeps in
 * AppDetails, applied there too.
 */
public class SettingsActivity extends Activity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /** Image quality is a percentage of the full width, from 10 to 100 in steps of 10. */
    private static final int IMAGE_QUALITY_STEP = 10;
    /** Offline items per section go from 5 to 100 in steps of 5. */
    private static final int OFFLINE_ITEMS_STEP = 5;

    /**
     * Kept as fields because the seek bar listeners change these labels after onCreate has
     * finished.
     */
    private TextView imageQualityLabel;
    private TextView offlineItemsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Switch articleCache = (Switch) findViewById(R.id.settings_article_cache);
        Switch imageCache = (Switch) findViewById(R.id.settings_image_cache);
        SeekBar imageQuality = (SeekBar) findViewById(R.id.settings_image_quality);
        SeekBar offlineItems = (SeekBar) findViewById(R.id.settings_offline_items);
        imageQualityLabel = (TextView) findViewById(R.id.settings_image_quality_label);
        offlineItemsLabel = (TextView) findViewById(R.id.settings_offline_items_label);

        // show the stored values before listening, so that showing them stores nothing
        articleCache.setChecked(CacheController.getCachedArticleCacheSetting());
        imageCache.setChecked(CacheController.getCachedImageCacheSetting());

        int quality = CacheController.getCachedImageQualitySetting();
        // 100 / 10 - 1 gives a maximum of 9, so positions 0 to 9 stand for 10% to 100%. A stored
        // 90 sets position 8, and (8 + 1) * 10 gives 90 again.
        imageQuality.setMax(100 / IMAGE_QUALITY_STEP - 1);
        // Integer division rounds down: a stored 25 puts the bar at position 1 (20%), but the
        // label still shows 25 until the bar is moved.
        imageQuality.setProgress(quality / IMAGE_QUALITY_STEP - 1);
        showImageQuality(quality);

        int items = CacheController.getOfflineItemsPerSection();
        // A maximum of 19 gives 5 to 100 items; a stored 20 sets position 3, which maps back to (3
        // + 1) * 5 = 20.
        offlineItems.setMax(100 / OFFLINE_ITEMS_STEP - 1);
        offlineItems.setProgress(items / OFFLINE_ITEMS_STEP - 1);
        showOfflineItems(items);

        articleCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "article cache: " + isChecked);
                CacheController.cacheArticleCacheSetting(isChecked);
                // Also written to AppDetails, so the running app uses the new value without
                // reading the cache again.
                AppDetails.articleCacheEnabled = isChecked;
            }
        });

        imageCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "image cache: " + isChecked);
                CacheController.cacheImageCacheSetting(isChecked);
                AppDetails.imageCacheEnabled = isChecked;
            }
        });

        imageQuality.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int quality = (progress + 1) * IMAGE_QUALITY_STEP;
                Log.d(TAG, "image quality: " + quality);
                CacheController.cacheImageQualitySetting(quality);
                AppDetails.imageQuality = quality;
                showImageQuality(quality);
            }
        });

        offlineItems.setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int items = (progress + 1) * OFFLINE_ITEMS_STEP;
                Log.d(TAG, "offline items per section: " + items);
                // Saved only through CacheController; unlike the other settings, it is not copied
                // into AppDetails here.
                CacheController.cacheOfflineItemsPerSection(items);
                showOfflineItems(items);
            }
        });
    }

    private void showImageQuality(int quality) {
        imageQualityLabel.setText("Image quality: " + quality + "%");
    }

    private void showOfflineItems(int items) {
        offlineItemsLabel.setText("Offline items per section: " + items);
    }

    /**
     * Empty start and stop methods, so each seek bar listener above has to implement only
     * onProgressChanged.
     */
    private abstract static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
