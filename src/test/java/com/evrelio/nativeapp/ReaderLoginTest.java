/*
 * Checks the reader's login locks: the form shown at start, on a given page, after a timeout and
 * on zoom, and what a correct, wrong or disabled account receives. waitForLogin finds the form as
 * the latest AlertDialog that is showing and contains the username field, and signIn fills it in
 * and submits it. Each test opens a book in a particular format behind the validator, then drives
 * swipes, time or zoom until the form appears. Results are read from BookInfo's authentication
 * state and from the latest toast.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's login locks, against the stand-in's reader accounts. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLoginTest extends FeaturePanelJobTest {

    /** Waits for the login form (LoginDialog) to show. */
    static AlertDialog waitForLogin() {
        // All three checks are needed because the latest AlertDialog can be a different dialog,
        // such as the dismissed domain refusal, which is neither showing nor holds a username
        // field.
        waitUntil("the login form", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_username) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the user and password into the login form and taps its login button. */
    static void signIn(AlertDialog login, String username, String password) {
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        // The click only starts the login; callers wait for its answer separately because that
        // answer arrives later.
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void theStandInsReaderPassesTheStartLockAndTheSavedLoginIsReused() throws Exception {
        FlipbookActivity activity = openBehindValidator("xml");
        signIn(waitForLogin(), "reader@example.com", "read-pass-3");
        waitUntil("the login's answer", () -> activity.getBookInfo().isUserAuthenticated());
        // Finishing the first reader leaves the saved login behind; the second open must
        // authenticate from it without showing the form.
        activity.finish();

        // After reset, the latest dialog comes only from the second open, so if this open raised a
        // login form, that form would be the one checked below.
        ShadowAlertDialog.reset();
        FlipbookActivity again = openBehindValidator("xml");
        waitUntil("the saved login's answer", () -> again.getBookInfo().isUserAuthenticated());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aWrongPasswordAndADisabledAccountAreRefusedWithTheirMessages() throws Exception {
        FlipbookActivity activity = openBehindValidator("xml");
        signIn(waitForLogin(), "reader@example.com", "wrong-pass");
        // The wrong password is refused with a toast while the form stays up, so the second
        // sign-in goes into the form found again by waitForLogin.
        waitUntil("the refusal", () -> "Invalid Login Details".equals(ShadowToast.getTextOfLatestToast()));

        signIn(waitForLogin(), "locked@example.com", "locked-pass-4");
        waitUntil("the refusal", () -> "Account disabled for this user".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(waitForLogin().isShowing());
        assertFalse(activity.getBookInfo().isUserAuthenticated());
    }

    @Test
    public void thePageLockShowsTheLoginOnItsPage() throws Exception {
        FlipbookActivity activity = openBehindValidator("v91");
        // The first swipe lands on page 2 with no form showing; the next swipe is the one that
        // raises the page lock's login.
        AutoflipAudioTest.swipe(activity, 280, 40);
        assertEquals(2, activity.getCurrentPage());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        AutoflipAudioTest.swipe(activity, 280, 40);
        waitForLogin();
    }

    @Test
    public void theTimeLockShowsTheLoginAfterItsTimeout() throws Exception {
        FlipbookActivity activity = openBehindValidator("v90");
        // The loop uses real time rather than Robolectric's clock: it runs the main looper for 25
        // seconds, under the 30-second timeout, so no form may show yet, and waitForLogin then
        // waits beyond the 30.
        assertEquals(30, activity.getBookInfo().getUserLoginTimeoutSeconds());
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 25000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        waitForLogin();
        assertTrue(activity.getBookInfo().timerLocked);
    }

    @Test
    public void theZoomLockShowsTheLoginOnZoom() throws Exception {
        FlipbookActivity activity = openBehindValidator("v91");
        // The v91 book's login type is switched to LOGIN_ZOOM so that the zoom lock applies to it.
        activity.getBookInfo().setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);

        // Called directly with a null pager and a level of 2.0, as if the reader had zoomed in.
        activity.pagerDidZoomWithLevel(null, 2.0f);

        waitForLogin();
    }
}
