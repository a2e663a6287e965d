/*
 * Holds the page-translation texts: labels for the left, right and double page choices and the
 * language prompt, plus _display and title. Each comes from getString, so any absent key throws
 * JSONException to the features constructor.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesTranslate {
    public final String display;
    public final String title;
    public final String leftPage;
    public final String rightPage;
    public final String doublePage;
    public final String selectLanguage;
    public FlipbookTranslationsFeaturesTranslate(JSONObject translate) throws JSONException {
        display = translate.getString("_display");
        title = translate.getString("title");
        leftPage = translate.getString("leftPage");
        rightPage = translate.getString("rightPage");
        doublePage = translate.getString("doublePage");
        selectLanguage = translate.getString("selectLanguage");

    }
}
