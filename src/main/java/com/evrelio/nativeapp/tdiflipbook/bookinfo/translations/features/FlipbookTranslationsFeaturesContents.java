/*
 * Holds the contents panel's _display and title strings; either key missing makes the constructor
 * throw JSONException.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesContents {
    public final String display;
    public final String title;
    public FlipbookTranslationsFeaturesContents(JSONObject contents) throws JSONException {
        display = contents.getString("_display");
        title = contents.getString("title");
    }
}
