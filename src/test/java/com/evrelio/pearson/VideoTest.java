/*
 * Robolectric tests that open video items in child apps and compare the URL that the player
 * WebView last loaded. Two items are opened with TemplatedView.openArticle and one is tapped in a
 * section's list. openChildApp, openSection, cell and activity come from ChildAppJobTest.
 * playerPage waits until AppDetails.hubsVideoFragment is visible and its WebView has loaded a URL,
 * then reads that URL.
 */
package com.evrelio.pearson;

import android.view.View;
import android.webkit.WebView;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.views.TemplatedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A video item loads the player page with its video id (HubsVideoFragment). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends ChildAppJobTest {

    /**
     * The URL is matched in full, seek and time values included; both tests expect this same page.
     */
    private static final String YOUTUBE = "https://assets.example/app-resources/youtube.html?videoId=aqz-KE-bpKQ&seek=false&time=0";

    private static String playerPage() {
        waitUntil("the player", () -> AppDetails.hubsVideoFragment != null && AppDetails.hubsVideoFragment.isVisible()
                && shadowOf(player()).getLastLoadedUrl() != null);
        return shadowOf(player()).getLastLoadedUrl();
    }

    private static WebView player() {
        return AppDetails.hubsVideoFragment.getView().findViewById(R.id.hubs_video_web_view);
    }

    @Test
    public void aYoutubeAndAVimeoItemLoadThePlayerPageWithTheirVideoId() {
        openChildApp("1011");
        TemplatedView.openArticle("videos", "y1", null, "homePage", (View) null);
        assertEquals(YOUTUBE, playerPage());

        // Back leaves the first player before the Vimeo item opens.
        activity.onBackPressed();
        TemplatedView.openArticle("films", "v1", null, "homePage", (View) null);
        assertEquals("https://assets.example/app-resources/vimeo.html?videoId=76979871", playerPage());
    }

    @Test
    public void aTappedYoutubeItemOfASectionOpensThePlayer() {
        openChildApp("1012");
        openSection("videos");
        cell(0, "article").performClick();
        assertEquals(YOUTUBE, playerPage());
    }
}
