/*
 * Downloads and stores the JSON of hub items in the background so they can be read offline.
 * doInBackground walks each category passed to execute and takes at most
 * CacheController.getOfflineItemsPerSection items from the front of its article array. For each
 * item whose key, categoryId plus "_" plus article_id, is not yet cached, it calls
 * cacheArticleJson. That method issues a GET for the item's URL and hands the body to
 * CacheController.cacheFile under the same key, so the check and the write must build the key the
 * same way.
 */
package com.evrelio.pearson.content.hubs;

import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.controllers.CacheController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HubsArticleCacheTask extends AsyncTask<HubsCategory, Boolean, Boolean> {

    private final static String TAG = "HubsArticleCacheTask";


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "Article Cache Task About to start");
    }

    @Override
    protected void onPostExecute(Boolean isSuccessfull) {
        super.onPostExecute(isSuccessfull);
        Log.d(TAG, "Article Cache Task Completed");
    }


    @Override
    protected Boolean doInBackground(HubsCategory[] params) {
        Log.d(TAG, "Article Cache Task Running");

        try {
            // Each category has its own try, so a failure in one leaves later ones to run; an
            // exception outside it, such as from a null entry in params, ends the task with false.
            for (HubsCategory cat : params) {
                HubsArticle[] articles = cat.getArticles();
                if (articles != null) {
                    try {
                        if (articles.length > 0) {

                            Log.d(TAG, "Article Cache Caching articles for Section: " + cat.getTitle());

                            int cacheCount = articles.length;

                            //restrict by number of items allowed
                            cacheCount = Math.min(cacheCount, CacheController.getOfflineItemsPerSection());

                            Log.d(TAG, "Article Cache will cache " + cacheCount + " items for this section");

                            // Drops only when this loop catches an exception; cacheArticleJson
                            // logs and returns on its own failures, which leave the count
                            // unchanged.
                            int successCount = cacheCount;

                            for (int i = 0; i < cacheCount; i++) {

                                try {
                                    HubsArticle article = articles[i];

                                    String articleId = article.article_id;

                                    //slideshare item ids get an "s" suffix
                                    if (article.contentType != null && article.contentType.equals("slideshare")) {
                                        // The "s" suffix goes only into the fallback URL below;
                                        // the cache key uses the bare article_id.
                                        articleId += "s";
                                    }
                                    // The article's jsonUrl is null when its JSON had no
                                    // section_id, and then the category's id fills in.
                                    String articleUrl = article.jsonUrl;

                                    if (articleUrl == null)
                                        articleUrl = AppDetails.hubsEndpoint() + AppDetails.hubId + "/sections/" + cat.getCategoryId() + "/items/" + articleId + "?appkey=" + AppDetails.appkey;

                                    // This key must match the one written in cacheArticleJson;
                                    // items already cached are not fetched again.
                                    if (!CacheController.isFileCached(article.categoryId + "_" + article.article_id)) {
                                        this.cacheArticleJson(articleUrl, article);
                                    }

                                } catch (Exception e) {
                                    successCount--;
                                    Log.e(TAG, "Article failed to cache due to an exception: " + e.toString());
                                }
                            }

                            Log.d(TAG, successCount + " successful items cached in section: " + cat.getTitle());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Category articles failed to cache due to an exception: " + e.toString());
                    }
                }

                Log.d(TAG, "Article Cache finished caching articles for Section: " + cat.getTitle());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in HubsArticleCacheTask: " + e.toString());
            return false;
        }

        return true;
    }


    /**
     * A malformed URL leaves url null, so openConnection throws inside the try below and the
     * method logs and returns without caching.
     */
    private void cacheArticleJson(String urlString, HubsArticle article) {

        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String responseJson;

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            StringBuilder sb = new StringBuilder();

            urlConnection.setRequestProperty("User-Agent", "com.evrelio.pearson".toLowerCase() + "_" + "cacher");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            int status = urlConnection.getResponseCode();

            // Any status other than 200 leaves the cache untouched.
            if (status != HttpURLConnection.HTTP_OK) {

                Log.w(TAG, "Failed to load Article html");
                urlConnection.disconnect();
                return;
            }

            InputStream in = urlConnection.getInputStream();

            String line = null;
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            // readLine drops line breaks, so the stored body is its lines joined with nothing
            // between them, which JSON treats as removed whitespace.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            responseJson = sb.toString();

            urlConnection.disconnect();

        } catch (Exception e) {
            Log.w(TAG, "Error loading article json: " + e);
            return;
        }

        // Empty bodies are not stored, so the item is tried again on the next run.
        if (responseJson.length() > 0)
            CacheController.cacheFile(article.categoryId + "_" + article.article_id, responseJson);
    }
}
