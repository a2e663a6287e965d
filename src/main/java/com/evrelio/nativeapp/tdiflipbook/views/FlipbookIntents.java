/*
 * Holds the string keys under which flipbook views read values from intent extras. AnimationView
 * reads the embedded, target, poster and local poster keys from the Bundle passed to its setUp.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

public interface FlipbookIntents {
    String TDI_TITLE = "Title";
    String TDI_LOCAL_PATHS = "LocalPaths";
    String TDI_IMAGE_PATHS = "ImagePaths";
    String TDI_EMBEDDED = "TDI_EMBEDDED";
    String TDI_GUTTER = "gutter";
    String TDI_AUTO_STARTS = "AutoStart";
    String TDI_LOCAL_POSTER = "LocalPoster";
    String TDI_TARGET = "Target";
    String TDI_POSTER = "Poster";
    String TDI_TEXT_CONTENTS = "TextContent";
    String TDI_IMAGE_GALLERY_SLIDESHOW = "slideShowEnabled";
    String TDI_IMAGE_GALLERY_SLIDE_DURATION = "slideDuration";
    String TDI_IMAGE_LINKS = "ImageLinks";
    String TDI_IMAGE_DESCRIPTIONS = "ImageDescriptions";
    String TDI_IMAGE_TITLES = "ImageTitles";
    String TDI_IMAGE_THUMBS = "ImageThumbs";
    String TDI_LOCAL_THUMBS = "LocalThumbs";
    String BUTTON_TYPE = "BUTTON_TYPE";

}
