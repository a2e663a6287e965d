/*
 * Holds the bookmark panel texts, one final string per key of the bookmarks object. Each is read
 * through getString, so numbers or booleans are stored as their text and any missing key throws
 * JSONException.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesBookmarks {
    public final String display;
    public final String title;
    public final String bookmark;
    public final String confirm;
    public final String newB;
    public final String details;
    public final String noneSelected;
    public final String limitReached;
    public final String currentPage;
    public final String alreadyBookmarked;
    public FlipbookTranslationsFeaturesBookmarks(JSONObject bookmarks) throws JSONException {
        display = bookmarks.getString("_display");
        title = bookmarks.getString("title");
        bookmark = bookmarks.getString("bookmark");
        confirm = bookmarks.getString("confirm");
        // The key "new" is a Java keyword, so its text is stored in newB.
        newB = bookmarks.getString("new");
        details = bookmarks.getString("details");
        noneSelected = bookmarks.getString("noneSelected");
        limitReached = bookmarks.getString("limitReached");
        currentPage = bookmarks.getString("currentPage");
        alreadyBookmarked = bookmarks.getString("alreadyBookmarked");
    }
}
