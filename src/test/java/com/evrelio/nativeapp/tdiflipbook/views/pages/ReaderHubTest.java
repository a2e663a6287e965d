/*
 * Opens flipbook v100 behind the validator, shows page 2 with its article item and taps that item
 * once the book's hub data has loaded. The hub dialog's list must then hold more than one article,
 * and clicking the first row must start an activity whose URI is a news-section article link
 * carrying the partial flag.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.evrelio.nativeapp.FeaturePanelJobTest;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookHubFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A page's hub item lists its section's articles from the stand-in hub, and one opens. */
@RunWith(RobolectricTestRunner.class)
public class ReaderHubTest extends FeaturePanelJobTest {

    @Test
    public void aHubItemListsItsSectionsArticlesAndOneOpens() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        InteractiveItemsTest.showPage(activity, 2, "article");
        // The tap waits for isHubLoaded, so the dialog it opens has the hub's section data to
        // list.
        waitUntil("the hub", () -> activity.getBookInfo().isHubLoaded());

        InteractiveItemsTest.tap(activity, "article", null);

        FlipbookHubFragment hub = (FlipbookHubFragment) activity.getSupportFragmentManager().findFragmentByTag("hubdialog");
        RecyclerView list = (RecyclerView) hub.getView().findViewById(R.id.list);
        // The adapter is set and rows are laid out asynchronously, and getChildAt(0) below needs a
        // row that is already laid out.
        waitUntil("the section's articles", () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertTrue(list.getAdapter().getItemCount() > 1);
        list.getChildAt(0).performClick();
        // Clicking a row leaves the app, so the result is read as the next started intent, not as
        // a new fragment.
        Intent article = shadowOf(activity).getNextStartedActivity();
        String url = article.getData().toString();
        assertTrue(url, url.startsWith("https://hubs.vendor.example/hub-standard/section/news/article/"));
        assertTrue(url, url.endsWith("?partial=true"));
    }
}
