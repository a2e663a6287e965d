/*
 * Immutable value holding a feature's name and position, both fixed at construction and only read
 * afterwards.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

/**
 * One feature panel named in the bookinfo, with its 0-based slot in the feature bar.
 */
public class FeatureItem {

    private final String name;
    private final int index;

    public FeatureItem(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
