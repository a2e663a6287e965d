/*
 * Describes one interactive element placed on a book page: its position, size, rotation and page
 * number, plus the settings for each kind of element (hotspot, video, button, external content or
 * image gallery). These are plain fields set one by one through setters or the short constructor.
 * Colors arrive as hex strings with a separate opacity and are stored as packed ARGB ints. Gallery
 * entries are built in place from raw strings by addGalleryItem, which creates the list on first
 * use, and getGalleryItems never returns null. isEmbedded combines an explicit flag with a check
 * of the type code.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.graphics.Color;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InteractiveItem implements Serializable {
    private int posX;
    private int posY;
    private int widthItem;
    private int heightItem;
    /**
     * This is a boxed Float, so it is null until a rotation is set, and getRotation returns that
     * null as is.
     */
    private Float rotation;
    private boolean autoStart = false;
    private int pageNo;
    public boolean hidesAudioControls = false;

    //HotSpot
    private String textContent;
    public String target;
    public String localTarget;
    private String adLink;
    private String analyticsLabel;
    public String hotspotType;

    public String localPoster; //Local address for the poster

    //Video
    public String videoType;

    //HotSpot Buttons
    public int padding;
    public String title;
    private boolean embedded;
    public int normalColor;
    public int selectedColor;
    public int delayDuration;

    //EXT
    public String type;
    private String hubSectionId;
    public String poster;

    //ImageGallery
    public boolean galleryIsSlidshow;
    public int galleryDuration;
    /**
     * The list stays null until initGallery or the first addGalleryItem runs. Calling initGallery
     * again replaces the list and drops the entries it already held.
     */
    private ArrayList<ImageGalleryItem> galleryItems;

    public InteractiveItem() {
    }

    /**
     * Sets only the geometry and the type; every other field keeps its default (null, 0 or false)
     * until a setter runs.
     */
    public InteractiveItem(int posX, int posY, int widthItem,int heightItem, String type ) {
        this.posX = posX;
        this.posY = posY;
        this.widthItem = widthItem;
        this.heightItem = heightItem;
        this.type = type;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        // Gives "type, hotspotType", with an empty second part when hotspotType is null, so a
        // video with no hotspot type prints "video, ".
        builder.append(type)
                .append(", ")
                .append(hotspotType == null ? "" : hotspotType);

        return builder.toString();
    }

    /**
     * Returns a list of gallery items.
     * Returns an empty list if there are no gallery items.
     */
    @NonNull
    public List<ImageGalleryItem> getGalleryItems()
    {
        // When entries exist, the live list itself is returned, so a caller's changes reach this
        // item. In the other case the fresh empty list is not stored, so anything added to it is
        // lost.
        List<ImageGalleryItem> result = new ArrayList<>();

        if (galleryItems != null)
        {
            result = galleryItems;
        }

        return result;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHubSectionId() {
        return hubSectionId;
    }

    public void setHubSectionId(String hubSectionId) {
        this.hubSectionId = hubSectionId;
    }

    /**
     * A null color leaves normalColor unchanged. A value without '#' loses any "0x" and gains a
     * leading '#', so "0xFF8800" becomes "#FF8800". Color.parseColor throws
     * IllegalArgumentException on text it cannot read. The alpha is a 0..1 fraction scaled to
     * 0..255 and rounded, so 0.5 gives 127.5, which rounds to 128. The parsed color's own alpha is
     * replaced.
     */
    public void setNormalColor(String normalColor,float alpha) {
        if(normalColor == null){
            return;
        }
        if(!normalColor.contains("#")){
            normalColor = "#"+ normalColor.replace("0x", "");
        }
        int color = Color.parseColor(normalColor);
        alpha = 255 * alpha;
        this.normalColor = Color.argb(Math.round(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Uses the same string and alpha conversion as setNormalColor, but stores the result in
     * selectedColor.
     */
    public void setSelectedColor(String selectedColor,float alpha) {
        if(selectedColor == null){
            return;
        }
        if(!selectedColor.contains("#")){
            selectedColor = "#"+ selectedColor.replace("0x", "");
        }
        int color = Color.parseColor(selectedColor);
        alpha = 255 * alpha;
        this.selectedColor = Color.argb(Math.round(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setDelayDuration(int delay) {
        // Zero or negative delays become 1, so the stored delay is at least 1; for example, -5 is
        // stored as 1 and 3 stays 3.
        this.delayDuration = delay<= 0 ? 1 : delay;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHotspotType() {
        return hotspotType;
    }

    public void setHotspotType(String type) {
        this.hotspotType = type;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getWidthItem()    {
        return widthItem;
    }

    public void setWidthItem(int widthItem) {
        this.widthItem = widthItem;
    }

    public int getHeightItem() {
        return heightItem;
    }

    public void setHeightItem(int heightItem) {
        this.heightItem = heightItem;
    }

    public Float getRotation() {
        return rotation;
    }

    public void setRotation(Float rotation) {
        this.rotation = rotation;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getLocalTarget() {
        return localTarget;
    }

    public void setLocalTarget(String localTarget) {
        this.localTarget = localTarget;
    }

    public String getAdLink() {
        return adLink;
    }

    public void setAdLink(String adLink) {
        this.adLink = adLink;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setLocalPoster(String localPoster) {
        this.localPoster = localPoster;
    }


    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setAnalyticsLabel(String aLabel) { this.analyticsLabel = aLabel; }

    public void initGallery() {
         galleryItems = new ArrayList<>();
    }

    public Boolean isAutoStart() {
        return autoStart;
    }

    /**
     * The value is auto-unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The arguments follow the item constructor's order, which puts localImage before remoteImage
     * but remoteThumbnail before localThumbnail, so callers must match it. Entries are appended,
     * so each index reflects the order of calls, and setGalleryItemDescription depends on that
     * order.
     */
    public void addGalleryItem(
            String localImage, String remoteImage,
            String remoteThumbnail, String localThumbnail,
            String title, String description, String link)
    {
        ImageGalleryItem item = new ImageGalleryItem(
                localImage, remoteImage,
                remoteThumbnail, localThumbnail,
                title, description, link);

            if (galleryItems == null)
            {
                initGallery();
            }

            galleryItems.add(item);
    }

    /**
     * Replaces the description of an existing entry by index. It throws NullPointerException if no
     * gallery has been created yet, and IndexOutOfBoundsException for an index outside 0..size-1.
     */
    public void setGalleryItemDescription(int galleryItemIndex, String description) {
        this.galleryItems.get(galleryItemIndex).description = description;
    }

    public boolean isEmbedded() {
        boolean result = this.embedded;

        // The item counts as embedded when the flag is set or the type is one of four codes. "iem"
        // matches in any case, but the other three must match exactly. type must not be null when
        // the flag is false, because it is dereferenced here.
        if (!result && (this.type.equalsIgnoreCase("iem") || this.type.contentEquals("vemp")
            || this.type.contentEquals("vema") || this.type.contentEquals("aem"))) {
            result = true;
        }


        return result;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
}
