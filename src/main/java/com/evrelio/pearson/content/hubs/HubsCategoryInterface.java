/*
 * Describes what a hub section exposes to display and loading code: its id, title, type, color,
 * icon form, and how many items to load.
 */
package com.evrelio.pearson.content.hubs;

public interface HubsCategoryInterface {

    public static enum IconType {IMAGE, SVG, LETTER}

    public long numToLoad();

    public int getColor();

    public IconType iconType();

    public String getLargeIcon();

    public String getSmallIcon();

    public String getCapitalLetter();

    public String getTitle();

    public String getCategoryId();

    public String getType();
}
