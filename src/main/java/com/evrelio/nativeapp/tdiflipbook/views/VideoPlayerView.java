/*
 * Plays one video inside a FrameLayout, either in an embedded WebView (YouTube, Vimeo, and files
 * streamed as an HTML5 video page) or in a native VideoView, with a poster image and a play button
 * drawn over it. The constructors call initCommon, which finds a VideoPlayerDelegate through the
 * context and builds the child views only when one is found. configure() stores the URLs and type
 * and chooses the visible surface, and play() dispatches on the type. The fields playing,
 * shouldBePlaying and pagePaused are shared by these calls and by the window-attach and detach
 * callbacks.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView.VideoEnabledWebChromeClient;
import com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView.VideoEnabledWebView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class VideoPlayerView extends FrameLayout {
    private final String TAG = "VideoPlayerView";
    /**
     * Because this is true, configure() shows the WebView for every type, and playFile() uses the
     * HTML5 page when online and the local file is missing.
     */
    private final Boolean USE_WEB_PLAYER = true;
    /**
     * Poster paths are stored only when both are non-empty, and onAttachedToWindow re-applies
     * them.
     */
    String remotePosterImage;
    String localPosterImage;
    /**
     * Set when play() dispatches to a type, and cleared by stopPlayback() and pauseWebVideo();
     * while true, play() does not dispatch again.
     */
    private Boolean playing = false;
    private VideoEnabledWebView webView;
    /**
     * The context after unwrapping in initCommon; every child view is built from it.
     */
    private Context context;
    private TrackableVideoView videoView;
    private ProgressBar spinner;
    private AppCompatImageView imageView;
    private AppCompatImageView playButton;
    private VideoEnabledWebChromeClient webChromeClient;
    private VideoType videoType;
    private VideoPlayerDelegate delegate;
    /**
     * True from an autoplay request until stopPlayback(); play() returns at once while it is set.
     */
    private boolean shouldBePlaying;
    /**
     * Attached to both the poster image and the WebView, so a tap on either starts playback with
     * autoplay.
     */
    private View.OnClickListener posterClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            play();
        }
    };
    private String remoteUrl;
    private String localUrl;
    /**
     * viewWidth and viewHeight are cached by onMeasure and onSizeChanged, and onLayout centres the
     * spinner with them.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Only the factory method sets this to false, which turns off the 16:9 sizing in onMeasure.
     */
    private boolean allowResizing = true;
    /**
     * Set when play() is deferred because a layout pass is pending; onLayout resets it.
     */
    private boolean playAfterLayout;
    /**
     * Set by pauseWebVideo when the view is detached; while it is set, configure() returns before
     * storing anything.
     */
    private boolean pagePaused;


    public VideoPlayerView(Context context) {
        super(context);
        // Edit mode skips initCommon, so the layout preview needs no delegate and builds no
        // children.
        if (!isInEditMode()) {
            initCommon(context);
        }
    }

    /**
     * Builds a player whose height follows its layout params instead of being forced to 16:9.
     */
    public static VideoPlayerView videoPlayerViewWithoutAutoSizing(Context context) {
        VideoPlayerView playerView = new VideoPlayerView(context);
        playerView.allowResizing = false;
        return playerView;
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initCommon(context);
        }
    }

    /**
     * A context that implements the delegate is used as it is. A ContextThemeWrapper is unwrapped
     * one level and its base context is checked. With no delegate, only a warning is logged and no
     * children are built, so videoView, webView, spinner, imageView and playButton stay null.
     */
    private void initCommon(Context context) {
        this.playing = false;

        if (context instanceof VideoPlayerDelegate) {
            this.context = context;
            delegate = (VideoPlayerDelegate) context;
        } else if (context instanceof ContextThemeWrapper) {
            this.context = ((ContextThemeWrapper) context).getBaseContext();
        } else {
            this.context = context;
        }


        if (this.context instanceof VideoPlayerDelegate) {
            delegate = (VideoPlayerDelegate) this.context;
        } else {
            Log.w(TAG, "Could not properly start video player view", new RuntimeException("Video player context should implement VideoPlayerDelegate. " + this.context.getClass().getSimpleName() + " cannot be case to Video Player Delegate"));
        }

        if (delegate != null) {

            setBackgroundColor(Color.BLACK);
            videoView = new TrackableVideoView(this.context);
            spinner = new ProgressBar(this.context);
            spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            try {
                // When initCommon runs a second time, the WebView that already exists is blanked
                // and reused instead of created again.
                if (webView == null) {
                    webView = new VideoEnabledWebView(this.context);
                } else {
                    webView.loadUrl("about:blank");
                }

                webView.setBackgroundColor(Color.BLACK);
                ProgressBar webviewSpinner = new ProgressBar(this.context);
                webviewSpinner.setIndeterminate(true);
                // The delegate's container is passed for both layout arguments. Progress callbacks
                // are overridden with an empty body, so page-load progress has no effect.
                webChromeClient = new VideoEnabledWebChromeClient(delegate.getFullScreenContainer(), delegate.getFullScreenContainer(), webviewSpinner, webView) {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                    }
                };

                webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                    @Override
                    public void toggledFullscreen(boolean fullscreen) {
                        // Entering full screen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON on the
                        // delegate's window and dims the system bars. Leaving full screen clears
                        // both flags and makes the bars visible again.
                        if (fullscreen) {
                            WindowManager.LayoutParams attrs = delegate.getVideoWindow().getAttributes();
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            delegate.getVideoWindow().setAttributes(attrs);
                            delegate.getVideoWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        } else {
                            WindowManager.LayoutParams attrs = delegate.getVideoWindow().getAttributes();
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            delegate.getVideoWindow().setAttributes(attrs);
                            delegate.getVideoWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                });
                webView.setWebChromeClient(webChromeClient);
                webView.setWebViewClient(new InsideWebViewClient());
                MediaController mediaController = new MediaController(this.context);
                imageView = new AppCompatImageView(this.context);
                playButton = new AppCompatImageView(this.context);
                spinner.setIndeterminate(true);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                spinner.setVisibility(GONE);
                imageView.setVisibility(GONE);
                playButton.setVisibility(GONE);


                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setOnClickListener(posterClickListener);
                webView.setOnClickListener(posterClickListener);

                // Children are drawn in the order they are added, so the poster image and play
                // button start above the WebView, the spinner and the VideoView. Later
                // bringToFront calls change this order.
                addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                addView(spinner);
                addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                addView(playButton);

                // center the video within the root layout
                LayoutParams videoLayout = (LayoutParams) videoView.getLayoutParams();
                videoLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                videoView.setLayoutParams(videoLayout);
            } catch (Exception err) {
                // Any failure while building the children is logged and not rethrown, so the
                // constructor still returns.
                Log.e(TAG, "Could not start video", err);
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        play(true);
    }

    private void play(boolean shouldAutoPlay) {
        if (shouldBePlaying) {
            // Already preparing to play.  Do nothing
            return;
        }

        // Autoplay is allowed only when this call itself starts playback; play(false) leaves the
        // WebView waiting for a user gesture before media starts. Without a delegate there is no
        // WebView.
        if (webView != null) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(!shouldAutoPlay);
        }

        if (isLayoutRequested() && !shouldAutoPlay) {
            // Defer until the pending layout pass has run
            playAfterLayout = true;
            return;
        }
        Log.i(TAG, shouldAutoPlay ? "Auto playing video" : "Preparing video playback");

        // Only an autoplay request sets this flag, so a second play() is ignored until
        // stopPlayback() clears it; a prepare-only call leaves it false and can be repeated.
        shouldBePlaying = shouldAutoPlay;
        if (delegate != null) {
            // configure() must have set videoType before this point, because a switch on a null
            // enum throws NullPointerException.
            if (!playing) {
                playing = true;
                switch (videoType) {
                    case YOUTUBE:
                        playYoutube(shouldAutoPlay);
                        break;
                    case VIMEO:
                        playVimeo();
                        break;
                    case FILE:
                        playFile();
                        break;
                }
            }
        } else {
            Log.e(TAG, "Video player cannot play video without a delegate");
        }
    }

    /**
     * Clears both flags, so a later play() can dispatch again. Every type blanks the WebView, and
     * FILE also stops the native VideoView. videoType must already be set.
     */
    public void stopPlayback() {
        Log.i(TAG, "Video player, playpack stopped.");
        playing = false;
        shouldBePlaying = false;
        switch (videoType) {
            case YOUTUBE:
                webView.loadUrl("about:blank");
                break;
            case VIMEO:
                webView.loadUrl("about:blank");
                break;
            case FILE:
                webView.loadUrl("about:blank");
                videoView.stopPlayback();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        configurePosterImage(remotePosterImage, localPosterImage);
        if (videoType != null && videoType != VideoType.FILE) {
            play();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        preparedWebVideos();
    }

    public void configure(String remoteUrl, String localUrl, VideoType videoType) {
        configure(remoteUrl, localUrl, videoType, null);
    }

    /**
     * While pagePaused is set, the call does nothing. If a context is passed and no delegate is
     * known, the context is adopted and initCommon builds the children. videoType must be non-null
     * because it is logged with toString(), and remoteUrl must be non-null once a delegate exists.
     */
    public void configure(String remoteUrl, String localUrl, VideoType videoType, Context context) {
        if (pagePaused) {
            return;
        }

        if (context != null && delegate == null) {
            if (context instanceof VideoPlayerDelegate) {
                delegate = (VideoPlayerDelegate) context;
            }
            initCommon(context);
        }

        Log.i(TAG, "Configuring video player: " + remoteUrl + ", " + localUrl + ", " + videoType.toString());
        this.remoteUrl = remoteUrl;
        this.localUrl = localUrl;
        this.videoType = videoType;

        if (delegate != null) {
            if (this.remoteUrl == null) {
                throw new NullPointerException("Remote video must be valid and not null");
            }

            if (videoType == VideoType.FILE && !USE_WEB_PLAYER) {
                if (localUrl == null) {
                    throw new NullPointerException("Local video path must be valid and not null");
                } else {
                    videoView.setVisibility(VISIBLE);
                    webView.setVisibility(GONE);

                }
            } else {
                // With USE_WEB_PLAYER true, this branch runs for every type: the WebView is shown
                // and the VideoView is hidden.
                videoView.setVisibility(GONE);
                webView.setVisibility(VISIBLE);
            }
        }
    }

    public void configurePosterImage(String remotePosterImage, String localPosterImage) {
        // While the native video plays, the call returns early, so the poster is not reloaded over
        // it.
        if (videoView != null && videoView.isPlaying()) {
            return;
        }

        // Both paths must be non-null and non-empty. An existing local file is loaded through
        // Picasso, and otherwise the remote path is parsed as a URI.
        if (remotePosterImage != null && localPosterImage != null && !remotePosterImage.equalsIgnoreCase("") && !localPosterImage.equalsIgnoreCase("")) {
            this.remotePosterImage = remotePosterImage;
            this.localPosterImage = localPosterImage;
            File f = new File(localPosterImage);
            if (f.exists()) {
                Picasso.with(getContext()).load(f)
                        .into(imageView);
            } else {
                Picasso.with(getContext()).load(Uri.parse(remotePosterImage))
                        .into(imageView);
            }

            imageView.setBackgroundColor(Color.BLACK);
            LayoutParams playBtnLayout = new LayoutParams((int) FlipbookUtils.pixelsToDensityPixels(getContext(), 50), (int) FlipbookUtils.pixelsToDensityPixels(getContext(), 50));
            playBtnLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            playButton.setLayoutParams(playBtnLayout);
        } else if (videoType == VideoType.FILE) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY); // simulate cover
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Every call that gets past the early return sizes the play button from
        // FlipbookUtils.pixelsToDensityPixels(context, 50) on each side, centres it, and shows it.
        LayoutParams playBtnLayout = new LayoutParams((int) FlipbookUtils.pixelsToDensityPixels(getContext(), 50), (int) FlipbookUtils.pixelsToDensityPixels(getContext(), 50));
        playBtnLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        playButton.setLayoutParams(playBtnLayout);
        playButton.setImageResource(R.drawable.video_play);
        playButton.setVisibility(VISIBLE);
    }

    /**
     * Chooses the surface from the network state and the local file. Online with localUrl "/v.mp4"
     * missing, the WebView page streams remoteUrl. With localUrl null, localFile stays null, so
     * the native player streams remoteUrl even when online. Offline, the native player uses the
     * local file if it exists and remoteUrl if not. getContext() must be a FlipbookActivity for
     * the network check.
     */
    private void playFile() {
        Log.i(TAG, "Playing video file");
        try {
            if (localUrl != null || remoteUrl != null) {
                File localFile = null;
                if (localUrl != null) {
                    localFile = new File(localUrl);
                }

                boolean isConnected = ((FlipbookActivity) getContext()).isNetworkOnline();


                if (USE_WEB_PLAYER && isConnected && localFile != null && !localFile.exists()) {
                    // remoteUrl is HTML-encoded so it stays inside the quoted src attribute. The
                    // page defines pause(), which pauseWebVideo calls.
                    String html = "<html><body style='background-color:#000000; margin:0; padding:0;'>" +
                            "<video id='video " +
                            "'width='100%' height='100%' " +
                            "controls>" +
                            "<source src='" + TextUtils.htmlEncode(String.valueOf(remoteUrl)) + "' type='video/mp4'>" +
                            "Your device does not support this video format" +
                            "</video>" +
                            "<script>function pause(){document.getElementsByTagName('video')[0].pause();}</script>" +
                            "</body></html>";
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    imageView.setVisibility(GONE);
                    spinner.setVisibility(GONE);
                    imageView.setVisibility(GONE);
                    playButton.setVisibility(GONE);
                } else {
                    if (localFile != null && localFile.exists()) {
                        // The native path shows the spinner, and TrackableVideoView.start and the
                        // prepared listener then hide it.
                        videoView.setVideoPath(localUrl);
                    } else {
                        videoView.setVideoURI(Uri.parse(remoteUrl));
                    }

                    setClickable(true);
                    setLayerType(LAYER_TYPE_HARDWARE, null);

                    videoView.setClickable(true);

                    videoView.setVisibility(VISIBLE);


                    spinner.setVisibility(VISIBLE);

                    imageView.setVisibility(GONE);
                    playButton.setVisibility(GONE);
                    spinner.bringToFront();

                    videoView.start();
                    videoView.bringToFront();
                    // VideoView is a SurfaceView, and setZOrderOnTop places its surface above the
                    // rest of this window.
                    videoView.setZOrderOnTop(true);
                }
            }
        } catch (Exception err) {

        }
    }

    private void playYoutube(boolean shouldAutoPlay) {
        Log.i(TAG, "Playing youtube video: " + remoteUrl);
        // The video id is URL-encoded into the query, and the autoplay parameter follows
        // shouldAutoPlay.
        final String youtubePlayerPage = "https://media.example/app-resources/youtubef.html?videoId=" + Uri.encode(String.valueOf(remoteUrl)) + "&seek=false&time=0&autoplay=" + (shouldAutoPlay ? "true" : "false");
        imageView.setVisibility(GONE);
        playButton.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
        webView.bringToFront();
        // Posting to the main looper runs the load as a later main-thread message, after the
        // visibility and z-order changes above.
        final Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(youtubePlayerPage);
            }
        });
    }

    /**
     * The raw HTML template has its placeholder replaced with the HTML-encoded video id. If
     * reading the template fails, it stays an empty string, so an empty page is loaded.
     */
    private void playVimeo() {
        Log.i(TAG, "Playing vimeo video: " + remoteUrl);
        String vimeoPlayerPage = "";
        try {
            InputStream streamVimeo = getContext().getResources().openRawResource(R.raw.vimeo);
            vimeoPlayerPage = IOUtils.toString(streamVimeo, "UTF-8");

            if (vimeoPlayerPage == null) {
                vimeoPlayerPage = "";
            }
        } catch (Exception err) {
            Log.e(TAG, "Error loading vimeo html: " + err.getMessage());
        }

        String youtubePlayerPage = vimeoPlayerPage.replace("<vimeo_video_id>", TextUtils.htmlEncode(String.valueOf(remoteUrl)));
        webView.loadData(youtubePlayerPage, "text/html", "utf-8");
        imageView.setVisibility(GONE);
        playButton.setVisibility(GONE);
        webView.bringToFront();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = getMeasuredWidth();
        if (allowResizing) {
            if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                Log.i(TAG, "Fitting video to 16:9");
                // Keep the view at a 16:9 aspect ratio
                int aspectHeight = Math.round(viewWidth * 9f / 16f);
                setMeasuredDimension(viewWidth, aspectHeight);
                if (webView != null) {
                    webView.getLayoutParams().height = aspectHeight;
                }
            }
        }

        this.viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (isInEditMode()) {
            return;
        }

        if (changed && videoView != null && webView != null) {
            videoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;


            float spinSize = FlipbookUtils.densityPixelsToPixels(getContext(), 50);
            float maxWidth = viewWidth;
            float maxHeight = viewHeight;

            spinner.setX((maxWidth - spinSize) / 2);
            spinner.setY((maxHeight - spinSize) / 2);
            spinner.getLayoutParams().width = Math.round(spinSize);
            spinner.getLayoutParams().height = Math.round(spinSize);
            spinner.bringToFront();

            // The poster is shown only while the native video is neither playing nor paused and
            // this view is not marked as playing.
            if (videoView != null && !videoView.isPlaying() && !videoView.isPaused()) {
                if (!isPlaying()) {
                    imageView.setVisibility(VISIBLE);
                }
            }

            // Raising the poster and then the play button keeps the button above the poster.
            imageView.bringToFront();
            playButton.bringToFront();
        }

        // Resets the deferred-play flag after a layout pass if nothing is playing.
        if (playAfterLayout && !playing) {
            playAfterLayout = false;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (webView != null) {
            pauseWebVideo();
        }

        super.onDetachedFromWindow();
    }

    public void preparedWebVideos() {
    }

    /**
     * Removes the play button if a video was playing, then clears playing and sets pagePaused so
     * later configure() calls are ignored.
     */
    private void pauseWebVideo() {
        if (playButton != null && playing) {
            removeView(playButton);
        }

        playing = false;
        pagePaused = true;
        if (webView != null && videoType != null) {
            // Every video type uses a pause() function that must be defined in the page currently
            // loaded in the WebView; before configure() there is no video to pause.
            switch (videoType) {
                case YOUTUBE:
                    webView.loadUrl("javascript:pause()");
                    break;
                case VIMEO:
                    webView.loadUrl("javascript:pause()");
                    break;
                case FILE:
                    webView.loadUrl("javascript:pause()");
                    break;
            }
        }
    }


    /**
     * Selects which play method play() calls and how stopPlayback() and pauseWebVideo() act.
     */
    public enum VideoType {
        YOUTUBE, VIMEO, FILE
    }

    /**
     * Implemented by the hosting context. It supplies the container for full-screen web video and
     * the window whose flags change when full screen is toggled.
     */
    public interface VideoPlayerDelegate {
        ViewGroup getFullScreenContainer();

        Window getVideoWindow();
    }

    /**
     * Every navigation is loaded in this same WebView, and returning true stops the system from
     * handling the URL elsewhere.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Tracks the paused state, which VideoView does not expose, so onLayout can tell a paused
     * video from a stopped one.
     */
    private class TrackableVideoView extends VideoView {
        /**
         * Once the media is prepared, the poster and spinner are hidden so the first frame is not
         * covered.
         */
        private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                imageView.setVisibility(GONE);
                spinner.setVisibility(GONE);
            }
        };
        private boolean paused;


        public boolean isPaused() {
            return paused;
        }

        public TrackableVideoView(Context context) {
            super(context);
            setOnPreparedListener(preparedListener);
        }

        public TrackableVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOnPreparedListener(preparedListener);
        }

        @Override
        public void pause() {
            super.pause();
            paused = true;
        }

        @Override
        public void start() {
            // Starting playback clears the paused flag and hides the spinner.
            super.start();
            paused = false;
            spinner.setVisibility(INVISIBLE);
        }
    }
}
