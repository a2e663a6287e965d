/*
 * Checks the search panel. A word typed into the panel's field and submitted with the search
 * action fills a RecyclerView of matching pages, and clicking a row turns the reader to that page.
 * The search helper opens the panel from the feature bar and finds the field and the list in the
 * panel fragment's view. It returns the list so the tests can read rows from it.
 */
package com.evrelio.nativeapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends FeaturePanelJobTest {

    /** Searches the book for the word from the search panel, as the reader types it. */
    private static RecyclerView search(FlipbookActivity activity, String word) {
        pressFeature(activity, BookInfo.Feature.SEARCH);
        View panel = panel(activity, "searchFragment").getView();
        EditText field = find(panel, EditText.class);
        field.setText(word);
        // onEditorAction with IME_ACTION_SEARCH does what the keyboard's search key does; setText
        // alone submits nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return find(panel, RecyclerView.class);
    }

    @Test
    public void aWordFindsItsPagesAndAResultOpensOne() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        RecyclerView results = search(activity, "VIDEO");

        // VIDEO matches two pages of the v100 book; each row holds the page label and then a
        // snippet of page text around the match, which can start mid-word.
        assertEquals(2, results.getAdapter().getItemCount());
        View second = row(results, 1);
        assertEquals("Page 3", ((TextView) ((ViewGroup) second).getChildAt(0)).getText().toString());
        assertEquals("dded video, embedded gallery, animation and hub articles.",
                ((TextView) ((ViewGroup) second).getChildAt(1)).getText().toString());
        second.performClick();

        // Row 1 is page 3, so clicking it must bring page 3 up.
        waitForPage(activity, 3);
    }

    @Test
    public void anXmlBooksResultNamesAndOpensItsPage() throws Exception {
        FlipbookActivity activity = openBehindValidator("xml");
        RecyclerView results = search(activity, "COMMENT");

        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Page 2", ((TextView) ((ViewGroup) row(results, 0)).getChildAt(0)).getText().toString());
        row(results, 0).performClick();

        waitForPage(activity, 2);
    }
}
