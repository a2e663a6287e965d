package com.evrelio.pearson.content;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This class holds all the data required to create the style for the app.
 */
public class DesignProfile implements Serializable {
	
	/**
	 * Fixed stream version id; keep it unchanged while serialized profiles must still load, since
	 * changing it makes old ones fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 4651499739147053438L;

	//style of app
	public String hs_style = "none";
	/**
	 * Starts as an empty JSONObject, not null, so callers can query it before a template is
	 * assigned. Serializable only reaches this field if the JSONObject type is itself
	 * serializable; otherwise writing the profile fails at runtime.
	 */
	public JSONObject hs_template = new JSONObject();
	/**
	 * Same rules as hs_template: never null by default, and its runtime type decides whether the
	 * profile can be serialized.
	 */
	public JSONObject hs_template_mapping_file = new JSONObject();

	/**
	 * Unlike most string fields these three have no default and stay null until assigned, so
	 * readers must handle null.
	 */
	public String sp_homeIconColor;
	public String sp_homeText;
	public String sp_settingIconColor;

	/**
	 * The summary title strings also default to null, not to an empty string.
	 */
	public String summaryTitleText;
	public String summaryTitleStyle;
	public String summaryTitleImage;
	/**
	 * Default title image box is 280 by 44, a width-to-height ratio of about 6.4 to 1; change both
	 * together to keep that shape.
	 */
	public int summaryTitleImageWidth = 280;
	public int summaryTitleImageHeight = 44;
	
	/**
	 * Defaults to 0.0; if read as an opacity fraction that is fully transparent, so the background
	 * stays hidden until set.
	 */
	public double spBkg_opacity=0.0;

	/**
	 * Colors are stored as hex strings; this default is white.
	 */
	public String sp_txtColour="#ffffff";
	
	/**
	 * Button padding defaults to none.
	 */
	public int hs_btnPadding=0;
	
	/**
	 * These three counters all start at zero, which also holds for a profile that is never
	 * populated.
	 */
	public int p_minutesRemaining=0;
	public int p_hoursRemaining=0;
	public int p_daysRemaining=0;
	/**
	 * Empty rather than null, so string checks need no null guard.
	 */
	public String analyticsID="";
	// homescreen preloader
	
	/** The m breaking updated. */
	public String av_rmDateUpdated="";
	
	/** The m breaking added. */
	public String av_rmDateAdded="";
	
	/** The m breaking original filename. */
	public String av_rmOrigFilename="";
	
	/** The m breaking image lcl. */
	public String av_rmImgLCL="";
	
	/** The m breaking image url. */
	public String av_rmImgURL="";  

	// homescreen background
	
	/** The home screen background last update. */
	public String avBk_dateUpdated="";
	
	/** The home screen background added date. */
	public String avBk_dateAdded="";
	
	/** The homescreen background original filename. */
	public String avBk_origFilename="";
	
	/** The home screen background local file location. */
	public String avBk_imgLCL="";
	
	/** The home screen background remote URL. */
	public String avBk_imgURL="";

	// homerscreen article
	
	/** The home screen article last update. */
	public String av_dateUpdated="";
	
	/** The home screen article added date. */
	public String av_dateAdded="";
	
	/** The home screen article body color. */
	public String av_bodyColor="#000000";
	
	/** The home screen article title color. */
	public String av_titleColor="#ffffff";
	
	/** The home screen article border color. */
	public String av_borderColor="";
 
	//media view

	/** The media view last update. */
	public String mv_imgDateUpdated="";
	
	/** The media view added date. */
	public String mv_imgDateAdded="";
	
	/** The original file name of the media view image. */
	public String mv_origFilename="";
	
	/** The file name of the media view image. */
	public String mv_imgLCL="";
	
	/** The remote url for the media view image. */
	public String mv_imgURL="";
	
	/** The media view last update. */
	public String mv_dateUpdated="";
	
	/** The media view added date. */
	public String mv_dateAdded="";

	//portrait article
	
	/** The portrait article last update. */
	public String hs_pt_imgDateUpdated="";
	
	/** The portrait article added date. */
	public String hs_pt_imgDateAdded="";
	
	/** The original file name of the portrait article image. */
	public String hs_pt_origFileName="";
	
	/** The portrait article local file name. */
	public String hs_pt_imgLCL="";
	
	/** The homescreen (scaled) portrait article local file name. */
	public String hs_scaledPt_img="";
	
	/** The portrait article remote url. */
	public String hs_pt_imgURL="";
	
	//landscape article
	
	/** The landscape article last update. */
	public String hs_ls_imgDateUpdated="";
	
	/** The landscape article added date. */
	public String hs_ls_imgDateAdded="";
	
	/** The original file name of the landscape article image. */
	public String hs_ls_origFileName="";
	
	/** The landscape article local file name. */
	public String hs_ls_imgLCL="";
	
	/** The homescreen (scaled) landscape article local file name. */
	public String hs_scaledls_img="";
	
	/** The landscape article remote url. */
	public String hs_ls_imgURL="";
	
	//title/date

	/** The home screen last update. */
	public String hs_dateUpdated="";
	
	/** The home screen added date. */
	public String hs_dateAdded="";
	
	/** The home screen button alignment. */
	public String hs_btnAlign="";
	
	/** The home screen button layout. */
	public String hs_tlBtnLayout="";
	
	/** The homescreen top button layout. */
	public String hs_tpBtnLayout="";
	
	/** The home screen middle button layout. */
	public String hs_mBtnLayout="";
	
	/** The home screen button shadow flag. */
	public boolean hs_btnShadow=false;

	//end wire

	/** The end wire preloader last update. */
	public String ew_shDateUpdated="";
	
	/** The end wire preloader added date. */
	public String ew_shDateAdded="";
	
	/** The original file name of the end wire preloader. */
	public String ew_shOrigFilename="";
	
	/** The local file name of the end wire preloader. */
	public String ew_shImgLCL="";
	
	/** The remote URL of the end wire preloader. */
	public String ew_shImgURL="";
	
	/** The end wire background last update. */
	public String ewBk_dateUpdated="";
	
	/** The end wire background added date. */
	public String ewBk_dateAdded="";
	
	/** The end wire background original filename. */
	public String ewBk_origFilename="";
	
	/** The end wire background local file name. */
	public String ewBk_imgLCL="";
	
	/** The end wire background remote URL. */
	public String ewBk_imgURL="";
	
	/** The end wire last update. */
	public String ew_dateUpdated="";
	
	/** The end wire added date. */
	public String ew_dateAdded="";

	/** The end wire preloader. */
	public String ew_preloader = ""; 
	
	//media view preloader

	/** The media view preloader last update. */
	public String spMn_dateUpdated=""; 
	
	/** The media view preloader added date. */
	public String spMn_dateAdded="";
	
	/** The original file name of the media view preloader. */
	public String spMn_origFilename="";
	
	/** The local file name of the media view preloader. */
	public String spMn_imgLCL="";
	
	/** The remote URL of the media view preloader. */
	public String spMn_imgURL="";
	
	//splash specs

	/** The splash specs last update. */
	public String spX_dateUpdated="";
	
	/** The splash specs added date. */
	public String spX_dateAdded="";
	
	/** The original file name of the splash specs image. */
	public String spX_origFilename="";
	
	/** The local file name of the splash specs image. */
	public String spX_imgLCL="";
	
	/** The remote URL of the splash specs. */
	public String spX_imgURL="";  

	// splash background
	/** The splash background last update. */
	public String spBkg_dateUpdated="";
	
	/** The splash background added date. */
	public String spBkg_dateAdded="";
	
	/** The splash background original file name. */
	public String spBkg_origFilename="";
	
	/** The remote URL of the splash background. */
	public String spBkg_imgURL="";

	// splashscreen Header
	/** The screen header last update. */
	public String spH_dateUpdated="";
	
	/** The screen header added date. */
	public String spH_dateAdded="";
	
	/** The original file name of the screen header. */
	public String spH_origFilename="";
	
	/** The local file name of the screen header. */
	public String spH_imgLCL="";
	
	/** The remote URL of the screen header. */
	public String spH_imgURL="";

	// global app colors

	/** The splashscreen last update. */
	public String sp_dateUpdated="";
	
	/** The splashscreen added date. */
	public String sp_dateAdded="";
	
	/** The color of the divider bars above content*/
	public String sp_dividerColour="";
	
	/** The default background color for list views and other page elements*/
	public String sp_bkgdColour="";
	
		
	//audio preloaders
	/** The audio stream local file name. */
	public String ss_imgLCL="";
	
	/** The audio stream remote url. */
	public String ss_imgURL="";
	
	/** The audio stream last update.*/
	public String ss_dateUpdated="";
	
	/** The audio stream added date. */
	public String ss_dateAdded="";
	
	/** The the break up text on the audio banner. */
	public String ss_tagLine="";
	
	/** The the alignment of the text on the audio banner. */
	public String ss_alignment="";
	
	//poll profile
	
	/** The time of the poll profile last update. */
	public String p_updated="";
	
	/** The time of the poll profile added date*/
	public String p_added="";
	
	/** The hub app key. */
	public String p_hubAppKey="";
	
	/** The ID of the App.*/
	public String p_appHubId="";
	
	/** The description of the app. */
	public String p_appDescription = "";
	
	/** The name of the app. */
	public String p_appName ="";
	
	/** The URL of the app. */
	public String origURL ="";
	
	/** The PIN of the app. */
	public String pin="";
	
	/** The ID of the app. */
	public String app_id="";
	
	/** The date the app will close. */
	public String p_endDate="0";
	
	/**
	 * Initialization success flag; always false.
	 */
	
	private final boolean isSuccess=false;
	
	/**
	 * The color of the date text.
	 */
	
	public String mv_dateColor="#ffffff";
	
	/**
	 * The color of the Title text.
	 */
	public String mv_titleColor="#ffffff";
	
	/**
	 * The color of the Header bar 
	 */
	public String mv_headerColor="#ffffff";
	
	/**
	 * The color of the border area (surrounding the title area). 
	 */
	public String mv_borderColor="#ffffff";
	
	/**
	 * The color of the background. 
	 */
	public String mv_bkgdColor="#ffffff";
	
	/**
	 * Text color of homescreen. 
	 */
	public String hs_txtColor="#ffffff";
	
	/**
	 * Background color of homescreen. 
	 */
	public String hs_bkgdColor="#ffffff";
	
	/**
	 * Header bar icon color of homescreen. 
	 */
	public String hs_headerBarIconColor="#ffffff";
	
	/**
	 * The divider color in the End Wire. 
	 */
	public String ew_dividerColor="#ffffff";
	
	/**
	 * The color of the banner in the End Wire. 
	 */
	public String ew_bannerColor="#ffffff";
	
	/**
	 * The color of the text in the End Wire. 
	 */
	public String ew_txtColor="#ffffff";
	
	/**
	 * The color of the backcolor in the Audio header bar. 
	 */
	public String ss_backgroundColor="#ffffff";
	
	/**
	 * The color of the text on the Audio header bar. 
	 */
	public String ss_txtColor="#ffffff";
	
	/**
	 * The color of the background on the home screen
	 */
	
	public String summaryBackgroundColor="#ededed";
	
	/**
	 * The color of the text on the section headers
	 */
	public String summarySectionTextColor="#000000";
	
	/**
	 * The color of the header bar
	 */
	
	public String summaryHeaderBarColor="#ffffff";
	/**
	 * The color of the icons on the header bar color 
	 */
	public String summaryHeaderBarIconColor="#141414";
	/**
	 * The amount of edge padding for the summary view 
	 */
	public int summaryEdgePadding=0;
	/**
	 * The amount of padding between items 
	 */
	public int summaryItemPadding=2;
	/**
	 * The number of items sitting in a section
	 */
	public int summaryItemsPerSection=3;
	/**
	 * the height of the row
	 */
	public double summaryRowHeight=1.0;
	/**
	 * The title color of the summary 
	 */
	public String summaryItemTitleColor="#ffffff";
	/**
	 * The date color of the summary 
	 */
	public String summaryItemDateColor="#ffffff";
	/**
	 * The icon color of the summary 
	 */
	public String summaryItemIconColor="#ffffff";
	/**
	 * The gradient color of the summary 
	 */
	public String summaryItemGradientColor="#000000";
	/**
	 * the text format type
	 */
	public String summaryTextFormat="TITLECASE";
	

	/**
	 * The amount of edge padding for the media view 
	 */
	public int mv_edgePadding=0;
	/**
	 * The amount of padding between items 
	 */
	public int mv_itemPadding=2;
	/**
	 * the height of the row
	 */
	public double mv_rowHeight=1.0;
	/**
	 * The color of the text on the section headers
	 */
	public String mv_sectionTextColor="#000000";
	/**
	 * The color of the icons on the header bar color 
	 */
	public String mv_headerBarIconColor="#141414";
	/**
	 * The icon color of the media view 
	 */
	public String mv_iconColor="#ffffff";
	/**
	 * The gradient color of the media view 
	 */
	public String mv_gradientColor="#000000";
	/**
	 * the text format type
	 */
	public String mv_textFormat="TITLECASE";
	
	/** The color of the background. */
	public String av_backColor = "#ffffff";
 
	/** The color of the article author. */
	public String av_authorColor = "#ffffff";
	//show break,update, topstory gradient color
	
	public String av_gradientColor="#000000";
	/**
	 * Section labels are shown unless this is turned off.
	 */
	public boolean av_showSectionLabel=true;
	
	/** The color of the title background. */
	public String av_titleBackgroundColor="#000000";
	/**
	 * Paired with av_titleBackgroundColor; on a 0 to 1 scale 0.4 is 40 percent opaque over the
	 * default black.
	 */
	public double av_titleBackgroundColorOpacity=0.4;
	
	/**
	 * Takes no arguments; every field keeps its declared default until assigned.
	 */
	public DesignProfile(){

	}
}
