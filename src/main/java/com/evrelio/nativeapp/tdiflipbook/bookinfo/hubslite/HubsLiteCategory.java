/*
 * Holds one hub section built from a JSON object, plus the list of articles loaded into it.
 * Articles arrive in two ways: from the controller through addArticle, which skips ids already
 * held, or from getMoreArticles, which asks the server for the page after the last held article
 * and appends it. loadMoreArticlesAsync runs that request on a background thread and reports back
 * on the main looper. numToLoad and incrementNumToShow track how many held articles are shown.
 * getArticles(int) pages through the list from an index the caller keeps.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *          Represents a hub category
 *          Keeps track of the articles in the current category
 */
public class HubsLiteCategory implements HubsLiteCategoryInterface {
    private static final String TAG = "HubsLiteCategory";
    /**
     * Page size for getArticles(int) and the items_count of each getMoreArticles request. It is
     * static, so every category shares it, and each constructor sets it to 25.
     */
    private static int NUM_TO_LOAD = 30; //how many articles to load per request

    public int numArticles;
    public String title;
    public String authorName;
    public int color;
    public String colorString;
    public String cat_id;

    /**
     * Stays null until the first addArticle or addArticlesWithRows call. Until then, the methods
     * that check for null return 0 or null.
     */
    private ArrayList<HubsLiteArticle> articles;
    private final String hubId;
    private final String baseUrl;

    private int currentArticle;
    private String pub_id;
    private String cap_latter;

    /**
     * -1 means the shown count has not been set yet; numToLoad sets it on first use.
     */
    private long numArticlesToShow = -1;
    private Boolean working = false;
    /**
     * Set to true when loadMoreArticlesAsync starts, and cleared on the main thread after its
     * callback has run.
     */
    public boolean running;
    private String type;

    public HubsLiteCategory(JSONObject jsonCategory, String hubId,String baseUrl) throws JSONException {
        super();
        this.cat_id = jsonCategory.get("id").toString();
        this.title = jsonCategory.get("title").toString();
        this.hubId  = hubId;
        this.baseUrl = baseUrl;


        // Needs a non-empty title. For example, "news" gives "N".
        this.cap_latter = this.title.substring(0, 1).toUpperCase();
        this.type       = jsonCategory.get("type").toString();
        this.colorString = jsonCategory.get("color").toString();
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". An unparseable value
        // throws IllegalArgumentException out of the constructor.
        this.color       = Color.parseColor( this.colorString);
        // The server's total article count for the section, not how many are downloaded;
        // canLoadMore compares against it.
        this.numArticles = jsonCategory.getInt("items_count");

        NUM_TO_LOAD =  25;

        long timeStart = System.currentTimeMillis();
        long timeEnd = System.currentTimeMillis();

        Log.d(TAG, "Hub loading phase 2 part 2 generate Icons:" + ((timeEnd-timeStart)/1000.0f));
        try {
            JSONObject featuredArticle = jsonCategory.getJSONObject("main_article");
        } catch (Exception e) {
            Log.w(TAG, "Error reading featured article");
        }
    }

    /**
     * Get article with a certain Id
     * @param articleId
     * @return
     */
    public HubsLiteArticle getArticleWithId(String articleId) {
        for( HubsLiteArticle article: articles) {
            // This lookup ignores case, unlike the exact match addArticle uses for duplicates.
            if( article.article_id.equalsIgnoreCase(articleId)) {
                return article;
            }
        }

        return null;
    }

    /**
     * This function returns true if we haven't loaded all articles in this category
     * @return
     */
    public Boolean canLoadMore() {
        // Compares the shown count, not the downloaded count, with the server total. For example,
        // 4 shown of 30 gives true.
        return this.numToLoad() < this.numArticles;
    }

    public HubsLiteArticle nextArticle(HubsLiteArticle article) {
        if( article == null ||  articles == null|| articles.size() == 0)
            return null;

        // An article not in the list gives -1 here, so the first article is returned.
        int articlePos = articles.indexOf( article);
        if( articles.size() >(articlePos+1))
            return articles.get( articlePos+1);

        return null;
    }


    private long incrementNumber() {
        return 4;
    }

    public Boolean needsToDownloadMoreArticles() {
        // True once the shown count reaches the downloaded count, for example 30 shown of 30 held.
        // It means another page is needed before more can be shown.
        return (numArticlesToShow >= articles.size());
    }

    public void incrementNumToShow() {
        long increment = incrementNumber();

        // Steps by four and clamps to the held count. For example, 28 shown with 30 held gives 32,
        // clamped to 30.
        numArticlesToShow += increment;
        if( numArticlesToShow > articles.size()) {
            numArticlesToShow = articles.size();
        }
    }

    @Override
    public long numToLoad() {
        if( articles == null) {
            Log.d(TAG, "Articles is null, no articles to show");
            return 0;
        } else if( numArticlesToShow == -1) {
            // The first call starts at four, or at the list size if fewer are held; for example, 2
            // held gives 2.
            numArticlesToShow = incrementNumber();
            if( articles.size() > numArticlesToShow) {
                //we have enough to show increment
            } else {
                //we don't have enough to show increment, show all we have
                numArticlesToShow = articles.size();
            }
        }
        return numArticlesToShow;
    }

    @Override
    public String getTitle() {
        if (this.title == null) {
            return "";
        } else {
            return this.title;
        }
    }

    /**
     * Gets the capitalised first letter of the title
     * @return
     */
    public String getCapitalLetter() {
        return this.cap_latter;
    }

    @Override
    public String getCategoryId() {
        return this.cat_id;
    }

    public String getPublicationId() {
        return this.pub_id;
    }

    @Override
    public int getColor() {
        return this.color;
    }

    public enum IconShape {
        SQUARE,
        ROUNDED,
        CIRCLE
    }

    public void reset() {
        this.currentArticle = -1;
    }

    /**
     * Returns how many articles have currently been downloaded
     * @return
     */
    public int currentDownloadedArticles() {

        return articles != null ? articles.size() : 0;
    }

    /**
     *
     * Get all downloaded articles
     * 
     * @return
     */
    public HubsLiteArticle[] getArticles() {
        // Returns a new array over the current list. If the list is still null, the exception is
        // caught and null is returned.
        try {
            int length = this.articles.size();
            HubsLiteArticle[] returnArticles = new HubsLiteArticle[length];
            for (int i = 0; i < returnArticles.length; i++) {
                returnArticles[i] = this.articles.get(i);
            }
            return returnArticles;
        } catch (Exception e) {
            Log.e(TAG, "Problem loading articles for category: " + e);
            return null;
        }
    }

    public HubsLiteArticle[] getArticles(int startingIndex) {
        // currentArticle is the index of the last article already handed out; the next one
        // returned is at currentArticle + 1.
        this.currentArticle = startingIndex;

        try {
            HubsLiteArticle[] returnArticles = new HubsLiteArticle[NUM_TO_LOAD];

            /**
             * Download more articles when starting from a non-negative index
             */
            if (this.currentArticle + NUM_TO_LOAD > NUM_TO_LOAD - 1) {
                getMoreArticles( );
            }

            for (int i = 0; i < NUM_TO_LOAD && this.currentArticle + 1 < this.articles.size(); i++) {
                // Stops at the end of the list, so the final page may be shorter.
                returnArticles[i] = this.articles.get(this.currentArticle + 1);
                this.currentArticle++;
            }

            // Trims to the slots filled. For example, startingIndex 24 with 40 held returns 15
            // articles (indices 25 to 39) and leaves currentArticle at 39.
            return Arrays.copyOf(returnArticles, this.currentArticle - startingIndex);
        } catch (Exception e) {
            Log.e(TAG, "Pressjack Category. Problem loading articles for category: " + e);
            return null;
        }
    }

    /**
     * Gives 0 when nothing is loaded, and -1 when the article is not in the list.
     */
    public int positionOfArticle(HubsLiteArticle article) {
        if (this.articles != null) {
            return this.articles.indexOf(article);
        } else {
            return 0;
        }
    }

    public HubsLiteArticle getArticle(int i) {
        if (i < 0) {
            return null;
        } else if (this.articles != null && i < this.articles.size()) {
            return this.articles.get(i);
        } else {
            return null;
        }
    }

    public void addArticle(JSONObject json) {
        if (this.articles == null) {
            this.articles = new ArrayList<HubsLiteArticle>();
        }

        boolean articleExists = false;
        HubsLiteArticle newArticle = new HubsLiteArticle(json, this.colorString, false,this.type);
        // The duplicate check only runs for a non-null id; articles without an id are always
        // appended.
        if( newArticle.article_id!=null) {
            for( int i=0; i<this.articles.size(); i++) {
                if( (this.articles.get(i).article_id != null) && this.articles.get(i).article_id.contentEquals(newArticle.article_id) ) {
                    Log.w(TAG, "No need to add, we already have article with id " + newArticle.article_id);
                    articleExists = true;
                    break;
                }
            }
        }

        if( !articleExists)
            this.articles.add(newArticle );
    }

    /**
     * Each row holds an "items" array, and each element is parsed again from its string form.
     * Articles are appended only after the whole input parses, so a JSONException leaves the list
     * unchanged. Ids are not checked for duplicates here.
     */
    public void addArticlesWithRows( JSONArray jsonrows) throws JSONException {

        ArrayList<HubsLiteArticle> articles = new ArrayList<HubsLiteArticle>();
        for( int i=0; i<jsonrows.length();i++) {
            JSONObject jsonRow = new JSONObject( jsonrows.getString( i));
            JSONArray jsonArticles   = jsonRow.getJSONArray("items");

            for( int ii=0; ii<jsonArticles.length();ii++) {

                JSONObject jsonArticle = new JSONObject( jsonArticles.getString(ii));
                HubsLiteArticle article = new HubsLiteArticle( jsonArticle, this.colorString, false, this.type);
                article.categoryId = this.cat_id;
                articles.add( article);
            }

        }

        if( this.articles == null) {
            this.articles = new ArrayList<HubsLiteArticle>();
        }
        this.articles.addAll( articles);
    }

    private void addArticlesWithArray( JSONArray jsonArray) throws JSONException {

        ArrayList<HubsLiteArticle> articles = new ArrayList<HubsLiteArticle>();
        for( int i=0; i<jsonArray.length();i++) {

            JSONObject json = new JSONObject( jsonArray.getString( i));
            HubsLiteArticle article = new HubsLiteArticle(json, this.colorString, false, this.type);
            article.categoryId = this.cat_id;
            articles.add( article);
        }
        // The list is non-null here because the only caller, getMoreArticles, reaches this point
        // only after finding a last article.
        this.articles.addAll( articles);

    }

    public void loadMoreArticlesAsync( final HubsCategoryCallBack callBack) {
        this.running = true;
        // The handler is bound to the main looper, so success or failure is called on the UI
        // thread.
        final Handler returnHandler = new Handler(Looper.getMainLooper());

        Thread bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //do a call to do the actual work

                final boolean success = getMoreArticles( );

                returnHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if( success)
                            callBack.success();
                        else {
                            callBack.failure();
                        }
                        running = false;
                    }
                });
            }
        });
        bgThread.start();
    }

    public interface HubsCategoryCallBack {
        public void success();
        public void failure();
    }

    public boolean getMoreArticles() {
        String queryUrl = "";
        HubsLiteArticle latestArticle = null;

        try {
            // A null list throws here; the exception is caught and leaves latestArticle null.
            // Paging therefore needs at least one held article.
            if( articles.size() > 0)
                latestArticle = articles.get( articles.size()-1);
        } catch (Exception e) {
            Log.e(TAG, "Error getting last article: " + e);
        }

        if( latestArticle == null) {

            Log.d(TAG, "Cannot get last article, not loading");
            return false;

        } else {
            Log.d(TAG, "ADDING: last article: " + latestArticle.article_id);
            // For example: baseUrl + hubId + "/sections/" + cat_id + "/items?last_id=" + last
            // article id + "&items_count=25". The server returns items after that id.
            queryUrl = this.baseUrl + this.hubId + "/sections/" + this.cat_id + "/items?last_id=" + (latestArticle != null ? latestArticle.article_id: "00") + "&items_count=" + NUM_TO_LOAD;
        }

        try {
            String responseFromServer = "";

            URL url = null;
            try {
                url = new URL(queryUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) (url != null ? url.openConnection() : null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // connection is null when the URL was malformed or openConnection failed.
            if (connection == null) {
                return false;
            } else {
                StringBuilder sb = new StringBuilder();
                connection.setRequestProperty("User-Agent", "3dissue-apps-android");
                connection.setRequestProperty("Accept","application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                // These three codes return at once. Other codes of 400 and up reach
                // getInputStream, which throws for them, and the catch below returns false.
                switch (connection.getResponseCode()) {
                    case 403:
                        return false;
                    case 503:
                        return false;
                    case 504:
                        return false;
                }

                String line = "";

                InputStream input =  connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                responseFromServer = sb.toString();
                // The body must be a JSON array of article objects. A parse error is caught below,
                // and nothing is appended.
                JSONArray json = new JSONArray(responseFromServer);
                addArticlesWithArray(json);
                return  true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Problem. Json did not load: " + ex);
            return false;
        }
    }





    private void deQueue() {

        Log.d(TAG, "deQueued");
    }



    /**
     * Get the type of content in this category
     * @return
     */
    @Override
    public String getType() {
        return this.type;
    }
}
