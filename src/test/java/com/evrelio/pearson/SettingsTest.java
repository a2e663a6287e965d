/*
 * Checks that choices made on the settings screen are stored and read back on the next start of
 * both the main activity and the settings screen. The test opens settings through the sign-in
 * form's settings button, turns off both caches and moves the two sliders. It then resets the
 * in-memory values to their defaults, so only the stored values can account for what follows.
 */
package com.evrelio.pearson;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evrelio.JobTest;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.activities.SettingsActivity;
import com.evrelio.pearson.content.AppDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends JobTest {

    @Test
    public void theSettingsAreStoredAndTheNextStartReadsThemBack() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        StartTest.form().findViewById(R.id.settingsButton).performClick();
        // The settings screen is built from the exact intent the button started, so any extras the
        // button adds reach it.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        settings.findViewById(R.id.settings_article_cache).performClick();
        settings.findViewById(R.id.settings_image_cache).performClick();
        ((SeekBar) settings.findViewById(R.id.settings_image_quality)).setProgress(4);
        ((SeekBar) settings.findViewById(R.id.settings_offline_items)).setProgress(1);
        // By this point all four changes must be stored, since the next start reads them from
        // storage.
        settings.finish();

        // the next start begins with the defaults in memory and reads the stored settings back
        AppDetails.articleCacheEnabled = true;
        AppDetails.imageCacheEnabled = true;
        AppDetails.imageQuality = 90;
        // Building the main activity alone is enough to read the stored values back into
        // AppDetails.
        Robolectric.buildActivity(BaseActivity.class).setup();
        assertFalse(AppDetails.articleCacheEnabled);
        assertFalse(AppDetails.imageCacheEnabled);
        // Image quality slider position 4 is read back as a quality of 50.
        assertEquals(50, AppDetails.imageQuality);

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.settings_article_cache)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.settings_image_cache)).isChecked());
        assertEquals("Image quality: 50%", ((TextView) again.findViewById(R.id.settings_image_quality_label)).getText().toString());
        // Offline items slider position 1 is shown as 10 items per section.
        assertEquals("Offline items per section: 10", ((TextView) again.findViewById(R.id.settings_offline_items_label)).getText().toString());
    }
}
