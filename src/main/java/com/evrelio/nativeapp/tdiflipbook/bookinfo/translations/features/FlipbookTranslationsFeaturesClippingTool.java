/*
 * Holds the clipping tool texts from the _display, title and clipIt keys; each must be present or
 * the constructor throws JSONException.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesClippingTool {
    public final String display;
    public final String title;
    public final String clipIt;
    public FlipbookTranslationsFeaturesClippingTool(JSONObject clippingTool) throws JSONException {
        display = clippingTool.getString("_display");
        title = clippingTool.getString("title");
        clipIt = clippingTool.getString("clipIt");
    }
}
