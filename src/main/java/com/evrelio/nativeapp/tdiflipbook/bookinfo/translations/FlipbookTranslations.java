/*
 * Loads the flipbook's interface text from a JSON document and holds it as typed objects for
 * features, interactive and general text. The JSON comes either from a URL downloaded into a local
 * folder or from the bundled raw resource. Both loading paths hand the parsed object to the
 * private initialiseWithCallback, which picks a reader by bookinfoVersion, marks the object
 * initialised and calls success, or calls failed when a required key is absent. A static instance
 * is replaced by every constructor call, and getInstance builds one with version 80 only when none
 * exists yet. The getters return the values the readers stored, null before any read.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features.FlipbookTranslationsFeatures;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.interactive.FlipbookTranslationsGeneral;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.interactive.FlipbookTranslationsInteractive;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FlipbookTranslations {

    private static final String TAG = "FlipbookTranslations";

    /**
     * Most recently constructed object; each constructor call overwrites it, so creating a second
     * FlipbookTranslations makes getInstance return the new one.
     */
    private static FlipbookTranslations instance = null;

    /**
     * Reports the outcome of loading: success after a reader finishes, failed after a download
     * error or a JSONException while reading.
     */
    public interface FlipbookTranslationCallack {
        void success();
        void failed();
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Becomes true only after a reader returns without throwing; nothing sets it back to false
     * afterwards.
     */
    private boolean initialised;
    /**
     * Chooses the reader: 100 or more uses the version 100 layout, 91 to 99 the version 91 one,
     * below 91 the version 9 one; for example 95 goes to readV91Translations.
     */
    private int bookinfoVersion;

    public FlipbookTranslations(int bookinfoVersion) {
        this.bookinfoVersion = bookinfoVersion;
        instance = this;
        this.initialised = false;
    }

    public static FlipbookTranslations getInstance() {
        if (instance == null) {
            // Initialise with default; the constructor registers itself as the instance
            new FlipbookTranslations(80);
        }
        return instance;
    }

    /**
     * The file is saved under the URL's last path segment, so a URL ending in /en.json is stored
     * as en.json inside localFilesDir.
     */
    public void initialiseWithCallback(final String translationUrl, final String localFilesDir, final FlipbookTranslationCallack callback) {
        final String fileName = Uri.parse(translationUrl).getLastPathSegment();
        AndroidNetworking.download(translationUrl, localFilesDir, fileName)
                .setPriority(Priority.HIGH)
                .setTag(translationUrl)
                .build()
                .startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // The path is joined by plain concatenation, so localFilesDir must end with a
                // separator; "files/" and "en.json" give "files/en.json", while "files" would give
                // "filesen.json".
                File translationFile = new File(localFilesDir + fileName);
                // If the file is not found after the download, neither success nor failed is
                // called.
                if (translationFile.exists()) {
                    JSONObject bookinfo = FlipbookUtils.getUriJsonObject(translationUrl, translationFile.getAbsolutePath());
                    initialiseWithCallback(bookinfo, callback);
                }
            }
            @Override
            public void onError(ANError error) {
                callback.failed();
            }
        });
    }

    /**
     * Reads the bundled translations resource line by line, parses it and sets bookinfoVersion to
     * 100 before handing it on, so the version 100 reader runs on this path.
     */
    public void initialiseUsingDefaultsWithCallback(Context context, FlipbookTranslationCallack callack) {
        if (context != null) {
            try {
                InputStream is = context.getResources().openRawResource(R.raw.translations);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a newline is added back to keep the
                    // text's line breaks for the tokenizer.
                    sb.append(line).append("\n");
                }
                String json = sb.toString();
                JSONTokener tokener = new JSONTokener(json);
                JSONObject defaultSettings = new JSONObject(tokener);
                bookinfoVersion = 100;
                initialiseWithCallback(defaultSettings, callack);
            } catch (IOException | JSONException | NullPointerException e) {
                Log.e(TAG, "failed to read json", e);
            }
        }
    }

    private void initialiseWithCallback(JSONObject translations, FlipbookTranslationCallack callack) {
        try {
            if (bookinfoVersion >= 100) readV100Translations(translations);
            else if (bookinfoVersion >= 91) readV91Translations(translations);
            else readV9Translations(translations);
            // initialised is set before success so the callback already sees isInitialised() as
            // true.
            initialised = true;
            callack.success();
        } catch (JSONException e) {
            // A JSONException from a reader lands here; initialised keeps its previous value.
            callack.failed();
            Log.e(TAG, "Translations could not be read", e);
        }
    }

    private void readV9Translations(JSONObject translations) throws JSONException {

    }

    private void readV91Translations(JSONObject translations) throws JSONException {

    }

    /**
     * Expects top-level strings flag and lang plus a translations object holding features,
     * interactive and general objects. Fields are assigned in order, so a missing interactive key
     * leaves flag, lang and features already replaced while interactive and general keep their old
     * values.
     */
    private void readV100Translations(JSONObject translations) throws JSONException {
        flag = translations.getString("flag");
        lang = translations.getString("lang");

        // The parameter is rebound to the nested translations object, so the three getJSONObject
        // calls below look inside it, not at the top level.
        translations = translations.getJSONObject("translations");

        features = new FlipbookTranslationsFeatures(translations.getJSONObject("features"));
        interactive = new FlipbookTranslationsInteractive(translations.getJSONObject("interactive"));
        general = new FlipbookTranslationsGeneral(translations.getJSONObject("general"));
    }

    private String flag;
    private String lang;
    private FlipbookTranslationsFeatures features;
    private FlipbookTranslationsInteractive interactive;
    private FlipbookTranslationsGeneral general;

    public FlipbookTranslationsFeatures getFeatures() {
        return features;
    }

    public FlipbookTranslationsInteractive getInteractive() {
        return interactive;
    }

    public FlipbookTranslationsGeneral getGeneral() {
        return general;
    }

}
