/*
 * Holds one auto-start entry: a page number and four strings. Each string has a getter. The page
 * has no getter and is reachable only from this package.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

public class AutoStartPageItem {

    int page;
    String type, target, textContent, tgLink;

    public AutoStartPageItem(int pg, String typ, String tar, String textConte, String tgLin) {

        page = pg;
        type = typ;
        target = tar;
        textContent= textConte;
        tgLink = tgLin;
    }

    public String getAutoType() {
        return type;
    }

    public String getAutoTarget() {
        return target;
    }

    public String getAutoTextContent() {
        return textContent;
    }

    public String getAutoTgLink() {
        return tgLink;
    }
}
