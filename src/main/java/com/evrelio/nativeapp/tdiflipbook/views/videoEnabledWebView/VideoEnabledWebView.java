/*
 * Web view that always has JavaScript on and exposes a small object to the page through which the
 * page can report that a video ended. It keeps the VideoEnabledWebChromeClient given to
 * setWebChromeClient, and a report from the page makes that client leave full screen on the UI
 * thread.
 */
package com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Web view for the video player pages. JavaScript is on, as the player pages need it, and the
 * page can report the end of a video, which makes the VideoEnabledWebChromeClient leave full
 * screen.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * The name the page script uses to reach the interface object; the chrome client builds its
     * script from this constant, so the two always match.
     */
    static final String JAVASCRIPT_INTERFACE = "_VideoEnabledWebView";

    /**
     * Set only when a VideoEnabledWebChromeClient is passed in; while it is null, a video-end
     * report does nothing.
     */
    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public VideoEnabledWebView(Context context) {
        super(context);
        // Every constructor calls initCommon, so JavaScript and the interface are present however
        // the view is created.
        initCommon();
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initCommon() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new VideoEndInterface(), JAVASCRIPT_INTERFACE);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Other client types are still installed, but only a VideoEnabledWebChromeClient can be
        // told about a video end.
        if (client instanceof VideoEnabledWebChromeClient) {
            videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    private class VideoEndInterface {

        /**
         * Called by the page on its JavaScript thread, so the client is told on the UI thread.
         */
        @JavascriptInterface
        public void notifyVideoEnd() {
            // post runs the hide on the UI thread, where views may be changed.
            post(new Runnable() {
                @Override
                public void run() {
                    if (videoEnabledWebChromeClient != null) {
                        videoEnabledWebChromeClient.onHideCustomView();
                    }
                }
            });
        }
    }
}
