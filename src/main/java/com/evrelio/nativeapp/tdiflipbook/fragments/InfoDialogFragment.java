/*
 * Shows a titled dialog whose body is an HTML string rendered in a WebView, with a themed close
 * toolbar. The title, content and theme travel in the arguments bundle and are read in onCreate.
 * Links starting with http are handed to the attached context's WebLinkHandler instead of loading
 * in the view, and that context is held from onAttach to onDetach. A pause dismisses the dialog.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class InfoDialogFragment extends DialogFragment {
    // the title to be set
    // the html content to show in the webview.
    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_CONTENT = "CONTENT";
    /**
     * Key for the dark theme flag, which selects the light close menu.
     */
    private static final String ARG_THEME_DARK = "THEME";

    private String title;
    private String content;

    private boolean darkTheme;


    /**
     * Held between onAttach and onDetach; when it is null or not a WebLinkHandler, tapped web
     * links are swallowed without opening.
     */
    private Context context;


    private WebView webView;

    public InfoDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InfoDialogFragment.
     */
    public static InfoDialogFragment newInstance(String title, String page, boolean darkTheme) {
        // The page argument is stored as the HTML content shown in the web view.
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, page);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, title and content stay null and the light theme is used.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            content = getArguments().getString(ARG_CONTENT);
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info_dialog, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.infotoolbar);

        if (darkTheme) {
            toolbar.inflateMenu(R.menu.close_light);
        } else {
            toolbar.inflateMenu(R.menu.close);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                InfoDialogFragment.this.dismiss();
                return true;
            }
        });
        toolbar.setTitle(title);

        webView = (WebView) view.findViewById(R.id.infowebview);

        final WebViewClient webViewClient = new WebViewClient() {
            //Stops links from loading inside the webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.substring(0, 4).equalsIgnoreCase("http")) {
                    if (context instanceof WebLinkHandler) {
                        ((WebLinkHandler) context).openUrl(url);
                    }
                    return true;
                } else {
                    // Non-http urls continue loading in the view.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        };

        webView.setWebViewClient(webViewClient);

        // Lays the content out at the view's own width instead of a wide viewport.
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Renders the content string as UTF-8 HTML with no base URL.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    /**
     * The dialog is dismissed on pause rather than kept across it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.dismiss();
    }

}
