/*
 * Wraps a WebView so a host screen can react to its page: scroll offsets go to
 * onScrollChangedCallback, while touch-downs, page start and finish, and a player entering or
 * leaving full screen go to callback. Every constructor runs init, which turns on scripts and DOM
 * storage and installs both clients. The chrome client shares customView, customViewContainer and
 * customViewCallback with the view. onShowCustomView fills these fields and hides the WebView, and
 * onHideCustomView clears them and shows it again, so only one full-screen view exists at a time.
 */
package com.evrelio.pearson.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A WebView for HTML5 pages and video players. It reports scrolling to an OnScrollChangedCallback,
 * and touches, page loads and full-screen video to an HTML5WebViewCallback. Its chrome client shows
 * a player's full-screen video over the whole window until the player leaves full screen.
 * Page load reports come from the WebViewClient set here; a user that sets its own client gets
 * none.
 */
public class HTML5WebView extends WebView {
    private static final String TAG = HTML5WebView.class.getSimpleName();

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    public interface HTML5WebViewCallback {
        void onTouch();

        void onCustomViewClosed();

        void onCustomViewOpened();

        void pageLoadStarted();

        void pageLoaded();
    }

    /**
     * Either callback may be left null; every call site checks for null before using it.
     */
    private OnScrollChangedCallback onScrollChangedCallback;
    private HTML5WebViewCallback callback;

    /**
     * Non-null only while a full-screen view is shown; both chrome client methods use it to tell
     * which state they are in.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        init();
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // video players need scripts and DOM storage
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebChromeClient(new FullscreenChromeClient());
        // Both overrides call super first, keeping the default client behaviour before notifying
        // callback.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (callback != null) {
                    callback.pageLoadStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (callback != null) {
                    callback.pageLoaded();
                }
            }
        });
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    public void setCallback(HTML5WebViewCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Calls super first so the view's own scroll handling runs before the listener sees the
        // offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(l, t, oldl, oldt);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts, so a whole gesture gives one onTouch; the event still goes to
        // super, so the page receives every touch.
        if (callback != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            callback.onTouch();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows a player's full-screen view over the window, and hides it when the player asks.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback viewCallback) {
            Log.d(TAG, "onShowCustomView");
            // A second full-screen request while one is showing is refused at once by telling its
            // player the view is hidden; the first view stays in place.
            if (customView != null) {
                viewCallback.onCustomViewHidden();
                return;
            }

            // The cast requires the root view to be a ViewGroup; adding there lets the black
            // container cover the whole window, not just this view.
            ViewGroup window = (ViewGroup) getRootView();
            customViewContainer = new FrameLayout(getContext());
            customViewContainer.setBackgroundColor(Color.BLACK);
            customViewContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            window.addView(customViewContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            customView = view;
            customViewCallback = viewCallback;
            // GONE rather than INVISIBLE, so the WebView takes no layout space while the player is
            // shown.
            HTML5WebView.this.setVisibility(View.GONE);

            if (callback != null) {
                callback.onCustomViewOpened();
            }
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            // Does nothing when no view is shown, so a repeated hide never reaches the cleared
            // container.
            if (customView == null) {
                return;
            }

            ((ViewGroup) customViewContainer.getParent()).removeView(customViewContainer);
            // The player view is detached before the fields are cleared; the player is then told
            // it is hidden, and only after that is the WebView shown again.
            customViewContainer.removeView(customView);
            customViewContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            HTML5WebView.this.setVisibility(View.VISIBLE);

            if (callback != null) {
                callback.onCustomViewClosed();
            }
        }
    }
}
