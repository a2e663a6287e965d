/*
 * Holds one analytics event as immutable values: an event name (normally one of the constants
 * below), its value, the publication URL, the page it came from and an environment code, stamped
 * with the creation time. StatsService queues these items and sends each field as a query
 * parameter of one GET request.
 */
package com.evrelio.nativeapp.tdiflipbook.stats;

public class StatsItem {

    /**
     * These names become query parameter keys: StatsService sends the item's name as the key and
     * the item's value as that key's value.
     */
    public static final String STAT_PUBLICATION_VIEWED = "Publication_Viewed";
    public static final String STAT_INFO_PANEL = "Info_panel";
    public static final String STAT_PRINT_PAGES = "Print_pages";
    public static final String STAT_CONTENTS_PAGE_CLICK = "Contents_Jump_To_Page";
    public static final String STAT_CONTENTS_WEB_CLICK = "Contents_Weblink_Clicked";
    public static final String STAT_KEYWORD_SEARCH = "Keyword_Search";
    public static final String STAT_SENT_COMMENT = "Sent_Comment";
    public static final String STAT_BOOKMARK_SHARED = "Bookmark_Shared";
    public static final String STAT_BOOKMARK_CLICKED = "Bookmark_Clicked";
    public static final String STAT_TOP_BANNER_PAGE_CLICK = "Top_Banner_Jump_to_page";
    public static final String STAT_TOP_BANNER_LINK_CLICK = "Top_Banner_Weblink_Clicked";
    public static final String STAT_PAGE_TURN = "Page_turn";
    public static final String STAT_ZOOMED_PAGE = "Zoomed_page";
    public static final String STAT_AD_OPENED = "Advert_Opened";
    public static final String STAT_AD_LINK_CLICKED = "Advert_Link_clicked";
    public static final String STAT_GALLERY_OPENED = "Image_Gallery_Opened";
    public static final String STAT_GALLERY_LINK_CLICK = "Image_Gallery_Link_clicked";
    public static final String STAT_VIDEO_PLAYED = "Video_Played";
    public static final String STAT_AUDIO_PLAYED = "Audio_Played";
    public static final String STAT_ANIMATION_PLAYED = "Animation_Played";
    public static final String STAT_SHARED_NATIVE = "Shared_Native";
    public static final String STAT_NUMBER_CALLED = "Number_Called";
    public static final String STAT_WEBSITE_VISITED = "Websites_visited";

    private final String name;
    private final String value;
    private final String publicationurl;
    /**
     * Sent as the fromPage query parameter.
     */
    private final int pageNumber;
    private final long timestamp;
    /**
     * Matched against StatsService.PRODUCTION, TEST, DEV and SANDBOX to pick the endpoint; any
     * other number falls back to the production URL.
     */
    private final int environment;

    public StatsItem(String name, String value, String publicationurl, int pageNumber, int environment) {
        this.environment = environment;
        this.name = name;
        this.value = value;
        this.pageNumber = pageNumber;
        this.publicationurl = publicationurl;
        // Taken when the item is built, not when it is sent, so an item that is requeued after
        // failures still reports its original time.
        this.timestamp = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getPublicationurl() {
        return publicationurl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getEnvironment() {
        return environment;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
