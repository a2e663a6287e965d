/*
 * Drives three timed reader features: autoflip turning pages on the book's interval and pausing on
 * its button, the audio book playing one track per page and turning the page when each track ends,
 * and background audio that starts only once a signed-in reader is on the first page. Clips are
 * registered with Robolectric's ShadowMediaPlayer so the player reports a length. The main looper
 * is then advanced by hand, because the reader's time moves only while that looper is idled.
 */
package com.evrelio.nativeapp;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.views.AudioPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.pages.InteractiveItemsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Autoflip, the audio book and background audio. */
@RunWith(RobolectricTestRunner.class)
public class AutoflipAudioTest extends FeaturePanelJobTest {

    /** Lets the player play a clip of three seconds from its remote address or its downloaded copy. */
    private static void playable(String remote, String local) {
        ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(3000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), clip);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + local), clip);
    }

    /** A swipe across the pages, as the reader turns them: to the next page from right to left. */
    static void swipe(FlipbookActivity activity, int fromX, int toX) {
        View pages = activity.findViewById(R.id.pagerwrapper);
        long down = SystemClock.uptimeMillis();
        // All events share one down time, and y stays at 240, so only x moves.
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 240, 0));
        // There are twelve moves, 10 ms apart, at evenly spaced x values. For 280 to 40, step 6
        // gives 280 + (-240 * 6 / 12) = 160, and integer division keeps x whole.
        for (int step = 1; step <= 12; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 12, 240, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, 240, 0));
        // A second of idle time lets the page-turn animation finish before the caller checks the
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * True only when the panel is visible and really holds an AudioPlayerView, so a visible but
     * empty panel does not count as audio playing.
     */
    private static boolean audioPanelShown(FlipbookActivity activity) {
        View panel = activity.findViewById(R.id.audio_panel);
        return panel.getVisibility() == View.VISIBLE && !InteractiveItemsTest.views(panel, AudioPlayerView.class).isEmpty();
    }

    @Test
    public void autoflipTurnsThePagesOnItsIntervalAndItsButtonPausesIt() throws Exception {
        FlipbookActivity activity = openBehindValidator("v90");
        // The waits below rely on the v90 book's interval being 5.
        assertEquals(5, activity.getBookInfo().autoFlipInterval);
        waitUntil("the autoflip turn", () -> activity.getCurrentPage() == 2);

        pressFeature(activity, BookInfo.Feature.AUTO_FLIP);
        assertEquals("Autoflip Paused", ShadowToast.getTextOfLatestToast());
        long start = System.currentTimeMillis();
        // Seven seconds of wall-clock time pass with the looper idled every 100 ms, so any turn
        // the reader had scheduled would have run and moved the page off 2.
        while (System.currentTimeMillis() - start < 7000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(2, activity.getCurrentPage());

        pressFeature(activity, BookInfo.Feature.AUTO_FLIP);
        assertEquals("Autoflip Resumed", ShadowToast.getTextOfLatestToast());
        waitUntil("the next autoflip turn", () -> activity.getCurrentPage() == 3);
        // The book has four pages, so after resuming the turns reach 3 and then 4.
        waitUntil("the turn to the last page", () -> activity.getCurrentPage() == 4);
    }

    @Test
    public void theAudioBookPlaysEachPagesTrackAndTurnsThePageAtItsEnd() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        // The local files/audiobook/ folder mirrors the remote media/audiobook/ folder. Both
        // copies of the page 3 and page 4 tracks are registered, so the track plays whether it is
        // streamed or already downloaded.
        String local = activity.getBookInfo().getLocalFilesDirectory() + "files/audiobook/";
        String remote = "https://books.vendor.example/books/v100/media/audiobook/";
        playable(remote + "page3.mp3", local + "page3.mp3");
        playable(remote + "page4.mp3", local + "page4.mp3");

        // Two right-to-left swipes go from page 1 to page 3, the first page whose track is
        // registered here.
        swipe(activity, 280, 40);
        swipe(activity, 280, 40);
        waitUntil("page 3's track", () -> activity.getCurrentPage() == 3 && audioPanelShown(activity));

        // Each check advances the looper 100 ms, so the three-second clip ends after about 30
        // checks and the reader turns to page 4.
        waitUntil("the turn at the track's end", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.getCurrentPage() == 4;
        });
        // The extra 1100 ms lets page 4's track start after the turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("page 4's track", audioPanelShown(activity));

        // the last page's track ends the book
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds outlast page 4's three-second clip. With no page after 4, the panel
        // empties and the page stays put.
        assertFalse("nothing after the last page's track", audioPanelShown(activity));
        assertEquals(4, activity.getCurrentPage());
    }

    @Test
    public void backgroundAudioStartsOnTheFirstPageForAReaderWhoMayViewTheBook() throws Exception {
        // The xml book has background audio and a login lock, and its clip is registered under the
        // book's own target and local paths.
        FlipbookActivity activity = openBehindValidator("xml");
        BookInfo bookInfo = activity.getBookInfo();
        playable(bookInfo.getBackgroundAudioTarget(), bookInfo.getBackgroundAudioLocal());
        ReaderLoginTest.signIn(ReaderLoginTest.waitForLogin(), "reader@example.com", "read-pass-3");
        waitUntil("the login's answer", bookInfo::isUserAuthenticated);
        // Signing in alone must not start the audio.
        assertFalse("not before the reader may view the first page", bookInfo.isBackgroundAudioPlaying());

        // The int goToPage takes a 0-based index and lands on page 2. The left-to-right swipe then
        // returns to page 1, and that arrival is what starts the background audio.
        activity.goToPage(1);
        waitUntil("page 2", () -> activity.getCurrentPage() == 2);
        swipe(activity, 40, 280);
        waitUntil("the background audio", () -> activity.getCurrentPage() == 1 && audioPanelShown(activity));
        assertTrue(bookInfo.isBackgroundAudioPlaying());
    }
}
