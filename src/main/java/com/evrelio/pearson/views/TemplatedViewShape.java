/*
 * Builds a shape component as a LinearLayout whose background is drawn by
 * TemplatedView.addBackground, then adds it to parent and keeps it in view. The component type
 * picks the shape kind passed to addBackground. Circle and square take their size from the style's
 * radius or edge length when these are positive. The fill falls back to the style's color when the
 * background color is fully transparent, and the color-override tag follows whichever fill was
 * used. With visible false no view is made and view stays null.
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for making native shapes.
 */
public class TemplatedViewShape {

    /**
     * Log tag for the nonpositive size warnings below.
     */
    private static String TAG = TemplatedViewShape.class.getSimpleName();
    /**
     * The shape's view, or null when visible was false.
     */
    public View view;

    /**
     * Creates a native shape, according to the given style.
     */
    public TemplatedViewShape(JSONObject componentJson, ViewGroup parent,
                              Map<String, Integer> idMap, Map<String, JSONObject> stylesMap,
                              Map<String, List<JSONObject>> componentMap, Map<String, ImageResource> assetsMap,
                              Map<String, Typeface> customFontsMap, Context context,
                              String screenId, boolean visible, boolean first) throws JSONException {

        // Extract style
        JSONObject styleObjectMap = TemplatedView.getObjectMappingString("style", componentJson, stylesMap);
        TemplatedStyle templatedStyle = new TemplatedStyle(styleObjectMap, context);

        LinearLayout view = null;
        String action = componentJson.has("action") ? componentJson.getString("action") : null;

        if (visible) {
            view = new LinearLayout(context);

            // Set ID and remember view
            if (componentJson.has("id")) {
                String id = componentJson.getString("id");
                // Reuses an id reserved by the enclosing layout, or generates and stores one, so
                // siblings placed relative to this shape resolve the same id.
                Integer androidViewId = idMap.get(id);
                if (androidViewId == null) {
                    androidViewId = Utils.generateViewId();
                    idMap.put(id, androidViewId);
                }
                TemplatedView.rememberView(screenId, id, view);
                view.setId(androidViewId);
            }

            if (action != null && action.length() > 0) {
                TemplatedView.addAction(view, action, screenId);
            }

            // radius and edgeLength are set only in the circle and square branches; width and
            // height start from the style.
            int edgeLength, radius, width, height, shapeType;
            width = templatedStyle.width;
            height = templatedStyle.height;
            // getString throws if type is missing, though parseComponent only sends typed
            // components here.
            String type = componentJson.getString("type");

            // Shape kinds passed on to TemplatedView.addBackground: 2 for ovals, 1 for rectangles, 0 otherwise
            if (type.equalsIgnoreCase("ellipse")) {
                shapeType = 2;
            } else if (type.equalsIgnoreCase("circle")) {
                shapeType = 2;
                radius = templatedStyle.radius;
                // A radius of 30 gives a 60 by 60 view. A radius of 0 or less keeps the style's
                // width and height, so unequal values draw an ellipse.
                if (radius > 0) {
                    width = 2 * radius;
                    height = 2 * radius;
                } else {
                    Log.w(TAG, "Radius is nonpositive, drawing ellipse");
                }
            } else if (type.equalsIgnoreCase("rectangle")) {
                shapeType = 1;
            } else if (type.equalsIgnoreCase("square")) {
                edgeLength = templatedStyle.edgeLength;
                // An edge length of 40 gives a 40 by 40 view; 0 or less keeps the style's width
                // and height, giving a rectangle.
                if (edgeLength > 0) {
                    width = edgeLength;
                    height = edgeLength;
                } else {
                    Log.w(TAG, "Edge length is nonpositive, drawing rectangle");
                }
                shapeType = 1;
            } else {
                shapeType = 0;
            }

            // parent must be non-null. Adding the view first creates the layout params that are
            // sized below.
            parent.addView(view);
            view.getLayoutParams().height = height;
            view.getLayoutParams().width = width;
            view.setPadding(templatedStyle.paddingLeft, templatedStyle.paddingTop,
                            templatedStyle.paddingRight, templatedStyle.paddingBottom);

            // The alpha byte decides the fill. A backgroundColor of 0x00FFFFFF has alpha 0, so the
            // style's color fills the shape, while 0x80FFFFFF is used as given.
            if ((templatedStyle.backgroundColor & 0xff000000) == 0) {
                // Background color is fully transparent, use the color as background color
                TemplatedView.addBackground(view, templatedStyle.borderWidth,  templatedStyle.borderColor,
                                            templatedStyle.color, templatedStyle.cornerRadius,
                                            templatedStyle.backgroundGradient, shapeType);

            } else {
                // Use given background color
                TemplatedView.addBackground(view, templatedStyle.borderWidth, templatedStyle.borderColor,
                                            templatedStyle.backgroundColor, templatedStyle.cornerRadius,
                                            templatedStyle.backgroundGradient, shapeType);
            }
            // The background color flag marks the fill for later override; the color flag does so
            // only when the fill came from the color above.
            if (templatedStyle.findBackgroundColor
                    || (templatedStyle.findColor && (templatedStyle.backgroundColor & 0xff000000) == 0)) {
                view.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (templatedStyle.findBorderColor) {
                view.setTag(R.id.tag_id_color_for_border, "$color");
            }
            TemplatedView.setOpacity(view, templatedStyle.opacity);
            // Relative rules apply only inside a RelativeLayout, with idMap passed along for the
            // named neighbours.
            if (parent instanceof RelativeLayout) {
                TemplatedView.addRelativeLayoutParams(view, idMap, templatedStyle.leftOf,
                                                      templatedStyle.rightOf, templatedStyle.above, templatedStyle.below,
                                                      templatedStyle.left, templatedStyle.right, templatedStyle.top,
                                                      templatedStyle.bottom, templatedStyle.align, templatedStyle.verticalAlign);
            }
            // Animations are used only when enabled app-wide and present in the JSON. They are
            // parsed against this screen's trigger map, and their first key frame is applied at
            // once.
            if (AppDetails.isAnimationsEnabled && componentJson.has("animations")) {

                // Parse animations for the component
                JSONArray animationsJson = componentJson.getJSONArray("animations");
                List<TemplatedAnimation> parsedAnimators = TemplatedView.parseAnimations(
                    animationsJson, view, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screenId), first
                );
                TemplatedAnimator.applyFirstKeyFrameImmediately(parsedAnimators);
            }
        }
        // Null when visible was false.
        this.view = view;
    }
}
