/*
 * Reads the interactive-item JSON for one page (fetched through FlipbookUtils.getUriJsonObject
 * from the book's remote URL and its local copy) and turns each entry of its "v12" array into an
 * InteractiveItem added to the Page. For each entry, the type code in "v13" picks which fields are
 * read, which media URLs are put on the BookInfo download queue and which local paths are built.
 * Geometry, colours and the analytics label are then applied to every item that reaches that
 * point. localPathWithin checks each built local path, and Page.notifyItemsChanged runs after each
 * entry that does not end the load.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.net.Uri;
import android.util.Log;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoConstants;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a loader delegate for the book info and page. Loads the interactive
 * items for the book.
 */
public class InteractiveItemLoaderV91 implements InteractiveItemLoader {
	
	private static final String TAG = "IntItemLoaderV91";

	/**
	 * Returns true once the whole "v12" array has been walked. It returns false if "v12" is
	 * missing or not an array (JSONException), if the fetched object is null
	 * (NullPointerException), or on the first entry whose failure escapes the per-item handling.
	 * Items already put on the page stay there after a false return.
	 */
	@Override
	public Boolean loadInteractiveItemsWithCallBack(BookInfo bookInfo, Page page) {
		// Fetch the interactive items from pages/interactive/{pageNo}.json
		String remotePageInteractive = bookInfo.getFlipbookFilesUrl() + "pages/interactive/" + page.pageNumber + ".json";
		String localPageInteractive = bookInfo.getLocalFilesDirectory() + "pages/interactive/" + page.pageNumber
				+ ".json";
		File file = new File(localPageInteractive);
		JSONObject jsonObject = FlipbookUtils.getUriJsonObject(remotePageInteractive,
				localPageInteractive);
		JSONArray intObj;
		// Get the intObject
		try {
			intObj = jsonObject.getJSONArray("v12");
			// Load the items
			if (intObj != null) {
				for (int i = 0; i < intObj.length(); i++) {
					try {
						final JSONObject intItem = intObj.getJSONObject(i);
						// Page numbers in the data are 1-based, so "3" gives index 2, which is
						// passed to the download queue. This parse sits outside the inner try, so
						// a non-numeric value ends the whole load with false.
						final int intItemPage = Integer.parseInt(intItem.getString("v14")) - 1;
						InteractiveItem item = new InteractiveItem();
						String type = intItem.getString("v13");
						item.setType(type);
						
						// check for hotspot type and set after
						if (type.equalsIgnoreCase("hot")) {
							// For hotspots the local type is replaced by the subtype in "v13a".
							// All later branches then dispatch on the subtype, while the item
							// itself keeps "hot" as its type.
							type = intItem.getString("v13a");
							item.setHotspotType(type);
						}
						
						//check for the tooltip
						if (intItem.has("v21")) {
							// The tooltip is also used as the target, and the type branches below
							// may overwrite it.
							item.setTextContent(intItem.getString("v21"));
							item.setTarget(intItem.getString("v21"));
						}
						
						// type specific configuration; a runtime failure skips the item
						try {
							
							// The surrounding try catches only RuntimeException, such as
							// unsupported types, bad numbers or the IllegalArgumentException from
							// localPathWithin, and drops just this item. A missing key raises the
							// checked JSONException, which reaches the outer catch and ends the
							// load.
							if (type.equalsIgnoreCase("wpg")) {
								item.setTarget(intItem.getString("v20"));
								item.setTitle(intItem.getString("v20a"));

								// if tablet, read v29d for padding. v29e for
								// phone
								if (bookInfo.getContext() != null && intItem.has("v29d")
										&& intItem.has("v29e")) {
									// Both "v29d" and "v29e" must be present. The tablet resource
									// flag picks the tablet value "v29d" over the phone value
									// "v29e".
									item.setPadding(bookInfo.getContext().getResources().getBoolean(R.bool.tablet) ? Integer
											.parseInt(intItem.getString("v29d"))
											: Integer.parseInt(intItem.getString("v29e")));
								}
								
							} else if (type.equalsIgnoreCase("fwp")) {
								item.setTarget(intItem.getString("v20"));
								item.setTitle(intItem.getString("v20a"));

								// if tablet, read v29d for padding. v29e for
								// phone
								if (bookInfo.getContext() != null && intItem.has("v29d")
										&& intItem.has("v29e")) {
									item.setPadding(bookInfo.getContext().getResources().getBoolean(R.bool.tablet) ? Integer
											.parseInt(intItem.getString("v29d"))
											: Integer.parseInt(intItem.getString("v29e")));
								}
								
							} else if (type.equalsIgnoreCase("vos")
									|| type.equalsIgnoreCase("pvl")
									|| type.equalsIgnoreCase("vema")
									|| type.equalsIgnoreCase("vemp")
									|| type.equalsIgnoreCase("aos")
									|| type.equalsIgnoreCase("adv")
									|| type.equalsIgnoreCase("pal")
									|| type.equalsIgnoreCase("vos")) {
								
								// local or external
								String videoType;
								// "v20d" is optional. Without it the video type stays null and the
								// target is used as given.
								if(intItem.has("v20d")){
									videoType = intItem.getString("v20d");
								} else {
									videoType = null;
								}
								
								item.setVideoType(videoType);
								
								// get the remote target for online views	
								String remoteVideoTarget = intItem.getString("v20");
								
								// For a relative video, the local copy goes under the page's
								// files/ folder, and the target becomes page.remoteFilesDir plus
								// the name.
								if(videoType != null && videoType.contentEquals("relative")){
									// video is relative. Download it
									item.setLocalTarget(localPathWithin(page.localFilesDir+"files/", remoteVideoTarget));
									remoteVideoTarget = page.remoteFilesDir+remoteVideoTarget;
									item.setTarget(remoteVideoTarget);
									bookInfo.addItemToDownloadQueue(remoteVideoTarget, false, false, item.getPageNo());
								}
								
								// set the target
								item.setTarget(remoteVideoTarget);
								
								// queue the target for download
								if(!remoteVideoTarget.equalsIgnoreCase(page.remoteFilesDir)){
									// The target equals the bare remote folder only when the name
									// was empty, so nothing is queued in that case.
									bookInfo.addItemToDownloadQueue(remoteVideoTarget, false, false, intItemPage);
								}
								
								
								
								// check for posters
								if(type.equalsIgnoreCase("vema") || type.equalsIgnoreCase("vemp")){
									// Get the poster
									String pos = intItem.getString("v20a");
									
									// remote poster url
									String remotePosterUrl = page.remoteFilesDir +pos;
									String localPoster = localPathWithin(page.localFilesDir+"files/", pos);
									
									item.setPoster(remotePosterUrl);
									// An empty poster name makes the URL equal the folder. The
									// poster URL is still set, but nothing is queued and no local
									// poster is recorded.
									if(!remotePosterUrl.equalsIgnoreCase(page.remoteFilesDir)){
										bookInfo.addItemToDownloadQueue(remotePosterUrl, false, false, intItemPage);
										item.setLocalPoster(localPoster);
									}
								}
								
								if(type.equalsIgnoreCase("adv")){
									// Ad content is placed directly under the page's local folder
									// with an added "/" rather than under files/. The ad link is
									// the remote folder followed by the current target.
									String adContent = localPathWithin(page.localFilesDir+"/", remoteVideoTarget);
									remoteVideoTarget = page.remoteFilesDir + remoteVideoTarget;
									item.setType("adv");
									item.setLocalTarget(adContent);
									item.setAdLink(remoteVideoTarget);
								}
								
								if(type.equalsIgnoreCase("pal") || type.equalsIgnoreCase("aos")){
									// Audio is always treated as relative: it is stored locally
									// under files/, and the remote folder plus the name is queued
									// and becomes the target.
									String audioTarget = localPathWithin(page.localFilesDir+"files/", remoteVideoTarget);
									remoteVideoTarget = page.remoteFilesDir+remoteVideoTarget;
									
									bookInfo.addItemToDownloadQueue(remoteVideoTarget, false, false, intItemPage);
									item.setLocalTarget(audioTarget);
									item.setTarget(remoteVideoTarget);
									
									// audio may hide its controls
									if(intItem.has("v20d")) {
										// Controls are hidden only when "v20d" reads as boolean
										// false. The org.json getBoolean also accepts the strings
										// "true" and "false", and throws JSONException for any
										// other value.
										item.hidesAudioControls = intItem.getBoolean("v20d") == false;
									} 
								}
								
								// analytics label
								item.setAnalyticsLabel(intItem.getString("v22"));

							} else if (type.equalsIgnoreCase("img") || type.equalsIgnoreCase("iem")) {
								
								// a gallery keeps its images apart from the single target
								item.initGallery();
								

								if(intItem.has("v20")){
									item.setTitle(intItem.getString("v20"));
								}
								
								//see if it is slideshow; gallery images are only read then
								if(intItem.has("v20a") && intItem.has("v20d")){
									// Gallery images are read only when both the slideshow flag
									// "v20a" and the duration "v20d" exist.
									item.galleryIsSlidshow = intItem.getBoolean("v20a");
									item.galleryDuration = intItem.getInt("v20d");
								
									JSONArray galleryImages;
									try {
										// "v10" may hold one image object instead of an array.
										// That object is wrapped in a one-element array so the
										// loop below handles both forms.
										galleryImages = intItem.getJSONArray("v10");
									} catch (JSONException e) {
										galleryImages = new JSONArray();
										galleryImages.put(intItem.getJSONObject("v10"));
									}
									
									// the item is a gallery. galleryImages are of type "v10".. its a JSONArray
									for (int j = 0; j < galleryImages.length(); j++) {
										JSONObject image = galleryImages.getJSONObject(j);
										String v20 = image.has("v20") ? image.getString("v20") : null;
										String localV20 = localPathWithin(bookInfo.getLocalFilesDirectory() + "files/", v20);
										// Gallery images and their "v20c" companions are queued
										// with page index 0, not with this item's page.
										bookInfo.addItemToDownloadQueue(v20, false, false, 0);

										String v20a = image.has("v20a") ? image.getString("v20a") : null;

										String v20c = image.has("v20c") ? image.getString("v20c") : null;
										String localV20c = localPathWithin(bookInfo.getLocalFilesDirectory() + "files/", v20c);
										bookInfo.addItemToDownloadQueue(v20c, false, false, 0);

										String v20e = image.has("v20e") ? image.getString("v20e") : null;

										// The image's label "v22" defaults to an empty string,
										// while the other optional fields stay null when absent.
										item.addGalleryItem(localV20, v20, v20c, localV20c,
												image.has("v22")?image.getString("v22"):"", v20e, v20a);
									}
								}
								
							} else if (BookInfo.isHubType(type)){
								
								// Get hub url
								String hubUrl = intItem.getString("v20");
								item.setTarget(hubUrl);
								item.setTitle(intItem.getString("v21"));
								
								// get the hub section id
								Uri uri = Uri.parse(hubUrl);
								List<String> segments = uri.getPathSegments();
								// The path segment after "section" is the section id and the
								// segment before it is the hub id. For a path like /abc/section/42
								// the segments are [abc, section, 42], giving section "42" and hub
								// "abc". An index out of range throws a RuntimeException that
								// drops only this item.
								int sectionIndex = segments.indexOf("section");
								// assuming the next item in the section is the id
								String sectionId = segments.get(sectionIndex +1);
								item.setHubSectionId(sectionId);
								
								// if the hub is not loaded
								if(!bookInfo.isHubLoaded()){
									int hubIndex = sectionIndex - 1;
									// get the hub id
									String hubId = segments.get(hubIndex);
									// The host is everything in the URL before the first
									// occurrence of the hub id, and "api/" is then added to it.
									String hostUrl = hubUrl.substring(0, hubUrl.indexOf(hubId));
									// append api path
									hostUrl += "api/";
									// load the hubs here
									HubsLiteController hubsController = new HubsLiteController();
									int response =hubsController.loadCategoriesForPublication(hubId, hostUrl);
									// Only a response of 0 stores the controller and marks the hub
									// as loaded. After any other response, the next hub item tries
									// the load again.
									if(response == 0){
										// ok. that went well
										bookInfo.setHubController(hubsController);
										bookInfo.setHubLoaded(true);
									}
								}
							} else if(type.contentEquals("ani") || type.contentEquals("aem")){
								// This branch has its own catch-all, so a failure here is only
								// logged. The item still receives its geometry and is added to the
								// page.
								try {
									// is animation or animation media
									String animationPath = intItem.getString("v20");
									
									if(type.contentEquals("ani") || type.contentEquals("aem")){
										String bookUrl = bookInfo.getFlipbookFilesUrl();
										// check if the animation path is a relative path to this book's location we want absolute url
										if(!animationPath.contains("https://") && !animationPath.contains("http://")){
											animationPath = bookUrl + animationPath;
										}
									}
									
									item.setTarget(animationPath);
									
									if(type.contentEquals("aem")){
										String aemPoster = intItem.getString("v20a");
										String bookUrl = bookInfo.getFlipbookFilesUrl() + aemPoster;
										String localPoster = localPathWithin(bookInfo.getLocalFilesDirectory() + "files/", aemPoster);

										item.setPoster(bookUrl);
										// As with video posters, an empty poster name leaves the
										// URL equal to the book URL, so nothing is queued and no
										// local poster is set.
										if(!bookUrl.equalsIgnoreCase(bookInfo.getFlipbookFilesUrl())){
											bookInfo.addItemToDownloadQueue(bookUrl, false, false, intItemPage);
											item.setLocalPoster(localPoster);
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "Failed to set target for interactive item: " + e.getMessage());
								}
							} else {
								// A recognised type takes "v20" as its target when present. An
								// unknown type throws, and the catch at the end drops the item
								// with a warning.
								if(BookInfoConstants.isTypeRecognised(type)){
									// Not of the above but a recognised type
									// if it has configuration, the configuration
									// will be used
									if(intItem.has("v20")){
										item.setTarget(intItem.getString("v20"));	
									} else {
										Log.w(TAG, type+ " Type recognised but it has no explicit configuration");
										Log.w(TAG,intItem.toString());
									}	
								} else {
									// Unsupported item type
									throw new RuntimeException("\""+ type+"\" item is not supported by Apps");
								}
							}
						
							// Auto-start is derived from the dispatch type, which for hotspots is
							// the subtype.
							final boolean isAutoStartType = BookInfoConstants.isAutoStartType(type);
							item.setAutoStart(isAutoStartType);
							// position and size of the item
							item.setPosX(Integer.parseInt(intItem.getString("v16")));
							item.setPosY(Integer.parseInt(intItem.getString("v17")));
							item.setWidthItem(Integer.parseInt(intItem.getString("v18")));
							item.setHeightItem(Integer.parseInt(intItem.getString("v19")));

							// Rotation is optional: the null fallback of optString skips it when
							// "v19a" is absent.
							final String vAngle = intItem.optString("v19a", null);
							if (vAngle != null) {
								item.setRotation(Float.parseFloat(vAngle));
							}

							// colors
							if (intItem.has("v23b")) {
								final String vnonselcolr = intItem.getString("v23b");

								// Opacity defaults to fully opaque (1.0) when there is no "v24b".
								float vnonselcolrtrns = 1.0f;
								if (intItem.has("v24b")) {
									// there is transparency string
									final String vnonselcolorFrm = intItem.getString("v24b");
									// read the transparency value
									if (vnonselcolorFrm != null) {
										vnonselcolrtrns = Float.parseFloat(vnonselcolorFrm);
									}
								}
								item.setNormalColor(vnonselcolr, vnonselcolrtrns);
							}
							if (intItem.has("v23a")) {
								final String vselcolr = intItem.getString("v23a");

								// The selected colour follows the same rule as the normal colour,
								// with "v24a" as its optional opacity.
								float vselcolrTrns = 1.0f;
								if (intItem.has("v24a")) {
									// there is transparency
									final String vselcolrTrnsForm = intItem.getString("v24a");
									if (vselcolrTrnsForm != null) {
										vselcolrTrns = Float.parseFloat(vselcolrTrnsForm);
									}
								}
								item.setSelectedColor(vselcolr, vselcolrTrns);
							}
							
							// analytics label
							item.setAnalyticsLabel(intItem.getString("v22"));

							// text content for info type items only
							if (type.equalsIgnoreCase("info")) {
								// Info items take their text from "v21" and their title from
								// "v20". Both paths of this branch add the item to the page.
								if(intItem.has("v21")){
									item.setTextContent(intItem.getString("v21"));	
								}
								
								if(intItem.has("v20")){
									item.setTitle(intItem.getString("v20"));
								}
								page.putInteractiveItem(item);
							} else {
								page.putInteractiveItem(item);
							}
						} catch (RuntimeException e){
							Log.w(TAG, "Unsupported item found", e);
						}
					} catch (Exception e) {
						Log.e(TAG, "Skipped interactive item due to exception: ", e);
						// Returning here also skips notifyItemsChanged for the failing entry, and
						// no later entry is read.
						return false;
					}
					// Listeners are notified once per entry rather than once at the end.
					page.notifyItemsChanged();
				}
			}
		} catch (JSONException e) {
			return false;
		} catch (NullPointerException e) {
			Log.e(TAG, "Interactive items could not be read for page. ", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns dir + name unchanged, but only after both have been canonicalised and the target
	 * proved to be the folder itself or inside it. For example, the name "../x" under
	 * /data/b/files/ resolves to /data/b/x and throws. An IOException is rethrown as
	 * IllegalArgumentException, so callers only ever see a RuntimeException.
	 */
	private static String localPathWithin(String dir, String name) {
		String path = dir + name;
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as /data/b/files2 from passing as inside
			// /data/b/files.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new IllegalArgumentException("File name points outside its folder: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("File name could not be resolved: " + name, e);
		}
		return path;
	}

}
