/*
 * Opens each of the four book formats in the reader, checks what its loader parsed, and then
 * checks the offline path that reads the cached bookinfo from disk. The arrays line up by index
 * with FORMATS, so CACHED[i], PAGE_COUNT[i] and PAGE_WIDTH[i] all describe FORMATS[i], and a new
 * format needs an entry in each. Every open ends when an alert appears, either the validator's
 * refusal or the reader's own failure, and the activity is torn down before the next format.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each format is found by the version check, parsed by its loader and its first pages fetched. */
@RunWith(RobolectricTestRunner.class)
public class BookLoadingTest extends ReaderJobTest {

    /**
     * Seeing this message means the book itself loaded and only the validator said no.
     */
    private static final String REFUSAL = "Unregistered domain. Please add this domain to your templates.";
    private static final String[] FORMATS = {"v100", "v91", "v90", "xml"};
    /** Each format's cached bookinfo and the keys of its page count and page width there. */
    private static final String[] CACHED = {"data/issue.json", "files/data/bookinfo.json", "files/data/bookinfo.json", "files/data/bookinfo.xml"};
    /**
     * Keys are written as they appear in each file: quoted keys for the three JSON formats, and
     * for XML an attribute with a leading space and a trailing =.
     */
    private static final String[] PAGE_COUNT = {"\"numberOfPages\"", "\"v040\"", "\"value040\"", " value040="};
    private static final String[] PAGE_WIDTH = {"\"width\"", "\"v031\"", "\"value031\"", " value031="};

    /** Opens the book and waits for the reader's answer: its own failure or the validator's refusal. */
    private static BookInfo open(String format) {
        // Reset first, so the dialog waited for below belongs to this open and not to an earlier
        // one.
        ShadowAlertDialog.reset();
        ActivityController<FlipbookActivity> reader = startReader(format);
        waitUntil("the reader's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        BookInfo book = reader.get().getBookInfo();
        // The book info is taken before teardown and returned afterward, so callers check only
        // what was parsed.
        reader.pause().stop().destroy();
        return book;
    }

    @Test
    public void eachFormatIsFoundParsedAndItsFirstPagesDownloaded() {
        // versions, locks and lockValues line up with FORMATS by index.
        int[] versions = {100, 91, 90, 70};
        // the book author's locks: none, at page 3, after 30 s, on start
        BookInfo.UserLoginType[] locks = {null, BookInfo.UserLoginType.LOGIN_PAGE, BookInfo.UserLoginType.LOGIN_TIME, BookInfo.UserLoginType.LOGIN_START};
        // Which lock value is read depends on the type: the page number for LOGIN_PAGE, otherwise
        // the timeout seconds, which are 30 for LOGIN_TIME and 0 for the rest.
        int[] lockValues = {0, 3, 30, 0};
        for (int i = 0; i < FORMATS.length; i++) {
            ShadowAlertDialog.reset();
            ActivityController<FlipbookActivity> reader = startReader(FORMATS[i]);
            waitForRefusal();
            BookInfo book = reader.get().getBookInfo();

            assertEquals(FORMATS[i], versions[i], book.getVersion());
            assertEquals(4, book.getNumPages());
            assertEquals(4, book.getPages().size());
            assertEquals(400, book.getOrgPageWidth());
            assertEquals(566, book.getOrgPageHeight());
            assertTrue(book.getEnabledFeatures().contains(BookInfo.Feature.THUMBNAILS));
            assertTrue(book.getEnabledFeatures().contains(BookInfo.Feature.SEARCH));
            assertEquals(locks[i], book.getUserLoginType());
            assertEquals(lockValues[i], book.getUserLoginType() == BookInfo.UserLoginType.LOGIN_PAGE
                    ? book.getUserLoginPageNumber() : book.getUserLoginTimeoutSeconds());
            // the first page's interactive items: loaded from pages/interactive (V100, V91) or read inline
            assertFalse(FORMATS[i], book.getPage(0).getInteractiveItems().isEmpty());
            // Only indexes 0 and 1, v100 and v91, use dynamic interactive items.
            assertEquals(i < 2, book.getPage(0).usesDynamicInteractiveItems());
            File firstPage = new File(book.getPage(0).getSmallImagePath());
            // The small image must sit under the book's own local directory, and the wait is
            // needed because it exists only once its download ends.
            assertTrue(firstPage.getPath().startsWith(book.getLocalFilesDirectory()));
            waitUntil(FORMATS[i] + "'s first page on disk", firstPage::exists);

            reader.pause().stop().destroy();
        }
    }

    @Test
    public void offlineTheCachedCopyIsReadAndWithoutItsPageCountTheBookFails() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored at the end of each pass.
        NetworkInfo online = network.getActiveNetworkInfo();
        for (int i = 0; i < FORMATS.length; i++) {
            // The first open is online and writes the cached copy that the offline steps then
            // edit.
            File cached = new File(open(FORMATS[i]).getLocalFilesDirectory() + CACHED[i]);
            String bookinfo = new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8);
            // Group 1 keeps whatever sits between key and value, such as a colon, spaces or an
            // opening quote. So a JSON width of 400 becomes 300, and value031="400" becomes
            // value031="300".
            String narrower = bookinfo.replaceFirst(PAGE_WIDTH[i] + "(\\s*:?\\s*\"?)400", PAGE_WIDTH[i] + "$1300");
            // Fails if the key was not found, since the edit would then prove nothing.
            assertNotEquals(bookinfo, narrower);

            shadowOf(network).setActiveNetworkInfo(null);
            Files.write(cached.toPath(), narrower.getBytes(StandardCharsets.UTF_8));
            // With no active network the reader reads the edited cached copy, so 300 shows the
            // cache was used; the validator still refuses afterward.
            assertEquals(FORMATS[i], 300, open(FORMATS[i]).getOrgPageWidth());
            assertEquals(REFUSAL, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // Turning 040 into 999 and numberOfPages into numberOfLeaves leaves the cached
            // bookinfo with no page-count key. The book must then fail with its own message, not
            // the refusal.
            Files.write(cached.toPath(), bookinfo.replace(PAGE_COUNT[i], PAGE_COUNT[i].replace("040", "999")
                    .replace("numberOfPages", "numberOfLeaves")).getBytes(StandardCharsets.UTF_8));
            open(FORMATS[i]);
            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Failed to open publication", shadowOf(failure).getTitle().toString());
            assertNotEquals(FORMATS[i], REFUSAL, shadowOf(failure).getMessage().toString());
            // Restored for each format so the next format's first open is online again.
            shadowOf(network).setActiveNetworkInfo(online);
        }
    }
}
