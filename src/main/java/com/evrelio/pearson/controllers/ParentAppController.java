/*
 * Loads a parent app's child list for a pin, builds a Parent from it and shows the parent screen,
 * falling back first to cached JSON and then to a retry dialog. requestListAndLaunchParentView
 * fetches fresh JSON when online. onPostExecute or loadCachedParent passes any usable JSON to
 * createParentFromJSON, and success continues to launchParentFragment. That method shows the
 * fragment, adds app children to the notification lists and registers for push. The loaded Parent
 * and current mapping id are static, while the child list and its per-parent map live on the
 * AppDetails.parentAppController instance that isSubmenu and launchParentFragment read.
 */
package com.evrelio.pearson.controllers;

import android.util.Log;

import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.content.parent.Parent;
import com.evrelio.pearson.content.parent.ParentAppStyle;
import com.evrelio.pearson.helpers.HttpGetter;
import com.evrelio.pearson.helpers.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentAppController {

    private static final String TAG = ParentAppController.class.getSimpleName();

    public static Parent parent;
    /**
     * Key into allChildrenMap for the level currently shown; set to the new parent's mapping id on
     * each successful load.
     */
    public static String currentMappingId;

    public Stack<ParentAppStyle> previousPageStyles;
    public Stack<String> previousQuestions;

    public List<ParentAppStyle> parentAppStyles = new ArrayList<>();
    public ArrayList<Child> allChildren = new ArrayList<>();         // Flat child list (no hierarchical view)
    /**
     * Groups children by their parentMappingId, so each list is one menu level; filled only
     * through addChild.
     */
    public Map<String, List<Child>> allChildrenMap = new HashMap<>();
    
    public JSONObject template;
    public JSONObject template_mapping_file;
    
    public Map<String, ParentAppStyle> parentAppStylesMap = new HashMap<>();

    public ParentAppController() {
        Log.d(TAG, "new ParentAppController");
    }

    /**
     * Returns true when the entry at that position of the current level is not an app. For
     * example, position 1 in a level of three whose second child has isApp false gives true.
     * Returns false when there is no current id, the id is unknown, or the position is out of
     * range.
     */
    public boolean isSubmenu(int posContainingSubmenuChildren)  {
        
        List<Child> currentChildList = null;
        Child currentChild = null;
        
        if (currentMappingId != null) {
            currentChildList = (List<Child>) AppDetails.parentAppController.allChildrenMap.get(ParentAppController.currentMappingId);  
        }

        if (currentChildList != null && posContainingSubmenuChildren >= 0 && posContainingSubmenuChildren < currentChildList.size()) {
            currentChild = (Child) currentChildList.get(posContainingSubmenuChildren);  
        }
        
        if (currentChild != null) {
            return !(currentChild.isApp);
        }
        
        return false;
    }
    
    public void addChild (Child child) {
        allChildren.add(child);
        
        // A child whose parent id has no list yet starts a new one; putting an existing list back
        // into the map changes nothing.
        List<Child> listOfChildren = (List<Child>) allChildrenMap.get(child.parentMappingId);
        
        if (listOfChildren == null) {
            listOfChildren = new ArrayList<Child>();
        }
        
        listOfChildren.add(child);
        
        allChildrenMap.put(child.parentMappingId, listOfChildren);
    }

    public static void requestListAndLaunchParentView(final String pin, final boolean noCacheFallback) {
        Log.d(TAG, "requestListAndLaunchParentView");

        final String jsonUrl = PreviewAppController.getAppUrl(pin, AppDetails.AppMode.APP_MODE_PARENT, true);

        if (jsonUrl == null) {
            Log.e(TAG, "jsonUrl is null");
            processError(pin, jsonUrl, noCacheFallback);
            return;
        }

        if (Utils.isNetworkAvailable(AppDetails.appContext)) {
            // Add a timestamp parameter to the URL

            URL url = null;

            try {
                // Appends a millisecond timestamp with & or ?, depending on whether the URL
                // already has a query. For example "a?x=1" becomes "a?x=1&ts=123", so each request
                // has a distinct URL.
                char connector = jsonUrl.contains("?") ? '&' : '?';
                String timestampParam = connector + "ts=" + System.currentTimeMillis();

                url = new URL(jsonUrl + timestampParam);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            new HttpGetter(url, "GetChildListForParent") {

                @Override
                protected void onPostExecute(String result) {
                    boolean resultIsJSON;

                    // The result counts as usable only when it is non-empty and parses as a JSON
                    // object; a null result reaches the parse and is caught as
                    // NullPointerException.
                    resultIsJSON = result != null && result.length() > 0;

                    try {
                        new JSONObject(result);
                    } catch (JSONException ex) {
                        resultIsJSON = false;
                    } catch (NullPointerException ex) {
                        resultIsJSON = false;
                    }

                    if (resultIsJSON) {
                        createParentFromJSON(pin, jsonUrl, result, noCacheFallback);
                    } else {
                        // Any unusable response falls back to the cache here, regardless of
                        // noCacheFallback.
                        loadCachedParent(pin, jsonUrl);
                    }
                }

            }.execute(url);
        } else {    // No internet connection available
            // When offline, the cache is tried only if the caller allowed it; otherwise the retry
            // dialog appears at once.
            if (!noCacheFallback)   // Try to use the cache if available
                loadCachedParent(pin, jsonUrl);
            else
                processError(pin, jsonUrl, noCacheFallback);
        }
    }

    private static void processError(String pin, String jsonUrl, boolean noCacheFallback) {
        Log.d(TAG, "processError");

        PreviewAppController.showRetryDialog(AppDetails.AppMode.APP_MODE_UNKNOWN, pin, jsonUrl, noCacheFallback);
    }

    private static void loadCachedParent(String pin, String jsonUrl) {
        Log.d(TAG, "loadCachedParent");

        // Passes false on to later steps, so a cache failure shows the retry dialog with fallback
        // allowed.
        String cachedJson = CacheController.getJson(pin, jsonUrl);
        if (cachedJson != null && cachedJson.length() > 0) {
            createParentFromJSON(pin, jsonUrl, cachedJson, false);
        } else {
            processError(pin, jsonUrl, false);
        }
    }

    private static void createParentFromJSON(String pin, String jsonUrl, String json, boolean noCacheFallback) {
        Log.d(TAG, "createParentFromJSON");

        // Cleared first, so a failed parse leaves both null rather than holding the previous
        // parent's values.
        parent = null;
        currentMappingId = null;

        try {
            JSONObject parentWrap = new JSONObject(json);
            // Requires the wrapper to report success and carry a data object. Any exception,
            // including one from the Parent constructor, is printed and treated as failure.
            if (Utils.isRequestSucceeded(parentWrap) && parentWrap.has("data")) {
                JSONObject jsonParent = parentWrap.getJSONObject("data");

                if (jsonParent != null) {
                    parent = new Parent(pin, jsonParent);
                    currentMappingId = parent.mappingId; // new parent set - its mapping id is the new current
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (parent != null) {
            // Only JSON that produced a Parent is cached, so the offline path reuses the last good
            // response.
            CacheController.updateJson(pin, jsonUrl, json);
            launchParentFragment();
        } else {
            processError(pin, jsonUrl, noCacheFallback);
        }
    }

    private static void launchParentFragment() {
        Log.d(TAG, "launchParentFragment");

        showParentApp();

        String childToOpen = BaseActivity.notificationsController.getChildToOpen();
        // When a notification has a child pending, the loading screen is left up here.
        if (childToOpen == null || childToOpen.length() <= 0) {
            AppDetails.baseActivity.hideLoadingScreen(false);
        }

        // add child apps to the notifications ready and enabled lists
        List<Child> allChildren = AppDetails.parentAppController.allChildren;
        if (allChildren != null) {
            for (Child c : allChildren) {
                // Only children marked as apps are added to the ready and enabled lists, each with
                // true.
                if (c.isApp) {
                    AppDetails.addToNotificationsReadyList(c.appName, c.appId, true);
                    AppDetails.addToNotificationsEnabledList(c.appName, c.appId, true);
                }
            }
        }

        // Registration runs after the lists are filled, on each successful parent load.
        NotificationsController.registerForPushNotifications();
    }
    
    public static void showParentApp() {
        Log.d(TAG, "showParentApp");

        // A loaded template selects the templated fragment; the app is marked as parent in both
        // cases.
        if(AppDetails.parentAppController.template!=null)
        {
        	AppDetails.baseActivity.fragmentsController.loadTemplatedParentAppFragment();
        }
        else
        {
        	AppDetails.baseActivity.fragmentsController.loadParentAppFragment();
        }
         
        AppDetails.setAppIsParent();
    }
 	
}
