/*
 * Turns layout JSON into a view tree, recursively. The constructor picks one variation of the
 * layout, creates a RelativeLayout or LinearLayout, and hands each child component to
 * parseComponent. parseComponent dispatches on the child's type to the matching TemplatedView
 * builder, or back into this constructor for nested layouts, passing the new container as parent
 * while it is still detached. The container is then styled and either added to parent or, as a
 * root, given standalone layout params. Each linear or relative layout reserves Android ids for
 * all its children's JSON ids before building any of them. With visible false the JSON is still
 * walked, but no views are made and view ends null.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* This class is responsible for making all layouts.
*/
public class TemplatedViewLayout {

    private static final String TAG = TemplatedViewLayout.class.getSimpleName();
    /**
     * Container built by the constructor, or null when visible was false.
     */
    public View view;
    /**
     * TYPE_WRAPPER marks a layout whose JSON is itself a single component, wrapped in a
     * LinearLayout; TYPE_LINEAR and TYPE_RELATIVE hold a components array.
     */
    private static final int TYPE_WRAPPER = 0;
    private static final int TYPE_LINEAR = 1;
    private static final int TYPE_RELATIVE = 2;

    /**
     * Parses the given component JSON object recursively.
     */
    private void parseComponent(JSONObject componentJson, ViewGroup parent,
                                Map<String, Integer> idMap, Map<String, JSONObject> stylesMap,
                                Map<String, List<JSONObject>> componentMap, Map<String, ImageResource> assetsMap,
                                Map<String, Typeface> customFontsMap, Context context,
                                String screenId, boolean visible, boolean first) throws JSONException {

        // A missing type leads to the old layout-key fallback or, failing that, to an exception.
        String componentType = componentJson.has("type") ? componentJson.getString("type") : null;
        // A missing or JSON null flag counts as false; a value that can't be read as a boolean
        // throws JSONException.
        boolean childOnly = componentJson.has("childOnly") && !componentJson.isNull("childOnly") ? componentJson.getBoolean("childOnly") : false;
        boolean standardOnly = componentJson.has("standardOnly") && !componentJson.isNull("standardOnly") ? componentJson.getBoolean("standardOnly") : false;

        // Filtered components are skipped with only a log line: childOnly ones outside a child
        // app, and standardOnly ones inside it. No view is made and nothing throws.
        if (childOnly && !AppDetails.isChildApp()) {
            Log.d(TAG, "skipping childOnly component");
        } else if (standardOnly && AppDetails.isChildApp()) {
          Log.d(TAG, "skipping standardOnly component");
        } else if (componentType != null) {

            // Types match ignoring case. Each builder gets parent and the shared maps, and the
            // constructed object is not kept.
            if (componentType.equalsIgnoreCase("list")) {
                // List
                Log.d(TAG, "PARSING LIST");
                new TemplatedViewList(componentJson, parent,
                                            idMap, stylesMap, componentMap,
                                            assetsMap, customFontsMap, context,
                                            screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("tabView")) {
                // Tab
                Log.d(TAG, "PARSING TABS");
                new TemplatedViewTabs(componentJson, parent,
                                            idMap, stylesMap, componentMap,
                                            assetsMap, customFontsMap, context,
                                            screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("grid")) {
                // Grid
                Log.d(TAG, "PARSING GRID");
                new TemplatedViewGrid(componentJson, parent,
                                            idMap, stylesMap, componentMap,
                                            assetsMap, customFontsMap, context,
                                            screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("downloadButton")) {
                // Download button
                Log.d(TAG, "PARSING DOWNLOAD BUTTON");
                new TemplatedViewDownloadButton(componentJson, parent,
                                                idMap, stylesMap, componentMap,
                                                assetsMap, customFontsMap, context,
                                                screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("button")) {
                // Simple button
                Log.d(TAG, "PARSING BUTTON");
                new TemplatedViewButton(componentJson, parent,
                                            idMap, stylesMap, componentMap,
                                            assetsMap, customFontsMap, context,
                                            screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("image")) {
                // Image
                Log.d(TAG, "PARSING IMAGE");
                new TemplatedViewImage(componentJson, parent,
                                           idMap, stylesMap, componentMap,
                                           assetsMap, customFontsMap, context,
                                           screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("label") || componentType.equalsIgnoreCase("text")) {
                // Text/Label
                Log.d(TAG, "PARSING LABEL");
                new TemplatedViewLabel(componentJson, parent,
                                           idMap, stylesMap, componentMap,
                                           assetsMap, customFontsMap, context,
                                           screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("ellipse") || componentType.equalsIgnoreCase("circle") ||
                       componentType.equalsIgnoreCase("rectangle") || componentType.equalsIgnoreCase("square")) {
                // Circle, ellipse, rectangle or square
                Log.d(TAG, "PARSING SHAPE");
                new TemplatedViewShape(componentJson, parent,
                                           idMap, stylesMap, componentMap,
                                           assetsMap, customFontsMap, context,
                                           screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("html")) {
                // Html
                Log.d(TAG, "PARSING HTML");
                new TemplatedViewHtml(componentJson, parent, idMap, stylesMap, componentMap,
                                          assetsMap, customFontsMap, context, screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else if (componentType.equalsIgnoreCase("relative") || componentType.equalsIgnoreCase("linear")) {
                // Nested layout
                Log.d(TAG, "PARSING NESTED LAYOUT");
                // Passing TYPE_WRAPPER fills the index parameter with 0, so a nested layout always
                // uses its first variation. Its own type then decides whether it becomes linear,
                // relative or a wrapper.
                new TemplatedViewLayout(TYPE_WRAPPER, componentJson, parent,
                                            idMap, stylesMap, componentMap,
                                            assetsMap, customFontsMap, context,
                                            screenId, visible, first);
                Log.d(TAG, "PARSING COMPLETE");

            } else {
                // An unknown type is logged and skipped rather than thrown, so the rest of the
                // layout still builds.
                Log.w(TAG, "Unknown component type: " + componentType);
            }
        } else if (componentJson.has("layout")) {
            // Fallback for old syntax (layout)
            Log.w(TAG, "old syntax fallback 3");

            // Nested layout
            Log.d(TAG, "PARSING NESTED LAYOUT");
            // Old syntax: a component with no type but a layout key builds that inner value, which
            // is passed on as an Object.
            new TemplatedViewLayout(TYPE_WRAPPER, componentJson.get("layout"), parent,
                                        idMap, stylesMap, componentMap,
                                        assetsMap, customFontsMap, context,
                                        screenId, visible, first);
            Log.d(TAG, "PARSING COMPLETE");
        } else {
            // parseComponent and this class's constructors do not catch this, so one untyped
            // component aborts the layouts that enclose it.
            throw new JSONException("Component has no type");
        }
    }

    /**
     * Creates the component tree, using the given parameters.
     */
    public TemplatedViewLayout(int index, Object layout, ViewGroup parent,
                               Map<String, Integer> idMap, Map<String, JSONObject> stylesMap,
                               Map<String, List<JSONObject>> componentMap, Map<String, ImageResource> assetsMap,
                               Map<String, Typeface> customFontsMap, Context context,
                               String screenId, boolean visible, boolean first) throws JSONException {

        // Fallback for old syntax (layout)
        if (layout instanceof JSONObject) {

            // Old syntax: an object without type but with a layout key is replaced by that inner
            // value. An object with neither is passed on unchanged.
            JSONObject layoutJson = (JSONObject) layout;
            if (!layoutJson.has("type")) {
                Log.w(TAG, "old syntax fallback 2");

                if (layoutJson.has("layout")) {
                    // Nested layout
                    layout = layoutJson.get("layout");
                }
            }
        }

        // The layout is resolved into its list of variations with stylesMap and componentMap; an
        // empty list means there is nothing to build.
        List<JSONObject> layoutVariationsJson = TemplatedView.getLayoutVariationsJson(layout, stylesMap, componentMap);
        if (layoutVariationsJson.size() < 1) {
            throw new JSONException("Cannot find layout");
        }

        // Get JSON of one layout object
        JSONObject layoutJsonToUse = layoutVariationsJson.get(index % layoutVariationsJson.size());
        // Logs the character length of the serialized variation.
        Log.d(TAG, "PARSING LAYOUT OF SIZE: " + layoutJsonToUse.toString().length());

        // Create layout
        View view = null;
        // getString throws when type is missing, so the null checks below never see null.
        String type = layoutJsonToUse.getString("type");
        int layoutType;

        // Determine layout type
        if (type != null && type.equalsIgnoreCase("relative")) {
            layoutType = TYPE_RELATIVE;
            if (visible) {
                view = new RelativeLayout(context);
            }
        } else if (type != null && type.equalsIgnoreCase("linear")) {
            layoutType = TYPE_LINEAR;

            if (visible) {
                view = new LinearLayout(context);
            }
        } else {
            // Any other type, for example label, becomes a wrapper: a LinearLayout holding that
            // single component.
            layoutType = TYPE_WRAPPER;

            if (visible) {
                view = new LinearLayout(context);
            }
        }

        // Set ID and remember
        if (layout instanceof JSONObject) {

            JSONObject layoutJson = (JSONObject) layout;
            // Skipped when idMap is null, or when invisible, since view is then null.
            if (layoutJson.has("id") && idMap != null && view != null) {
                String id = layoutJson.getString("id");
                // Reuses an id reserved by the parent layout's first pass, so siblings positioned
                // against this layout match it.
                Integer androidViewId = idMap.get(id);
                if (androidViewId == null) {
                    androidViewId = Utils.generateViewId();
                    idMap.put(id, androidViewId);
                }
                TemplatedView.rememberView(screenId, id, view);
                view.setId(androidViewId);
            }
        }

        // Extract the style JSON & set style
        JSONObject styleObjectMap = TemplatedView.getObjectMappingString("style", layoutJsonToUse, stylesMap);
        TemplatedStyle templatedStyle = new TemplatedStyle(styleObjectMap, context);

        // When visible, only a LinearLayout is turned vertical; any other direction keeps
        // LinearLayout's horizontal default. direction must be non-null here.
        if (visible && view instanceof LinearLayout && templatedStyle.direction.equalsIgnoreCase("vertical")) {
            ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        }

        // Get and parse components
        Map<String, Integer> reusableViewsMap = new HashMap<String, Integer>();

        if (layoutType == TYPE_WRAPPER) {
            // A wrapper parses its own variation as the one component, so that JSON's type picks
            // the builder.
            parseComponent(layoutJsonToUse, (ViewGroup) view, reusableViewsMap,
                           stylesMap, componentMap, assetsMap, customFontsMap,
                           context, screenId, visible, first);

        } else {
            // Linear and relative layouts must have a components array; a missing one throws.
            JSONArray components = layoutJsonToUse.getJSONArray("components");
            Log.d(TAG, "PARSING LAYOUT, COMPONENTS SIZE: " + components.length());

            // The first pass reserves an Android id for every child with a JSON id, so in a
            // RelativeLayout a child can be placed against a sibling listed after it. With
            // duplicate JSON ids the map keeps only the id generated last.
            for (int i = 0; i < components.length(); i++) {
                JSONObject child = components.getJSONObject(i);
                if (child.has("id")) {
                    Integer androidViewIdTemp = Utils.generateViewId();
                    reusableViewsMap.put(child.getString("id"), androidViewIdTemp);
                }
            }

            // The second pass builds the children in JSON order, each receiving this container as
            // its parent.
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                parseComponent(component, (ViewGroup) view, reusableViewsMap,
                               stylesMap, componentMap, assetsMap, customFontsMap,
                               context, screenId, visible, first);
            }
        }

        // view is non-null here, since it was created whenever visible is true.
        if (visible) {
            view.setClickable(false);

            // Set action
            if (layoutJsonToUse.has("action")) {
                // An empty action string adds no action.
                String action = layoutJsonToUse.getString("action");
                if (action != null && action.length() > 0) {
                    TemplatedView.addAction(view, layoutJsonToUse.getString("action"), screenId);
                }
            }

            // A root layout has no parent to join, so it gets plain layout params with the style's
            // size and no relative rules.
            if (parent == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(templatedStyle.width, templatedStyle.height));

            } else {
                // Added before sizing because addView creates the parent's layout params;
                // getLayoutParams is null until then.
                parent.addView(view);
                view.getLayoutParams().height = templatedStyle.height;
                view.getLayoutParams().width = templatedStyle.width;

                // Relative rules use the incoming idMap, which holds the parent's reserved ids,
                // not this layout's own map.
                if (parent instanceof RelativeLayout) {
                    TemplatedView.addRelativeLayoutParams(view, idMap,
                                                          templatedStyle.leftOf, templatedStyle.rightOf,
                                                          templatedStyle.above, templatedStyle.below,
                                                          templatedStyle.left, templatedStyle.right,
                                                          templatedStyle.top, templatedStyle.bottom,
                                                          templatedStyle.align, templatedStyle.verticalAlign);
                }
            }

            view.setPadding(templatedStyle.paddingLeft, templatedStyle.paddingTop,
                            templatedStyle.paddingRight, templatedStyle.paddingBottom);
            TemplatedView.addBackground(view, templatedStyle.borderWidth, templatedStyle.borderColor,
                                        templatedStyle.backgroundColor, templatedStyle.cornerRadius,
                                        templatedStyle.backgroundGradient);
            TemplatedView.setOpacity(view, templatedStyle.opacity);

            // These tags mark the background and border for a later $color override, each under
            // its own key.
            if (templatedStyle.findBackgroundColor) {
                view.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (templatedStyle.findBorderColor) {
                view.setTag(R.id.tag_id_color_for_border, "$color");
            }
            if (AppDetails.isAnimationsEnabled && layoutJsonToUse.has("animations")) {

                // Root layouts skip animations; the log points to transitions instead.
                if (parent == null) {
                    Log.w(TAG, "Skipping animations for root layout, transitions have to be used instead");
                } else {

                    // Parse animations for the component
                    JSONArray animationsJson = layoutJsonToUse.getJSONArray("animations");
                    List<TemplatedAnimation> parsedAnimators = TemplatedView.parseAnimations(
                        animationsJson, view, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screenId), first
                    );
                    TemplatedAnimator.applyFirstKeyFrameImmediately(parsedAnimators);
                }
            }
        }
        // Null when visible was false.
        this.view = view;
    }
}
