/*
 * Decides whether a magazine may be opened by asking a remote validation service, and reports the
 * answer through a callback. checkIsMagazineValid chooses the service. Newer magazines that have
 * an issue id go to the central JSON endpoint, and the rest go to the XML URL check. Each
 * validator asks the production host first and, on rejection or error, calls itself again with
 * endpointTest true to ask the test host. The boolean given to success tells the caller which host
 * accepted the book. Requests are asynchronous, so the result arrives only through the callback
 * and never as a return value.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateValidator {

    private static final String TAG = "TemplateValidator";
    /**
     * The test hosts are reached only on the second attempt, after the production host has
     * rejected the magazine or failed with an error.
     */
    public static final String env_test = "https://staging-assets.example";
    public static final String env_test_central = "https://staging-hub.example";
    public static final String env_production = "https://www.validation.example";
    public static final String env_production_central = "https://viewer-hub.example";


    /**
     * Both conditions are needed for the central route. For example, version 100 with a null
     * issueId still goes to the URL check, and so does version 99 with an issue id.
     */
    public static void checkIsMagazineValid(final String magUrl, final TemplateValidatorCallback callback, final int version, @Nullable final String issueId) {

        if(version >= 100 && issueId != null) {
            // Then validate on central
            validateOnCentral(magUrl, callback, issueId, false);
        } else {

            // Else validate on the book manager, as older magazines validate against it
            validateOnPressjack(magUrl, callback, false);
        }
    }

    private static void validateOnPressjack(final String magUrl, final TemplateValidatorCallback callback, final boolean endpointTest) {

        // The first call always passes false. The retry passes true, so the URL check makes at
        // most two requests.
        final String endpoint = endpointTest ? env_test : env_production;
        AndroidNetworking.get(endpoint + "/rest/url/isValid")
                .addQueryParameter("url",magUrl)
                .addHeaders("Content-Type","text/xml; charset=utf-8")
                .setTag("template-request")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String validationResult) {

                        // An empty response is accepted as valid
                        boolean resultIsValid = validationResult.equalsIgnoreCase("")
                                ||
                                (validationResult.contains("<isValid>true</isValid>")
                                    && validationResult.contains("<code>1</code>"));

                        if(resultIsValid){
                            // Passes the attempt's flag through, so a pass on the retry reports a
                            // test book.
                            callback.success(endpointTest);
                        } else {
                            if(endpointTest){
                                callback.fail();
                            } else {
                                // failed
                                validateOnPressjack(magUrl, callback, true); // Try to validate on testbook server
                            }
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                        // A connection error counts as success with the current flag. If the
                        // test-host retry is the one that cannot connect, success(true) is
                        // reported.
                        if(error.getErrorDetail().equalsIgnoreCase("connectionError")){
                            // No internet connection, let them continue
                            callback.success(endpointTest);
                        } else {

                            if(endpointTest){
                                // failed
                                callback.fail();
                            } else {
                                // Try to validate on testbook server
                                validateOnPressjack(magUrl, callback, true);
                            }
                        }
                    }
                });
    }

    private static void validateOnCentral(final String magUrl, final TemplateValidatorCallback callback, final String issueId, final boolean endpointTest) {

        final String endpoint = endpointTest ? env_test_central : env_production_central;
        // The issueId is substituted into the path template. The magazine URL is sent only in the
        // Referer header, not as a query parameter.
        AndroidNetworking.get(endpoint + "/api/issue/{issueId}/viewable")
                .addPathParameter("issueId", issueId)
                .addHeaders("Content-Type","application/json")
                .addHeaders("User-Agent","Flipbook Viewer Android")
                .addHeaders("Referer", magUrl)
                .setTag("template-request")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject validationResult) {
                        try {
                            // successful
                            if(validationResult.getBoolean("success")){
                                Log.i(TAG, "Magazine validated with id: " + issueId);
                                callback.success(endpointTest);
                            } else {
                                validateOnCentral(magUrl, callback, issueId, true); // Validate on non production
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not validate magazine", e);
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                        // Treats a lost connection the same way as the URL check does, reporting
                        // success with the flag of the attempt that failed.
                        if(error.getErrorDetail().equalsIgnoreCase("connectionError")){
                            // No internet connection, let them continue
                            callback.success(endpointTest);
                        } else {

                            if(endpointTest) {
                                // failed
                                callback.fail();
                            } else {
                                // Try to validate on testbook server
                                validateOnCentral(magUrl, callback, issueId, true);
                            }
                        }
                    }
                });
    }


    /**
     * success receives the endpointTest value of the attempt that produced the result, so true
     * means the test host answered or could not be reached on the retry.
     */
    public interface TemplateValidatorCallback {
        void success(boolean isTestBook);
        void fail();
    }
}
