/*
 * Shows one hub article at a time inside an HTML5WebView and moves the reader on to the next
 * article. ArticleLoader gets the item JSON, either from CacheController or over HTTP, and turns
 * it into an HTML fragment that depends on the content type. processHtml wraps that fragment in a
 * full page with a header and an "up next" link, ImageCacher swaps remote images for base64 data
 * URIs, and continueLoadingWithHTML applies the PreviewApp colours and loads the page. Every
 * displayed article then starts the same pipeline with preCache set for nextArticle, leaving the
 * result in prefetchedHtml so loadNext can show it without waiting. Navigation comes from the
 * custom URL schemes that the WebViewClient intercepts. The AsyncTask callbacks run on the main
 * thread and update the shared fields article, category, nextArticle, prefetchedHtml and the
 * loading flags.
 */
package com.evrelio.pearson.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.HTML5WebView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HubsArticleReaderFragment extends BaseFragment {
    private static final String TAG = HubsArticleReaderFragment.class.getSimpleName();

    /**
     * Public so that code outside the fragment can reach the page. It is replaced each time
     * onCreateView inflates the layout.
     */
    public HTML5WebView webView;

    /**
     * The article now on screen. loadArticle sets it, and loadNext moves it forward. processHtml,
     * openshare and the history base URL all read it.
     */
    private HubsArticle article;
    private String artID;
    private String catID;
    private String hubID;
    /**
     * Copied from the article in loadArticle and read again by the nexthub/nextcategory branch of
     * shouldOverrideUrlLoading after loadNext has run.
     */
    private String currentArtID = "";
    private String currentArtTitle = "";
    /**
     * Set in loadArticle to an "r,g,b,0.9" string built from the next category's first article
     * colour.
     */
    private String nextCatCol = "";
    private RelativeLayout articleCell;
    private ProgressBar loader;
    private HubsCategory category;
    private RelativeLayout containerAll;
    private ScrollView parallaxScroller;
    private Handler handler;
    /**
     * The up-next HTML block that processHtml builds for the current page. loadArticle and
     * loadNext reset it to empty before each new load.
     */
    private String loadMoreString = "";
    private FrameLayout floatButton;
    private ImageView floatButtonImage;
    private View view;
    /**
     * HTML for nextArticle produced by the pre-cache pipeline. An empty or null value means it is
     * not ready yet, and loadNext then falls back to a full load.
     */
    private String prefetchedHtml;
    /**
     * The article the up-next link points at. It may come from the following category, in which
     * case nextCategory is true.
     */
    private HubsArticle nextArticle;
    private Boolean addToHistory;
    /**
     * The last fully styled page. onViewCreated reloads it when the view is recreated, and close
     * empties it so a closed article is not restored.
     */
    private String lastHtml = "";
    /**
     * When true, onDestroy hides the activity's web panel. Only close and setClosedFromInput set
     * it.
     */
    private Boolean closedFromUserInput;
    /**
     * Stops the spinner from being turned on twice while a display load is running.
     * continueLoadingWithHTML clears it.
     */
    private Boolean loading = false;
    /**
     * Set instead of showing the spinner when loader has not been looked up yet. onViewCreated
     * clears it.
     */
    private Boolean needsToLoad = false;
    private Button continueBtn;
    private Boolean nextCategory = false;
    private Boolean internalView = false;
    /**
     * The WebView scroll position at the previous scroll callback, used to work out the direction
     * and size of each scroll step.
     */
    private int lastScrollY = 0;
    public Boolean adReset = false;
    /**
     * Counts the runs of backchecker.
     */
    private int backCount = 0;
    private SimpleDraweeView topScrlImage;

    /**
     * True only on phones. It gates the fade of the floating back button during scrolling.
     */
    private boolean notATablet = true;

    private FrameLayout upNextContainer;
    private SimpleDraweeView upNextImageView;

    /**
     * Kept so that stopPrecachers can cancel image inlining that is still in progress.
     */
    ImageCacher imageCacher;

    /**
     * Kept so that stopPrecachers can cancel a pre-cache fetch for the next article that is still
     * in progress.
     */
    ArticleLoader preCacheTask;

    /**
     * Upper bound, in characters, on the page size that cacheImages keeps growing by inlining
     * images.
     */
    private static final int MAX_PAGE_SIZE = 10485760;

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Reloads the current page every time the fragment pauses.
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Inflates the reader layout, finds its views, sets up the parallax scroll behaviour and the
     * floating back button, and shows the activity's web panel. Listeners and WebView settings are
     * added later, in onViewCreated, which depends on the fields set here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d(TAG, "onCreateView");
        // Any of the three tablet flags counts as a tablet.
        this.notATablet = (!AppDetails.isTablet && !AppDetails.is7inchTablet && !AppDetails.isKindle);

        view = inflater.inflate(R.layout.hubs_article_reader, container, false);

        loader = (ProgressBar) view.findViewById(R.id.web_pinner);

        webView = (HTML5WebView) view.findViewById(R.id.hubs_webview_webview);
        // Fully transparent, so the header image and container behind the WebView show through
        // until the page paints.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layers are used from KitKat on and software layers on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        floatButton = (FrameLayout) view.findViewById(R.id.hubs_webview_floating_button);
        floatButtonImage = (ImageView) view.findViewById(R.id.hubs_webview_floating_button_image);
        // SRC_IN with opaque white keeps the icon's shape and turns every visible pixel white.
        floatButtonImage.getDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        floatButton.bringToFront();
        floatButton.setVisibility(View.VISIBLE);

        topScrlImage = (SimpleDraweeView) view.findViewById(R.id.recycler_article_drawee);
        parallaxScroller = (ScrollView) view.findViewById(R.id.article_parallax_scroller);
        articleCell = (RelativeLayout) view.findViewById(R.id.article_cell_container);

        upNextContainer = (FrameLayout) view.findViewById(R.id.upnext_container);
        upNextImageView = (SimpleDraweeView) view.findViewById(R.id.upnext_image);

        // Links the header scroller to the WebView: the header moves at half the WebView's speed,
        // and on phones the back button fades out when scrolling down and back in when scrolling
        // up.
        webView.setOnScrollChangedCallback(new HTML5WebView.OnScrollChangedCallback() {
            // Stops a new fade-out from starting while one is running. The animator listener below
            // sets and clears it.
            volatile boolean isAnimating = false;

            public void onScroll(int l, int t, int ol, int ot) {
                final int y = HubsArticleReaderFragment.this.webView.getScrollY();
                // y is read from the WebView rather than from the callback arguments. For example,
                // going from 200 to 300 moves the header down by (300-200)/2 = 50 px.
                if (y > lastScrollY) {
                    // Scrolled down: move the header at half speed and fade out the back button
                    int scrollValue = ((y - lastScrollY) / 2);
                    HubsArticleReaderFragment.this.parallaxScroller.scrollBy(0, scrollValue);
                    // Fades out only after the page is more than 50 px from the top, so small
                    // scrolls near the top keep the button visible.
                    if (y > 50 && !isAnimating && HubsArticleReaderFragment.this.notATablet) {
                        HubsArticleReaderFragment.this.floatButton.animate().alpha(0.0F).setDuration(500L).setListener(new Animator.AnimatorListener() {
                            public void onAnimationStart(Animator animation) {
                                isAnimating = true;
                            }

                            public void onAnimationRepeat(Animator animation) {
                            }

                            public void onAnimationEnd(Animator animation) {
                                isAnimating = false;
                            }

                            public void onAnimationCancel(Animator animation) {
                            }
                        }).start();
                    }
                } else if (y < lastScrollY) {
                    // Scrolled up: move the header back and show the back button again
                    int scrollValue = ((lastScrollY - y) / 2);
                    HubsArticleReaderFragment.this.parallaxScroller.scrollBy(0, -scrollValue);
                    // The fade back in is quicker (100 ms) than the fade out (500 ms), and only
                    // runs when the button is not already fully opaque.
                    if (HubsArticleReaderFragment.this.floatButton.getAlpha() < 1.0F && HubsArticleReaderFragment.this.notATablet) {
                        HubsArticleReaderFragment.this.floatButton.animate().alpha(1.0F).setDuration(100L).start();
                    }
                }
                // Must be updated after each callback, or the next delta would be measured from an
                // old position.
                lastScrollY = y;
            }
        });
        containerAll = (RelativeLayout) view.findViewById(R.id.hubs_article_reader_layout);
        continueBtn = (Button) view.findViewById(R.id.hubs_article_reader_continue);
        // The continue button hides itself, paints the container white and shows the back button.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueBtn.setVisibility(View.INVISIBLE);
                containerAll.setBackgroundColor(Color.WHITE);
                floatButton.setVisibility(View.VISIBLE);
            }
        });

        PreviewApp previewApp = PreviewApp.getInstance();
        // Uses the locally stored back-button image if the file is already there. Otherwise it
        // starts polling for it with recheckbackImage.
        if (previewApp.getAVBKImgLCL() != null && !previewApp.getAVBKImgLCL().equalsIgnoreCase(""))
        {
            final File avback = new File(previewApp.getAVBKImgLCL());
            if (avback.exists()) {
                Uri uri = Uri.parse(previewApp.getAVBKImgLCL());
                floatButtonImage.setImageURI(uri);
            }else{
                recheckbackImage();
            }
        }

        // Only checks and logs whether this image file exists. Nothing is changed in the view.
        if (previewApp.getRMImgLCL() != null && !previewApp.getRMImgLCL().contentEquals("")) {
            File rmback = new File(previewApp.getRMImgLCL());
            if (rmback.exists()) {
                Log.d(TAG, "RMIMGLCL: exists");
            }
        }

        // The web panel shown here is hidden again in onDestroy, but only after a close caused by
        // the user.
        AppDetails.baseActivity.showWebPanel();

        // Mirrors the app-wide side-menu setting on the activity's side panel.
        if(AppDetails.isSideMenuEnabled()) {
            AppDetails.baseActivity.setSidePanelEnabled(true);
        }  else {
            AppDetails.baseActivity.setSidePanelEnabled(false);
        }

        return view;
    }

    /**
     * A private helper, not an override. The floating button calls it; it logs an analytics event
     * when tracking is on and then passes the back action to the activity.
     */
    private void onBackPressed()
    {
        Log.d(TAG, "onBackPressed");
        if (AppDetails.trackingOn) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
            Bundle params = null;
            mFirebaseAnalytics.logEvent("article_closed_via_button", params);
        }
        AppDetails.baseActivity.onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Looked up again from the view passed in, so the spinner matches the view now attached.
        loader = (ProgressBar) view.findViewById(R.id.web_pinner);

        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The client must be installed before any load, so that custom scheme links are
        // intercepted from the first page.
        webView.setWebViewClient(setupWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBlockNetworkImage(false); // Allow images to download on load
        webView.getSettings().setBlockNetworkLoads(false); // Same as immediately above
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setDatabaseEnabled(true);
        // An explicit database path is only set below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath(webView.getContext().getFilesDir().getPath() + "/database");
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try{
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            } catch (Exception e) {
                Log.d(TAG, "WebView err1: " + e);
            }
        }

        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The Boolean fields are boxed, so null is turned into false or an empty string before
        // they are used.
        if (loading == null) {
            loading = false;
        }
        if (lastHtml == null) {
            lastHtml = "";
        }
        if (needsToLoad) {
            needsToLoad = false;
        }
        // Restores the last rendered article with its history URL and hides the spinner, because
        // the HTML is already complete.
        if (!lastHtml.equalsIgnoreCase("")) {
            webView.loadDataWithBaseURL("file:///android_asset/", lastHtml, "text/html", "UTF-8", ("article://" + article.article_id));
            loader.setVisibility(View.GONE);
            webView.reload();
        }
        // The up-next views are only set up once a following article is known.
        if (nextArticle != null) {
            initUpNextTransition();
        }
    }

    /**
     * Hides the native up-next container, places it 200 dp above the bottom of the screen and
     * loads nextArticle's image into it. The views stay hidden here.
     */
    private void initUpNextTransition() {
        Log.d(TAG, "initUpNextTransition");

        upNextContainer.setVisibility(View.GONE);
        upNextImageView.setVisibility(View.GONE);

        float top = Utils.getScreenHeight() - Utils.quickDpToPx(200);
        upNextContainer.setY(top);

        if (nextArticle != null) {
            String imgURL = nextArticle.imageURL;
            // The width is the pixel value Utils.dipToPixels returns for 400, scaled by
            // imageQuality as a percentage. For example, 800 at quality 75 gives w=600, and
            // "&w=600" is passed to getImageScalingUrl.
            int w = (int) (Utils.dipToPixels(AppDetails.baseActivity, 400) * (((double) AppDetails.imageQuality)/100.0));
            imgURL = Utils.getImageScalingUrl(imgURL, "&w=" + w);
            // An empty URL becomes a null Uri instead of being parsed.
            Uri imageURI = imgURL.contentEquals("") ? null : Uri.parse(imgURL);
            upNextImageView.setImageURI(imageURI);
            Log.d(TAG, "Up next image is set");
        } else {
            Log.d(TAG, "Up next image is null");
        }
    }

    /**
     * Loads the header image through Fresco at a width scaled for the current quality setting.
     * Null, empty or the literal "null" go straight to the placeholder.
     */
    private void loadTopImage(String imgURL) {
        Log.d(TAG, "loadTopImage: "+imgURL);

        if (imgURL != null && !imgURL.equalsIgnoreCase("") &&
                !imgURL.equalsIgnoreCase("null")) {
            int w = (int) (Utils.dipToPixels(AppDetails.baseActivity, 400) * (((double) AppDetails.imageQuality)/100.0));
            imgURL = Utils.getImageScalingUrl(imgURL, "&w=" + w);
            Uri imageURI = Uri.parse(imgURL);
            // The view becomes visible only when the final image is set. A failure switches to the
            // placeholder instead.
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable animatable) {
                    Log.d(TAG,"onFinalImageSet fresco callback");
                    topScrlImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    Log.d(TAG,"onIntermediateImageSet fresco callback");
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    Log.w(TAG,"onFailure fresco callback with error: "+throwable);

                    // Posts the placeholder change through a new Handler instead of calling it
                    // inside the Fresco callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            setTopImagePlaceholder();
                        }
                    });
                }
            };

            final BaseControllerListener fListener = listener;
            AbstractDraweeController controller = (AbstractDraweeController)Fresco
                    .newDraweeControllerBuilder()
                    .setControllerListener(fListener)
                    .setUri(imageURI)
                    .build();

            topScrlImage.setController(controller);
        } else {
            setTopImagePlaceholder();
            topScrlImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tears the reader down in this order: mark it as closed by the user so onDestroy hides the
     * web panel, forget lastHtml, stop the WebView, cancel the background tasks, blank the page,
     * then ask the fragments controller to remove the viewer.
     */
    public void close() {
        Log.d(TAG, "close");
        closedFromUserInput=true;
        lastHtml="";
        webView.stopLoading();
        stopPrecachers();
        webView.loadUrl("about:blank");
        AppDetails.baseActivity.fragmentsController.removeArticleViewer();
    }

    private void setClosedFromInput() {
        Log.d(TAG, "setClosedFromInput");
        closedFromUserInput = true;
    }

    /**
     * Hides the web panel only for closes the user started, then clears the back/forward history
     * of the WebView.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Any exception here is logged, so super.onDestroy always runs.
        try {
            if (closedFromUserInput) {
                AppDetails.baseActivity.hideWebPanel();
                closedFromUserInput = false;
            }

            webView.clearHistory();
        } catch (Exception e) {
            Log.d(TAG, "WebView err2:"+e);
        }
        super.onDestroy();
    }

    // Polls until the back button image file exists, then shows it
    private final Runnable backchecker = new Runnable()
    {
        public void run()
        {
            backCount++;
            if(backCount<15) {
                PreviewApp previewApp = PreviewApp.getInstance();
                String imagePath = previewApp.getAVBKImgLCL();

                // Looks the image up again through the fragment's view at every run instead of
                // using the floatButtonImage field.
                ImageView buttonImage = (ImageView) view.findViewById(R.id.hubs_webview_floating_button_image);

                if (buttonImage != null && imagePath != null && !imagePath.equalsIgnoreCase("")
                        && new File(imagePath).exists()) {
                    buttonImage.setImageURI(Uri.parse(imagePath));
                    if (handler != null) {
                        handler.removeCallbacks(HubsArticleReaderFragment.this.backchecker);
                    }

                    handler = null;
                    return;
                }
            }
            if (handler != null) {
                handler.postDelayed(HubsArticleReaderFragment.this.backchecker, 2000);
            }
        }
    };

    /**
     * Creates the Handler on the calling thread, so later runs are posted there, then makes the
     * first check straight away.
     */
    private void recheckbackImage(){
        handler = new Handler();
        backchecker.run();
    }

    // Stop precachers if they are still running when we change article
    private void stopPrecachers() {
        if (preCacheTask != null) {
            try {
                preCacheTask.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping preCacheTask: " + e);
            }
        }

        if (imageCacher != null) {
            try {
                imageCacher.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error stopping imageCacher: " + e);
            }
        }
    }

    /**
     * Replaces the drawee hierarchy with one whose placeholder is the no_image drawable,
     * centre-cropped.
     */
    private void setTopImagePlaceholder() {
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .build();
        hierarchy.setPlaceholderImage(R.drawable.no_image, ScalingUtils.ScaleType.CENTER_CROP);
        topScrlImage.setHierarchy(hierarchy);
    }

    /**
     * Hides the shared transition image on whichever category fragment is in use, chosen by
     * singleCategoryViewEnabled. Failures, such as that fragment not being set, are only logged.
     */
    private void removeTransitionImage() {
        try {
            if(AppDetails.singleCategoryViewEnabled) {
                AppDetails.hubsSingleCategoryViewFragment.hideTransitionImage();
            } else {
                AppDetails.hubsCategoriesViewFragment.hideTransitionImage();
            }
        } catch(Exception e) {
            Log.e(TAG, "error removing transition image");
        }
    }

    /**
     * Once the article cell has finished fading in, the WebView is made opaque again, so the new
     * page does not show half-drawn during the fade.
     */
    Animation.AnimationListener articleCellSlideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            webView.setAlpha(1.0f);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Hides the WebView, then fades the article cell from 0 to 1 over 500 ms with ease-in-out.
     * Because setFillAfter is false, the cell goes back to its normal drawing state when the fade
     * ends.
     */
    private void animateLoadNext() {
        webView.setAlpha(0.0f);
        Animation articleCellFadeAnim = new AlphaAnimation(0, 1);
        articleCellFadeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        int duration = 500;
        articleCellFadeAnim.setDuration(duration);
        articleCellFadeAnim.setFillAfter(false);
        articleCellFadeAnim.setAnimationListener(articleCellSlideListener);
        articleCell.startAnimation(articleCellFadeAnim);
    }

    private void loadNext(Boolean nxtCat) {
        Log.d(TAG, "loadNext");
        removeTransitionImage();
        // Blanks the current page first, so the old article is not visible during the fade.
        webView.loadUrl("about:blank");

        if ((prefetchedHtml == null || prefetchedHtml.equalsIgnoreCase("")) && !nxtCat) {
            Log.d(TAG, "loadNext: no prefetched article, loading as new");

            stopPrecachers();
            animateLoadNext();

            loadTopImage(nextArticle.imageURL);
            loadArticle(nextArticle, category, true, true);
        } else {
            Log.d(TAG, "loadNext: loading prefetched article with animation");

            animateLoadNext();

            HubsCategory nextCat = null;
            PreviewApp previewApp = PreviewApp.getInstance();
            // The index in the controller's category list is used to find the following category.
            int currCatIndex = AppDetails.hubsController.getCategories().indexOf(category);
            if (nxtCat == true){
                nextCat = AppDetails.hubsController.getCategoryAtIndex(currCatIndex + 1);
            }
            else {
                nextCat = category;
            }
            if (nxtCat)
                nextArticle = nextCat.getArticle(0);

            category = nextCat;
            addToHistory = true;
            loadMoreString = "";

            // article only moves forward when both a next article and a category exist.
            if (nextArticle != null && category != null) {
                article = nextArticle;
            }

            if (article != null && nextCat != null) {
                // Works out the article after the new current one, so the new page's up-next link
                // and paging check have a target.
                nextArticle = nextCat.nextArticle(article);

                if(nextArticle != null) {
                    int downloadedArticles = nextCat.currentDownloadedArticles();
                    if (nextCat.canLoadMore()) {
                        // Pages in more articles when the next article's position is at most
                        // downloadedArticles minus 4. For example, with 20 downloaded, positions 0
                        // to 16 start a NextArticleLoader.
                        if (nextCat.positionOfArticle(nextArticle) <= (downloadedArticles - 4)) {
                            (new HubsArticleReaderFragment.NextArticleLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{0L});
                        }
                    }
                } else {
                    int downloadedArticles = nextCat.currentDownloadedArticles();
                    if (nextCat.canLoadMore()) {
                        // When there is no next article in the category, more are requested as
                        // long as the current position is not beyond the downloaded count.
                        if (nextCat.positionOfArticle(article) <= (downloadedArticles)) {
                            (new HubsArticleReaderFragment.NextArticleLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{1L});
                        }
                    }
                }

                // When moving into a new category whose first item is not one of the in-reader
                // content types, the reader closes. A flipbook opens FlipbookActivity with
                // optionUrl minus "index.html", and anything else opens optionUrl in a custom tab.
                if (nxtCat && (!article.contentType.equalsIgnoreCase("email") && !article.contentType.equalsIgnoreCase("articles") &&
                        !article.contentType.equalsIgnoreCase("youtube") && !article.contentType.equalsIgnoreCase("vimeo") &&
                        !article.contentType.equalsIgnoreCase("slideshare") && !article.contentType.equalsIgnoreCase("google-alerts"))) {
                    if (article.contentType.equalsIgnoreCase("flipbook")) {
                        close();
                        Intent intent = new Intent(AppDetails.appContext, FlipbookActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("flipbook", article.optionUrl.replace("index.html",""));
                        AppDetails.appContext.startActivity(intent);
                    } else {
                        close();
                        Utils.openInChromeCustomTab(article.optionUrl);
                    }
                } else {
                    // Shows the spinner unless a load is already marked as running. If the spinner
                    // view does not exist yet, the request is deferred through needsToLoad.
                    if (!loading) {
                        if (loader == null) {
                            needsToLoad = true;
                        } else {
                            loader.setVisibility(View.VISIBLE);
                            loading = true;
                        }
                    }

                    //Adds body text color
                    if (previewApp.getAVBodyCol() != null && !previewApp.getAVBodyCol().equalsIgnoreCase("")) {
                        // Fills the "<bodycolor>" token that processHtml leaves in the body tag.
                        // Without a configured colour the token is removed, so the tag stays
                        // valid.
                        prefetchedHtml = prefetchedHtml.replace("<bodycolor>", "style='color:" + previewApp.getAVBodyCol() + ";'");
                    } else {
                        prefetchedHtml = prefetchedHtml.replace("<bodycolor>", "");
                    }

                    if (previewApp.getAVTitleCol() != null && !previewApp.getAVTitleCol().equalsIgnoreCase("")) {
                        // The first replace adds a style attribute to every element with class
                        // arttitle. The background colour is then inserted at the start of the
                        // span's new style. For example, a background of "#336699" with opacity
                        // 0.8 gives "background-color:rgba(51,102,153,0.800000);".
                        prefetchedHtml = prefetchedHtml.replace("class='arttitle'", "class='arttitle' style='color:" + previewApp.getAVTitleCol() + ";'");

                        //Add article header background color
                        if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                            int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);
                            double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                            Object[] args = new Object[]{
                                    red,
                                    green,
                                    blue,
                                    opacity
                            };
                            String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                            // This match depends on the style attribute inserted just above.
                            // Without a title colour, the else branch adds a new attribute
                            // instead.
                            prefetchedHtml = prefetchedHtml.replace("span class='arttitle' style='", "span class='arttitle' style='" + backgroundcolor);
                        }
                    } else{
                        //Add article header background color
                        if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                            int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);
                            double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                            Object[] args = new Object[]{
                                    red,
                                    green,
                                    blue,
                                    opacity
                            };
                            String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                            prefetchedHtml = prefetchedHtml.replace("span class='arttitle'", "span class='arttitle' style='" + backgroundcolor + "'");
                        }
                    }

                    if (previewApp.getAv_authorColor() != null && !previewApp.getAv_authorColor().equalsIgnoreCase("")) {
                        // Same two-step colouring as the title, applied to the author header.
                        prefetchedHtml = prefetchedHtml.replace("class='authorHead'", "class='authorHead' style='color:" + previewApp.getAv_authorColor() + ";'");

                        //Add article header background color
                        if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                            int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);
                            double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                            Object[] args = new Object[]{
                                    red,
                                    green,
                                    blue,
                                    opacity
                            };
                            String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                            prefetchedHtml = prefetchedHtml.replace("span class='authorHead' style='", "span class='authorHead' style='" + backgroundcolor);
                        }
                    } else{
                        //Add article header background color
                        if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                            int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);
                            double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                            Object[] args = new Object[]{
                                    red,
                                    green,
                                    blue,
                                    opacity
                            };
                            String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                            prefetchedHtml = prefetchedHtml.replace("span class='authorHead'", "span class='authorHead' style='" + backgroundcolor + "'");
                        }

                    }

                    if (!previewApp.getAv_showSectionLabel()) {
                        // The section label is hidden with visibility rather than removed, so the
                        // header layout keeps its space.
                        prefetchedHtml = prefetchedHtml.replace("class='catname'", "class='catname' style='visibility: hidden;'");
                    }

                    //Adds background color
                    if (previewApp.getAv_backColor() != null && !previewApp.getAv_backColor().equalsIgnoreCase("#ffffff")) {
                        // The background is only overridden when it differs from "#ffffff",
                        // compared without regard to case.
                        prefetchedHtml = prefetchedHtml.replace("class='mainContainer'", "class='mainContainer' style='background-color: " + previewApp.getAv_backColor() + ";'");
                    }

                    //Adds border color
                    if (previewApp.getAVBrdrCol() != null && !previewApp.getAVBrdrCol().equalsIgnoreCase("")) {
                        // Injects the border rules as a style block just before </head>, so they
                        // come after the stylesheet link and apply on top of it.
                        String borderStyle = "<style>.dateTable{" + "border-top:0;" + "}.dateCell{" + "border-right:1px solid" + previewApp.getAVBrdrCol() + ";" + "}.dateContainer{" + "border-top:1px solid " + previewApp.getAVBrdrCol() + "; border-bottom:1px solid " + previewApp.getAVBrdrCol() + ";" + "}</style></head>";
                        prefetchedHtml = prefetchedHtml.replace("</head>", borderStyle);
                    }

                    // In the same category, the restyled prefetched page is shown at once with the
                    // article's history URL, and pre-caching moves on to the next article. On a
                    // category change, the page is built again through loadArticle without
                    // history.
                    if (!nxtCat) {
                        webView.loadDataWithBaseURL("file:///android_asset/", prefetchedHtml, "text/html", "UTF-8", ("article://" + article.article_id));
                        loadTopImage(article.imageURL);
                        preCacheNext();
                    } else {
                        loadTopImage(article.imageURL);
                        loadArticle(article, nextCat, false, true);
                    }
                }
            }
        }
    }

    /**
     * Starts the ArticleLoader/ImageCacher pipeline for nextArticle in pre-cache mode.
     * prefetchedHtml is emptied first, so loadNext treats the next article as not ready until
     * postImageCache fills it.
     */
    private void preCacheNext() {
        Log.d(TAG, "preCacheNext");

        prefetchedHtml = "";
        if (nextArticle == null) {
            return;
        }
        preCacheTask = new ArticleLoader();
        preCacheTask.preCache = true;
        preCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HubsArticle[]{nextArticle});
    }

    /**
     * The main entry point for showing an article. It records the article and category, finds the
     * next article (falling back to the first article of the following category), shows the
     * spinner, starts an ArticleLoader for this.article, and may start a NextArticleLoader to page
     * in more items. history chooses the WebView history URL; topImageLoaded tells the loader the
     * header image is already set.
     */
    public void loadArticle(HubsArticle article, HubsCategory category, Boolean history, boolean topImageLoaded) {
        Log.d(TAG, "loadArticle");
        addToHistory=history;

        loadMoreString = "";
        // These "null" strings are only used for logging.
        String articleID = "null";
        String catID = "null";
        if (article != null) {
            articleID = article.article_id;
        }

        if (articleID == null) {
            articleID = "null";
        }
        Log.d(TAG, "Article Reader 1 " + articleID);


        if (article != null && category != null) {
            this.article = article;
            this.category = category;

            currentArtID = this.article.getID();
            currentArtTitle = this.article.getTitle();

            catID = this.category.cat_id;
            String catTitle = this.category.title;
        }

        if (article != null) {
            if (category != null) {
                this.nextArticle = category.nextArticle(article);
            } else {
                this.nextArticle = null;
            }

            // Finds the index of the current category in currentCategories by matching ids. If
            // category or its id is null, categoryPosition stays 0, so the second category's first
            // article is used.
            if (this.nextArticle == null) {
                // No next article in this category, continue with the first article of the next category
                int categoryPosition = 0;
                Iterator<HubsCategory> current = AppDetails.hubsController.currentCategories.iterator();
                while (current.hasNext()) {
                    HubsCategory currCat = current.next();
                    if ((category != null) && (category.getCategoryId() != null)) {
                        if (currCat.getCategoryId().contentEquals(category.getCategoryId())) {
                            categoryPosition = AppDetails.hubsController.currentCategories.indexOf(currCat);
                        }
                    }
                }
                // For example, with 3 categories and the current one at index 1, the first article
                // of index 2 becomes next. At index 2 there is nothing after it, so nextArticle
                // stays null.
                if (AppDetails.hubsController.currentCategories.size() > (categoryPosition + 1)) {
                    this.nextArticle = (HubsArticle)AppDetails.hubsController.currentCategories.get(categoryPosition + 1).getArticle(0);

                    int nextColor = this.nextArticle.getColor();
                    int r = Color.red(nextColor);
                    int g = Color.green(nextColor);
                    int b = Color.blue(nextColor);

                    // For example, an article colour of 0xFF3366CC gives "51,102,204,0.9".
                    this.nextCatCol = String.valueOf(r) + "," + String.valueOf(g) + "," + String.valueOf(b) + ",0.9";
                    this.nextCategory = true;
                } else {
                    this.nextArticle = null;
                }
            }

            Log.d(TAG, "Article Reader 2");

            // A load is only started when both the article and the category were accepted above.
            if (this.article != null && this.category != null) {
                if (!this.loading) {
                    if (this.loader == null) {
                        this.needsToLoad = true;
                    } else {
                        this.loader.setVisibility(View.VISIBLE);
                        this.loading = true;
                    }
                }
                Log.d(TAG, "Article Reader: FOR THE SHOW");
                // This local variable named loader is an ArticleLoader and hides the ProgressBar
                // field of the same name inside this block.
                HubsArticleReaderFragment.ArticleLoader loader = new HubsArticleReaderFragment.ArticleLoader();
                loader.isTopImageLoaded = topImageLoaded;
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HubsArticle[]{this.article});
            } else {
                Log.d(TAG, "The Article you tried to load was null");
            }

            Log.d(TAG, "Article Reader 3");

            // The same paging rules as in loadNext: fetch more while the next article is at least
            // four positions from the end of what has been downloaded, or when the category has no
            // next article.
            if (this.nextArticle != null) {
                int downloadedArticles = 0;
                if (category != null) {
                    downloadedArticles = category.currentDownloadedArticles();
                }
                if (category != null && category.canLoadMore()) {
                    if (category.positionOfArticle(this.nextArticle) <= (downloadedArticles - 4)) {
                        (new HubsArticleReaderFragment.NextArticleLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{0L});
                    }
                }
            } else {
                int downloadedArticles = 0;
                if (category != null) {
                    downloadedArticles = category.currentDownloadedArticles();
                }
                if (category != null && category.canLoadMore()) {
                    if (category.positionOfArticle(this.article) <= (downloadedArticles)) {
                        (new HubsArticleReaderFragment.NextArticleLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{1L});
                    }
                }
            }
        }
    }

    private android.webkit.WebViewClient setupWebViewClient() {
        Log.d(TAG, "setupWebViewClient");
        return new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                if (url.contains("article://")) {
                    String artID = url.replace("article://", "");
                    HubsArticle art = HubsArticleReaderFragment.this.category.getArticleWithId(artID);
                    if (art != null) {
                        HubsArticleReaderFragment.this.loadArticle(art, HubsArticleReaderFragment.this.category, false, false);
                    } else {
                        Log.d(TAG, "Web View: Closing to avoid crash");

                        close();
                    }
                }

                // Every page start shows the spinner, and onPageFinished hides it again.
                if (loader != null) {
                    loader.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);

                if (loader != null) {
                    loader.setVisibility(View.INVISIBLE);
                }
            }


            // Handles every link the user taps and always returns true, so the WebView never
            // follows a link by itself. When a page really should load inside the WebView, the
            // code calls view.loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Log.d(TAG, "webViewClient shouldOverrideUrlLoading");

                // Records the hub, category and article ids. openshare uses them to build its
                // fallback share URL.
                hubID = AppDetails.hubId;
                catID = category.getCategoryId();
                artID = article.article_id;

                Log.d(TAG, "Checking url for loading: "+url);
                if ((url != null && (url.contains("http://") || url.contains("https://"))
                        || (url != null && url.contains("threedissueinternal://"))
                        || url != null && url.contains(".pdf"))){
                    // External links and PDFs open in a custom tab
                    if(url.contains(".pdf")){
                        url = url.replace("threedissueinternal://", "http://").replace("threedissueinternals://", "http://");
                        Utils.openInChromeCustomTab("https://docs.google.com/viewer?embedded=true&url="+url);
                    }else{
                        url = url.replace("threedissueinternal://", "http://").replace("threedissueinternals://", "http://");
                        Utils.openInChromeCustomTab(url);
                    }

                    return true;
                }else{
                    // tel: links open the dialler with the number filled in, but do not place the
                    // call.
                    if(url.startsWith("tel:")){
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }else{
                        if (url.contains("article://")) {
                            String artID = url.replace("article://", "");
                            HubsArticle art = HubsArticleReaderFragment.this.category.getArticleWithId(artID);
                            if (art != null) {
                                HubsArticleReaderFragment.this.loadArticle(art, HubsArticleReaderFragment.this.category, false, false);
                            } else {
                                close();
                            }
                        }else if((url.contains("file://"))&&(!url.contains("file:///"))){
                            // Ignore malformed file links
                        }else if((url.contains("nexthub://"))||(url.contains("nextcategory://"))) {
                            HubsArticleReaderFragment.this.loadNext(url.contains("nextcategory://"));
                            HubsArticleReaderFragment.this.article.getID();
                            String artTitle = HubsArticleReaderFragment.this.article.title;
                            String currArtID = HubsArticleReaderFragment.this.currentArtID;
                            String currArtTitle = HubsArticleReaderFragment.this.currentArtTitle;
                            String nextCatID = HubsArticleReaderFragment.this.category.cat_id;
                            String nextCatTitle = category.title;
                            if (AppDetails.trackingOn) {
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
                                Bundle params = null;
                                mFirebaseAnalytics.logEvent("article_via_upnext", params);
                            }
                        }else if(url.contains("sharetime://")) {
                            HubsArticleReaderFragment.this.openshare();
                            if (AppDetails.trackingOn) {
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppDetails.baseActivity);
                                Bundle params = null;
                                mFirebaseAnalytics.logEvent("article_share_pressed", params);
                            }
                        }else if (url.contains("threedissueinternal://")) {
                                url = url.replace("threedissueinternal://", "http://");
                                Log.d(TAG, "Found external link: " + url);
                                Utils.openInChromeCustomTab(url);
                        } else if (url.contains("threedissueinternals://")) {
                            url = url.replace("threedissueinternals://", "https://");
                            Log.d(TAG, "Found external link: " + url);
                            Utils.openInChromeCustomTab(url);
                        } else if(url.contains("youtube.com")){
                            viewYoutube(AppDetails.baseActivity, url);
                        } else if(url.contains("player.vimeo")){
                            Utils.openInChromeCustomTab(url);
                        }else{
                            view.loadUrl(url);
                        }
                    }
                }
                return true;
            }

            @Override
            public void onLoadResource(android.webkit.WebView view, String url){
                url = (url.contains("file://") && !url.contains("file:///")) ?
                        url.replace("file://", "http://") : url;
                super.onLoadResource(view,url);
            }
        };
    }
    /**
     * Asks the current category for more articles on a background thread. When that succeeds, it
     * rewrites the page's #upnext block to point at the new next article without reloading the
     * page.
     */
    private class NextArticleLoader extends AsyncTask<Long, String, Long> {
        @Override
        protected Long doInBackground(Long... params) {
            Log.d(TAG, "NextArticleLoader: doInBackground");
            // getMoreArticles returning an empty string counts as success (1L). Anything else
            // gives 0L.
            if (HubsArticleReaderFragment.this.category.getMoreArticles().equalsIgnoreCase("")) {
                return 1L;
            }

            return 0L;
        }

        protected void onProgressUpdate(String... values) {
        }

        protected void onPostExecute(Long p) {
            try {
                if (p.longValue() == 1L) {
                    // Runs on the main thread after paging, so the category may now hold an
                    // article after the current one. Exceptions, including a null nextArticle, are
                    // caught and logged.
                    HubsArticleReaderFragment.this.nextArticle = HubsArticleReaderFragment.this.category.nextArticle(HubsArticleReaderFragment.this.article);
                    String newMoreString = "";
                    String imgURL;
                    if (HubsArticleReaderFragment.this.nextArticle.getImageURI() != null) {
                        imgURL = HubsArticleReaderFragment.this.nextArticle.getImageURI().toString();
                    } else {
                        imgURL = "";
                    }

                    if (!HubsArticleReaderFragment.this.nextCategory) {
                        newMoreString = newMoreString + HubsArticleReaderFragment.getloadMoreString(HubsArticleReaderFragment.this.nextArticle.getID(), imgURL, HubsArticleReaderFragment.this.nextArticle.getTitle());
                    } else {
                        newMoreString = newMoreString + HubsArticleReaderFragment.getloadNextCatString(HubsArticleReaderFragment.this.nextArticle.getID(), imgURL, HubsArticleReaderFragment.this.nextArticle.getTitle());
                        HubsArticleReaderFragment.this.nextCategory = false;
                    }

                    // JSONObject.quote turns the HTML into a valid JavaScript string literal, so
                    // its quotes and newlines cannot break the injected script.
                    String code = "javascript:(function() { document.getElementById('upnext').innerHTML = " + JSONObject.quote(newMoreString) + ";})()";
                    HubsArticleReaderFragment.this.webView.loadUrl(code);
                } else {
                    Log.w(TAG, "p != 1");
                }
            } catch (Exception e) {
                Log.w(TAG, "Next article failed: " + e);
            }
        }
    }
    /**
     * Fetches one article's content on a background thread and turns it into an HTML fragment.
     * preCache decides whether the result is shown or kept for later. extraData holds the per-type
     * extra text that jsonToHtml produces and is passed on as the second value to
     * afterLoadingArticle.
     */
    private class ArticleLoader extends AsyncTask<HubsArticle, String, String> {
        private String extraData;
        private HubsArticle inputArticle;
        private Boolean preCache = false;
        private boolean isTopImageLoaded = false;

        protected void onPreExecute() {
            Log.d(TAG, "ArticleLoader onPreExecute called");
        }

        protected String doInBackground(HubsArticle... article) {
            Log.d(TAG, "ArticleLoader doInBackground, preCache=" + preCache);
            Log.d(TAG, "Article Reader 4");
            // Only the first article passed to execute is used.
            this.inputArticle = article[0];
            String artId = this.inputArticle.article_id;

            // Slideshare item ids take an "s" suffix
            if(this.inputArticle.contentType != null && this.inputArticle.contentType.equals("slideshare"))
            {
                artId = artId+"s";
            }
            String artJsonurl = this.inputArticle.jsonUrl;
            // An item's own jsonUrl is used when present. Otherwise the URL is built from the
            // endpoint, the hub id, the category id, the item id and the appkey query parameter.
            String pollUrl = artJsonurl == null ? AppDetails.hubsEndpoint() + AppDetails.hubId + "/sections/" + category.getCategoryId() + "/items/" + artId + "?appkey=" + AppDetails.appkey : artJsonurl;
            String content = "";
            // The cache key is "<categoryId>_<article_id>", the same key getHtml writes under.
            if (CacheController.isFileCached(inputArticle.categoryId + "_" + inputArticle.article_id)){
                content = getHtmlFromCache(inputArticle.categoryId + "_" + inputArticle.article_id, inputArticle.contentType);
            } else {
                content = getHtml(pollUrl, inputArticle.contentType);
            }

            Log.d(TAG, "Article Reader 5");
            return content;
        }

        /**
         * Shows each progress value as a long toast.
         */
        protected void onProgressUpdate(String... values) {
            Context context = AppDetails.baseActivity.getBaseContext();

            Toast.makeText(context, values[0], Toast.LENGTH_LONG).show();

        }

        /**
         * A null result means the fetch failed. For a display load, the user sees the article_fail
         * toast and the reader closes. A failed pre-cache is dropped without notice. An empty
         * string is not null, so it still goes through afterLoadingArticle.
         */
        protected void onPostExecute(String result) {
            Log.d(TAG, "Article Reader 6");
            if (result != null) {
                HubsArticleReaderFragment.this.afterLoadingArticle(preCache, isTopImageLoaded, result, extraData);
            } else if (!preCache && inputArticle != null) {
                Toast.makeText(AppDetails.baseActivity.getBaseContext(), R.string.article_fail, Toast.LENGTH_SHORT).show();
                HubsArticleReaderFragment.this.setClosedFromInput();
                HubsArticleReaderFragment.this.close();
            }
        }

        /**
         * A cached entry holds the raw JSON, so it goes through jsonToHtml again. An empty cache
         * entry gives an empty string.
         */
        private String getHtmlFromCache(String id, String contentType) {
            Log.d(TAG, "getHtmlFromCache");
            String json = CacheController.getCachedFile(id);
            if(json.length()>0) {
                return jsonToHtml(json, contentType);
            } else {
                return "";
            }
        }

        /**
         * Sends a GET asking for JSON. It returns null on a status other than 200, on any
         * exception, or when the converted HTML is empty. A malformed endpoint leaves url null, so
         * openConnection throws and the catch below returns null.
         */
        private String getHtml(String endpoint, String contentType) {
            Log.d(TAG, "getHtml: " + endpoint);

            URL url = null;
            try {
                url = new URL(endpoint);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            HttpURLConnection connection = null;
            InputStream in = null;

            String response;
            try {
                connection = (HttpURLConnection) url.openConnection();

                StringBuilder results = new StringBuilder();

                connection.setRequestProperty("User-Agent", "publisher-apps-android");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                int statusCode = connection.getResponseCode();
                if (statusCode != 200) {
                    Log.w(TAG, "Failed to load Article html");

                    connection.disconnect();
                    return null;
                }

                in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                // readLine drops the line breaks, so the JSON is joined into one line. JSON
                // parsing does not depend on them.
                while ((line = reader.readLine()) != null) {
                    results.append(line);
                }

                response = results.toString();
                connection.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Error loading article json: " + e);
                return null;
            }

            String html = jsonToHtml(response, contentType);

            // Only JSON that produced non-empty HTML is cached, so empty or unusable items are
            // fetched again next time.
            if (html != null && !html.equalsIgnoreCase("")) {
                if(AppDetails.articleCacheEnabled) {
                    CacheController.cacheFile(inputArticle.categoryId+"_"+inputArticle.article_id, response);
                }
                return html;
            } else {
                Log.w(TAG, "Error loading article, html is empty");
                return null;
            }
        }

        /**
         * Picks the body and extraData fields according to the content type. Text types give HTML,
         * and video and slide types give an id or an image URL that processHtml wraps. Unknown
         * types give an empty body. A JSON error is logged and gives an empty string.
         */
        private String jsonToHtml(String json, String contentType) {
            Log.d(TAG, "jsonToHtml");
            String body = "";

            try {
                JSONObject articleObj = new JSONObject(json);
                switch (contentType) {
                    case "articles":
                        String owner = "";
                        if (articleObj.has("owner")) {
                            owner = articleObj.get("owner").toString();
                        }
                        extraData = articleObj.getString("url");

                        String originalArticleLink = "";

                        // Link to the original article
                        if (!extraData.contains(".publisher.") && (owner == null || !owner.equalsIgnoreCase("1"))) {
                            originalArticleLink = "<div style='width:100% !important; height:26px !important;'><a href='"+extraData+"' class='orgArticleUrl'><img src='shareWIcons/glasses.png'/>Read full article</a></div>";
                        }

                        body = articleObj.get("bodyZ").toString();

                        // Remove the first image from the body
                        Pattern pattern = Pattern.compile("[<](/)?img[^>]*[>]");
                        Matcher matcher = pattern.matcher(body);

                        if ( matcher.find() ) {
                            String foundImgSrc = matcher.group(0);

                            if ((foundImgSrc != null && !foundImgSrc.contentEquals("")) && (this.inputArticle.imageURL != null)) {
                                if(foundImgSrc.contains(this.inputArticle.imageURL)) {
                                    body = body.replace(foundImgSrc, "");
                                }
                            }

                            body = body.replace(foundImgSrc, "");
                        }

                        body = body + originalArticleLink;
                        break;
                    case "email":
                        body = articleObj.get("bodyZ").toString();
                        extraData = "";
                        break;
                    case "google-alerts":
                        extraData = articleObj.get("url").toString();
                        String orgLink = "<div style='width:100% !important; height:26px !important;'><a href='"+extraData+"' class='orgArticleUrl'><img src='shareWIcons/glasses.png'/>Read full article</a></div>";
                        // replaceFirst removes only the first img tag, and the original-article
                        // link is then added at the end.
                        body = articleObj.get("bodyZ").toString().replaceFirst("[<](/)?img[^>]*[>]", "");
                        body = body + orgLink;
                        Log.d(TAG,"GoogleAlerts HTML: " + body);
                        break;
                    // For YouTube and Vimeo the body is only a video id, and processHtml builds
                    // the iframe around it.
                    case "youtube":
                        body = articleObj.get("yt_video_id").toString();
                        extraData = articleObj.get("description").toString();
                        break;
                    case "vimeo":
                        body = articleObj.get("video_id").toString();
                        extraData = articleObj.get("description").toString();
                        break;
                    case "slideshare":
                        body = articleObj.get("image").toString();
                        extraData = articleObj.get("description").toString();
                        break;
                    default:
                        break;
                }
                return body;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "Error reading article html from json: " + e);
                return "";
            }
        }
    } // ArticleLoader

    /**
     * Builds the full page for article. nArt is the article the up-next link should point at.
     * Several elements carry class names (catname, arttitle, authorHead, mainContainer) and the
     * "<bodycolor>" token that continueLoadingWithHTML and loadNext later search for and rewrite,
     * so changing them here breaks that styling.
     */
    private String processHtml(String body, String extraHtml, HubsArticle article, HubsArticle nArt) {
        Log.d(TAG, "processHtml");

        String artDate = article.getDate() == null ? "" : article.getDate();

        // Without a next article, the link points at the first article of the category at the next
        // index, but only when more than one category exists. Otherwise an empty #upnext div is
        // left, which NextArticleLoader can fill later.
        if (nArt == null) {

            int currCatIndex = AppDetails.hubsController.getCategories().indexOf(category);
            HubsCategory nxtCat = AppDetails.hubsController.getCategoryAtIndex(currCatIndex + 1);
            if (nxtCat != null && AppDetails.hubsController.getCategories().size() > 1) {

                HubsArticle nxtArticle = nxtCat.getArticle(0);
                String imgUrl = "";
                if (nxtArticle.getImageURI() != null) {
                    imgUrl = nxtArticle.getImageURI().toString();
                }
                loadMoreString = "<div id='upnext'>" + getloadNextCatString(nxtArticle.getID(), imgUrl, nxtArticle.getTitle()) + "</div>";
            } else {
                loadMoreString = "<div id='upnext'></div>";
            }
        } else {
            String imgUrl = "";
            if (nArt.getImageURI() != null) {
                imgUrl = nArt.getImageURI().toString();
            }
            loadMoreString = "";
            if (!nextCategory) {
                loadMoreString = "<div id='upnext'>" + getloadMoreString(nArt.getID(), imgUrl, nArt.getTitle()) + "</div>";
            } else {
                loadMoreString = "<div id='upnext'>" + getloadNextCatString(nArt.getID(), imgUrl, nArt.getTitle()) + "</div>";
                nextCategory = false;
            }
        }

        // Removes "th " from the date, for example "5th June" becomes "5 June".
        artDate = artDate.replace("th ", " ");

        String fbshare;
        String gshare;
        String lurl = article.optionUrl;

        if (lurl != null && !lurl.equalsIgnoreCase("")) {
            lurl = article.optionUrl;
        } else {
            lurl = AppDetails.hubsEndpoint() + AppDetails.hubId + "/section/" + category.getCategoryId() + "/article/" + article.getID();
        }

        fbshare = lurl + "&media=";
        if (article.imageURL != null && !article.imageURL.equalsIgnoreCase("")) {
            fbshare += article.imageURL;
        }
        fbshare += "&description=" + article.summary;
        try {
            fbshare = URLEncoder.encode(fbshare,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        gshare = "https://plus.google.com/share?url=" + lurl;
        String img_fb = "<td class='dateCell'><a class='stealth' href='fbshare://" + article.getID() + "'><img class='Tableicon' src='shareWIcons/sc_facebook.png'/></a></td>";
        String img_twit = "<td class='dateCell'><a class='stealth' href='tweet://" + article.getID() + "'><img class='Tableicon' src='shareWIcons/sc_twitter.png'/></a></td>";
        String img_gs = "<td class='dateCell'><a class='stealth'href='" + gshare + "'><img class='Tableicon' src='shareWIcons/sc_google.png'/></a></td>";
        String img_pt = "<td class='dateCell'><a class='stealth' href='http://pinterest.com/pin/create/button/?url=" + fbshare + "'><img class='Tableicon' src='shareWIcons/sc_pinterest.png'/></td>";
        String tab = "<div class='sharediv' id='sharePanel'><table class='dateTable' height='100%%'><td class='dateCell' onClick='hideSharePanel()'><img class='Tableicon' src='shareWIcons/sc_close.png'/></td>" + img_fb + img_twit + img_gs + img_pt + "<tr class='dateRow'></tr></table></div>";

        Boolean placeholder = false;
        // Height for embedded Vimeo players and SlideShare images: 280px on phones and on 7-inch
        // tablets in portrait, 480px on other tablets.
        String ht_wid = "280px";
        if (AppDetails.isTablet) {
            if(AppDetails.is7inchTablet && !AppDetails.landscape) {
                ht_wid = "280px";
            } else {
                ht_wid = "480px";
            }
        }
        if (article.contentType.equalsIgnoreCase("articles") || article.contentType.equalsIgnoreCase("email") || article.contentType.equalsIgnoreCase("google-alerts")) {
            if (AppDetails.isTablet) {

                String imgURL = "";
                if (article.imageURL != null) {
                    imgURL = article.imageURL.replace("tdinoscale ", "");
                }

                if (AppDetails.is10inch) {
                    imgURL = "<div class='inlineImagebox' style='max-height: 60% !important;'><div class='inlineImage' style=\"background-image:url(" + imgURL + "); max-height: 80% !important;\"></div></div>";
                } else {
                    imgURL = "<div class='inlineImagebox'><div class='inlineImage' style=\"background-image:url(" + imgURL + ");\"></div></div>";
                }
            }
        } else if (article.contentType.equalsIgnoreCase("youtube")) {
            // The YouTube id goes into an embed URL with autoplay, info and controls turned off,
            // followed by the description from extraData.
            String iframe = "<div class='article__fluid-width-video-wrapper'><iframe width='100%' height='100%' src='https://www.youtube.com/embed/" + body + "?autoplay=0&showinfo=0&controls=0' frameborder='0'allowfullscreen></iframe></div>";
            body = "<div><div align='center'>" + iframe + "</div>" + extraHtml + "</div>";
        } else if (article.contentType.equalsIgnoreCase("vimeo")) {
            String iframe = "<iframe src=\"http://player.vimeo.com/video/" + body + "\" width=\"100%\" height='" + ht_wid + "' frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
            body = "<div><div align='center'>" + iframe + "</div>" + extraHtml + "</div>";
        } else if (article.contentType.equalsIgnoreCase("slideshare")) {
            // Shows the SlideShare image linked to optionUrl, then a title line built from
            // extraData and the article's username.
            String iframe = "<div width='100%' style='height:" + ht_wid + " !important;'><a class='stealth' href='" + article.optionUrl + "'><img style='height:100%; width='100%; !important;' src='" + article.getImageURI().toString() + "'/></a></div>";
            String sltitle = "<br/><a class=\"slide\" href=\"" + article.optionUrl + "\" target=\"_blank\">" + extraHtml + "</a> from <a class=\"slideuser\" href=\"http://www.slideshare.net/" + article.title + "\">" + article.username + "</a> ";
            body = "<div><div align='center'>" + iframe + "</div>" + sltitle + "</div>";
        } else {
            // Default placeholder body for other content types
            body = "<a href='" + article.optionUrl + "' class='stealth'><div class='placeHolder'>" +
                    "<div class='imgDiv' style='background-image:url(" + article.imageURL + ");'>" +
                    "<div class='whiteOut'>" +
                    "<div class='catTitle' style='color:#82015E;'>" + category.title + "</div>" +
                    "<div class='artTitle'>" + article.title + "</div>" +
                    "<div class='sumText'>#FeaturedEvent</div>" +
                    "<div class='moreButton' style='background-color:#82015E;'>Read More &gt;</div>" +
                    "        </div>" +
                    "    </div>" +
                    "</div></a>";
            placeholder = true;
        }

        body = "<div class='contentWrapper'>" + body + "</div>";

        String cssFile = "mobile.css";
        if (AppDetails.isTablet) {
            cssFile = "tablet.css";
        }
        String content = "";
        if(placeholder) {

            // The "<body <bodycolor> >" token is not valid HTML until continueLoadingWithHTML or
            // loadNext replaces it with a style attribute or removes it.
            content = "<html><head><script src='share.js'></script><style type='text/css'>" +
                    "@font-face {" +
                    "font-family:'Roboto-Black';" +
                    "src: url('fonts/Roboto-Black.ttf');" +
                    "}" +
                    "@font-face {" +
                    "font-family:'Roboto-Light';" +
                    "src: url('fonts/Roboto-Light.ttf');" +
                    "}" +
                    "@font-face {" +
                    "font-family:'Roboto-Bold';" +
                    "src: url('fonts/Roboto-Bold.ttf');" +
                    "  font-weight: bold;" +
                    "}" +
                    "@font-face {" +
                    "font-family:'Arimo';" +
                    "src: url('fonts/Arimo-Regular.ttf');" +
                    "}" +
                    "</style>" +
                    "<link rel='stylesheet' type='text/css' href='external_article.css'>" +
                    "</head><body <bodycolor> >" +
                    "<p>" + body + loadMoreString +
                    "</div></body></html>";
        } else {
            PreviewApp previewApp = PreviewApp.getInstance();
            String gradientColor = previewApp.getAv_gradientColor();
            String gradient = "";

            // A missing gradient colour defaults to black, and a colour that cannot be parsed
            // falls back to 0x000000 in the catch.
            if (gradientColor == null) {
                gradientColor = "#000000";
            }

            try{
                gradient = Utils.createGradientHtmlBackgroundFromColor("top", Color.parseColor(gradientColor));
            } catch (Exception e) {
                Log.e(TAG,"(AVGradientCol) Error parsing gradient color: "+e);
                gradient = Utils.createGradientHtmlBackgroundFromColor("top", 0x000000);
            }

            content = "<html><head><script src='share.js'></script><style type='text/css'>" +
                    "@font-face {" +
                        "font-family:'Roboto-Black';" +
                        "src: url('fonts/Roboto-Black.ttf');" +
                    "}" +
                    "@font-face {" +
                        "font-family:'Roboto-Light';" +
                        "src: url('fonts/Roboto-Light.ttf');" +
                    "}" +
                    "@font-face {" +
                        "font-family:'Roboto-Bold';" +
                        "src: url('fonts/Roboto-Bold.ttf');" +
                        "  font-weight: bold;" +
                    "}" +
                    "@font-face {" +
                        "font-family:'Arimo';" +
                        "src: url('fonts/Arimo-Regular.ttf');" +
                    "}" +
                    "</style>" +
                    "<link rel='stylesheet' type='text/css' href='" + cssFile + "'>" +
                    "</head><body <bodycolor> >" +
                    "<div class='flexContainer'>" +
                    " <div class='top_block' " + gradient + ">" +
                    "<div class='title_block'><div class='catname'><span class='catname' style=\"background-color:" + category.colorString + ";\">" + category.getTitle() + "</span></div><div class='arttitle'><span class='arttitle'>" + article.getTitle() + "</span></div><div class='authorHead'><span class='authorHead'>" + article.getAuthorName() + "</span></div><div class='shareIcon'><a href='sharetime://" + article.article_id + "' class='stealth'><img class='shareImg' src='shareWIcons/share.png'/></a></span></div></div>" +
                    "</div>" +
                    "<div class='mainContainer'> <div class=\"t4\">" + "<p>" + body + "</div>" +
                    "<div class='push' ></div></div>" +
                    loadMoreString +
                    "</div></body></html>";
        }

        content = content.replace("href=\"http://", "href=\"threedissueinternal://");
        content = content.replace("href=\"https://", "href=\"threedissueinternals://");
        content = content.replace("src=\"//", "src=\"http://");
        content = content.replace("src='//", "src='http://");
        content = content.replace("url(//", "url(http://");
        content = content.replace("target=\"_blank\"","");

        return content;
    }

    /**
     * Runs on an ImageCacher background thread. It walks every src="..." in the page and, for
     * absolute .png/.jpg URLs, swaps the URL for a base64 data URI taken from the image cache or
     * downloaded (and cached when caching is on). It stops once the page grows past the size cap.
     */
    public static String cacheImages(String result) {
        Log.d(TAG, "cacheImages");
        // Find all <img with src=, if cached then load the cached image instead of URL, if not cached
        // then load from URL and cache
        String regex = "src\\s*=\\s*['\"]([^'\"]+)['\"]";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        // Matches "width" and everything after it in the rest of the tag. The number is then cut
        // out of that text below.
        Pattern pf = Pattern.compile("width.*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(result);

        int startPos = 0;
        int endPos = 0;

        while (m.find(startPos)) {

            // The cap is the smaller of MAX_PAGE_SIZE and a quarter of the maximum heap, compared
            // with the string length. For example, a 256 MB heap gives 64M, so the
            // 10485760-character limit applies.
            if (result.length() >= Math.min(MAX_PAGE_SIZE, Runtime.getRuntime().maxMemory() / 4)) {
                Log.w(TAG, "Stopping image pre-caching, resulting page is too large: " + result.length());
                break;
            }

            String fullMatch = m.group().trim();

            startPos = m.end();

            // Only the first 10 characters, such as `src="http`, are checked for "http". Because
            // of this, data: URIs that have already been inlined are not processed again.
            String imgUrl = fullMatch.substring(0, Math.min(fullMatch.length() - 1, 10)); // match "src=http..."

            if(imgUrl.contains("http") && (fullMatch.contains(".png") || fullMatch.contains(".jpg"))) {
                endPos = result.indexOf(">", startPos);

                String remainingparams = result.substring(startPos, endPos);
                Log.d(TAG, "REMAININGPARAMS: "+remainingparams);

                int imgWidth = 0;
                Matcher fmb = pf.matcher(remainingparams);
                if(fmb.find()) {
                    String widthStr = fmb.group();
                    Log.d(TAG, "FOUND WIDTHSTR IN REMAININGPARAMS: "+widthStr);
                    // For example, `width="300" height="200"` becomes `300 height200` after the
                    // removals and trim. The first non-digit is at index 3, so the width is 300. A
                    // value starting with a non-digit, such as "auto", fails to parse and leaves
                    // the width at 0.
                    widthStr = widthStr.replace("\"", "")
                            .replace("'", "")
                            .replace("width", "")
                            .replace("=", "")
                            .replace(":", "").trim();
                    int firstLetterIdx = -1;
                    for(int i = 0; i < widthStr.length(); i++) {
                        char thisChar = widthStr.charAt(i);
                        if(!Character.isDigit(thisChar)) {
                            firstLetterIdx = i;
                            break;
                        }
                    }
                    if(firstLetterIdx > 0) {
                        widthStr = widthStr.substring(0, firstLetterIdx);
                    }

                    Log.d(TAG, "TRIMMED WIDTHSTR IN REMAININGPARAMS: "+widthStr);
                    try{
                        imgWidth = Integer.parseInt(widthStr.trim());
                    } catch (NumberFormatException e) {
                        Log.w(TAG,"Error finding img width: "+e);
                    }
                }

                Log.d(TAG, "FOUND WIDTH IN REMAININGPARAMS: "+imgWidth);

                String imgSrcURL = fullMatch.replace("src", "").replace("=", "").replace("\"", "").replace("'", "").replace(">", "").replace("<", "");

                String scaledURL = imgSrcURL;
                // Only images with a declared width get a scaled URL. This uses the same formula
                // as the header image, with imageQuality as a percentage.
                if(imgWidth > 0) {
                    int dpWidth = imgWidth;

                    int w = (int) (Utils.dipToPixels(AppDetails.baseActivity, dpWidth) * (((double) AppDetails.imageQuality)/100.0));
                    scaledURL = Utils.getImageScalingUrl(imgSrcURL, "&w=" + w);
                }

                // The cache key is the MD5 of the scaled URL, so the same image at different
                // widths is stored as separate entries.
                String filePath = Utils.getMd5(scaledURL);
                Log.d(TAG, "cached image filename: " + filePath);

                if (!AppDetails.imageCacheEnabled || !CacheController.isFileCached(filePath)) {
                    Log.d(TAG, "Image Cacher: Found URL (without cached image) " + scaledURL+ " imageCacheEnabled=" + AppDetails.imageCacheEnabled);
                    String replaceTerm = "";
                    try {
                        URL url = new URL(scaledURL);

                        URLConnection conn = url.openConnection();
                        conn.setRequestProperty( "User-Agent", "publisher-apps-android" );
                        // The data URI's format comes from whether the URL contains ".png".
                        // Anything else is encoded as JPEG.
                        Bitmap b = BitmapFactory.decodeStream(conn.getInputStream());
                        if (scaledURL.contains(".png")) {
                            String base64Image = Utils.encodeTobase64PNG(b);
                            base64Image = "data:image/png;base64," + base64Image;
                            replaceTerm = base64Image;
                            if(AppDetails.imageCacheEnabled) {
                                CacheController.cacheFile(filePath, replaceTerm);
                            }
                        } else {
                            String base64Image = Utils.encodeTobase64JPEG(b);
                            base64Image = "data:image/jpeg;base64," + base64Image;
                            replaceTerm = base64Image;
                            if(AppDetails.imageCacheEnabled) {
                                CacheController.cacheFile(filePath, replaceTerm);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // error loading images
                        Log.d(TAG, "Error caching the image " + scaledURL + ":" + e);

                        // When a download fails, an earlier cached copy is used if there is one.
                        // Otherwise replaceTerm stays empty and the URL is left unchanged.
                        if(AppDetails.imageCacheEnabled && CacheController.isFileCached(filePath)) {
                            // There was an error loading image but there is something already cached
                            replaceTerm = CacheController.getCachedFile(filePath);
                        }
                    }

                    // If we have image data then replace the URL with it
                    if(replaceTerm.length() > 0) {
                        // Replaces every occurrence of the original, unscaled URL in the page.
                        result = result.replace(imgSrcURL, replaceTerm);
                        m = p.matcher(result);
                    }
                } else {
                    // image already cached
                    Log.d(TAG, "Image Cacher: Found cached image for URL " + scaledURL);
                    result = result.replace(imgSrcURL, CacheController.getCachedFile(filePath)); // replace URL with cached image
                    m = p.matcher(result); // must reset matcher after changing string
                }
            }
        }
        return result;
    }

    /**
     * Stores the finished pre-cached page. From this point loadNext can show the next article
     * without fetching it.
     */
    private void postImageCache(String... strings) {
        this.prefetchedHtml = strings[0];
    }

    // this is called when the article has loaded!
    private void afterLoadingArticle(boolean preCache, boolean isTopImageLoaded, String... loadedHtml) {
        Log.d(TAG, "postPreCache");

        String extraHtml = "";

        if (loadedHtml.length > 1) {
            extraHtml = loadedHtml[1]; // second part of loaded html
        }

        String html;
        if (preCache) {
            html = processHtml(loadedHtml[0], extraHtml, this.nextArticle, this.category.nextArticle(this.nextArticle));
        } else {
            // The header image is only loaded here when the caller has not already set it. A
            // failure there must not stop the page from being built.
            if(!isTopImageLoaded) {
                try {
                    loadTopImage(this.article.imageURL);
                } catch (Exception e) {
                    Log.e(TAG, "Error setting top image: " + e);
                }
            }
            html = processHtml(loadedHtml[0], extraHtml, this.article, nextArticle);
        }

        // Each run replaces the imageCacher reference, so stopPrecachers cancels only the most
        // recent one.
        imageCacher = new ImageCacher();
        imageCacher.preCache = preCache;
        imageCacher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{html});
    }

    /**
     * Inlines images on a background thread. On completion it either shows the page or stores it
     * as prefetchedHtml, depending on preCache.
     */
    private class ImageCacher extends AsyncTask<String, String, String> {
        public boolean preCache = false;

        protected String doInBackground(String... params) {
            return cacheImages(params[0]);
        }

        protected void onPreExecute() {
            // Only display loads show the spinner. Pre-caching works without any visible sign.
            if (!preCache && loader != null) {
                loader.setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(String result) {

            if (!preCache) {
                HubsArticleReaderFragment.this.continueLoadingWithHTML(result);
            } else {
                if (result != null) {
                    HubsArticleReaderFragment.this.postImageCache(result); // Contents stored in prefetchedHtml
                }
            }
        }
    } // ImageCacher

    public static String getloadMoreString(String id, String imgURL, String upNextTitle) {
        String topColor = PreviewApp.getInstance().getAv_gradientColor();
        String topGradient = "";

        if (topColor == null) {
            topColor = "#000000";
        }

        try {
            topGradient = Utils.createGradientHtmlBackgroundFromColor("bottom", Color.parseColor(topColor));
        } catch (Exception e) {
            Log.e(TAG, "(AVGradientCol) Error parsing gradient color: " + e);
            topGradient = Utils.createGradientHtmlBackgroundFromColor("bottom", 0x000000);
        }

        return "<br/><a href=\"nexthub://" + id + "\"><div class='upNextContainer' style=\"background-image:url('" + imgURL + "');\"><div class='upNextOverlay' " + topGradient + "><span class='upNextText'>Up Next:</span><div class='upNextTitle'><span class='upNextTitle'>" + upNextTitle + "</span></div></div></a>";
    }

    public static String getloadNextCatString(String id, String imgURL, String upNextTitle) {
        String topColor = PreviewApp.getInstance().getAv_gradientColor();
        String topGradient = "";

        if (topColor != null && !topColor.equalsIgnoreCase("#000000")) {
            try {
                topGradient = Utils.createGradientHtmlBackgroundFromColor("bottom", Color.parseColor(topColor));
            }
            catch (Exception e) {
                Log.e(TAG, "Error parsing gradient color: "+e);
            }
        }
        return "<br/><a href=\"nextcategory://" + id + "\"><div class='upNextContainer' style=\"background-image:url('" + imgURL + "');\"><div class='upNextOverlay' " + topGradient + "><span class='upNextSection'>Up Next:</span>" + "<div class='upNextTitle'><span class='upNextTitle'>" + upNextTitle + "<br/><img class='downIcon' src='shareWIcons/downArrow.png'/></span></div></div></div></a>";
    }

    /**
     * Opens the system share chooser with the article title as the subject and its URL as the
     * text. When optionUrl is null, the URL is built from the ids that shouldOverrideUrlLoading
     * recorded. Exceptions are printed and otherwise ignored.
     */
    private void openshare() {
        Log.d(TAG, "openshare");

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            String shareURL = article.optionUrl;
            if(shareURL == null) {
                shareURL = "http://hubs.publisher.example/" + hubID + "/section/" + catID + "/article/" + artID;
            }
            String shareBody = shareURL;

            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_SUBJECT, article.title);
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivityForResult(Intent.createChooser(intent, "Share article with"), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void viewYoutube(Context context, String productURL) {
        Log.d(TAG, "viewYoutube");
        viewWithPackageName(context, productURL);
    }

    /**
     * Opens the URL in the YouTube app when the package is installed. If it is not installed, or
     * starting the app throws, the URL opens in a custom tab.
     */
    private static void viewWithPackageName(Context context, String productURL) {
        Log.d(TAG, "viewWithPackageName");
        try {
            if (isYoutubeAppInstalled(context)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productURL));
                intent.setPackage("com.google.android.youtube");
                context.startActivity(intent);
            } else {
                Utils.openInChromeCustomTab(productURL);
            }
        } catch (Exception e){
            Utils.openInChromeCustomTab(productURL);
        }
    }

    private static boolean isYoutubeAppInstalled(Context context) {
        Log.d(TAG, "isYoutubeAppInstalled");
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // that is the only way this check returns false.
            pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG,"PackageError err1: "+e);
            return false;
        }
    }

    /**
     * Final step of a display load. It applies the PreviewApp colours to the tokens that
     * processHtml emitted (the same rules loadNext applies to prefetched pages), loads the page,
     * starts pre-caching the next article, and stores the result in lastHtml.
     */
    private void continueLoadingWithHTML(String... htmlArr) {
        Log.d(TAG, "continueLoadingWithHTML");

        Log.d(TAG,"Article Reader 7");

        // The fragment's view may be gone by the time the background tasks finish. In that case
        // the user gets a toast and nothing is loaded.
        if(this.webView == null) {
            Log.e(TAG, "WebView is null");
            Utils.writeToast("An error occurred and we could not continue opening the article");
            return;
        }

        String html = htmlArr[0];


        Log.d(TAG,"Article Reader 8");


        PreviewApp previewApp = PreviewApp.getInstance();

        //Adds body text color
        if (previewApp.getAVBodyCol() != null && !previewApp.getAVBodyCol().equalsIgnoreCase("")) {
            html = html.replace("<bodycolor>", "style='color:" + previewApp.getAVBodyCol() + ";'");
        } else {
            html = html.replace("<bodycolor>", "");
        }

        if (previewApp.getAVTitleCol() != null && !previewApp.getAVTitleCol().equalsIgnoreCase("")) {
            html = html.replace("class='arttitle'", "class='arttitle' style='color:" + previewApp.getAVTitleCol() + ";'");

            //Add article header background color
            if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                Object[] args = new Object[]{red, green, blue, opacity};
                String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                html = html.replace("span class='arttitle' style='", "span class='arttitle' style='" + backgroundcolor);
            }
        } else{
            //Add article header background color
            if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                Object[] args = new Object[]{red, green, blue, opacity};
                String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                html = html.replace("span class='arttitle'", "span class='arttitle' style='" + backgroundcolor + "'");
            }

        }

        if (previewApp.getAv_authorColor() != null && !previewApp.getAv_authorColor().equalsIgnoreCase("")) {
            html = html.replace("class='authorHead'", "class='authorHead' style='color:" + previewApp.getAv_authorColor() + ";'");

            //Add article header background color
            if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                Object[] args = new Object[]{red, green, blue, opacity};
                String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                html = html.replace("span class='authorHead' style='", "span class='authorHead' style='" + backgroundcolor);
            }
        } else{
            if(previewApp.getAv_titleBackgroundColor() != null && !previewApp.getAv_titleBackgroundColor().equalsIgnoreCase("#000000")){
                int color = Utils.tryParseColorFrom(previewApp.getAv_titleBackgroundColor(), Color.parseColor("#000000"));
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                double opacity = previewApp.getAv_titleBackgroundColorOpacity();
                Object[] args = new Object[]{red, green, blue, opacity};
                String backgroundcolor = String.format("background-color:rgba(%d,%d,%d,%f);", args);
                html = html.replace("span class='authorHead'", "span class='authorHead' style='" + backgroundcolor + "'");
            }
        }

        if (!previewApp.getAv_showSectionLabel()) {
            html = html.replace("class='catname'", "class='catname' style='visibility: hidden;'");
        }

        //Adds background color
        if (previewApp.getAv_backColor() != null && !previewApp.getAv_backColor().equalsIgnoreCase("#ffffff")) {
            html = html.replace("class='mainContainer'", "class='mainContainer' style='background-color: " + previewApp.getAv_backColor() + ";'");
        }

        //Adds border color
        if (previewApp.getAVBrdrCol() != null && !previewApp.getAVBrdrCol().equalsIgnoreCase("")) {
            String borderStyle = "<style>.dateTable{" + "border-top:0;" + "}.dateCell{" + "border-right:1px solid" + previewApp.getAVBrdrCol() + ";" + "}.dateContainer{" + "border-top:1px solid " + previewApp.getAVBrdrCol() + "; border-bottom:1px solid " + previewApp.getAVBrdrCol() + ";" + "}</style></head>";
            html = html.replace("</head>", borderStyle);
        }

        if (addToHistory) {
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", ("article://" + article.article_id));
        } else {
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        Log.d(TAG,"Article Reader 9");

        // Starts pre-caching only after the current page has been handed to the WebView, so the
        // two pipelines do not compete for the display.
        preCacheNext();

        Log.d(TAG,"Article Reader 10");

        // Stores the fully styled HTML so that onViewCreated can restore it directly.
        lastHtml = html;
        loader.setVisibility(View.GONE);
        loading = false;

        // Make sure the scroller is visible again
        if(parallaxScroller.getAlpha() < 1.0f) {
            parallaxScroller.animate().alpha(1.0f).setDuration(800).start();
        }
    }

    private void loadAds() {

    }

}
