/*
 * Builds a comment form dialog and sends what the user enters to a sharing service. The service
 * call depends on the book's version. Below 100, the fields are packed into a GET-style query
 * string and sent through CommentTask. Otherwise they go as a JSON body in an AndroidNetworking
 * POST to an issue endpoint. Both routes end the same way: they hide the progress spinner, show a
 * result alert and dismiss the dialog. The reset button only clears the three input fields.
 */
package com.evrelio.nativeapp.tdiflipbook.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.tasks.CommentTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Utility class to display comment form
 * <p>
 * Sets OnClickListeners which composes and send appropriate comment tasks
 * when comment button is pressed.
 */
public class CommentDialog {
    /**
     * Log tag used when building the legacy request throws.
     */
    private static final String TAG = "CommentDialog";
    // Dialog which contains comment dialog
    private AlertDialog dialog;

    /**
     * Constructor of comment dialog
     *
     * @param context the activity calling the constructor
     * @param info    BookInfo which contains publication info
     * @param email   Email to which comment is sent
     * @param page    Page which is appended to subject
     */
    public CommentDialog(final Activity context, final BookInfo info, final String email, final int page) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();

        // Inflated with a null parent because the builder supplies the dialog's container.
        View v = inflater.inflate(R.layout.comment_dialog, null);
        final Button sendButton = (Button) v.findViewById(R.id.commentSubmit);
        final Button resetButton = (Button) v.findViewById(R.id.commentReset);
        final EditText name = (EditText) v.findViewById(R.id.commentName);
        final EditText emailField = (EditText) v.findViewById(R.id.commentEmail);
        final EditText message = (EditText) v.findViewById(R.id.commentMessage);
        final View spinner = v.findViewById(R.id.commentSpinner);

        // Override Builder
        builder.setView(v);

        // Created before the listeners are set, because the network callbacks below dismiss this
        // exact instance.
        final AlertDialog commentDialog = builder.create();

        // On click listeners
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Books with version below 100 use the query-string route; every other version
                // uses the JSON POST route.
                if (info.getVersion() < 100) {
                    try {
                        // Turns the files folder URL into the book's page. For example,
                        // ".../book/files/" becomes ".../book/index.html". The same value is sent
                        // as both deploymentSiteUrl and magazineLink.
                        String deploymentSiteUrl = info.getFlipbookFilesUrl().replace("files/", "index.html");

                        // Shown before the request is built. The success and failure callbacks
                        // hide it again.
                        spinner.setVisibility(View.VISIBLE);

                        // Compose comment message string to send by checking content and whether test user
                        String url = (info.isUsesTestServer() ? "https://test-legacy.publisher.example" : "https://legacy.publisher.example");
                        // The host comes from isUsesTestServer: the test host for test books, the
                        // production host otherwise.
                        String link = url + "/rest/publication/processShare";
                        // URLEncoder form-encodes spaces as "+", and the replace turns them into
                        // "%20". For example, "hi there" becomes "hi+there" and then "hi%20there".
                        // A typed "+" is encoded as "%2B" first, so the replace does not touch it.
                        link += "?messageBody=" + URLEncoder.encode(message.getText().toString(), "UTF-8").replace("+", "%20");
                        link += "&sendToFriend=true";
                        link += "&yourName=" + URLEncoder.encode(name.getText().toString(), "UTF-8").replace("+", "%20");
                        link += "&yourAddress=" + URLEncoder.encode(emailField.getText().toString(), "UTF-8");
                        link += "&subject=Comment";
                        // String concatenation writes the literal text "false".
                        link += "&sendToYourself=" + false;
                        // The recipient email is used as both the friend's address and the
                        // friend's name, and it is appended without encoding.
                        link += "&friendsAddress=" + email;
                        link += "&friendsName=" + email;
                        link += "&job=sendcomment";
                        link += "&deploymentSiteUrl=" + deploymentSiteUrl;
                        link += "&magazineLink=" + deploymentSiteUrl;
                        link += "&responseType=json";

                        // Both callbacks show an alert, hide the spinner and dismiss the form.
                        // They differ only in the message they show.
                        CommentTask ct = new CommentTask(link, new CommentTask.Callback() {

                            @Override
                            public void success() {
                                // Comment was successfully sent
                                if (context != null) {
                                    new AlertDialog.Builder(context).setMessage("Comment sent!").setTitle("Success").show();
                                    spinner.setVisibility(View.GONE);
                                    commentDialog.dismiss();
                                }
                            }

                            @Override
                            public void fail() {
                                // Comment was not successfully sent
                                if (context != null) {
                                    new AlertDialog.Builder(context).setMessage("Could not send comment").setTitle("Ooops").show();
                                    spinner.setVisibility(View.GONE);
                                    commentDialog.dismiss();
                                }
                            }
                        });
                        // Sends the request built above. Its result arrives later through the
                        // success or fail callback.
                        ct.submitComment();
                    } catch (Exception e) {
                        // Any exception raised while building or submitting the request ends up
                        // here, and only a log line is written.
                        Log.e(TAG, "Unsupported encoding");
                    }
                } else {
                    // Build comment
                    final String issueId = info.getIssueId();
                    boolean usesTestServer = info.isUsesTestServer();
                    int errorPage = page;
                    // Page 5, for example, gives the subject "Comment on page 5".
                    String errorSubject = "Comment on page " + errorPage;
                    String errorMessage = message.getText().toString();
                    String yourAddress = emailField.getText().toString();
                    String friendsName = name.getText().toString();
                    // The address field fills the sender address; the friend's email is the given recipient.
                    String friendsEmail = email;
                    int messageType = 1;

                    // Builds the JSON body of the POST request. Name, address and message are read
                    // from the fields at the moment send is pressed.
                    JSONObject taskParams = new JSONObject();
                    try {
                        taskParams.put("messageType", messageType);
                        taskParams.put("page", errorPage);
                        taskParams.put("subject", errorSubject);
                        taskParams.put("messageBody", errorMessage);
                        taskParams.put("yourAddress", yourAddress);
                        taskParams.put("friendsName", friendsName);
                        taskParams.put("friendsEmail", friendsEmail);
                    } catch (JSONException e) {
                        // If a put fails, the error is only printed, and the request is still sent
                        // with whatever keys were added.
                        e.printStackTrace();
                    }

                    final String commentEndPoint = new StringBuilder()
                            .append("https://")
                            .append(usesTestServer ? "test-api.publisher.example" : "api.publisher.example")
                            .append("/api/issue/share/")
                            .append(issueId)
                            .toString();

                    // The "comment" tag groups this request so AndroidNetworking can cancel it by
                    // tag.
                    AndroidNetworking.post(commentEndPoint)
                            .addJSONObjectBody(taskParams)
                            .setTag("comment")
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    boolean success = false;
                                    try {
                                         // A missing or non-boolean "success" key throws, and that
                                         // case is treated as a failed send.
                                         success = response.getBoolean("success");
                                    } catch (JSONException e) {
                                        fail();
                                        return;
                                    }

                                    if (success) {
                                        if (context != null) {
                                            new AlertDialog.Builder(context).setMessage("Comment sent!").setTitle("Success").show();
                                            spinner.setVisibility(View.GONE);
                                            commentDialog.dismiss();
                                        }

                                    } else {
                                        fail();
                                    }
                                }

                                @Override
                                public void onError(ANError e) {
                                    // Network and HTTP errors take the same failure path as a
                                    // reply that is false or has no "success" key.
                                    fail();
                                }

                                // Shared by every failure case in this listener, so each one shows
                                // the same alert and closes the form.
                                private void fail() {
                                    if (context != null) {
                                        new AlertDialog.Builder(context).setMessage("Could not send comment").setTitle("Ooops").show();
                                        spinner.setVisibility(View.GONE);
                                        commentDialog.dismiss();
                                    }
                                }
                            });
                }
            }
        });

        // Clears name, email and message only. It does not close the dialog or cancel a request
        // already sent.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the comment texts
                name.setText("");
                emailField.setText("");
                message.setText("");
            }
        });

        // Stored so that show() can display the dialog built here.
        dialog = commentDialog;
    }


    /**
     * Displays comment dialog
     */
    public void show() {
        dialog.show();
    }
}
