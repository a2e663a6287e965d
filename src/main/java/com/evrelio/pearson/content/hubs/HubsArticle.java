/*
 * Parses one hub feed item from a JSONObject into a serializable model and offers display helpers
 * for it. The constructor settles the content type first (category type, then item_type, then
 * "articles"). It reads each field under its own try, so one bad field leaves the others set, and
 * derives a title from the summary when the title is missing. It then builds the item's JSON URL
 * from the hub endpoint, section and id. That URL, with categoryId and article_id, is what the
 * cache task uses to fetch and key the item, and the getters return stored strings with fallbacks
 * for display.
 */
package com.evrelio.pearson.content.hubs;

import android.graphics.Color;
import android.util.Log;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.helpers.Utils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.json.JSONObject;

public class HubsArticle implements Serializable {

    private static final String TAG = "HubsArticle";

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1140637499408311884L;

    /**
     * Built in the constructor only when the JSON carries section_id; otherwise it stays null and
     * the cache task builds its own URL from the category.
     */
    public String jsonUrl;

    public String article_id;
    public String imageURL;
    public String title;
    /**
     * Raw item_date text; getHumanizedDate parses and formats it when asked.
     */
    private String date;
    /**
     * ARGB value parsed from the color string passed to the constructor, or white when that string
     * cannot be parsed.
     */
    private int color;
    public String summary;

    public String contentType;
    public String username;
    public String optionUrl;
    public String authorName;
    public String owner;
    /**
     * Stays 0 when image_aspect is absent or not a number.
     */
    public double imageAspect;
    public String videoId;

    public String categoryId;

    public String type;

    public String sourceId;

    /**
     * The 4-argument constructor runs first, so catID replaces any section_id read from the JSON,
     * but jsonUrl and the share URL were already built from section_id and are not rebuilt.
     */
    public HubsArticle(JSONObject j, String color, boolean useHTML, String catType, String catID) {
        this(j, color, useHTML, catType);
        this.categoryId = catID;
    }

    public HubsArticle(JSONObject j, String color, boolean useHTML, String catType) {
        sourceId = "";
        imageAspect = 0;
        try {
            // ensure that we have a valid non null content type
            String contentType = null;
            // A concrete category type wins over the item's own item_type; a "mixed" category
            // defers to each item, so a youtube item in a mixed section keeps "youtube".
            if (catType != null && !catType.equalsIgnoreCase("mixed")) {
                contentType = catType;
            } else {
                try {
                    contentType = j.get("item_type").toString();
                } catch (Exception e) {
                    Log.w(TAG, "Error reading item_type");
                }
            }
            // if still null, reset back to the default type
            if (contentType == null) {
                Log.w(TAG, "Cannot read article type, resetting to default");
                contentType = "articles";
            }

            // search for image urls
            try {
                if (j.has("image_url")) {
                    // image_url takes priority over image; a JSON null comes back from toString as
                    // the text "null", which getImageURI filters out.
                    imageURL = j.get("image_url").toString();
                } else if (j.has("image")) {
                    imageURL = j.get("image").toString();
                }
            } catch (Exception e) {
                imageURL = null;
            }

            try {
                if (j.has("title")) {
                    title = j.get("title").toString();
                }
            } catch (Exception e) {
                title = "";
            }
            try {
                if (j.has("item_date")) {
                    date = j.get("item_date").toString();
                }
            } catch (Exception e) {
                date = "";
            }
            try {
                if (j.has("item_id")) {
                    // item_id takes priority over article_id; with neither key, article_id stays
                    // null.
                    article_id = j.get("item_id").toString();
                } else if (j.has("article_id")) {
                    article_id = j.get("article_id").toString();
                }
            } catch (Exception e) {
                article_id = "";
            }
            try {
                this.color = Color.parseColor(color);
            } catch (Exception e) {
                this.color = Color.WHITE;
            }

            try {
                if (j.has("summary_text")) {
                    summary = j.get("summary_text").toString();
                }
            } catch (Exception e) {
                // Only reached when reading summary_text throws; an absent key leaves summary null
                // here.
                summary = title;
            }
            // Worked example: a null title with a 100-character summary text becomes its first 80
            // characters plus "...", 83 in all; the "null" check catches JSON nulls rendered as
            // text.
            if ((title == null || (title.trim().length() <= 0) || title.contentEquals("null")) && (summary != null)) {
                String titleSPanned = Utils.spannedString(summary).toString();
                if (titleSPanned.length() > 80) {
                    title = titleSPanned.substring(0, 80).concat("...");
                } else {
                    title = titleSPanned;
                }
            }

            if (title == null) {
                title = "";
            } else {
                // After this step title is never null and holds no line breaks.
                title = title.replace("\n", " ");
            }


            // The author key fills both username, used by parseTweetUsername, and authorName, used
            // by getAuthorName.
            try {
                if (j.has("author")) {
                    this.username = j.get("author").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (j.has("url")) {
                    this.optionUrl = j.get("url").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (j.has("author")) {
                    this.authorName = j.get("author").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // categoryId set here is what the jsonUrl and share URL below depend on.
                if (j.has("section_id")) {
                    this.categoryId = j.get("section_id").toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (categoryId != null) {
                jsonUrl = AppDetails.hubsEndpoint() + AppDetails.hubId + "/sections/" + categoryId + "/items/" + article_id + "?appkey=" + AppDetails.appkey;
            } else {
                Log.w(TAG, "categoryId is null, cannot construct article URL here");
            }

            // hub-hosted article urls are pointed at the share endpoint
            if (optionUrl != null && (contentType.equalsIgnoreCase("articles") || contentType.equalsIgnoreCase("article"))) {
                // Only for article types whose url contains one of the listed hub hosts; such a
                // url is replaced by the share endpoint path for the same hub, section and item.
                if (optionUrl.contains("hubs.3dissue.net") || optionUrl.contains("hubs.3dissue.com") || optionUrl.contains("apis.3dissue.com") || optionUrl.contains("test-hubs.3dissue.net") || optionUrl.contains("test-hubs.3dissue.com") || optionUrl.contains("test-apis.3dissue.com")) {
                    optionUrl = AppDetails.shareEndpoint() + AppDetails.hubId + "/section/" + categoryId + "/item/" + article_id;

                    Log.d(TAG, "overriding optionUrl to: " + optionUrl);
                }
            }

            // Skipped in HTML mode and for articles, twitter and facebook; of the remaining types
            // only vimeo and youtube set a field.
            if (!useHTML && !contentType.equalsIgnoreCase("articles") && !contentType.equalsIgnoreCase("twitter") && !contentType.equalsIgnoreCase("facebook")) {
                // video types carry the video id after the last '='
                if (contentType.equalsIgnoreCase("vimeo")) {
                    // Worked example: a url ending in "watch?v=abc123" gives videoId "abc123";
                    // with no '=' lastIndexOf returns -1 and the whole url is taken.
                    int pos2 = optionUrl.lastIndexOf("=");
                    videoId = optionUrl.substring(pos2 + 1, optionUrl.length());
                } else if (contentType.equalsIgnoreCase("flickr") || contentType.equalsIgnoreCase("tumblr")) {
                } else if (contentType.equalsIgnoreCase("youtube")) {
                    int pos2 = optionUrl.lastIndexOf("=");
                    videoId = optionUrl.substring(pos2 + 1, optionUrl.length());
                } else if (contentType.equalsIgnoreCase("slideshare") || contentType.equalsIgnoreCase("write") || contentType.equalsIgnoreCase("google") || contentType.equalsIgnoreCase("instagram") || contentType.equalsIgnoreCase("flipbook") || contentType.equalsIgnoreCase("email") || contentType.equalsIgnoreCase("google-alerts")) {
                }
            }

            this.contentType = contentType != null ? contentType : catType;

            if (this.contentType == null) {
                String jstr = j.toString();
                Log.w(TAG, "NULL ARTICLE TYPE: " + jstr + " resetting type to article");
                this.contentType = "article";
            }
            // Without source_id, sourceId keeps the empty string set at the start.
            if (j.has("source_id")) {
                this.sourceId = j.get("source_id").toString();
            }

            if (this.article_id == null || this.article_id.equalsIgnoreCase("")) {
                Log.w(TAG, "Article id is empty");
            }

            // Unparsable aspect text is logged and leaves imageAspect at 0.
            if (j.has("image_aspect")) {
                String aspectStr = j.getString("image_aspect");
                if (aspectStr != null) {
                    try {
                        this.imageAspect = Double.valueOf(aspectStr);
                    } catch (NumberFormatException exc) {
                        Log.w(TAG, "Error reading image aspect ratio from string value: \"" + aspectStr + "\":" + exc);
                    }
                }
            }

        } catch (Exception e) {

            // Any exception not caught by a field-level try lands here, such as one from getString
            // or the video id substring; fields read before it keep their values.
            Log.e(TAG, "parsingJsonItemErr: " + e);
            e.printStackTrace();
        }

        //defensive code for summary strings
        if (summary == null || summary.contentEquals("null")) {
            summary = "";
        }

    }

    @Override
    public String toString() {
        return "Hubs Article:: " + title + ", " + article_id + ", " + date + ", " + color + ", " + imageURL + ", " + summary;
    }


    public URI getImageURI() {
        URI uri = null;

        // Null comes back for a missing image, the text "null" left by a JSON null, or text that
        // is not a valid URI.
        if (this.imageURL != null && !this.imageURL.equalsIgnoreCase("null")) {

            try {
                uri = new URI(imageURL);
            } catch (URISyntaxException e) {
                uri = null;

            }
        }
        return uri;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Parses the raw date and humanises it against AppDetails.baseActivity; if parsing fails or
     * the result is empty, the raw text is returned, or "" when there is no date.
     */
    public String getHumanizedDate() {
        String dstr = this.getDate();
        String formattedDate = "";
        Date date = Utils.parseDate(dstr);
        if (date != null) {

            formattedDate = Utils.humaniseDate(AppDetails.baseActivity, date);

        }
        if (!formattedDate.equals("")) {
            return formattedDate;
        }

        Log.e(TAG, "Error changing date format for: " + dstr);

        return dstr == null ? "" : dstr;
    }

    public int getColor() {
        return this.color;
    }

    public String getID() {
        return this.article_id;
    }

    /**
     * return the article source id - as a string
     */
    public String getSourceId() {
        return this.sourceId;
    }

    public String getArticleID() {
        return this.article_id;
    }

    public String getCatID() {
        return this.categoryId;
    }

    public String getAuthorName() {

        String toReturn = "";

        if (authorName != null && !authorName.equalsIgnoreCase("")) {
            toReturn = authorName;
        }

        //if there is no author name, extract the website name from url and display it to the user
        else if (optionUrl != null && !optionUrl.equalsIgnoreCase("")) {
            URI pageURI = null;
            try {
                pageURI = new URI(optionUrl);
                toReturn = pageURI.getHost().replace("www.", "");

            } catch (NullPointerException | URISyntaxException e) {
            }
        }


        return toReturn;
    }

    public String parseTweetUrl(String text) {
        return text.replace("/[A-Za-z]+://[A-Za-z0-9-_]+.[A-Za-z0-9-_:%&~?/.=]+/g", "");
    }

    public String parseTweetUsername(String text) {
        text = text.replace("/[@]+[A-Za-z0-9-_]+/g", "");
        text = text.replace("@", "");

        //convert the username to url format as the text we get in the view is already spanned. So we cannot add <a> or url
        String url = "https://twitter.com/" + username;
        return url;
    }

    public String parseHashtag(String text) {
        text = text.replace("/[#]+[A-Za-z0-9-_]+/g", "");
        // '#' becomes its percent-encoding, so "#news" is sent as the query "%23news".
        text = text.replace("#", "%23");
        String url = "https://twitter.com/search?q=" + text + "&src=hash";

        return url;
    }
}
