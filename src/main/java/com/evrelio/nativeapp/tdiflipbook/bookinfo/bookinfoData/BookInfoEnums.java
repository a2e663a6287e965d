/*
 * Groups two enums: ProgressEvent values and ExecuteResult outcomes, which ExecuteResultBundle
 * carries.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

public class BookInfoEnums {

    public enum ProgressEvent {
        INTRO_IMAGE,
        BACKGROUND,
        PRECACHE_COMPLETE,
        PRELOADER
    }

    public enum ExecuteResult {
        NET_FAIL,
        BAD_URL,
        BAD_INFO,
        SUCCESS,
        BAD_TEMPLATE
    }

}
