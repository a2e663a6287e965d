/*
 * Checks that the v100 book's banner view shows on a large landscape screen, loads its first image
 * and opens the banner link on tap, and that a default-size screen hides it. Before each test the
 * Picasso singleton is cleared by reflection so images load through this test's application.
 */
package com.evrelio.nativeapp;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.evrelio.nativeapp.tdiflipbook.fragments.BannerView;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The V100 book's top banners, shown on tablets only. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerTest extends FeaturePanelJobTest {

    /**
     * The link that a tap on the banner must start an activity for.
     */
    private static final String LINK = "https://books.vendor.example/books/web/banner.html";

    /** The banner loads its images with Picasso's own static, which outlives an earlier test's application. */
    @Before
    public void forgetTheLastTestsBannerPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // With the static field set to null, the next Picasso lookup builds a new instance instead
        // of reusing one tied to an earlier application.
        singleton.set(null, null);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aTabletShowsTheTopBannersAndATapOpensTheirLink() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        BannerView banner = (BannerView) activity.findViewById(R.id.bannerButton);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The book lists two banners, but the wait covers only the first child's image.
        assertEquals(2, activity.getBookInfo().banners.size());
        // Picasso hands its loaded images to the view after a short batching delay
        waitUntil("the first banner's image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) banner.getChildAt(0)).getDrawable() != null;
        });

        banner.performClick();

        // getNextStartedActivity returns the intent the click started, and its data URI must be
        // the link.
        assertEquals(LINK, shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aPhoneHidesThem() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");

        // With no qualifiers, Robolectric's default phone-size configuration applies, and there
        // the banner is GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.bannerButton).getVisibility());
    }
}
