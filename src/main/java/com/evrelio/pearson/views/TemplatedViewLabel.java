/*
 * Builds one text label from a component's JSON. It creates a LinearLayout wrapper, holding a
 * BgColorTextView when the JSON has text, styles it from the resolved TemplatedStyle, adds it to
 * parent and keeps it in the public view field. The text view is set up first: case filter,
 * placeholder tag, color, size, font, line limit and alignment. The wrapper then gets its action,
 * size, padding, background, color-override tags, opacity, relative rules and animations. Android
 * ids are read from or written to the shared idMap, and with visible false no view is made and
 * view stays null.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.helpers.LowercaseInputFilter;
import com.evrelio.pearson.helpers.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for generating a native label component.
 */
public class TemplatedViewLabel {

    private static final String TAG = TemplatedViewLabel.class.getSimpleName();
    /**
     * The wrapper built by the constructor, or null when visible was false.
     */
    public View view;

    /**
     * Creates a native label, according to the given style.
     */
    public TemplatedViewLabel(JSONObject componentJson, ViewGroup parent,
                              Map<String, Integer> idMap, Map<String, JSONObject> stylesMap,
                              Map<String, List<JSONObject>> componentMap, Map<String, ImageResource> assetsMap,
                              Map<String, Typeface> customFontsMap, Context context,
                              String screenId, boolean visible, boolean first) throws JSONException {

        // The style is resolved against stylesMap even for invisible components; its fields drive
        // the sizing, coloring and placement below.
        JSONObject styleObjectMap = TemplatedView.getObjectMappingString("style", componentJson, stylesMap);
        TemplatedStyle templatedStyle = new TemplatedStyle(styleObjectMap, context);
        LinearLayout view = null;
        // A missing action or text stays null. That later skips the action and the text view,
        // leaving an empty styled wrapper.
        String action = componentJson.has("action") ? componentJson.getString("action") : null;
        String text = componentJson.has("text") ? componentJson.getString("text") : null;

        if (visible) {

            view = new LinearLayout(context);

            // An id already in idMap, such as one reserved by the enclosing layout, is reused so
            // that siblings positioned relative to this label find it. Otherwise a new one is
            // generated and stored for later lookups.
            if (componentJson.has("id")) {
                String id = componentJson.getString("id");
                Integer androidViewId = idMap.get(id);
                if (androidViewId == null) {
                    androidViewId = Utils.generateViewId();
                    idMap.put(id, androidViewId);
                }
                TemplatedView.rememberView(screenId, id, view);
                view.setId(androidViewId);
            }

            if (text != null) {
                Typeface typeface;
                TextView textLabel = new BgColorTextView(templatedStyle.textBackgroundColor, context);

                // The case setting is matched ignoring case: upper uses AllCaps, lower uses
                // LowercaseInputFilter, and any other value, including null, sets an empty filter
                // array.
                if ("upper".equalsIgnoreCase(templatedStyle.textCase)) {
                    textLabel.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                } else if ("lower".equalsIgnoreCase(templatedStyle.textCase)) {
                    textLabel.setFilters(new InputFilter[]{new LowercaseInputFilter()});
                } else {
                    textLabel.setFilters(new InputFilter[]{});
                }

                // Special string processing
                if (text.equalsIgnoreCase("$title")) {
                    textLabel.setText("");
                    textLabel.setTag("$title");

                } else if (text.equalsIgnoreCase("$parentTitle")) {
                    textLabel.setText("");
                    textLabel.setTag("$parentTitle");

                } else if (text.equalsIgnoreCase("$author")) {
                    textLabel.setText("");
                    textLabel.setTag("$author");

                } else if (text.equalsIgnoreCase("$date")) {
                    textLabel.setText("");
                    textLabel.setTag("$date");

                } else if (text.equalsIgnoreCase("$summary")) {
                    textLabel.setText("");
                    textLabel.setTag("$summary");

                } else {
                    textLabel.setText(text);
                }

                // Only a color with a nonzero alpha byte is applied. For example, 0xFFFF0000 sets
                // opaque red, while 0x00FF0000 has alpha 0 and keeps the TextView's default text
                // color.
                if ((templatedStyle.color & 0xff000000) != 0) {
                    textLabel.setTextColor(templatedStyle.color);
                }
                // Mark the label for a later color override
                if (templatedStyle.findColor) {
                    textLabel.setTag(R.id.tag_id_color, "$color");
                }
                // Kept under its own tag key so that a text-background override is marked
                // separately from the text color.
                if (templatedStyle.findTextBackgroundColor) {
                    textLabel.setTag(R.id.tag_id_color_for_text_background, "$color");
                }
                // fontSize is in scale-independent pixels, so the text follows the system font
                // scale.
                textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, templatedStyle.fontSize);
                typeface = TemplatedView.getFont(templatedStyle.fontFace, customFontsMap);
                textLabel.setTypeface(typeface);
                textLabel.setClickable(false);

                // A maxLines of 0 or less leaves the line limit unchanged; the end ellipsis is set
                // either way.
                if (templatedStyle.maxLines > 0) {
                    textLabel.setMaxLines(templatedStyle.maxLines);
                }
                textLabel.setEllipsize(TruncateAt.END);
                view.addView(textLabel);
                view.setClickable(false);

                // A null align, or a value other than center, left or right, leaves the text
                // view's default gravity.
                if (templatedStyle.align != null) {
                    if (templatedStyle.align.equalsIgnoreCase("center")) {
                        textLabel.setGravity(Gravity.CENTER);
                    } else if (templatedStyle.align.equalsIgnoreCase("left")) {
                        textLabel.setGravity(Gravity.LEFT);
                    } else if (templatedStyle.align.equalsIgnoreCase("right")) {
                        textLabel.setGravity(Gravity.RIGHT);
                    }
                }
            }
            // An empty action string is treated like no action.
            if (action != null && action.length() > 0) {
                TemplatedView.addAction(view, action, screenId);
            }

            // The wrapper is added before its size is set because addView supplies layout params
            // of the parent's type, and getLayoutParams returns null until then. parent must
            // therefore be non-null.
            parent.addView(view);
            view.getLayoutParams().height = templatedStyle.height;
            view.getLayoutParams().width = templatedStyle.width;
            view.setPadding(templatedStyle.paddingLeft, templatedStyle.paddingTop,
                            templatedStyle.paddingRight, templatedStyle.paddingBottom);
            // Centers the text view vertically inside the wrapper's height.
            view.setGravity(Gravity.CENTER_VERTICAL);
            TemplatedView.addBackground(view, templatedStyle.borderWidth, templatedStyle.borderColor,
                                        templatedStyle.backgroundColor, templatedStyle.cornerRadius,
                                        templatedStyle.backgroundGradient);
            if (templatedStyle.findBackgroundColor) {
                view.setTag(R.id.tag_id_color_for_background, "$color");
            }
            if (templatedStyle.findBorderColor) {
                view.setTag(R.id.tag_id_color_for_border, "$color");
            }
            TemplatedView.setOpacity(view, templatedStyle.opacity);
            // Relative rules are applied only inside a RelativeLayout, with idMap passed along for
            // the neighbours named in the style.
            if (parent instanceof RelativeLayout) {
                TemplatedView.addRelativeLayoutParams(view, idMap,
                                                      templatedStyle.leftOf, templatedStyle.rightOf,
                                                      templatedStyle.above, templatedStyle.below,
                                                      templatedStyle.left, templatedStyle.right,
                                                      templatedStyle.top, templatedStyle.bottom,
                                                      templatedStyle.align, templatedStyle.verticalAlign);
            }
            // Animations are used only when enabled app-wide and present in the JSON. They are
            // parsed against this screen's entry in screenToTriggerToAnimationsMap, and their
            // first key frame is applied at once.
            if (AppDetails.isAnimationsEnabled && componentJson.has("animations")) {

                // Parse animations for the component
                JSONArray animationsJson = componentJson.getJSONArray("animations");
                List<TemplatedAnimation> parsedAnimators = TemplatedView.parseAnimations(
                    animationsJson, view, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screenId), first
                );
                TemplatedAnimator.applyFirstKeyFrameImmediately(parsedAnimators);
            }
        }
        // Set last, so it stays null when visible was false.
        this.view = view;
    }
}
