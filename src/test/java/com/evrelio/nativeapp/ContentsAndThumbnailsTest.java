/*
 * Checks the contents menu and the thumbnails panel. A contents line opens a sub-level, a page or
 * an outside link, and a thumbnail opens its page and closes its panel. Rows come straight from
 * the adapter's getView or the row helper instead of from scrolling, so each tap acts on a freshly
 * bound view.
 */
package com.evrelio.nativeapp;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentsAndThumbnailsTest extends FeaturePanelJobTest {

    @Test
    public void aContentsLineOpensItsPage() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.CONTENTS);
        ListView list = (ListView) panel(activity, "contentsMenu").getView().findViewById(R.id.contents_list);
        // The v100 book's top level has four lines.
        assertEquals(4, list.getAdapter().getCount());

        // "Inside" opens its sub-level, whose "Embedded items" line links page 3.
        list.getAdapter().getView(1, null, list).performClick();
        // After the first tap the adapter shows the sub-level, so position 1 now holds a different
        // line, and getView is called again to see it.
        TextView line = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.contents_cell_text);
        assertEquals("Embedded items", line.getText().toString());
        // This tap is on the sub-level's line, which goes to page 3.
        list.getAdapter().getView(1, null, list).performClick();

        waitForPage(activity, 3);
        // Choosing a page also dismisses the menu fragment.
        waitUntil("the menu to close", () -> activity.getSupportFragmentManager().findFragmentByTag("contentsMenu") == null);
    }

    @Test
    public void aContentsLineWithALinkOpensTheLink() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.CONTENTS);
        ListView list = (ListView) panel(activity, "contentsMenu").getView().findViewById(R.id.contents_list);

        list.getAdapter().getView(3, null, list).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(BOOKS + "web/link.html", intent.getDataString());
        // A link line leaves the reader on page 1.
        assertEquals(1, activity.getCurrentPage());
    }

    @Test
    public void anXmlBooksContentsLinesOpenTheirLinkAndPage() throws Exception {
        FlipbookActivity activity = openBehindValidator("xml");
        pressFeature(activity, BookInfo.Feature.CONTENTS);
        ListView list = (ListView) panel(activity, "contentsMenu").getView().findViewById(R.id.contents_list);
        assertEquals(4, list.getAdapter().getCount());

        // In the xml book, position 3 is a link and position 2 opens page 4.
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals(BOOKS + "web/link.html", shadowOf(activity).getNextStartedActivity().getDataString());

        list.getAdapter().getView(2, null, list).performClick();
        waitForPage(activity, 4);
    }

    @Test
    public void theThumbnailsPanelShowsThePagesAndATapOpensOne() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.THUMBNAILS);
        RecyclerView list = find(panel(activity, "thumbnailFragment").getView(), RecyclerView.class);
        assertEquals(4, list.getAdapter().getItemCount());
        // Positions are 0-based, so position 2 carries the Page 3 label.
        assertEquals("Page 3", find(row(list, 2), TextView.class).getText().toString());

        row(list, 2).performClick();

        waitForPage(activity, 3);
        waitUntil("the panel to close", () -> activity.getSupportFragmentManager().findFragmentByTag("thumbnailFragment") == null);
    }
}
