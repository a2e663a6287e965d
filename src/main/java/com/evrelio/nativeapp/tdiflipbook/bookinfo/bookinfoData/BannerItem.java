/*
 * Pairs an image string with a link string in two public, mutable fields.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

public class BannerItem {

    public String image;
    public String link;

    public BannerItem(String image, String link) {
        this.image = image;
        this.link = link;
    }

}
