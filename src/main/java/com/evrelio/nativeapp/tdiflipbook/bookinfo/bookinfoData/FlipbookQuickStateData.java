/*
 * Saves and restores a small snapshot of a flipbook's opening look in SharedPreferences: its
 * background and preloader images and colours. The snapshot is keyed by the book's URL.
 * saveWithPreferences writes this object as Gson JSON under that URL, and
 * dataFromPreferencesForUrl reads it back. Saving again for the same URL overwrites the earlier
 * entry.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

public class FlipbookQuickStateData {

    private String url;
    private String backgroundImage;
    private String preloaderImage;
    private int backgroundColor;
    private int preloadColor;

    public FlipbookQuickStateData(@NonNull String url, String backgroundImage, String preloaderImage, int backgroundColor, int preloadColor) {
        this.url = url;
        this.backgroundImage = backgroundImage;
        this.preloaderImage = preloaderImage;
        this.backgroundColor = backgroundColor;
        this.preloadColor = preloadColor;
    }

    public void saveWithPreferences(@NonNull SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        // Gson serializes the private fields by reflection, so the url field is stored inside the
        // JSON as well as being the preference key.
        String json = gson.toJson(this);
        editor.putString(url, json);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read straight after a save already sees the new JSON.
        editor.apply();
    }

    @Nullable
    public static FlipbookQuickStateData dataFromPreferencesForUrl(@NonNull String url, @NonNull SharedPreferences preferences) {
        Gson gson = new Gson();
        String json = preferences.getString(url, null);
        FlipbookQuickStateData obj = null;
        if (json != null) {
            obj = gson.fromJson(json, FlipbookQuickStateData.class);
        }
        return obj;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getPreloaderImage() {
        return preloaderImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPreloadColor() {
        return preloadColor;
    }

}
