/*
 * Fetches a hub's section list, builds a HubsLiteCategory for each entry, then loads every
 * section's articles in parallel and waits for all of them. loadCategoriesForPublication is the
 * entry point and blocks its caller through both network stages. It stores hubId and hubsUrl,
 * which the per-section fetches and each category's later paging reuse. Article fetches run one
 * thread per section and write into the shared categories through addArticle. getCategoryAtIndex
 * tracks the selected section and resets the previous one's paging position.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hub Controller class to handle API methods for hubs.
 * Loads the categories of a hub and the articles of each category.
 */
public class HubsLiteController {
    private static final String TAG = "HubsLiteController";

    /**
     * Replaced with a fresh list by each parseCategoriesJson call.
     */
    public ArrayList<HubsLiteCategory> currentCategories;
    /**
     * -1 until getCategoryAtIndex first selects a section.
     */
    private int currentCat;
    private String hubsUrl;
    private String hubId;

    public HubsLiteController() {
        super();
        this.currentCategories = new ArrayList<HubsLiteCategory>();
        this.currentCat = -1;
    }

    public String getHubsUrl() {
        return hubsUrl;
    }

    public String getHubId() {
        return hubId;
    }

    public int loadCategoriesForPublication(String hubId, String hubsUrl) {
        this.hubsUrl = hubsUrl;
        this.hubId = hubId;

        String queryUrl = this.hubsUrl + hubId + "/sections?";

        // Final result: 0 on success, or the HTTP code when it falls outside 200 to 399. It stays
        // -2 when no connection was opened or an IOException occurred, and ends as -3 if connect()
        // threw ConnectException but the later calls still succeeded.
        int status = -2;

        // the timestamp keeps the response from being served from a cache
        String timedQueryUrl = queryUrl + "t=" + getTimeStamp();
        // Logs the URL without the timestamp parameter.
        Log.i(TAG, "Loading hub at Url: " + queryUrl);

        String responseFromServer = "";

        try {
            URL url = null;
            try {
                url = new URL( timedQueryUrl );
            }catch (MalformedURLException e){
                e.printStackTrace();
            }
            HttpURLConnection connection=null;

            try {
                connection = (HttpURLConnection) (url != null ? url.openConnection() : null);
            }catch (IOException e){
                e.printStackTrace();
            }
            if( connection != null) {


                StringBuilder sb = new StringBuilder();
                connection.setRequestProperty("User-Agent", "3dissue-apps-android");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                int connectionStatus = -3;
                try {
                    connection.connect();
                    connectionStatus = 0;
                }catch (ConnectException e) {
                    // status stays -3
                }
                int responseCode = connection.getResponseCode();

                if( responseCode < 200 || responseCode >= 400) {
                    connection.disconnect();
                    Log.e(TAG, "HubController failed to retrieve data from api with status code: " + responseCode);
                    connectionStatus = responseCode;
                    return connectionStatus;
                } else {
                    Log.i(TAG, "HubController successfully received data from api with status code: " + responseCode);
                }

                String line = "";

                // Only reached for a 2xx or 3xx response; an error code has already been returned.
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                responseFromServer = sb.toString();

                connection.disconnect();
                status = connectionStatus;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Any non-zero status returns before parsing, so categories and articles are left as they
        // were.
        if( status != 0) {
            return status;
        }

        // The parse result is not used, so 0 is returned once a response was read. Article loading
        // then runs for whatever categories the list holds.
        parseCategoriesJson(responseFromServer);

        loadArticlesForCategories(hubId);
        return 0;
    }

    private int parseCategoriesJson(String responsefromServer) {


        try {
            JSONArray json = new JSONArray(responsefromServer);
            // Because the list is fresh, addCategory's duplicate check only merges repeated ids
            // within this one response.
            this.currentCategories = new ArrayList<HubsLiteCategory>();

            for (int i = 0; i < json.length(); i++)
            {
                JSONObject jObj = new JSONObject(json.getString(i));
                String catId = jObj.getString("id");

                // Stops at the first section whose constructor fails. Sections added before it
                // stay in the list.
                if (!addCategory(jObj, catId)) {
                    return -1;
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    private void loadArticlesForCategories(final String hubId) {
        // One thread per section. The joins below block until all have finished; an interrupted
        // join is logged and the next thread is joined.
        int threadCount = this.currentCategories.size();
        if( threadCount > 0) {
            Thread threads[] = new Thread[threadCount];
            for( int i=0; i<threadCount;i++) {
                final String categoryId = this.currentCategories.get(i).getCategoryId();

                threads[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchArticlesForCategory(hubId, categoryId);
                    }
                });
                threads[i].start();
            }

            // join them
            for( int i=0; i<threadCount;i++) {
                if( threads[i] != null) {
                    try {
                        threads[i].join();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }

        }
    }

    private void fetchArticlesForCategory(String hubId, String categoryId) {

        String queryUrl = "";

        // The first load asks for up to 150 items. Later pages come from each category's
        // getMoreArticles, which sends a last_id.
        queryUrl = this.hubsUrl + hubId +
                "/sections/" + categoryId + "/items?items_count=150";

        String launchType = "&t=";

        String timedQueryUrl = queryUrl + launchType + this.getTimeStamp();

        Log.i(TAG, "Loading articles at Url: " + queryUrl);
        try {
            String responseFromServer = "";
            URL url = null;
            try {
                url = new URL(timedQueryUrl);
            }catch ( MalformedURLException e ){
                e.printStackTrace();
            }


            HttpURLConnection connection = null;
            connection=(HttpURLConnection)(url != null ? url.openConnection() : null);

            if (connection != null) {

                StringBuilder sb = new StringBuilder();


                connection.setRequestProperty( "User-Agent", "3dissue-apps-android");
                connection.setRequestProperty( "Accept", "application/json" );
                connection.setRequestMethod( "GET" );
                connection.setDoInput( true );

                try {
                    connection.connect();
                }catch (ConnectException e){
                    Log.d(TAG, "Articles: Connection Fail");
                }

                // An error code is only logged here. getInputStream then throws for codes of 400
                // and up, which ends in the catch below.
                int responseCode = connection.getResponseCode();

                if (responseCode < 200 || responseCode >= 400) {
                    connection.disconnect();
                    Log.e(TAG, "HubController failed to retrieve data from api with status code: " + responseCode);
                } else {
                    Log.i(TAG, "HubController successfully received data from api with status code: " + responseCode);
                }

                String line = "";

                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseFromServer = sb.toString();
                connection.disconnect();


                if (responseFromServer != null) {
                    parseArticlesJson(responseFromServer, categoryId);
                }


            } else {
                Log.d(TAG, "Articles: Connection Null");
            }


        } catch ( Exception ex) {
            ex.printStackTrace();
        }

    }

    private int parseArticlesJson(String responsefromServer, String queriedCategoryId) {

        try {

            if( responsefromServer == null || responsefromServer.contentEquals("")) {
                Log.w(TAG, "parseAndStoreArticlesJson: empty json");
                return -1;
            } else {

                JSONArray json = new JSONArray(responsefromServer);
                for (int i = 0; i < json.length(); i++)
                {
                    JSONObject jObj = new JSONObject(json.getString(i));
                    // Defaults to the section being fetched. A section_id naming a known section
                    // overrides it.
                    HubsLiteCategory category = this.getCategoryWithId(queriedCategoryId);

                    if( jObj.has("section_id")) {
                        String articleCatId = jObj.getString("section_id");

                        // A mismatch is only logged; the article still goes to the section its
                        // section_id names, if known.
                        if( (articleCatId != null) && (queriedCategoryId != null) && (!articleCatId.equalsIgnoreCase( queriedCategoryId))) {
                            Log.w(TAG, "Category id in article differs from category id we are loading articles for!");
                            //do not skip, continue with what we're given
                        }

                        // pick the category corresponding to articles if we have it
                        category = getCategoryWithId(articleCatId);

                        // otherwise fall back to using category we are fetching articles for
                        if( category == null)
                            category = this.getCategoryWithId(queriedCategoryId);
                    } else {
                        Log.w(TAG, "Article to add does not have a category id");
                    }

                    // addArticle skips ids already held, so repeated loads do not duplicate
                    // articles.
                    if( category != null)
                        category.addArticle(jObj);
                    else {
                        Log.e(TAG, "Cannot find category to add article to");
                    }
                }

            }
        } catch (JSONException error) {
            Log.w(TAG, "Error parsing articles json: " + error);
            return -2;
        }
        return 0;
    }


    /**
     * Gets the number of categories there are
     *
     * @return
     */
    public int count() {
        if( this.currentCategories == null) {
            return 0;
        } else {
            return this.currentCategories.size();
        }
    }

    /**
     * Returns all categories
     *
     * @return
     */
    public ArrayList<HubsLiteCategory> getCategories() {
        return this.currentCategories;
    }

    public HubsLiteCategory getCategoryWithId(String categoryId) {
        for( HubsLiteCategory cat: this.currentCategories) {
            // Matches ignoring case. A null id matches nothing and gives null.
            if( cat.getCategoryId().equalsIgnoreCase(categoryId)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Gets the category at a specific index
     *
     * @param index
     * @return the category, or null if there are no categories
     */
    public HubsLiteCategory getCategoryAtIndex(int index) {
        if( this.count() == 0) {
            return null;
        }
        int maxIndex = (this.count()-1);
        // An out-of-range index falls back to 0. For example, index 7 with 3 sections returns the
        // first.
        if( (index < 0) || (index > maxIndex)) {
            index=0;
        }

        // Resets the paging position of the previously selected section before switching. A
        // previous index of 0, or the initial -1, is left untouched.
        if( currentCat > 0 && currentCat < this.count()) {
            this.currentCategories.get(currentCat).reset();
        }
        currentCat = index;
        return this.currentCategories.get( index);
    }

    public int getIndexOfCurrentCategory() {
        return currentCat;
    }


    /**
     * Add a category with given Json
     * But first check if we already have a category with such an ID
     *
     * @param category
     * @param categoryId
     * @return
     */
    private boolean addCategory(JSONObject category,String categoryId) {

        HubsLiteCategory hlCat = this.getCategoryWithId(categoryId);

        if( hlCat == null) {
            try {
                long timeStart = System.currentTimeMillis();
                HubsLiteCategory cat = new HubsLiteCategory(category, this.hubId, this.hubsUrl);
                long timeEnd = System.currentTimeMillis();
                Log.d(TAG, "Hub loading phase 2 part 2 HubsLiteCategory creation: " + ((timeEnd-timeStart)/1000.0));
                this.currentCategories.add(cat);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing category: " + e);
                return false;
            }
        } else {
            try {
                // A repeated id only refreshes the article count of the section already held.
                hlCat.numArticles = category.getInt("items_count");
            } catch (JSONException e) {
                Log.w(TAG, "Error updating number of the articles: " + e);
                //not so bad, so continue
            }
        }
        return true;
    }

    private String getTimeStamp() {
        // Whole seconds since the epoch, so requests made within the same second share a URL.
        long product = (long)(System.currentTimeMillis()/1000);
        return Long.valueOf( product).toString();
    }
}
