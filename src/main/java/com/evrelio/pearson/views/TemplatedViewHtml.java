/*
 * Builds a WebView-backed block for hub article screens from a JSON layout description and fills
 * it with the current article. The constructor reads the style, the raw CSS, an element tree and
 * font-face rules. parseElements turns the element tree into an HTML template. The constructor
 * then wraps a configured web view and a progress bar in a RelativeLayout. loadArticle gets the
 * current article's JSON from the cache or the network, articleJsonToHtml and processHtml turn it
 * into a page, and showArticle merges that page into the template and loads it against the asset
 * folder. Custom link schemes written into the page are caught by the WebViewClient to open
 * neighbouring articles, share, dial or show external pages, with hub state read from the static
 * AppDetails.hubsController throughout.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.fragments.HubsArticleReaderFragment;
import com.evrelio.pearson.helpers.GradientDrawableBordered;
import com.evrelio.pearson.helpers.HttpGetter;
import com.evrelio.pearson.helpers.Utils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor's only lasting result is the view field. Every other member is static and keeps
 * no state between calls, so each web view's data travels through the closures built in
 * loadArticle and setupWebViewClient.
 */
public class TemplatedViewHtml {

    private final static boolean PREDEFINED_UP_NEXT_BLOCK = false;

    private static String TAG = "TemplatedViewHtml";

    public String html;
    /**
     * Stays null unless isCategoryScreen is true, because only that branch creates a layout.
     */
    public View view;

    /**
     * On non-category screens this still parses the style, CSS and elements, but it adds nothing
     * to parentView and leaves view null. Malformed layout JSON surfaces as JSONException. The
     * maps are shared with the rest of the templated screen, and idToPlaceholderViewIdMap may gain
     * an entry for this view's JSON id.
     */
    public TemplatedViewHtml(JSONObject viewJson,
                             ViewGroup parentView,
                             Map<String, Integer> idToPlaceholderViewIdMap,
                             Map<String, JSONObject> idToGroupMap,
                             Map<String, List<JSONObject>> idToListMap,
                             Map<String, ImageResource> idToImageResourceMap,
                             Map<String, Typeface> idToTypefaceMap,
                             final Context context,
                             final String screen,
                             final boolean isCategoryScreen,
                             boolean animated) throws JSONException {


        JSONObject styleObject = TemplatedView.getObjectMappingString("style", viewJson, idToGroupMap);
        TemplatedStyle templatedStyle = new TemplatedStyle(styleObject, context);
        RelativeLayout finalView = null;


        // dynamically build css
        String css = "";
        String elements = "";
        if (viewJson.has("css")) {
            css = viewJson.getString("css");
        }

        if (viewJson.has("elements")) {
            // Rendered into a fresh 2048-character builder. The result is the HTML template whose
            // "$content" placeholder later receives the article body in showArticle.
            elements = parseElements(idToImageResourceMap, isCategoryScreen, new StringBuilder(2048), viewJson);
        }


        // Every registered typeface gets an @font-face rule after the layout's own CSS, so
        // template markup can name fonts by their map key.
        if (idToTypefaceMap != null && idToTypefaceMap.size() > 0) {
            css += fontCss(idToTypefaceMap.keySet());
        }


        if (isCategoryScreen) {


            String webViewId = null;
            Integer viewId = null;
            RelativeLayout relativeLayout = new RelativeLayout(context);
            // Reuses the numeric id already assigned to this JSON id, or generates one and stores
            // it. Other views that refer to this JSON id through the map then resolve to the same
            // number.
            if (viewJson.has("id")) {
                webViewId = viewJson.getString("id");
                viewId = idToPlaceholderViewIdMap.get(webViewId);
                if (viewId == null) {
                    viewId = Utils.generateViewId();
                    idToPlaceholderViewIdMap.put(webViewId, viewId);
                }
                TemplatedView.rememberView(screen, webViewId, relativeLayout);
                relativeLayout.setId(viewId);
            }

            // A second WebView-typed reference to the same object, captured by the scroll callback
            // below.
            final HTML5WebView webView = new HTML5WebView(context);
            final WebView thisWebView = webView;
            ProgressBar progressBar = new ProgressBar(context);
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // "top" or "bottom" (any case) pins the spinner to that edge, centred horizontally.
            // Any other value centres it in the layout.
            if (templatedStyle.loadingIndicatorPosition.equalsIgnoreCase("top")) {
                progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else if (templatedStyle.loadingIndicatorPosition.equalsIgnoreCase("bottom")) {
                progressBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                progressBarLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else {
                progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }

            // Tint lists need API 21. All four states map to loadingIndicatorColor, so the spinner
            // keeps one colour whether it is enabled, disabled, unchecked or pressed. Older
            // versions keep the default spinner colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int[][] states = new int[][]{
                        /*0*/new int[]{android.R.attr.state_enabled}, // enabled
                        /*1*/new int[]{-android.R.attr.state_enabled}, // disabled
                        /*2*/new int[]{-android.R.attr.state_checked}, // unchecked
                        /*3*/new int[]{android.R.attr.state_pressed}  // pressed
                };
                int[] colors = new int[]{
                        /*0*/templatedStyle.loadingIndicatorColor,
                        /*1*/templatedStyle.loadingIndicatorColor,
                        /*2*/templatedStyle.loadingIndicatorColor,
                        /*3*/templatedStyle.loadingIndicatorColor
                };
                ColorStateList myList = new ColorStateList(states, colors);
                progressBar.setIndeterminateTintList(myList);
            }
            progressBar.setLayoutParams(progressBarLayoutParams);

            // The web view is added before the progress bar, so the spinner draws on top of the
            // page.
            relativeLayout.addView(webView);
            relativeLayout.addView(progressBar);
            // The client and settings are installed before loadArticle starts the load. The
            // spinner's show and hide, and the link handling, go through that client.
            TemplatedViewHtml.setupWebView(webView, progressBar, screen);
            TemplatedViewHtml.loadArticle(webView, css, elements);
            // The layout is attached before it is sized. A newly created RelativeLayout has no
            // layout params until a parent assigns them in addView, so getLayoutParams below
            // relies on this order.
            parentView.addView(relativeLayout);

            finalView = relativeLayout;
            finalView.getLayoutParams().height = templatedStyle.height;
            finalView.getLayoutParams().width = templatedStyle.width;
            finalView.setPadding(templatedStyle.paddingLeft, templatedStyle.paddingTop, templatedStyle.paddingRight, templatedStyle.paddingBottom);
            TemplatedView.addBackground(relativeLayout, templatedStyle.borderWidth, templatedStyle.borderColor, templatedStyle.backgroundColor, templatedStyle.cornerRadius, templatedStyle.backgroundGradient);
            TemplatedView.setOpacity(relativeLayout, templatedStyle.opacity);
            // Stores the literal text "$color" under the background or border tag key when the
            // style asks for a looked-up colour. The colour itself is not resolved here.
            if (templatedStyle.findBackgroundColor) {
                relativeLayout.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (templatedStyle.findBorderColor) {
                relativeLayout.setTag(R.id.tag_id_color_for_border, "$color");
            }
            if (templatedStyle.scrollBars) {
                webView.setVerticalScrollBarEnabled(true);
                webView.setHorizontalScrollBarEnabled(true);
            } else {
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
            }

            // A scroll listener is installed only when there are scroll actions or a parallax
            // target, and only when there is a parent in which to look up the parallax view.
            final List<TemplatedView.OnScrollAction> onScrollActions = TemplatedView.getOnScrollActions(viewJson, parentView, idToPlaceholderViewIdMap, screen);
            if (onScrollActions.size() > 0 || templatedStyle.parallax != null) {
                if (parentView != null) {
                    // The parallax style value is a JSON id. It is translated to a numeric view id
                    // through the placeholder map and then searched for among parentView's
                    // descendants.
                    final int parallaxViewID = (templatedStyle.parallax != null ? idToPlaceholderViewIdMap.get(templatedStyle.parallax) : 0);
                    final View parallaxView = (templatedStyle.parallax != null ? parentView.findViewById(parallaxViewID) : null);
                    // Held weakly so that the web view's callback does not keep the parallax view
                    // alive.
                    final WeakReference<View> parallaxViewRef = new WeakReference<>(parallaxView);
                    webView.setOnScrollChangedCallback(new HTML5WebView.OnScrollChangedCallback() {

                        @Override
                        public void onScroll(int l, int t, int oldl, int oldt) {
                            View v = parallaxViewRef.get();
                            if (v != null) {
                                // Moves the parallax view up at half the scroll speed. Integer
                                // division truncates, so a scroll to t = 301 gives a translation
                                // of -150.
                                v.setTranslationY(-t / 2);
                            }
                            TemplatedView.performOnScrollActions(l, t, oldl, oldt, thisWebView, onScrollActions);
                        }
                    });
                }
            }
            // Relative positioning rules are added only inside a RelativeLayout parent. Any other
            // parent keeps the params assigned by addView with the size set above.
            if (parentView instanceof RelativeLayout) {
                TemplatedView.addRelativeLayoutParams(relativeLayout, idToPlaceholderViewIdMap, templatedStyle.leftOf, templatedStyle.rightOf, templatedStyle.above, templatedStyle.below, templatedStyle.left,
                        templatedStyle.right, templatedStyle.top, templatedStyle.bottom, templatedStyle.align, templatedStyle.verticalAlign);
            }


            // Animations are parsed only when they are enabled app-wide and the JSON lists some.
            // The first key frame is applied at once, so the web view shows its starting pose
            // before any trigger fires.
            if (AppDetails.isAnimationsEnabled) {
                if (viewJson.has("animations")) {
                    JSONArray animationsArray = viewJson.getJSONArray("animations");

                    List<TemplatedAnimation> templatedAnimations = TemplatedView.parseAnimations(animationsArray, webView, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screen), animated);
                    TemplatedAnimator.applyFirstKeyFrameImmediately(templatedAnimations);
                }
            }
        }

        this.view = finalView;

    }


    /**
     * Configures a web view for article pages. The transparent background lets the layout's own
     * background and border show through. JavaScript, DOM storage, database and app cache are
     * switched on. File access is allowed, but pages loaded from file URLs are denied access to
     * other file URLs and to other origins.
     */
    static public void setupWebView(HTML5WebView webView, ProgressBar progressBar, String screenID) {


        webView.setWebViewClient(setupWebViewClient(progressBar, screenID));

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setDatabaseEnabled(true);
        // Before KitKat the database path has to be set explicitly. Here it points to a "database"
        // folder under the app's files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = webView.getContext().getFilesDir().getPath() + "/database";
            webView.getSettings().setDatabasePath(databasePath);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // An exception from either setter is logged, and the settings after this block are
            // still applied.
            try {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "webView error: " + e);
            }
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    }

    @NonNull
    private static WebViewClient setupWebViewClient(final ProgressBar progressBar, final String screenID) {
        Log.d(TAG, "setupWebViewClient");
        return new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d(TAG, "webViewClient shouldOverrideUrlLoading");
                Log.d(TAG, "Checking url for loading: " + url);

                if (url.contains("disabled://")) {
                    return true;
                } else if (url.contains("http://") || url.contains("https://") || url.contains("threedissueinternal://") || url.contains(".pdf")) {
                    String sanitizedUrl = url.replace("threedissueinternal://", "http://").replace("threedissueinternals://", "https://");
                    if (sanitizedUrl.contains(".pdf")) {
                        sanitizedUrl = "https://docs.google.com/viewer?embedded=true&url=" + sanitizedUrl;
                    }
                    Utils.openInChromeCustomTab(sanitizedUrl);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    AppDetails.baseActivity.startActivity(intent);
                    return true;
                } else if (url.contains("file://") && !url.contains("file:///")) {
                    return true;
                } else if (url.contains("nexthub://")) {
                    String[] urlComponents = url.split("nexthub://");
                    try {
                        HubsCategory currentCategory = AppDetails.hubsController.getCurrentCategory();
                        HubsArticle article = currentCategory.getArticleWithId(urlComponents[1]);
                        openArticle(currentCategory.getCategoryId(), article, screenID);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "Cannot open article URL: " + url);
                    }
                    return true;
                } else if (url.contains("nextcategory://")) {
                    String[] urlComponents = url.split("nextcategory://");
                    try {
                        HubsCategory currentCategory = AppDetails.hubsController.getCurrentCategory();
                        int index = AppDetails.hubsController.getCategories().indexOf(currentCategory);
                        HubsCategory nextCategory = AppDetails.hubsController.getCategoryAtIndex(index + 1);
                        HubsArticle article = nextCategory.getArticleWithId(urlComponents[1]);
                        openArticle(nextCategory.getCategoryId(), article, screenID);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "Cannot open category URL: " + url);
                    }
                    return true;
                } else if (url.contains("sharetime://")) {
                    TemplatedView.share(AppDetails.hubsController.getCurrentArticle().categoryId,
                            AppDetails.hubsController.getCurrentArticle().getArticleID(),
                            screenID);
                    return true;
                } else if (url.contains("threedissueinternal://")) {
                    String contentURL_mod = url.replace("threedissueinternal://", "http://");
                    Log.d(TAG, "Found external link: " + contentURL_mod);
                    Utils.openInChromeCustomTab(contentURL_mod);
                    return true;
                } else if (url.contains("threedissueinternals://")) {
                    String contentURL_mod = url.replace("threedissueinternals://", "https://");
                    Log.d(TAG, "Found external link: " + contentURL_mod);
                    Utils.openInChromeCustomTab(contentURL_mod);
                    return true;
                } else if (url.contains("youtube.com")) {
                    HubsArticleReaderFragment.viewYoutube(AppDetails.baseActivity, url);
                    return true;
                } else if (url.contains("player.vimeo")) {
                    Utils.openInChromeCustomTab(url);
                    return true;
                }
                // Unrecognised URLs load in place. Returning true stops the web view from loading
                // the same URL a second time.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (url.contains("file://") && !url.contains("file:///")) {
                    url = url.replace("file://", "http://");
                }
                super.onLoadResource(view, url);
            }
        };
    }


    @NonNull
    private static String fontCss(@NonNull Set<String> typefaceNames) {
        String fullCss = "";
        String formatString = "@font-face {" +
                "font-family: '%s';" // font name
                + "src: url(file://%s) format('truetype');}"; //asset path
        for (String typefaceName1 : typefaceNames) {
            String css = String.format(formatString, typefaceName1, TemplatedView.getFontPath(typefaceName1));
            fullCss += css;
        }
        return fullCss;
    }

    /**
     * The cache key joins category and article ids, so category "12" and article "345" give
     * "12_345".
     */
    public static String getArticleCachedFileName(HubsArticle article) {
        return article.categoryId + "_" + article.article_id;
    }

    /**
     * Always loads the controller's current article, not one passed in. Next and category are
     * taken from that article. The page is shown asynchronously in both the cached and the network
     * path. A malformed request URL is reported as a JSONException, which is the only failure the
     * caller sees.
     */
    public static void loadArticle(
            final WebView webView,
            final String css,
            final String htmlTemplate
    ) throws JSONException {
        Log.d(TAG, "loadArticle");

        final HubsArticle article = AppDetails.hubsController.getCurrentArticle();
        final HubsCategory category = AppDetails.hubsController.getCategoryWithId(article.categoryId);
        final HubsArticle nextArticle = category.nextArticle(article);
        final String fileName = getArticleCachedFileName(article);
        // Cached raw JSON is converted to HTML on the UI thread, images are cached on an
        // AsyncTask's background thread, and the result is shown in onPostExecute. If the task is
        // cancelled, the HTML without cached images is shown instead.
        if (CacheController.isFileCached(fileName)) {
            final String result = CacheController.getCachedFile(fileName);
            AppDetails.baseActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String html = articleJsonToHtml(result, category, article, nextArticle);
                    AsyncTask<Void, String, String> asyncTask = new AsyncTask<Void, String, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            return HubsArticleReaderFragment.cacheImages(html);
                        }

                        @Override
                        protected void onPostExecute(String newHTML) {
                            showArticle(webView, css, htmlTemplate, newHTML, category, article, nextArticle);
                        }

                        @Override
                        protected void onCancelled() {
                            showArticle(webView, css, htmlTemplate, html, category, article, nextArticle);
                        }
                    };
                    asyncTask.execute();


                }
            });

        } else {

            // Without an article-specific jsonUrl, the request is endpoint + hubId + "/sections/"
            // + categoryId + "/items/" + articleID + "?appkey=" + key. Category "7" and article
            // "99" give ".../sections/7/items/99?appkey=...".
            String jsonUrlString = article.jsonUrl == null ?
                    AppDetails.hubsEndpoint() + AppDetails.hubId + "/sections/" +
                            category.getCategoryId() + "/items/" +
                            article.getArticleID() + "?appkey=" + AppDetails.appkey : article.jsonUrl;
            URL jsonUrl;
            try {
                jsonUrl = new URL(jsonUrlString);
            } catch (MalformedURLException e) {
                throw new JSONException("CANNOT LOAD ARTICLE");
            }

            // Raw JSON is cached only when conversion produced non-empty HTML. A response that
            // fails to convert is not stored and is fetched again next time.
            HttpGetter.IPostProcess iPostProcess = new HttpGetter.IPostProcess() {
                @Override
                public String process(String result) {
                    String html = articleJsonToHtml(result, category, article, nextArticle);
                    if (html != null && html.length() > 0) {
                        CacheController.cacheFile(fileName, result);
                    }
                    return HubsArticleReaderFragment.cacheImages(html);
                }
            };

            // The anonymous subclass only overrides onPostExecute to display the result. A null
            // result makes showArticle load an empty page.
            HttpGetter httpGetter = new HttpGetter(jsonUrl, "GetArticle", iPostProcess) {
                @Override
                protected void onPostExecute(String html) {
                    showArticle(webView, css, htmlTemplate, html, category, article, nextArticle);
                }


            };
            httpGetter.execute(jsonUrl);
        }


    }

    /**
     * The conversion depends on article.contentType. An unrecognised type leaves html empty, yet
     * it is still wrapped by processHtml. On JSONException the method returns html as it stood
     * when the exception was thrown. That can be "", or an unwrapped body or video id if a later
     * key was missing.
     */
    private static String articleJsonToHtml(String jsonContent, HubsCategory category, HubsArticle article, HubsArticle nextArticle) {
        Log.d(TAG, "articleJsonToHtml");
        String html = "";
        String description = "";
        try {

            JSONObject fullArtJson = new JSONObject(jsonContent);
            String articleType = article.contentType;
            switch (articleType) {
                case "articles":
                    String owner = "";
                    if (fullArtJson.has("owner")) {
                        owner = fullArtJson.get("owner").toString();
                    }

                    String link = fullArtJson.getString("url");
                    String footerLink; //leave blank for our content
                    // The "Read full article" footer is left out for the platform's own content.
                    // That is a link containing ".3dissue." or an owner equal to "1". The owner
                    // goes through toString first, so a numeric 1 also matches.
                    if (link.contains(".3dissue.") || owner != null && owner.equalsIgnoreCase("1")) {
                        footerLink = "";
                    } else {
                        footerLink = "<div style='width:100%" + " !important; height:" + "26px !important;'><a href='" + link + "' class='orgArticleUrl'><img src='shareWIcons/glasses.png'/>";
                        footerLink += "Read full article</a></div>";
                    }
                    html = fullArtJson.get("bodyZ").toString();
                    // The pattern matches one opening or closing img tag. The exact text of the
                    // first match is then removed from every place it occurs in the body.
                    String findStr = "[<](/)?img[^>]*[>]";
                    Pattern pattern = Pattern.compile(findStr);
                    Matcher matcher = pattern.matcher(html);
                    if (matcher.find()) {
                        String allImgTags = matcher.group(0);
                        String check = article.imageURL;
                        if (allImgTags != null && (!allImgTags.contentEquals("") && check != null && allImgTags.contains(check))) {
                            html = html.replace(allImgTags, "");
                        }
                        html = html.replace(allImgTags == null ? null : allImgTags, "");

                    }

                    html = html + footerLink;
                    break;

                case "email":
                    html = fullArtJson.get("bodyZ").toString();
                    description = "";
                    break;

                case "youtube":
                    html = fullArtJson.get("yt_video_id").toString();
                    description = fullArtJson.get("description").toString();
                    break;

                case "vimeo":
                    html = fullArtJson.get("video_id").toString();
                    description = fullArtJson.get("description").toString();
                    break;
                case "google-alerts":
                    String footerLink2; //leave blank for our content
                    footerLink2 = "<div style='width:100%" + " !important; height:" + "26px !important;'><a href='" + fullArtJson.get("url").toString() + "' class='orgArticleUrl'><img src='shareWIcons/glasses.png'/>";
                    footerLink2 += "Read full article</a></div>";

                    html = fullArtJson.get("bodyZ").toString();
                    // Only the first img tag is removed here, and no identical copies are searched
                    // for.
                    html = html.replaceFirst("[<](/)?img[^>]*[>]", "");

                    html = html + footerLink2;
                    Log.d(TAG, "GoogleAlerts HTML: " + html);

                    break;
                case "slideshare":
                    html = fullArtJson.get("image").toString();
                    description = fullArtJson.get("description").toString();
                    break;
            }

            html = processHtml(html, description, category, article, nextArticle);


        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "Error reading article html from json: " + e);
        }
        return html;
    }

    /**
     * The body is cut out of a full document, wrapped according to content type, and placed in a
     * page that loads share.js and asset fonts. In-page links are then rewritten for the
     * WebViewClient.
     */
    private static String processHtml(String html, String description, HubsCategory category, HubsArticle article, HubsArticle nextArticle) {
        Log.d(TAG, "processHtml: " + html.length() + " chars");

        // Both tags must be present. Only the text between the first bare "<body>" and the first
        // "</body>" is kept. A body tag with attributes is not matched here.
        if (html.contains("<body>") && html.contains("</body>")) {
            int bodyStartIndex = html.indexOf("<body>");
            int bodyEndIndex = html.indexOf("</body>");
            html = html.substring(bodyStartIndex + "<body>".length(), bodyEndIndex);
        }

        //shorten dateline. etc
        String artDate = article.getDate() == null ? "" : article.getDate();
        artDate = artDate.replace("th ", " ");

        //handle/format discover articles etc
        String contentType = article.contentType;

        Boolean isExternalSlug = false;
        // Phones get 280px. Tablets get 480px unless they are 7-inch and in portrait, which keeps
        // 280px. For example, a 10-inch tablet in portrait gets 480px.
        String vidHeight = "280px";
        if (AppDetails.isTablet) {
            vidHeight = "280px";
            if (!AppDetails.is7inchTablet || AppDetails.landscape) {
                vidHeight = "480px";
            }
        }

        if (contentType.equalsIgnoreCase("articles") || contentType.equalsIgnoreCase("email") || contentType.equalsIgnoreCase("google-alerts")) {
            String imageTD;

            if (AppDetails.isTablet) {
                String imageURL = "";
                if (article.imageURL != null) {
                    imageURL = article.imageURL.replace("tdinoscale ", "");

                }
                if (AppDetails.is10inch) {
                    imageTD = "<div class='inlineImagebox' style='max-height: 60% !important;'><div class='inlineImage' style=" + "\"background-image:url(" + imageURL + "); max-height: 80% !important;\"></div></div>";

                } else {
                    imageTD = "<div class='inlineImagebox'><div class='inlineImage' style=" + "\"background-image:url(" + imageURL + ");\"></div></div>";

                }
            }

        } // youtube, vimeo, slideshare and other external content
        else {
            if (contentType.equalsIgnoreCase("youtube")) {
                // For youtube, html holds only the video id. It becomes a full-width embed with
                // autoplay, info and controls off, and the description goes below it.
                html = "<div class='article__fluid-width-video-wrapper'><iframe width='100%" + "' height='" + "100%" + "' src='https://www.youtube.com/embed/" + html + "?autoplay=" + "0" + "&showinfo=" + "0" + "&controls=" + "0" + "' frameborder='0'" + "allowfullscreen></iframe></div>";
                html = "<div><div align='center'>" + html + "</div>" + description + "</div>";
            } else if (contentType.equalsIgnoreCase("vimeo")) {
                // For vimeo, the id goes into an iframe of height vidHeight, and the description
                // follows.
                html = "<iframe src=\"http://player.vimeo.com/video/" + html + "\" width=\"100%\" height='" + vidHeight + "' frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
                html = "<div><div align='center'>" + html + "</div>" + description + "</div>";
            } else if (contentType.equalsIgnoreCase("slideshare")) {
                // For slideshare, a thumbnail links to optionUrl. A caption line follows with the
                // description, a link to the uploader's page and the username.
                String imageUrl = "";
                if (article.getImageURI() != null) {
                    imageUrl = article.getImageURI().toString();
                }
                String thumbNail = "<div width='100%" + "' style='height:" + vidHeight + " !important;'><a class='stealth' href='" + article.optionUrl + "'><img style='height:100%" + "; width='100%" + "; !important;' src='" + imageUrl + "'/></a></div>";
                String header = "<br/><a class=\"slide\" href=\"" + article.optionUrl + "\" target=\"_blank\">" + description + "</a> from <a class=\"slideuser\" href=\"http://www.slideshare.net/" + article.title + "\">" + article.username + "</a> ";
                html = "<div><div align='center'>" + thumbNail + "</div>" + header + "</div>";

            } else {


                // Any other type becomes a linked card with the article image, category title and
                // article title. isExternalSlug selects external_article.css below.
                isExternalSlug = true;
                html = "<a href='" + article.optionUrl + "'" // display article title at top
                        + " class='stealth'><div class='placeHolder'>" +
                        "<div class='imgDiv' style='background-image:url(" + article.imageURL + ");'>" +
                        "<div class='whiteOut'>" +
                        "<div class='catTitle' style='color:#82015E;'>" + category.title + "</div>" +
                        "<div class='artTitle'>" + article.title + "</div>" +
                        "<div class='sumText'>" + "#EPCRChallengeCup" + "</div>" +
                        "<div class='moreButton' style='background-color:#82015E;'>" + "Read More &gt;" + "</div>" +
                        "        </div>" +
                        "    </div></div></a>";
            }

        }


        String content;

        content = "<div class='contentWrapper'>" + html + "</div>";

        // Font URLs are relative, so they resolve against the asset base URL that showArticle
        // passes to loadDataWithBaseURL.
        String base_css_head = "<html><head><script src='share.js'></script><style type='text/css'>@font-face {font-family:'Roboto-Black';src: url('fonts/Roboto-Black.ttf');}" +
                "@font-face {font-family:'Roboto-Light';src: url('fonts/Roboto-Light.ttf');}" +
                "@font-face {font-family:'Roboto-Bold';src: url('fonts/Roboto-Bold.ttf');  font-weight: bold;}" +
                "@font-face {font-family:'Arimo';src: url('fonts/Arimo-Regular.ttf');}</style>";


        String finalHtml;
        if (isExternalSlug) {
            String css_external_article = "<link rel='stylesheet' type='text/css' href='external_article.css'>";
            String body = "<body><p>" + content + "</div>";
            finalHtml = base_css_head + css_external_article + "</head>" + body + "</body></html>";
        } else {
            // The gradient colour comes from the preview app setting and defaults to "#000000". If
            // Color.parseColor rejects the string, the gradient is built from colour 0 instead.
            String gradientpBackgroundCol = PreviewApp.getInstance().getAv_gradientColor();
            if (gradientpBackgroundCol == null) {
                gradientpBackgroundCol = "#000000";
            }
            String gradientFill = "";
            try {
                int color = Color.parseColor(gradientpBackgroundCol);
                gradientFill = Utils.createGradientHtmlBackgroundFromColor("top", color);
            } catch (Exception e) {
                Log.e(TAG, "(AVGradientCol) Error parsing gradient color: " + e);
                gradientFill = Utils.createGradientHtmlBackgroundFromColor("top", 0);
            }

            String css_article = "<link rel='stylesheet' type='text/css' href=''>";
            String body = "<body>" +
                    "<div class='flexContainer'> <div class='mainContainer'> <div class=\"t4\"><p>" + content + "</div>" +
                    "<div class='push' ></div></div>" +
                    "</div></body></html>";
            finalHtml = base_css_head + css_article + "</head>" + body;
        }

        //fix in article links
        finalHtml = finalHtml.replace("href=\"http://", "href=\"threedissueinternal://");
        finalHtml = finalHtml.replace("href=\"https://", "href=\"threedissueinternals://");
        finalHtml = finalHtml.replace("src=\"//", "src=\"http://");
        finalHtml = finalHtml.replace("src='//", "src='http://");
        finalHtml = finalHtml.replace("url(//", "url(http://");
        finalHtml = finalHtml.replace("target=\"_blank\"", "");
        return finalHtml;

    }

    /**
     * Merges the article page into the layout template and loads it into the web view. A null page
     * loads an empty document. category, article and nextArticle only feed the placeholder
     * substitution, and the result is loaded with the asset folder as base.
     */
    public static void showArticle(final WebView webView,
                                   final String css,
                                   final String htmlTemplate,
                                   String htmlContent,
                                   final HubsCategory category,
                                   final HubsArticle article,
                                   final HubsArticle nextArticle
    ) {
        Log.d(TAG, "showArticle");
        if (htmlContent == null) {
            Log.w(TAG, "Nothing to show");
            String encodedHtml = "";
            webView.loadDataWithBaseURL("file:///android_asset/", encodedHtml, "text/html", null, null);

            return;
        }
        StringBuilder builder = new StringBuilder(2048);
        builder.append("<html>");
        builder.append("<head>");
        builder.append("<meta http-equiv='Content-Type' content='text/html'; charset='UTF-8' />");
        String htmlHead = "";
        // The head's inner content, from the first <head> to the first </head>, goes into the new
        // head before the layout CSS. For equal specificity, the layout rules therefore win.
        if (htmlContent.contains("<head>")) {
            int headerStart = htmlContent.indexOf("<head>");
            int headerEnd = htmlContent.indexOf("</head>");
            htmlHead = htmlContent.substring(headerStart + "<head>".length(), headerEnd);
        }
        builder.append(htmlHead);
        builder.append("<style>");
        builder.append(css);
        builder.append("</style>");
        builder.append("</head>");
        // When the page has a body tag, the opening tag with its attributes is kept and "</body>"
        // is dropped, because one is appended below. Otherwise a bare <body> is written here.
        boolean htmlContainsBodyTag = htmlContent.contains("<body");
        if (htmlContainsBodyTag) {
            int bodyStartIndex = htmlContent.indexOf("<body");
            int bodyEndIndex = htmlContent.indexOf("</body>");
            htmlContent = htmlContent.substring(bodyStartIndex, bodyEndIndex);
        } else {
            builder.append("<body>");
        }

        // Placeholders are substituted in the template before the article body is inserted, so any
        // placeholder text inside the body itself is left untouched.
        String wholeTemplate = makeSubstitutions(htmlTemplate, category, article);
        String finalHtml = wholeTemplate.replace("$content", htmlContent);
        builder.append(finalHtml);
        builder.append("</body>");
        builder.append("</html>");
        htmlContent = builder.toString();
        String mimeType = "text/html";
        String encoding = null;
        // The asset base URL lets relative paths such as fonts/, share.js and shareWIcons/ load
        // from the app's assets. A null encoding leaves the choice to the web view.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, mimeType, encoding, null);
    }

    /**
     * Escapes double quotes so that a substituted value keeps a JSON string valid when the JSON
     * text is re-parsed. For example, He said "hi" becomes He said \"hi\".
     */
    private static String makeJsonSafe(String in) {
        String out = in.replace("\"", "\\\"");
        return out;
    }

    /**
     * Channels are written as integers, with alpha in 0 to 255. 0xFF336699 gives
     * "rgba(51,102,153,255)".
     */
    private static String getColorString(int color) {
        return String.format("rgba(%d,%d,%d,%d)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
    }

    private static String makeSubstitutions(String content, HubsCategory category, HubsArticle article) {
        String html = content;
        html = html.replace("$title", makeJsonSafe(article.getTitle()));
        html = html.replace("$parentTitle", makeJsonSafe(category.getTitle()));
        html = html.replace("$color", getColorString(category.getColor()));
        html = html.replace("$author", makeJsonSafe(article.getAuthorName()));
        html = html.replace("$date", makeJsonSafe(article.getHumanizedDate()));
        html = html.replace("$summary", makeJsonSafe(article.getSummary()));
        if (article.getImageURI() != null) {
            html = html.replace("$image", makeJsonSafe(article.getImageURI().toString()));
        } else {
            html = html.replace("$image", "");
        }
        HubsArticle nextArticle = category.nextArticle(article);
        HubsArticle previousArticle = category.previousArticle(article);
        String nextLink = nextArticle != null ? "nexthub://" + nextArticle.article_id : "disabled://";
        String prevLink = previousArticle != null ? "nexthub://" + previousArticle.article_id : "disabled://";
        html = html.replace("nextItem()", nextLink);
        html = html.replace("previousItem()", prevLink);
        html = html.replace("openItem()", "nexthub://" + article.article_id);

        html = html.replace("share()", "sharetime://");

        return html;
    }


    /**
     * Returns null when the category or article is missing, and parseElements then skips that
     * element. Otherwise the JSON is turned into text, substituted and parsed again.
     */
    private static JSONObject makeSubstitutions(JSONObject json, HubsCategory category, HubsArticle article) throws JSONException {
        String content = json.toString();
        if (category == null || article == null) {
            return null;
        }
        String newContent = makeSubstitutions(content, category, article);
        JSONObject substitution = new JSONObject(newContent);
        return substitution;
    }

    /**
     * Renders a JSON element tree into HTML tags appended to the shared builder. When items is
     * "$parent.subItems" the elements repeat, once per other downloaded article, with that
     * article's placeholders filled. Elements can be skipped when they need a next or previous
     * article that does not exist.
     */
    public static String parseElements(Map<String, ImageResource> idToImageResourceMap,
                                       boolean isCategoryScreen,
                                       StringBuilder stringBuilder, JSONObject viewJson) throws JSONException {
        Log.d(TAG, "parseElements");
        JSONArray elements = viewJson.getJSONArray("elements");
        boolean isRepeating = false;
        String position = "current";
        int maxItems = 1;
        boolean hasItems = viewJson.has("items");
        if (hasItems) {
            Object object = viewJson.get("items");

            // Repetition applies only when items is exactly the string "$parent.subItems". Other
            // values leave a single pass over the elements.
            isRepeating = object instanceof String && object.equals("$parent.subItems");
            if (isRepeating) {
                if (viewJson.has("startAt")) {
                    position = viewJson.getString("startAt");
                }
                if (viewJson.has("maxItems")) {
                    maxItems = viewJson.getInt("maxItems");
                }
            }
        }
        int elementsCount = elements.length();
        // A repeating block runs maxItems iterations and cycles through the elements. Otherwise
        // each element is visited once.
        int iterationsCount = isRepeating ? maxItems : elementsCount;

        // Outside category screens there is no current article or category, and downloadedArticles
        // is 0, so neither the position search nor the repetition runs.
        HubsArticle currentArticle = !isCategoryScreen ? null : AppDetails.hubsController.getCurrentArticle();

        HubsCategory category = !isCategoryScreen ? null : AppDetails.hubsController.getCategoryWithId(currentArticle.categoryId);
        int downloadedArticles = !isCategoryScreen ? 0 : category.currentDownloadedArticles();

        int subItemAt = 0;
        // subItemAt becomes the index after the current article, wrapping to 0. With 5 downloaded
        // articles, current index 1 gives 2 and current index 4 gives 0. Any other startAt leaves
        // it at 0.
        if ("current".equals(position)) {
            for (int i = 0; i < downloadedArticles; i++) {
                HubsArticle article = category.getArticle(i);
                if (article == null || !article.article_id.equals(currentArticle.article_id)) {
                    continue;
                }
                subItemAt = (i + 1) % downloadedArticles;
            }
        }
        for (int subItemIterator = 0; subItemIterator < iterationsCount; subItemIterator++) {
            int loopElementIndex = subItemIterator % elementsCount;
            Object object = elements.get(loopElementIndex);
            if (object instanceof JSONObject) {
                JSONObject elementJson = elements.getJSONObject(loopElementIndex);
                String elementName = elementJson.getString("type");

                // Elements flagged requiresNextItem or requiresPreviousItem are dropped when the
                // current article is last or first in its category.
                if (isCategoryScreen && currentArticle != null) {
                    if (elementJson.has("requiresNextItem") && elementJson.getBoolean("requiresNextItem") && category.nextArticle(currentArticle) == null) {
                        Log.d(TAG, "No next article, skipping element");
                        continue;
                    }

                    if (elementJson.has("requiresPreviousItem") && elementJson.getBoolean("requiresPreviousItem") && category.previousArticle(currentArticle) == null) {
                        Log.d(TAG, "No previous article, skipping element");
                        continue;
                    }
                }

                if (isCategoryScreen && isRepeating) {
                    // Only downloadedArticles - 1 iterations are rendered. With 5 articles and the
                    // current one at index 1, iterations 0 to 3 use indices 2, 3, 4 and 0, so
                    // every article except the current one appears once.
                    if (subItemIterator >= downloadedArticles - 1) {
                        Log.d(TAG, "No more articles");
                        continue;
                    }

                    HubsArticle iteratorArticle = category == null ? null : category.getArticle((subItemAt + subItemIterator) % downloadedArticles);
                    elementJson = makeSubstitutions(elementJson, category, iteratorArticle);
                    if (elementJson == null) {
                        Log.d(TAG, "Cannot make substitutions");
                        continue;
                    }
                }
                stringBuilder.append("<");
                stringBuilder.append(elementName);
                // The id is written as a single-quoted attribute. Attribute values are inserted as
                // they stand.
                if (elementJson.has("id")) {
                    stringBuilder.append(" id='");
                    stringBuilder.append(elementJson.getString("id"));
                    stringBuilder.append("'");
                }
                if (elementJson.has("attributes")) {
                    JSONArray attributesArray = elementJson.getJSONArray("attributes");
                    int attributesCount = attributesArray.length();
                    for (int attributeIndex = 0; attributeIndex < attributesCount; attributeIndex++) {
                        JSONObject attributeJson = attributesArray.getJSONObject(attributeIndex);
                        for (String key : Utils.iteratorToIterable(attributeJson.keys())) {
                            stringBuilder.append(" ");
                            stringBuilder.append(key);
                            stringBuilder.append("='");
                            // A src value is treated as an image id. "standardShareButton" maps to
                            // the bundled share icon, a known id maps to its resource URL, and
                            // anything else is written unchanged.
                            if ("src".equalsIgnoreCase(key)) {
                                String imageID = attributeJson.getString(key);
                                ImageResource imageResource = idToImageResourceMap.get(imageID);
                                if ("standardShareButton".equalsIgnoreCase(imageID)) {
                                    stringBuilder.append("shareWIcons/share.png");
                                } else if (imageResource != null) {
                                    stringBuilder.append(imageResource.url);
                                } else {
                                    stringBuilder.append(imageID);
                                }
                            } else {
                                stringBuilder.append(attributeJson.getString(key));
                            }

                            stringBuilder.append("'");
                        }
                    }
                }
                stringBuilder.append(">");
                if (elementJson.has("elements")) {
                    Object nestedObject = elementJson.get("elements");
                    // A string in place of nested elements is a placeholder such as "$content". It
                    // is written with a space on each side, to be replaced later.
                    if (nestedObject instanceof String) {
                        String nestedHTMLPlaceholder = (String) nestedObject;
                        Log.d(TAG, "found html placeholder " + nestedHTMLPlaceholder);
                        stringBuilder.append(" ");
                        stringBuilder.append(nestedHTMLPlaceholder);
                        stringBuilder.append(" ");
                    } else {
                        // The recursion appends to the same builder, so its return value is not
                        // needed here.
                        parseElements(idToImageResourceMap, isCategoryScreen, stringBuilder, elementJson);
                    }
                }
                stringBuilder.append("</");
                stringBuilder.append(elementName);
                stringBuilder.append(">");
            } else if (object instanceof String) {
                stringBuilder.append(object);
            } else {
                Log.w(TAG, "Wrong element type");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Opens the given article with the entry transition disabled and the exit transition
     * configured for "articlePage". When animations are enabled and the article's image is cached,
     * the "onNextArticleSelected" animations receive the opening runnable. Otherwise it runs at
     * once.
     */
    private static void openArticle(final String categoryId, final HubsArticle article, final String screenID) {
        Log.d(TAG, "openArticle");
        Runnable run = new Runnable() {
            @Override
            public void run() {

                Pair<TemplatedView.TransitionAnimation, TemplatedView.TransitionAnimation> transitionAnimations = TemplatedView.getTransitionFor("articlePage");
                TemplatedView.TransitionAnimation transitionAnimationDisabled = new TemplatedView.TransitionAnimation(TemplatedView.TransitionAnimationType.DISABLED);
                TemplatedView.openArticle(categoryId, article.getArticleID(), null, screenID, transitionAnimationDisabled, transitionAnimations.second);

            }
        };

        // The rect spans the full screen width, with the top at the screen height and the bottom
        // at 0. On a 1080x1920 screen it is Rect(0, 1920, 1080, 0).
        if (AppDetails.isAnimationsEnabled && CacheController.isImageCached(AppDetails.pin, article.imageURL)) {
            int width = Utils.getScreenWidth();
            int height = Utils.getScreenHeight();
            int X = 0;
            int Y = height;
            height = 0;
            Rect upNextRect = new Rect(X, Y, width, height);
            TemplatedAnimator.runAnimationsFor("onNextArticleSelected", screenID, upNextRect, article.imageURL, run);

        } else {
            run.run();
        }

        // The selection is tracked whichever path opened the article.
        Utils.trackSelectContent("up next article", article.article_id, article.getTitle());
    }

}
