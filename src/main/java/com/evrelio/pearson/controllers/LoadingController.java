package com.evrelio.pearson.controllers;

import android.util.Log;

import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.DesignProfile;
import com.evrelio.pearson.content.LoadedApp;

import java.util.ArrayList;

/**
 * Holds the static list of loaded apps, shared by every instance, and removes expired or deleted
 * ones together with their design profiles and caches.
 */
public class LoadingController {

	private static final String TAG 				= "LoadingController";
	private static ArrayList<LoadedApp> allLoadedApps=new ArrayList<LoadedApp>();

	/**
	 * Throws if position is outside the list.
	 */
	public String getAppPinForPositionClicked(int position){
		return allLoadedApps.get(position).getPin();
	}

	public String getAppId(int position){
		return allLoadedApps.get(position).getAppId();
	}

	public Boolean isStandardApp(String appId){
		for(int i=0; i <AppDetails.standardAppList.size(); i++){
			if(AppDetails.standardAppList.get(i).contentEquals(appId)){
				return true;
			}
		}return false;
	}


	public Boolean isParentApp(String appId){

		for(int i=0 ; i<AppDetails.parentAppIDList.size(); i++){
			if(AppDetails.parentAppIDList.get(i).contentEquals(appId)){
				return true;
			}
		}return false;
	}

	// Delete the loaded app at the position and the design profiles with its pin
	public void deleteProfile(int position) {

		Log.w(TAG, "TODO: empty caches using pin");
		// The pin is read before removal, and every entry sharing that pin is removed, not just
		// the one at position.
		String pin = getAppPinForPositionClicked(position);

		for(int i = 0; i < allLoadedApps.size(); i++){
			String ip = allLoadedApps.get(i).getPin();
			if(ip.contentEquals(pin)){
				// Removing while counting up skips the element that moves into index i, so two
				// adjacent matches can leave one behind.
				allLoadedApps.remove(i);
			}
		}

		for(int i = 0; i < AppDetails.designProfiles.size(); i++) {
			if(AppDetails.designProfiles.get(i).pin.contentEquals(pin)) {
				AppDetails.designProfiles.remove(i);
			}
		}

		CacheController.clearCacheFor(pin);
	}

	// Check whether an app with the given pin is in the loaded apps list
	private Boolean isIdInAllLoadedApps(String pin) {
		// Matches pins ignoring case, unlike deleteProfile, which compares them exactly.
		for(int i = 0; i < allLoadedApps.size(); i++){
			if(allLoadedApps.get(i).getPin().equalsIgnoreCase(pin)){
				return true;
			}
		}
		return false;
	}

	// Remove loaded apps whose trial period has expired
	public void removeExpiredTrials() {
		boolean hasExpired = false;
		ArrayList<String> expiredPins = new ArrayList<>();
		if(AppDetails.designProfiles.size()>0){
			for(int i = 0; i < AppDetails.designProfiles.size(); i++) {
				DesignProfile profile = AppDetails.designProfiles.get(i);

				if(isIdInAllLoadedApps(profile.pin)) {
					// Only profiles of apps that are currently loaded are checked for expiry.
					boolean active=PreviewAppController.trialTimeCheck(profile.p_endDate);

					if(!active) {
						hasExpired = true;
						expiredPins.add(profile.pin);
					}
				}
			}
			if(hasExpired){
				for(int i = 0; i < expiredPins.size(); i++) {
					// look the position up again, deleting shifts the list
					for(int position = 0; position < allLoadedApps.size(); position++) {
						if(allLoadedApps.get(position).getPin().equalsIgnoreCase(expiredPins.get(i))) {
							deleteProfile(position);
							break;
						}
					}
				}
			}
		}
	}

	// Add a newly created app to the allLoadedApps list with pin, app_id and app_name
	public static void addToLoadedAppList(String appName, String pin, String appId){
		// The literal text "null" is stored as an empty name.
		if (appName.contentEquals("null")) {
			appName = "";
		}

		Boolean contains = false;
		for(int i = 0; i < allLoadedApps.size(); i++){
			if(allLoadedApps.get(i).getPin().contentEquals(pin)){
				contains = true;
			}
		}

		if(!contains){
			LoadedApp loadedApp = new LoadedApp(appName, pin, appId);
			allLoadedApps.add(loadedApp);
			// Only new pins are cached; a duplicate pin leaves the existing entry and its name
			// unchanged.
			CacheController.cacheLoadedApp(loadedApp);
		} else {
			Log.w(TAG, "Already added");
		}
	}

	// Returns number of apps currently loaded
	public static int getAllLoadedAppsCount() {
		return allLoadedApps.size();
	}

	/*
	Get a loaded app from the loaded apps list
	 */

	public static LoadedApp getLoadedApp(int index){
		if(index < allLoadedApps.size() && index >= 0){
			return allLoadedApps.get(index);
		} else {
			return null;
		}
	}

	public static void restoreCachedLoadedApps() {
		Log.w(TAG, "TODO: Check and remove all expired apps from the list here!");
		// Replaces the in-memory list entirely with the cached apps.
		allLoadedApps.clear();
		allLoadedApps.addAll(CacheController.getCachedLoadedApps());
	}
}
