/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no package registry serves
 * here. Only the members this app calls, written from its calls; requests run over okhttp3.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url, null, null);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url, null, null);
    }

    /**
     * The response body is written to dirPath/fileName; the folder is made when missing.
     */
    public static ANRequest.Builder download(String url, String dirPath, String fileName) {
        return new ANRequest.Builder("GET", url, dirPath, fileName);
    }

    /**
     * Cancels the queued and running requests with this tag; they deliver no callback.
     */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
