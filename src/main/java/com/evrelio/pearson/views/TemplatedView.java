/*
 * Builds Android views for a templated app from a JSON template and wires up their behaviour.
 * parseTemplateJson parses the template's styles, layouts and font and image resources once. It
 * then hands them to the page builders (side panel, parent page, home, index and article pages);
 * each builds a TemplatedViewLayout and fills views tagged as placeholders from the current
 * category, article, parent style or preview app. The full-processing flag, which makes a builder
 * reset that screen's animations and is passed on to TemplatedViewLayout, is set only for the side
 * panel and the page about to appear. The remaining static helpers style the created views
 * (backgrounds, colors, relative rules, scroll-driven transforms). addAction attaches click
 * handlers that climb the view tree for id tags and navigate through the fragments controller,
 * HubsController, ParentAppController and the flipbook downloaders, sharing state through static
 * fields on AppDetails.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsArticle;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.content.parent.ParentAppStyle;
import com.evrelio.pearson.controllers.CacheController;
import com.evrelio.pearson.controllers.HubsController;
import com.evrelio.pearson.controllers.ParentAppController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.fragments.BaseFragment;
import com.evrelio.pearson.fragments.HubsArticleReaderFragment;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.evrelio.pearson.fragments.HubsVideoFragment;
import com.evrelio.pearson.helpers.FlipbookDownloader;
import com.evrelio.pearson.helpers.GradientDrawableBordered;
import com.evrelio.pearson.helpers.ShapeDrawableBordered;
import com.evrelio.pearson.helpers.TextDrawable;
import com.evrelio.pearson.helpers.TransitionAnimationResources;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedView {

    public static final String TAG = "TemplatedView";

    /**
     * View tags that the page builders look up with findViewWithTag after the layout is built. A
     * matching view gets the current article, category or parent-style value, but only if its
     * class is the expected one (TextView, or SimpleDraweeView for images). The color tag is
     * matched through separate tag keys by Utils.getViewsByTag instead.
     */
    public static final String PLACEHOLDER_TAG_IMAGE = "$image";
    public static final String PLACEHOLDER_TAG_TITLE = "$title";
    public static final String PLACEHOLDER_TAG_PARENT_TITLE = "$parentTitle";
    public static final String PLACEHOLDER_TAG_AUTHOR = "$author";
    public static final String PLACEHOLDER_TAG_DATE = "$date";
    public static final String PLACEHOLDER_TAG_SUMMARY = "$summary";
    public static final String PLACEHOLDER_TAG_COLOR = "$color";

    public static final String TAG_DOWNLOAD_BUTTON = "downloadButton";

    /**
     * Values for the templatePage argument of parseTemplateJson. They pick which page is returned
     * and which page builder gets full processing. TEMPLATE_PARENT takes a separate branch that
     * builds only the side panel and the parent page.
     */
    public static final int TEMPLATE_HOMESCREEN = 0;
    public static final int TEMPLATE_INDEXPAGE = 1;
    public static final int TEMPLATE_ARTICLEPAGE = 2;
    public static final int TEMPLATE_PARENT = 3;

    /**
     * Shape selectors for addBackground. DEFAULT and RECTANGLE take the same path (a rounded or
     * plain rectangle), while ELLIPSE switches to an oval ShapeDrawable.
     */
    public static final int BACKGROUND_SHAPE_DEFAULT = 0;
    public static final int BACKGROUND_SHAPE_RECTANGLE = 1;
    public static final int BACKGROUND_SHAPE_ELLIPSE = 2;

    public enum ScrollingAxis {X, Y};
    /**
     * One scroll-linked transform, built by getOnScrollActions and applied by
     * performOnScrollActions. view is weak and can be re-resolved from
     * AppDetails.allTemplatedViews through screen and viewId. max and min are strings that may
     * hold $viewHeight or $viewWidth tokens and px or % suffixes, resolved on every scroll step.
     * ratio scales the scroll delta, and inverted flips its sign.
     */
    public static class OnScrollAction {
        public WeakReference<View> view;
        public String viewId;
        public String viewProperty;
        public String screen;
        public ScrollingAxis axis;
        public boolean inverted;
        public float ratio;
        public String max;
        public String min;
    }

    /**
     * A page transition read from the template by getTransitionFor. With no settings it is a 300
     * ms slide with no delay, which is what a page gets when the template omits the transition or
     * fails to parse.
     */
    public static class TransitionAnimation {
        public TransitionAnimationType type = TransitionAnimationType.SLIDE;
        public int delay = 0;
        public int duration = 300;

        public TransitionAnimation () {

        }

        public TransitionAnimation (TransitionAnimationType type) {
            this();
            this.type = type;
        }

    }

    public enum TransitionAnimationType {
        DISABLED,
        FADE,
        SLIDE,
        SLIDE_VERTICAL
    }

    /**
     * Runs the "onPageWillDisappear" animations for the screen and calls completion once they
     * finish. With animations disabled it calls completion right away, so callers can rely on
     * completion running in both cases (as far as TemplatedAnimator honours it).
     */
    private static void closeScreen(String screen, Runnable completion) {
        Log.d(TAG, "closeScreen: " + screen);
        if (AppDetails.isAnimationsEnabled) {
            TemplatedAnimator.runAnimationsFor("onPageWillDisappear", screen, completion);
        }
        else {
            completion.run();
        }
    }

    /**
     * Entry point that turns a template JSON and an app mapping into the view for templatePage. It
     * throws JSONException when the requested article or index page cannot be built. It can return
     * null when home is requested, no homePage exists and there are no categories, and also when
     * isCurrentPageGoingToAppear is false or the parent page has no menu. The other pages are
     * still built in that case, because side effects such as the side panel and the view registry
     * happen while parsing.
     */
    public static View parseTemplateJson(JSONObject template, JSONObject appMapping, Context context, boolean isCurrentPageGoingToAppear, int templatePage) throws JSONException {
        // The root must contain a "template" object; getJSONObject throws when it is missing,
        // which aborts the whole parse.
        JSONObject templateObj = template.getJSONObject("template");

        // Styles are parsed before layouts because preparseLayoutJson resolves string style
        // references against this map. Missing sections become empty arrays, so an empty template
        // still parses.
        Map<String, JSONObject> parsedStyles = parseStylesJson(templateObj.has("styles") ? templateObj.getJSONArray("styles") : new JSONArray());
        Map<String, List<JSONObject>> parsedLayouts = parseLayoutsJson(templateObj.has("layouts") ? templateObj.getJSONArray("layouts") : new JSONArray(), parsedStyles);
        JSONArray resourcesJson = templateObj.has("resources") ? templateObj.getJSONArray("resources") : new JSONArray();

        // Image resources go into a plain map filled on this thread. Fonts use a ConcurrentHashMap
        // because parseResourcesJson writes downloaded fonts from worker threads.
        HashMap<String, ImageResource> parsedResources = new HashMap<>();
        ConcurrentHashMap<String, Typeface> parsedFonts = new ConcurrentHashMap<>();
        parseResourcesJson(resourcesJson, parsedResources, parsedFonts);
        if (templateObj.has("menus")) {
            templateObj.getJSONArray("menus");
        }

        View resultingView = null;

        // The parent branch builds only the side panel and the parent menu. Home, index and
        // article pages are skipped, and resultingView is the parent page whether or not it is
        // about to appear.
        if (templatePage == TEMPLATE_PARENT) {
            //sidepanel
            Object sidepanel = templateObj.has("sidePanel") ? templateObj.get("sidePanel") : null;
            if (sidepanel!= null && sidepanel instanceof JSONObject) {
                sidepanel = getTopLevelLayoutFrom((JSONObject)sidepanel);
            }
            // For the parent template the side panel always gets full processing when the parent
            // page is appearing; the true argument marks it as the parent variant.
            parseSidepanelJson(sidepanel, true, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, isCurrentPageGoingToAppear);
            // This assignment runs after parseSidepanelJson, which may have cleared the flag (for
            // example when full processing was off). So the flag ends up true whenever side panel
            // JSON exists.
            if (sidepanel != null) {
                AppDetails.isSidepanelEnabledInParent = true;
            }
            Object parentMenuJson = templateObj.has("parentMenu") ? templateObj.get("parentMenu") : null;
            if (parentMenuJson!= null && parentMenuJson instanceof JSONObject) {
                parentMenuJson = getTopLevelLayoutFrom((JSONObject)parentMenuJson);
            }
            else {
                parentMenuJson = null;
            }
            resultingView = parseParentpageJson(parentMenuJson, appMapping, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, isCurrentPageGoingToAppear);
        }
        else {
            //sidepanel
            Object sidepanel = templateObj.has("sidePanel") ? templateObj.get("sidePanel") : null;
            if (sidepanel!= null && sidepanel instanceof JSONObject) {
                sidepanel = getTopLevelLayoutFrom((JSONObject)sidepanel);
            }
            parseSidepanelJson(sidepanel, false, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, isCurrentPageGoingToAppear);

            //home page
            Object homepageJson = templateObj.has("homePage") ? templateObj.get("homePage") : null;
            if (homepageJson!= null && homepageJson instanceof JSONObject) {
                homepageJson = getTopLevelLayoutFrom((JSONObject)homepageJson);
            }
            else {
                homepageJson = null;
            }
            // The home page gets full processing only when templatePage is TEMPLATE_HOMESCREEN (0)
            // and it is about to appear.
            View homePage = parseHomepageJson(homepageJson, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, (templatePage == 0 && isCurrentPageGoingToAppear));

            Object indexPageJson = templateObj.has("indexPage") ? templateObj.get("indexPage") : null;
            if (indexPageJson!= null && indexPageJson instanceof JSONObject) {
                indexPageJson = getTopLevelLayoutFrom((JSONObject)indexPageJson);
            }
            else {
                indexPageJson = null;
            }
            // The default category must be set before parseIndexpageJson runs. The index page
            // builder reads the current category both for its layout mapping and for the title
            // placeholder.
            if (homePage == null && templatePage == TEMPLATE_HOMESCREEN && isCurrentPageGoingToAppear && AppDetails.hubsController != null && AppDetails.hubsController.getCategories() != null && AppDetails.hubsController.getCategories().size() > 0) {
                //there is no homePage but index page will be displayed as home page, need to set default category for it
                AppDetails.hubsController.setCurrentCategory(AppDetails.hubsController.getCategories().get(0));
            }
            // The index page gets full processing when it is the requested page, or when home was
            // requested and no homePage view was built, so that it stands in as home. Because
            // parseIndexpageJson returns a blank View when there is no indexPage JSON, indexPage
            // is null here only when the layout itself produced no view.
            View indexPage = parseIndexpageJson(indexPageJson, appMapping, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, ((templatePage == TEMPLATE_INDEXPAGE) || (templatePage == TEMPLATE_HOMESCREEN && homePage == null)) && isCurrentPageGoingToAppear);

            // The flag is updated only while the home screen is appearing. Other page requests
            // leave the earlier value in place, and that value is what openCategory, download and
            // updateDownloadButton later read.
            if (indexPage != null && homePage == null && templatePage == TEMPLATE_HOMESCREEN && isCurrentPageGoingToAppear) {
                AppDetails.indexPageAsHomePage = true;
            }
            else if (templatePage == TEMPLATE_HOMESCREEN && isCurrentPageGoingToAppear) {
                AppDetails.indexPageAsHomePage = false;
            }

            Object articlePageJson = templateObj.has("articlePage") ? templateObj.get("articlePage") : null;
            if (articlePageJson!= null && articlePageJson instanceof JSONObject) {
                articlePageJson = getTopLevelLayoutFrom((JSONObject)articlePageJson);
            }
            else {
                articlePageJson = null;
            }
            // The article page is built even when another page is requested, so its placeholders
            // get the current article; full processing is reserved for an article request.
            View articlePage = parseArticlepageJson(articlePageJson, appMapping, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, (templatePage == TEMPLATE_ARTICLEPAGE && isCurrentPageGoingToAppear));

            if (isCurrentPageGoingToAppear && templatePage == TEMPLATE_ARTICLEPAGE) {
                resultingView = articlePage;
                if (resultingView == null) {
                    Log.e(TAG, "No articlePage created");
                    throw new JSONException("No articlePage created");
                }
            }
            else if (isCurrentPageGoingToAppear && templatePage == TEMPLATE_INDEXPAGE) {
                if (indexPage == null) {
                    Log.e(TAG, "No indexPage created");
                    throw new JSONException("No indexPage created");
                }
                resultingView = indexPage;
            }
            else if (isCurrentPageGoingToAppear && templatePage == TEMPLATE_HOMESCREEN) {
                // No homePage means the index page is returned as home. Categories are checked
                // again here, and the first one is set as current. If there are no categories the
                // method logs and returns null.
                if (homePage == null) {
                    Log.d(TAG, "No homePage created, using indexPage as homePage");
                    if (indexPage == null) {
                        Log.e(TAG, "No indexPage created");
                        throw new JSONException("No indexPage created");
                    }
                    List<HubsCategory> categories = AppDetails.hubsController.getCategories();
                    if (categories!= null && categories.size() > 0) {
                        HubsCategory defaultCategory = categories.get(0);
                        AppDetails.hubsController.setCurrentCategory(defaultCategory);
                        resultingView = indexPage;
                    }
                    else {
                        Log.e(TAG, "indexPage as homePage, but categories list is empty");
                    }

                }
                else {
                    resultingView = homePage;
                }
            }
        }

        return resultingView;
    }

    /**
     * Finds the layout description inside a page container, preferring "component", then the whole
     * container (cloned) when it carries "layouts", and finally the older "layout" key, which
     * throws JSONException if that is absent too. supportedOrientations is copied onto a
     * JSONObject result, so putSupportedOrientationsInTag can find it on whatever object the page
     * builders receive.
     */
    protected static Object getTopLevelLayoutFrom(JSONObject container) throws JSONException {
        Object top = null;
        if (container.has("component")) {
            top = container.get("component");
        }
        else if (container.has("layouts")) {
            top = Utils.clone(container);
        }
        else {
            Log.w(TAG, "old syntax fallback 1");
            top = container.get("layout");
        }
        if (top!= null && top instanceof JSONObject && container.has("supportedOrientations")) {
            ((JSONObject)top).put("supportedOrientations", container.get("supportedOrientations"));
        }
        return top;
    }

    /**
     * Resolves the value under key. A string is treated as a style id and replaced by a clone of
     * that style from allStyles, so later merges never modify the shared style. An inline object
     * is returned as is, and it is the same instance held by layoutJson.
     */
    protected static JSONObject getObjectMappingString(String key, JSONObject layoutJson, Map<String, JSONObject> allStyles) throws JSONException {
        Object style = layoutJson.get(key);
        JSONObject styleParsed;
        if (style instanceof String) {
            styleParsed = Utils.clone(allStyles.get(style));
        }
        else {
            styleParsed = layoutJson.getJSONObject(key);
        }
        return styleParsed;
    }

    /**
     * A string refers to a named layout from parseLayoutsJson and returns a clone of its preparsed
     * variation list. An object with a "layout" key recurses on that value. Any other object is
     * preparsed on the spot against the styles.
     */
    protected static List<JSONObject> getLayoutVariationsJson(Object layoutObject, Map<String, JSONObject> allStyles, Map<String, List<JSONObject>> allLayouts) throws JSONException {
        if (layoutObject instanceof String) {
            return Utils.clone(allLayouts.get(layoutObject));
        }
        else {
            JSONObject layoutJson = (JSONObject)layoutObject;
            if (layoutJson.has("layout")) {
                Log.w(TAG, "old syntax fallback 4");
                return getLayoutVariationsJson(layoutJson.get("layout"), allStyles, allLayouts);
            }
            else {
                return preparseLayoutJson(layoutJson, allStyles);
            }
        }
    }

    /**
     * Expands one layout definition into its variations. Note that layoutJson is modified in
     * place: missing action becomes "", missing type becomes "linear", and style is replaced by
     * the resolved style object. The components and variations under the current orientation key
     * override the top-level ones. The result has one entry per variation, or a single entry with
     * no variations.
     */
    protected static List<JSONObject> preparseLayoutJson(JSONObject layoutJson, Map<String, JSONObject> allStyles) throws JSONException {
        List<JSONObject> preparsed = new ArrayList<>();
        JSONObject commonStyle = new JSONObject();
        JSONArray commonComps = new JSONArray();

        layoutJson.put("action", layoutJson.has("action")?layoutJson.getString("action"):"");
        layoutJson.put("type", layoutJson.has("type")?layoutJson.getString("type"):"linear");
        if (layoutJson.has("style")) {
            commonStyle = getObjectMappingString("style", layoutJson, allStyles);
        }
        layoutJson.put("style", commonStyle);

        // The key is whatever Utils.getOrientation returns for the base activity. A layout can
        // hold a sub-object under that name with its own components and variations; when the key
        // is null or absent, an empty object is used and the top level applies.
        String orientation = Utils.getOrientation(AppDetails.baseActivity);
        JSONObject oriLayoutJson = new JSONObject();
        if (orientation != null) {
            if (layoutJson.has(orientation)) {
                oriLayoutJson = layoutJson.getJSONObject(orientation);
            }
        }
        if (oriLayoutJson.has("components")) {
            commonComps = oriLayoutJson.getJSONArray("components");
        }
        else if (layoutJson.has("components")) {
            commonComps = layoutJson.getJSONArray("components");
        }

        // commonJson merges the whole (already normalised) layoutJson into a new object, then
        // receives the chosen components. Each variation starts from this, so action, type and
        // style carry over unless the variation replaces them.
        JSONObject commonJson = new JSONObject();
        commonJson = Utils.merge(commonJson, layoutJson);
        commonJson.put("components", commonComps);
        if (!oriLayoutJson.has("variations") && !layoutJson.has("variations")) {
            //no variations at all, add only the main one
            preparsed.add(commonJson);
        }
        else {
            JSONArray variationsJson = null;
            if (oriLayoutJson.has("variations")) {
                variationsJson = oriLayoutJson.getJSONArray("variations");
            }
            else {
                variationsJson = layoutJson.getJSONArray("variations");
            }

            //variation has its own style and components
            for (int i=0; i<variationsJson.length(); i++) {
                JSONObject preparsedVarJson = new JSONObject();
                preparsedVarJson = Utils.merge(preparsedVarJson, commonJson);
                JSONObject varU = variationsJson.getJSONObject(i);

                if (varU.has("style")) {
                    JSONObject variationStyle = new JSONObject(commonStyle.toString());
                    variationStyle = Utils.merge(variationStyle, getObjectMappingString("style", varU, allStyles));
                    preparsedVarJson.put("style", variationStyle);
                }
                if (varU.has("components")) {
                    preparsedVarJson.put("components", varU.getJSONArray("components"));
                }
                preparsed.add(preparsedVarJson);
            }
        }

        return preparsed;
    }

    /**
     * Fills resources with image descriptors and fonts with Typefaces, keyed by the resource
     * "name". Each entry needs string "type", "name" and "url" values or the method throws.
     * Uncached fonts are downloaded on a four-thread pool, and the method blocks until the pool
     * finishes or about 60 seconds pass. So on return each font is loaded, recorded as failed, or
     * abandoned by the timeout.
     */
    public static void parseResourcesJson(JSONArray rs, Map<String, ImageResource> resources, Map<String, Typeface> fonts) throws JSONException {
        final ThreadPoolExecutor executorService = new ThreadPoolExecutor(4,4,0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
        for (int i=0; i<rs.length(); i++) {
            JSONObject res = rs.getJSONObject(i);
            String type = res.getString("type");
            final String resName = res.getString("name");
            String remoteFilename = res.getString("url");
            // The value is not stored. The call still makes a resource with a missing or
            // non-numeric dateUpdated throw JSONException and stop the parse.
            res.getLong("dateUpdated");

            if (type.equalsIgnoreCase("font")) {
                // The cache file name combines the app pin and the resource name, e.g. pin 1234
                // and name "Title" give "1234_Title.ttf". getFontPath builds the same name, so the
                // two must stay in step.
                final String fontFileName = AppDetails.pin + "_" + resName + ".ttf";
                if (!CacheController.isFileCached(fontFileName)) {
                    URL remoteUrl = null;
                    try {
                        remoteUrl = new URL(remoteFilename);
                        final URL finalRemoteUrl = remoteUrl;

                        // The worker caches the file, then loads it from app storage. Its put
                        // lands in the fonts map from a background thread, which is why
                        // parseTemplateJson passes a ConcurrentHashMap. A malformed URL is only
                        // logged, and that font is left out.
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                CacheController.cacheFile(fontFileName, finalRemoteUrl);
                                Typeface font = null;
                                try {
                                    font = Typeface.createFromFile(AppDetails.appContext.getFileStreamPath(fontFileName));
                                    fonts.put(resName, font);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error creating typeface");
                                    e.printStackTrace();
                                    fonts.put(resName, null);
                                }
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // An already cached font is loaded on the calling thread without going through
                    // the pool.
                    Typeface font = Typeface.createFromFile(AppDetails.appContext.getFileStreamPath(fontFileName));
                    fonts.put(resName, font);
                }
            }
            else if (type.equalsIgnoreCase("image")){
                // Width and height accept numbers or strings with an optional px suffix, and any
                // fraction is dropped: "120.7px" becomes 120. A value that cannot be parsed is
                // logged and stays 0, so an entry with bad sizes is still stored.
                ImageResource image = new ImageResource(remoteFilename);
                int width = 0;
                try {
                    if (res.has("width")) {
                        width = (int) Float.parseFloat(res.get("width").toString().replace("px", "").trim());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                int height = 0;
                try {
                    if (res.has("height")) {
                        height = (int) Float.parseFloat(res.get("height").toString().replace("px", "").trim());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                image.width = width;
                image.height = height;
                resources.put(resName, image);
            }
            else {
                Log.w(TAG, "Unknown resource type: " + type);
            }
        }

        // shutdown lets queued downloads finish but accepts no new ones. The loop below polls in
        // 20 ms steps against a 60000 ms budget, so it gives up after 3000 polls, cancels what is
        // left with shutdownNow and returns early. An interrupt ends the wait without cancelling.
        executorService.shutdown();
        int milliseconds = 60000;
        try {
            while (!executorService.awaitTermination(20, TimeUnit.MILLISECONDS)) {
                milliseconds -= 20;
                if (milliseconds <= 0) {
                    Log.e(TAG, "Too long to wait for loading resources, stopping");
                    executorService.shutdownNow();
                    return;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Each layout is stored under its "id" as its preparsed variation list, and a later entry with
     * the same id replaces an earlier one. Preparsing modifies the JSON objects in ls.
     */
    public static Map<String, List<JSONObject>> parseLayoutsJson(JSONArray ls, Map<String, JSONObject> parsedStyles) throws JSONException {
        Map<String, List<JSONObject>> map = new HashMap<>();
        for (int i=0; i<ls.length(); i++) {
            JSONObject layoutObj = ls.getJSONObject(i);
            String name = layoutObj.getString("id");
            List<JSONObject> preparsed = preparseLayoutJson(layoutObj, parsedStyles);

            map.put(name, preparsed);
        }
        return map;
    }

    /**
     * Styles are stored as is under their "id", with a later duplicate replacing an earlier one.
     * Resolving references and merging happen later, in getObjectMappingString and
     * preparseLayoutJson.
     */
    public static Map<String, JSONObject> parseStylesJson(JSONArray ss) throws JSONException {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i=0; i<ss.length(); i++) {
            JSONObject style = ss.getJSONObject(i);
            String name = style.getString("id");
            map.put(name, style);
        }
        return map;
    }

    /**
     * Returns every animation, in list order, that has an "onPageAppeared" trigger. Unless
     * onlyParse is set, it also files every animation under each of its triggers. An equal
     * animation that is already filed is removed first, so the newer instance replaces it.
     */
    public static List<TemplatedAnimation> parseAnimations(JSONArray aniList, View view, Map<String, Set<TemplatedAnimation>> animationMap, boolean onlyParse) throws JSONException {
        int count = aniList.length();
        List<TemplatedAnimation> pageAppearAnimations = new ArrayList<>();
        for (int i=0; i<count; i++) {
            JSONObject animJson = aniList.getJSONObject(i);
            TemplatedAnimation templatedAnimation = new TemplatedAnimation(animJson, view);
            //see if there is animation for page appearance
            if (templatedAnimation.startTriggers.contains("onPageAppeared")) {
                pageAppearAnimations.add(templatedAnimation);
            }
            for (String startTrigger : templatedAnimation.startTriggers) {
                if (!onlyParse) {
                    //remember all animations with triggers
                    Set<TemplatedAnimation> animations = animationMap.get(startTrigger);
                    if (animations == null) {
                        animations = new HashSet<>();
                    }
                    if (animations.contains(templatedAnimation))
                        animations.remove(templatedAnimation);
                    animations.add(templatedAnimation);
                    animationMap.put(startTrigger, animations);
                }
            }
        }

        // The raw animation list is also kept on the view under tag_id_animations_json, so it
        // remains available from the view after parsing.
        view.setTag(R.id.tag_id_animations_json, aniList);

        return pageAppearAnimations;
    }

    /**
     * Builds the side panel and turns the activity's side panel on or off. With no JSON, or
     * without full processing, the panel is disabled and an empty placeholder View is returned.
     * When isRT is set, it also records the parent panel width and the parent flag. The width
     * comes from the built view's layout params, so TemplatedViewLayout must have assigned them.
     */
    public static View parseSidepanelJson(Object sidepanelJson, boolean isRT, Map<String, JSONObject> parsedStyles, Map<String, List<JSONObject>> parsedLayouts, Map<String, ImageResource> parsedResources, Map<String, Typeface> parsedFonts, Context context, boolean dofullproccessing) throws JSONException {
        if (dofullproccessing) {
            TemplatedAnimator.reset("sidePanel");
        }

        //parse json
        //set sidepanel for the activity
        AppDetails.selectedTabIndexToKeepOnRotation.put("sidePanel", 0);
        // Resets the per-screen state for "sidePanel" before building: the tab index kept across
        // rotation goes back to 0, and a fresh registry replaces the weak view references from an
        // earlier build, which performOnScrollActions may look up.
        AppDetails.allTemplatedViews.put("sidePanel", new HashMap<String, WeakReference<View>>());

        Log.d(TAG, "PARSING SIDEPANEL");
        boolean isPanelEnabled = false;
        View view = new View(AppDetails.baseActivity);
        int panelWidth = 0;
        if (sidepanelJson != null) {
            TemplatedViewLayout layout = new TemplatedViewLayout(TEMPLATE_HOMESCREEN, sidepanelJson, null, null, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, "sidePanel", dofullproccessing, false);
            view = layout.view;
            // Only with full processing is the view shown in the activity; a view built without it
            // is returned but never attached here.
            if (view!= null && dofullproccessing) {
                panelWidth = view.getLayoutParams().width;
                AppDetails.baseActivity.showTemplatedSidePanel(view, panelWidth, isRT);
                isPanelEnabled = true;
            }
        }
        if (isPanelEnabled) {
            AppDetails.baseActivity.setSidePanelEnabled(true);
            if (isRT) {
                AppDetails.parentSidePanelWidth = panelWidth;
                AppDetails.isSidepanelEnabledInParent = true;
            }
        }
        else {
            AppDetails.baseActivity.setSidePanelEnabled(false);
            if (isRT) {
                AppDetails.isSidepanelEnabledInParent = false;
            }
        }
        Log.d(TAG, "PARSING SIDEPANEL COMPLETE");
        return view;
    }

    /**
     * Applies the orientation string that the page builders stored on the root view (see
     * putSupportedOrientationsInTag) to the base activity.
     */
    public static void setOrientationFromTag(View justCreatedView) {
        if (justCreatedView != null) {
            String orientation = (String) justCreatedView.getTag(R.id.tag_id_supported_orientations);
            Utils.setOrientations(orientation, AppDetails.baseActivity);
        }
    }

    /**
     * Stores the page's supported orientations on the view as a string tag, "all" when the JSON
     * has none or it cannot be read. It reads the container that getTopLevelLayoutFrom copied the
     * value onto, not the layout chosen from "layouts".
     */
    private static void putSupportedOrientationsInTag(View view, Object json) {
        if (view != null) {
            String q = "all";
            if (json instanceof JSONObject) {
                if (((JSONObject) json).has("supportedOrientations")) {
                    try {
                        q = ((JSONObject) json).getString("supportedOrientations");
                    } catch (JSONException e) {
                        Log.w(TAG, "Error reading supportedOrientations: " + e);
                        q = "all";
                        e.printStackTrace();
                    }
                }
            }

            view.setTag(R.id.tag_id_supported_orientations, q);
        }
    }

    /**
     * Builds the parent menu page and fills its placeholders from the ParentAppStyle registered
     * for ParentAppController.currentMappingId, if any. It returns null when there is no JSON or
     * the layout yields no view. The color placeholders need the root view to be a ViewGroup.
     */
    public static View parseParentpageJson(Object jsonObject, JSONObject appMapping, Map<String, JSONObject> parsedStyles, Map<String, List<JSONObject>> parsedLayouts, Map<String, ImageResource> parsedResources, Map<String, Typeface> parsedFonts, Context context, boolean dofullProcessing) throws JSONException {
        Object layoutJson = jsonObject;
        if (dofullProcessing) {
            TemplatedAnimator.reset("parentPage");
        }

        Log.d(TAG, "PARSING PARENTPAGE");
        View view = null;
        if (jsonObject != null) {
            // When the container has several layouts, the first is the default and the mapped id
            // picks another, compared case-insensitively. The loop does not break, so the last
            // match wins: for ids [A, B, a] and mapped id "A", the third layout is used.
            if (jsonObject instanceof JSONObject) {
                if (((JSONObject) jsonObject).has("layouts")) {
                    Log.d(TAG, "PARSING MAPPING FOR PARENTPAGE");

                    JSONArray layouts = ((JSONObject) jsonObject).getJSONArray("layouts");
                    layoutJson = layouts.getJSONObject(0);
                    String layoutId = getMappedParentLayoutId("parentMenu", appMapping);

                    int layoutsLen = layouts.length();
                    for (int i = 0; i < layoutsLen; i++) {
                        JSONObject layoutI = layouts.getJSONObject(i);
                        if (layoutI.has("id")) {
                            if (layoutId.equalsIgnoreCase(layoutI.getString("id"))) {
                                layoutJson = layoutI;
                            }
                        }
                    }
                }
            }

            TemplatedViewLayout layout = new TemplatedViewLayout(TEMPLATE_HOMESCREEN, layoutJson, null, null, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, "parentPage", dofullProcessing, false);
            view = layout.view;
            putSupportedOrientationsInTag(view, jsonObject);
            // The placeholders are filled only when a parent controller exists, and each one is
            // filled only if the style for the current mapping id is found.
            if (view != null && AppDetails.parentAppController != null) {
                //using styles
                String mappingId = ParentAppController.currentMappingId;
                ParentAppStyle style = AppDetails.parentAppController.parentAppStylesMap.get(mappingId);

                View imageViewPlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_IMAGE);
                if (style != null) {
                    if (imageViewPlaceholder != null && imageViewPlaceholder instanceof SimpleDraweeView) {
                        ((SimpleDraweeView) imageViewPlaceholder).setImageURI(style.imageUrl);
                    }
                }
                View titleViewPlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_TITLE);
                if (style != null) {
                    if (titleViewPlaceholder != null && titleViewPlaceholder instanceof TextView) {
                        ((TextView) titleViewPlaceholder).setText(style.title);
                    }
                }
                View summaryViewPlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_SUMMARY);
                if (style != null) {
                    if (summaryViewPlaceholder != null && summaryViewPlaceholder instanceof TextView) {
                        ((TextView) summaryViewPlaceholder).setText(style.summary);
                    }
                }
                // The style color is applied in three ways, matched by separate tag keys: as tint
                // or text color, as background fill and as border color. A fully transparent color
                // is ignored by each helper.
                if (style != null) {
                    int styleColor = style.color;
                    ViewGroup groupView = (ViewGroup)view;

                    ArrayList<View> viewsToSetColor = Utils.getViewsByTag(groupView, R.id.tag_id_color, PLACEHOLDER_TAG_COLOR);
                    ArrayList<View> viewsToSetBackground = Utils.getViewsByTag(groupView, R.id.tag_id_color_for_background, PLACEHOLDER_TAG_COLOR);
                    ArrayList<View> viewsToSetBorder = Utils.getViewsByTag(groupView, R.id.tag_id_color_for_border, PLACEHOLDER_TAG_COLOR);
                    addColor(viewsToSetColor, styleColor);
                    addBackgroundColor(viewsToSetBackground, styleColor);
                    addBorderColor(viewsToSetBorder, styleColor);
                }
            }
        }
        Log.d(TAG, "PARSING PARENTPAGE COMPLETE");
        return view;
    }

    /**
     * Builds the home page directly from its layout JSON, with no mapping-based selection. It
     * returns null when there is no JSON, and parseTemplateJson reads that null as the signal to
     * use the index page as home.
     */
    public static View parseHomepageJson(Object jsonObject, Map<String, JSONObject> parsedStyles, Map<String, List<JSONObject>> parsedLayouts, Map<String, ImageResource> parsedResources, Map<String, Typeface> parsedFonts, Context context, boolean dofullProcessing) throws JSONException {
        if (dofullProcessing) {
            TemplatedAnimator.reset("homePage");
        }

        Log.d(TAG, "PARSING HOMEPAGE");
        View view = null;
        if (jsonObject != null) {
            TemplatedViewLayout layout = new TemplatedViewLayout(TEMPLATE_HOMESCREEN, jsonObject, null, null, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, "homePage", dofullProcessing, false);
            view = layout.view;
            putSupportedOrientationsInTag(view, jsonObject);
            if (view != null) {
                // The parent title placeholder gets the preview app's name, and only when a
                // PreviewApp instance exists.
                PreviewApp preview = PreviewApp.getInstance();
                View parentTitlePlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_PARENT_TITLE);
                if (preview != null && parentTitlePlaceholder != null && (parentTitlePlaceholder instanceof TextView)) {
                    ((TextView) parentTitlePlaceholder).setText(preview.getAppName());
                }
            }
        }
        Log.d(TAG, "PARSING HOMEPAGE COMPLETE");
        return view;
    }

    /**
     * Builds the index (category) page, choosing among "layouts" by the id mapped for the current
     * category. Unlike the home builder, it returns a blank View rather than null when there is no
     * JSON. It reads AppDetails.hubsController without a null check, so a controller must exist
     * once a view is built.
     */
    public static View parseIndexpageJson(Object jsonObject, JSONObject appMapping, Map<String, JSONObject> parsedStyles, Map<String, List<JSONObject>> parsedLayouts, Map<String, ImageResource> parsedResources, Map<String, Typeface> parsedFonts, Context context, boolean dofullProcessing) throws JSONException {
        Object layoutJson = jsonObject;
        if (dofullProcessing) {
            TemplatedAnimator.reset("indexPage");
        }

        Log.d(TAG, "PARSING INDEXPAGE");
        // The blank View is the result when jsonObject is null; otherwise it is replaced by
        // whatever the layout builds, which may be null.
        View view = new View(AppDetails.baseActivity);
        if (jsonObject != null) {
            if (jsonObject instanceof JSONObject) {
                if (((JSONObject) jsonObject).has("layouts")) {
                    Log.d(TAG, "PARSING MAPPING FOR INDEXPAGE");

                    JSONArray layouts = ((JSONObject) jsonObject).getJSONArray("layouts");
                    layoutJson = layouts.getJSONObject(0);
                    String layoutId = getMappedLayoutId("indexPage", appMapping);

                    int layoutsLen = layouts.length();
                    for (int i = 0; i < layoutsLen; i++) {
                        JSONObject layoutI = layouts.getJSONObject(i);
                        if (layoutI.has("id")) {
                            if (layoutId.equalsIgnoreCase(layoutI.getString("id"))) {
                                layoutJson = layoutI;
                            }
                        }
                    }
                }
            }


            TemplatedViewLayout layout = new TemplatedViewLayout(TEMPLATE_HOMESCREEN, layoutJson, null, null, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, "indexPage", dofullProcessing, false);
            view = layout.view;
            putSupportedOrientationsInTag(view, jsonObject);
            if (view != null) {
                HubsCategory currentCategory = AppDetails.hubsController.getCurrentCategory();
                View titlePlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_TITLE);
                if (currentCategory != null && titlePlaceholder != null && (titlePlaceholder instanceof TextView)) {
                    TextView titleText = (TextView)titlePlaceholder;
                    // The category title is written only into an empty title view, so a title
                    // fixed in the template is kept.
                    if (titleText.getText().length() <= 0) {
                        titleText.setText(currentCategory.getTitle());
                    }
                }
            }
        }
        Log.d(TAG, "PARSING INDEXPAGE COMPLETE");
        return view;
    }

    /**
     * Builds the article page and fills image, category title, article title, author, date and
     * summary placeholders from the current article and category. The category color is then
     * applied to the color placeholders. Like the index builder, it returns a blank View without
     * JSON and expects a root ViewGroup once a category is set.
     */
    public static View parseArticlepageJson(Object jsonObject, JSONObject appMapping, Map<String, JSONObject> parsedStyles, Map<String, List<JSONObject>> parsedLayouts, Map<String, ImageResource> parsedResources, Map<String, Typeface> parsedFonts, Context context, boolean dofullProcessing) throws JSONException {
        Object layoutJson = jsonObject;
        if (dofullProcessing) {
            TemplatedAnimator.reset("articlePage");
        }

        Log.d(TAG, "PARSING ARTICLEPAGE");

        View view = new View(AppDetails.baseActivity);
        if (jsonObject != null) {
            if (jsonObject instanceof JSONObject) {
                if (((JSONObject) jsonObject).has("layouts")) {
                    Log.d(TAG, "PARSING MAPPING FOR ARTICLEPAGE");

                    JSONArray layouts = ((JSONObject) jsonObject).getJSONArray("layouts");
                    layoutJson = layouts.getJSONObject(0);
                    String layoutId = getMappedLayoutId("articlePage", appMapping);

                    int layoutsLen = layouts.length();
                    for (int i = 0; i < layoutsLen; i++) {
                        JSONObject layoutI = layouts.getJSONObject(i);
                        if (layoutI.has("id")) {
                            if (layoutId.equalsIgnoreCase(layoutI.getString("id"))) {
                                layoutJson = layoutI;
                            }
                        }
                    }
                }
            }

            TemplatedViewLayout layout = new TemplatedViewLayout(TEMPLATE_HOMESCREEN, layoutJson, null, null, parsedStyles, parsedLayouts, parsedResources, parsedFonts, context, "articlePage", dofullProcessing, false);
            view = layout.view;
            putSupportedOrientationsInTag(view, jsonObject);
            if (view != null) {
                HubsCategory currentCategory = AppDetails.hubsController.getCurrentCategory();
                HubsArticle currentArticle = AppDetails.hubsController.getCurrentArticle();
                View imagePlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_IMAGE);
                if (currentArticle != null && imagePlaceholder != null && (imagePlaceholder instanceof SimpleDraweeView)) {
                    ((SimpleDraweeView)imagePlaceholder).setImageURI(currentArticle.imageURL);
                }
                View parentTitlePlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_PARENT_TITLE);
                if (currentCategory != null && parentTitlePlaceholder != null && (parentTitlePlaceholder instanceof TextView)) {
                    ((TextView) parentTitlePlaceholder).setText(currentCategory.getTitle());
                }
                View titlePlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_TITLE);
                if (currentArticle != null && titlePlaceholder != null && (titlePlaceholder instanceof TextView)) {
                    ((TextView) titlePlaceholder).setText(currentArticle.getTitle());
                }
                View authorPlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_AUTHOR);
                if (currentArticle != null && authorPlaceholder != null && (authorPlaceholder instanceof TextView)) {
                    ((TextView) authorPlaceholder).setText(currentArticle.getAuthorName());
                }
                View datePlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_DATE);
                if (currentArticle != null && datePlaceholder != null && (datePlaceholder instanceof TextView)) {
                    ((TextView) datePlaceholder).setText(currentArticle.getHumanizedDate());
                }
                View summaryPlaceholder = view.findViewWithTag(PLACEHOLDER_TAG_SUMMARY);
                if (currentArticle != null && summaryPlaceholder != null && (summaryPlaceholder instanceof TextView)) {
                    ((TextView) summaryPlaceholder).setText(currentArticle.getSummary());
                }
                if (currentCategory != null) {
                    ViewGroup groupView = (ViewGroup)view;

                    ArrayList<View> viewsToSetColor = Utils.getViewsByTag(groupView, R.id.tag_id_color, PLACEHOLDER_TAG_COLOR);
                    ArrayList<View> viewsToSetBackground = Utils.getViewsByTag(groupView, R.id.tag_id_color_for_background, PLACEHOLDER_TAG_COLOR);
                    ArrayList<View> viewsToSetBorder = Utils.getViewsByTag(groupView, R.id.tag_id_color_for_border, PLACEHOLDER_TAG_COLOR);
                    addColor(viewsToSetColor, currentCategory.getColor());
                    addBackgroundColor(viewsToSetBackground, currentCategory.getColor());
                    addBorderColor(viewsToSetBorder, currentCategory.getColor());
                }
            }
        }
        Log.d(TAG, "PARSING ARTICLEPAGE COMPLETE");
        return view;
    }

    /**
     * Resolves a layout id from a mapping object, later matches overriding earlier ones. It starts
     * from layoutId (or the default), then applies matching section entries, then source entries,
     * then article entries; each match recurses so nested mappings apply. Example: {layoutId:"L1",
     * sectionLayouts:[{sectionId:"news", layoutId:"L2", articleLayouts:[{articleId:"42",
     * layoutId:"L3"}]}]} with category "news" and article "42" gives L1, then L2, then L3.
     */
    private static String getMappedLayoutId(String defaultLayoutId, JSONObject layoutToMap, HubsCategory category, HubsArticle article) throws JSONException {
        String mappedLayoutId = defaultLayoutId;
        if (layoutToMap.has("layoutId")) {
            mappedLayoutId = layoutToMap.getString("layoutId");
        }
        // Without a category only the top-level layoutId counts. Source and article overrides also
        // need an article, and ids are compared case-insensitively.
        if (category != null) {
            if (layoutToMap.has("sectionLayouts") && !layoutToMap.isNull("sectionLayouts")) {
                JSONArray sectionLayouts = layoutToMap.getJSONArray("sectionLayouts");
                int sectionLen = sectionLayouts.length();
                for (int i=0; i<sectionLen; i++) {
                    JSONObject sectionI = sectionLayouts.getJSONObject(i);
                    if (sectionI.has("sectionId")) {
                        String sectionId = sectionI.getString("sectionId");
                        String sectionIdMapped = category.getCategoryId();
                        if (sectionId.equalsIgnoreCase(sectionIdMapped)) {
                            //the layout had a layoutid in mapping - we should take the last found
                            mappedLayoutId = getMappedLayoutId(mappedLayoutId, sectionI, category, article);
                        }
                    }
                }
            }
            if (article != null) {
                if (layoutToMap.has("sourceLayouts") && !layoutToMap.isNull("sourceLayouts")) {
                    JSONArray sourceLayouts = layoutToMap.getJSONArray("sourceLayouts");
                    int sourceLen = sourceLayouts.length();
                    for (int i = 0; i < sourceLen; i++) {
                        JSONObject sourceI = sourceLayouts.getJSONObject(i);
                        if (sourceI.has("sourceId")) {
                            String sourceId = sourceI.getString("sourceId");
                            String sourceIdMapped = article.getSourceId();
                            if (sourceId.equalsIgnoreCase(sourceIdMapped)) {
                                //the layout had a layoutid in mapping - we should take the last found
                                mappedLayoutId = getMappedLayoutId(mappedLayoutId, sourceI, category, article);
                            }
                        }
                    }
                }
                if (layoutToMap.has("articleLayouts") && !layoutToMap.isNull("articleLayouts")) {
                    JSONArray articleLayouts = layoutToMap.getJSONArray("articleLayouts");
                    int articleLen = articleLayouts.length();
                    for (int i = 0; i < articleLen; i++) {
                        JSONObject articleI = articleLayouts.getJSONObject(i);
                        if (articleI.has("articleId")) {
                            String articleId = articleI.getString("articleId");
                            String articleIdMapped = article.getArticleID();
                            if (articleId.equalsIgnoreCase(articleIdMapped)) {
                                //the layout had a layoutid in mapping - we should take the last found
                                mappedLayoutId = getMappedLayoutId(mappedLayoutId, articleI, category, article);
                            }
                        }
                    }
                }
            }
        }

        return mappedLayoutId;
    }

    /**
     * Maps the parent menu to a layout id through the "<layoutKey>Layouts" object in appMapping,
     * e.g. "parentMenuLayouts". The layoutId found there is the default. An entry in
     * parentMappingIdLayouts whose parentMappingId equals the parent's mapping id replaces it, and
     * the last match wins. The result is "" when nothing is mapped.
     */
    private static String getMappedParentLayoutId(String layoutKey, JSONObject appMapping) throws JSONException {
        String layoutId = "";
        String mappingId = "";

        if (AppDetails.parentAppController != null) {
            // The mapping id comes from the static ParentAppController.parent, read only when an
            // instance controller exists; without one the id stays "" and only matches an empty
            // parentMappingId.
            mappingId = ParentAppController.parent.mappingId;
        }

        if (appMapping.has(layoutKey + "Layouts")) {
            JSONObject layoutToMap = appMapping.getJSONObject(layoutKey + "Layouts");

            if (layoutToMap.has("layoutId")) {
                layoutId = layoutToMap.getString("layoutId");
            }

            //try to re-map layout id per parent mapping id
            if (layoutToMap.has("parentMappingIdLayouts")) {
                JSONArray pmappings = layoutToMap.getJSONArray("parentMappingIdLayouts");
                int pmlen = pmappings.length();
                for (int i=0; i<pmlen; i++) {
                    JSONObject pmI = pmappings.getJSONObject(i);
                    if (pmI.has("parentMappingId") && mappingId.equals(pmI.getString("parentMappingId"))) {
                        if (pmI.has("layoutId")) {
                            layoutId = pmI.getString("layoutId");
                        }
                    }
                }
            }
        }
        Log.d(TAG, "MAPPED LAYOUT ID: " + layoutId);

        return layoutId;
    }

    /**
     * Looks up "<layoutKey>Layouts" in appMapping (e.g. "indexPageLayouts" or
     * "articlePageLayouts") and resolves it against the current category and article. The result
     * is "" when the mapping has no entry or no layoutId applies, and callers then keep their
     * first layout.
     */
    private static String getMappedLayoutId(String layoutKey, JSONObject appMapping) throws JSONException {
        String layoutId = "";

        HubsArticle article = null;
        HubsCategory category = null;
        if (AppDetails.hubsController != null) {
            article = AppDetails.hubsController.getCurrentArticle();
            category = AppDetails.hubsController.getCurrentCategory();
        }

        if (appMapping.has(layoutKey + "Layouts")) {
            JSONObject layoutToMap = appMapping.getJSONObject(layoutKey + "Layouts");
            layoutId = getMappedLayoutId("", layoutToMap, category, article);
        }
        Log.d(TAG, "MAPPED LAYOUT ID: " + layoutId);

        return layoutId;
    }

    /**
     * alpha is a percentage: 40 gives 0.4f. Values of 100 or more leave the view's alpha untouched
     * rather than resetting it to 1.
     */
    protected static void setOpacity(View view, int alpha) {
        if (100 > alpha) {
            view.setAlpha(alpha / 100f);
        }
    }

    /**
     * Replaces the view's background according to shape and gradient. A gradient becomes a
     * rounded, stroked rectangle or an oval with a shader. A plain color becomes a rounded or
     * stroked GradientDrawableBordered, a bare color, or a filled oval. Any other shape value
     * leaves the background unchanged.
     */
    protected static void addBackground(View view, int borderWidth, int borderColor, int backgroundColor,
                                         int cornerRadius,
                                         GradientDrawableBordered backgroundGradient, int backgroundShape) {

        // The shader factory below holds only this weak reference, so the drawable does not keep
        // the view alive. A shader asked for after the view is gone comes back null.
        final WeakReference<View> viewWeakReference = new WeakReference<>(view);
        if (backgroundGradient != null) {
            //background gradient should always be of the rectangle or ellipse shape
            if (backgroundShape == BACKGROUND_SHAPE_DEFAULT
                    || backgroundShape == BACKGROUND_SHAPE_RECTANGLE) {
                // The gradient radius is half the larger side, e.g. 100 for a 200x100 view. Before
                // layout both sizes are 0, so the radius is left as the drawable had it.
                float radius = (float) Math.max(view.getWidth(),view.getHeight()) / 2;
                if (radius > 0) {
                    backgroundGradient.setGradientRadius(radius);
                }
                backgroundGradient.setCornerRadius(cornerRadius);
                backgroundGradient.setStroke(borderWidth, borderColor);
                view.setBackground(backgroundGradient);
            }
            else if (backgroundShape == BACKGROUND_SHAPE_ELLIPSE) {
                // The oval gets its gradient from a shader factory, which builds the shader when
                // the drawable is resized, so the view's current size is used then. Radial
                // gradients use only the first two colors and centre on the gradient's stored
                // centre. Horizontal gradients run across the width. Any other type runs top to
                // bottom across the height.
                ShapeDrawable backgroundShapeDrawable = new ShapeDrawableBordered(new OvalShape(),
                        borderWidth, borderColor);
                //gradient
                backgroundShapeDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {

                        String type = backgroundGradient.getType();
                        Shader result = null;

                        if ("radial".equals(type)) {
                            View oval = (View)viewWeakReference.get();
                            if (oval != null) {
                                float radius = (float) Math.max(oval.getWidth(),oval.getHeight()) / 2;
                                result = new RadialGradient(backgroundGradient.getGradCenterX(),
                                        backgroundGradient.getGradCenterY(),
                                        radius,
                                        backgroundGradient.getColorsSet()[0],
                                        backgroundGradient.getColorsSet()[1],
                                        Shader.TileMode.CLAMP);
                            }
                        }
                        else if ("horizontal".equals(type)) {
                            View oval = (View)viewWeakReference.get();
                            if (oval != null) {
                                result = new LinearGradient(0, 0,
                                        oval.getWidth(), 0,
                                        backgroundGradient.getColorsSet(),
                                        null, Shader.TileMode.CLAMP);
                            }
                        }
                        else { // linear is the default.
                            View oval = (View)viewWeakReference.get();
                            if (oval != null) {
                                result = new LinearGradient(0, 0,
                                        0, oval.getHeight(),
                                        backgroundGradient.getColorsSet(),
                                        null, Shader.TileMode.CLAMP);
                            }
                        }
                        return result;
                    }
                });

                // The paint's stroke width is set to 1 before attaching, for both the gradient and
                // the filled oval.
                backgroundShapeDrawable.getPaint().setStrokeWidth(1);
                view.setBackground(backgroundShapeDrawable);
            }
        }
        else {
            if (backgroundShape == BACKGROUND_SHAPE_DEFAULT
                    || backgroundShape == BACKGROUND_SHAPE_RECTANGLE) {
                // A corner radius or a border needs a drawable. Otherwise a plain background color
                // is enough; a plain color means no stroke, so any borderColor is dropped.
                if (cornerRadius > 0 || borderWidth > 0) {
                    GradientDrawableBordered backgroundDrawable = new GradientDrawableBordered();
                    backgroundDrawable.setCornerRadius(cornerRadius);
                    backgroundDrawable.setColor(backgroundColor);
                    backgroundDrawable.setStroke(borderWidth, borderColor);
                    view.setBackground(backgroundDrawable);
                }
                else {
                    //this is lighter
                    view.setBackgroundColor(backgroundColor);
                }
            }
            else if (backgroundShape == BACKGROUND_SHAPE_ELLIPSE) {
                // The oval keeps its border through ShapeDrawableBordered and fills with
                // backgroundColor.
                ShapeDrawableBordered backgroundShapeDrawable = new ShapeDrawableBordered(new OvalShape(),
                        borderWidth,
                        borderColor);
                backgroundShapeDrawable.getPaint().setColor(backgroundColor);
                backgroundShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
                backgroundShapeDrawable.getPaint().setStrokeWidth(1);
                view.setBackground(backgroundShapeDrawable);
            }
        }
    }

    /**
     * Shortcut for the rectangle or default shape.
     */
    protected static void addBackground(View view, int borderWidth, int borderColor, int backgroundColor,
                                        int cornerRadius,
                                        GradientDrawableBordered backgroundGradient) {

        addBackground(view, borderWidth, borderColor, backgroundColor, cornerRadius, backgroundGradient,
                BACKGROUND_SHAPE_DEFAULT);
    }

    /**
     * Reads the "onScrollY" and "onScrollX" arrays of a layout into actions. A template view id is
     * mapped through addIds to the runtime id and looked up under rootView. An entry missing
     * "view" throws inside the outer try, which drops the rest of that axis's list. Errors in the
     * optional fields drop only that entry.
     */
    protected static List<OnScrollAction> getOnScrollActions(JSONObject layoutJson, final ViewGroup rootView, Map<String, Integer> addIds, String screen) {
        List<OnScrollAction> onScrollActions = new ArrayList<>();
        String[] types = {"onScrollY", "onScrollX"};
        for (String type : types) {
            ScrollingAxis axis = ScrollingAxis.Y;
            if (type.equals("onScrollX")) {
                axis = ScrollingAxis.X;
            }
            if (layoutJson.has(type)) {
                try {
                    JSONArray onScrollActionConfig = layoutJson.getJSONArray(type);
                    int len = onScrollActionConfig.length();
                    for (int j=0; j<len; j++) {
                        JSONObject actionJ = onScrollActionConfig.getJSONObject(j);
                        String targetViewId = actionJ.getString("view");
                        Integer dynamicId = addIds.get(targetViewId);
                        if (dynamicId == null) {
                            Log.w(TAG, "Cannot find target view " + targetViewId + " for " + type);
                        }
                        View targetView = (dynamicId != null) ? rootView.findViewById(dynamicId) : null;
                        if (targetView == null) {
                            Log.w(TAG, "Cannot find actual target view " + targetViewId + " for " + type);
                        }
                        //the action is kept even without a view, it is looked up again while scrolling
                        OnScrollAction action = new OnScrollAction();
                        action.screen = screen;
                        action.axis = axis;
                        action.view = new WeakReference<>(targetView);
                        action.viewId = targetViewId;
                        // Defaults when the entry omits them: translateY, inverted, a range from 0
                        // to minus the root height, and a ratio of 0.5. So by default the target
                        // moves up by half the scroll distance until it is one root height off.
                        action.viewProperty = "translateY";
                        action.inverted = true;
                        action.max = "-$viewHeight";
                        action.min = "0";
                        try {
                            if (actionJ.has("viewProperty")) {
                                action.viewProperty = actionJ.getString("viewProperty");
                            }
                            if (actionJ.has("inverted")) {
                                action.inverted = actionJ.getBoolean("inverted");
                            }
                            float r = 0.5f;
                            if (actionJ.has("ratio")) {
                                r = (float) actionJ.getDouble("ratio");
                            }
                            action.ratio = r;
                            if (actionJ.has("min")) {
                                action.min = actionJ.getString("min");
                            }
                            if (actionJ.has("max")) {
                                action.max = actionJ.getString("max");
                            }

                            onScrollActions.add(action);
                        } catch (Exception e) {
                            Log.w(TAG, "Error parsing onScrollParams: " + e);
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return onScrollActions;
    }

    /**
     * Applies each action for one scroll step, using the change between old and new offsets on its
     * axis. A view lost by garbage collection is re-resolved from the registry filled by
     * rememberView. If that fails, through a missing screen map, id or view, the action is skipped
     * for this step.
     */
    protected static void performOnScrollActions(int newX, int newY, int oldX, int oldY, View root, List<OnScrollAction> actions) {
        for (OnScrollAction action : actions) {
            View actionView = action.view.get();
            if (actionView == null) {
                try {
                    actionView = AppDetails.allTemplatedViews.get(action.screen).get(action.viewId).get();
                    if (actionView != null) {
                        action.view = new WeakReference<>(actionView);
                    }
                    else {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }

            // The range tokens are replaced by the root size in dp, then px and % are stripped
            // before parsing. Example: a 600 dp tall root turns the default max "-$viewHeight"
            // into -600. A translation limit is then converted to pixels, while an opacity limit
            // stays in percent.
            String szMax = action.max.replace("$viewHeight", String.valueOf(Utils.pxToDpRigth(AppDetails.baseActivity, root.getHeight()))).replace("$viewWidth", String.valueOf(Utils.pxToDpRigth(AppDetails.baseActivity, root.getWidth())));
            float fMax = Float.parseFloat(szMax.replace("px","").replace("%",""));
            String szMin = action.min.replace("$viewHeight", String.valueOf(Utils.pxToDpRigth(AppDetails.baseActivity, root.getHeight()))).replace("$viewWidth", String.valueOf(Utils.pxToDpRigth(AppDetails.baseActivity, root.getWidth())));
            float fMin = Float.parseFloat(szMin.replace("px","").replace("%",""));
            // Example: ratio 0.5 and a vertical scroll from 100 to 140 px give a shift of 20. With
            // inverted set, a translationY of 0 becomes -20, then the clamp below keeps it within
            // the range.
            float shift = action.ratio * (action.axis == ScrollingAxis.Y ? newY - oldY : newX - oldX);
            float previousValue = actionView.getTranslationY();
            // Any viewProperty other than translateX or opacity, whatever its spelling, is handled
            // as translateY.
            boolean isTranslateY = true;
            boolean isOpacity = false;
            if (action.viewProperty.equalsIgnoreCase("translateX")) {
                isTranslateY = false;
                previousValue = actionView.getTranslationX();
            }
            else if (action.viewProperty.equalsIgnoreCase("opacity")) {
                isTranslateY = false;
                previousValue = actionView.getAlpha() * 100;
                isOpacity = true;
            }
            if (!isOpacity) {
                fMax = Utils.dipToPixels(AppDetails.baseActivity, fMax);
                fMin = Utils.dipToPixels(AppDetails.baseActivity, fMin);
            }
            float newTrasformValue = action.inverted ? previousValue - shift : previousValue + shift;
            // The clamp uses the smaller limit as the lower bound and the larger as the upper
            // bound, so a max below min still gives a usable range.
            newTrasformValue = Math.max(Math.min(newTrasformValue, Math.max(fMax, fMin)), Math.min(fMax, fMin));
            if (isTranslateY) {
                actionView.setTranslationY(newTrasformValue);
            }
            else if (isOpacity) {
                // Opacity is tracked as a percentage, so 100 means fully opaque; the absolute
                // value is used, so a negative limit still gives a valid alpha.
                actionView.setAlpha(Math.abs(newTrasformValue) / 100);
            }
            else {
                actionView.setTranslationX(newTrasformValue);
            }
        }
    }

    /**
     * Adds RelativeLayout rules and margins to a view that already carries
     * RelativeLayout.LayoutParams; the cast fails otherwise. Gravity values match
     * case-insensitively, and sibling names are resolved through addIds, any unknown name being
     * skipped. Despite their names, the padding arguments become margins.
     */
    protected static void addRelativeLayoutParams(View view, Map<String, Integer> addIds, String leftOf, String rightOf, String above, String below, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, String horizontalGravity, String verticalGravity) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (horizontalGravity != null) {
            if (horizontalGravity.equalsIgnoreCase("center")) {
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            else if (horizontalGravity.equalsIgnoreCase("left")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            else if (horizontalGravity.equalsIgnoreCase("right")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        if (verticalGravity != null) {
            if (verticalGravity.equalsIgnoreCase("center")) {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            else if (verticalGravity.equalsIgnoreCase("top")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            else if (verticalGravity.equalsIgnoreCase("bottom")) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        int paddingl = paddingLeft;
        int paddingr = paddingRight;
        int paddingt = paddingTop;
        int paddingb = paddingBottom;

        if (addIds.get(leftOf)!= null) {
            layoutParams.addRule(RelativeLayout.LEFT_OF, addIds.get(leftOf));
        }
        if (addIds.get(rightOf)!= null) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, addIds.get(rightOf));
        }
        if (addIds.get(above)!= null) {
            layoutParams.addRule(RelativeLayout.ABOVE, addIds.get(above));
        }
        if (addIds.get(below)!= null) {
            layoutParams.addRule(RelativeLayout.BELOW, addIds.get(below));
        }

        // A padding of 0 or more anchors that edge to the parent with that margin. A negative one
        // leaves the edge free with a margin of 0. Example: left 16 and right -1 align the view to
        // the parent's left at 16 px, with nothing on the right.
        if (paddingl>=0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        else {
            paddingl = 0;
        }
        if (paddingr>=0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else {
            paddingr = 0;
        }
        if (paddingt>=0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else {
            paddingt = 0;
        }
        if (paddingb>=0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else {
            paddingb = 0;
        }
        layoutParams.setMargins(paddingl, paddingt, paddingr, paddingb);
    }

    /**
     * Sets the border color on each view, keeping the existing stroke width of a
     * GradientDrawableBordered. The alpha byte is masked first, so 0x00FF0000 is skipped as
     * transparent while 0x80FF0000 is applied. A view without a bordered drawable gets its whole
     * background replaced by the color.
     */
    protected static void addBorderColor(List<View> viewsToSetBorder, int colorForBorder) {
        //no border
        if ((colorForBorder & 0xff000000) == 0) {
            Log.w(TAG, String.format("Transparent color, nothing to set: %x", colorForBorder));
            return;
        }
        for (View v: viewsToSetBorder) {
            Drawable background = v.getBackground();
            if (background!= null && background instanceof GradientDrawableBordered) {
                GradientDrawableBordered gdb = (GradientDrawableBordered) background;
                gdb.setStroke(gdb.getStrokeWidth(), colorForBorder);
            }
            else if (background!= null && background instanceof ShapeDrawableBordered) {
                ShapeDrawableBordered sdb = (ShapeDrawableBordered) background;
                sdb.setStrokeColor(colorForBorder);
            }
            else {
                v.setBackgroundColor(colorForBorder);
            }
        }
    }

    /**
     * Sets the text background only on BgColorTextView instances; other views are logged and left
     * alone, and a transparent color skips the whole list.
     */
    protected static void addTextBackgroundColor(List<View> viewsToSetBgColor, int colorForBgColor) {
        //no background
        if ((colorForBgColor & 0xff000000) == 0) {
            Log.w(TAG, String.format("Transparent color, nothing to set: %x", colorForBgColor));
            return;
        }
        for (View v: viewsToSetBgColor) {
            if (v instanceof BgColorTextView) {
                ((BgColorTextView) v).setBgColor(colorForBgColor);
            }
            else {
                Log.w(TAG, "Cannot set text background color, because the view is not BgColorTextView");
            }
        }
    }

    /**
     * Rounds only the outer corners of the first and last item in a list so the items read as one
     * rounded block. The radii follow GradientDrawable's order: top-left, top-right, bottom-right
     * and bottom-left, as x,y pairs. In a vertical list the first item rounds its top and the last
     * its bottom; in a horizontal list, its left and right. A radius of 0 or less does nothing.
     */
    protected static void changeBackgroundForEdgeItem(View view, boolean isVertical, boolean firstIndex, boolean lastIndex, int cornerRadius) {
        if (cornerRadius <= 0) {
            return;
        }

        float[] radii = null;
        if (isVertical) {
            if (firstIndex && lastIndex) {
                radii = new float[]{cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius};
            }
            else if (firstIndex) {
                radii = new float[]{cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius,
                        0,0,
                        0,0};
            }
            else {
                radii = new float[]{0,0,
                        0,0,
                        cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius};
            }
        }
        else {
            if (firstIndex && lastIndex) {
                radii = new float[]{cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius};
            }
            else if (firstIndex) {
                radii = new float[]{cornerRadius,cornerRadius,
                        0,0,
                        0,0,
                        cornerRadius,cornerRadius};
            }
            else {
                radii = new float[]{0,0,
                        cornerRadius,cornerRadius,
                        cornerRadius,cornerRadius,
                        0,0};
            }
        }

        // a middle item gets square corners, undoing the rounding left by a recycled edge item
        if (!firstIndex && !lastIndex) {
            radii = new float[8];
        }

        // An existing bordered gradient takes the radii in place. A plain ColorDrawable is
        // replaced by a GradientDrawableBordered of the same color. Ovals and other drawables are
        // logged and left unchanged.
        Drawable background = view.getBackground();
        if (background!= null && background instanceof GradientDrawableBordered) {
            GradientDrawableBordered gdb = (GradientDrawableBordered) background;
            gdb.setCornerRadii(radii);
        }
        else if (background!= null && background instanceof ShapeDrawableBordered) {
            Log.w(TAG, "Cannot change corner radii for oval background");
        }
        else if (background!= null && background instanceof ColorDrawable) {
            int initialBackground = ((ColorDrawable)background).getColor();
            GradientDrawableBordered drawable = new GradientDrawableBordered();
            drawable.setCornerRadii(radii);
            drawable.setColor(initialBackground);
            view.setBackground(drawable);
        }
        else {
            Log.w(TAG, "Cannot change corner radii for unknown background");
        }
    }

    /**
     * Sets the fill color. A GradientDrawableBordered changes only when it reports itself
     * colorable, which lets a gradient or fixed fill opt out. An oval keeps its shape and border
     * and changes only its paint. Anything else, including no background, is replaced by a solid
     * color.
     */
    protected static void addBackgroundColor(List<View> viewsToSetColor, int colorForBackground) {
        //no background
        if ((colorForBackground & 0xff000000) == 0) {
            Log.w(TAG, String.format("Transparent color, nothing to set: %x", colorForBackground));
            return;
        }
        for (View v: viewsToSetColor) {
            Drawable background = v.getBackground();
            if (background!= null && background instanceof GradientDrawableBordered) {
                GradientDrawableBordered gdb = (GradientDrawableBordered) background;
                if (gdb.getColorable()) {
                    gdb.setColor(colorForBackground);
                }
            }
            else if (background!= null && background instanceof ShapeDrawableBordered) {
                ShapeDrawable sdb = (ShapeDrawable) background;
                sdb.getPaint().setColor(colorForBackground);
            }
            else {
                v.setBackgroundColor(colorForBackground);
            }
        }
    }

    /**
     * Applies the color as an SRC_IN tint to images, which recolours every non-transparent pixel,
     * or as the text color to TextViews. SimpleDraweeView is tested before ImageView because it is
     * an ImageView subclass whose image is tinted through its Fresco hierarchy.
     */
    protected static void addColor(List<View> viewsToSetColor, int colorForView) {
        //transparent color - nothing to apply
        if ((colorForView & 0xff000000) == 0) {
            Log.w(TAG, String.format("Transparent color, nothing to set: %x", colorForView));
            return;
        }
        for (View v: viewsToSetColor) {
            if (v instanceof SimpleDraweeView) {
                SimpleDraweeView frescoImage = (SimpleDraweeView) v;
                frescoImage.getHierarchy().setActualImageColorFilter(new PorterDuffColorFilter(colorForView, PorterDuff.Mode.SRC_IN));
                Log.d(TAG, String.format("Setting fresco tint color: %x", colorForView));
            }
            else if (v instanceof ImageView) {
                ImageView imageView = (ImageView)v;
                imageView.setColorFilter(colorForView, PorterDuff.Mode.SRC_IN);
                Log.d(TAG, String.format("Setting tint color: %x", colorForView));
            }
            else if (v instanceof TextView) {
                TextView textView = (TextView)v;
                textView.setTextColor(colorForView);
                Log.d(TAG, String.format("Setting text color: %x", colorForView));
            }
            else {
                Log.w(TAG, "Do not know how to apply color to this type of view");
            }
        }
    }

    /**
     * Wires a view to a template action. Press and long-press gestures trigger the screen's
     * "onPress" and "onLongPress" animations, and the click runs the named action. "()" is
     * stripped first, so "goBack()" matches "goBack". Most handlers climb the parent chain for id
     * tags that the layout set on an ancestor and log and return when none is found.
     */
    protected static void addAction(final View view, String action, final String screen) {

        if (action!= null) {
            action = action.replace("()", "");
        }

        final WeakReference<View> viewRef = new WeakReference<View>(view);
        view.setClickable(true);
        // onTouch returns false so the touch still reaches the click listener below. The gesture
        // detector only observes the touch to start animations.
        view.setOnTouchListener(new View.OnTouchListener() {
            final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    Log.d(TAG, "LONGPRESS");
                    super.onLongPress(e);
                    View actionView = viewRef.get();
                    if (actionView != null && AppDetails.isAnimationsEnabled) {
                        Rect frame = getViewFrame(actionView);
                        TemplatedAnimator.runAnimationsFor("onLongPress", screen, frame, null, null);
                    }
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    Log.d(TAG, "PRESS");
                    super.onShowPress(e);
                    View actionView = viewRef.get();
                    if (actionView != null && AppDetails.isAnimationsEnabled) {
                        Rect frame = getViewFrame(actionView);
                        TemplatedAnimator.runAnimationsFor("onPress", screen, frame, null, null);
                    }
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Exact action names are compared case-insensitively. openUrl is matched with contains
        // instead, and it is checked after the exact names. Any other non-null action gets a click
        // that only logs.
        if (action!= null && action.equalsIgnoreCase("openParent")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBackToParent(screen);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("openParentApp")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Climbs from the clicked view to the nearest ancestor carrying a mapping id
                    // tag and opens the parent menu for that id.
                    View currentView = view;
                    String mappingId;
                    while (true) {
                        if (currentView.getTag(R.id.tag_id_mapping_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                Log.e(TAG, "open: mapping_id tag is not found");
                                return;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            mappingId = (String) currentView.getTag(R.id.tag_id_mapping_id);
                            break;
                        }
                    }
                    openParent(mappingId);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("openChildApp")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View currentView = view;
                    String mappingId;
                    while (true) {
                        if (currentView.getTag(R.id.tag_id_child_app_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                Log.e(TAG, "open: child app tag is not found");
                                return;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            mappingId = (String) currentView.getTag(R.id.tag_id_child_app_id);
                            break;
                        }
                    }
                    openChild(mappingId);
                }
            });
        }
        else if (action!= null && (action.equalsIgnoreCase("openSection") || action.equalsIgnoreCase("openCategory"))){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View currentView = view;
                    String categoryId;
                    while (true) {
                        if (currentView.getTag(R.id.tag_id_category_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                Log.e(TAG, "open: category tag is not found");
                                return;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            categoryId = (String) currentView.getTag(R.id.tag_id_category_id);
                            break;
                        }
                    }
                    openCategory(categoryId, screen, currentView);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("open")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View currentView = view;
                    String categoryId;
                    String articleId;
                    while (true) {
                        if (currentView.getTag(R.id.tag_id_category_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                Log.e(TAG, "open: article tag is not found");
                                return;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            categoryId = (String) currentView.getTag(R.id.tag_id_category_id);
                            articleId = (String) currentView.getTag(R.id.tag_id_article_id);
                            break;
                        }
                    }
                    //try to open article
                    if (articleId != null) {
                        // The first ancestor with a category tag decides the target: an article
                        // tag on that same view opens the article, otherwise the category opens.
                        openArticle(categoryId, articleId, null, screen, currentView);
                    }
                    //try to open category
                    else {
                        openCategory(categoryId, screen, currentView);
                    }
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("openArticle")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View currentView = view;
                    String categoryId;
                    String articleId;
                    while (true) {
                        // Both tags must sit on the same ancestor. A view with only a category tag
                        // is skipped and the search continues upward.
                        if (currentView.getTag(R.id.tag_id_category_id) == null || currentView.getTag(R.id.tag_id_article_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                Log.e(TAG, "open: article tag is not found");
                                return;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            categoryId = (String) currentView.getTag(R.id.tag_id_category_id);
                            articleId = (String) currentView.getTag(R.id.tag_id_article_id);
                            break;
                        }
                    }
                    //try to open article
                    openArticle(categoryId, articleId, null, screen, currentView);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("collapse")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "collapse");
                    View currentView = view;
                    String categoryId;
                    while (true) {
                        if (currentView.getTag(R.id.tag_id_category_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                Log.e(TAG, "collapse: category tag is not found");
                                return;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            categoryId = (String) currentView.getTag(R.id.tag_id_category_id);
                            break;
                        }
                    }
                    //apply collapse/expand
                    HubsController hubsController = AppDetails.hubsController;
                    HubsCategory category = hubsController.getCategoryWithId(categoryId);
                    if (category == null) {
                        Log.w(TAG, "collapse: Cannot change collapsed state, category " + categoryId + " was not found");
                    }
                    else {
                        // The category's collapsed state is toggled in place. Detaching and
                        // re-attaching the adapter makes the RecyclerView rebind every row, and
                        // the saved layout manager state restores the scroll position afterwards.
                        // The layout manager must be a GridLayoutManager or the cast fails.
                        category.isCollapsed = !category.isCollapsed;
                        View recyclerViewView = view;
                        while (recyclerViewView!= null && !(recyclerViewView instanceof RecyclerView)) {
                            ViewParent parent = recyclerViewView.getParent();
                            if (parent != null && parent instanceof View) {
                                recyclerViewView = (View) parent;
                            }
                            else {
                                recyclerViewView = null;
                            }
                        }
                        if (recyclerViewView == null) {
                            Log.w(TAG, "collapse: Cannot find parent RecyclerView");
                        }
                        else {
                            RecyclerView recyclerView = (RecyclerView) recyclerViewView;
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            //update UI without damaging the scrolling
                            if (adapter == null) {
                                Log.w(TAG, "collapse: Adapter is null, cannot apply changes");
                            }
                            else {
                                GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
                                Parcelable recyclerViewState = lm.onSaveInstanceState();
                                recyclerView.setAdapter(null);
                                recyclerView.setAdapter(adapter);
                                lm.onRestoreInstanceState(recyclerViewState);
                            }
                        }
                    }
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("goBack")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack(screen);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("goHome")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goHome(screen);
                }
            });
        }
        else if (action!= null && action.contains("openUrl")){
            final String url = action.replace("openUrl('", "").replace("')", "");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (url != null) {
                        openUrl(url, screen);
                    }
                    else {
                        Log.d(TAG, "No url to open");
                    }
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("openSidePanel")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSidePanel(screen);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("openSettings")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSettings(screen);
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("share")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentView) {
                    // Shares the article tagged on the nearest ancestor holding both ids. When no
                    // such ancestor exists, it shares the current article from HubsController
                    // instead, such as on an article page.
                    View categoryView = currentView;
                    String categoryId = null;
                    String articleId = null;
                    boolean success = true;
                    while (true) {
                        if (categoryView.getTag(R.id.tag_id_category_id) == null || categoryView.getTag(R.id.tag_id_article_id) == null) {
                            ViewParent parent = categoryView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                success = false;
                                break;
                            } else {
                                categoryView = (View) parent;
                            }
                        }
                        else {
                            success = true;
                            categoryId = (String) categoryView.getTag(R.id.tag_id_category_id);
                            articleId = (String) categoryView.getTag(R.id.tag_id_article_id);
                            break;
                        }
                    }
                    if (success) {
                        share(categoryId, articleId, screen);
                    }
                    else {
                        //try to share current article
                        HubsCategory currentCategory = AppDetails.hubsController.getCurrentCategory();
                        HubsArticle currentArticle = AppDetails.hubsController.getCurrentArticle();
                        if (currentCategory == null || currentArticle == null) {
                            Log.e(TAG, "share: article tag is not found and no current article");
                        }
                        else {
                            share(currentCategory.getCategoryId(), currentArticle.getArticleID(), screen);
                        }
                    }
                }
            });
        }
        else if (action!= null && action.equalsIgnoreCase("download")){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View downloadButton) {
                    View currentView = downloadButton;
                    String categoryId = null;
                    String articleId = null;
                    boolean success = true;
                    while (true) {
                        if (currentView.getTag(R.id.tag_id_category_id) == null || currentView.getTag(R.id.tag_id_article_id) == null) {
                            ViewParent parent = currentView.getParent();
                            if (parent == null || !(parent instanceof View)) {
                                success = false;
                                break;
                            } else {
                                currentView = (View) parent;
                            }
                        }
                        else {
                            success = true;
                            categoryId = (String) currentView.getTag(R.id.tag_id_category_id);
                            articleId = (String) currentView.getTag(R.id.tag_id_article_id);
                            break;
                        }
                    }
                    if (success) {
                        // The download button's views come from the tag stored on the clicked view
                        // itself, not on the tagged ancestor.
                        FlipbookDownloader.ViewHolder downloadButtonViews = (FlipbookDownloader.ViewHolder) downloadButton.getTag(R.id.tag_id_download_button_viewholder);
                        download(categoryId, articleId, downloadButtonViews, screen);
                    }
                    else {
                        Log.e(TAG, "share: article tag is not found and no current article");
                    }
                }
            });
        }
        else if (action!= null) {
            final String fAction = action;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.w(TAG, "Unknown action: " + fAction);
                }
            });
        }
        else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.w(TAG, "Action is null");
                }
            });
        }
    }

    /**
     * Resets every existing downloader, then registers a fresh one for the screen, replacing any
     * previous one under that key.
     */
    public static void createFlipbookDownloader(String screen) {
        Iterator<String> iterator = AppDetails.flipbookDownloaders.keySet().iterator();
        while(iterator.hasNext()) {
            FlipbookDownloader d = AppDetails.flipbookDownloaders.get(iterator.next());
            if (d != null) {
                d.reset();
            }
        }
        AppDetails.flipbookDownloaders.put(screen, new FlipbookDownloader());
    }

    public static void updateDownloadButton(View buttonView, HubsArticle article, String screen) {
        FlipbookDownloader.ViewHolder downloadButtonViews = (FlipbookDownloader.ViewHolder)buttonView.getTag(R.id.tag_id_download_button_viewholder);
        if (downloadButtonViews == null) {
            Log.e(TAG, "FlipbookDownloader.ViewHolder is not found");
            return;
        }
        // When the index page stands in as home, its downloader is registered under "homePage", so
        // the lookup key is switched to match.
        if (screen.equalsIgnoreCase("indexPage") && AppDetails.indexPageAsHomePage) {
            screen = "homePage";
        }
        FlipbookDownloader currentDownloader = AppDetails.flipbookDownloaders.get(screen);
        if (currentDownloader == null) {
            Log.e(TAG, "FlipbookDownloader is lost, cannot download");
            return;
        }
        currentDownloader.updateViewHolder(article, downloadButtonViews);
    }

    /**
     * Collects the download, pause and delete images that are descendants of the button, found by
     * their "true" tags. Each must exist, or get(0) throws. The status text holder is found among
     * the button's siblings through the id stored on the button.
     */
    public static FlipbookDownloader.ViewHolder getDownloadButtonViews(View downloadButton) {
        FlipbookDownloader.ViewHolder viewHolder = new FlipbookDownloader.ViewHolder();

        ViewGroup wrappedButton = (ViewGroup) downloadButton;
        ArrayList<View> downloadImageList = Utils.getViewsByTag(wrappedButton, R.id.tag_id_is_download_image, "true");
        viewHolder.downloadButton = downloadImageList.get(0);

        ArrayList<View> pauseImageList = Utils.getViewsByTag(wrappedButton, R.id.tag_id_is_pause_image, "true");
        viewHolder.pauseButton = pauseImageList.get(0);

        ArrayList<View> deleteImageList = Utils.getViewsByTag(wrappedButton, R.id.tag_id_is_delete_image, "true");
        viewHolder.deleteButton = deleteImageList.get(0);

        Integer statusTextId = (Integer)downloadButton.getTag(R.id.tag_id_status_text_id);
        ViewGroup parentLayout = (ViewGroup)downloadButton.getParent();
        ViewGroup textHolder = (ViewGroup) parentLayout.findViewById(statusTextId);

        viewHolder.statusText = null;
        int textHolderChildrenLen = textHolder.getChildCount();
        // The last TextView child wins. If none exists, a detached TextView is used, so callers
        // can set status text without null checks.
        for (int i=0; i<textHolderChildrenLen; i++) {
            View statusTextCandidate = textHolder.getChildAt(i);
            if (statusTextCandidate instanceof TextView) {
                viewHolder.statusText = (TextView) statusTextCandidate;
            }
        }

        if (viewHolder.statusText == null) {
            viewHolder.statusText = new TextView(AppDetails.baseActivity);
        }

        return viewHolder;
    }

    /**
     * True when the template has an object under that page key. A missing key, a non-object value,
     * or a missing preview app or template all end in the catch and return false.
     */
    public static boolean doesTemplateHavePage(String page) {
        JSONObject pageDesc = null;
        try {
            PreviewApp previewApp = PreviewApp.getInstance();
            pageDesc = previewApp.hs_template.getJSONObject("template").getJSONObject(page);
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        if (pageDesc != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads the transitionIn and transitionOut objects of a page. A type other than "fade" or
     * "slideVertical" keeps the slide default. Example: {type:"fade", duration:500} gives a fade
     * of 500 ms with no delay. A parse error keeps whatever was set before it and the defaults for
     * the rest.
     */
    public static Pair<TransitionAnimation, TransitionAnimation> getTransitionFor(String page) {
        TransitionAnimation inAnimation = new TransitionAnimation();

        TransitionAnimation outAnimation = new TransitionAnimation();

        JSONObject pageDesc = null;
        try {
            PreviewApp previewApp = PreviewApp.getInstance();
            pageDesc = previewApp.hs_template.getJSONObject("template").getJSONObject(page);

            if (pageDesc.has("transitionIn")) {
                JSONObject transitionInJson = pageDesc.getJSONObject("transitionIn");

                String type = transitionInJson.getString("type");
                if (type.equalsIgnoreCase("fade")) {
                    inAnimation.type = TransitionAnimationType.FADE;
                }
                else if (type.equalsIgnoreCase("slideVertical")) {
                    inAnimation.type = TransitionAnimationType.SLIDE_VERTICAL;
                }

                if (transitionInJson.has("duration")) {
                    inAnimation.duration = transitionInJson.getInt("duration");
                }
                if (transitionInJson.has("delay")) {
                    inAnimation.delay = transitionInJson.getInt("delay");
                }
            }

            if (pageDesc.has("transitionOut")) {
                JSONObject transitionOutJson = pageDesc.getJSONObject("transitionOut");

                String type = transitionOutJson.getString("type");

                if (type.equalsIgnoreCase("fade")) {
                    outAnimation.type = TransitionAnimationType.FADE;
                }
                else if (type.equalsIgnoreCase("slideVertical")) {
                    outAnimation.type = TransitionAnimationType.SLIDE_VERTICAL;
                }

                if (transitionOutJson.has("duration")) {
                    outAnimation.duration = transitionOutJson.getInt("duration");
                }
                if (transitionOutJson.has("delay")) {
                    outAnimation.delay = transitionOutJson.getInt("delay");
                }
            }
        } catch (JSONException |NullPointerException e) {
            e.printStackTrace();
        }

        return new Pair<>(inAnimation, outAnimation);
    }

    /**
     * Maps the top back stack entry's name to a page name, and returns "" for any other entry.
     */
    public static String getCurrentlyDisplayedPage() {
        int len = AppDetails.baseActivity.getSupportFragmentManager().getBackStackEntryCount();
        FragmentManager.BackStackEntry backEntry = AppDetails.baseActivity.getSupportFragmentManager().getBackStackEntryAt(len - 1);
        String page = null;
        if (backEntry.getName() != null && backEntry.getName().equals("templated_catViewer")) {
            page = "indexPage";
        }
        else if (backEntry.getName() != null && backEntry.getName().equals("templated_home_page")) {
            page = "homePage";
        }
        else if (backEntry.getName() != null && backEntry.getName().equals("templated_home_page")) {
            page = "homePage";
        }
        else if (backEntry.getName() != null && backEntry.getName().equals("templated_articleViewer")) {
            page = "articlePage";
        }
        else {
            page = "";
            Log.w(TAG, "Cannot determine currently displayed page");
        }
        return page;
    }

    /**
     * Packs the view's on-screen x and y with its width and height into a Rect, in that order, for
     * the animator. A null view gives an all-zero Rect.
     */
    private static Rect getViewFrame(View actionView) {
        Rect frame;
        if (actionView != null) {
            int width = actionView.getWidth();
            int height = actionView.getHeight();
            int[] location = new int[2];
            actionView.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            frame = new Rect(x, y, width, height);
        }
        else {
            frame = new Rect(0,0,0,0);
        }
        return frame;
    }

    /**
     * Asks PreviewAppController to load the child app with this id and records a selection event
     * with Utils.trackSelectContent.
     */
    public static void openChild(final String id) {
        Log.d(TAG, "openChild:" + id);
        PreviewAppController.loadChildApp(id);

        Utils.trackSelectContent("child app", id, null);
    }

    /**
     * Switches the parent page to another mapping id. It does nothing when the controller is
     * missing or the id has no children. The current parent fragment is removed before the new one
     * is shown, with fragment animations disabled. They are turned back on 200 ms later through
     * the activity handler.
     */
    public static void openParent(final String mappingId) {
        Log.d(TAG, "openParent");
        ParentAppController parentAppController = AppDetails.parentAppController;
        if (parentAppController == null) {
            Log.w(TAG, "parent app controller is lost");
            return;
        }
        List<Child> children = parentAppController.allChildrenMap.get(mappingId);
        if (children == null) {
            Log.w(TAG, "children list is null, nothing to show");
            return;
        }
        if (children.size() <= 0) {
            Log.w(TAG, "children list is empty, nothing to show");
            return;
        }

        BaseFragment.disableFragmentAnimations = true;

        //remove the current parent app fragment, if any
        AppDetails.baseActivity.fragmentsController.removeTemplatedParentAppFragment();

        //load parent with new id
        ParentAppController.currentMappingId = mappingId;
        // currentMappingId is assigned before showParentApp because parseParentpageJson reads it
        // to pick the page style.
        ParentAppController.showParentApp();

        //post delayed the allowing of the animation back
        AppDetails.baseActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseFragment.disableFragmentAnimations = false;
            }
        }, 200);
    }

    /**
     * Runs the "onSectionSelected" animations at the clicked view's frame, then opens the
     * category. With no indexPage in the template, it selects the category's tab in the tabs view
     * instead. Without animations, or without a view, the completion runs at once.
     */
    public static void openCategory(final String categoryId, final String screen, View currentView) {
        Log.d(TAG, "openCategory");
        Runnable completionCallback = new Runnable() {
            @Override
            public void run() {
                TransitionAnimation defaultAnimation = new TransitionAnimation(TransitionAnimationType.DISABLED);
                Pair<TransitionAnimation, TransitionAnimation> animations = new Pair<>(defaultAnimation, defaultAnimation);
                // The defaults disable the transition. The template's indexPage transition is used
                // only when the index page is not acting as home.
                if (!AppDetails.indexPageAsHomePage){
                    //transition when home page is not index page
                    try {
                        animations = getTransitionFor("indexPage");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (doesTemplateHavePage("indexPage")) {
                    openCategory(categoryId, screen, animations.first, animations.second);
                }
                else {
                    if (AppDetails.templatedHomeScreenFragment != null && AppDetails.tabsViewRef != null) {
                        AppDetails.tabsViewRef.get().selectCategory(categoryId);
                    }
                    else {
                        Log.w(TAG, "Cannot open category, indexPage is missing from template");
                    }
                }
            }
        };

        if (AppDetails.isAnimationsEnabled && currentView != null) {
            Rect frame = getViewFrame(currentView);
            TemplatedAnimator.runAnimationsFor("onSectionSelected", screen, frame, null, completionCallback);
        }
        else {
            completionCallback.run();
        }
    }

    /**
     * Reports whether the page's fragment is on top of the back stack by matching its back stack
     * name. An unknown page, including null, returns false.
     */
    private static boolean isOpened(String page) {
        String tag = null;
        if (page != null) {
            if (page.equalsIgnoreCase("articlePage")) {
                tag = "templated_articleViewer";
            }
            else if (page.equalsIgnoreCase("indexPage")) {
                tag = "templated_catViewer";
            }
            else if (page.equalsIgnoreCase("homePage")) {
                tag = "templated_home_page";
            }
            else if (page.equalsIgnoreCase("parentPage")) {
                tag = "templated_parentAppFragment";
            }
        }

        if (tag == null) {
            Log.w(TAG, "Don't know how to look for a screen: " + ((page != null) ? page : "(null)"));
            return false;
        }

        FragmentManager fm = AppDetails.baseActivity.getSupportFragmentManager();
        int idx = fm.getBackStackEntryCount();
        if (idx >= 1) {
            FragmentManager.BackStackEntry  bse = fm.getBackStackEntryAt(idx - 1);
            String bsename = bse.getName();
            if(bsename != null && bsename.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the category current and loads the index page fragment. If it is already current and
     * on top, nothing is loaded. The side panel is closed in both cases.
     */
    private static void openCategory(final String categoryId, final String screen, TransitionAnimation in, TransitionAnimation out) {
        Log.d(TAG, "openCategory internal");

        HubsCategory category = getCategoryWith(categoryId);
        HubsCategory currentCategory = AppDetails.hubsController.getCurrentCategory();
        if (currentCategory!= null && currentCategory.equals(category) && isOpened("indexPage")) {
            Log.d(TAG, "The category is already opened");
        }
        else if (category != null) {
            if(in.type == TransitionAnimationType.DISABLED) {
                BaseFragment.disableFragmentAnimations = true;
            }
            // Stale video, article and category fragments are removed first, and the home fragment
            // too when the index page is home, so only one index page is in the stack.
            AppDetails.baseActivity.fragmentsController.removeVideoView();
            AppDetails.baseActivity.fragmentsController.removeTemplatedArticleReader();
            AppDetails.baseActivity.fragmentsController.removeTemplatedSingleCategoryViewer();
            if (AppDetails.indexPageAsHomePage) {
                AppDetails.baseActivity.fragmentsController.removeTemplatedHomeScreenFragment();
            }

            // Setting the category before loading the fragment matters: the index page builder and
            // its layout mapping read the current category.
            AppDetails.hubsController.setCurrentCategory(category);

            Pair<Integer, Integer> animres = TransitionAnimationResources.getAnimationResources(in, out);
            int inAni = animres.first;
            int outAni = animres.second;
            AppDetails.baseActivity.fragmentsController.loadTemplatedSingleCategoryViewer(inAni, outAni);

            if (in.type == TransitionAnimationType.DISABLED) {
                //post delayed the allowing of the animation back
                AppDetails.baseActivity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseFragment.disableFragmentAnimations = false;
                    }
                }, 200);
            }

            Utils.trackSelectContent("section", category.getCategoryId(), category.getTitle());
        }
        else {
            Log.w(TAG, "cannot find category to open with id: " + categoryId);
        }

        AppDetails.baseActivity.closeSidePanel();
    }

    public static void openArticle(final String categoryId, final String articleID, final String page, final String screen, View currentView) {
        Log.d(TAG, "openArticle");
        Runnable completionCallback = new Runnable() {
            @Override
            public void run() {
                Pair<TransitionAnimation, TransitionAnimation> animations = getTransitionFor("articlePage");
                openArticle(categoryId, articleID, page, screen, animations.first, animations.second);
            }
        };

        // The animation also receives the article's image URL, when the category and article are
        // found, so the selection animation can show it.
        if (AppDetails.isAnimationsEnabled && currentView != null) {
            HubsCategory category = getCategoryWith(categoryId);
            HubsArticle article = category == null ? null : category.getArticleWithId(articleID);
            String imageUrl = article != null ? article.imageURL : null;
            Rect frame = getViewFrame(currentView);
            TemplatedAnimator.runAnimationsFor("onArticleSelected", screen, frame, imageUrl, completionCallback);
        }
        else {
            completionCallback.run();
        }
    }

    /**
     * Returns the first category in currentCategories whose id equals the argument, compared
     * case-sensitively, or null.
     */
    private static HubsCategory getCategoryWith(String categoryId) {
        HubsCategory category = null;
        for (HubsCategory currentCat: AppDetails.hubsController.currentCategories) {
            if (currentCat.getCategoryId().equals(categoryId)) {
                category = currentCat;
                break;
            }
        }
        return category;
    }

    /**
     * Opens an article by its content type once the category and article are found. It needs a
     * network connection, a cached copy or flipbook content. Without these it shows a toast, and a
     * missing article shows a different toast. In each case where the article is found, the side
     * panel is closed.
     */
    public static void openArticle(final String categoryId, final String articleID, final String page, final String screen, TransitionAnimation in, TransitionAnimation out) {
        Log.d(TAG, "openArticle internal");

        HubsCategory category = getCategoryWith(categoryId);
        HubsArticle article = category == null ? null : category.getArticleWithId(articleID);

        if (category != null && article != null) {
            // The cache key joins the category and article ids, e.g. "news_42".
            Boolean isCached = HubsSingleCategoryViewFragment.isCached(article.categoryId + "_" + article.article_id);

            if (Utils.isNetworkAvailable(AppDetails.baseActivity.getApplicationContext()) || isCached
                    || article.contentType.equalsIgnoreCase("flipbook")) {
                // Feed-like content (email, articles, google-alerts) opens in the templated
                // article reader after the category and article are made current. Video is loaded
                // into a single reused video fragment. Flipbooks open their own activity, and
                // anything else opens its optionUrl in a custom tab.
                if (article.contentType.equalsIgnoreCase("email") ||
                        article.contentType.equalsIgnoreCase("articles") ||
                        article.contentType.equalsIgnoreCase("google-alerts")
                        ) {
                    AppDetails.hubsController.setCurrentCategory(category);
                    AppDetails.hubsController.setCurrentArticle(article);

                    if(in.type == TransitionAnimationType.DISABLED) {
                        BaseFragment.disableFragmentAnimations = true;
                    }
                    AppDetails.baseActivity.fragmentsController.removeTemplatedArticleReader();

                    Pair<Integer, Integer> res = TransitionAnimationResources.getAnimationResources(in, out);
                    int inAni = res.first;
                    int outAni = res.second;

                    AppDetails.baseActivity.fragmentsController.loadTemplatedArticleReader(inAni, outAni);

                    if (in.type == TransitionAnimationType.DISABLED) {
                        //post delayed the allowing of the animation back
                        AppDetails.baseActivity.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BaseFragment.disableFragmentAnimations = false;
                            }
                        }, 200);
                    }
                } else if (article.contentType.equalsIgnoreCase("youtube") ||
                        article.contentType.equalsIgnoreCase("vimeo")) {
                    if (AppDetails.hubsVideoFragment == null) {
                        AppDetails.hubsVideoFragment = new HubsVideoFragment();
                    }
                    AppDetails.baseActivity.fragmentsController.addVideoView(AppDetails.hubsVideoFragment);
                    AppDetails.hubsVideoFragment.loadVideo(article, category);
                } else if (article.contentType.equalsIgnoreCase("flipbook")) {
                    // The page string is parsed to a number, and only a value of 0 or more is
                    // sent. "3" opens page 3, while a non-numeric or absent page leaves pageNum at
                    // -1 and adds no extra.
                    int pageNum = -1;
                    if (page != null) {
                        try {
                            pageNum = Integer.parseInt(page);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "Flipbook page to open: " + pageNum);
                    Intent openIntent = new Intent(AppDetails.appContext, FlipbookActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The flipbook extra is the content folder: ".../book/index.html" becomes
                    // ".../book/".
                    String filepath = article.optionUrl.replace("index.html", "");
                    openIntent.putExtra("flipbook", filepath);
                    if (pageNum >= 0) {
                        openIntent.putExtra("page", pageNum);
                    }
                    AppDetails.appContext.startActivity(openIntent);
                } else {
                    Utils.openInChromeCustomTab(article.optionUrl, false);
                }
                Utils.trackSelectContent(article.contentType.equalsIgnoreCase("flipbook") ? "flipbook" : "article",
                        article.article_id,
                        article.getTitle());
            } else {
                String msg = "We need internet to load this article!";
                Utils.writeToast(msg);
                if (!isCached) {
                    Log.d(TAG, "Article was not cached");
                }
            }

            AppDetails.baseActivity.closeSidePanel();
        }
        else {
            String msg = "Cannot open the article!";
            Utils.writeToast(msg);
        }
    }

    /**
     * Article opener without transitions. It finds the category by case-insensitive id and opens
     * email, articles, youtube, vimeo and google-alerts content in a new
     * HubsArticleReaderFragment. Flipbooks open without a page number, and any other type opens in
     * a custom tab.
     */
    private static void openArticleOld(String categoryId, String articleID) {
        Log.d(TAG, "openArticle: "+ articleID + " from category: " + categoryId);

        HubsController hubsController = AppDetails.hubsController;
        HubsArticle article = null;

        for (HubsCategory category: hubsController.currentCategories){
            if (category.getCategoryId().equalsIgnoreCase(categoryId)){
                article = category.getArticleWithId(articleID);
                break;
            }
        }

        if (article == null){
            Log.d(TAG, "Article not found: "+ articleID + " from category: " + categoryId);
            return;
        }

        Boolean isCached = HubsSingleCategoryViewFragment.isCached(article.categoryId + "_" + article.article_id);

        if (Utils.isNetworkAvailable(AppDetails.baseActivity.getApplicationContext()) || isCached
                || article.contentType.equalsIgnoreCase("flipbook")) {
            HubsCategory category2 = hubsController.getCategoryWithId(article.categoryId);
            if (article.contentType.equalsIgnoreCase("email") ||
                    article.contentType.equalsIgnoreCase("articles") ||
                    article.contentType.equalsIgnoreCase("youtube") ||
                    article.contentType.equalsIgnoreCase("vimeo") ||
                    article.contentType.equalsIgnoreCase("google-alerts")
                    ) {
                HubsArticleReaderFragment hubsArticleReaderFragment = new HubsArticleReaderFragment();
                AppDetails.baseActivity.fragmentsController.addArticleViewer(hubsArticleReaderFragment);
                hubsArticleReaderFragment.loadArticle(article, category2, true, false);
            } else if (article.contentType.equalsIgnoreCase("flipbook")) {
                Intent openIntent = new Intent(AppDetails.appContext, FlipbookActivity.class);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String filepath = article.optionUrl.replace("index.html", "");
                openIntent.putExtra("flipbook", filepath);
                AppDetails.appContext.startActivity(openIntent);
            } else {
                Utils.openInChromeCustomTab(article.optionUrl);
            }
        } else {
            String msg = "We need internet to load this article!";
            Utils.writeToast(msg);
            if (!isCached){
                Log.d(TAG, "Article was not cached");
            }
        }
    }

    private static void goBack(final String screen) {
        Log.d(TAG, "goBack");
        //on the parent page go back to the parent of the current mapping, if there is one
        if ("parentPage".equals(screen)) {
            // The parent of the current mapping is found by scanning every menu's children for an
            // entry with the current mapping id. A match without a parent id stops the search in
            // that menu only, and the scan goes on in the other menus.
            String mappingId = ParentAppController.currentMappingId;
            if (mappingId != null && AppDetails.parentAppController != null) {
                Map<String, List<Child>> childrenMap = AppDetails.parentAppController.allChildrenMap;
                if (childrenMap != null) {
                    Set<String> menuKeys = childrenMap.keySet();
                    Iterator<String> iterator = menuKeys.iterator();
                    while (iterator.hasNext()) {
                        String menuId = iterator.next();
                        List<Child> currentChildren = childrenMap.get(menuId);
                        if (currentChildren != null) {
                            for (Child currentChild : currentChildren) {
                                if (mappingId.equals(currentChild.mappingId)) {
                                    String parentId = currentChild.parentMappingId;
                                    if (parentId != null && parentId.length() > 0) {
                                        openParent(parentId);
                                        return;
                                    }
                                    else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The disappear animations run first; the back press happens in their completion.
        closeScreen(screen, new Runnable() {
            @Override
            public void run() {
                AppDetails.baseActivity.onBackPressed();
            }
        });
    }

    /**
     * Removes the article, category, video and home fragments once the disappear animations
     * finish. The side panel is closed and the parent's side panel restored right away, without
     * waiting for that completion.
     */
    private static void goBackToParent(String screen) {
        Log.d(TAG, "goBackToParent");
        closeScreen(screen, new Runnable() {
            @Override
            public void run() {
                AppDetails.baseActivity.fragmentsController.removeVideoView();
                AppDetails.baseActivity.fragmentsController.removeTemplatedArticleReader();
                AppDetails.baseActivity.fragmentsController.removeTemplatedSingleCategoryViewer();
                AppDetails.baseActivity.fragmentsController.removeTemplatedHomeScreenFragment();
            }
        });
        AppDetails.baseActivity.closeSidePanel();
        AppDetails.baseActivity.restoreTemplatedParentSidePanel();
    }

    private static void goHome(final String screen) {
        Log.d(TAG, "goHome");
        // Nothing is reloaded when the call comes from the home page or home is already on top.
        // Otherwise the page fragments are cleared and a new home fragment is loaded after the
        // disappear animations. The side panel is closed either way.
        if (!screen.equals("homePage") && !isOpened("homePage")) {

            closeScreen(screen, new Runnable() {
                @Override
                public void run() {
                    AppDetails.baseActivity.fragmentsController.removeVideoView();
                    AppDetails.baseActivity.fragmentsController.removeTemplatedArticleReader();
                    AppDetails.baseActivity.fragmentsController.removeTemplatedSingleCategoryViewer();
                    AppDetails.baseActivity.fragmentsController.removeTemplatedHomeScreenFragment();
                    AppDetails.baseActivity.fragmentsController.loadTemplatedHomeScreenFragment(true);
                }
            });
        }
        else {
            Log.d(TAG, "Already at home");
        }

        AppDetails.baseActivity.closeSidePanel();
    }

    private static void openUrl(String url, String screen) {
        Log.d(TAG, "openUrl: " + url);
        Utils.openInChromeCustomTab(url);
    }

    private static void openSidePanel(String screen) {
        Log.d(TAG, "openSidePanel");
        AppDetails.baseActivity.toggleSidePanel(null);
    }

    private static void openSettings(String screen) {
        Log.d(TAG, "openSettings");
        AppDetails.baseActivity.openSettingsPanel(null);
    }

    /**
     * Opens the system share chooser with the article title as subject and a link as text. The
     * link is the article's optionUrl when set, otherwise one built from the share endpoint, e.g.
     * <endpoint><hubId>/section/news/article/42. It logs and returns when the category or article
     * cannot be found.
     */
    public static void share(String categoryId, String articleID, String screen) {
        Log.d(TAG, "share: "+ articleID + " from category: " + categoryId);

        HubsCategory category = AppDetails.hubsController.getCategoryWithId(categoryId);
        if (category == null) {
            Log.e(TAG, "Cannot find category with id " + categoryId);
            return;
        }
        HubsArticle article = category.getArticleWithId(articleID);
        if (article == null) {
            Log.e(TAG, "Cannot find article with id " + articleID);
            return;
        }
        String url = (article.optionUrl!= null) ? article.optionUrl :  AppDetails.shareEndpoint() + AppDetails.hubId + "/section/" + categoryId + "/article/" + articleID;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, url);
            Intent chooser = Intent.createChooser(intent, "Share article with");
            AppDetails.baseActivity.startActivityForResult(chooser, 1);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a flipbook download through the downloader registered for the screen. The index page
     * acting as home uses the "homePage" key. It logs and returns when the downloader, category,
     * article or URL is missing.
     */
    public static void download(String categoryId, String articleID, FlipbookDownloader.ViewHolder downloadButton, String screen) {
        Log.d(TAG, "download: "+ articleID + " from category: " + categoryId);

        if (screen.equalsIgnoreCase("indexPage") && AppDetails.indexPageAsHomePage) {
            screen = "homePage";
        }
        FlipbookDownloader currentDownloader = AppDetails.flipbookDownloaders.get(screen);
        if (currentDownloader == null) {
            Log.e(TAG, "FlipbookDownloader is lost, cannot download");
            return;
        }

        HubsCategory category = AppDetails.hubsController.getCategoryWithId(categoryId);
        if (category == null) {
            Log.e(TAG, "Cannot find category with id " + categoryId);
            return;
        }
        HubsArticle article = category.getArticleWithId(articleID);
        if (article == null) {
            Log.e(TAG, "Cannot find article with id " + articleID);
            return;
        }
        String url = article.optionUrl;
        if (url == null) {
            Log.e(TAG, "No download url for article with id " + articleID);
            return;
        }

        // The article URL is turned into the actual download address by the downloader before the
        // download starts with the button views.
        String downloadUrl = currentDownloader.downloadUrlFrom(url);
        currentDownloader.download(downloadUrl, downloadButton);
        Log.d(TAG, "download " + downloadUrl + " using flipbookDownloader");
    }

    /**
     * Finds the category for a view. A HubsCategory stored in the view's plain tag is used
     * directly. Otherwise the nearest ancestor's category id tag is resolved and the result stored
     * in the plain tag for later calls. If nothing is found, the current category is returned,
     * which may be null.
     */
    public static HubsCategory getCategory(View categoryView) {
        HubsCategory category = null;
        Object categoryFromTag = categoryView.getTag();
        if (categoryFromTag == null || !(categoryFromTag instanceof HubsCategory)) {
            View currentView = categoryView;
            String categoryId;
            while (true) {
                if (currentView.getTag(R.id.tag_id_category_id) == null) {
                    ViewParent parent = currentView.getParent();
                    if (parent == null || !(parent instanceof View)) {
                        categoryId = null;
                        Log.e(TAG, "category tag is not found");
                        break;
                    } else {
                        currentView = (View) parent;
                    }
                }
                else {
                    categoryId = (String) currentView.getTag(R.id.tag_id_category_id);
                    break;
                }
            }
            if (categoryId != null) {
                category = null;
                if (AppDetails.hubsController != null) {
                    category = AppDetails.hubsController.getCategoryWithId(categoryId);
                }
                if (category != null) {
                    categoryView.setTag(category);
                }
            }
        }
        else {
            category = (HubsCategory) categoryFromTag;
        }
        if (category == null && AppDetails.hubsController != null) {
            category = AppDetails.hubsController.getCurrentCategory();
        }
        return category;
    }

    /**
     * Returns the absolute path of the cached font file, using the same "<pin>_<name>.ttf" naming
     * as parseResourcesJson.
     */
    public static String getFontPath(String name) {
        String fileName = AppDetails.pin + "_" + name+".ttf";
        File fontFile = AppDetails.appContext.getFileStreamPath(fileName);
        return fontFile.getAbsolutePath();
    }

    /**
     * Looks the font up by resource name. When it is absent, "bold" gives the default bold face;
     * "regular", an unknown name, an empty name or null give the default face.
     */
    public static Typeface getFont(String font, Map<String, Typeface> fonts) {
        Typeface typeface = null;
        if (font!= null && font.length() > 0) {
            typeface = fonts.get(font);
        }
        if (typeface != null) {
            return typeface;
        }
        else if (font!= null && font.equalsIgnoreCase("regular")) {
            return Typeface.DEFAULT;
        }
        else if (font!= null && font.equalsIgnoreCase("bold")) {
            return Typeface.DEFAULT_BOLD;
        }
        else {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Shows the category icon URL. With no icon, or an icon that is inline SVG markup, it shows
     * the category's capital letter as a TextDrawable placeholder on a new hierarchy, and clears
     * the image URI so the placeholder stays visible.
     */
    public static void setCategoryImage(SimpleDraweeView icon, HubsCategory category) {
        if (icon == null) {
            Log.w(TAG, "Category imageView is not found");
            return;
        }
        if (category == null) {
            Log.w(TAG, "Category is not found");
            return;
        }

        String imageUrl = category.icon;
        if (imageUrl == null || imageUrl.length() <= 0 || imageUrl.trim().startsWith("<svg")) {
            String catLetter = category.getCapitalLetter();
            catLetter = catLetter.toUpperCase(Locale.getDefault());
            TextDrawable textDrawable = new TextDrawable(AppDetails.baseActivity.getResources(), catLetter);

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(AppDetails.baseActivity.getResources()).build();
            hierarchy.setPlaceholderImage(textDrawable, ScalingUtils.ScaleType.FIT_CENTER);
            icon.setHierarchy(hierarchy);
            icon.setImageURI((String)null);
        }
        else {
            icon.setImageURI(imageUrl);
        }
    }

    /**
     * Registers a view under its template id for a screen, creating the screen's map on first use.
     * Only a weak reference is kept, so the registry does not keep views alive;
     * performOnScrollActions uses it to find targets again, and parseSidepanelJson clears the side
     * panel's entry.
     */
    public static void rememberView(String screen, String viewId, View view) {
        Map<String, WeakReference<View>> map = AppDetails.allTemplatedViews.get(screen);
        if (map == null) {
            map = new HashMap<>();
            AppDetails.allTemplatedViews.put(screen, map);
        }
        map.put(viewId, new WeakReference<View>(view));
    }
}
