/*
 * Loads an app's design profile from a REST endpoint built from its PIN, parses it into a
 * DesignProfile kept in the shared AppDetails.designProfiles list, and copies the values into the
 * PreviewApp singleton. loadParentApp and loadChildApp build the URL with getAppUrl and call
 * loadDesignProfile. That method either runs an HttpGetter on the AsyncTask thread pool or, when
 * offline, parses JSON cached by CacheController. createDesignProfileFromJSON then either hands a
 * parent app to ParentAppController or fills the home screen, menu, article and side panel
 * settings. For other apps, updateToDesignProfile and setCurrentProfile then set the hub and start
 * HubCategoriesLoader, whose result opens a view chosen by the home-screen style. The static
 * fields template_json, template_mapping_file_json and lastProfileAppended are shared by every
 * load, so a load started before another finishes sees and changes the other's values.
 */
package com.evrelio.pearson.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.DesignProfile;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.hubs.HubsCategoryInterface;
import com.evrelio.pearson.fragments.HubsCategoriesViewFragment;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.evrelio.pearson.helpers.HttpGetter;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.TemplatedView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static, and the load flow keeps its state in the static fields below and in the
 * global fields of AppDetails, so instances of this class carry none of it.
 */
public class PreviewAppController {
	public FirebaseAnalytics mFirebaseAnalytics;
	private static final String TAG = PreviewAppController.class.getSimpleName();
	/**
	 * Style JSON text for a template home screen. It is set either by the four-argument
	 * loadParentApp or from a profile's "style" key, and it is reset to null once a template has
	 * been built from it.
	 */
	private static String template_json;
	/**
	 * Mapping JSON text that pairs with template_json. It becomes "{}" when a profile has "style"
	 * but no "mapping", and unlike template_json it is not cleared after use.
	 */
	private static String template_mapping_file_json;
	/**
	 * True when the latest createDesignProfileFromJSON call appended a new profile rather than
	 * refreshing an existing one. removeUnusedDesignProfile reads it to decide whether the last
	 * list entry may be dropped, and then clears it.
	 */
	private static boolean lastProfileAppended = false;
	/**
	 * Returns null for a null or empty PIN; otherwise builds endpoint + path + PIN + optional
	 * "/tablet" + "?apiKey=". Example: with useNewApi true, a CHILD app and PIN "1234" on a large
	 * tablet, the URL is appsEndpoint() + "rest/app/v3/id/1234/tablet?apiKey=" + apiKey(). With
	 * the old API and no preview mode, an UNKNOWN-mode PIN "1234" gives
	 * "rest/app/v2/previewCode/1234?apiKey=...".
	 */
	public static String getAppUrl(String pin, AppDetails.AppMode appType, boolean skipTabletSuffix) {
		String url = null;
		if (pin != null && pin.length() > 0) {

			// Version segment of the path: "v2/" by default, "v3/" when the new API is enabled.
			String p2 = "v2/";
			if (AppDetails.useNewApi) p2 = "v3/";
			// The new API and preview mode always look an app up by id. Only the parent mode
			// switches to the masterAppMapping path.
			if (AppDetails.useNewApi == true || AppDetails.isAppPreview()) {
				if (appType == AppDetails.AppMode.APP_MODE_PARENT) {
					url = AppDetails.appsEndpoint() + "rest/app/masterAppMapping/id/";
				} else {
					url = AppDetails.appsEndpoint() + "rest/app/" + p2 + "id/";
				}
			} else {
				// Without the new API or preview mode, a parent is looked up by preview code on
				// masterAppMapping and a child by id. Any other mode, including the
				// APP_MODE_UNKNOWN that loadParentApp passes, is looked up by preview code.
				if (appType == AppDetails.AppMode.APP_MODE_PARENT) {
					url = AppDetails.appsEndpoint() + "rest/app/masterAppMapping/previewCode/";
				} else if (appType == AppDetails.AppMode.APP_MODE_CHILD) {
					url = AppDetails.appsEndpoint() + "rest/app/" + p2 + "id/";
				} else {
					url = AppDetails.appsEndpoint() + "rest/app/" + p2 + "previewCode/";
				}
			}
			url += pin;

			String tabletFormat = "";
			// The "/tablet" suffix is added only with the new API on a tablet that is not flagged
			// as 7-inch. Passing skipTabletSuffix true suppresses it in every case.
			if (!skipTabletSuffix) {
				if (AppDetails.useNewApi && AppDetails.isTablet && !AppDetails.is7inchTablet) {
					tabletFormat = "/tablet";
				}
			}

			url += tabletFormat;

			// apiKey is always the first query parameter. This is why loadDesignProfile sees a "?"
			// in the URL and appends its timestamp with "&".
			url += "?apiKey=" + AppDetails.apiKey();

			Log.i(TAG, "App Request Url: " + url);
		} else {
			Log.w(TAG, "App Request Url is null");
		}
		return url;
	}

	/**
	 * Stores the given template strings in the statics before loading. A profile that arrives
	 * without a "style" key then still gets this template, either through the parent branch or
	 * through the activeStyle precedence in the non-parent branch.
	 */
	public static boolean loadParentApp(String pin, boolean reload, String _template_json, String _template_mapping_json) {
		template_json = _template_json;
		template_mapping_file_json = _template_mapping_json;
		AppDetails.pin = pin;
		return loadParentApp(pin, reload);

	}
	/**
	 * Requests the app with APP_MODE_UNKNOWN rather than the parent mode, so the URL does not use
	 * masterAppMapping. Whether the app is a parent is decided later from the response's
	 * "isMasterApp" flag. The result is loadDesignProfile's: true when a request was dispatched or
	 * a cached profile was parsed.
	 */
	public static boolean loadParentApp(String pin, boolean reload) {
		Log.d(TAG, "loadParentApp");
		String url = getAppUrl(pin, AppDetails.AppMode.APP_MODE_UNKNOWN, false);
		AppDetails.pin = pin;

		// The loading screen goes up before the request. It comes down on the failure and expiry
		// paths, on the retry dialog's No button, or when HubCategoriesLoader finishes.
		AppDetails.baseActivity.showLoadingScreen(false);
		//create threaded HTTPGetter to retrieve parent design profile
		return loadDesignProfile(AppDetails.AppMode.APP_MODE_UNKNOWN, pin, url, reload);
	}

	/**
	 * Child loads never force a reload, so when the device is offline they fall back to the cached
	 * profile JSON for this PIN and URL.
	 */
	public static boolean loadChildApp(String pin) {
		Log.d(TAG, "loadChildApp");

		String url = getAppUrl(pin, AppDetails.AppMode.APP_MODE_CHILD, false);
		AppDetails.pin = pin;

		AppDetails.baseActivity.showLoadingScreen(false);
		//create threaded HTTPGetter to retrieve child design profile
		return loadDesignProfile(AppDetails.AppMode.APP_MODE_CHILD, pin, url, false);
	}

	/**
	 * Returns true when an HTTP request was dispatched (its outcome arrives later in
	 * onPostExecute) or when a cached profile was parsed right away while offline. It returns
	 * false for an empty URL, a malformed URL, or an offline load with reload set or no cache. The
	 * retry dialog treats false as "nothing started" and pushes a null result through
	 * createDesignProfileFromJSON itself.
	 */
	private static boolean loadDesignProfile(final AppDetails.AppMode appType, final String pin, final String url, final boolean reload) {
		Log.d(TAG, "loadDesignProfile: " + url);
		boolean didValid = false;
		if (url != null && url.length() > 0) {

			if (Utils.isNetworkAvailable(AppDetails.appContext)) {

				URL url2 = null;
				try {

					// Only the request URL gets the timestamp. The bare url is kept as the cache
					// key and as the profile's origURL, so later loads of the same app still
					// match.
					String u = url;
					// Example: "…/id/1234?apiKey=K" becomes "…/id/1234?apiKey=K&ts=123456". A URL
					// without a query string would get "?ts=123456" instead. The value changes on
					// every call, so each request URL is unique.
					String tsFormat = "?ts=";
					if(u.contains("?")){
						tsFormat = "&ts=";
					}
					u += tsFormat + System.currentTimeMillis();
					url2 = new URL(u);
					Log.d(TAG, "loadDesignProfile opening: " + u);
				} catch (MalformedURLException e) {
					// A malformed URL returns false without starting a request or reading the
					// cache.
					Log.e(TAG, "Error creating URL: " + e);
					return false;
				}

				// onPostExecute of this AsyncTask-based getter runs on the main thread. That makes
				// it the point where Toasts, dialogs and fragment changes in
				// createDesignProfileFromJSON can run.
				HttpGetter httpGetter = new HttpGetter(url2, "DesignProfileJsonHttpGetter") {
					@Override
					protected void onPostExecute(final String result) {
						boolean didAsync = false;
						boolean isValidJson = false;
						//our first check is to see if payload will parse into JSON object.
						if (result != null && result.length() > 0) {
							isValidJson = true;
						}
						if (isValidJson) {
							try {
								new JSONObject(result);
							} catch (JSONException e) {
								// not valid
								isValidJson = false;
							} catch (NullPointerException e){
								isValidJson = false;
							}
						}
						//if yes, send it off to the parsers
						if (isValidJson){
							//save json for later downsteam use
							CacheController.updateJson(pin, url, result);
							createDesignProfileFromJSON(appType, pin, url, reload, result);
							didAsync = true;
						} else {
							//we have invalid content and we are not forcing reloading
							//let's attempt to load previously saved content
							if (!reload) {
								didAsync = loadCachedDesignProfile(appType, pin, url);
							}
							//nothing is found
							if (!didAsync) {
								// A null result makes createDesignProfileFromJSON work on an empty
								// JSON object, so the user gets the failure handling instead of a
								// silent stop.
								createDesignProfileFromJSON(appType, pin, url, reload, null);
							}
						}

					}
				};
				// The thread-pool executor lets this request run alongside other AsyncTasks
				// instead of queueing behind them on the default serial executor.
				httpGetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url2);
				// Means "request dispatched", not "request succeeded". Success or failure is
				// reported only through onPostExecute.
				didValid = true;
			} else {
				// Offline with reload set returns false and leaves the cache unread, so the caller
				// decides what to show.
				if(reload){
					didValid = false;
				} else {
					Log.d(TAG, "trying to load app from presaved json");
					didValid = PreviewAppController.loadCachedDesignProfile(appType, pin, url);
				}
			}
		} else {
			Log.w(TAG, "Cannot load app for empty url");
		}
		return didValid;
	}

	/**
	 * Parses the cached JSON synchronously and always with reload false. It returns false when
	 * nothing is cached for this PIN and URL, leaving the failure handling to the caller.
	 */
	private static boolean loadCachedDesignProfile(AppDetails.AppMode appType, String pin, String url) {

		//look for previously saved json
		String s = CacheController.getJson(pin, url);
		if (s != null && s.length() > 0) {
			PreviewAppController.createDesignProfileFromJSON(appType, pin, url, false, s);
			return true;
		}
		return false;

	}

	/**
	 * Runs on AsyncTask's default executor. The retry button of the category error dialog comes
	 * back here, and each call builds a new loader, because an AsyncTask instance can execute only
	 * once.
	 */
	private static void loadCategories(String pin, String hubId) {
		Log.d(TAG, "loadCategories");

		HubCategoriesLoader loader = new PreviewAppController.HubCategoriesLoader(pin, hubId);
		loader.execute();
	}

	/**
	 * Finds the profile whose origURL matches (a refresh) or appends a new one, then fills it from
	 * result. A parent app goes to ParentAppController; other apps go to updateToDesignProfile.
	 * Failures end in a Toast and a return to the form, or in the retry dialog. A null or
	 * unparseable result leaves an empty JSON object to test.
	 */
	private static void createDesignProfileFromJSON(AppDetails.AppMode appType, String pin, String origURL, boolean reload, String result) {
		Log.d(TAG, "createDesignProfileFromJSON");
		// The default index is the list size, which is the append position when no existing
		// profile matches.
		int profileId = AppDetails.designProfiles.size();
		Log.d(TAG, "JSONURLCHECK: " + origURL + " APPTYPE: " + appType);

		String appName = "";

		boolean profileExists = false;
		// Matching on origURL makes a reload overwrite the existing entry. Every field below is
		// set only when its key is present, so fields missing from a fresh response keep the
		// values from the earlier load.
		for (int i = 0, size = AppDetails.designProfiles.size(); i < size; i++) {
			if (AppDetails.designProfiles.get(i).origURL.contentEquals(origURL)) {
				Log.d(TAG, "THIS IS A REFRESH");
				profileId = i;
				profileExists = true;
				break;
			}
		}
		// Recorded so that a later failure removes only a profile appended by this call, never one
		// that was being refreshed.
		lastProfileAppended = !profileExists;
		if (!profileExists) {
			AppDetails.designProfiles.add(profileId, new DesignProfile());
			AppDetails.designProfiles.get(profileId).pin = pin;
		}

		//fill info from json
		DesignProfile newProfile = AppDetails.designProfiles.get(profileId);

		// Starts empty, so that a null or malformed result still reaches the request check below
		// rather than ending the method with an exception.
		JSONObject parent = new JSONObject();
		try {
			parent = new JSONObject(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On a failed request the server's "data" string is shown as a Toast, any newly appended
		// profile is dropped, and the app form returns. When "data" is missing or not a string,
		// for example on the empty object from a null result, getString throws and the retry
		// dialog is offered instead.
		if (!Utils.isRequestSucceeded(parent)) {
			try {
				String errorMessage = parent.getString("data");
				Toast toast = Toast.makeText(AppDetails.appContext,
					errorMessage, Toast.LENGTH_LONG);
				toast.show();
				removeUnusedDesignProfile();
				AppDetails.baseActivity.hideLoadingScreen(true);
				AppDetails.baseActivity.showAppFormFragment(false); }
			catch (Exception e) {
				showRetryDialog(appType, pin, origURL, reload);
			}
			return;

		} else {
			try {
				// A successful payload keeps every setting under "data". If that key is missing or
				// not an object, the JSONException handler at the end shows the retry dialog.
				JSONObject designProfileJson = parent.getJSONObject("data");
				// origURL is written before any other field, so a later load of the same URL finds
				// this entry even if parsing stops partway.
				newProfile.origURL = origURL;

				if (designProfileJson.has("appId")) {
					newProfile.app_id = designProfileJson.getString("appId");
					Log.v("JSON", "PVW APP ID: " + newProfile.app_id);
				}
				if (designProfileJson.has("appName")) {
					newProfile.p_appName = designProfileJson.getString("appName");
					appName = designProfileJson.getString("appName");
					Log.v("JSON", "APP NAME: " + newProfile.p_appName);
				}
				if (designProfileJson.has("appHubId")) {
					newProfile.p_appHubId = designProfileJson.getString("appHubId");
					Log.v("JSON", "APP ID: " + newProfile.p_appHubId);
				}
				if (designProfileJson.has("hubAppKey")) {
					newProfile.p_hubAppKey = designProfileJson.getString("hubAppKey");
					Log.v("JSON", "hubAppKey: " + newProfile.p_hubAppKey);
				}
				if (designProfileJson.has("analyticsIdAndroid")) {
					newProfile.analyticsID = designProfileJson.getString("analyticsIdAndroid");
					Log.v("JSON", "analyticsID: " + newProfile.analyticsID);
				}
				if (designProfileJson.has("previewEndDate")) {
					newProfile.p_endDate = designProfileJson.getString("previewEndDate");
					Log.v("JSON", "previewEndDate: " + newProfile.p_endDate);
				}
				if (designProfileJson.has("previewDaysRemaining")) {
					newProfile.p_daysRemaining = designProfileJson.getInt("previewDaysRemaining");
					Log.v("JSON", "previewDaysRemaining: " + newProfile.p_daysRemaining);
				}
				if (designProfileJson.has("previewHoursRemaining")) {
					newProfile.p_hoursRemaining = designProfileJson.getInt("previewHoursRemaining");
					Log.v("JSON", "previewHoursRemaining: " + newProfile.p_hoursRemaining);
				}
				if (designProfileJson.has("previewMinutesRemaining")) {
					newProfile.p_minutesRemaining = designProfileJson.getInt("previewMinutesRemaining");
					Log.v("JSON", "previewMinutesRemaining: " + newProfile.p_minutesRemaining);
				}
				if (designProfileJson.has("dateAdded")) {
					newProfile.p_added = designProfileJson.getString("dateAdded");
					Log.v("JSON", "dateAdded: " + newProfile.p_added);
				}
				if (designProfileJson.has("dateUpdated")) {
					newProfile.p_updated = designProfileJson.getString("dateUpdated");
					Log.v("JSON", "dateUpdated: " + newProfile.p_updated);
				}


				//check date
				boolean isTrialOk = PreviewAppController.trialTimeCheck(newProfile.p_endDate);
				// Only an expired trial of a non-child app in preview mode is refused. Example: a
				// preview app loaded in UNKNOWN mode with an end date in the past gives isTrialOk
				// false, so all three tests fail and the expiry branch runs. A child app, or any
				// app outside preview mode, proceeds whatever its date.
				if ((appType == AppDetails.AppMode.APP_MODE_CHILD || isTrialOk == true) || !AppDetails.isAppPreview()) {
					boolean isParentApp = false;


					// Without an "isMasterApp" key, isParentApp stays false and the app mode in
					// AppDetails is left as it was.
					if (designProfileJson.has("isMasterApp")) {

						isParentApp = designProfileJson.getBoolean("isMasterApp");
						if (appType != AppDetails.AppMode.APP_MODE_CHILD) {
							// The PIN is cached for parent and standard loads but not for child
							// loads.
							CacheController.cachePin(pin);
						}

						// A non-parent loaded as a child becomes a child app; any other non-parent
						// becomes standard. This mode is what isStandardApp tests further down.
						if (designProfileJson.getBoolean("isMasterApp") == true) {
							AppDetails.setAppIsParent();
						} else {
							if (appType == AppDetails.AppMode.APP_MODE_CHILD) {
								AppDetails.setAppIsChild();
							} else {
								AppDetails.setAppIsStandard();
							}
						}
					}

					// The parent path registers the app and then launches the parent view through
					// ParentAppController. It never calls updateToDesignProfile, so the PreviewApp
					// singleton and the hub categories are not updated for a parent.
					if (isParentApp == true) {

						LoadingController.addToLoadedAppList(appName, pin, newProfile.app_id);

						AppDetails.addToParentAppIDList(pin);

						AppDetails.currentNotificationID = newProfile.app_id;
						// storeNotificationLists is a one-shot flag. When it is true, the
						// notification lists survive this one load and the flag is reset;
						// otherwise both lists are emptied.
						if (AppDetails.storeNotificationLists == false) {
							AppDetails.appsAllowingNotifications.clear();
							AppDetails.appsReadyForNotifications.clear();
						} else {
							AppDetails.storeNotificationLists = false;
						}

						Log.d(TAG, "RECREATING parentAppController");
						// A new controller is built on every parent load, so template and list
						// state from an earlier parent is dropped.
						AppDetails.parentAppController = new ParentAppController();
						if (designProfileJson.has("style")) {

							// template_json and template_mapping_file_json are static. A profile
							// without "style" keeps what the loadParentApp overload left here; each
							// load clears the template once it has taken it.
							template_json = designProfileJson.getJSONObject("style").toString();
							if (designProfileJson.has("mapping")) {
								template_mapping_file_json = designProfileJson.getJSONObject("mapping").toString();
							} else {
								template_mapping_file_json = "{}";
							}
						}
						// The template is applied only when a style string exists, from this
						// profile or from the four-argument loadParentApp. template_json is then
						// cleared whether or not it was used, while the mapping string stays.
						if (template_json != null && template_json.length() > 0) {
							AppDetails.parentAppController.template = new JSONObject(template_json);
							AppDetails.parentAppController.template_mapping_file = new JSONObject(template_mapping_file_json);
						}
						template_json = null;
						ParentAppController.requestListAndLaunchParentView(pin, reload);
					} else {
						// Non-parent path. Settings come from "homeScreen" when present; when it
						// is absent, a "style" key turns the home screen into a template.
						JSONObject homeScreenJson = new JSONObject();
						if (designProfileJson.has("homeScreen")) {
							homeScreenJson = designProfileJson.getJSONObject("homeScreen");
						} else {
							if (designProfileJson.has("style")) {
								template_json = designProfileJson.getJSONObject("style").toString();
								// With no homeScreen object there is no activeStyle to read, so
								// the style is set to "template" directly here.
								newProfile.hs_style = "template";
								if (designProfileJson.has("mapping")) {
									template_mapping_file_json = designProfileJson.getJSONObject("mapping").toString();
								} else {
									template_mapping_file_json = "{}";
								}
							}
						}

						// A template, whether just read or left by the loadParentApp overload,
						// takes precedence over the server's activeStyle.
						if (homeScreenJson.has("activeStyle")) {
							if (template_json != null && template_json.length() > 0) {
								newProfile.hs_style = "template";
							} else {
								newProfile.hs_style = homeScreenJson.getString("activeStyle");
							}
							Log.v("JSON", "HOMESCREEN STYLE: " + newProfile.hs_style);
						}

						// When neither activeStyle nor a template supplied a style, hs_style keeps
						// the value the profile already held. The chain below then takes the
						// matching branch, or none of them.
						if (newProfile.hs_style.equalsIgnoreCase("standard") == true) {

							// getJSONObject throws when a "standard" home screen lacks its
							// "standard" object, which sends the load to the retry dialog through
							// the JSONException handler.
							JSONObject stanJson = homeScreenJson.getJSONObject("standard");

							// isNull is true both for a missing key and for a JSON null, so either
							// case skips the image block.
							if (!stanJson.isNull("backgroundImageLandscape")) {
								JSONObject hsbk_json = stanJson.getJSONObject("backgroundImageLandscape");
								if (hsbk_json.has("originalFileName")) {
									newProfile.hs_ls_origFileName = hsbk_json.getString("originalFileName");
									Log.v("JSON", "HSBK originalFileName: " + newProfile.hs_ls_origFileName);
								}
								if (hsbk_json.has("dateAdded")) {
									newProfile.hs_ls_imgDateAdded = hsbk_json.getString("dateAdded");
									Log.v("JSON", "HSBK dateAdded: " + newProfile.hs_ls_imgDateAdded);
								}
								if (hsbk_json.has("dateUpdated")) {
									newProfile.hs_ls_imgDateUpdated = hsbk_json.getString("dateUpdated");
									Log.v("JSON", "HSBK dateUpdated: " + newProfile.hs_ls_imgDateUpdated);
								}
								if (hsbk_json.has("imageURL")) {
									// The landscape image is bounded by width, the portrait one by
									// height. Example: a dateUpdated of "7" gives "&w=1024&t=7"
									// for the full image and "&w=100&t=7" for the small one. The t
									// value changes when the image is updated, which changes the
									// URL.
									String boundsString = "&w=1024&t=" + newProfile.hs_ls_imgDateUpdated;
									newProfile.hs_ls_imgURL = Utils.getImageScalingUrl(hsbk_json.getString("imageURL"), boundsString);
									Log.v("JSON", "HSLS imageURL: " + newProfile.hs_ls_imgURL);
									boundsString = "&w=100&t=" + newProfile.hs_ls_imgDateUpdated;
									// The small image is stored from the landscape source here.
									// When a portrait image is also present, its block below
									// writes hs_scaledPt_img again, so the portrait value wins.
									newProfile.hs_scaledPt_img = Utils.getImageScalingUrl(hsbk_json.getString("imageURL"), boundsString);
								}
							}
							if (!stanJson.isNull("backgroundImagePortrait")) {
								JSONObject hsbk_json = stanJson.getJSONObject("backgroundImagePortrait");
								if (hsbk_json.has("originalFileName")) {
									newProfile.hs_pt_origFileName = hsbk_json.getString("originalFileName");
									Log.v("JSON", "HSBK originalFileName: " + newProfile.hs_pt_origFileName);
								}
								if (hsbk_json.has("dateAdded")) {
									newProfile.hs_pt_imgDateAdded = hsbk_json.getString("dateAdded");
									Log.v("JSON", "HSBK dateAdded: " + newProfile.hs_pt_imgDateAdded);
								}
								if (hsbk_json.has("dateUpdated")) {
									newProfile.hs_pt_imgDateUpdated = hsbk_json.getString("dateUpdated");
									Log.v("JSON", "HSBK dateUpdated: " + newProfile.hs_pt_imgDateUpdated);
								}
								if (hsbk_json.has("imageURL")) {
									String boundsString = "&h=1024&t=" + newProfile.hs_pt_imgDateUpdated;
									newProfile.hs_pt_imgURL = Utils.getImageScalingUrl(hsbk_json.getString("imageURL"), boundsString);
									Log.v("JSON", "HSPT imageURL: " + newProfile.hs_pt_imgURL);
									boundsString = "&h=100&t=" + newProfile.hs_pt_imgDateUpdated;
									newProfile.hs_scaledPt_img = Utils.getImageScalingUrl(hsbk_json.getString("imageURL"), boundsString);
								}
							}
						// Separate button layouts for phones, tablets in portrait and tablets in
						// landscape. Each is kept only when its key is present.
						if (stanJson.has("mobileButtonLayout")) {
							newProfile.hs_mBtnLayout = stanJson.getString("mobileButtonLayout");
							Log.v("JSON", "mobileButtonLayout: " + newProfile.hs_mBtnLayout);
						}
						if (stanJson.has("tabletPortraitButtonLayout")) {
							newProfile.hs_tpBtnLayout = stanJson.getString("tabletPortraitButtonLayout");
							Log.v("JSON", "tabletPortraitButtonLayout: " + newProfile.hs_tpBtnLayout);
						}
						if (stanJson.has("tabletLandscapeButtonLayout")) {
							newProfile.hs_tlBtnLayout = stanJson.getString("tabletLandscapeButtonLayout");
							Log.v("JSON", "tabletLandscapeButtonLayout: " + newProfile.hs_tlBtnLayout);
						}
								if (stanJson.has("buttonPadding")) {
									newProfile.hs_btnPadding = stanJson.getInt("buttonPadding");
									Log.v("JSON", "buttonPadding: " + newProfile.hs_btnPadding);
								}
								if (stanJson.has("buttonShadow")) {
									newProfile.hs_btnShadow = stanJson.getBoolean("buttonShadow");
									Log.v("JSON", "buttonShadow: " + newProfile.hs_btnShadow);
								}
								if (stanJson.has("buttonAlignment")) {
									newProfile.hs_btnAlign = stanJson.getString("buttonAlignment");
									Log.v("JSON", "buttonAlignment: " + newProfile.hs_btnAlign);
								}
								if (stanJson.has("backgroundColor")) {
									newProfile.hs_bkgdColor = stanJson.getString("backgroundColor");
									Log.v("JSON", "backgroundColor: " + newProfile.hs_bkgdColor);
								}
								if (stanJson.has("textColor")) {
									newProfile.hs_txtColor = stanJson.getString("textColor");
									Log.v("JSON", "textColor: " + newProfile.hs_txtColor);
								}
								if (stanJson.has("menuIconColor")) {
									newProfile.hs_headerBarIconColor = stanJson.getString("menuIconColor");
									Log.v("JSON", "menuIconColor: " + newProfile.hs_headerBarIconColor);
								}
							} else if (newProfile.hs_style.equalsIgnoreCase("summary")) {
							JSONObject summaryJson = homeScreenJson.getJSONObject("summary");
							if (summaryJson.has("titleStyle")) {
								newProfile.summaryTitleStyle = summaryJson.getString("titleStyle");
							}
							if (summaryJson.has("titleText")) {
								newProfile.summaryTitleText = summaryJson.getString("titleText");
							}
							// A JSON null's toString() is "null", so this string test stops
							// getJSONObject from throwing on an explicit null titleImage.
							if (summaryJson.has("titleImage") && !summaryJson.get("titleImage").toString().equalsIgnoreCase("null")) {
								JSONObject summaryTitleImageJson = summaryJson.getJSONObject("titleImage");
								// The image's width and height are read only when they are present
								// and not JSON null. Otherwise the profile keeps its existing
								// sizes.
								if (summaryTitleImageJson != null) {
									newProfile.summaryTitleImage = summaryTitleImageJson.getString("imageURL");
									if (summaryTitleImageJson.has("width") && !summaryTitleImageJson.isNull("width")) {
										newProfile.summaryTitleImageWidth = summaryTitleImageJson.getInt("width");
									}
									if (summaryTitleImageJson.has("height") && !summaryTitleImageJson.isNull("height")) {
										newProfile.summaryTitleImageHeight = summaryTitleImageJson.getInt("height");
									}
								}
							}
							Log.d(TAG, "titleStyle params: " + newProfile.summaryTitleStyle + " " + newProfile.summaryTitleText + " " + newProfile.summaryTitleImage);

							if (summaryJson.has("backgroundColor")) {
								newProfile.summaryBackgroundColor = summaryJson.getString("backgroundColor");
							}
							if (summaryJson.has("sectionTextColor")) {
								newProfile.summarySectionTextColor = summaryJson.getString("sectionTextColor");
							}
							if (summaryJson.has("headerBarColor")) {
								newProfile.summaryHeaderBarColor = summaryJson.getString("headerBarColor");
							}
							if (summaryJson.has("headerBarIconColor")) {
								newProfile.summaryHeaderBarIconColor = summaryJson.getString("headerBarIconColor");
							}
							if (summaryJson.has("edgePadding")) {
								newProfile.summaryEdgePadding = summaryJson.getInt("edgePadding");
							}
							if (summaryJson.has("itemPadding")) {
								newProfile.summaryItemPadding = summaryJson.getInt("itemPadding");
							}
							if (summaryJson.has("itemsPerSection")) {
								newProfile.summaryItemsPerSection = summaryJson.getInt("itemsPerSection");
							}
							if (summaryJson.has("rowHeight")) {
								newProfile.summaryRowHeight = summaryJson.getDouble("rowHeight");
							}

							// The same "null"-string guard as for titleImage. Without it, an
							// explicit null itemStyle would throw and send the load to the retry
							// dialog.
							if (summaryJson.has("itemStyle") && summaryJson.get("itemStyle") != null && !summaryJson.get("itemStyle").toString().equalsIgnoreCase("null")) {
								JSONObject item_json = summaryJson.getJSONObject("itemStyle");
								if (item_json.has("titleColor")) {
									newProfile.summaryItemTitleColor = item_json.getString("titleColor");
								}
								if (item_json.has("dateColor")) {
									newProfile.summaryItemDateColor = item_json.getString("dateColor");
								}
								if (item_json.has("iconColor")) {
									newProfile.summaryItemIconColor = item_json.getString("iconColor");
								}
								if (item_json.has("gradientColor")) {
									newProfile.summaryItemGradientColor = item_json.getString("gradientColor");
								}
								if (item_json.has("textFormat")) {
									newProfile.summaryTextFormat = item_json.getString("textFormat");
								}
							}
						} else if (newProfile.hs_style.equalsIgnoreCase("none") == true) {

						} else if (newProfile.hs_style.equalsIgnoreCase("template") == true) {
								// Builds the template from the statics and then clears
								// template_json, so the next load starts without it. The mapping
								// string is not cleared.
								newProfile.hs_template = new JSONObject(template_json);
								newProfile.hs_template_mapping_file = new JSONObject(template_mapping_file_json);
								template_json = null;
								// The template is parsed here, during profile loading, before the
								// home screen fragment is loaded in openHubsCategoriesView.
								TemplatedView.parseTemplateJson(newProfile.hs_template, newProfile.hs_template_mapping_file, AppDetails.baseActivity, false, 0);
						}

						//because the landscape and portrait background photo are separate url/image objects
						//we need to do some house keeping to ensure that if only one of the two is set
						//both are tied
						if (!newProfile.hs_pt_imgLCL.contentEquals("") && newProfile.hs_ls_imgLCL.contentEquals("")) {
							newProfile.hs_ls_imgLCL = newProfile.hs_pt_imgLCL;
						}
						if (newProfile.hs_pt_imgLCL.contentEquals("") && !newProfile.hs_ls_imgLCL.contentEquals("")) {
							newProfile.hs_pt_imgLCL = newProfile.hs_ls_imgLCL;
						}
						if (newProfile.hs_pt_imgLCL.contentEquals("") && newProfile.hs_ls_imgLCL.contentEquals("")) {
							newProfile.hs_ls_imgLCL = "";
							newProfile.hs_pt_imgLCL = "";
						}

						// A missing "menuView" leaves an empty object, so each has() check below
						// is false and the menu fields keep their earlier values.
						JSONObject menuViewJson = new JSONObject();
						if (designProfileJson.has("menuView")) {
							menuViewJson = designProfileJson.getJSONObject("menuView");
						}
						if (menuViewJson.has("backgroundColor")) {
							newProfile.mv_bkgdColor = menuViewJson.getString("backgroundColor");
						}
						if (menuViewJson.has("headerBarColor")) {
							newProfile.mv_headerColor = menuViewJson.getString("headerBarColor");
						}
						if (menuViewJson.has("headerBarIconColor")) {
							newProfile.mv_headerBarIconColor = menuViewJson.getString("headerBarIconColor");
						}
						if (menuViewJson.has("sectionTextColor")) {
							newProfile.mv_sectionTextColor = menuViewJson.getString("sectionTextColor");
						}
						if (menuViewJson.has("borderColor")) {
							newProfile.mv_borderColor = menuViewJson.getString("borderColor");
						}
						// Uses the same "null"-string guard as the summary item style, so an
						// explicit null itemStyle is skipped rather than throwing.
						if (menuViewJson.has("itemStyle") && menuViewJson.get("itemStyle") != null && !menuViewJson.get("itemStyle").toString().equalsIgnoreCase("null")) {
							JSONObject item_json = menuViewJson.getJSONObject("itemStyle");
							if (item_json.has("titleColor")) {
								newProfile.mv_titleColor = item_json.getString("titleColor");
							}
							if (item_json.has("dateColor")) {
								newProfile.mv_dateColor = item_json.getString("dateColor");
							}
							if (item_json.has("iconColor")) {
								newProfile.mv_iconColor = item_json.getString("iconColor");
							}
							if (item_json.has("gradientColor")) {
								newProfile.mv_gradientColor = item_json.getString("gradientColor");
							}
							if (item_json.has("textFormat")) {
								newProfile.mv_textFormat = item_json.getString("textFormat");
							}
						}

						if (menuViewJson.has("dateAdded")) {
							newProfile.mv_dateAdded = menuViewJson.getString("dateAdded");
						}
						if (menuViewJson.has("dateUpdated")) {
							newProfile.mv_dateUpdated = menuViewJson.getString("dateUpdated");
						}


						if (menuViewJson.has("edgePadding")) {
							newProfile.mv_edgePadding = menuViewJson.getInt("edgePadding");
						}
						if (menuViewJson.has("itemPadding")) {
							newProfile.mv_itemPadding = menuViewJson.getInt("itemPadding");
						}
						if (menuViewJson.has("rowHeight")) {
							newProfile.mv_rowHeight = menuViewJson.getDouble("rowHeight");
						}


						// The empty branch means the image fields are read only when
						// "backgroundImage" exists and is not JSON null.
						if (menuViewJson.isNull("backgroundImage")) {
						} else {
							JSONObject mvbk_json = menuViewJson.getJSONObject("backgroundImage");

							if (mvbk_json.has("originalFileName")) {
								newProfile.mv_origFilename = mvbk_json.getString("originalFileName");
								Log.v("JSON", "MV originalFileName: " + newProfile.mv_origFilename);
							}
							if (mvbk_json.has("dateAdded")) {
								newProfile.mv_imgDateAdded = mvbk_json.getString("dateAdded");
								Log.v("JSON", "MV dateAdded: " + newProfile.mv_imgDateAdded);
							}
							if (mvbk_json.has("dateUpdated")) {
								newProfile.mv_imgDateUpdated = mvbk_json.getString("dateUpdated");
								Log.v("JSON", "MV dateUpdated: " + newProfile.mv_imgDateUpdated);
							}
							// The menu image URL is stored as given, without the scaling
							// parameters that the home screen and side panel images get.
							if (mvbk_json.has("imageURL")) {
								newProfile.mv_imgURL = mvbk_json.getString("imageURL");
								Log.v("JSON", "MV imageURL: " + newProfile.mv_imgURL);

							}
						}

						// A missing "articleView" leaves an empty object, so the article settings
						// and both icons keep their earlier values.
						JSONObject articleViewJson = new JSONObject();
						if (designProfileJson.has("articleView")) {
							articleViewJson = designProfileJson.getJSONObject("articleView");
						}
						if (articleViewJson.has("borderColor")) {
							newProfile.av_borderColor = articleViewJson.getString("borderColor");
							Log.v("JSON", "AV borderColor: " + newProfile.av_borderColor);
						}
						if (articleViewJson.has("titleColor")) {
							newProfile.av_titleColor = articleViewJson.getString("titleColor");
							Log.v("JSON", "AV titleColor: " + newProfile.av_titleColor);
						}
						if (articleViewJson.has("authorColor")) {
							newProfile.av_authorColor = articleViewJson.getString("authorColor");
							Log.v("JSON", "AV authorColor: " + newProfile.av_authorColor);
						}
						if (articleViewJson.has("gradientColor")) {
							newProfile.av_gradientColor = articleViewJson.getString("gradientColor");
							Log.v("JSON", "AV gradientColor: " + newProfile.av_gradientColor);
						}
						if (articleViewJson.has("showSectionLabel")) {
							newProfile.av_showSectionLabel = articleViewJson.getBoolean("showSectionLabel");
							Log.v("JSON", "AV showSectionLabel: " + newProfile.av_showSectionLabel);
						}
						if (articleViewJson.has("contentTextColor")) {
							newProfile.av_bodyColor = articleViewJson.getString("contentTextColor");
							Log.v("JSON", "AV bodyColor: " + newProfile.av_bodyColor);
						}
						if (articleViewJson.has("contentBackgroundColor")) {
							newProfile.av_backColor = articleViewJson.getString("contentBackgroundColor");
							Log.v("JSON", "AV backColor: " + newProfile.av_backColor);
						}
						if (articleViewJson.has("titleBackgroundColor")) {
							newProfile.av_titleBackgroundColor = articleViewJson.getString("titleBackgroundColor");
							Log.v("JSON", "AV titleBackColor: " + newProfile.av_titleBackgroundColor);
						}
						if (articleViewJson.has("titleBackgroundColorOpacity")) {
							newProfile.av_titleBackgroundColorOpacity = articleViewJson.getDouble("titleBackgroundColorOpacity");
							Log.v("JSON", "AV titleBackColorOpacity: " + newProfile.av_titleBackgroundColorOpacity);
						}
						if (articleViewJson.has("dateAdded")) {
							newProfile.av_dateAdded = articleViewJson.getString("dateAdded");
							Log.v("JSON", "AV dateAdded: " + newProfile.av_dateAdded);
						}
						if (articleViewJson.has("dateUpdated")) {
							newProfile.av_dateUpdated = articleViewJson.getString("dateUpdated");
							Log.v("JSON", "AV dateUpdated: " + newProfile.av_dateUpdated);
						}
						// The back icon and the read-more icon follow the same rule: skipped when
						// the key is missing or null, and each of their fields is read only when
						// present.
						if (articleViewJson.isNull("backIcon")) {
						} else {
							JSONObject bki_json = articleViewJson.getJSONObject("backIcon");

							if (bki_json.has("originalFileName")) {
								newProfile.avBk_origFilename = bki_json.getString("originalFileName");
								Log.v("JSON", "BKI originalFileName: " + newProfile.avBk_origFilename);
							}
							if (bki_json.has("dateAdded")) {
								newProfile.avBk_dateAdded = bki_json.getString("dateAdded");
								Log.v("JSON", "BKI dateAdded: " + newProfile.avBk_dateAdded);
							}
							if (bki_json.has("dateUpdated")) {
								newProfile.avBk_dateUpdated = bki_json.getString("dateUpdated");
								Log.v("JSON", "BKI dateUpdated: " + newProfile.avBk_dateUpdated);
							}
							if (bki_json.has("imageURL")) {
								newProfile.avBk_imgURL = bki_json.getString("imageURL");
								Log.v("JSON", "BKI imageURL: " + newProfile.avBk_imgURL);

							}
						}
						if (articleViewJson.isNull("readMoreIcon")) {
						} else {
							JSONObject rm_json = articleViewJson.getJSONObject("readMoreIcon");

							if (rm_json.has("originalFileName")) {
								newProfile.av_rmOrigFilename = rm_json.getString("originalFileName");
								Log.v("JSON", "RM originalFileName: " + newProfile.av_rmOrigFilename);
							}
							if (rm_json.has("dateAdded")) {
								newProfile.av_rmDateAdded = rm_json.getString("dateAdded");
								Log.v("JSON", "RM dateAdded: " + newProfile.av_rmDateAdded);
							}
							if (rm_json.has("dateUpdated")) {
								newProfile.av_rmDateUpdated = rm_json.getString("dateUpdated");
								Log.v("JSON", "RM dateUpdated: " + newProfile.av_rmDateUpdated);
							}
							if (rm_json.has("imageURL")) {
								newProfile.av_rmImgURL = rm_json.getString("imageURL");
								Log.v("JSON", "RM imageURL: " + newProfile.av_rmImgURL);

							}
						}

						// A missing "sidePanel" leaves an empty object, so every side panel field,
						// image and icon keeps its earlier value.
						JSONObject sidePanelJson = new JSONObject();
						if (designProfileJson.has("sidePanel")) {
							sidePanelJson = designProfileJson.getJSONObject("sidePanel");
						}
						if (sidePanelJson.has("homeText")) {
							newProfile.sp_homeText = sidePanelJson.getString("homeText");

						}
						if (sidePanelJson.has("homeIconColor")) {
							newProfile.sp_homeIconColor = sidePanelJson.getString("homeIconColor");

						}
						if (sidePanelJson.has("settingIconColor")) {
							newProfile.sp_settingIconColor = sidePanelJson.getString("settingIconColor");

						}
						Log.d("JSON", "SP homeText homeIconColor settingIconColor: " + newProfile.sp_homeText + " " + newProfile.sp_homeIconColor+" "+newProfile.sp_settingIconColor);
						if (sidePanelJson.has("textColor")) {
							newProfile.sp_txtColour = sidePanelJson.getString("textColor");
							Log.v("JSON", "SP textColor: " + newProfile.sp_txtColour);
						}
						if (sidePanelJson.has("backgroundColor")) {
							newProfile.sp_bkgdColour = sidePanelJson.getString("backgroundColor");
							Log.v("JSON", "SP backgroundColor: " + newProfile.sp_bkgdColour);
						}
						if (sidePanelJson.has("lineDividerColor")) {
							newProfile.sp_dividerColour = sidePanelJson.getString("lineDividerColor");
							Log.v("JSON", "SP lineDividerColor: " + newProfile.sp_dividerColour);
						}
						if (sidePanelJson.has("dateAdded")) {
							newProfile.sp_dateAdded = sidePanelJson.getString("dateAdded");
							Log.v("JSON", "SP dateAdded: " + newProfile.sp_dateAdded);
						}
						if (sidePanelJson.has("dateUpdated")) {
							newProfile.sp_dateUpdated = sidePanelJson.getString("dateUpdated");
							Log.v("JSON", "background_color: " + newProfile.sp_dateUpdated);
						}
						if (sidePanelJson.has("backgroundColorOpacity")) {
							newProfile.spBkg_opacity = sidePanelJson.getDouble("backgroundColorOpacity");
							Log.v("JSON", "SP backgroundColorOpacity: " + newProfile.spBkg_opacity);
						}
						if (sidePanelJson.isNull("backgroundImage")) {
						} else {
							JSONObject spbk_json = sidePanelJson.getJSONObject("backgroundImage");

							if (spbk_json.has("originalFileName")) {
								newProfile.spBkg_origFilename = spbk_json.getString("originalFileName");
								Log.v("JSON", "SP originalFileName: " + newProfile.spBkg_origFilename);
							}
							if (spbk_json.has("dateAdded")) {
								newProfile.spBkg_dateAdded = spbk_json.getString("dateAdded");
								Log.v("JSON", "SP dateAdded: " + newProfile.spBkg_dateAdded);
							}
							if (spbk_json.has("dateUpdated")) {
								newProfile.spBkg_dateUpdated = spbk_json.getString("dateUpdated");
								Log.v("JSON", "SP dateUpdated: " + newProfile.spBkg_dateUpdated);
							}
							if (spbk_json.has("imageURL")) {
								// The side panel background is bounded to width 800, with its
								// dateUpdated as the t value. Example: "&w=800&t=7".
								String boundsString = "&w=800&t=" + newProfile.spBkg_dateUpdated;
								newProfile.spBkg_imgURL = Utils.getImageScalingUrl(spbk_json.getString("imageURL"), boundsString);
								Log.v("JSON", "SP imageURL: " + newProfile.spBkg_imgURL);

							}
						}
						if (sidePanelJson.isNull("expandIcon")) {
						} else {
							JSONObject spx_json = sidePanelJson.getJSONObject("expandIcon");

							if (spx_json.has("originalFileName")) {
								newProfile.spX_origFilename = spx_json.getString("originalFileName");
								Log.v("JSON", "X originalFileName: " + newProfile.spX_origFilename);
							}
							if (spx_json.has("dateAdded")) {
								newProfile.spX_dateAdded = spx_json.getString("dateAdded");
								Log.v("JSON", "X dateAdded: " + newProfile.spX_dateAdded);
							}
							if (spx_json.has("dateUpdated")) {
								newProfile.spX_dateUpdated = spx_json.getString("dateUpdated");
								Log.v("JSON", "X dateUpdated: " + newProfile.spX_dateUpdated);
							}
							if (spx_json.has("imageURL")) {
								newProfile.spX_imgURL = spx_json.getString("imageURL");
								Log.v("JSON", "X imageURL: " + newProfile.spX_imgURL);

							}
						}

						if (sidePanelJson.isNull("minimizeIcon")) {
						} else {
							JSONObject spmn_json = sidePanelJson.getJSONObject("minimizeIcon");

							if (spmn_json.has("originalFileName")) {
								newProfile.spMn_origFilename = spmn_json.getString("originalFileName");
								Log.v("JSON", "MN originalFileName: " + newProfile.spMn_origFilename);
							}
							if (spmn_json.has("dateAdded")) {
								newProfile.spMn_dateAdded = spmn_json.getString("dateAdded");
								Log.v("JSON", "MN dateAdded: " + newProfile.spMn_dateAdded);
							}
							if (spmn_json.has("dateUpdated")) {
								newProfile.spMn_dateUpdated = spmn_json.getString("dateUpdated");
								Log.v("JSON", "MN dateUpdated: " + newProfile.spMn_dateUpdated);
							}
							if (spmn_json.has("imageURL")) {
								newProfile.spMn_imgURL = spmn_json.getString("imageURL");
								Log.v("JSON", "MN imageURL: " + newProfile.spMn_imgURL);

							}
						}

						if (sidePanelJson.isNull("homeIcon")) {
						} else {
							JSONObject sph_json = sidePanelJson.getJSONObject("homeIcon");

							if (sph_json.has("originalFileName")) {
								newProfile.spH_origFilename = sph_json.getString("originalFileName");
								Log.v("JSON", "SPH originalFileName: " + newProfile.spH_origFilename);
							}
							if (sph_json.has("dateAdded")) {
								newProfile.spH_dateAdded = sph_json.getString("dateAdded");
								Log.v("JSON", "SPH dateAdded: " + newProfile.spH_dateAdded);
							}
							if (sph_json.has("dateUpdated")) {
								newProfile.spH_dateUpdated = sph_json.getString("dateUpdated");
								Log.v("JSON", "SPH dateUpdated: " + newProfile.spH_dateUpdated);
							}
							if (sph_json.has("imageURL")) {
								newProfile.spH_imgURL = sph_json.getString("imageURL");
								Log.v("JSON", "SPH imageURL: " + newProfile.spH_imgURL);

							}
						}


					// isStandardApp reflects the mode set above. A child app therefore skips both
					// blocks: it keeps the current notification lists and is not added to the
					// standard lists.
					if (AppDetails.isStandardApp() == true) {
						AppDetails.currentNotificationID = newProfile.app_id;

						AppDetails.appsAllowingNotifications.clear();
						AppDetails.appsReadyForNotifications.clear();
					}

					if (AppDetails.isStandardApp() == true) {
						AppDetails.addtoStandardAppList(newProfile.pin);
						AppDetails.addToStandardIDList(AppDetails.currentNotificationID);
						LoadingController.addToLoadedAppList(appName, pin, newProfile.app_id);
					}

						// Copying into PreviewApp happens only on the non-parent path. It then
						// sets the hub and starts the category load.
						updateToDesignProfile(newProfile, pin);
				}
			} else {
				//preview trial has expired
				Toast.makeText(AppDetails.appContext, R.string.app_expired, Toast.LENGTH_LONG).show();
				// An expired trial is handled like a failed request: the new profile is dropped,
				// the loading screen closes and the app form returns.
				removeUnusedDesignProfile();
				AppDetails.baseActivity.hideLoadingScreen(true);
				AppDetails.baseActivity.showAppFormFragment(false);
			}

		} catch (org.json.JSONException e) {
			// Any JSONException while reading fields, such as a missing "standard" or "summary"
			// object or a value of the wrong type, ends here. The half-filled profile stays in the
			// list until the user picks No in the preview dialog.
			Log.e(TAG, "Exception: " + e);
			e.printStackTrace();
			showRetryDialog(appType, pin, origURL, reload); }
		}
	}

	/**
	 * Shows a dialog that cannot be dismissed with the back key. In preview mode it has Retry and
	 * No buttons; otherwise it has only Retry, so retrying is the only way out. Retry calls
	 * loadDesignProfile with reload true, which skips the cache. When that starts nothing, for
	 * example while still offline, a null result is pushed through createDesignProfileFromJSON
	 * with the caller's reload flag, which takes the failure path again.
	 */
	public static void showRetryDialog(final AppDetails.AppMode appType, final String pin, final String origURL, final boolean reload) {
		Log.d(TAG, "showRetryDialog");
		Log.w(TAG, "TODO: needs better error type checking");

		// The network state decides the wording: with a connection the app is reported as not
		// found, without one as a network problem.
		Boolean netChecker = Utils.isNetworkAvailable(AppDetails.baseActivity);

		if (AppDetails.isAppPreview()) {
			// The analytics event is logged only when tracking is on, with the PIN as the item id.
			if (AppDetails.trackingOn) {
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pin);
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app_retry_dialog");
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}
			new AlertDialog.Builder(AppDetails.baseActivity)
				.setCancelable(false)
				.setTitle((netChecker ? "Could not find app" : "No network"))
				.setMessage((netChecker ? R.string.could_not_find_app : R.string.no_internet_for_app))
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {

							// Hiding and then showing the loading screen resets it before the new
							// attempt.
							AppDetails.baseActivity.hideLoadingScreen(true);
							AppDetails.baseActivity.showLoadingScreen(false);
							boolean didAsync = PreviewAppController.loadDesignProfile(appType, pin, origURL, true);
							if (!didAsync) {
								PreviewAppController.createDesignProfileFromJSON(appType, pin, origURL, reload, null);
							}
							dialog.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						removeUnusedDesignProfile();
						AppDetails.baseActivity.hideLoadingScreen(true);
						AppDetails.baseActivity.showAppFormFragment(false);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

		} else {
			// The production dialog has no negative button. Together with setCancelable(false), it
			// stays open until Retry is pressed.
			new AlertDialog.Builder(AppDetails.baseActivity)
				.setCancelable(false)
				.setTitle((netChecker ? "Could not find app" : "No network"))
				.setMessage((netChecker ? R.string.prod_loading_error : R.string.no_internet_for_app))
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							boolean didAsync = PreviewAppController.loadDesignProfile(appType, pin, origURL, true);
							if (!didAsync) {
								PreviewAppController.createDesignProfileFromJSON(appType, pin, origURL, reload, null);
							}
							dialog.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

		}
	}

	/**
	 * Only the last entry is removed, on the assumption that it is the profile
	 * createDesignProfileFromJSON just appended. If the failed load was a refresh of an existing
	 * profile, nothing is removed. On an empty list nothing happens.
	 */
	private static void removeUnusedDesignProfile() {
		if (lastProfileAppended && AppDetails.designProfiles.size() > 0) {
			int lastIndex = AppDetails.designProfiles.size();

			AppDetails.designProfiles.remove(lastIndex - 1);
		}
		// The flag is cleared even when nothing was removed, so a second call cannot drop a
		// profile that belongs to another load.
		lastProfileAppended = false;
	}

	/**
	 * Copies every profile field into the PreviewApp singleton one setter at a time. It enables
	 * preview with this app's id and logs an analytics event when tracking is on. A few values are
	 * also copied into AppDetails for other code to read: the home background colour and the home
	 * background image URLs and paths. Fields that this class never parses, such as the ss_ and
	 * ew_ groups and p_appDescription, are passed on with whatever the profile holds.
	 */
	private static void updateToDesignProfile(DesignProfile p, String pin) {
		Log.d(TAG, "updateToDesignProfile");
		Log.v("GLOBALS", "DESIGN PROFILES ARRAY LENGTH: " + AppDetails.designProfiles.size());

		PreviewApp prApp = PreviewApp.getInstance();
		prApp.enablePreview(true);
		prApp.setPrvId(p.app_id);
		if (AppDetails.trackingOn) {
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pin);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app_preview_loaded");
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}

		prApp.setAppName(p.p_appName);
		Log.v("GLOBALS", "AppName: " + prApp.getAppName());
		prApp.setHubId(p.p_appHubId);
		Log.v("GLOBALS", "HubId: " + prApp.getHubId());
		prApp.setAppDescription(p.p_appDescription);
		Log.v("GLOBALS", "appDescription: " + prApp.getAppDescription());
		prApp.setAppKey(p.p_hubAppKey);
		Log.v("GLOBALS", "AppKey: " + prApp.getAppKey());
		prApp.setDaysLeft(p.p_daysRemaining);
		Log.v("GLOBALS", "DaysLeft: " + prApp.getDaysLeft());
		prApp.setHoursLeft(p.p_hoursRemaining);
		Log.v("GLOBALS", "HoursLeft: " + prApp.getHoursLeft());
		prApp.setMinsLeft(p.p_minutesRemaining);
		Log.v("GLOBALS", "MinsLeft: " + prApp.getMinsLeft());
		prApp.setEndDate(p.p_endDate);
		Log.v("GLOBALS", "EndDate: " + prApp.getEndDate());
		prApp.setDateAdded(p.p_added);
		Log.v("GLOBALS", "DateAdded: " + prApp.getDateAdded());
		prApp.setDateUpdated(p.p_updated);
		Log.v("GLOBALS", "DateUpdated: " + prApp.getDateUpdated());
		prApp.setSSAlignment(p.ss_alignment);
		Log.v("GLOBALS", "SSAlignment: " + prApp.getSSAlignment());
		prApp.setSSTagLine(p.ss_tagLine);
		Log.v("GLOBALS", "SSTagLine: " + prApp.getSSTagLine());
		prApp.setSSTextColor(p.ss_txtColor);
		Log.v("GLOBALS", "SSTextColor: " + prApp.getSSTextColor());
		prApp.setSSBkgdColor(p.ss_backgroundColor);
		Log.v("GLOBALS", "SSBkgdColor: " + prApp.getSSBkgdColor());
		prApp.setSSDateAdded(p.ss_dateAdded);
		Log.v("GLOBALS", "SSDateAdded: " + prApp.getSSDateAdded());
		prApp.setSSDateUpdated(p.ss_dateUpdated);
		Log.v("GLOBALS", "SSDateUpdated: " + prApp.getSSDateUpdated());
		prApp.setSSImgURL(p.ss_imgURL);
		Log.v("GLOBALS", "SSImageURL: " + prApp.getSSImgURL());
		prApp.setSSImgLCL(p.ss_imgLCL);
		Log.v("GLOBALS", "SSImageLCL: " + prApp.getSSImgLCL());

		prApp.setSp_homeText(p.sp_homeText);
		prApp.setSp_homeIconColor(p.sp_homeIconColor);
		prApp.setSp_settingIconColor(p.sp_settingIconColor);

		prApp.setSPTextColor(p.sp_txtColour);
		Log.v("GLOBALS", "SPTextColor: " + prApp.getSPTextColor());
		prApp.setSPBkgdColor(p.sp_bkgdColour);
		Log.v("GLOBALS", "SPBkgdtColor: " + prApp.getSPBkgdColor());
		prApp.setSPDivColor(p.sp_dividerColour);
		Log.v("GLOBALS", "SPDivColor: " + prApp.getSPDivColor());
		prApp.setSPDateAdded(p.sp_dateAdded);
		Log.v("GLOBALS", "SPDateAdded: " + prApp.getSPDateAdded());
		prApp.setSPDateUpdated(p.sp_dateUpdated);
		Log.v("GLOBALS", "SPDateUpdated: " + prApp.getSPDateUpdated());

		prApp.setSPBkgOpacity(p.spBkg_opacity);
		Log.v("GLOBALS", "SPOpacity: " + prApp.getSPBkgOpacity());
		prApp.setSPBkgImageURL(p.spBkg_imgURL);
		Log.v("GLOBALS", "SPBkgImageURL: " + prApp.getSPBkgImageURL());
		prApp.setSPBkgOrigFilename(p.spBkg_origFilename);
		Log.v("GLOBALS", "SPBkgOrigFilename: " + prApp.getSPBkgOrigFilename());
		prApp.setSPBkgDateAdded(p.spBkg_dateAdded);
		Log.v("GLOBALS", "SPBkgDateAdded: " + prApp.getSPBkgDateAdded());
		prApp.setSPBkgDateUpdated(p.spBkg_dateUpdated);
		Log.v("GLOBALS", "SPBkgDateUpdated: " + prApp.getSPBkgDateUpdated());

		prApp.setSPXImageURL(p.spX_imgURL);
		Log.v("GLOBALS", "SPXImageURL: " + prApp.getSPXImageURL());
		prApp.setSPXImageLCL(p.spX_imgLCL);
		Log.v("GLOBALS", "SPXImageLCL: " + prApp.getSPXImageLCL());
		prApp.setSPXOrigFileName(p.spX_origFilename);
		Log.v("GLOBALS", "SPXOrigFileName: " + prApp.getSPXOrigFileName());
		prApp.setSPXDateAdded(p.spX_dateAdded);
		Log.v("GLOBALS", "SPXDateAdded: " + prApp.getSPXDateAdded());
		prApp.setSPXDateUpdated(p.spX_dateUpdated);
		Log.v("GLOBALS", "SPXDateUpdated: " + prApp.getSPXDateUpdated());

		prApp.setSPMnImageURL(p.spMn_imgURL);
		Log.v("GLOBALS", "SPMnImageURL: " + prApp.getSPMnImageURL());
		prApp.setSPMnImageLCL(p.spMn_imgLCL);
		Log.v("GLOBALS", "SPMnImageLCL: " + prApp.getSPMnImageLCL());
		prApp.setSPMnOrigFileName(p.spMn_origFilename);
		Log.v("GLOBALS", "SPMnOrigFileName: " + prApp.getSPMnOrigFileName());
		prApp.setSPMnDateAdded(p.spMn_origFilename);
		Log.v("GLOBALS", "SPMnDateAdded: " + prApp.getSPMnDateAdded());
		prApp.setSPMnDateAdded(p.spMn_dateAdded);
		Log.v("GLOBALS", "SPMnDateAdded: " + prApp.getSPMnDateAdded());
		prApp.setSPMnDateUpdated(p.spMn_dateUpdated);
		Log.v("GLOBALS", "SPMnDateUpdated: " + prApp.getSPMnDateUpdated());

		prApp.setSPHImageURL(p.spH_imgURL);
		Log.v("GLOBALS", "SPHImageURL: " + prApp.getSPHImageURL());
		prApp.setSPHImageLCL(p.spH_imgLCL);
		Log.v("GLOBALS", "SPHImageLCL: " + prApp.getSPHImageLCL());
		prApp.setSPHOrigFileName(p.spH_origFilename);
		Log.v("GLOBALS", "SPHOrigFileName: " + prApp.getSPHOrigFileName());
		prApp.setSPHDateAdded(p.spH_dateAdded);
		Log.v("GLOBALS", "SPHDateAdded: " + prApp.getSPHDateAdded());
		prApp.setSPHDateUpdated(p.spH_dateUpdated);
		Log.v("GLOBALS", "SPHDateUpdated: " + prApp.getSPHDateUpdated());

		prApp.setEWPreLoader(p.ew_preloader);
		Log.v("GLOBALS", "EWPreLoader: " + prApp.getEWPreLoader());
		prApp.setEWBkImageURL(p.ewBk_imgURL);
		Log.v("GLOBALS", "EWBKImgURL: " + prApp.getEWBkImageURL());
		prApp.setEWBkImageLCL(p.ewBk_imgLCL);
		Log.v("GLOBALS", "EWBKImgLCL: " + prApp.getEWBkImageLCL());
		prApp.setEWShImageURL(p.ew_shImgURL);
		Log.v("GLOBALS", "EWSHImgURL: " + prApp.getEWBkImageURL());
		prApp.setEWShImageLCL(p.ew_shImgLCL);
		Log.v("GLOBALS", "EWSHImgLCL: " + prApp.getEWBkImageLCL());
		prApp.setEWTxtCol(p.ew_txtColor);
		Log.v("GLOBALS", "EWTxtCol: " + prApp.getEWTxtCol());
		prApp.setEWBannerCol(p.ew_bannerColor);
		Log.v("GLOBALS", "EWBannerCol: " + prApp.getEWBannerCol());
		prApp.setEWDivCol(p.ew_dividerColor);
		Log.v("GLOBALS", "EWDivCol: " + prApp.getEWDivCol());
		prApp.setEWDateAdded(p.ew_dateAdded);
		Log.v("GLOBALS", "EWDateAdded: " + prApp.getEWDateAdded());
		prApp.setEWUpdated(p.ew_dateUpdated);
		Log.v("GLOBALS", "EWUpdated: " + prApp.getEWUpdated());

		prApp.setHSStyle(p.hs_style);
		Log.v("GLOBALS", "HSStyle: " + prApp.getHSStyle());
		prApp.setHSBtnPadding(p.hs_btnPadding);
		Log.v("GLOBALS", "HSBtnPadding: " + prApp.getHSBtnPadding());
		prApp.setHSBtnAlign(p.hs_btnAlign);
		Log.v("GLOBALS", "HSBtnAlign: " + prApp.getHSBtnAlign());
		prApp.setHSBtnShadow(p.hs_btnShadow);
		Log.v("GLOBALS", "isHSBtnShadowOn: " + prApp.isHSBtnShadowOn());
		prApp.setHSMBtnLayout(p.hs_mBtnLayout);
		Log.v("GLOBALS", "hs_mBtnLayout: " + prApp.getHSMBtnLayout());
		prApp.setHSTPBtnLayout(p.hs_tpBtnLayout);
		Log.v("GLOBALS", "hs_tpBtnLayout: " + prApp.getHSTPBtnLayout());
		prApp.setHSTLBtnLayout(p.hs_tlBtnLayout);
		Log.v("GLOBALS", "hs_tlBtnLayout: " + prApp.getHSTLBtnLayout());
		prApp.setHSBkgColor(p.hs_bkgdColor);
		Log.v("GLOBALS", "HSBkgColor: " + prApp.getHSBkgColor());
		// HubCategoriesLoader.onPostExecute reads this global and applies it as the activity
		// background when it is not empty.
		AppDetails.homeBackgroundColor = p.hs_bkgdColor;

		prApp.setHs_headerBarIconColor(p.hs_headerBarIconColor);
		Log.v("GLOBALS", "HSHeaderBarIconColor: " + prApp.getHs_headerBarIconColor());

		prApp.setHSTxtColor(p.hs_txtColor);
		Log.v("GLOBALS", "HSTxtColor: " + prApp.getHSTxtColor());
		prApp.setHSDateAdded(p.hs_dateAdded);
		Log.v("GLOBALS", "HSDateAdded: " + prApp.getHSDateAdded());
		prApp.setHSUpdated(p.hs_dateUpdated);
		Log.v("GLOBALS", "HSUPdated: " + prApp.getHSUpdated());
		prApp.setHSLSImgURL(p.hs_ls_imgURL);
		Log.v("GLOBALS", "HSLSImgURL: " + prApp.getHSLSImgURL());
		// The orientation background URLs and local paths are copied into AppDetails, each read
		// back from prApp right after it is set.
		AppDetails.landscapeBKG = prApp.getHSLSImgURL();
		prApp.setHSLSImgLCL(p.hs_ls_imgLCL);
		Log.v("GLOBALS", "HSLSImgLCL: " + prApp.getHSLSImgLCL());
		AppDetails.localLandscapeBKG = prApp.getHSLSImgLCL();
		prApp.setHSLSOrigFileName(p.hs_ls_origFileName);
		Log.v("GLOBALS", "HSLSOrigFileName: " + prApp.getHSLSOrigFileName());
		prApp.setHSLSImgDateAdded(p.hs_ls_imgDateAdded);
		Log.v("GLOBALS", "HSLSImgDateAdded: " + prApp.getHSLSImgDateAdded());
		prApp.setHSLSImgUpdated(p.hs_ls_imgDateUpdated);
		Log.v("GLOBALS", "HSLSImgUpdated: " + prApp.getHSLSImgUpdated());
		prApp.setHSPTImgURL(p.hs_pt_imgURL);
		Log.v("GLOBALS", "HSPTImgURL: " + prApp.getHSPTImgURL());
		AppDetails.portraitBKG = prApp.getHSPTImgURL();
		prApp.setHSPTImgLCL(p.hs_pt_imgLCL);
		Log.v("GLOBALS", "HSPTImgLCL: " + prApp.getHSPTImgLCL());
		AppDetails.localPortraitBKG = prApp.getHSPTImgLCL();
		prApp.setHSPTOrigFileName(p.hs_pt_origFileName);
		Log.v("GLOBALS", "HSPTOrigFileName: " + prApp.getHSPTOrigFileName());
		prApp.setHSPTImgDateAdded(p.hs_pt_imgDateAdded);
		Log.v("GLOBALS", "HSPTImgDateAdded: " + prApp.getHSPTImgDateAdded());
		prApp.setHSPTImgUpdated(p.hs_pt_imgDateUpdated);
		Log.v("GLOBALS", "HSPTImgUpdated: " + prApp.getHSPTImgUpdated());


		prApp.setSummaryTitleStyle(p.summaryTitleStyle);
		prApp.setSummaryTitleText(p.summaryTitleText);
		prApp.setSummaryTitleImage(p.summaryTitleImage);
		prApp.setSummaryTitleImageWidth(p.summaryTitleImageWidth);
		prApp.setSummaryTitleImageHeight(p.summaryTitleImageHeight);

		prApp.setSummaryBackgroundColor(p.summaryBackgroundColor);
		prApp.setSummarySectionTextColor(p.summarySectionTextColor);
		prApp.setSummaryHeaderBarColor(p.summaryHeaderBarColor);
		prApp.setSummaryHeaderBarIconColor(p.summaryHeaderBarIconColor);
		prApp.setSummaryEdgePadding(p.summaryEdgePadding);
		prApp.setSummaryItemPadding(p.summaryItemPadding);
		prApp.setSummaryItemsPerSection(p.summaryItemsPerSection);
		prApp.setSummaryRowHeight(p.summaryRowHeight);

		prApp.setSummaryItemTitleColor(p.summaryItemTitleColor);
		prApp.setSummaryItemDateColor(p.summaryItemDateColor);
		prApp.setSummaryItemIconColor(p.summaryItemIconColor);
		prApp.setSummaryItemGradientColor(p.summaryItemGradientColor);
		prApp.setSummaryTextFormat(p.summaryTextFormat);


		Log.v("GLOBALS", "summaryBackgroundColor: " + prApp.getSummaryBackgroundColor());
		Log.v("GLOBALS", "summarySectionTextColor: " + prApp.getSummarySectionTextColor());
		Log.v("GLOBALS", "summaryHeaderBarColor: " + prApp.getSummaryHeaderBarColor());
		Log.v("GLOBALS", "summaryHeaderBarIconColor: " + prApp.getSummaryHeaderBarIconColor());
		Log.v("GLOBALS", "summaryEdgePadding: " + prApp.getSummaryEdgePadding());
		Log.v("GLOBALS", "summaryItemPadding: " + prApp.getSummaryItemPadding());
		Log.v("GLOBALS", "summaryItemsPerSection: " + prApp.getSummaryItemsPerSection());
		Log.v("GLOBALS", "summaryRowHeight: " + prApp.getSummaryRowHeight());
		Log.v("GLOBALS", "summaryItemTitleColor: " + prApp.getSummaryItemTitleColor());
		Log.v("GLOBALS", "summaryItemDateColor: " + prApp.getSummaryItemDateColor());
		Log.v("GLOBALS", "summaryItemIconColor: " + prApp.getSummaryItemIconColor());
		Log.v("GLOBALS", "summaryItemGradientColor: " + prApp.getSummaryItemGradientColor());
		Log.v("GLOBALS", "summaryTextFormat: " + prApp.getSummaryTextFormat());


		prApp.setMVBkgdCol(p.mv_bkgdColor);
		prApp.setMVHdrCol(p.mv_headerColor);
		prApp.setMv_headerBarIconColor(p.mv_headerBarIconColor);
		prApp.setMv_sectionTextColor(p.mv_sectionTextColor);
		prApp.setMVTitleCol(p.mv_titleColor);
		prApp.setMVDateCol(p.mv_dateColor);
		prApp.setMv_iconColor(p.mv_iconColor);
		prApp.setMv_gradientColor(p.mv_gradientColor);
		prApp.setMv_textFormat(p.mv_textFormat);
		prApp.setMVBrdrCol(p.mv_borderColor);
		prApp.setMVDateAdded(p.mv_dateAdded);
		prApp.setMVDateUpdated(p.mv_dateUpdated);

		prApp.setMVImgURL(p.mv_imgURL);
		prApp.setMVImgLCL(p.mv_imgLCL);
		prApp.setMVOrigFileName(p.mv_origFilename);
		prApp.setMVImgDateAdded(p.mv_imgDateAdded);
		prApp.setMVImgUpdated(p.mv_imgDateUpdated);


		prApp.setMv_edgePadding(p.mv_edgePadding);
		prApp.setMv_itemPadding(p.mv_itemPadding);
		prApp.setMv_rowHeight(p.mv_rowHeight);


		Log.v("GLOBALS", "MVBkgdCol: " + prApp.getMVBkgdCol());
		Log.v("GLOBALS", "MVHdrCol: " + prApp.getMVHdrCol());
		Log.v("GLOBALS", "MV_headerBarIconColor: " + prApp.getMv_headerBarIconColor());
		Log.v("GLOBALS", "MV_sectionTextColor: " + prApp.getMv_sectionTextColor());
		Log.v("GLOBALS", "MVBrdrCol: " + prApp.getMVBrdrCol());
		Log.v("GLOBALS", "MVTitleCol: " + prApp.getMVTitleCol());
		Log.v("GLOBALS", "MVDateCol: " + prApp.getMVDateCol());
		Log.v("GLOBALS", "MV_iconColor: " + prApp.getMv_iconColor());
		Log.v("GLOBALS", "MV_gradientColor: " + prApp.getMv_gradientColor());
		Log.v("GLOBALS", "MV_textFormat: " + prApp.getMv_textFormat());
		Log.v("GLOBALS", "MVDateAdded: " + prApp.getMVDateAdded());
		Log.v("GLOBALS", "MVDateUpdated: " + prApp.getMVDateUpdated());
		Log.v("GLOBALS", "MVImgURL: " + prApp.getMVImgURL());
		Log.v("GLOBALS", "MVImgLCL: " + prApp.getMVImgLCL());
		Log.v("GLOBALS", "MVOrigFileName: " + prApp.getMVOrigFileName());
		Log.v("GLOBALS", "MVImgDateAdded: " + prApp.getMVImgDateAdded());
		Log.v("GLOBALS", "MVImgUpdated: " + prApp.getMVImgUpdated());
		Log.v("GLOBALS", "MV_edgePadding: " + prApp.getMv_edgePadding());
		Log.v("GLOBALS", "MV_itemPadding: " + prApp.getMv_itemPadding());
		Log.v("GLOBALS", "MV_rowHeight: " + prApp.getMv_rowHeight());

		prApp.setAVBrdrCol(p.av_borderColor);
		prApp.setAVTitleCol(p.av_titleColor);
		prApp.setAv_authorColor(p.av_authorColor);
		prApp.setAv_gradientColor(p.av_gradientColor);
		prApp.setAv_showSectionLabel(p.av_showSectionLabel);
		prApp.setAVBodyCol(p.av_bodyColor);
		prApp.setAv_backColor(p.av_backColor);
		prApp.setAv_titleBackgroundColor(p.av_titleBackgroundColor);
		prApp.setAv_titleBackgroundColorOpacity(p.av_titleBackgroundColorOpacity);
		prApp.setAVDateAdded(p.av_dateAdded);
		prApp.setAVUpdated(p.av_dateUpdated);
		prApp.setAVBKImgURL(p.avBk_imgURL);
		prApp.setAVBKImgLCL(p.avBk_imgLCL);
		prApp.setAVBackIcon(p.av_dateUpdated);

		Log.v("GLOBALS", "AVBrdrCol: " + prApp.getAVBrdrCol());
		Log.v("GLOBALS", "AVTitleCol: " + prApp.getAVTitleCol());
		Log.v("GLOBALS", "AVAuthorCol: " + prApp.getAv_authorColor());
		Log.v("GLOBALS", "AVGradientCol: " + prApp.getAv_gradientColor());
		Log.v("GLOBALS", "AVShowSectionLabel: " + prApp.getAv_showSectionLabel());
		Log.v("GLOBALS", "AVBodyCol: " + prApp.getAVBodyCol());
		Log.v("GLOBALS", "AVBackCol: " + prApp.getAv_backColor());
		Log.v("GLOBALS", "AVTitleBackCol: " + prApp.getAv_titleBackgroundColor());
		Log.v("GLOBALS", "AVTitleBackColOpacity: " + prApp.getAv_titleBackgroundColorOpacity());
		Log.v("GLOBALS", "AVDateAdded: " + prApp.getAVDateAdded());
		Log.v("GLOBALS", "AVUpdated: " + prApp.getAVUpdated());
		Log.v("GLOBALS", "AVBackImgURL: " + prApp.getAVBKImgURL());
		Log.v("GLOBALS", "AVBackImgLCL: " + prApp.getAVBKImgLCL());
		Log.v("GLOBALS", "AVBackIcon: " + prApp.getAVBackIcon());

		prApp.setRMImgURL(p.av_rmImgURL);
		prApp.setRMImgLCL(p.av_rmImgLCL);
		prApp.setRMOrigFilename(p.av_rmOrigFilename);
		prApp.setRMDateAdded(p.av_rmDateAdded);
		prApp.setRMUpdated(p.av_rmDateUpdated);
		Log.v("GLOBALS", "RMImgURL: " + prApp.getRMImgURL());
		Log.v("GLOBALS", "RMImgLCL: " + prApp.getRMImgLCL());
		Log.v("GLOBALS", "RMOrigFilename: " + prApp.getRMOrigFilename());
		Log.v("GLOBALS", "RMDateAdded: " + prApp.getRMDateAdded());
		Log.v("GLOBALS", "RMUpdated: " + prApp.getRMUpdated());


		prApp.setHSLSScaledImg(p.hs_scaledls_img);
		prApp.setHSPTScaledImg(p.hs_scaledPt_img);
		Log.v("GLOBALS", "hs_scaledls_img: " + prApp.getHSLSScaledImg());
		Log.v("GLOBALS", "hs_scaledPt_img: " + prApp.getHSPTScaledImg());

		// The template objects are assigned by reference, so PreviewApp and the profile share the
		// same JSONObject instances.
		prApp.hs_template = p.hs_template;
		prApp.hs_template_mapping_file = p.hs_template_mapping_file;

		// This call must stay last, because setCurrentProfile reads the app key, hub id and
		// colours from the fields set above.
		PreviewAppController.setCurrentProfile(pin, prApp);

	}


	/**
	 * Binds the hub and the side panel to the current profile, then starts the asynchronous
	 * category load. A new HubsController replaces the old one before loadCategories runs, because
	 * the loader's background step calls AppDetails.hubsController. The loader's onPostExecute is
	 * posted to the main thread that runs this method, so the colours set below are already in
	 * place when it runs.
	 */
	private static void setCurrentProfile(String pin, PreviewApp prApp) {
		Log.d(TAG, "setCurrentProfile");

		String hubAppKey = prApp.getAppKey();
		String hubId = prApp.getHubId();

		AppDetails.setHub(hubAppKey, hubId);
		AppDetails.baseActivity.setDividerColor(prApp.getSPDivColor());

		//set the search results areas
		AppDetails.hubsController = new HubsController();

		PreviewAppController.loadCategories(pin, hubId);

		//check for home screen title color
		if (!prApp.getHSTxtColor().contentEquals("")) {
			AppDetails.hsTitleColor = prApp.getHSTxtColor();
		}

		if (!prApp.getSPTextColor().contentEquals("")) {

			try {
				// Color.parseColor throws for text it cannot parse. Example: "#FF0000" parses,
				// while "banana" falls back to white. An empty colour string skips this block and
				// keeps the previous side panel colour.
				AppDetails.sidePanelTextColor = Color.parseColor(prApp.getSPTextColor());
			} catch (Exception e) {
				Log.d(TAG, (prApp.getSPTextColor() != null ? prApp.getSPTextColor() : e.toString()));
				AppDetails.sidePanelTextColor = Color.WHITE;
			}


		}

		AppDetails.baseActivity.configureSidePanelHubsItems();
	}



	/**
	 * Reads endDate as milliseconds since the epoch and returns true only when that moment is
	 * strictly later than now, so an end equal to now counts as expired. A null or non-numeric
	 * endDate throws inside parseLong and returns false. Example: endDate "1000" lies in the past,
	 * so the result is false.
	 */
	public static boolean trialTimeCheck(String endDate) {
		Log.d(TAG, "trialTimeCheck");
		try {
			long date = System.currentTimeMillis();
			long end = Long.parseLong(endDate);
			Boolean isEndTimeAtOrGreaterDate = end > date;
			Log.i("Time check", (isEndTimeAtOrGreaterDate ? "Item valid" : "Item expired") + ". Today is: " + date + " End date is: " + end);
			return isEndTimeAtOrGreaterDate;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Loads the hub's categories in the background. The result is 0 on success and an HTTP status
	 * or a negative code on failure; success opens the first category and failure shows a retry
	 * dialog. 2 is returned without a request when the hub id is blank.
	 */
	private static class HubCategoriesLoader extends AsyncTask<String, String, Integer> {

		String pin = null;
		String hubId = null;

		public HubCategoriesLoader(String pin, String hubId) {
			this.pin = pin;
			this.hubId = hubId;
		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.d(TAG, "CategoryLoader: doInBackground");
			// The hub id is treated as blank when it is null, empty or a single space; longer runs
			// of spaces still go through to the request.
			if (hubId != null && !hubId.equalsIgnoreCase("") && !hubId.equalsIgnoreCase(" ")) {
				return AppDetails.hubsController.loadCategoriesForPublication(pin, hubId);
			} else {

				// Code 2 matches none of the switch cases below, so it shows the generic
				// unknown-error message.
				return 2; //hubId null or empty
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "CategoryLoader: onPostExecute");

			// The panel text colour is applied before the result is checked, so it is updated on
			// both success and failure.
			AppDetails.baseActivity.setPanelTextColor();

			boolean success = true;
			// A success that returned no categories is turned into -2, so an empty hub gets the
			// invalid-data message instead of opening nothing.
			if (result == 0 && AppDetails.hubsController.currentCategories.size() <= 0) {
				result = -2;
			}
			if (result == 0) {
				// The background colour saved by updateToDesignProfile is applied only when it is
				// not empty.
				if (AppDetails.homeBackgroundColor != null && AppDetails.homeBackgroundColor.length() > 0) {
					AppDetails.baseActivity.setBackgroundColor(AppDetails.homeBackgroundColor);

				}
				if (AppDetails.baseActivity.sidePanelHubsAdapter != null) {
					AppDetails.baseActivity.sidePanelHubsAdapter.notifyDataSetChanged();
				}

			} else {
				success = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(AppDetails.baseActivity);

				builder.setCancelable(false);

				// Retry starts a new loader with the same PIN and hub id, since an AsyncTask
				// instance cannot run twice.
				builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//retry
						PreviewAppController.loadCategories(pin, hubId);
					}
				});

				// Cancel closes the loading screen. A child app goes back to its parent and a
				// preview app returns to the form; any other app only logs a warning and stays on
				// the current screen.
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//cancel

						dialog.cancel();
						AppDetails.baseActivity.hideLoadingScreen(false);

						if (AppDetails.isChildApp()) {

							AppDetails.baseActivity.goBackToParent(null);
						} else {
							if (AppDetails.isAppPreview()) {
								AppDetails.baseActivity.showAppFormFragment(false);
							} else {
								Log.w(TAG, "TODO: what to do when !isParentApp and !isAppPreview?");

							}
						}
					}
				});

				// Picks the message from the code. 403 and 404 mean no content, 503 maintenance,
				// 500 an internal server error and 504 unavailability. -2 means invalid or empty
				// data and -3 no internet; anything else, including 2, gets the generic message.
				switch (result) {
					case 403:
					case 404:
						builder.setTitle(R.string.sorry);
						builder.setMessage(R.string.no_server_content);
						break;
					case -2:
						builder.setTitle(R.string.sorry);
						builder.setMessage("The Content Server server returned invalid data");
						break;
					case -3:
						builder.setTitle(R.string.sorry);
						builder.setMessage(R.string.no_internet_for_app);
						break;
					case 503:
						builder.setTitle(R.string.sorry);
						builder.setMessage(R.string.server_maintenance);
						break;
					case 500:
						builder.setTitle(R.string.sorry);
						builder.setMessage("The Content Server experience an internal error and failed to return any data. Please try again in a few minutes.");
						break;
					case 504:
						builder.setTitle(R.string.sorry);
						builder.setMessage("The Content Server is currently unavailable. It may be experiencing a high volume of traffic.\nPlease try again in a few minutes");
						break;
					default:
						builder.setTitle(R.string.sorry);
						builder.setMessage("An unknown error occurred and we failed to retrieve any content");
						break;
				}

				AlertDialog alert = builder.create();

				alert.show();
			}



			// On success the first category opens and the loading screen closes. On failure the
			// loading screen stays up behind the dialog until Cancel is pressed.
			if (success) {
				PreviewApp app = PreviewApp.getInstance();

				HubsCategory firstCategory = null;
				if (AppDetails.hubsController.currentCategories.size() > 0) {
					firstCategory = AppDetails.hubsController.currentCategories.get(0);
				}
				if (firstCategory != null) {
					PreviewAppController.openHubsCategoriesView(firstCategory);
				} else {
					Log.e(TAG, "firstCategory is null");
					//TODO: handle error
				}
				AppDetails.baseActivity.hideLoadingScreen(false);
			}

		}

	}

	/**
	 * Opens the view that matches the home-screen style. "template" reloads the templated home
	 * fragment, "none" shows the given category alone, and "standard" reloads the standard home
	 * fragment. Any other value shows the full categories view. All apps except child apps then
	 * register for push notifications.
	 */
	private static void openHubsCategoriesView(final HubsCategory hubsCategory) {

		Log.d(TAG, "openHubsCategoriesView");
		// The categories fragment is created once and reused by later calls.
		if (AppDetails.hubsCategoriesViewFragment == null) {
			AppDetails.hubsCategoriesViewFragment = new HubsCategoriesViewFragment();
		}
		AppDetails.baseActivity.getSupportFragmentManager();

		AppDetails.baseActivity.hideHomeScreen();
		PreviewApp app = PreviewApp.getInstance();


		// The style comparisons ignore case, so "Template" and "template" take the same branch.
		if (app.getHSStyle().equalsIgnoreCase("template")) {

			AppDetails.baseActivity.fragmentsController.removeTemplatedHomeScreenFragment();
			AppDetails.baseActivity.fragmentsController.loadTemplatedHomeScreenFragment(true);
			AppDetails.baseActivity.showCategorySidePanel();



		} else  if (app.getHSStyle().equalsIgnoreCase("none")) {
			// The old single-category viewer is removed before the shared fragment is given the
			// new category and added again.
			AppDetails.baseActivity.fragmentsController.removeHubsSingleCategoryViewer();

			if (AppDetails.hubsSingleCategoryViewFragment == null) {
				AppDetails.hubsSingleCategoryViewFragment = new HubsSingleCategoryViewFragment();
			}
			AppDetails.hubsSingleCategoryViewFragment.setCategory(hubsCategory);
			AppDetails.baseActivity.fragmentsController.addHubsSingleCategoryViewer(AppDetails.hubsSingleCategoryViewFragment);

			ArrayList<HubsCategoryInterface> sidePanelHubs = new ArrayList<HubsCategoryInterface>();
			// The side panel lists categories only when there is more than one. Example: one
			// category gives an empty panel list, while three categories give all three.
			if (AppDetails.hubsController.currentCategories.size() > 1) {
				for (HubsCategory c : AppDetails.hubsController.currentCategories) {
					sidePanelHubs.add(c);
				}
			}

			AppDetails.baseActivity.sidePanelHubsAdapter.reload(sidePanelHubs);
		} else if (app.getHSStyle().equalsIgnoreCase("standard")) {
			AppDetails.baseActivity.fragmentsController.removeHomeScreenFragment();

			AppDetails.baseActivity.fragmentsController.loadHomeScreenFragment(true);
			AppDetails.baseActivity.showCategorySidePanel();


			ArrayList<HubsCategoryInterface> sidePanelHubs = new ArrayList<HubsCategoryInterface>();
			// Unlike the "none" branch, the standard home screen always lists every category in
			// the side panel, even a single one.
			for (HubsCategory c : AppDetails.hubsController.currentCategories) {
				sidePanelHubs.add(c);
			}
			AppDetails.baseActivity.sidePanelHubsAdapter.reload(sidePanelHubs);

		} else {
			//Show all categories
			AppDetails.baseActivity.fragmentsController.removeHubsCategoriesViewFragment();

			AppDetails.baseActivity.fragmentsController.loadHubsCategoriesViewFragment();
		}
		// Only child apps skip push registration here; parent and standard apps register on every
		// category load.
		if(!AppDetails.isChildApp()) {
			NotificationsController.registerForPushNotifications();
		}
	}


}
