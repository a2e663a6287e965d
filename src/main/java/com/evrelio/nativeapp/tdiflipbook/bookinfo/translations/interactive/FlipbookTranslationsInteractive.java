/*
 * Holds the strings for interactive elements and link types, read from a JSON object into public
 * final fields. The constructor reads every value once, so an instance stays unchanged after it is
 * built.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsInteractive {
    /**
     * Filled from the "_display" key. Every other field is read from the key with its own name.
     */
    public final String display;
    public final String email;
    public final String web;
    public final String goToPage;
    public final String download;
    public final String audio;
    public final String video;
    public final String comment;
    public final String information;
    public final String imageGallery;
    public final String viewCart;
    public final String addToCart;
    public final String call;
    public final String html5;
    public final String more;
    public final String facebook;
    public final String rss;
    public final String twitter;
    public final String google;
    public final String youtube;
    public final String slideshare;
    public final String vimeo;
    public final String flickr;
    public final String article;
    public final String write;
    public final String emailArticle;
    public final String tumblr;
    public final String webpage;
    public final String form;

    /**
     * Reads 29 keys with getString. The first missing key throws JSONException out of the
     * constructor, so no instance is created. Keys that have no field are ignored.
     */
    public FlipbookTranslationsInteractive(JSONObject jo) throws JSONException {
        this.display = jo.getString("_display");
        this.email = jo.getString("email");
        this.web = jo.getString("web");
        this.goToPage = jo.getString("goToPage");
        this.download = jo.getString("download");
        this.audio = jo.getString("audio");
        this.video = jo.getString("video");
        this.comment = jo.getString("comment");
        this.information = jo.getString("information");
        this.imageGallery = jo.getString("imageGallery");
        this.viewCart = jo.getString("viewCart");
        this.addToCart = jo.getString("addToCart");
        this.call = jo.getString("call");
        this.html5 = jo.getString("html5");
        this.more = jo.getString("more");
        this.facebook = jo.getString("facebook");
        this.rss = jo.getString("rss");
        this.twitter = jo.getString("twitter");
        this.google = jo.getString("google");
        this.youtube = jo.getString("youtube");
        this.slideshare = jo.getString("slideshare");
        this.vimeo = jo.getString("vimeo");
        this.flickr = jo.getString("flickr");
        this.article = jo.getString("article");
        this.write = jo.getString("write");
        this.emailArticle = jo.getString("emailArticle");
        this.tumblr = jo.getString("tumblr");
        this.webpage = jo.getString("webpage");

        // Read last, after a blank line. It is still required: if "form" is absent, construction
        // fails like any other missing key.
        this.form = jo.getString("form");

    }
}
