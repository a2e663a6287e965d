/*
 * Holds the print dialog texts read from the print object's keys, such as selectAll, selectNone
 * and noneSelected; each read uses getString, so a missing key throws JSONException.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesPrint {
    public final String display;
    public final String title;
    public final String print;
    public final String selected;
    public final String printing;
    public final String noneSelected;
    public final String selectAll;
    public final String selectNone;
    public final String current;
    /**
     * The parameter hides the field named print, so assigning that field needs this.print;
     * unqualified print refers to the JSON object.
     */
    public FlipbookTranslationsFeaturesPrint(JSONObject print) throws JSONException {
        display = print.getString("_display");
        title = print.getString("title");
        this.print = print.getString("current");
        selected = print.getString("selected");
        printing = print.getString("printing");
        noneSelected = print.getString("noneSelected");
        selectAll = print.getString("selectAll");
        selectNone = print.getString("selectNone");
        current = print.getString("current");
    }
}
