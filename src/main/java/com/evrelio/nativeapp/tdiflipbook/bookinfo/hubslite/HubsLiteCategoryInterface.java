/*
 * Read-only view of a section: its id, title, colour, type and shown-article count.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

public interface HubsLiteCategoryInterface {
    long numToLoad();

    String getCategoryId();

    String getTitle();

    int getColor();

    String getType();
}
