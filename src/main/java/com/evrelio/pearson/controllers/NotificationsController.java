/*
 * Turns a notification's action and target ids into pending navigation state, then asks the base
 * activity to restore the app or open a web view. loadAction stores the action in a static field
 * and routes to openContent or openUrl. openContent fills the static pending-target fields, which
 * screens later read through the getters and clear through the reset methods. Because every field
 * is static, all instances share one pending target. registerForPushNotifications picks a
 * registration endpoint from environment flags and hands it to a background task that posts the
 * device token and app ids as JSON.
 */
package com.evrelio.pearson.controllers;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.helpers.Utils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsController {

    private static final String TAG = NotificationsController.class.getSimpleName();

    /**
     * Page id, kept only by the "page" action and read statically through
     * getArticlePageToBeLoaded.
     */
    private static String articlePageToBeLoaded;

    /**
     * childSectionToBeLoaded and standardSectionToBeLoaded both receive the same section id from
     * openContent, but they are read and reset separately.
     */
    private static String standardSectionToBeLoaded;
    private static String standardArticleToBeLoaded;
    private static String childSectionToBeLoaded;
    private static String childToBeOpened;
    
    /**
     * Set by loadAction before openContent reads it, so openContent depends on that order.
     */
    private static String currentAction = null; // app, child, section, article, page, url
    
    public NotificationsController() {       
    }
    
    /**
     * Returns false only for an unrecognised action, which still stays stored as the current
     * action. Each known action passes more ids than the one before it; for example "section"
     * passes pin, child and section and blanks the article and page.
     */
    public boolean loadAction(String action, String pinId, String childId, String standardSectionId, String articleId, String pageId, String url) {
        // Must run before openContent, which branches on the stored action rather than on its
        // arguments.
        setAction(action); 
        
        switch (action) {
            case "app":
                openContent(pinId, "", "", "", "");
                break;
            case "child":
                openContent(pinId, childId, "", "", "");
                break;
            case "section":
                openContent(pinId, childId, standardSectionId, "", "");
                break;
            case "article":
                openContent(pinId, childId, standardSectionId, articleId, "");
                break;
            case "page":
                openContent(pinId, childId, standardSectionId, articleId, pageId);
                break;
            case "url":
                openUrl(url);
                break;
            default:
                Log.e(TAG, "Unknown notification type");
                return false;
        }
        
        return true;
    }

    /**
     * Each deeper action writes the fields of the shallower actions plus its own. Fields an action
     * does not write keep any value from an earlier notification, and "app" writes none and only
     * reopens the app.
     */
    private static void openContent(String pinId, String childId, String sectionId, String articleId, String pageId) {
        if (!currentAction.contentEquals("app")) {
            if (currentAction.contentEquals("child")) {
                childToBeOpened = childId;
            } else if (currentAction.contentEquals("section")) {
                childToBeOpened = childId;
                childSectionToBeLoaded = sectionId;
                standardSectionToBeLoaded = sectionId;
            } else if (currentAction.contentEquals("article")) {
                childToBeOpened = childId;
                childSectionToBeLoaded = sectionId;
                standardSectionToBeLoaded = sectionId;
                standardArticleToBeLoaded = articleId;
            } else if (currentAction.contentEquals("page")) {
                childToBeOpened = childId;
                childSectionToBeLoaded = sectionId;
                standardSectionToBeLoaded = sectionId;
                standardArticleToBeLoaded = articleId;
                articlePageToBeLoaded = pageId;
            } else {
                Log.w(TAG, "Unsupported action: " + currentAction);
            }
        }
                
        // A null or empty pin skips caching; the app is restored either way.
        if (pinId != null && pinId.length() > 0) {
            CacheController.cachePin(pinId);
        }
        
        // Runs after the pending fields are written, so whatever restoreApp triggers can read
        // them.
        AppDetails.baseActivity.restoreApp(true);
    }

    private static void openUrl(String url) {
        // Shows a long toast, then opens the address in a standalone web view; no pending content
        // fields are touched.
        Toast.makeText(AppDetails.appContext, R.string.opening_url, Toast.LENGTH_LONG).show();

        AppDetails.baseActivity.showStandaloneWebView(url);
    }
    
    public static String getArticlePageToBeLoaded() {
        return articlePageToBeLoaded;
    }

    /**
     * Returns an empty string instead of null when no section is pending. getSectionToOpen and
     * getArticleToOpen follow the same rule, while getChildToOpen returns null unchanged.
     */
    public String getChildSectionToOpen() {
        if (childSectionToBeLoaded != null) {
            return childSectionToBeLoaded;
        }
        
        return "";
    }

    public String getSectionToOpen() {
        if (standardSectionToBeLoaded != null) {
            return standardSectionToBeLoaded;
        }
        
        return "";
    }

    public String getArticleToOpen() {
        if (standardArticleToBeLoaded != null) {
            return standardArticleToBeLoaded;
        }
        
        return "";
    }

    /**
     * Can return null if no child was set; ParentAppController checks it for both null and empty.
     */
    public String getChildToOpen() {
        return childToBeOpened;
    }

    /**
     * Lets other code point the pending child at a mapping id without going through loadAction.
     */
    public static void setChildToOpen(String mappingId) {

        childToBeOpened = mappingId;

    }

    /**
     * Clears to an empty string rather than null, which the matching getter reports the same way
     * as never set.
     */
    public void resetArticleToOpen() {
        standardArticleToBeLoaded = "";
    }

    public void resetStandardSectionToOpen() {
        standardSectionToBeLoaded = "";
    }

    public void resetChildSectionToOpen() {
        childSectionToBeLoaded = "";
    }

    public static String getAction() {
        return currentAction;
    }

    private void setAction(String action) {
        currentAction = action;
    }
    
    public static void registerForPushNotifications() {
        
        Log.d(TAG, "registerForPushNotifications");
        
        // When the network is down this only logs an error; nothing here retries.
        if (Utils.isNetworkAvailable(AppDetails.baseActivity)) {
            String apiKey = AppDetails.apiKey();
            
            String appId = "YOUR_APP_ID";
            // In preview mode the app id comes from AppDetails.currentNotificationID instead of
            // the default assigned just above.
            if (AppDetails.isAppPreview()) {
                appId = AppDetails.currentNotificationID;
            }
            
        	String FIREBASE_CLOUD_MESSAGING_URL = "https://mobileapps.vendor.example/rest/devicetoken/createOrUpdate/app/";
        	
        	// The environment flags are checked in this order, so the reseller flag wins if
        	// several are set. With none set, the first address stays.
        	if (AppDetails.useResellerEnv)
        	{
                FIREBASE_CLOUD_MESSAGING_URL = "https://apps.vendor-reseller.example/rest/devicetoken/createOrUpdate/app/";
        	}
        	else if (AppDetails.useReleaseCandidateEnv)
        	{
        		FIREBASE_CLOUD_MESSAGING_URL = "https://rc-mobileapps.vendor.example/rest/devicetoken/createOrUpdate/app/";
        	}
        	else if (AppDetails.useDevEnv)
           	{
                FIREBASE_CLOUD_MESSAGING_URL = "https://test-mobileapps.vendor.example/rest/devicetoken/createOrUpdate/app/";
           	}
        	
            // The URL is built as base address, then app id, then the API key as a query
            // parameter; for example base + "42" + "?apiKey=k".
            String subscriptionUrl = FIREBASE_CLOUD_MESSAGING_URL + appId + "?apiKey=" + apiKey;
            
            URL realSubscriptionUrl = null;
            
            try {
                realSubscriptionUrl = new URL(subscriptionUrl);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Error creating subscription URL: " + e);
                return;
            }

            // Runs on the thread-pool executor, so the request does not queue behind other tasks
            // on the serial default executor.
            new FirebaseCloudMessagingRegistration().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[]{realSubscriptionUrl});
            
        } else {
            Log.e(TAG, "Error subscribing for notifications: no internet connection");
        }
    }
    
    
	/**
	 * Background task that posts the device token to the given URL and yields the response body,
	 * or null on any failure.
	 */
	private static class FirebaseCloudMessagingRegistration extends AsyncTask<URL, Boolean, String> {
	
	  protected String doInBackground(URL... urls) {
		  HttpURLConnection urlConnection = null;
		
		  // Prefers the cached token. Only a missing or empty one triggers a fetch from
		  // FirebaseInstanceId, and that result is cached for later runs.
		  String token = CacheController.getCachedFirebaseCloudMessagingInstanceId();
		
		  Log.d(TAG, "Cached Firebase token present: " + (token != null && token.length() > 0));
		
		  if (token == null || token.length() <= 0) {
		      Log.w(TAG, "Don't have cached Firebase token / instance ID");
		      token = FirebaseInstanceId.getInstance().getToken();
		
		      if (token != null && token.length() > 0) {
		          CacheController.cacheFirebaseCloudMessagingInstanceId(token);
		          Log.d(TAG, "Updated Firebase token");
		      } else {
		          Log.e(TAG, "Error updating Firebase token");
		          // Without a token there is nothing to register, so the request is skipped
		          // entirely.
		          return null;
		      }
		  }
		
		  try {
		      // Only the first URL passed to the task is used.
		      urlConnection = (HttpURLConnection) new URL(urls[0].toString()).openConnection();
		
		      // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
		      urlConnection.setReadTimeout(10000);
		      urlConnection.setConnectTimeout(15000);
		      urlConnection.setDoOutput(true);
		      urlConnection.setDoInput(true);
		      urlConnection.setRequestProperty("User-Agent", "vendor-apps-android");
		      urlConnection.setRequestProperty("Content-Type", "application/json");
		      urlConnection.setRequestProperty("Accept", "application/json");
		      urlConnection.setRequestMethod("POST");
		
		      JSONObject postData = new JSONObject();
		
		      try {
		          postData.put("token", token);
		          // The body always has token and preview, for example
		          // {"token":"t","preview":false} for a standalone app.
		          postData.put("preview", AppDetails.isAppPreview());
		
		       	  // Parent and child apps also send an applications array holding the id of each
		       	  // entry in appsAllowingNotifications, in list order.
		       	  if (AppDetails.isParentApp() || AppDetails.isChildApp()) {
		       	      
		       	      JSONArray applications = new JSONArray();
		       	      
		       	      for (int appCount = 0; appCount < AppDetails.appsAllowingNotifications.size(); appCount++) {
		       	          String appId = AppDetails.appsAllowingNotifications.get(appCount).getId();
		       	       	  applications.put(appId);
		       	      }
		       	      
		       	      postData.put("applications", applications);
		       	  }
		
		      } catch (JSONException e) {
		          // A JSON error only prints a trace; any fields added before it are still sent.
		          e.printStackTrace();
		      }
		
		      OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		
		      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		      writer.write(postData.toString());
		      // Closing the writer flushes the JSON into the request body before the response code
		      // is read.
		      writer.close();
		      out.close();
		
		      int responseCode = urlConnection.getResponseCode();
		
		      Log.d(TAG, "responseCode: " + responseCode);
		
		      // Only status 200 counts as success; any other status yields null without reading
		      // the body.
		      if (responseCode == HttpURLConnection.HTTP_OK) {
		
		          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		
		          StringBuffer stringBuffer = new StringBuffer();
		          String line;
		          // Lines are joined without their line breaks.
		          while ((line = bufferedReader.readLine()) != null) {
		              stringBuffer.append(line);
		          }
		
		          bufferedReader.close();
		
		          return stringBuffer.toString();
		      } else {
		          return null;
		      }
		
		
		  } catch (IOException e) {
		      e.printStackTrace();
		      Log.e(TAG, "Error sending subscription request: " + e);
		      
			  return null;
		  } finally {
		      // Disconnect runs on every path, including the non-200 return and after an
		      // IOException.
		      if (urlConnection != null) {
		          try {
		              urlConnection.disconnect();
		          } catch (Exception ex) {
		              ex.printStackTrace();
		          }             
		      }
		
		  }
		  
	  }
	
	}
}
