/*
 * Builds one display entry from a JSON item, given a color string, a featured flag and a section
 * type. The type comes from the section type unless that is null or "mixed"; otherwise it is read
 * from "item_type" and falls back to "articles". Each field is read in its own try so one bad
 * field doesn't stop the others, while an outer try logs anything else and skips the remaining
 * steps. Type-specific rules then fill the title from the summary for some social types and take a
 * video id from the url for others. The getters expose the results; getAuthorName falls back to
 * the url's host.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

import android.graphics.Color;
import android.util.Log;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class HubsLiteArticle implements Serializable {


    private static final long serialVersionUID = 1140637499408311884L;
    private static final String TAG = "HubsLiteArticle";

    public String imageURL;
    /**
     * Stays 0 unless "image_aspect" parses as a number.
     */
    public double imageAspect = 0;
    public String title;
    public String summary;
    public String article_id;
    public String contentType;
    public String categoryId;
    public String videoId;

    public String authorName;
    public String optionUrl; //for view linked content
    private String date;

    /**
     * username is filled from "author"; owner and type are not set by this class.
     */
    public String username, owner, type;

    /**
     * ARGB value from Color.parseColor, or white when the string is null or not a valid color.
     */
    private int color;

    public HubsLiteArticle(JSONObject aObj, String aColor, boolean featured, String aSectionType) {
        super();

        String articleType = null;

        try {
            if (aSectionType != null && !aSectionType.equalsIgnoreCase("mixed")) {
                articleType = aSectionType;
            } else {  // there's no type so we've got to read it from the item object
                try {
                    // get throws when "item_type" is absent; the type then stays null and the
                    // default below applies.
                    articleType = aObj.get("item_type").toString();
                } catch (Exception ex) {
                    Log.w(TAG, "Error reading item_type");
                }
            }

            if (articleType == null) {
                // something unexpected happened, so just use a default
                Log.w(TAG, "Cannot read article type, resetting to default");
                articleType = "articles";
            }

            // save item data
            // use try's since objs could be empty or have differing values
            try {
                // "image_url" wins over "image". A JSON null turns into the string "null", which
                // getImageURI treats as no image.
                if (aObj.has("image_url")) {
                    imageURL = aObj.get("image_url").toString();
                } else if (aObj.has("image")) {
                    imageURL = aObj.get("image").toString();
                } else {
                    imageURL = null;
                }
            } catch (Exception ex) {
                imageURL = null;
            }

            try {
                if (aObj.has("title")) {
                    title = aObj.get("title").toString();
                }
            } catch (Exception ex) {
                title = "";
            }

            try {
                if (aObj.has("item_date")) {
                    date = aObj.get("item_date").toString();
                }
            } catch (Exception ex) {
                date = "";
            }

            try {
                // "item_id" wins over "article_id"; if neither is present the id stays null.
                if (aObj.has("item_id")) {
                    article_id = aObj.get("item_id").toString();
                } else if (aObj.has("article_id")) {
                    article_id = aObj.get("article_id").toString();
                }
            } catch (Exception ex) {
                article_id = "";
            }

            try {
                // For example "#FF0000" gives opaque red.
                color = Color.parseColor(aColor);
            } catch (Exception ex) {
                color = Color.WHITE;
            }

            try {
                if (aObj.has("summary_text")) {
                    summary = aObj.get("summary_text").toString();
                }
            } catch (Exception ex) {
                summary = title;
            }

            try {
                if (aObj.has("author")) {
                    username = aObj.get("author").toString();
                }
            } catch (Exception ex) {
                summary = title;
            }
            try {
                if (aObj.has("url")) {
                    optionUrl = aObj.get("url").toString();
                }
            } catch (Exception ex) {
                summary = title;
            }
            try {
                if (aObj.has("author")) {
                    authorName = aObj.get("author").toString();
                }
            } catch (Exception ex) {
                summary = title;
            }

            try {
                if (aObj.has("section_id")) {
                    categoryId = aObj.get("section_id").toString();
                }
            } catch (Exception ex) {
                title = "";
            }


            // set class variables based on type of article
            if (featured) {
                Log.d(TAG, "ArticleType: featured");
            } else if (articleType.equalsIgnoreCase("articles")) {
                Log.d(TAG, "ArticleType: articles");
            } else if (articleType.equalsIgnoreCase("twitter")) {

                // copy summary into tile if tile title not set
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (articleType.equalsIgnoreCase("facebook")) {

                // copy summary into tile if tile title not set
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (articleType.equalsIgnoreCase("vimeo")) {
                int i0 = optionUrl.lastIndexOf("=");
                videoId = optionUrl.substring(i0 + 1, optionUrl.length());
            } else if (articleType.equalsIgnoreCase("flickr")) {
                Log.d(TAG, "ArticleType: flickr");
            } else if (articleType.equalsIgnoreCase("tumblr")) {
                Log.d(TAG, "ArticleType: tumblr");
            } else if (articleType.equalsIgnoreCase("youtube")) {
                int i0 = optionUrl.lastIndexOf("=");
                videoId = optionUrl.substring(i0 + 1, optionUrl.length());
            } else if (articleType.equalsIgnoreCase("slideshare")) {

                // copy summary into tile if tile title not set
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (articleType.equalsIgnoreCase("write")) {

                // copy summary into tile if tile title not set
                if (title == null || title.contentEquals("") || title.contentEquals("null")) {
                    if (summary != null && !summary.contentEquals("") && !summary.contentEquals("null")) {
                        title = summary;
                    } else {
                        title = "";
                    }
                }
            } else if (articleType.equalsIgnoreCase("google")) {
                Log.d(TAG, "ArticleType: google");
            } else if (articleType.equalsIgnoreCase("instagram")) {
                Log.d(TAG, "ArticleType: instagram");
            } else if (articleType.equalsIgnoreCase("flipbook")) {
                Log.d(TAG, "ArticleType: flipbook");
            } else if (articleType.equalsIgnoreCase("email")) {
                Log.d(TAG, "ArticleType: email");
            } else if (articleType.equalsIgnoreCase("google-alerts")) {
                Log.d(TAG, "ArticleType: google-alerts");
            }


            // save content type
            contentType = articleType != null ? articleType : aSectionType;

            if (contentType == null) {
                // something's gone wrong, so log the raw item
                String jsonStr = aObj.toString();
                Log.d(TAG, "NULL ARTICLE: " + jsonStr);
            }


            // log when no article_id is set
            if (article_id == null || article_id.equalsIgnoreCase("")) {
                Log.d(TAG, "Article id is empty");
            }


            // For example "1.5" gives 1.5; text that does not parse leaves the value at 0.
            if(aObj.has("image_aspect")) {
                String imageAspectStr = aObj.getString("image_aspect");
                if(imageAspectStr != null) {
                    // catch errors reading the image aspect ratio
                    try {
                        imageAspect = Double.valueOf(imageAspectStr);
                    } catch(NumberFormatException ex) {
                        // log an error
                        Log.w(TAG, "Error reading image aspect ratio from string value: \""+imageAspectStr+"\":"+ex);
                        // image_aspect will remain at the default of 0.0
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "parsingJsonItemErr: " + ex);
        }

        // Runs outside the outer try, so after construction summary is never null or "null", even
        // when parsing failed.
        if (summary == null || summary.contentEquals("null")) {
            summary = "";
        }

    }

    public HubsLiteArticle(JSONObject aObj, String aColor, boolean featured, String aSectionType, String aCategoryId) {
        this(aObj, aColor, featured, aSectionType);
        // Overrides any "section_id" read from the item.
        categoryId = aCategoryId;
    }

    public String toString() {

        String tmp = "Hubs Article:: " +
                title + ", " +
                article_id + ", " +
                date + ", " +
                color + ", " +
                imageURL + ", " +
                summary;

        return tmp;
    }

    public URI getImageURI() {

        // Returns null for a missing image, the text "null", or a string that is not a valid URI.
        if (imageURL == null || imageURL.equalsIgnoreCase("null")) {
            return null;
        } else {
            // convert string into a URI
            try {
                URI uri = new URI(imageURL);
                return uri;
            } catch (URISyntaxException ex) {
                return null;
            }
        }
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public int getColor() {
        return color;
    }

    /**
     * Same value as getArticleID.
     */
    public String getID() {
        return article_id;
    }

    public String getArticleID() {
        return article_id;
    }

    public String getCatID() {
        return categoryId;
    }

    public String getAuthorName() {
        String parsedurl;
        if (authorName != null && !authorName.equalsIgnoreCase(""))
            return authorName;
        else if (optionUrl != null && !optionUrl.equalsIgnoreCase("")) {
            try {
                parsedurl = new URI(optionUrl).getHost().replace("www.", "");
            } catch (URISyntaxException ignore) {
                parsedurl = "";
            }
            return parsedurl;
        } else return "";
    }

    public String parseTweetUrl(String tweetString) {
        return tweetString.replace("/[A-Za-z]+://[A-Za-z0-9-_]+.[A-Za-z0-9-_:%&~?/.=]+/g", "");
    }

    public String parseTweetUsername(String tweetString) {
        tweetString.replace("/[@]+[A-Za-z0-9-_]+/g", "").replace("@", "");
        return "https://twitter.com/" + username;
    }

    public String parseHashtag(String tweetString) {
        String url = "https://twitter.com/search?q=" +
                tweetString.replace("/[#]+[A-Za-z0-9-_]+/g", "").replace("#", "%23") + "&src=hash";
        return url;
    }
}
