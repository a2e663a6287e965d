/*
 * Shows a login dialog that the user cannot dismiss and that locks the publication as soon as it
 * is built. On login, the typed username and password are stored on the BookInfo and the caller's
 * verifyLogin callback runs. The cancel button finishes the whole activity. A forgot-password
 * button is shown only when the book enables it, and it opens the book's link in a browser.
 * Network availability is checked once at construction, and both action buttons show a toast
 * instead of acting when it was offline.
 */
package com.evrelio.nativeapp.tdiflipbook.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

public class LoginDialog {
    private static final String TAG = "LoginDialog";

    /**
     * verifyLogin is called after the credentials are stored on the BookInfo, so it can read them
     * from there.
     */
    public interface CallBack {
        void verifyLogin();
    }

    private final AlertDialog dialog;

    /**
     * Returns false rather than throwing when no dialog exists.
     */
    public boolean isShowing(){
        return dialog != null ? dialog.isShowing() : false;
    }

    public LoginDialog(final Activity context, final BookInfo bookInfo,final CallBack callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_login, null);
        final ImageButton cancelButton = (ImageButton) v.findViewById(R.id.btn_cancel);
        final Button loginButton = (Button) v.findViewById(R.id.btn_login);
        final Button forgetPasswordButton = (Button) v.findViewById(R.id.btn_forgotPassword);
        final EditText usernameEditText = (EditText) v.findViewById(R.id.txt_username);
        final EditText passwordEditText = (EditText) v.findViewById(R.id.txt_password);
        // Button labels and field hints come from the FlipbookTranslations singleton, so it must
        // already hold feature translations.
        loginButton.setText(FlipbookTranslations.getInstance().getFeatures().login.title);
        forgetPasswordButton.setText(FlipbookTranslations.getInstance().getFeatures().login.forgotPassword);
        usernameEditText.setHint(FlipbookTranslations.getInstance().getFeatures().login.username);
        passwordEditText.setHint(FlipbookTranslations.getInstance().getFeatures().login.password);
        builder.setView(v);
        // The back key and outside taps cannot close the dialog. The only ways to leave it are
        // logging in or cancelling.
        builder.setCancelable(false);
        this.dialog = builder.create();

        // Forgot password button is shown later only if enabled for the book
        forgetPasswordButton.setVisibility(View.GONE);
        // The lock is set when the dialog is built, before the user does anything.
        bookInfo.setPublicationLock(true);
        // The cancel icon is tinted white on the dark theme and dark gray otherwise.
        cancelButton.setColorFilter(bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME? Color.WHITE:Color.DKGRAY);

        // Read once here. Both click listeners use this value, so a connection change after
        // construction is not seen.
        Boolean network = FlipbookUtils.isNetworkOnline(context);
        // Click listeners
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling ends the activity itself, not just the dialog.
                context.finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!network) {
                    Toast.makeText(context.getBaseContext(), R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
                }else{
                    String username = usernameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    // Credentials are stored before verifyLogin runs and before the dialog is
                    // dismissed.
                    bookInfo.setLoginCredentials(username, password);
                    callback.verifyLogin();
                    dialog.dismiss();
                }
            }
        });

        if (bookInfo.isUseLoginForgotEnabled()) {
            forgetPasswordButton.setVisibility(View.VISIBLE);
            forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!network) {
                        Toast.makeText(context.getBaseContext(), R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
                    }else{
                        // Open the forgot password link in a browser
                        String loginForgotUrl;
                        if(bookInfo.getUserLoginForgotLink() != null) {
                            loginForgotUrl = bookInfo.getUserLoginForgotLink();
                        }else
                            loginForgotUrl = null;

                        // Nothing is opened when the book has no forgot link.
                        if (loginForgotUrl == null) return;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(loginForgotUrl));
                        // The browser is started from the application context, which is not an
                        // Activity, so this flag is needed to open it in a new task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(i);
                    }

                }
            });
        }

    }

    /**
     * Returns true only when the dialog was shown. It is not shown while the activity is finishing
     * or destroyed, because showing a window on such an activity fails.
     */
    public boolean show(Activity activity) {
        if (dialog != null) {

            // Sets the owner to the activity passed here, which can differ from the one that built
            // the dialog.
            dialog.setOwnerActivity(activity);
            boolean isFinishing = activity.isFinishing();
            boolean isDestroyed = activity.isDestroyed();

            if (!isFinishing && !isDestroyed) {
                dialog.show();
                return true;
            }

        } else {
            Log.e(TAG, "Dialog is null");
        }
        return false;
    }

}
