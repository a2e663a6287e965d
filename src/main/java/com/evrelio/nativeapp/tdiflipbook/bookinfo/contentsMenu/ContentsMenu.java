/*
 * Loads a book's table of contents into a list of top-level ContentsItem trees, using JSON or XML
 * depending on whether the remote URL contains ".json". parse reads the version and key fields, so
 * setVersion only takes effect if it is called before parse. The JSON path fetches data through
 * FlipbookUtils using both URLs. The XML path reads only the local file and rebuilds the nesting
 * with a stack. Each parse call appends to the same items list.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu;

import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ContentsMenu {

    private static final String TAG = "ContentsMenu";
    /**
     * Fixed at construction, e.g. "toc.json?x=1" counts as JSON because the check is a substring
     * match.
     */
    private boolean usesJson;

    private transient Stack<ContentsItem> itemStack;
    private transient ArrayList<ContentsItem> items;
    private String remoteUrl;
    private String localUrl;

    /**
     * The item being built during XML parsing; it is still set after parsing ends.
     */
    private ContentsItem current;
    private boolean isloading = true;
    /**
     * Default below 91, so the original key names apply until setVersion raises it.
     */
    private int version = 7;

    private String rootKey = "value045";
    private String childrenKey = "value047";
    private String titleKey = "value048";
    private String linkKey = "value050";

    public ContentsMenu(String remoteUrl, String localUrl) {
        this.remoteUrl = remoteUrl;
        this.items = new ArrayList<>();
        this.itemStack = new Stack<>();
        this.usesJson = this.remoteUrl.contains(".json");
        // Collapses each "//" into "/", e.g. "a//b" becomes "a/b".
        this.localUrl = localUrl.replace("//", "/");
    }

    public ArrayList<ContentsItem> getItems() {
        return items;
    }

    public void parse() {
        isloading = true;

        if (usesJson) {
            parseJson();
        } else {
            parseXml();
        }

        // Reset even when parsing failed, because both parsers catch their own exceptions.
        isloading = false;
    }

    private void parseJson() {
        JSONObject json;
        JSONArray contents;
        // Version 100 and up expects a top-level array of items; a null fetch leaves items
        // unchanged.
        if (version >= 100) {
            contents = FlipbookUtils.getUriJsonArray(remoteUrl, localUrl);
            if (contents != null) {
                try {
                    for (int i = 0; i < contents.length(); i++) {
                        JSONObject itm = contents.getJSONObject(i);
                        items.add(new ContentsItem(itm, version));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
        json = FlipbookUtils.getUriJsonObject(remoteUrl, localUrl);
        if (json != null) {
            try {
                // The root key may hold the array directly, or an object whose children key holds
                // it.
                try {
                    contents = json.getJSONArray(rootKey);
                } catch (JSONException ex) {
                    JSONObject parent = json.getJSONObject(rootKey);
                    contents = parent.getJSONArray(childrenKey);
                }

                for (int i = 0; i < contents.length(); i++) {
                    JSONObject itm = contents.getJSONObject(i);
                    items.add(new ContentsItem(itm, version));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        }
    }

    /**
     * Element names are matched as the literal "value047" whatever the version, while attribute
     * names follow the version keys. For <A><B/></A>: start A makes A current; start B pushes A
     * and makes B current; end B pops A, adds B as its child and makes A current again; end A
     * finds the stack empty and adds A to items.
     */
    private void parseXml() {
        XmlPullParser parser = FlipbookUtils.getUriXmlPullParser(localUrl);

        String tag;
        String label;
        String link;
        int page;

        if (parser == null) {
            return;
        }
        int eventType = -1;
        try {
            eventType = parser.getEventType();
        } catch (Exception e) {

        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A page of 1 is kept when the link is empty, a single space or a URL.
                        page = 1;
                        switch (parser.getName()) {
                            case "value047":
                                // Check if the current contents item should be added to the list of items
                                if (current != null && !items.contains(current)) {
                                    itemStack.add(current);
                                }
                                label = parser.getAttributeValue(null, titleKey);
                                // A missing link attribute leaves link null; the call below then
                                // throws, and the catch stops the whole parse.
                                link = parser.getAttributeValue(null, linkKey);
                                if (!link.equalsIgnoreCase("") && !link.equalsIgnoreCase(" ") && !link.contains("http")) {
                                    page = Integer.parseInt(link);
                                }
                                // Create a new menu item
                                ContentsItem item = new ContentsItem(label, page, link.contains("http") && !link.equalsIgnoreCase("") ? link : null);
                                // Add menu item as current
                                current = item;
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        switch (tag) {
                            case "value047":
                                if (itemStack.size() > 0) {
                                    ContentsItem item = itemStack.pop();
                                    item.addChild(current);
                                    current = item;
                                } else {
                                    items.add(current);
                                }
                                break;
                        }
                        break;
                }
                eventType = parser.next();
            } catch (Exception ev) {
                Log.e(TAG, "Problem parsing menu file");
                ev.printStackTrace();
                break;
            }
        }
    }

    public void setVersion(int version) {
        this.version = version;

        // Raising the version to 91 or more switches to the short keys; setting it lower
        // afterwards does not restore the old ones.
        if (version >= 91) {
            rootKey = "v045";
            childrenKey = "v047";
            titleKey = "v048";
            linkKey = "v050";
        }
    }
}
