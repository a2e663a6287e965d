/*
 * Holds the thumbnails panel's _display and title strings; the constructor throws JSONException
 * when either key is missing.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesThumbnails {
    public final String display;
    public final String title;

    public FlipbookTranslationsFeaturesThumbnails(JSONObject thumbnails) throws JSONException {
        display = thumbnails.getString("_display");
        title = thumbnails.getString("title");

    }
}
