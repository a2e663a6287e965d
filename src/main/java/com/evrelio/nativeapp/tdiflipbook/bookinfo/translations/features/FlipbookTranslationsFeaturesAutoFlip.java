/*
 * Holds the auto-flip texts, read as strings from _display, title, off and on; a missing key
 * throws JSONException and stops the features object from being built.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesAutoFlip {
    public final String display;
    public final String title;
    public final String off;
    public final String on;
    public FlipbookTranslationsFeaturesAutoFlip(JSONObject autoflip) throws JSONException {
        display = autoflip.getString("_display");
        title = autoflip.getString("title");
        off = autoflip.getString("off");
        on = autoflip.getString("on");
    }
}
