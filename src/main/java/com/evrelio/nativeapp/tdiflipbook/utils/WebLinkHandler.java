/*
 * Callback the library user implements to open a link, given as a Uri or a string.
 */
package com.evrelio.nativeapp.tdiflipbook.utils;

import android.net.Uri;

public interface WebLinkHandler {
    void openUri(Uri uri);
    void openUrl(String strUrl);
}
