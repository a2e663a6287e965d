/*
 * Holds the download feature texts read from _display, title and option; a missing key throws
 * JSONException to the features constructor.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesDownload {
    public final String display;
    public final String title;
    public final String option;
    public FlipbookTranslationsFeaturesDownload(JSONObject download) throws JSONException {
        display = download.getString("_display");
        title = download.getString("title");
        option = download.getString("option");
    }
}
