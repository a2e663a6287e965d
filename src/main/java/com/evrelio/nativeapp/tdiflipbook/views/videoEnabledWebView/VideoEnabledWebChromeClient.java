/*
 * Moves a page's full-screen video in and out of the host's video container. onShowCustomView
 * stores the video view and its callback, hides the normal view, shows the container and, if
 * JavaScript is on, injects a script that reports when the video ends. onHideCustomView undoes
 * those steps in reverse. A stored video view marks the full-screen state, and it guards both
 * methods. The toggled-fullscreen callback is told after each change.
 */
package com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that shows a web page's full-screen video in the host's video container and hides
 * the host's other view meanwhile. It leaves full screen when the page hides the video, or when
 * the VideoEnabledWebView reports that the video ended.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Receives true after the video is in the container and false after it has been removed.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * Adds a listener to the page's first video that tells the web view when playback ends.
     */
    private static final String VIDEO_END_SCRIPT = "javascript:(function(){"
            + "var v = document.getElementsByTagName('video')[0];"
            + "if (v) { v.addEventListener('ended', function() { "
            + VideoEnabledWebView.JAVASCRIPT_INTERFACE + ".notifyVideoEnd(); }); }"
            + "})()";

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    /**
     * Non-null only while a video is full screen; both show and hide use it to tell which state
     * they are in.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param activityNonVideoView the view hidden while a video is full screen
     * @param activityVideoView    the container the full-screen video is added to
     * @param loadingView          shown while a video loads; may be null
     * @param webView              the web view this client is set on; may be null
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            // Only one full-screen video at a time: the new one is closed straight away.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        // Kept so that onHideCustomView can tell the web view the video has gone.
        videoViewCallback = callback;

        activityNonVideoView.setVisibility(View.INVISIBLE);
        // MATCH_PARENT makes the video fill the container.
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        // Skipped when no web view was given or JavaScript is off; the video then leaves full
        // screen only when the page hides it.
        if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
            webView.loadUrl(VIDEO_END_SCRIPT);
        }

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Both the page and the video-end script can trigger a hide, so a second call finds no
        // video and returns without changing anything.
        if (videoView == null) {
            return;
        }
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoView);
        activityNonVideoView.setVisibility(View.VISIBLE);

        // Tells the web view the custom view is gone before the fields are cleared; after this, a
        // new video can enter full screen.
        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            // Made visible each time it is handed to the web view; null falls through to the
            // default progress view.
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }
}
