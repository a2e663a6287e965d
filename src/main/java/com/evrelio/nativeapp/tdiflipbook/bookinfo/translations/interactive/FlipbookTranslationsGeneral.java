/*
 * Holds one fixed set of general interface strings read from a JSON object, with one public final
 * field per key. The constructor copies every value at once, so a built instance never changes
 * afterwards. Changing the JSON object later does not affect an instance that already exists.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipbookTranslationsGeneral {
    /**
     * Filled from the "_display" key. Each other field is filled from the key that matches its own
     * name, except newG.
     */
    public final String display;
    public final String yes;
    public final String no;
    public final String newG;
    /**
     * Holds the value of the "new" key.
     */
    public final String delete;
    public final String page;
    public final String add;
    public final String cancel;
    public final String selected;
    public final String of;
    public final String and;
    public final String viewIn;
    public final String view;
    public final String enterText;
    public final String close;
    public final String save;
    public final String stop;
    public final String start;
    public final String ready;
    public final String complete;
    public final String seeking;
    public final String pause;
    public final String play;
    public final String volume;
    public final String clickToPlay;
    public final String clickToRead;
    public final String playAudio;
    public final String alert;
    public final String file;
    public final String notFound;
    public final String ok;
    public final String warning;
    public final String notInPreview;
    public final String notInLocal;
    public final String noContent;
    public final String noContentUrl;
    public final String temporarilyUnavailable;

    /**
     * Reads all 37 keys in field order with getString. getString throws JSONException when a key
     * is missing. That exception leaves the constructor, so the caller never gets a partly filled
     * object. Keys in the object that have no matching field are ignored.
     */
    public FlipbookTranslationsGeneral(JSONObject jo) throws JSONException {
        this.display = jo.getString("_display");
        this.yes = jo.getString("yes");
        this.no = jo.getString("no");
        this.newG = jo.getString("new");
        this.delete = jo.getString("delete");
        this.page = jo.getString("page");
        this.add = jo.getString("add");
        this.cancel = jo.getString("cancel");
        this.selected = jo.getString("selected");
        this.of = jo.getString("of");
        this.and = jo.getString("and");
        this.viewIn = jo.getString("viewIn");
        this.view = jo.getString("view");
        this.enterText = jo.getString("enterText");
        this.close = jo.getString("close");
        this.save = jo.getString("save");
        this.stop = jo.getString("stop");
        this.start = jo.getString("start");
        this.ready = jo.getString("ready");
        this.complete = jo.getString("complete");
        this.seeking = jo.getString("seeking");
        this.pause = jo.getString("pause");
        this.play = jo.getString("play");
        this.volume = jo.getString("volume");
        this.clickToPlay = jo.getString("clickToPlay");
        this.clickToRead = jo.getString("clickToRead");
        this.playAudio = jo.getString("playAudio");
        this.alert = jo.getString("alert");
        this.file = jo.getString("file");
        this.notFound = jo.getString("notFound");
        this.ok = jo.getString("ok");
        this.warning = jo.getString("warning");
        this.notInPreview = jo.getString("notInPreview");
        this.notInLocal = jo.getString("notInLocal");
        this.noContent = jo.getString("noContent");
        this.noContentUrl = jo.getString("noContentUrl");
        // This is the last key read. A missing key here still fails the whole construction, even
        // though every earlier field was already assigned.
        this.temporarilyUnavailable = jo.getString("temporarilyUnavailable");
    }
}
