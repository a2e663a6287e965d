/*
 * Holds one process-wide set of preview-app settings: identifiers, a remaining-time countdown, and
 * colours, image locations, file names and timestamps for each screen. The single instance comes
 * from getInstance, and every caller reads and writes the same fields through it. Most members are
 * plain get/set pairs that store strings exactly as given. A few add logic: setIcons merges an
 * icon map without replacing earlier entries, getHSIcon looks one up, setHSStyle accepts only four
 * style names, and some colour getters turn hex strings into Android colour ints with a fallback.
 * Only getInstance is synchronized; reads and writes of the fields are not.
 */
package com.evrelio.pearson.content;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Colour fields with an initializer start as a hex string such as "#ffffff" before any setter
 * runs. Fields with no initializer start as null, 0, 0.0 or false, and their getters return those
 * values until someone sets them.
 */
public class PreviewApp {

    /**
     * Log tag made from the simple class name; setHSStyle uses it when it rejects a style.
     */
    private static final String TAG = PreviewApp.class.getSimpleName();
    /**
     * Created lazily by getInstance and never set back to null by this class, so every caller
     * shares one object and its state.
     */
    private static PreviewApp instance = null;
    /**
     * Keys are matched in lower case by getHSIcon. A value may hold comma-separated parts, and
     * only the part after the last comma is returned. Entries arrive only through setIcons, which
     * never overwrites a key already present.
     */
    private Map<String, String> hs_iconMap = new HashMap<String, String>();
    /**
     * Stored and returned unchanged; this class does nothing else with them.
     */
    private String pin, origURL;
    /**
     * Three independent counters with no normalisation: setting minutes to 90 leaves hours
     * unchanged and returns 90 from getMinsLeft.
     */
    private int p_daysRemaining, p_hoursRemaining, p_minutesRemaining;
    /**
     * app_id is exposed as getPrvId/setPrvId, and p_appHubId as getHubId/setHubId. Keep this
     * mapping in mind when adding accessors, because the getter names do not match the field
     * names.
     */
    private String app_id, p_appName, p_appDescription, p_appHubId, p_hubAppKey, p_endDate, p_added, p_updated, hubId, analyticsID;
    /**
     * False until enablePreview(true) is called.
     */
    private boolean preview;
    // SplashScreen
    private String ss_tagLine, ss_txtColor = "#ffffff", ss_backgroundColor = "#ffffff", ss_dateAdded, ss_dateUpdated, ss_imgURL, ss_imgLCL, ss_alignment;
    // Sections Page
    private String sp_txtColour = "#ffffff", sp_bkgdColour = "#1e2126", sp_dividerColour = "#141516", sp_dateAdded, sp_dateUpdated;
    // SP background
    private double spBkg_opacity;
    /**
     * Opacity is held as a double with no range check. Whatever scale the loader uses, for example
     * 0 to 1 or 0 to 100, is passed on unchanged.
     */
    private String spBkg_dateUpdated, spBkg_dateAdded, spBkg_origFilename, spBkg_imgURL;
    // SPX
    private String spX_dateUpdated, spX_dateAdded, spX_origFilename, spX_imgURL, spX_imgLCL;
    // SPMn
    private String spMn_dateUpdated, spMn_dateAdded, spMn_origFilename, spMn_imgURL, spMn_imgLCL;
    // SPH
    private String spH_dateUpdated, spH_dateAdded, spH_origFilename, spH_imgURL, spH_imgLCL;
    // EmptyWelcome Screen
    private String ew_preloader, ewBk_imgURL, ewBk_imgLCL, ewBk_origFilename, ewBK_dateUpdated,
            ewBK_dateAdded, ewSh_imgURL, ewSh_imgLCL, ew_shOrigFilename, ew_shDateAdded,
            ew_shDateUpdated, ew_txtColor = "#ffffff", ew_bannerColor = "#ffffff", ew_dividerColor = "#ffffff", ew_dateAdded, ew_dateUpdated;
    // HS Screen
    public String hs_style = "none";
    /**
     * Public and mutable, starting as an empty JSONObject. Code that reads this field works on the
     * same object the singleton holds, so changes made through it are seen by every other reader.
     */
    public JSONObject hs_template = new JSONObject();
    /**
     * Same sharing rule as hs_template: one mutable JSONObject, reached directly through the
     * public field.
     */
    public JSONObject hs_template_mapping_file = new JSONObject();
    /**
     * hs_bkgdColor is read only through getHSBkgColor, which parses it into an int. The other
     * strings here are returned exactly as stored.
     */
    private String hs_bkgdColor = "#ffffff", hs_txtColor = "#ffffff", hs_dateAdded, hs_dateUpdated, hs_ls_imgURL,
            hs_scaledls_img, hs_ls_imgLCL, hs_ls_origFileName, hs_ls_imgDateAdded,
            hs_ls_imgDateUpdated, hs_pt_imgURL, hs_scaledPt_img, hs_pt_imgLCL, hs_pt_origFileName,
            hs_pt_imgDateAdded, hs_pt_imgDateUpdated, hs_mBtnLayout, hs_tpBtnLayout,
            hs_tlBtnLayout, hs_btnAlign;
    /**
     * Both flags start false; hideHS changes only through setHideHS.
     */
    private boolean hs_btnShadow, hideHS = false;
    /**
     * Defaults to 0 until setHSBtnPadding is called; no unit or range is enforced.
     */
    private int hs_btnPadding;
    // MasterView Screen
    private String mv_bkgdColor = "#ffffff", mv_borderColor = "#ffffff", mv_headerColor = "#ffffff", mv_titleColor = "#ffffff", mv_dateColor = "#ffffff", mv_dateAdded,
            mv_dateUpdated, mv_imgURL, mv_imgLCL, mv_origFilename, mv_imgDateAdded,
            mv_imgDateUpdated;
    // Article View
    private String av_borderColor = "#ffffff", av_titleColor = "#ffffff", av_bodyColor = "#ffffff", av_dateAdded, av_dateUpdated, av_backIcon,
            av_rmImgURL, av_rmImgLCL, av_rmOrigFilename, av_rmDateAdded, av_rmDateUpdated;
    /**
     * Article-view background image group; it follows the same URL, local path, file name and two
     * dates pattern as the other image groups.
     */
    private String avBk_imgURL, avBk_imgLCL, avBk_origFilename, avBk_dateAdded, avBk_dateUpdated;

    /**
     * Summary-screen settings have no initializers, so their getters return null until set. This
     * differs from the hex defaults given to the older screen colours above.
     */
    private String summaryBackgroundColor, summarySectionTextColor, summaryHeaderBarColor, summaryHeaderBarIconColor,
            summaryItemTitleColor, summaryItemDateColor, summaryItemIconColor, summaryItemGradientColor, summaryTextFormat;

    /**
     * Start at 0. No check stops a zero or negative items-per-section count from being stored.
     */
    private int summaryEdgePadding, summaryItemPadding, summaryItemsPerSection;
    /**
     * Row height is a double with no rounding or range check.
     */
    private double summaryRowHeight;

    /**
     * Master-view spacing ints default to 0, like the summary ones.
     */
    private int mv_edgePadding, mv_itemPadding;
    private double mv_rowHeight;
    /**
     * Start null; their getters return the raw strings with no parsing or fallback.
     */
    private String mv_sectionTextColor, mv_headerBarIconColor, mv_iconColor, mv_gradientColor, mv_textFormat;

    /**
     * Article-view extras start null; no getter for them applies a default colour.
     */
    private String av_authorColor, av_gradientColor, av_backColor, av_titleBackgroundColor;
    /**
     * Starts false until setAv_showSectionLabel is called.
     */
    private boolean av_showSectionLabel;
    /**
     * Stored as given, with no range check; it sits next to av_titleBackgroundColor, which is
     * stored separately as a string.
     */
    private double av_titleBackgroundColorOpacity;

    /**
     * Unlike the summary and master-view header icon colours, this one starts as "#ffffff" rather
     * than null.
     */
    private String hs_headerBarIconColor = "#ffffff";

    /**
     * Start null. Title image width and height are declared further down, next to their accessors.
     */
    private String summaryTitleStyle, summaryTitleText, summaryTitleImage;

    /**
     * Looks up an icon by key, ignoring case on the lookup side, and returns the part of the
     * stored value after its last comma. It returns "NF" when no usable entry exists.
     */
    public String getHSIcon(String p) {
        String p_lower = p.toLowerCase(Locale.ENGLISH);
        String icon = hs_iconMap.get(p_lower);
        // A missing key (null) and an empty stored value both fall through to "NF".
        if (icon != null && icon.length() > 0) {
            // lastIndexOf returns -1 when there is no comma, so +1 gives index 0 and the whole
            // value comes back. Examples: "a,b,c" gives "c", "solo" gives "solo", and "x," gives
            // an empty string rather than "NF".
            return icon.substring(icon.lastIndexOf(",") + 1, icon.length());
        }

        // Sentinel for "not found"; callers can compare against "NF".
        return "NF";
    }

    /**
     * Adds only the keys that are not already present, so the first value registered for a key
     * wins. Example: with {home=1} stored, setIcons({home=2, menu=3}) keeps home=1 and adds
     * menu=3.
     */
    public void setIcons(Map<String, String> icon_map) {
        // Copying first means the removeAll below edits only the copy, never the caller's map. A
        // null argument makes the HashMap constructor throw NullPointerException before anything
        // changes.
        Map<String, String> new_map = new HashMap<String, String>(icon_map);

        // remove existing keys
        new_map.keySet().removeAll(hs_iconMap.keySet());

        // After the removal the copy holds only new keys, so putAll cannot overwrite an existing
        // entry.
        hs_iconMap.putAll(new_map);
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private PreviewApp() {
    }

    /**
     * Synchronized so two threads calling this for the first time cannot each create an instance.
     * Later calls return the same object, and its setters are not synchronized.
     */
    public static synchronized PreviewApp getInstance() {
        if (instance == null)
            instance = new PreviewApp();
        return instance;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Stored as given; null is accepted.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getOrigURL() {
        return origURL;
    }

    public void setOrigURL(String origURL) {
        this.origURL = origURL;
    }

    /**
     * Days, hours and minutes are held separately. A caller that wants a total must combine them
     * itself, for example 1 day, 2 hours, 30 minutes = 1590 minutes.
     */
    public int getDaysLeft() {
        return p_daysRemaining;
    }

    /**
     * No check is made on sign or range; the value is stored as passed.
     */
    public void setDaysLeft(int p_daysRemaining) {
        this.p_daysRemaining = p_daysRemaining;
    }

    public int getHoursLeft() {
        return p_hoursRemaining;
    }

    public void setHoursLeft(int p_hoursRemaining) {
        this.p_hoursRemaining = p_hoursRemaining;
    }

    public int getMinsLeft() {
        return p_minutesRemaining;
    }

    public void setMinsLeft(int p_minutesRemaining) {
        this.p_minutesRemaining = p_minutesRemaining;
    }

    /**
     * Returns app_id; the method name does not follow the field name.
     */
    public String getPrvId() {
        return app_id;
    }

    /**
     * Writes app_id, the same field getPrvId reads.
     */
    public void setPrvId(String id) {
        this.app_id = id;
    }

    public String getAppName() {
        return p_appName;
    }

    public void setAppName(String p_appName) {
        this.p_appName = p_appName;
    }

    public String getAppDescription() {
        return p_appDescription;
    }

    public void setAppDescription(String p_appDescription) {
        this.p_appDescription = p_appDescription;
    }

    /**
     * Reads p_appHubId, not the hubId field.
     */
    public String getHubId() {
        return p_appHubId;
    }

    public void setHubId(String p_appHubId) {
        this.p_appHubId = p_appHubId;
    }

    /**
     * Reads p_hubAppKey.
     */
    public String getAppKey() {
        return p_hubAppKey;
    }

    public void setAppKey(String p_hubAppKey) {
        this.p_hubAppKey = p_hubAppKey;
    }

    /**
     * The end date is kept as a string; nothing here parses it or derives the remaining-time
     * counters from it.
     */
    public String getEndDate() {
        return p_endDate;
    }

    public void setEndDate(String p_endDate) {
        this.p_endDate = p_endDate;
    }

    public String getDateAdded() {
        return p_added;
    }

    public void setDateAdded(String p_added) {
        this.p_added = p_added;
    }

    public String getDateUpdated() {
        return p_updated;
    }

    public void setDateUpdated(String p_updated) {
        this.p_updated = p_updated;
    }

    // Splash Screen
    public String getSSAlignment() {
        // Splash-screen values come back as raw strings. The two colours default to "#ffffff" and
        // are not parsed into ints by this class.
        return ss_alignment;
    }

    public void setSSAlignment(String p_ss_alignment) {
        ss_alignment = p_ss_alignment;
    }

    public String getSSTagLine() {
        return ss_tagLine;
    }

    public void setSSTagLine(String p_ss_tagLine) {
        ss_tagLine = p_ss_tagLine;
    }

    public String getSSTextColor() {
        return ss_txtColor;
    }

    /**
     * Any string, including null or malformed text, replaces the "#ffffff" default; no validation
     * happens here.
     */
    public void setSSTextColor(String p_ss_txtColor) {
        ss_txtColor = p_ss_txtColor;
    }

    public String getSSBkgdColor() {
        return ss_backgroundColor;
    }

    public void setSSBkgdColor(String p_ss_backgroundColor) {
        ss_backgroundColor = p_ss_backgroundColor;
    }

    public String getSSDateAdded() {
        return ss_dateAdded;
    }

    public void setSSDateAdded(String p_ss_dateAdded) {
        ss_dateAdded = p_ss_dateAdded;
    }

    public String getSSDateUpdated() {
        return ss_dateUpdated;
    }

    public void setSSDateUpdated(String p_ss_dateUpdated) {
        ss_dateUpdated = p_ss_dateUpdated;
    }

    public String getSSImgURL() {
        return ss_imgURL;
    }

    public void setSSImgURL(String p_ss_imgURL) {
        ss_imgURL = p_ss_imgURL;
    }

    public String getSSImgLCL() {
        return ss_imgLCL;
    }

    public void setSSImgLCL(String p_ss_imgLCL) {
        ss_imgLCL = p_ss_imgLCL;
    }

    // Sections Page
    public String getSPTextColor() {
        // Sections-page colours are raw strings with their own defaults; each getter returns
        // exactly what was stored.
        return sp_txtColour;
    }

    public void setSPTextColor(String p_sp_txtColour) {
        // Stored unchecked, so a malformed colour only shows up when some caller parses it.
        sp_txtColour = p_sp_txtColour;
    }

    public String getSPBkgdColor() {
        return sp_bkgdColour;
    }

    public void setSPBkgdColor(String p_sp_bkgdColour) {
        sp_bkgdColour = p_sp_bkgdColour;
    }

    public String getSPDivColor() {
        return sp_dividerColour;
    }

    public void setSPDivColor(String p_sp_dividerColour) {
        sp_dividerColour = p_sp_dividerColour;
    }

    public String getSPDateAdded() {
        return sp_dateAdded;
    }

    public void setSPDateAdded(String p_sp_dateAdded) {
        sp_dateAdded = p_sp_dateAdded;
    }

    public String getSPDateUpdated() {
        return sp_dateUpdated;
    }

    public void setSPDateUpdated(String p_sp_dateUpdated) {
        sp_dateUpdated = p_sp_dateUpdated;
    }

    // SP Background
    public double getSPBkgOpacity() {
        return spBkg_opacity;
    }

    /**
     * Stored as given; see the range note on the field.
     */
    public void setSPBkgOpacity(double spBkg_opacity) {
        this.spBkg_opacity = spBkg_opacity;
    }

    public String getSPBkgImageURL() {
        return spBkg_imgURL;
    }

    public void setSPBkgImageURL(String spBkg_imgURL) {
        this.spBkg_imgURL = spBkg_imgURL;
    }

    public String getSPBkgOrigFilename() {
        return spBkg_origFilename;
    }

    public void setSPBkgOrigFilename(String spBkg_origFilename) {
        this.spBkg_origFilename = spBkg_origFilename;
    }

    public String getSPBkgDateAdded() {
        return spBkg_dateAdded;
    }

    public void setSPBkgDateAdded(String spBkg_dateAdded) {
        this.spBkg_dateAdded = spBkg_dateAdded;
    }

    public String getSPBkgDateUpdated() {
        return spBkg_dateUpdated;
    }

    public void setSPBkgDateUpdated(String spBkg_dateUpdated) {
        this.spBkg_dateUpdated = spBkg_dateUpdated;
    }

    // SPX
    public String getSPXImageURL() {
        return spX_imgURL;
    }

    /**
     * Each image group keeps a remote URL and a separate local value (LCL). Setting one does not
     * change the other.
     */
    public void setSPXImageURL(String spX_imgURL) {
        this.spX_imgURL = spX_imgURL;
    }

    public String getSPXImageLCL() {
        return spX_imgLCL;
    }

    public void setSPXImageLCL(String spX_imgLCL) {
        this.spX_imgLCL = spX_imgLCL;
    }

    public String getSPXOrigFileName() {
        return spX_origFilename;
    }

    public void setSPXOrigFileName(String spX_origFilename) {
        this.spX_origFilename = spX_origFilename;
    }

    public String getSPXDateAdded() {
        return spX_dateAdded;
    }

    public void setSPXDateAdded(String spX_dateAdded) {
        this.spX_dateAdded = spX_dateAdded;
    }

    public String getSPXDateUpdated() {
        return spX_dateUpdated;
    }

    public void setSPXDateUpdated(String spX_dateUpdated) {
        this.spX_dateUpdated = spX_dateUpdated;
    }

    // SPMn
    public String getSPMnImageURL() {
        return spMn_imgURL;
    }

    /**
     * Same URL, local, file name and date pattern as the other image groups; the groups do not
     * share state.
     */
    public void setSPMnImageURL(String spMn_imgURL) {
        this.spMn_imgURL = spMn_imgURL;
    }

    public String getSPMnImageLCL() {
        return spMn_imgLCL;
    }

    public void setSPMnImageLCL(String spMn_imgLCL) {
        this.spMn_imgLCL = spMn_imgLCL;
    }

    public String getSPMnOrigFileName() {
        return spMn_origFilename;
    }

    public void setSPMnOrigFileName(String spMn_origFilename) {
        this.spMn_origFilename = spMn_origFilename;
    }

    public String getSPMnDateAdded() {
        return spMn_dateAdded;
    }

    public void setSPMnDateAdded(String spMn_dateAdded) {
        this.spMn_dateAdded = spMn_dateAdded;
    }

    public String getSPMnDateUpdated() {
        return spMn_dateUpdated;
    }

    public void setSPMnDateUpdated(String spMn_dateUpdated) {
        this.spMn_dateUpdated = spMn_dateUpdated;
    }

    // SPH
    public String getSPHImageURL() {
        return spH_imgURL;
    }

    /**
     * Independent group with the same layout; updating it leaves the other groups unchanged.
     */
    public void setSPHImageURL(String spH_imgURL) {
        this.spH_imgURL = spH_imgURL;
    }

    public String getSPHImageLCL() {
        return spH_imgLCL;
    }

    public void setSPHImageLCL(String spH_imgLCL) {
        this.spH_imgLCL = spH_imgLCL;
    }

    public String getSPHOrigFileName() {
        return spH_origFilename;
    }

    public void setSPHOrigFileName(String spH_origFilename) {
        this.spH_origFilename = spH_origFilename;
    }

    public String getSPHDateAdded() {
        return spH_dateAdded;
    }

    public void setSPHDateAdded(String spH_dateAdded) {
        this.spH_dateAdded = spH_dateAdded;
    }

    public String getSPHDateUpdated() {
        return spH_dateUpdated;
    }

    public void setSPHDateUpdated(String spH_dateUpdated) {
        this.spH_dateUpdated = spH_dateUpdated;
    }

    // Empty Welcome Screen
    public String getEWPreLoader() {
        // Stored and returned as a plain string.
        return ew_preloader;
    }

    public void setEWPreLoader(String ew_preloader) {
        this.ew_preloader = ew_preloader;
    }

    public String getEWBkImageURL() {
        return ewBk_imgURL;
    }

    public void setEWBkImageURL(String ewBk_imgURL) {
        this.ewBk_imgURL = ewBk_imgURL;
    }

    public String getEWBkImageLCL() {
        return ewBk_imgLCL;
    }

    public void setEWBkImageLCL(String ewBk_imgLCL) {
        this.ewBk_imgLCL = ewBk_imgLCL;
    }

    public String getEWBKOrigFilename() {
        return ewBk_origFilename;
    }

    public void setEWBKOrigFilename(String ewBk_origFilename) {
        this.ewBk_origFilename = ewBk_origFilename;
    }

    /**
     * The setters below are in swapped order: setEWBKDateUpdated comes first. Each still writes
     * the field its name gives, so the getters pair with them by name, not by position.
     */
    public String getEWBKDateAdded() {
        return ewBK_dateAdded;
    }

    /**
     * Writes ewBK_dateUpdated, which getEWBKDateUpdated reads.
     */
    public void setEWBKDateUpdated(String ewBK_dateUpdated) {
        this.ewBK_dateUpdated = ewBK_dateUpdated;
    }

    public String getEWBKDateUpdated() {
        return ewBK_dateUpdated;
    }

    /**
     * Writes ewBK_dateAdded, which getEWBKDateAdded reads.
     */
    public void setEWBKDateAdded(String ewBK_dateAdded) {
        this.ewBK_dateAdded = ewBK_dateAdded;
    }

    public String getEWShImageURL() {
        return ewSh_imgURL;
    }

    public void setEWShImageURL(String ewSh_imgURL) {
        this.ewSh_imgURL = ewSh_imgURL;
    }

    public String getEWShImageLCL() {
        return ewSh_imgLCL;
    }

    public void setEWShImageLCL(String ewSh_imgLCL) {
        this.ewSh_imgLCL = ewSh_imgLCL;
    }

    public String getEWShOrigFilename() {
        return ew_shOrigFilename;
    }

    public void setEWShOrigFilename(String ew_shOrigFilename) {
        this.ew_shOrigFilename = ew_shOrigFilename;
    }

    public String getEWShDateAdded() {
        return ew_shDateAdded;
    }

    public void setEWShDateAdded(String ew_shDateAdded) {
        this.ew_shDateAdded = ew_shDateAdded;
    }

    public String getEWShDateUpdated() {
        return ew_shDateUpdated;
    }

    public void setEWShDateUpdated(String ew_shDateUpdated) {
        this.ew_shDateUpdated = ew_shDateUpdated;
    }

    public String getEWTxtCol() {
        // Returns the raw string, defaulting to "#ffffff"; it is not parsed here.
        return ew_txtColor;
    }

    public void setEWTxtCol(String ew_txtColor) {
        this.ew_txtColor = ew_txtColor;
    }

    public String getEWBannerCol() {
        return ew_bannerColor;
    }

    public void setEWBannerCol(String ew_bannerColor) {
        this.ew_bannerColor = ew_bannerColor;
    }

    public String getEWDivCol() {
        return ew_dividerColor;
    }

    public void setEWDivCol(String ew_dividerColor) {
        this.ew_dividerColor = ew_dividerColor;
    }

    public String getEWDateAdded() {
        return ew_dateAdded;
    }

    public void setEWDateAdded(String ew_dateAdded) {
        this.ew_dateAdded = ew_dateAdded;
    }

    public String getEWUpdated() {
        return ew_dateUpdated;
    }

    public void setEWUpdated(String ew_dateUpdated) {
        this.ew_dateUpdated = ew_dateUpdated;
    }

    // HS Screen
    public int getHSBtnPadding() {
        // Returns 0 if never set.
        return hs_btnPadding;
    }

    public void setHSBtnPadding(int hs_btnPadding) {
        this.hs_btnPadding = hs_btnPadding;
    }

    public String getHSStyle() {
        return hs_style;
    }

    /**
     * Accepts only "standard", "summary", "none" or "template", in any letter case. Any other
     * value, or null, is logged and ignored, and the previous style is kept.
     */
    public void setHSStyle(String p_hs_style) {
        // The check ignores case, but the value is stored as passed. After setHSStyle("Summary"),
        // getHSStyle returns "Summary", so a case-sensitive equals("summary") on the result is
        // false.
        if (p_hs_style != null &&
                (p_hs_style.equalsIgnoreCase("standard") ||
                        p_hs_style.equalsIgnoreCase("summary") ||
                        p_hs_style.equalsIgnoreCase("none") ||
                        p_hs_style.equalsIgnoreCase("template"))) {
            hs_style = p_hs_style;
        } else {
            // No exception is thrown. A caller learns of the rejection only from the log or by
            // reading the style back.
            Log.e(TAG, "Tried to set wrong style: " + (p_hs_style == null ? "(null)" : p_hs_style));
        }
    }

    public String getHSMBtnLayout() {
        return hs_mBtnLayout;
    }

    public void setHSMBtnLayout(String status) {
        hs_mBtnLayout = status;
    }

    public String getHSTPBtnLayout() {
        return hs_tpBtnLayout;
    }

    public void setHSTPBtnLayout(String status) {
        hs_tpBtnLayout = status;
    }

    public String getHSTLBtnLayout() {
        return hs_tlBtnLayout;
    }

    public void setHSTLBtnLayout(String status) {
        hs_tlBtnLayout = status;
    }

    public String getHSBtnAlign() {
        return hs_btnAlign;
    }

    public void setHSBtnAlign(String hs_btnAlign) {
        this.hs_btnAlign = hs_btnAlign;
    }

    public boolean isHSBtnShadowOn() {
        return hs_btnShadow;
    }

    public void setHSBtnShadow(boolean hs_btnShadow) {
        this.hs_btnShadow = hs_btnShadow;
    }

    /**
     * Converts the stored string to an Android colour int. For example, "#ffffff" gives
     * 0xFFFFFFFF. A null value, or anything Color.parseColor rejects, returns the parsed "#262930"
     * instead.
     */
    public int getHSBkgColor() {
        try {
            if (hs_bkgdColor != null)
                return Color.parseColor(hs_bkgdColor);

            // Reached only when the stored string is null.
            return Color.parseColor("#262930");
        } catch (Exception e) {
            // Color.parseColor throws IllegalArgumentException for an unknown format such as "fff"
            // without a '#'; that case ends here.
            return Color.parseColor("#262930");
        }
    }

    /**
     * No check is made at this point. A bad string is stored and only replaced by the fallback
     * each time getHSBkgColor is called.
     */
    public void setHSBkgColor(String hs_bkgdColor) {
        this.hs_bkgdColor = hs_bkgdColor;
    }

    public String getHSTxtColor() {
        return hs_txtColor;
    }

    public void setHSTxtColor(String hs_txtColor) {
        this.hs_txtColor = hs_txtColor;
    }

    public String getHSDateAdded() {
        return hs_dateAdded;
    }

    public void setHSDateAdded(String hs_dateAdded) {
        this.hs_dateAdded = hs_dateAdded;
    }

    public String getHSUpdated() {
        return hs_dateUpdated;
    }

    public void setHSUpdated(String hs_dateUpdated) {
        this.hs_dateUpdated = hs_dateUpdated;
    }

    public String getHSLSImgURL() {
        return hs_ls_imgURL;
    }

    public void setHSLSImgURL(String hs_ls_imgURL) {
        this.hs_ls_imgURL = hs_ls_imgURL;
    }

    public String getHSLSScaledImg() {
        return hs_scaledls_img;
    }

    public void setHSLSScaledImg(String hs_scaledls_img) {
        this.hs_scaledls_img = hs_scaledls_img;
    }

    public String getHSLSImgLCL() {
        return hs_ls_imgLCL;
    }

    public void setHSLSImgLCL(String hs_ls_imgLCL) {
        this.hs_ls_imgLCL = hs_ls_imgLCL;
    }

    public String getHSLSOrigFileName() {
        return hs_ls_origFileName;
    }

    public void setHSLSOrigFileName(String hs_ls_origFileName) {
        this.hs_ls_origFileName = hs_ls_origFileName;
    }

    public String getHSLSImgDateAdded() {
        return hs_ls_imgDateAdded;
    }

    public void setHSLSImgDateAdded(String hs_ls_imgDateAdded) {
        this.hs_ls_imgDateAdded = hs_ls_imgDateAdded;
    }

    public String getHSLSImgUpdated() {
        return hs_ls_imgDateUpdated;
    }

    public void setHSLSImgUpdated(String hs_ls_imgDateUpdated) {
        this.hs_ls_imgDateUpdated = hs_ls_imgDateUpdated;
    }

    public String getHSPTImgURL() {
        return hs_pt_imgURL;
    }

    public void setHSPTImgURL(String hs_pt_imgURL) {
        this.hs_pt_imgURL = hs_pt_imgURL;
    }

    public String getHSPTScaledImg() {
        return hs_scaledPt_img;
    }

    public void setHSPTScaledImg(String hs_scaledPt_img) {
        this.hs_scaledPt_img = hs_scaledPt_img;
    }

    public String getHSPTImgLCL() {
        return hs_pt_imgLCL;
    }

    public void setHSPTImgLCL(String hs_pt_imgLCL) {
        this.hs_pt_imgLCL = hs_pt_imgLCL;
    }

    public String getHSPTOrigFileName() {
        return hs_pt_origFileName;
    }

    /**
     * Delegates to the private setter, so both setter names write hs_pt_origFileName.
     */
    public void setHSPTOrigFileName(String origFileName) {
        setHs_pt_origFileName(origFileName);
    }

    public String getHSPTImgDateAdded() {
        return hs_pt_imgDateAdded;
    }

    public void setHSPTImgDateAdded(String hs_pt_imgDateAdded) {
        this.hs_pt_imgDateAdded = hs_pt_imgDateAdded;
    }

    public String getHSPTImgUpdated() {
        return hs_pt_imgDateUpdated;
    }

    public void setHSPTImgUpdated(String hs_pt_imgDateUpdated) {
        this.hs_pt_imgDateUpdated = hs_pt_imgDateUpdated;
    }

    // MasterViewScreen
    public int getMVBkgdCol() {
        try {
            return Color.parseColor(mv_bkgdColor);
        } catch (Exception e) {
            return Color.parseColor("#262930");
        }
    }

    public void setMVBkgdCol(String mv_bkgdColor) {
        this.mv_bkgdColor = mv_bkgdColor;
    }

    /**
     * Unlike the neighbouring master-view getters, this one returns the raw string, so callers
     * must parse the border colour themselves.
     */
    public String getMVBrdrCol() {
        return mv_borderColor;
    }

    public void setMVBrdrCol(String mv_borderColor) {
        this.mv_borderColor = mv_borderColor;
    }

    /**
     * Header, title and date colours fall back to Color.WHITE, not to the "#262930" used for the
     * background.
     */
    public int getMVHdrCol() {
        try {
            return Color.parseColor(mv_headerColor);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    public void setMVHdrCol(String mv_headerColor) {
        this.mv_headerColor = mv_headerColor;
    }

    /**
     * Same parse-or-white rule as getMVHdrCol.
     */
    public int getMVTitleCol() {
        try {
            return Color.parseColor(mv_titleColor);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    public void setMVTitleCol(String mv_titleColor) {
        this.mv_titleColor = mv_titleColor;
    }

    /**
     * Same parse-or-white rule. A value such as "#12345" (five digits) fails to parse and gives
     * white.
     */
    public int getMVDateCol() {
        try {
            return Color.parseColor(mv_dateColor);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    public void setMVDateCol(String mv_dateColor) {
        this.mv_dateColor = mv_dateColor;
    }

    public String getMVDateAdded() {
        return mv_dateAdded;
    }

    public void setMVDateAdded(String mv_dateAdded) {
        this.mv_dateAdded = mv_dateAdded;
    }

    public String getMVDateUpdated() {
        return mv_dateUpdated;
    }

    public void setMVDateUpdated(String mv_dateUpdated) {
        this.mv_dateUpdated = mv_dateUpdated;
    }

    /**
     * The remote URL for the master-view image; the local value is kept separately in mv_imgLCL.
     */
    public String getMVImgURL() {
        return mv_imgURL;
    }

    public void setMVImgURL(String mv_imgURL) {
        this.mv_imgURL = mv_imgURL;
    }

    public String getMVImgLCL() {
        return mv_imgLCL;
    }

    public void setMVImgLCL(String mv_imgLCL) {
        this.mv_imgLCL = mv_imgLCL;
    }

    public String getMVOrigFileName() {
        return mv_origFilename;
    }

    public void setMVOrigFileName(String mv_origFilename) {
        this.mv_origFilename = mv_origFilename;
    }

    public String getMVImgDateAdded() {
        return mv_imgDateAdded;
    }

    public void setMVImgDateAdded(String mv_imgDateAdded) {
        this.mv_imgDateAdded = mv_imgDateAdded;
    }

    public String getMVImgUpdated() {
        return mv_imgDateUpdated;
    }

    public void setMVImgUpdated(String mv_imgDateUpdated) {
        this.mv_imgDateUpdated = mv_imgDateUpdated;
    }

    // ArticleView Screen
    public String getAVBrdrCol() {
        // Article-view colours are returned as raw strings, defaulting to "#ffffff"; nothing here
        // parses them.
        return av_borderColor;
    }

    public void setAVBrdrCol(String av_borderColor) {
        this.av_borderColor = av_borderColor;
    }

    public String getAVBKImgURL() {
        return avBk_imgURL;
    }

    public void setAVBKImgURL(String avBk_imgURL) {
        this.avBk_imgURL = avBk_imgURL;
    }

    public String getAVBKImgLCL() {
        return avBk_imgLCL;
    }

    public void setAVBKImgLCL(String avBk_imgLCL) {
        this.avBk_imgLCL = avBk_imgLCL;
    }

    public String getAVBkOrigFileName() {
        return avBk_origFilename;
    }

    public void setAVBkOrigFileName(String avBk_origFilename) {
        this.avBk_origFilename = avBk_origFilename;
    }

    public String getAVBkDateAdded() {
        return avBk_dateAdded;
    }

    public void setAVBkDateAdded(String avBk_dateAdded) {
        this.avBk_dateAdded = avBk_dateAdded;
    }

    public String getAVBkDateUpdated() {
        return avBk_dateUpdated;
    }

    public void setAVBkDateUpdated(String avBk_dateUpdated) {
        this.avBk_dateUpdated = avBk_dateUpdated;
    }

    public String getAVTitleCol() {
        return av_titleColor;
    }

    public void setAVTitleCol(String av_titleColor) {
        this.av_titleColor = av_titleColor;
    }

    public String getAVBodyCol() {
        return av_bodyColor;
    }

    public void setAVBodyCol(String av_bodyColor) {
        this.av_bodyColor = av_bodyColor;
    }

    public String getAVDateAdded() {
        return av_dateAdded;
    }

    public void setAVDateAdded(String av_dateAdded) {
        this.av_dateAdded = av_dateAdded;
    }

    public String getAVUpdated() {
        return av_dateUpdated;
    }

    public void setAVUpdated(String av_dateUpdated) {
        this.av_dateUpdated = av_dateUpdated;
    }

    /**
     * Stored and returned unchanged; this class gives it no default.
     */
    public String getAVBackIcon() {
        return av_backIcon;
    }

    public void setAVBackIcon(String av_backIcon) {
        this.av_backIcon = av_backIcon;
    }

    /**
     * The RM group uses the av_rm fields but drops the AV prefix from its accessor names.
     */
    public String getRMImgURL() {
        return av_rmImgURL;
    }

    public void setRMImgURL(String av_rmImgURL) {
        this.av_rmImgURL = av_rmImgURL;
    }

    public String getRMImgLCL() {
        return av_rmImgLCL;
    }

    public void setRMImgLCL(String av_rmImgLCL) {
        this.av_rmImgLCL = av_rmImgLCL;
    }

    public String getRMOrigFilename() {
        return av_rmOrigFilename;
    }

    public void setRMOrigFilename(String av_rmOrigFilename) {
        this.av_rmOrigFilename = av_rmOrigFilename;
    }

    public String getRMDateAdded() {
        return av_rmDateAdded;
    }

    public void setRMDateAdded(String av_rmDateAdded) {
        this.av_rmDateAdded = av_rmDateAdded;
    }

    public String getRMUpdated() {
        return av_rmDateUpdated;
    }

    public void setRMUpdated(String av_rmDateUpdated) {
        this.av_rmDateUpdated = av_rmDateUpdated;
    }

    /**
     * Grows only through addToAppNames; this class has no method to remove or clear entries.
     */
    private List<String> appNames = new ArrayList<String>();

    /**
     * Appends in call order and accepts duplicates and null.
     */
    public void addToAppNames(String p_name) {
        appNames.add(p_name);
    }

    /**
     * Indexes in insertion order. An index below 0 or at least getNameCount() makes ArrayList
     * throw IndexOutOfBoundsException.
     */
    public String getNameAt(int idx) {
        return appNames.get(idx);
    }

    /**
     * Use this as the upper bound when looping with getNameAt.
     */
    public int getNameCount() {
        return appNames.size();
    }

    public boolean isPreview() {
        return preview;
    }

    /**
     * Sets the flag to exactly the value passed, so it can switch preview mode off as well as on.
     */
    public void enablePreview(boolean p) {
        preview = p;
    }

    /**
     * Replaces the flag outright; it defaults to false.
     */
    public void setHideHS(boolean p_forceHSHide) {
        hideHS = p_forceHSHide;
    }

    public boolean hideHSEnabled() {
        return hideHS;
    }

    /**
     * Reads the same field as getHSPTOrigFileName; both getters always agree.
     */
    public String getHs_pt_origFileName() {
        return hs_pt_origFileName;
    }

    /**
     * Private; outside code reaches it only through setHSPTOrigFileName.
     */
    private void setHs_pt_origFileName(String hs_pt_origFileName) {
        this.hs_pt_origFileName = hs_pt_origFileName;
    }


    /**
     * Returns null until set; there is no colour default or fallback for the summary screen.
     */
    public String getSummaryBackgroundColor() {
        return summaryBackgroundColor;
    }

    public void setSummaryBackgroundColor(String summaryBackgroundColor) {
        this.summaryBackgroundColor = summaryBackgroundColor;
    }

    public String getSummarySectionTextColor() {
        return summarySectionTextColor;
    }

    public void setSummarySectionTextColor(String summarySectionTextColor) {
        this.summarySectionTextColor = summarySectionTextColor;
    }


    public String getSummaryHeaderBarColor() {
        return summaryHeaderBarColor;
    }

    public void setSummaryHeaderBarColor(String summaryHeaderBarColor) {
        this.summaryHeaderBarColor = summaryHeaderBarColor;
    }

    public String getSummaryHeaderBarIconColor() {
        return summaryHeaderBarIconColor;
    }

    public void setSummaryHeaderBarIconColor(String summaryHeaderBarIconColor) {
        this.summaryHeaderBarIconColor = summaryHeaderBarIconColor;
    }

    /**
     * Defaults to 0; no unit is applied here.
     */
    public int getSummaryEdgePadding() {
        return summaryEdgePadding;
    }

    public void setSummaryEdgePadding(int summaryEdgePadding) {
        this.summaryEdgePadding = summaryEdgePadding;
    }

    public int getSummaryItemPadding() {
        return summaryItemPadding;
    }

    public void setSummaryItemPadding(int summaryItemPadding) {
        this.summaryItemPadding = summaryItemPadding;
    }

    /**
     * Defaults to 0, and zero or negative values are stored as given.
     */
    public int getSummaryItemsPerSection() {
        return summaryItemsPerSection;
    }

    public void setSummaryItemsPerSection(int summaryItemsPerSection) {
        this.summaryItemsPerSection = summaryItemsPerSection;
    }

    /**
     * Returned as the double that was stored.
     */
    public double getSummaryRowHeight() {
        return summaryRowHeight;
    }

    public void setSummaryRowHeight(double summaryRowHeight) {
        this.summaryRowHeight = summaryRowHeight;
    }

    public String getSummaryItemTitleColor() {
        return summaryItemTitleColor;
    }

    public void setSummaryItemTitleColor(String summaryItemTitleColor) {
        this.summaryItemTitleColor = summaryItemTitleColor;
    }

    public String getSummaryItemDateColor() {
        return summaryItemDateColor;
    }

    public void setSummaryItemDateColor(String summaryItemDateColor) {
        this.summaryItemDateColor = summaryItemDateColor;
    }

    public String getSummaryItemIconColor() {
        return summaryItemIconColor;
    }

    public void setSummaryItemIconColor(String summaryItemIconColor) {
        this.summaryItemIconColor = summaryItemIconColor;
    }

    public String getSummaryItemGradientColor() {
        return summaryItemGradientColor;
    }

    public void setSummaryItemGradientColor(String summaryItemGradientColor) {
        this.summaryItemGradientColor = summaryItemGradientColor;
    }

    public String getSummaryTextFormat() {
        return summaryTextFormat;
    }

    public void setSummaryTextFormat(String summaryTextFormat) {
        this.summaryTextFormat = summaryTextFormat;
    }

    /**
     * Master-view spacing values default to 0 and are stored as passed.
     */
    public int getMv_edgePadding() {
        return mv_edgePadding;
    }

    public void setMv_edgePadding(int mv_edgePadding) {
        this.mv_edgePadding = mv_edgePadding;
    }

    public int getMv_itemPadding() {
        return mv_itemPadding;
    }

    public void setMv_itemPadding(int mv_itemPadding) {
        this.mv_itemPadding = mv_itemPadding;
    }

    /**
     * Double with no rounding; callers decide how to turn it into pixels.
     */
    public double getMv_rowHeight() {
        return mv_rowHeight;
    }

    public void setMv_rowHeight(double mv_rowHeight) {
        this.mv_rowHeight = mv_rowHeight;
    }

    public String getMv_sectionTextColor() {
        return mv_sectionTextColor;
    }

    public void setMv_sectionTextColor(String mv_sectionTextColor) {
        this.mv_sectionTextColor = mv_sectionTextColor;
    }

    public String getMv_headerBarIconColor() {
        return mv_headerBarIconColor;
    }

    public void setMv_headerBarIconColor(String mv_headerBarIconColor) {
        this.mv_headerBarIconColor = mv_headerBarIconColor;
    }

    public String getMv_iconColor() {
        return mv_iconColor;
    }

    public void setMv_iconColor(String mv_iconColor) {
        this.mv_iconColor = mv_iconColor;
    }

    public String getMv_gradientColor() {
        return mv_gradientColor;
    }

    public void setMv_gradientColor(String mv_gradientColor) {
        this.mv_gradientColor = mv_gradientColor;
    }

    public String getMv_textFormat() {
        return mv_textFormat;
    }

    public void setMv_textFormat(String mv_textFormat) {
        this.mv_textFormat = mv_textFormat;
    }

    public String getAv_authorColor() {
        return av_authorColor;
    }

    public void setAv_authorColor(String av_authorColor) {
        this.av_authorColor = av_authorColor;
    }

    public String getAv_gradientColor() {
        return av_gradientColor;
    }

    public void setAv_gradientColor(String av_gradientColor) {
        this.av_gradientColor = av_gradientColor;
    }

    /**
     * Boolean getter with a get prefix rather than is; it returns false until set.
     */
    public boolean getAv_showSectionLabel() {
        return av_showSectionLabel;
    }

    public void setAv_showSectionLabel(boolean av_showSectionLabel) {
        this.av_showSectionLabel = av_showSectionLabel;
    }

    public String getAv_backColor() {
        return av_backColor;
    }

    public void setAv_backColor(String av_backColor) {
        this.av_backColor = av_backColor;
    }

    public String getAv_titleBackgroundColor() {
        return av_titleBackgroundColor;
    }

    public void setAv_titleBackgroundColor(String av_titleBackgroundColor) {
        this.av_titleBackgroundColor = av_titleBackgroundColor;
    }

    /**
     * Returned unchanged; no range is enforced on the way in.
     */
    public double getAv_titleBackgroundColorOpacity() {
        return av_titleBackgroundColorOpacity;
    }

    public void setAv_titleBackgroundColorOpacity(double av_titleBackgroundColorOpacity) {
        this.av_titleBackgroundColorOpacity = av_titleBackgroundColorOpacity;
    }

    /**
     * Returns "#ffffff" until set, unlike the summary and master-view header icon colours, which
     * start null.
     */
    public String getHs_headerBarIconColor() {
        return hs_headerBarIconColor;
    }

    public void setHs_headerBarIconColor(String hs_headerBarIconColor) {
        this.hs_headerBarIconColor = hs_headerBarIconColor;
    }

    public String getSummaryTitleStyle() {
        return summaryTitleStyle;
    }

    public void setSummaryTitleStyle(String summaryTitleStyle) {
        this.summaryTitleStyle = summaryTitleStyle;
    }

    public String getSummaryTitleText() {
        return summaryTitleText;
    }

    public void setSummaryTitleText(String summaryTitleText) {
        this.summaryTitleText = summaryTitleText;
    }

    public String getSummaryTitleImage() {
        return summaryTitleImage;
    }

    public void setSummaryTitleImage(String summaryTitleImage) {
        this.summaryTitleImage = summaryTitleImage;
    }

    /**
     * Defaults to 0 until set, as does the height below.
     */
    private int summaryTitleImageWidth;

    public int getSummaryTitleImageWidth() {
        return summaryTitleImageWidth;
    }

    public void setSummaryTitleImageWidth(int summaryTitleImageWidth) {
        this.summaryTitleImageWidth = summaryTitleImageWidth;
    }

    /**
     * Kept independent of the width; nothing here keeps an aspect ratio.
     */
    private int summaryTitleImageHeight;

    public int getSummaryTitleImageHeight() {
        return summaryTitleImageHeight;
    }

    public void setSummaryTitleImageHeight(int summaryTitleImageHeight) {
        this.summaryTitleImageHeight = summaryTitleImageHeight;
    }


    /**
     * All three start null; their setters store strings as given.
     */
    private String sp_homeText, sp_homeIconColor, sp_settingIconColor;

    public String getSp_homeText() {
        return sp_homeText;
    }

    public void setSp_homeText(String sp_homeText) {
        this.sp_homeText = sp_homeText;
    }

    public String getSp_homeIconColor() {
        return sp_homeIconColor;
    }

    public void setSp_homeIconColor(String sp_homeIconColor) {
        this.sp_homeIconColor = sp_homeIconColor;
    }

    public String getSp_settingIconColor() {
        return sp_settingIconColor;
    }

    public void setSp_settingIconColor(String sp_settingIconColor) {
        this.sp_settingIconColor = sp_settingIconColor;
    }
}
