/*
 * Turns the features object of the translation JSON into one final field per feature, each built
 * by its own class from the sub-object of the same name, plus the _display string. Sub-objects are
 * built in declaration order. Any missing key or non-object value throws JSONException out of the
 * constructor, so a partly built object is never returned.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeatures {
    public final String display;
    public final FlipbookTranslationsFeaturesAutoFlip autoFlip;
    public final FlipbookTranslationsFeaturesBookmarks bookmarks;
    public final FlipbookTranslationsFeaturesClippingTool clippingTool;
    public final FlipbookTranslationsFeaturesContents contents;
    public final FlipbookTranslationsFeaturesDownload download;
    public final FlipbookTranslationsFeaturesLogin login;
    public final FlipbookTranslationsFeaturesPrint print;
    public final FlipbookTranslationsFeaturesSearch search;
    public final FlipbookTranslationsFeaturesThumbnails thumbnails;
    public final FlipbookTranslationsFeaturesTranslate translate;
    public FlipbookTranslationsFeatures(JSONObject defaultSettings) throws JSONException {
        // Android's getString coerces non-string values, so a _display of true is stored as the
        // string "true"; only a missing key throws.
        display = defaultSettings.getString("_display");
        // The key here is lowercase autoflip, unlike the camelCase clippingTool below, so the JSON
        // must use exactly these spellings.
        autoFlip = new FlipbookTranslationsFeaturesAutoFlip(defaultSettings.getJSONObject("autoflip"));
        bookmarks = new FlipbookTranslationsFeaturesBookmarks(defaultSettings.getJSONObject("bookmarks"));
        clippingTool = new FlipbookTranslationsFeaturesClippingTool(defaultSettings.getJSONObject("clippingTool"));
        contents = new FlipbookTranslationsFeaturesContents(defaultSettings.getJSONObject("contents"));
        download = new FlipbookTranslationsFeaturesDownload(defaultSettings.getJSONObject("download"));
        login = new FlipbookTranslationsFeaturesLogin(defaultSettings.getJSONObject("login"));
        print = new FlipbookTranslationsFeaturesPrint(defaultSettings.getJSONObject("print"));
        search = new FlipbookTranslationsFeaturesSearch(defaultSettings.getJSONObject("search"));
        thumbnails = new FlipbookTranslationsFeaturesThumbnails(defaultSettings.getJSONObject("thumbnails"));
        translate = new FlipbookTranslationsFeaturesTranslate(defaultSettings.getJSONObject("translate"));
    }
}
