/*
 * Shows an interactive animation in a WebView, optionally behind a poster image with a play
 * button. Construction inflates the panel layout, picks a black or white background from the
 * hosting context's book info, and configures the WebView for scripted pages. setUp must then be
 * called with the intent extras. With a local poster path, the poster stays in front and the
 * target page loads only when the poster is tapped. Without one, the poster and button are hidden
 * and the target loads at once. If the local poster file does not exist, the LazyLoadImage task
 * downloads the poster and sets it on the UI thread.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AnimationView extends FrameLayout {

    private WebView webView;
    private ImageView poster;
    private ImageView playButton;
    /**
     * Read from the extras in setUp. While it is true, the WebView's touch listener consumes move
     * events so the page does not receive drags.
     */
    private boolean embedded;

    public AnimationView(Context context) {
        super(context);
        initCommon(context);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }


    public AnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initCommon(context);
    }

    /**
     * Shared by every constructor. The background is set only when the context implements
     * BookInfoProvider: a dark theme gives black, and any other theme or a null book info gives
     * white. Other contexts leave the background untouched.
     */
    private void initCommon(Context context) {
        inflate(getContext(), R.layout.interactive_animation_panel, this);
        webView = (WebView) findViewById(R.id.ani_webview);
        poster = (ImageView) findViewById(R.id.ani_poster);
        playButton = (ImageView) findViewById(R.id.ani_poster_play);

        if ((context instanceof BookInfoProvider)) {
            BookInfo info = ((BookInfoProvider) context).getBookInfo();

            if ((info != null) && info.getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
                setBackgroundColor(Color.parseColor("#000000"));
            } else {
                setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        // JavaScript and DOM and database storage are enabled, and LOAD_NO_CACHE makes each load
        // come from the network. The transparent WebView background lets the themed panel colour
        // show through, and a plain WebViewClient keeps link navigation inside this WebView.
        final WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    public void reload() {
        webView.reload();
    }

    /**
     * bookInfo is used only to build a remote poster URL and may be null; the target, poster and
     * embedded values all come from the extras.
     */
    public void setUp(Bundle extras, BookInfo bookInfo) {

        embedded = extras.getBoolean(FlipbookIntents.TDI_EMBEDDED, false);
        final String target = extras.getString(FlipbookIntents.TDI_TARGET);
        final String posterStr = extras.getString(FlipbookIntents.TDI_POSTER);
        String localPoster = extras.getString(FlipbookIntents.TDI_LOCAL_POSTER);


        if (localPoster != null) {
            File f = new File(localPoster);
            if (f.exists()) {
                Bitmap img = BitmapFactory.decodeFile(localPoster);
                poster.setImageBitmap(img);
                poster.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // A poster string without "http" anywhere is treated as relative and prefixed with
                // the book's flipbook files URL, so "img/p.png" becomes getFlipbookFilesUrl() plus
                // "img/p.png". A string containing "http" is used as given.
                String tmp = (posterStr != null) ? posterStr : " ";
                String posterUrl;

                if (!tmp.contains("http")) {
                    posterUrl = ((bookInfo != null) ? bookInfo.getFlipbookFilesUrl() : " ") + tmp;
                } else {
                    posterUrl = tmp;
                }

                // The download runs off the UI thread, and the target page is still not loaded; it
                // waits for a tap on the poster.
                new LazyLoadImage(posterUrl).execute();
            }

        } else {
            poster.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);

            // The placeholder message replaces the page only when both substrings appear in the
            // target; any other target is loaded directly.
            if (target.contains("3dissue") && target.contains("Flocking-master")) {
                String msg = "<html><body style='background-color:#fbfbfb; font-size:12px;'>" +
                        "The Flocking-master animation is <b>banned</b> on test because it makes debugging impossible" +
                        "</body></html>";
                webView.loadDataWithBaseURL(null, msg, "text/html", "UTF-8", null);
            } else {
                webView.loadUrl(target);
            }
        }


        // Registered in every case, but a GONE poster receives no clicks, so this only acts while
        // the poster is shown: a tap loads the target and hides both the poster and the play
        // button.
        poster.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(target);
                poster.setVisibility(View.GONE);
                playButton.setVisibility(GONE);
            }
        });

        if (webView != null) {
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the event before the WebView sees it. Only move
                    // events are swallowed, and only when embedded, so taps still reach the page.
                    return event.getAction() == MotionEvent.ACTION_MOVE && embedded;
                }
            });
        }
    }

    /**
     * Downloads the poster bitmap on a background thread. The URL comes from the constructor, and
     * any arguments passed to execute() are ignored.
     */
    public class LazyLoadImage extends AsyncTask<String, Void, Bitmap> {
        String strValue;

        public LazyLoadImage(String strValue) {
            this.strValue = strValue;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImage(strValue);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A failed download yields null, which clears the poster image.
            poster.setImageBitmap(result);
        }

        // Creates Bitmap from InputStream and returns it
        private Bitmap downloadImage(String url) {
            Bitmap bitmap = null;
            InputStream stream = null;
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution.
            bmpFactoryOptions.inSampleSize = 1;

            try {
                stream = getHttpConnection(url);
                // A null stream means the request failed or did not return HTTP 200, and null is
                // then returned.
                if (stream != null) {
                    bitmap = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
                    stream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        // Makes HttpURLConnection and returns InputStream
        private InputStream getHttpConnection(String urlString)
                throws IOException {
            // Only an HTTP 200 response yields a stream. Other statuses, and exceptions thrown in
            // the cast or connect, return null. URL parsing and openConnection run outside the
            // try, so a malformed URL surfaces as an IOException in downloadImage.
            InputStream stream = null;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();

            try {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpConnection.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return stream;
        }
    }
}
