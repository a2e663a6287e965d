/*
 * Checks a flipbook login against a remote service and updates the saved login in BookInfo. The
 * constructor builds the request URI from BookInfo's files URL, encrypted password and username.
 * login runs doInBackground on AsyncTask's thread pool; it GETs that URI and maps the HTTP status
 * and the JSON userLoginDTO status and errorCode to a LoginResult. onPostExecute then saves, keeps
 * or removes the stored login and passes the final result to the Callback.
 */
package com.evrelio.nativeapp.tdiflipbook.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class LoginVerificationTask extends AsyncTask<String, Boolean, BookInfo.LoginResult> {
    private static final String TAG = "LoginTask";

    private Callback callback;
    private URI url;
    private BookInfo bookInfo;

    /**
     * Returned when the server reports a non-success status without an errorCode.
     */
    private BookInfo.LoginResult srvMsg = BookInfo.LoginResult.BAD_PASSWORD;

    public void login() {
        try {
            // The empty argument is ignored, because doInBackground reads this.url. If the
            // executor rejects the task, the rejection is only logged and the callback is never
            // called.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (RejectedExecutionException e) {
            Log.e(TAG, e.toString());
        }
    }

    public LoginVerificationTask(BookInfo bookInfo, Callback callback) {
        this.bookInfo = bookInfo;
        this.callback = callback;

        String username = this.bookInfo.getUsername();
        String password = this.bookInfo.getEncrptedPassword();

        String endpoint = "https://www.publisher-portal.example";
        if (bookInfo.isUsesTestServer()) {
            endpoint = "https://test-cdn.vendor.example";
        }

        StringBuilder requestString = new StringBuilder();

        requestString.append(endpoint);
        requestString.append("/rest/userLogin/login?url=");
        // publicationId is the password and username joined by a literal colon; each part is
        // encoded separately, so a colon inside either becomes %3A. For password "a b" and
        // username "x" the value is a%20b:x.
        requestString.append(encodeQueryValue(this.bookInfo.getFlipbookFilesUrl()));
        requestString.append("&publicationId=");
        requestString.append(encodeQueryValue(password));
        requestString.append(":");
        requestString.append(encodeQueryValue(username));

        String sRequest = requestString.toString();
        sRequest = sRequest.replaceAll(" ", "%20");

        try {
            // On failure url stays null, and doInBackground returns UNKNOWN without making a
            // request.
            this.url = new URI(sRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private static String encodeQueryValue(String value) {
        try {
            // String.valueOf turns null into the text null. URLEncoder writes spaces as +, and a
            // literal + in the input has already become %2B, so the replace only turns spaces into
            // %20. UTF-8 is a required charset, so the catch is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected BookInfo.LoginResult doInBackground(String... strings) {
        if (this.url == null) {
            return BookInfo.LoginResult.UNKNOWN;
        }

        String request = this.url.toString();

        try {
            StringBuilder sb = new StringBuilder();

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(request).openConnection();

            if (urlConnection == null) {
                return BookInfo.LoginResult.UNKNOWN;
            }

            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Accept", "application/json");

            try {
                // Only a failure to connect gives NETWORK_ERROR, which onPostExecute may upgrade
                // to success; a later IOException, for example from getResponseCode, goes to the
                // outer catch as UNKNOWN.
                urlConnection.connect();
            } catch (Exception e) {
                return BookInfo.LoginResult.NETWORK_ERROR;
            }

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inStm = urlConnection.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(inStm));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }

                String strMsg = sb.toString();

                urlConnection.disconnect();

                JSONObject obj = new JSONObject(strMsg);

                // Expected body: {"userLoginDTO":{"status":"success"}}, or a non-success status
                // with an errorCode.
                if (!obj.has("userLoginDTO")) {
                    return BookInfo.LoginResult.SERVER_ERROR;
                }

                JSONObject jObj = obj.getJSONObject("userLoginDTO");

                if (!jObj.has("status")) {
                    return BookInfo.LoginResult.SERVER_ERROR;
                }

                String success = jObj.getString("status");

                if (success.equalsIgnoreCase("success")) {
                    srvMsg = BookInfo.LoginResult.LOGIN_SUCCESS;
                } else {
                    if (jObj.has("errorCode")) {
                        String code = jObj.getString("errorCode");

                        // errorCode arrives as a string: "3" gives BAD_PASSWORD, "4" gives
                        // ACCOUNT_DISABLED and any other number gives UNKNOWN; a non-numeric code
                        // throws NumberFormatException and ends as UNKNOWN in the catch below.
                        switch (Integer.parseInt(code)) {
                            case 3:
                                srvMsg = BookInfo.LoginResult.BAD_PASSWORD;
                                break;
                            case 4:
                                srvMsg = BookInfo.LoginResult.ACCOUNT_DISABLED;
                                break;
                            default:
                                srvMsg = BookInfo.LoginResult.UNKNOWN;
                                break;
                        }
                    }
                }

            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A 403 is reported as SERVER_ERROR, not BAD_PASSWORD.
                srvMsg = BookInfo.LoginResult.SERVER_ERROR;
            } else if (statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                srvMsg = BookInfo.LoginResult.SERVER_UNAVAILABLE;
            } else {
                srvMsg = BookInfo.LoginResult.UNKNOWN;
            }
        } catch (Exception e) {
            // Covers JSON parsing errors, missing keys and stream failures alike.
            srvMsg = BookInfo.LoginResult.UNKNOWN;
            e.printStackTrace();
        }

        return srvMsg;
    }

    @Override
    protected void onPostExecute(final BookInfo.LoginResult ok) {
        BookInfo.LoginResult result = ok;

        // Success stores the login and a network error leaves it in place; every other result,
        // UNKNOWN included, deletes the saved login.
        switch (result) {
            case LOGIN_SUCCESS:
                this.bookInfo.saveCurrentLogin();
                break;
            case NETWORK_ERROR:
                // offline: accept a saved login still within its grace period
                if (this.bookInfo.hasSavedLogin() && this.bookInfo.checkLoginGrace()) {
                    result = BookInfo.LoginResult.LOGIN_SUCCESS;
                }
                break;
            default:
                this.bookInfo.removeSavedLogin();
                break;
        }

        // The callback gets the possibly upgraded result, not the one doInBackground returned.
        callback.loginCompletedWithResult(result);
    }

    public interface Callback {
        void loginCompletedWithResult(BookInfo.LoginResult result);
    }
}
