/*
 * Submits a comment by POSTing to a URL fixed at construction, on AsyncTask's thread pool, and
 * tells a Callback on the UI thread whether the server answered 200. Call submitComment once per
 * instance, since an AsyncTask can run only once.
 */
package com.evrelio.nativeapp.tdiflipbook.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class CommentTask extends AsyncTask<String, String, Boolean> {
    private Callback callback;
    private String url;

    public void submitComment() {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public CommentTask(String url, Callback callback) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected void onPostExecute(final Boolean ok) {
        super.onPostExecute(ok);

        // ok is the boxed form of the primitive boolean that doInBackground returns, so it is
        // never null here.
        if (ok) {
            callback.success();
        } else {
            callback.fail();
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        HttpURLConnection urlConnection = null;
        boolean returnCode = false;
        String urlString = strings[0]; // URL to call

        try {
            URL url = new URL(urlString);

            // This setting is static and applies to every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects(true);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();
            // Only 200 counts as success; 201 or 204, for example, end in fail().
            if (statusCode == HttpURLConnection.HTTP_OK) {
                returnCode = true;
            }
        } catch (Exception e) {
            // treated as a failed submission
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // Logs the URL for non-200 answers and for exceptions alike.
            if (!returnCode) {
                Log.e("Comment Failed", urlString);
            }
        }

        return returnCode;
    }

    public interface Callback {
        void success();
        void fail();
    }
}
