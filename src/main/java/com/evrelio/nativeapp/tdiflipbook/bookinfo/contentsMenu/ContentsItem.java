/*
 * Builds one node of a contents tree, either from a title, page and url or from a JSON object
 * whose layout depends on a version number, and carries it through Android Parcels. From version
 * 100 up it reads "title", "link" and "submenu". Below that it reads keyed fields whose names
 * change at version 91. Child nodes are built recursively with the same version. A link containing
 * "http" becomes the url; any other link is parsed as a page number. Parcels hold page, url, title
 * and children in that order, but not the version.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsItem implements Serializable, Parcelable, Parcelable.Creator {

    public int version;
    public int pageNumber;
    public String url;
    public String title;
    /**
     * Allocated by the title/page/url constructor, by a JSON item with "submenu", or by an older
     * item that has no link; in every other case it stays null, so getChildren can return null.
     */
    private ArrayList<ContentsItem> children;

    /**
     * Key names for versions below 91; the JSON constructor swaps them before any lookup when the
     * version is 91 or higher.
     */
    private String childrenKey = "value047";
    private String titleKey = "value048";
    private String linkKey = "value050";

    public ContentsItem(String title, int page, String url) {
        this.title = title;
        this.pageNumber = page;
        this.url = url;
        this.children = new ArrayList<>();
    }

    public ContentsItem(JSONObject value, int version) {
        this.version = version;
        if (version >= 91) {
            childrenKey = "v047";
            titleKey = "v048";
            linkKey = "v050";
        }
        if (version >= 100) {
            try {
                title = value.getString("title");

                if (value.has("link")) {
                    String linkStr = value.getString("link");
                    if (linkStr != null && linkStr.contains("http")) {
                        url = linkStr;
                    } else if (linkStr != null) {
                        pageNumber = Integer.parseInt(linkStr);
                    }
                }

                if (value.has("submenu")) {
                    children = new ArrayList<>();
                    JSONArray jItms = value.getJSONArray("submenu");
                    for (int i = 0; i < jItms.length(); i++) {
                        JSONObject itm = jItms.getJSONObject(i);
                        children.add(new ContentsItem(itm, version));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
        try {
            // An item whose title sits one level down is unwrapped through the children key; if
            // that object is missing too, a JSONException is caught below.
            if (!value.has(titleKey)) {
                value = value.getJSONObject(childrenKey);
            }
            title = value.getString(titleKey);

            String link = null;
            // The link is read only when there is no children key, so a node holding both is
            // treated as a parent.
            if (value.has(linkKey) && !value.has(childrenKey)) {
                link = value.getString(linkKey);
            }
            if (link != null && !link.equalsIgnoreCase("")) {
                if (link.contains("http")) {
                    url = link;
                } else {
                    pageNumber = Integer.parseInt(link);
                }
            } else {
                children = new ArrayList<>();
                JSONArray jItms = null;
                // Children may be an array or a single object; a single object is wrapped into a
                // one-element array so one loop handles both.
                try {
                    jItms = value.getJSONArray(childrenKey);
                } catch (JSONException e) {
                    JSONObject singleItm = value.getJSONObject(childrenKey);
                    jItms = new JSONArray();
                    jItms.put(singleItm);
                }
                for (int i = 0; i < jItms.length(); i++) {
                    JSONObject itm = jItms.getJSONObject(i);
                    children.add(new ContentsItem(itm, version));
                }
            }
        } catch (JSONException | NumberFormatException ex) {
            ex.printStackTrace();
        }
        }
    }

    public void addChild(ContentsItem item) {
        children.add(item);
    }

    public ArrayList<ContentsItem> getChildren() {
        return children;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value.
     */
    protected ContentsItem(Parcel in) {
        pageNumber = in.readInt();
        url = in.readString();
        title = in.readString();
        // Rebuilds the nested children recursively through CREATOR.
        children = in.createTypedArrayList(CREATOR);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageNumber);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeTypedList(children);
    }

    public int describeContents() {
        return 1;
    }

    /**
     * Static creator that Android uses to rebuild items and typed lists of items from a Parcel.
     */
    public static final Creator<ContentsItem> CREATOR = new Creator<ContentsItem>() {
        @Override
        public ContentsItem createFromParcel(Parcel in) {
            return new ContentsItem(in);
        }

        @Override
        public ContentsItem[] newArray(int size) {
            return new ContentsItem[size];
        }
    };

    /**
     * Instance-level creator method, which builds an item the same way as CREATOR.
     */
    @Override
    public Object createFromParcel(Parcel in) {
        return new ContentsItem(in);
    }

    @Override
    public Object[] newArray(int i) {
        return new Object[0];
    }
}
