/*
 * Defines string keys and short type codes for interactive buttons, plus three static checks on a
 * button's type string. isHotspot compares against the hotspot code ignoring case.
 * isTypeRecognised accepts any listed button type code, including the hotspot, go-to-page and
 * animation codes. isAutoStartType accepts a seven-code subset of those. The class is abstract and
 * has only static members, so it is reached through its fields and methods by class name.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

public abstract class BookInfoConstants {

    /**
     * Each of these key constants holds a string identical to its own name, so a key can be
     * compared or logged without a lookup.
     */
    public static final String TDIButtonIconKey = "TDIButtonIconKey";
    public static final String TDIButtonTitleKey = "TDIButtonTitleKey";
    public static final String TDIButtonLinkKey = "TDIButtonLinkKey";
    public static final String TDIButtonTypeKey = "TDIButtonTypeKey";
    public static final String TDIButtonVideoTypeKey = "TDIButtonVideoTypeKey";
    public static final String TDIButtonRolloutKey = "TDIButtonRolloutKey";
    public static final String TDIButtonRolloverKey = "TDIButtonRolloverKey";
    public static final String TDIButtonRolloutOpacityKey = "TDIButtonRolloutOpacityKey";
    public static final String TDIButtonRolloverOpacityKey = "TDIButtonRolloverOpacityKey";
    public static final String TDIButtonRolloverAutoPlayKey = "TDIButtonRolloverAutoPlayKey";
    /**
     * The type codes below are short strings matched against a button's type value.
     * isTypeRecognised and isAutoStartType match them exactly and case-sensitively through a
     * String switch.
     */
    public static final String TDIButtonTypeHubWrite = "write";
    public static final String TDIButtonTypeHubArticle = "article";
    public static final String TDIButtonTypeHubTwitter = "twit";
    public static final String TDIButtonTypeHubFacebook = "fbook";
    public static final String TDIButtonTypeHubFlickr = "flickr";
    public static final String TDIButtonTypeHubSlideshare = "slide";
    public static final String TDIButtonTypeHubVimeo = "vimeo";
    public static final String TDIButtonTypeHubYoutube = "yout";
    public static final String TDIButtonTypeHubTumblr = "tmblr";
    public static final String TDIButtonTypeHubGoogle = "google";
    public static final String TDIButtonTypeHubEmail = "email";
    /**
     * TDIButtonRolloverRotationKey is a plain key rather than a type code, and neither check
     * method lists it.
     */
    public static final String TDIButtonRolloverRotationKey = "rotation";
    public static final String TDIButtonTypePhone = "pho";
    public static final String TDIButtonTypeAudioBookAudio = "aud";
    public static final String TDIButtonTypeAudioBookDelay = "del";
    public static final String TDIButtonTypeAnimation = "ani";
    public static final String TDIButtonTypeInfo = "info";
    public static final String TDIButtonTypeHubRss = "rss";
    /**
     * These three values belong to the video-type key, not to the button type, so
     * isTypeRecognised("video") returns false.
     */
    public static final String TDIButtonVideoTypeFile = "video";
    public static final String TDIButtonVideoTypeVimeo = "vvideo";
    public static final String TDIButtonVideoTypeYoutube = "yvideo";
    public static final String TDIButtonTypeWebLink = "wl";
    public static final String TDIButtonTypeFormPage = "fwp";
    public static final String TDIButtonTypeComment = "com";
    public static final String TDIButtonTypeWebPage = "wpg";
    public static final String TDIButtonTypeEmail = "em";
    public static final String TDIButtonTypeAudio = "pal";
    public static final String TDIButtonTypeAdvert = "adv";
    public static final String TDIButtonTypeVideo = "pvl";
    public static final String TDIButtonTypeVideoOnStart = "vos";
    public static final String TDIButtonTypeVideoEmbedded = "vemp";
    public static final String TDIButtonTypeVideoEmbeddedAutoPlay = "vema";
    public static final String TDIButtonTypeAudioOnStart = "aos";
    public static final String TDIButtonTypeImageGallery = "img";
    public static final String TDIButtonTypeEmbeddedAnimation = "aem";
    public static final String TDIButtonTypeImageGalleryEmbedded = "iem";
    public static final String TDIButtonTypeGoToPage = "gtp";

    /**
     * The hotspot code is listed in isTypeRecognised but not in isAutoStartType.
     */
    public static final String TDIButtonHotspotKey = "hot";

    /**
     * Unlike the two switch-based checks, this one ignores case, so isHotspot("HOT") is true. A
     * null argument throws NullPointerException because equalsIgnoreCase is called on it.
     */
    public static boolean isHotspot(String TDIButtonTypeKey) {
        return TDIButtonTypeKey.equalsIgnoreCase(BookInfoConstants.TDIButtonHotspotKey);
    }

    /**
     * Returns true only for an exact, case-sensitive match with one of the cases below: "wl" is
     * recognised but "WL" is not. "HOT" passes isHotspot yet fails here. A switch on a null String
     * throws NullPointerException.
     */
    public static boolean isTypeRecognised(String TDIButtonTypeKey) {
        switch (TDIButtonTypeKey) {
            case TDIButtonTypeWebLink:
            case TDIButtonTypeEmail:
            case TDIButtonTypeWebPage:
            case TDIButtonTypeFormPage:
            case TDIButtonTypeComment:
            case TDIButtonTypePhone:
            case TDIButtonTypeAudioBookAudio:
            case TDIButtonTypeAudioBookDelay:
            case TDIButtonTypeInfo:
            case TDIButtonTypeAudio:
            case TDIButtonTypeAdvert:
            case TDIButtonTypeVideo:
            case TDIButtonTypeVideoOnStart:
            case TDIButtonTypeVideoEmbedded:
            case TDIButtonTypeVideoEmbeddedAutoPlay:
            case TDIButtonTypeAudioOnStart:
            case TDIButtonTypeHubWrite:
            case TDIButtonTypeHubArticle:
            case TDIButtonTypeHubTwitter:
            case TDIButtonTypeHubFacebook:
            case TDIButtonTypeHubFlickr:
            case TDIButtonTypeHubSlideshare:
            case TDIButtonTypeHubVimeo:
            case TDIButtonTypeHubYoutube:
            case TDIButtonTypeHubTumblr:
            case TDIButtonTypeHubGoogle:
            case TDIButtonTypeHubEmail:
            case TDIButtonTypeHubRss:
            case TDIButtonTypeImageGallery:
            case TDIButtonTypeEmbeddedAnimation:
            case TDIButtonTypeImageGalleryEmbedded:
            case BookInfoConstants.TDIButtonHotspotKey:
            case BookInfoConstants.TDIButtonTypeGoToPage:
            case BookInfoConstants.TDIButtonTypeAnimation:
                return true;
            default:
                return false;
        }
    }

    /**
     * Each code accepted here is also accepted by isTypeRecognised. For example, "aud" is true in
     * both, while "pvl" is recognised but not auto-start. Matching is exact and case-sensitive,
     * and null throws NullPointerException.
     */
    public static boolean isAutoStartType(String TDIButtonTypeKey) {
        switch (TDIButtonTypeKey) {
            case BookInfoConstants.TDIButtonTypeAdvert:
            case BookInfoConstants.TDIButtonTypeVideoOnStart:
            case BookInfoConstants.TDIButtonTypeVideoEmbeddedAutoPlay:
            case TDIButtonTypeAudioOnStart:
            case TDIButtonTypeImageGalleryEmbedded:
            case TDIButtonTypeAudioBookAudio:
            case TDIButtonTypeAudioBookDelay:
                return true;
            default:
                return false;
        }
    }

}
