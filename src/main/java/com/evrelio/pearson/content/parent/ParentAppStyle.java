/*
 * Holds the display settings of one question menu, read as raw strings from a JSON "menuStyle"
 * object. It also keeps the question's title, summary, image and parsed color. The constructor
 * fills the fields, mirrors the container opacity into the cell alpha, and registers itself in
 * AppDetails.parentAppController under the question's mappingId. The getters return the stored
 * strings unchanged.
 */
package com.evrelio.pearson.content.parent;

import android.graphics.Color;
import android.util.Log;

import com.evrelio.pearson.content.AppDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentAppStyle {
    private static final String TAG = "ParentAppStyle";

    private String pin = null;

    /**
     * Raw JSON strings, not parsed into colors or numbers; all stay null unless the JSON has
     * "dateAdded".
     */
    private String logoAlignment = null;
    private String backArrowColor = null;
    private String headerColor = null;
    private String headerOpacity = null;
    private String questionTextColor = null;
    private String mainBackgroundColor = null;
    private String mainBackgroundOpacity = null;
    private String containerColor = null;
    private String containerOpacity = null;
    private String containerLineDividerColor = null;
    private String containerLineDividerOpacity = null;
    private String optionTaglinePosition = null;
    private String optionTaglineTextColor = null;
    /**
     * Set only through setCellAlpha, always to the container opacity.
     */
    private String viewPagerAlpha = null;
    private String optionLabelTextColor = null;
    private String optionSelectionArrowColor = null;

    private ParentAppStyle() {

    }

    /**
     * Not assigned by the constructor, so these keep their null defaults.
     */
    public String logoUrl = null;
    public String backArrowIconUrl = null;
    public String optionSelectionArrowIconUrl = null;

    //Images
    public String backgroundImageLandscapeUrl = null;
    public String backgroundSmallImageLandscapeUrl = null;
    public String backgroundImagePortraitUrl = null;
    public String backgroundSmallImagePortraitUrl = null;

    /**
     * Equals the mappingId passed in, which is also the key in parentAppStylesMap.
     */
    public String id;
    public String title = "";
    public String summary = "";
    /**
     * The parsed question color, or 0 when it is null or cannot be parsed.
     */
    public int color = 0;
    public String imageUrl = null;

    public ParentAppStyle(String thePin, JSONObject value, String mappingId, String theTitle, String theSummary, String theImageUrl, String theColor) throws JSONException
    {
        this.pin = thePin;
        this.title = theTitle;
        this.summary = theSummary;
        this.imageUrl = theImageUrl;
        try {
            // A null color makes parseColor throw too, which the catch handles, so a question
            // without a color yields 0.
            this.color = Color.parseColor(theColor);
        }catch(Exception e) {
            e.printStackTrace();
            this.color = 0;
        }

        // "dateAdded" only gates the read. Once inside, each getString throws JSONException for a
        // missing key, which leaves the constructor before the style is registered.
        if(value.has("dateAdded")) {
            this.logoAlignment = value.getString("logoAlignment");
            this.backArrowColor = value.getString("backArrowColor");
            this.questionTextColor = value.getString("questionLabelTextColor");
            this.headerColor = value.getString("headerBackgroundColor");
            this.headerOpacity = value.getString("headerBackgroundOpacity");

            this.mainBackgroundColor = value.getString("mainBackgroundColor");
            this.mainBackgroundOpacity = value.getString("mainBackgroundOpacity");

            this.containerColor = value.getString("containerColor");
            this.containerOpacity = value.getString("containerOpacity");
            this.containerLineDividerColor = value.getString("containerLineDividerColor");
            this.containerLineDividerOpacity = value.getString("containerLineDividerOpacity");

            this.optionLabelTextColor = value.getString("optionLabelTextColor");
            this.optionTaglinePosition = value.getString("optionTaglinePosition");
            this.optionTaglineTextColor = value.getString("optionTaglineTextColor");
            this.optionSelectionArrowColor = value.getString("optionSelectionArrowColor");

            // Image urls
            String[] imageUrls = {"backgroundImageLandscape", "backgroundImagePortrait", "logo", "backArrowIcon", "optionSelectionArrowIcon"};
            // Only logs keys that are absent or JSON null; no url is read from them.
            for (String imageKey : imageUrls) {
                if(value.isNull(imageKey)) {
                    Log.d(TAG, "Cannot find an image in parent json for: " + imageKey);
                }
            }
        }

        // After this, getCellAlpha and the container opacity hold the same value, null when
        // "dateAdded" was absent.
        this.setCellAlpha(this.containerOpacity);
        this.setCellDividerOpacity(this.containerLineDividerOpacity);

        this.id = mappingId;
        // Registration comes last, so only a style whose fields are all read gets added to the
        // controller.
        AppDetails.parentAppController.parentAppStyles.add(this);
        AppDetails.parentAppController.parentAppStylesMap.put(mappingId, this);
    }

    // String output:
    public String getLogoAlignment() {
        return this.logoAlignment;
    }

    public String getBackArrowColor() {
        return this.backArrowColor;
    }

    public String getHeaderColor() {
        return this.headerColor;
    }

    public String getHeaderOpacity() {
        return this.headerOpacity;
    }

    public String getQuestionTextColor() {
        return this.questionTextColor;
    }

    public String getMainBackgroundColor() {
        return this.mainBackgroundColor;
    }

    public String getMainBackgroundOpacity() {
        return this.mainBackgroundOpacity;
    }

    public String getCellColor() {
        return this.containerColor;
    }

    /**
     * Returns the container opacity copied in by setCellAlpha.
     */
    public String getCellAlpha() {
        return this.viewPagerAlpha;
    }

    private void setCellAlpha(String theCellAlpha) {
        this.viewPagerAlpha = theCellAlpha;
        // Both fields hold the same value after the call.
        this.containerOpacity = this.viewPagerAlpha;
    }

    private void setCellDividerOpacity(String theCellDividerAlpha) {
        this.containerLineDividerOpacity = theCellDividerAlpha;
    }

    public String getCellDividerOpacity() {
        return this.containerLineDividerOpacity;
    }

    public String getCellDividerColor() {
        return this.containerLineDividerColor;
    }

    public String getOptionLabelTextColor() {
        return this.optionLabelTextColor;
    }

    public String getOptionTaglineColor() {
        return this.optionTaglineTextColor;
    }

    public String getOptionSelectionArrowColor() {
        return this.optionSelectionArrowColor;
    }

    public String getOptionTaglinePosition() {
        return this.optionTaglinePosition;
    }
}
