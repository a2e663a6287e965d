/*
 * A base for one-shot background HTTP requests that deliver the response body as a string to a
 * subclass's onPostExecute. doInBackground opens a connection to the url passed to execute and
 * sends the configured method. When a body was given, it is written as JSON. On status 200 the
 * body lines are read and joined, then run through the optional post-processor. Any other status,
 * or an I/O error, yields null.
 */
package com.evrelio.pearson.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HttpGetter makes a url request and returns the result. It uses GET by default but POST can be
 * used with it also by giving a request body at construction.
 */

public abstract class HttpGetter extends AsyncTask<URL, Boolean, String> {

    /**
     * Transforms the raw response text before it reaches onPostExecute; it is applied only when a
     * body was received.
     */
    @FunctionalInterface
    public interface IPostProcess {
        String process(String output);
    }

    private static final String TAG = HttpGetter.class.getSimpleName();
    private URL url;
    private int statusCode;
    private String purpose;
    private IPostProcess postProcessor = null;

    private String requestBody = null;
    /**
     * Only the five-argument constructor changes the method and the body; the other constructors
     * send a GET with no body.
     */
    private String requestMethod = "GET";

    public HttpGetter(URL url, String purpose) {
        super();

        this.url = url;
        this.purpose = purpose;
    }

    public HttpGetter(URL url, String purpose, IPostProcess postProcessor) {
        super();

        this.url = url;
        this.purpose = purpose;
        this.postProcessor = postProcessor;
    }

    /**
     * The constructor for HttpGetter.
     *
     * @param url https request url
     * @param purpose the purpose of the request
     * @param postProcessor the post process to apply to output result
     * @param requestMethod the request Method, can be GET or POST
     * @param requestBody the body of the request if needed
     */
    public HttpGetter(URL url, String purpose, IPostProcess postProcessor, String requestMethod, String requestBody) {
        // Delegates, so url, purpose and post-processor are set the same way as in the shorter
        // constructors.
        this(url, purpose, postProcessor);

        this.requestMethod = requestMethod;
        this.requestBody = requestBody;
    }

    @Override
    protected String doInBackground(URL... params) {
        StringBuilder result = new StringBuilder();

        String r = null;
        // The request goes to the first url passed to execute.
        URL url = params[0];
        HttpURLConnection urlConnection = null;
        int statusCode  = 200;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "Error creating connection in HttpGetter("+purpose+"): " + e);
            // Returns null without reaching the finally block, since there is no connection to
            // disconnect.
            return null;
        }
        try {
            urlConnection.setRequestProperty("User-Agent", "3dissue-apps-android");
            urlConnection.setRequestMethod(requestMethod);
            urlConnection.setDoInput(true);

            // A body turns on output and marks the content as JSON; without one the request
            // carries no body.
            if (requestBody != null){
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoOutput(true);
            }


            urlConnection.connect();

            if (requestBody != null) {
                // The body is encoded as UTF-8 and fully written before getResponseCode, which
                // waits for the response.
                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestBody);
                writer.close();
                os.close();
            }

            statusCode = urlConnection.getResponseCode();
            if (statusCode == 200) {

                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream)
                );
                String line = "";
                // readLine drops line breaks, so a body with the two lines a and b comes back as
                // ab.
                while ((line = bufferedReader.readLine())!= null) {
                    result.append(line);
                }
                r=  result.toString();
                Log.v(TAG, "HttpGetter("+purpose+"): Your data: " + result.toString()); // response data
            }

            // Codes other than 200 are only logged; r stays null, so onPostExecute receives null.
            if (statusCode == 403) {
                Log.e(TAG, "HttpGetter(" + purpose + "): Server Response: 403");
            } else if (statusCode == 503) {
                Log.e(TAG, "HttpGetter(" + purpose + "): Server Response: 503");
            } else if (statusCode == 504) {
                Log.e(TAG, "HttpGetter(" + purpose + "): Server Response: 504");
            } else if (statusCode != 200) {
                Log.e(TAG, "HttpGetter(" + purpose + "): Unexpected server response: " + statusCode);
            }

        } catch (IOException e) {
            // An I/O error leaves r null unless the body had already been read in full.
            e.printStackTrace();
        } finally {
            // Runs on every path once the connection was opened, including after errors.
            urlConnection.disconnect();
        }

        if(r != null && postProcessor != null) {
            r = postProcessor.process(r);
        }

        return r;
    }
    @Override
    protected abstract void onPostExecute(String o);

}
