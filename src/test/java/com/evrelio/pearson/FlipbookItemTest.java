/*
 * Opens the books section of child app 1012, then the template app 1011, to check flipbook items.
 * Tapping an item starts FlipbookActivity with the book's base URL, and the download controls
 * fetch, stop and delete a book. A download.state file in the book's files folder marks a finished
 * download. Waits on isFlipbookDownloading make sure a stopped download has ended before its
 * folder is checked.
 */
package com.evrelio.pearson;

import android.content.Intent;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.helpers.FlipbookDownloader;
import com.evrelio.pearson.views.TemplatedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A flipbook item opens the reader with its folder, and downloads, stops and deletes the book. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipbookItemTest extends ChildAppJobTest {

    private static final String V100 = "https://books.vendor.example/books/v100/";
    private static final String V91 = "https://books.vendor.example/books/v91/";

    /**
     * The marker whose presence the test takes as a finished download of that book.
     */
    private static File downloadState(String book) {
        return new File(BookInfo.getFilesDirectoryForFlipbook(book, AppDetails.baseActivity), "download.state");
    }

    @Test
    public void aFlipbookItemOpensTheReaderWithItsFolderAndItsButtonsDownloadStopAndDelete() {
        openChildApp("1012");
        openSection("books");
        cell(0, "article").performClick();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlipbookActivity.class.getName(), reader.getComponent().getClassName());
        // The flipbook extra carries the first item's base URL, V100.
        assertEquals(V100, reader.getStringExtra("flipbook"));

        // the section adapter's own downloader
        cell(1, "download").performClick();
        waitUntil("the downloaded book", () -> downloadState(V91).exists() && cell(1, "completed") != null);
        // Starting and at once pausing the first book brings its download button back and leaves
        // no state file.
        cell(0, "download").performClick();
        cell(0, "pause").performClick();
        assertTrue(cell(0, "download").isShown());
        waitUntil("the stopped download to settle", () -> !BookInfo.isFlipbookDownloading(V100, activity));
        assertFalse(downloadState(V100).exists());

        // a template's download button (FlipbookDownloader): deletes the downloaded book, starts, stops
        PreviewAppController.loadChildApp("1011");
        waitUntil("the template home page", () -> AppDetails.templatedHomeScreenFragment != null && AppDetails.templatedHomeScreenFragment.isVisible());
        // Taken while the book is still downloaded, as the parent folder of its state file.
        File folder = downloadState(V91).getParentFile();
        // The same call toggles. v91 is downloaded, so this first call deletes it and empties its
        // folder, the next call starts it, and the third stops it.
        TemplatedView.download("books", "bv91", null, "homePage");
        assertEquals(0, folder.list().length);

        FlipbookDownloader downloader = AppDetails.flipbookDownloaders.get("homePage");
        TemplatedView.download("books", "bv91", null, "homePage");
        // A running download is recognised by the bookinfo.json URL under the book's files/data
        // path.
        assertTrue(downloader.isDownloadingFrom(V91 + "files/data/bookinfo.json"));
        TemplatedView.download("books", "bv91", null, "homePage");
        assertFalse(downloader.isDownloadingFrom(V91 + "files/data/bookinfo.json"));
        waitUntil("the stopped download to settle", () -> !BookInfo.isFlipbookDownloading(V91, activity));
        TemplatedView.download("books", "bv100", null, "homePage");
        waitUntil("the downloaded book", () -> downloadState(V100).exists());
    }
}
