/*
 * Reads the v100 and v90 books and checks layout and navigation. This covers one page on a phone,
 * a two-page spread after rotating, tiles or presentation mode on a tablet, pinch zoom undone by
 * back, and a page reload after a network change. Gestures are built from raw MotionEvents: pinch
 * moves two fingers apart along a vertical line, and touch builds the multi-pointer events. settle
 * advances the main looper before each check.
 */
package com.evrelio.nativeapp;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.BetterZoomLayout;
import com.evrelio.nativeapp.tdiflipbook.views.pageTiler.TDIGSIVImage;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading the pages behind the validator. */
@RunWith(RobolectricTestRunner.class)
public class PageReadingTest extends ReaderJobTest {

    /** Robolectric plays no media: the audio that a page starts by itself gets a length. */
    @Before
    public void giveThePagesAudioALength() {
        // Every source gets a 1000 ms length with no delay, so any clip a page starts has media
        // info, whatever its source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Lets the reader's animations run and its pages load. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The condition that is already true adds one more waitUntil pass after the second of idle
        // time.
        waitUntil("the reader's main looper", () -> true);
    }

    private static FlipbookPageRecycler pager(FlipbookActivity activity) {
        return (FlipbookPageRecycler) activity.findViewById(R.id.pager);
    }

    /** A two-finger gesture on the view, from the first span to the second. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        // The second pointer's index, shifted into the action's pointer-index bits, marks
        // POINTER_DOWN and POINTER_UP as belonging to that pointer.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down at x 160, half the starting span above y 220; for a span of
        // 100 that is y 170.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 160, 220 - fromSpan / 2));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | pointer1, fromSpan));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Ten moves 16 ms apart widen the span evenly. From 100 to 400 each step adds 30, so
            // step 5 is 250, with fingers at y 95 and 345.
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 10));
        }
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | pointer1, toSpan));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 160, 220 - toSpan / 2));
    }

    private static MotionEvent touch(long down, int action, float span) {
        // Two fingers at x 160 sit span/2 either side of y 220, so their gap equals the span.
        return touch(down, action, 160, 220 - span / 2, 160, 220 + span / 2);
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer, and an odd trailing value is dropped.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer ids run from 0, matching the index shifted into the action. The trailing
        // arguments give no meta state or buttons, a precision of 1, and zero device, edge flags,
        // source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPhoneShowsOnePageGoesToPagesByNumberAndThumbnailAndZooms() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        settle();
        FlipbookPageRecycler pager = pager(activity);
        // A portrait phone shows one page at a time.
        assertEquals(1, pager.numberOfPagesDisplayed());
        PageCell cell = pager.getVisiblePageCells()[0];
        waitUntil("the first page's image", () -> ((ImageView) cell.getChildAt(0)).getDrawable() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.splashContainer).getVisibility());
        assertEquals(1, activity.getCurrentPage());

        // The string form takes the page label, so "3" is page 3.
        activity.goToPage("3");
        settle();
        assertEquals(3, activity.getCurrentPage());

        ((ViewGroup) activity.findViewById(R.id.thumbnailsPager)).getChildAt(1).performClick();
        settle();
        // The thumbnail strip's child at index 1 is page 2.
        assertEquals(2, activity.getCurrentPage());

        int pageWidth = pager.getWidth();
        BetterZoomLayout zoom = (BetterZoomLayout) activity.findViewById(R.id.pagerwrapper);
        // Spreading the fingers from 100 to 400 px, four times the span, must zoom past 1.3 and
        // widen the pager.
        pinch(zoom, 100, 400);
        settle();
        assertTrue(zoom.getCurrentZoomLevel() > 1.3f);
        assertTrue(pager.getWidth() > pageWidth);
        // The thumbnails hide while zoomed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.thumbnailsHolder).getVisibility());

        // Back first resets the zoom instead of leaving the activity.
        activity.onBackPressed();
        settle();
        assertEquals(1f, zoom.getCurrentZoomLevel(), 0f);
        assertEquals(pageWidth, pager.getWidth());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void turningThePhoneKeepsTheBookAndItsPageAndShowsASpread() throws Exception {
        FlipbookActivity portrait = openBehindValidator("v100");
        BookInfo book = portrait.getBookInfo();
        settle();
        portrait.goToPage("3");
        settle();

        // "+land" adds the landscape qualifier to the current ones, and recreate rebuilds the
        // activity as a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        portrait.recreate();
        settle();
        // The rebuilt activity is a new instance, found as the one that is resumed.
        FlipbookActivity landscape = (FlipbookActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        // The same BookInfo object carries over, so the book is not loaded again.
        assertSame(book, landscape.getBookInfo());
        assertEquals(2, pager(landscape).numberOfPagesDisplayed());
        // The pager's width equals two page widths, within 2 px.
        assertEquals(2 * pager(landscape).pixelWidthOfPage(), pager(landscape).getWidth(), 2);
        // a spread of two pages that holds page 3
        Set<Integer> spread = new TreeSet<>();
        for (PageCell cell : pager(landscape).getVisiblePageCells()) {
            // Each visible cell reports its last page number, and the set drops repeats, so two
            // distinct numbers show a real spread.
            spread.add(cell.getLastPageNumber());
        }
        assertEquals(2, spread.size());
        assertTrue(spread.toString(), spread.contains(3));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aTabletShowsASpreadOfTilesOrOnePageInPresentationMode() throws Exception {
        FlipbookActivity tiles = openBehindValidator("v100");
        settle();
        assertEquals(2, pager(tiles).numberOfPagesDisplayed());
        // With GSIV enabled, the cell's first child is a TDIGSIVImage.
        assertTrue(tiles.getBookInfo().isGsivEnabled());
        assertTrue(pager(tiles).getVisiblePageCells()[0].getChildAt(0) instanceof TDIGSIVImage);

        // Reset before the second open, because both books are opened in this one test.
        ShadowAlertDialog.reset();
        FlipbookActivity presentation = openBehindValidator("v90");
        settle();
        assertTrue(presentation.getBookInfo().isPresentationViewEnabled());
        assertEquals(1, pager(presentation).numberOfPagesDisplayed());
    }

    @Test
    public void aNetworkChangeOnceThePagesAreDownloadedReloadsThem() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        // The reload is expected only once the pages are downloaded, hence this wait.
        waitUntil("the downloads", () -> !activity.getBookInfo().downloadsInProgress());
        settle();
        // A one-element array lets the anonymous observer count onChanged calls.
        int[] reloads = {0};
        pager(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });

        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(null);
        // Once the shadow network is cleared, the connectivity broadcast is sent by hand so the
        // reader hears of the change.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the reload", () -> reloads[0] == 1);
        // Exactly one reload happens, and it shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
