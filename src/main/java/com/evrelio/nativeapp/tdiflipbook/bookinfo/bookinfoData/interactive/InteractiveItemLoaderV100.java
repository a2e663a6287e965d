/*
 * Turns one page's interactive-item JSON into InteractiveItem objects attached to that Page, and
 * queues each item's media on the BookInfo download queue. The JSON is fetched from the book's
 * remote files URL, with a matching path under the local files directory also passed to the fetch.
 * Each entry in "items" has its type code normalised, gets fields filled according to that type,
 * and then goes through shared colour, placement, autostart and analytics steps. Every local file
 * path goes through localPath, which keeps it inside the directory it was built from. The method
 * returns true once the page is processed and false when the page JSON cannot be read or an item
 * fails with a checked exception.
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
import java.math.BigDecimal;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader for this version of the interactive-item JSON format; its only state is the log tag, so
 * one instance can serve any number of pages.
 */
public class InteractiveItemLoaderV100 implements InteractiveItemLoader {

    private final static String TAG = "IntItemLoaderV100";

    /**
     * Builds the local path by plain concatenation, so baseDir must end with a separator. It then
     * rejects any child that resolves outside baseDir: with baseDir "/data/book/files/" and child
     * "../x", the canonical target "/data/book/x" fails the check and IllegalArgumentException is
     * thrown.
     */
    private static String localPath(String baseDir, String child) {
        String path = baseDir + child;
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/book/files2" from passing a
            // plain prefix test against "/data/book/files".
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Local path outside of book files: " + child);
            }
        } catch (IOException e) {
            // Wrapping the IOException as an unchecked exception means the per-item
            // RuntimeException handler skips only that item instead of ending the whole page load.
            throw new IllegalArgumentException("Local path could not be resolved: " + child, e);
        }
        return path;
    }

    @Override
    public Boolean loadInteractiveItemsWithCallBack(BookInfo bookInfo, Page curPage) {
        // The file name is the page number, so page 7 reads "pages/interactive/7.json" from both
        // the remote and the local location.
        String interactiveItemName = curPage.pageNumber + ".json";

        String jsonUrl = bookInfo.getFlipbookFilesUrl() + "pages/interactive/" + interactiveItemName;
        String localUrl = bookInfo.getLocalFilesDirectory() + "pages/interactive/" + interactiveItemName;
        JSONArray interactiveItems;
        int pageNumber;

        // If this returns null, the first read below throws NullPointerException, which the final
        // catch turns into a false result.
        JSONObject result =  FlipbookUtils.getUriJsonObject(jsonUrl, localUrl);
        if(curPage.getPageNumber() == 4 ){
            Log.e(TAG, "");
        }
        try {
            interactiveItems = result.getJSONArray("items");
            // The JSON page number is one-based; subtracting one gives the index passed with the
            // poster, image and hub-related downloads, so "page": 5 becomes 4.
            pageNumber = result.getInt("page")-1;
            if(interactiveItems != null) {
                int interactiveItemsCount = interactiveItems.length();

                for (int y = 0; y < interactiveItemsCount; y++) {
                    // Errors are handled at two levels. The inner try skips one item on any
                    // RuntimeException. This outer catch gets checked exceptions such as
                    // JSONException from a missing required key, and it ends the whole page with
                    // false.
                    try {
                        JSONObject interactiveItemObject = interactiveItems.getJSONObject(y);
                        InteractiveItem newItem = new InteractiveItem();

                        String category = interactiveItemObject.getString("category");

                        String type = interactiveItemObject.getString("type");

                        newItem.setType(type);

                        boolean isEmbedded = false;

                        // "hot" items are drawn as hotspots and "emb" items as embedded content;
                        // any other category leaves both unset.
                        if(category.equalsIgnoreCase("hot")) {
                            newItem.setHotspotType(type);
                        }
                        else if(category.equalsIgnoreCase("emb")) {
                            newItem.setEmbedded(true);
                            isEmbedded = true;
                        }

                        // The resource is copied into both the text content and the target as
                        // defaults; the type branches below may overwrite either one.
                        if(interactiveItemObject.has("resource")) {
                          newItem.setTextContent(interactiveItemObject.getString("resource"));
                          newItem.setTarget(interactiveItemObject.getString("resource"));
                        }
                        // The chain below maps each accepted alias to a single type code ("wp"
                        // becomes "wpg", "inf" becomes "info", "frm" becomes "fwp") and fills the
                        // fields that type needs.
                        try {


                        // For web pages "resource" and "title" are required; if either is missing,
                        // the JSONException aborts the page instead of skipping the item.
                        if(type.equalsIgnoreCase("wp") || type.equalsIgnoreCase("wpg")) {
                            type = "wpg";
                            newItem.setTarget(interactiveItemObject.getString("resource"));
                            newItem.setTitle(interactiveItemObject.getString("title"));
                            if(bookInfo.getContext() != null && interactiveItemObject.has("v29d") &&
                                    interactiveItemObject.has("v29e")){
                                // Padding is used only when both keys are present: v29d on tablets
                                // and v29e otherwise. A non-numeric value throws
                                // NumberFormatException, so only this item is skipped.
                                boolean tablet = bookInfo.getContext().getResources().getBoolean(R.bool.tablet);

                                if(tablet){
                                    newItem.setPadding(Integer.parseInt(interactiveItemObject.getString("v29d")));
                                }
                                else{
                                    newItem.setPadding(Integer.parseInt(interactiveItemObject.getString("v29e")));
                                }
                            }
                        }
                        else if(type.equalsIgnoreCase("inf") || type.equalsIgnoreCase("info")) {

                            // Description and title are optional here, so an info item with
                            // neither is still added.
                            type = "info";
                            if(interactiveItemObject.has("description")) {
                                newItem.setTextContent(interactiveItemObject.getString("description"));
                            }
                            if(interactiveItemObject.has("title")) {
                                newItem.setTitle(interactiveItemObject.getString("title"));
                            }

                        }
                        else if(type.equalsIgnoreCase("frm") || type.equalsIgnoreCase("fwp")) {

                           // Framed web pages use the same resource, title and padding rules as
                           // "wpg".
                           type = "fwp";
                           newItem.setTarget(interactiveItemObject.getString("resource"));
                           newItem.setTitle(interactiveItemObject.getString("title"));
                            if(bookInfo.getContext() != null && interactiveItemObject.has("v29d") &&
                                    interactiveItemObject.has("v29e")){
                                boolean tablet = bookInfo.getContext().getResources().getBoolean(R.bool.tablet);

                                if(tablet){
                                    newItem.setPadding(Integer.parseInt(interactiveItemObject.getString("v29d")));
                                }
                                else{
                                    newItem.setPadding(Integer.parseInt(interactiveItemObject.getString("v29e")));
                                }
                            }
                        }
                        else if(type.equalsIgnoreCase("vid")) {


                            // "source" sets the video type; only the value "relative" makes the
                            // video a local file to download.
                            String videoType = null;
                            if(interactiveItemObject.has("source")) {
                                videoType = interactiveItemObject.getString("source");
                            }

                            newItem.setVideoType(videoType);

                            String target = interactiveItemObject.getString("resource");
                            // For relative videos only the last path segment is kept, so
                            // "media/videos/intro.mp4" is stored as files/media/videos/intro.mp4
                            // under the page's local directory.
                            if(videoType != null && videoType.contentEquals("relative")) {
                                Uri localUri = Uri.parse(target);
                                String localTarget = localPath(curPage.localFilesDir + "files/media/videos/", localUri.getLastPathSegment());
                                newItem.setLocalTarget(localTarget);
                                newItem.setTarget(target);
                                bookInfo.addItemToDownloadQueue(target, false, false,newItem.getPageNo());
                            }
                            newItem.setTarget(target);


                            // Videos become "vemp" when embedded and "pvl" otherwise; the type set
                            // here is replaced again by the shared type assignment further down.
                            if(isEmbedded) {
                                type = "vemp";
                            }else {
                                type = "pvl";
                            }
                            newItem.setType(type);

                            if(interactiveItemObject.has("poster")) {
                                String posterUri = interactiveItemObject.getString("poster");
                                // The poster's local path is the poster URI with the book's files
                                // URL removed, placed under the page's files/ directory.
                                String posterTarget = localPath(curPage.localFilesDir + "files/", posterUri.replace(bookInfo.getFlipbookFilesUrl(),""));

                                newItem.setPoster(posterUri);

                                // A poster equal to the page's remote directory is neither
                                // downloaded nor given a local copy.
                                if(!posterUri.equalsIgnoreCase(curPage.remoteFilesDir))
                                {
                                    bookInfo.addItemToDownloadQueue(posterUri, false, false, pageNumber);
                                    newItem.setLocalPoster(posterTarget);
                                }
                            }
                        }
                        else if(type.equalsIgnoreCase("aud")) {
                            // Audio is always treated as a local file: it is queued for download
                            // and stored by last path segment under files/media/audio/.
                            String target = interactiveItemObject.getString("resource");
                            Uri localUri = Uri.parse(target);
                            String localTarget = localPath(curPage.localFilesDir + "files/media/audio/", localUri.getLastPathSegment());
                            newItem.setLocalTarget(localTarget);
                            newItem.setTarget(target);
                            bookInfo.addItemToDownloadQueue(target, false, false,newItem.getPageNo());

                            // Controls stay visible unless "hideControls" says otherwise.
                            newItem.hidesAudioControls = false;
                            if(interactiveItemObject.has("hideControls")){
                                newItem.hidesAudioControls = interactiveItemObject.getBoolean("hideControls");
                            }

                            type = "pal";
                            newItem.setType(type);

                        }
                        else if(type.equalsIgnoreCase("ad") || type.equalsIgnoreCase("adv")) {

                            // Ads keep the resource as target and the "action" value as the ad
                            // link. Both default to "" when missing, so an ad with no resource
                            // still gets a local path built from the resource's last path segment.
                            type = "adv";

                            String adAction = interactiveItemObject.has("action") ? interactiveItemObject.getString("action") : "";
                            String adResource = interactiveItemObject.has("resource") ? interactiveItemObject.getString("resource") : "";

                            newItem.setTarget(adResource);
                            newItem.setType("adv");

                            Uri localUri = Uri.parse(adResource);
                            String localTarget = localPath(curPage.localFilesDir + "files/media/audio/", localUri.getLastPathSegment());
                            newItem.setLocalTarget(localTarget);
                            newItem.setAdLink(adAction);

                        }
                        else if(type.equalsIgnoreCase("aos") || type.equalsIgnoreCase("adv") || type.equalsIgnoreCase("pal") ||
                                type.equalsIgnoreCase("vos") || type.equalsIgnoreCase("ad")) {

                            String videoType = null;

                            if(interactiveItemObject.has("source")) {
                                videoType = interactiveItemObject.getString("source");
                            }

                            newItem.setVideoType(videoType);

                            // Unlike the "vid" branch, a relative resource here keeps its full
                            // relative path under files/, and the target is then prefixed with the
                            // page's remote directory.
                            String target = interactiveItemObject.getString("resource");
                            if(videoType != null && videoType.contentEquals("relative")) {
                                String localTarget = localPath(curPage.localFilesDir + "files/", target);
                                target = curPage.remoteFilesDir + target;

                                newItem.setLocalTarget(localTarget);
                                newItem.setTarget(target);
                                bookInfo.addItemToDownloadQueue(target, false, false, newItem.getPageNo());
                            }
                            newItem.setTarget(target);


                            // The target is queued here as well as inside the relative case, so a
                            // relative resource can be queued more than once.
                            if(!target.equalsIgnoreCase(curPage.remoteFilesDir))
                                bookInfo.addItemToDownloadQueue(target, false, false,pageNumber);

                            // For "pal"/"aos", the local target is the target with remoteFilesDir
                            // removed, placed under files/.
                            if(type.equalsIgnoreCase("pal") || type.equalsIgnoreCase("aos")) {

                                // For "pal" and "aos" the local target is built again by removing
                                // the remote directory from the target. For "some/a.mp3" this
                                // gives files/some/a.mp3 under the page's local directory.
                                String localTarget = localPath(curPage.localFilesDir + "files/", target.replace(curPage.remoteFilesDir, ""));

                                bookInfo.addItemToDownloadQueue(target, false, false, pageNumber);

                                newItem.setLocalTarget(localTarget);
                                newItem.setTarget(target);

                                if(interactiveItemObject.has("hideControls")){
                                    newItem.hidesAudioControls = interactiveItemObject.getBoolean("hideControls");
                                }
                            }

                            // "analyticsLabel" is required in this branch; a missing label is a
                            // JSONException, which ends the page load with false.
                            newItem.setAnalyticsLabel(interactiveItemObject.getString("analyticsLabel"));
                        }
                        else if(type.equalsIgnoreCase("img")) {
                            // Images become "iem" when embedded and stay "img" otherwise.
                            if(isEmbedded) {
                                type = "iem";
                            }
                            else {
                                type = "img";
                            }

                            newItem.initGallery();
                            if(interactiveItemObject.has("title")) {
                                newItem.setTitle(interactiveItemObject.getString("title"));
                            }

                            // With "autoplay" present the gallery is a slideshow, and "transition"
                            // with a "delay" must also be present; the delay sets the slide
                            // duration.
                            if(interactiveItemObject.has("autoplay")) {
                                boolean doesAutoplay = interactiveItemObject.getBoolean("autoplay");

                                newItem.galleryIsSlidshow = doesAutoplay;
                                newItem.galleryDuration = 1000;
                                newItem.galleryDuration = interactiveItemObject.getJSONObject("transition").getInt("delay");
                            }

                            // Each gallery entry needs both "resource" and "thumbnail". Both are
                            // downloaded into files/media/pictures/ under the book's local
                            // directory (not the page's), keyed by last path segment, so two
                            // images with the same file name share one local file.
                            JSONArray galleryArry = interactiveItemObject.getJSONArray("items");
                            for(int l = 0; l < galleryArry.length(); l++) {
                                JSONObject thisItem = galleryArry.getJSONObject(l);

                                String imageResource = thisItem.getString("resource");
                                String imageThumbResource = thisItem.getString("thumbnail");

                                Uri imgUri = Uri.parse(imageResource);
                                Uri thumbUri = Uri.parse(imageThumbResource);

                                String targetImgResource = localPath(bookInfo.getLocalFilesDirectory() + "files/media/pictures/", imgUri.getLastPathSegment());
                                String targetThumbResource = localPath(bookInfo.getLocalFilesDirectory() + "files/media/pictures/", thumbUri.getLastPathSegment());

                                bookInfo.addItemToDownloadQueue(imgUri, new File(targetImgResource), false,false, pageNumber);
                                bookInfo.addItemToDownloadQueue(thumbUri, new File(targetThumbResource), false, false, pageNumber);

                                // A missing action or description is passed on as null, while a
                                // missing title becomes "".
                                String action = thisItem.has("action") ? thisItem.getString("action") : null;
                                String imageLink = thisItem.has("description") ? thisItem.getString("description") : null;
                                String title = thisItem.has("title") ? thisItem.getString("title") : "";

                                newItem.addGalleryItem(targetImgResource, imageResource, imageThumbResource, targetThumbResource, title,imageLink, action);

                            }

                        }
                        else if(BookInfo.isHubType(type)) {
                            // Hub links need "resource" and "title", and the hub section id is
                            // read from the path segment that follows "section".
                            String target = interactiveItemObject.getString("resource");

                            newItem.setTarget(target);
                            newItem.setTitle(interactiveItemObject.getString("title"));

                            Uri localUri = Uri.parse(target);

                            List<String> paths = localUri.getPathSegments();

                            int hubIndex = paths.indexOf("section");
                            String sectionId = paths.get(hubIndex + 1);

                            newItem.setHubSectionId(sectionId);

                            // Hub categories are loaded at most until one load succeeds, because
                            // the loaded flag is stored on the book. A failed load leaves the flag
                            // unset, so the next hub item on any page tries again.
                            if(!bookInfo.isHubLoaded() ){
                                String pictureTitle = paths.get(hubIndex - 1);
                                int picTitleIndex = target.indexOf(pictureTitle);
                                String apiEndpoint = target.substring(0,picTitleIndex)+"api/";

                                HubsLiteController hubController = new HubsLiteController();
                                int status = hubController.loadCategoriesForPublication(pictureTitle, apiEndpoint);

                                // 0 means the categories were loaded
                                if(status == 0) {
                                    bookInfo.setHubController(hubController);
                                    bookInfo.setHubLoaded(true);
                                }

                            }

                        }
                        else if(type.contentEquals("ani")
                                || type.contentEquals("aem")) {

                            try {
                                String resource = interactiveItemObject.getString("resource");

                                // A resource without an http or https scheme is treated as
                                // relative to the book's files URL.
                                if((type.contentEquals("ani")
                                        || type.contentEquals("aem")) &&
                                        !resource.contains("https://") && !resource.contains("http://")) {
                                    resource = bookInfo.getFlipbookFilesUrl() + resource;
                                }



                                newItem.setTarget(resource);
                                if(type.contentEquals("aem")) {

                                    // For "aem" the poster is required. If it is missing, the
                                    // JSONException is caught just below and only logged, so the
                                    // item is still added with whatever target was already set.
                                    String emPoster = interactiveItemObject.getString("poster");
                                    String emUri = bookInfo.getFlipbookFilesUrl()+ emPoster;
                                    String emTarget = localPath(bookInfo.getLocalFilesDirectory() + "files/", emPoster);

                                    newItem.setPoster(emUri);

                                    if(!emUri.equalsIgnoreCase(bookInfo.getFlipbookFilesUrl()))
                                    {
                                        bookInfo.addItemToDownloadQueue(emUri, false, false,pageNumber);
                                        newItem.setLocalPoster(emTarget);
                                    }
                                }

                            }
                            catch (Exception e){
                                Log.e(TAG,"Failed to set target for interactive item: " + e.getMessage());
                            }

                        }
                        else if(!BookInfoConstants.isTypeRecognised(type)) {
                            throw new RuntimeException("\"" + type+ "\" item is not supported by Apps");

                        }
                        else {
                            // A recognised type with no branch of its own still gets the resource
                            // as its target, if a resource exists and no target was set.
                            if(newItem.getTarget() == null && interactiveItemObject.has("resource")){
                                newItem.setTarget(interactiveItemObject.getString("resource"));
                            }
                            else{
                                Log.w(TAG, type + " Type recognised but it has no explicit configuration");
                            }

                        }

                        // An explicit "autoplay" sets autostart for every type except embedded
                        // images, and plain images are always forced to false. Without the key,
                        // the default for the type comes from BookInfoConstants.
                        if(interactiveItemObject.has("autoplay") && !type.equalsIgnoreCase("iem")) {
                            boolean autoStart = interactiveItemObject.getBoolean("autoplay");
                            if(type.equalsIgnoreCase("img")) {
                                autoStart = false;
                            }

                            newItem.setAutoStart(autoStart);
                        }
                        else {
                            try {
                                if(newItem.videoType != null) {
                                    if(newItem.videoType.equals("yvideo")) {}
                                    else if(newItem.videoType.equals("vvideo")) {}
                                }
                                else {
                                    if(type.equalsIgnoreCase("iem")) {

                                    }
                                }
                            }
                            catch (Exception e){
                                Log.e(TAG, "Failed to determine video type for autoplay", e);
                            }

                            newItem.setAutoStart(BookInfoConstants.isAutoStartType(type));

                        }
                        // Hotspots are stored with type "hot", and the normalised type moves into
                        // the hotspot type; this replaces the raw type set near the top.
                        if(category.equalsIgnoreCase("hot")) {
                            newItem.setType("hot");
                            newItem.setHotspotType(type);
                        }
                        else {
                            newItem.setType(type);

                        }
                        if(category.equalsIgnoreCase("hot")) {
                            if(interactiveItemObject.has("rollout")) {
                                JSONObject rollOut = interactiveItemObject.getJSONObject("rollout");
                                // Opacity defaults to 1.0 when absent; "colour" is required, so a
                                // missing colour ends the page load through the checked-exception
                                // path.
                                newItem.setNormalColor(rollOut.getString("colour"), rollOut.has("opacity") ? BigDecimal.valueOf(rollOut.getDouble("opacity")).floatValue(): 1.0f);
                            }
                            if (interactiveItemObject.has("rollover")) {
                                JSONObject rollOver = interactiveItemObject.getJSONObject("rollover");
                                newItem.setSelectedColor(rollOver.getString("colour"), rollOver.has("opacity") ? BigDecimal.valueOf(rollOver.getDouble("opacity")).floatValue(): 1.0f);
                            }
                        }
                        if(interactiveItemObject.has("placement")){
                            JSONObject placement = interactiveItemObject.getJSONObject("placement");
                            // Placement values are percentages of the original page size. With a
                            // 1000-unit page width and x of 12.5, posX is round(1000 × 0.125) =
                            // 125.
                            newItem.setPosX((int)Math.round(bookInfo.getOrgPageWidth() * (placement.getDouble("x")/100.0)));
                            newItem.setPosY((int)Math.round(bookInfo.getOrgPageHeight() * (placement.getDouble("y")/100.0)));
                            newItem.setWidthItem((int)Math.round(bookInfo.getOrgPageWidth() * (placement.getDouble("width")/100.0)));
                            newItem.setHeightItem((int)Math.round(bookInfo.getOrgPageHeight() * (placement.getDouble("height")/100.0)));

                            // Rotation is read as a string and parsed; a value that is not a
                            // number skips the item through the inner handler, and a missing key
                            // means 0.
                            if(placement.has("rotation")){
                                String rotation = placement.getString("rotation");
                                if(rotation!=null) {
                                    newItem.setRotation(Float.parseFloat(rotation));
                                }
                                else{
                                    newItem.setRotation(0f);
                                }
                            }
                            else
                            {
                                newItem.setRotation(0f);
                            }
                        }

                            newItem.setEmbedded(isEmbedded);

                            // Embedded items always autostart, which overrides the autostart value
                            // chosen above.
                            if(isEmbedded == true){
                                newItem.setAutoStart(true);
                            }

                            // The analytics label is optional here; when present it replaces any
                            // label set in the type branch.
                            if(interactiveItemObject.has("analyticsLabel")){
                                newItem.setAnalyticsLabel(interactiveItemObject.getString("analyticsLabel"));
                            }

                            // The item is added only after every step above succeeds, so a skipped
                            // item leaves nothing on the page.
                            curPage.putInteractiveItem(newItem);

                        }

                        catch (RuntimeException e) {
                            // Catches unchecked failures such as unsupported types, path escapes
                            // and number parsing, skips that item and continues with the next one.
                            Log.w(TAG, "Unsupported item found", e);
                        }


                    }
                    catch (Exception e){

                        Log.e(TAG, "Skipped interactive item due to exception: ", e);
                        // Returning here stops the loop, so items after the failing one are not
                        // read and notifyItemsChanged is never called. Items added before the
                        // failure stay on the page.
                        return false;
                    }

                }
                // Listeners are told once, after the whole loop, rather than once for each item.
                curPage.notifyItemsChanged();
            }

        }
        catch (JSONException jsonException){
            // A missing "items" array or "page" number makes the whole page fail without a log
            // entry.
            return false;
        }
        catch (NullPointerException nullEx) {
            Log.e(TAG, "Interactive items could not be read for page. ", nullEx);
            return false;
        }

        return true;

    }
}
