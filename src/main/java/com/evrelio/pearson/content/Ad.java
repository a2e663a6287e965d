/*
 * Read-only record of one ad: images for portrait and landscape, target link, display time,
 * colours and texts, and where the link opens.
 */
package com.evrelio.pearson.content;

/**
 * One ad of a section, as the ads XML describes it: its images for each orientation, the link it
 * opens and how long it shows.
 */
public class Ad {
    public final String sourcePortrait;
    public final String sourceLandscape;
    public final String link;
    /** How long the ad shows. */
    public final long timeout;
    public final String background;
    public final String textColor;
    public final String headText;
    public final String skipText;
    /** Whether the link opens outside the app. */
    public final Boolean external;

    public Ad(String sourcePortrait, String sourceLandscape, String link, long timeout, String background,
              String textColor, String headText, String skipText, Boolean external) {
        this.sourcePortrait = sourcePortrait;
        this.sourceLandscape = sourceLandscape;
        this.link = link;
        this.timeout = timeout;
        this.background = background;
        this.textColor = textColor;
        this.headText = headText;
        this.skipText = skipText;
        this.external = external;
    }
}
