/*
 * Holds the search panel texts, including the matches-found, no-matches and clear-results labels,
 * each read with getString from the search object; a missing key throws JSONException.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsFeaturesSearch {
    public final String display;
    public final String title;
    public final String search;
    public final String matchesFound;
    public final String noMatchesFound;
    public final String page;
    public final String paragraph;
    public final String clearResults;
    /**
     * As the parameter hides the search field, the field is written via this.search.
     */
    public FlipbookTranslationsFeaturesSearch(JSONObject search) throws JSONException {
        display = search.getString("_display");
        title = search.getString("title");
        this.search = search.getString("search");
        matchesFound = search.getString("matchesFound");
        noMatchesFound = search.getString("noMatchesFound");
        page = search.getString("page");
        paragraph = search.getString("paragraph");
        clearResults = search.getString("clearResults");
    }
}
