/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): the registries here serve
 * only AndroidX-era versions that need a Firebase project and Google Play services.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
