/*
 * Drives the reader's print, translate, sharing and download features through the feature panel
 * and checks what each one hands off: either a print page loaded into a WebView, or the Intent the
 * activity starts. Every test opens a book with openBehindValidator and presses a feature with
 * pressFeature. It then works the dialog that ShadowAlertDialog reports as the latest one, and
 * reads the result from the activity's shadow. The PrintWebView shadow, registered through
 * @Config, keeps the last printing WebView in a static field so a test can read the HTML it was
 * given and fire its page-finished callback.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanelDelegate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow is registered for the whole class, so every WebView built in these tests goes through
 * PrintWebView and records itself in last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintTranslateShareTest.PrintWebView.class)
public class PrintTranslateShareTest extends FeaturePanelJobTest {

    /** Robolectric's WebView, keeping the last one that was handed a page to print. */
    @Implements(WebView.class)
    public static class PrintWebView extends ShadowWebView {
        /**
         * Static so a test can reach a WebView that the reader's code created; it holds whichever
         * WebView loaded data most recently.
         */
        static WebView last;
        /**
         * Robolectric fills this with the real WebView that this shadow instance belongs to.
         */
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The superclass call comes first so ShadowWebView still records the load, which the
            // test reads back through getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = real;
        }
    }

    @Test
    public void aPageRangeBecomesThePrintJob() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.PRINT);
        AlertDialog print = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1", ((EditText) print.findViewById(R.id.fromPage)).getText().toString());
        assertEquals("2", ((EditText) print.findViewById(R.id.toPage)).getText().toString());

        // The range option is chosen before any typing; the regex below expects exactly pages 2
        // and 3, which shows the two later edits were rejected rather than applied.
        print.findViewById(R.id.pageRange).performClick();
        ((EditText) print.findViewById(R.id.fromPage)).setText("2");
        ((EditText) print.findViewById(R.id.toPage)).setText("3");
        // edits out of the range leave the fields as they were: an emptied "from", a 9 for "to"
        ((EditText) print.findViewById(R.id.fromPage)).getText().delete(0, 1);
        ((EditText) print.findViewById(R.id.toPage)).getText().replace(0, 1, "9");
        // Confirming builds the print HTML and loads it with loadDataWithBaseURL, which the shadow
        // above captures.
        print.findViewById(R.id.printOk).performClick();

        // The job is a page of the range's large images, printed once it has loaded.
        String html = shadowOf(PrintWebView.last).getLastLoadDataWithBaseURL().data;
        // The pattern accepts any attributes before each image's address, but requires each
        // address to end in /pages/large/N.jpg plus a quote, with the two images in page order and
        // nothing else in the body.
        assertTrue(html, html.matches("<html><body><img [^>]*/pages/large/2\\.jpg'/><img [^>]*/pages/large/3\\.jpg'/></body></html>"));
        // Robolectric's WebView renders nothing, so it never finishes a page by itself; calling
        // onPageFinished by hand lets the code go on past the load, and the dialog being closed
        // afterwards is what is checked.
        shadowOf(PrintWebView.last).getWebViewClient().onPageFinished(PrintWebView.last, "about:blank");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theChosenLanguageOpensThePagesTranslateLink() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        pressFeature(activity, BookInfo.Feature.TRANSLATE);
        AlertDialog translate = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) translate.findViewById(R.id.translateLangaugeSpinner)).setSelection(1);
        // The condition is already true, so this call is used only for the main-thread work
        // waitUntil runs, letting the spinner's selection be handled before OK is pressed.
        waitUntil("the language", () -> true);
        translate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the link", () -> true);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The u parameter is the book's own address plus pages/translate/<page>.html, unencoded;
        // the page is 1 because the book has not been turned.
        assertEquals("http://translate.google.com/translate?sl=auto&tl=fr&u=" + BOOKS + "v100/pages/translate/1.html",
                intent.getDataString());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aSpreadsRightPageOpensItsOwnTranslateLink() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        // goToPage takes a 0-based index, so index 1 shows page 2 as the left page; choosing the
        // right radio then gives page 3 in the link.
        activity.goToPage(1);
        waitForPage(activity, 2);
        pressFeature(activity, BookInfo.Feature.TRANSLATE);
        AlertDialog translate = ShadowAlertDialog.getLatestAlertDialog();
        translate.findViewById(R.id.radioRight).performClick();
        translate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the link", () -> true);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // No language is picked here, so the target is the spinner's default, en.
        assertEquals("http://translate.google.com/translate?sl=auto&tl=en&u=" + BOOKS + "v100/pages/translate/3.html",
                intent.getDataString());
    }

    @Test
    public void sharingSendsThePagesLink() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        activity.goToPage(1);
        waitForPage(activity, 2);
        pressFeature(activity, BookInfo.Feature.SHARING);

        // The started Intent wraps the send Intent in EXTRA_INTENT, as a chooser does, so the
        // shared text is read from the inner Intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link is the book's index.html with the 1-based page number, which is 2 after
        // goToPage(1).
        assertEquals(BOOKS + "v100/index.html?page=2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadOpensThePdf() throws Exception {
        // The v91 book has the download feature on; OK on its confirmation dialog opens the PDF
        // from the book's offline folder.
        FlipbookActivity activity = openBehindValidator("v91");
        pressFeature(activity, BookInfo.Feature.DOWNLOAD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the link", () -> true);

        assertEquals(BOOKS + "v91/offline/download.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The V100 book turns no download on; its button would lead the same way. */
    @Test
    public void aV100BooksPdfLinkIsBesideItsPages() throws Exception {
        FlipbookActivity activity = openBehindValidator("v100");
        // Reflection reaches the private panelHelper because the v100 book has no download button
        // to press; calling its handler directly runs the path the button would.
        Field helper = FlipbookActivity.class.getDeclaredField("panelHelper");
        helper.setAccessible(true);
        ((FeaturePanelDelegate) helper.get(activity)).featureButtonPressedWithIntType(BookInfo.Feature.DOWNLOAD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the link", () -> true);

        assertEquals(BOOKS + "v100/offline/download.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
