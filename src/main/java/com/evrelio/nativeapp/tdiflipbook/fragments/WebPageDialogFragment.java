/*
 * Shows a web page in a full dialog with a toolbar, a progress bar and pull-to-refresh, and lets
 * the page talk back to the app. The URL and theme come from the arguments Bundle. onCreate picks
 * the dialog style, and onCreateView wires the WebView, whose clients drive the progress bar and
 * title and, after every finished page load, run a bundled raw script in it. Page script calls
 * message through the name flipbookMessage: "close" dismisses the dialog, and a positive page
 * number is passed to the host activity's goToPage if the host implements WebFragmentInterface.
 * Any toolbar menu item, and any pause, dismisses the dialog.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evrelio.nativeapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment may implement the
 * {@link WebFragmentInterface} interface
 * to handle interaction events.
 * Use the {@link WebPageDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebPageDialogFragment extends DialogFragment {
    // the fragment initialization parameters
    private static final String ARG_URL = "url";
    private static final String ARG_THEME_DARK = "darkTheme";
    private static final String TAG = "WebPageDialogFragment";

    private String pageUrl;
    private boolean darkTheme;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set in onAttach only when the host implements WebFragmentInterface, and cleared in onDetach;
     * while it is null, page-number messages do nothing.
     */
    private WebFragmentInterface mListener;

    public WebPageDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param url Web page url.
     * @param darkTheme indicates if the dialog uses the dark theme
     * @return A new instance of fragment WebPageDialogFragment.
     */
    public static WebPageDialogFragment newInstance(String url, boolean darkTheme) {
        WebPageDialogFragment fragment = new WebPageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_THEME_DARK,darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageUrl = getArguments().getString(ARG_URL);
            this.darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
            // The style has to be set here, before the dialog is created; with no arguments no
            // style is applied and pageUrl stays null.
            if(darkTheme){
                setStyle(DialogFragment.STYLE_NORMAL, R.style.DarkDialogTheme);
            } else {
                setStyle(DialogFragment.STYLE_NORMAL, R.style.LightDialogTheme);
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_page_dialog, container, false);
        webView = (WebView)view.findViewById(R.id.webView);
        toolbar = (Toolbar)view.findViewById(R.id.web_toolbar);
        progressBar = (ProgressBar)view.findViewById(R.id.webProgress);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
        // The dark theme takes the close_light menu and the light theme the close menu; any item
        // in either one dismisses the dialog.
        if(this.darkTheme){
            toolbar.inflateMenu(R.menu.close_light);
        } else {
            toolbar.inflateMenu(R.menu.close);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                WebPageDialogFragment.this.dismiss();
                return true;
            }
        });



        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Appends the marker directly to the default user agent, with no separator added.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+"com.evrelio.nativeapp_Android");


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the cache first so the reload fetches fresh content; onPageFinished later
                // stops the refresh spinner.
                webView.clearCache(true);
                webView.reload();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each load restarts the bar from zero and shows it; onPageFinished hides it
                // again.
                WebPageDialogFragment.this.progressBar.setProgress(0);
                WebPageDialogFragment.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebPageDialogFragment.this.progressBar.setVisibility(View.INVISIBLE);
                WebPageDialogFragment.this.toolbar.setTitle(view.getTitle());
                WebPageDialogFragment.this.swipeRefreshLayout.setRefreshing(false);
                // Runs on every finished load, including reloads and links followed inside the
                // page, so the script is present in each new document.
                injectJs(view);
            }


        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.v(TAG,"Console message: "+consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The animated progress setter needs API 24; older versions set the value without
                // animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    WebPageDialogFragment.this.progressBar.setProgress(newProgress,true);
                } else {
                    WebPageDialogFragment.this.progressBar.setProgress(newProgress);
                }
                String title = WebPageDialogFragment.this.webView.getTitle();
                // Only a non-empty title replaces the toolbar title, so a page without one keeps
                // the last title shown.
                if(title != null && !title.equalsIgnoreCase("")){
                    WebPageDialogFragment.this.toolbar.setTitle(title);
                }
            }
        });

        // Keeps pinch zoom while hiding the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Page script reaches this fragment's @JavascriptInterface methods through the global name
        // flipbookMessage, for example flipbookMessage.message("close").
        webView.addJavascriptInterface(this, "flipbookMessage");
        // Clears the cache so the first load is also fetched fresh.
        webView.clearCache(true);
        webView.loadUrl(pageUrl);

        return view;
    }

    /**
     * Called by page script on a WebView background thread, so all handling is posted to the main
     * looper before it touches the dialog. "close" in any letter case dismisses it; any other text
     * is read as a page number counted from 1 and passed on counted from 0, so "3" calls
     * goToPage(2) and then dismisses. Zero, negative numbers or a missing listener leave the
     * dialog open, and non-numeric text is logged as a parse failure.
     */
    @JavascriptInterface
    public void message(final String message) {
        Log.v(TAG,"WebView got message: "+message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if(message.equalsIgnoreCase("close")){
                    dismiss();
                } else {
                    try {
                        int goToPage = Integer.parseInt(message);
                        if(goToPage > 0 && mListener != null){
                            mListener.goToPage(goToPage - 1);
                            WebPageDialogFragment.this.dismiss();
                        }
                    } catch (Exception e){
                        String errorMessage = e.getMessage();
                        if(errorMessage == null){
                            errorMessage = e.toString();
                        }
                        Log.e(TAG, "Failed to set page from post message: " + errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Reads the raw webpage script byte by byte into memory, decodes it with the platform default
     * charset and runs it in the page. A read error returns without running anything; any other
     * failure, such as a missing resource, is logged.
     */
    private void injectJs(WebView webView){
        try {
            InputStream inputStream = webView.getContext().getResources().openRawResource(R.raw.webpage);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try {
                int i = inputStream.read();
                while (i != -1)
                {
                    byteArrayOutputStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                return;
            }
            String js = byteArrayOutputStream.toString();
            // evaluateJavascript needs API 19 and reports the script's result, which is logged
            // with null taken as success; older versions run the script as a javascript: URL with
            // the source wrapped in parentheses.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if(s == null){
                            Log.i(TAG, "Javascript injected successfully");
                        } else {
                            Log.i(TAG, "Javascript inject result: "+s);
                        }
                    }
                });
            } else {
                webView.loadUrl("javascript:(" + js + ")");
            }
        } catch (Exception e){
            Log.e(TAG, "Cloud not inject JS into webView", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface are still accepted; they only lose page-number
        // navigation.
        if (context instanceof WebFragmentInterface) {
            mListener = (WebFragmentInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, such as the app going to the background, dismisses the dialog.
        this.dismiss();
    }

    /**
     * This interface may be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface WebFragmentInterface {
        /**
         * Receives the zero-based page index that message derives from the page's one-based
         * number.
         */
        void goToPage(int pageNumber);
    }
}
