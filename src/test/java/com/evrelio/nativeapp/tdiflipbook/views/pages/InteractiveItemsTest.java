/*
 * Taps every kind of interactive item in the v100 book and checks what each one does: a started
 * Intent, a shown fragment, a page turn, a visible panel or an embedded view. views walks a view
 * tree, and itemViews narrows it to the grids of the page on show. showPage and tap build on these
 * so other tests, such as CommentTest, can reach a page's items. The media player shadow is given
 * clip info before each test so players can prepare. Fragments found by shown are removed again,
 * so the next tap starts from a clear screen.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.FeaturePanelJobTest;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerFragment;
import com.evrelio.nativeapp.tdiflipbook.views.AnimationView;
import com.evrelio.nativeapp.tdiflipbook.views.AudioPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.imageGallery.ImageGalleryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each type of interactive item on the stand-in's V100 book, tapped as the reader taps it. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveItemsTest extends FeaturePanelJobTest {

    @Before
    public void everyClipPlays() {
        // Every data source gets a 1000 ms clip with no preparation delay, so video and audio
        // players prepare instead of meeting an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The views of a kind found under root. */
    public static List<View> views(View root, Class<?> kind) {
        List<View> found = new ArrayList<>();
        // root itself counts when it matches; the walk is depth-first over children in index
        // order, so results come in tree order.
        if (kind.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), kind));
            }
        }
        return found;
    }

    /** The items' views (buttons and embedded views) on the page on show. */
    public static List<View> itemViews(FlipbookActivity activity, Class<?> kind) {
        List<View> found = new ArrayList<>();
        // The decor view can hold grids for more than the page on show; a grid counts only when
        // its first IGButton's sourcePage equals getCurrentPage, so a grid with no buttons is
        // skipped even if it has embedded views.
        for (View grid : views(activity.getWindow().getDecorView(), PageInteractiveGrid.class)) {
            List<View> buttons = views(grid, IGButton.class);
            if (!buttons.isEmpty() && ((IGButton) buttons.get(0)).sourcePage == activity.getCurrentPage()) {
                found.addAll(views(grid, kind));
            }
        }
        return found;
    }

    private static boolean hasItem(FlipbookActivity activity, String type) {
        for (View view : itemViews(activity, IGButton.class)) {
            if (((IGButton) view).getInteractiveItem().getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Goes to a page (a 0-based index) and waits until an item of the given type is laid out on it. */
    public static void showPage(FlipbookActivity activity, int index, String type) {
        activity.goToPage(index);
        // getCurrentPage is 1-based, so index 2 waits for page 3; the item is waited for as well,
        // so a test never taps before that page's grid exists.
        waitUntil("the page's items", () -> activity.getCurrentPage() == index + 1 && hasItem(activity, type));
    }

    /** Taps the first button of the page on show whose item has this type (for a hotspot: its hotspot type). */
    public static void tap(FlipbookActivity activity, String type, String hotspotType) {
        for (View view : itemViews(activity, IGButton.class)) {
            InteractiveItem item = ((IGButton) view).getInteractiveItem();
            // A null hotspotType matches any item of the type; for example, tap(activity, "hot",
            // "wl") picks the hot item whose hotspot type is wl.
            if (item.getType().equals(type) && (hotspotType == null || hotspotType.equals(item.getHotspotType()))) {
                view.performClick();
                // Only the first match is tapped; the looper then runs 200 ms of Robolectric time
                // so that what the click posts happens before the caller checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        // Reaching this line means the page on show has no matching item; the message names the
        // 1-based page.
        throw new AssertionError("no " + type + " item on page " + activity.getCurrentPage());
    }

    private static Fragment shown(FlipbookActivity activity, String tag) {
        // Pending transactions are executed first so that a fragment the tap just added can be
        // found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is shown", fragment);
        // The fragment is removed at once with commitNow so it does not cover the page for the
        // next tap; the returned fragment still has its arguments to read.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        return fragment;
    }

    private static String nextUrl(FlipbookActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An Intent with no data, such as a chooser, would throw here, which is why the email
        // check reads the Intent itself.
        return intent.getData().toString();
    }

    @Test
    public void everyTypeOfItemDoesItsAction() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        // Waiting for the info item means page 1's grid is laid out before the first tap.
        waitUntil("the first page's items", () -> hasItem(activity, "info"));
        String link = "https://books.vendor.example/books/web/link.html";

        tap(activity, "wl", null);
        assertEquals(link, nextUrl(activity));
        // A hot item with hotspot type wl opens the same link as the plain wl item.
        tap(activity, "hot", "wl");
        assertEquals(link, nextUrl(activity));
        tap(activity, "em", null);
        Intent email = shadowOf(activity).getNextStartedActivity();
        // The email item starts a chooser wrapping the send Intent; the check reads the first
        // EXTRA_EMAIL entry of the inner Intent.
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals("editor@vendor.example",
                ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(activity, "info", null);
        shown(activity, "infoDialog");
        tap(activity, "gtp", null);
        // The gtp item on page 1 goes to page 3; the one on page 4 later goes back to page 1.
        assertEquals(3, activity.getCurrentPage());

        // Index 1 is page 2, which holds the web page, full web page, image gallery, popup video
        // and popup audio items tapped below.
        showPage(activity, 1, "wpg");
        tap(activity, "wpg", null);
        assertEquals("https://books.vendor.example/books/web/page.html", shown(activity, "webpage").getArguments().getString("url"));
        tap(activity, "fwp", null);
        shown(activity, "webpage");
        tap(activity, "img", null);
        shown(activity, "ImageGalleryDialogFragment");
        tap(activity, "pvl", null);
        // The popup video is looked up by its container, popup_container, not by a tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.popup_container) instanceof VideoPlayerFragment);
        tap(activity, "pal", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_panel).getVisibility());
        assertEquals(1, views(activity.findViewById(R.id.audio_panel), AudioPlayerView.class).size());

        // Page 3's embedded video, gallery and animation show in place without a tap, so only
        // their views are counted; the ani item then opens its own fragment.
        showPage(activity, 2, "aem");
        assertEquals(1, itemViews(activity, VideoPlayerView.class).size());
        assertEquals(1, itemViews(activity, ImageGalleryView.class).size());
        assertEquals(1, itemViews(activity, AnimationView.class).size());
        tap(activity, "ani", null);
        shown(activity, "animationFragment");

        // Index 3 is page 4, where the advert, a web page hotspot and the gtp item back to page 1
        // are tapped.
        showPage(activity, 3, "adv");
        tap(activity, "adv", null);
        shown(activity, "advertFragment");
        tap(activity, "hot", "wpg");
        shown(activity, "webpage");
        tap(activity, "gtp", null);
        assertEquals(1, activity.getCurrentPage());
    }

    @Test
    public void aV91BooksFirstPageShowsEachOfItsItemsOnce() throws Exception {
        FlipbookActivity activity = openBehindValidator("v91");
        waitUntil("the first page's items", () -> hasItem(activity, "info"));
        long start = System.currentTimeMillis();
        // After the items appear, the main looper runs for two seconds of real time, so any
        // repeated layout would have added extra buttons before the count is checked.
        while (System.currentTimeMillis() - start < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Six buttons means each of the first page's items is laid out once, with none doubled.
        assertEquals(6, itemViews(activity, IGButton.class).size());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aTabletShowsThePhoneNumberInsteadOfDialing() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        waitUntil("the first page's items", () -> hasItem(activity, "pho"));

        tap(activity, "pho", null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phone Number: +15550100", shadowOf(dialog).getMessage().toString());
    }
}
