/*
 * Holds one side panel row: the text it shows and an int id, both fixed at construction and read
 * only through the getters.
 */
package com.evrelio.pearson.content;

/**
 * A row of the side panel's list of loaded preview apps: the app's name and its index in the
 * loaded apps list.
 */
public class SidePanelPreviewAppListItem {
    private final String text;
    private final int id;

    public SidePanelPreviewAppListItem(String text, int id) {
        this.text = text;
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }
}
