/*
 * Builds a download control from JSON: a LinearLayout holding three stacked image views for the
 * download, pause and delete states. Only the download image starts visible. Each image carries a
 * role tag under its own key, and the container is tagged "downloadButton". The container is
 * always bound to the "download" action and can also carry the numeric id of a status-text view.
 * Sizing, background, relative placement and animations follow the same style rules as the plain
 * button, and view is null when render is false.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedViewDownloadButton {

    public static final String TAG = TemplatedViewButton.class.getSimpleName();

    public View view;


    public TemplatedViewDownloadButton(JSONObject button, ViewGroup parent, Map<String, Integer> identifiers,
                                       Map<String, JSONObject> mappings,
                                       Map<String, List<JSONObject>> mappingLists, Map<String, ImageResource> uiImageMap,
                                       Map<String, Typeface> uiFontMap, Context context, String screenName, boolean render,
                                       boolean immediateFlag) throws JSONException {

        JSONObject styleJson = TemplatedView.getObjectMappingString("style", button, mappings);
        TemplatedStyle style = new TemplatedStyle(styleJson, context);

        LinearLayout linearLayout = null;

        if (render) {
            linearLayout = new LinearLayout(context);
        }
        // Reuses the numeric id already stored for this name, or generates and stores one.
        if (render && button.has("id")) {
            String id = button.getString("id");
            Integer actualId = identifiers.get(id);
            if (actualId == null) {
                actualId = Utils.generateViewId();
                identifiers.put(id, actualId);
            }
            TemplatedView.rememberView(screenName, id, linearLayout);
            if (linearLayout != null) {
                linearLayout.setId(actualId);
            }

        }
        if (render) {
            // The action is fixed to "download"; any "action" key in the JSON is not read.
            TemplatedView.addAction(linearLayout, "download", screenName);


            // Each role tag is stored under its own key, so the three images can be told apart
            // within the container.
            SimpleDraweeView downloadImageView = createImageView(style.downloadImage, linearLayout, style, uiImageMap, context);
            downloadImageView.setTag(R.id.tag_id_is_download_image,"true");

            SimpleDraweeView pauseImageView = createImageView(style.pauseImage, linearLayout, style, uiImageMap, context);
            pauseImageView.setTag(R.id.tag_id_is_pause_image,"true");
            // The pause and delete images are GONE, so they take no space until they are shown.
            pauseImageView.setVisibility(View.GONE);

            SimpleDraweeView deleteImageView = createImageView(style.deleteImage, linearLayout, style, uiImageMap, context);
            deleteImageView.setTag(R.id.tag_id_is_delete_image,"true");
            deleteImageView.setVisibility(View.GONE);

            // The container is attached before its layout params are set, since it has none until
            // a parent assigns them.
            parent.addView(linearLayout);


                linearLayout.getLayoutParams().height = style.height;
                linearLayout.getLayoutParams().width = style.width;

                linearLayout.setPadding(style.paddingLeft, style.paddingTop, style.paddingRight,
                        style.paddingBottom);

                TemplatedView.addBackground(linearLayout,style.borderWidth,style.borderColor,style.backgroundColor,style.cornerRadius,style.backgroundGradient);
                TemplatedView.setOpacity(linearLayout, style.opacity);

                if (style.findBackgroundColor) {
                    linearLayout.setTag(R.id.tag_id_color_for_background, "$color");
                }

                if (style.findBorderColor) {
                    linearLayout.setTag(R.id.tag_id_color_for_border, "$color");
                }

                if (button.has("statusText")) {
                    // Stores the numeric id of the named status element; the tag is null if that
                    // name is not yet in identifiers.
                    linearLayout.setTag(R.id.tag_id_status_text_id,identifiers.get(button.getString("statusText")));
                }

                // This plain tag sits beside the keyed tags without replacing them, because keyed
                // and unkeyed tags are stored separately.
                linearLayout.setTag("downloadButton");

                if (parent instanceof RelativeLayout) {
                    TemplatedView.addRelativeLayoutParams(linearLayout, identifiers, style.leftOf,
                            style.rightOf, style.above, style.below, style.left, style.right, style.top,
                            style.bottom, style.align, style.verticalAlign
                    );
                }
                // Animations run only when globally enabled, and the first key frame is applied
                // straight away.
                if(AppDetails.isAnimationsEnabled) {
                    if (button.has("animations")) {
                        JSONArray animationArray = button.getJSONArray("animations");
                        List<TemplatedAnimation> templatedAnims =
                                TemplatedView.parseAnimations(animationArray, linearLayout, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screenName), immediateFlag);
                        TemplatedAnimator.applyFirstKeyFrameImmediately(templatedAnims);
                    }
                }
        }
        view = linearLayout;
    }

    /**
     * Resolves a style image name through uiImageMap and falls back to using the name itself as
     * the URI.
     */
    public static void setImage(SimpleDraweeView imageView, String styleImage, Map<String, ImageResource> uiImageMap){
        ImageResource image = uiImageMap.get(styleImage);
        if (image != null) {
            imageView.setImageURI(image.url);
        } else {
            imageView.setImageURI(styleImage);
        }
    }

    /**
     * Creates one sized, tinted image view and adds it to parent, which must happen before its
     * layout params are read.
     */
    public static SimpleDraweeView createImageView(String image, ViewGroup parent, TemplatedStyle style, Map<String, ImageResource> uiImageMap, Context context ){
        SimpleDraweeView imageView = new SimpleDraweeView(context);
        parent.addView(imageView);

        // Sizes of zero or less pass through; positive sizes lose the padding, so width 60 with
        // left and right padding of 10 gives 40.
        int height = style.height <= 0 ? style.height : style.height
                - style.paddingTop - style.paddingBottom;
        int width = style.width <= 0 ? style.width : style.width - style.paddingLeft
                - style.paddingRight;

        // Explicit image dimensions replace the padding-derived ones.
        if (style.imageWidth > 0) {
            width = style.imageWidth;
        }
        if (style.imageHeight > 0) {
            height = style.imageHeight;
        }

        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;


        ImageResource resource = uiImageMap.get(image);
        if (resource != null) {
            imageView.setImageURI(resource.url);
        } else {
            imageView.setImageURI(image);
        }
        // A color whose alpha byte is zero counts as unset; a set color tints with SRC_IN and
        // takes precedence over grayscale, which uses zero saturation.
        if ((style.color & 0xFF000000) != 0) {
            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            hierarchy.setActualImageColorFilter(new PorterDuffColorFilter(style.color, PorterDuff.Mode.SRC_IN));
        }else if(style.grayscaleImage){
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            hierarchy.setActualImageColorFilter(new ColorMatrixColorFilter(matrix));
        }

        // Flags the image under tag_id_color so it can be located by that key.
        if(style.findColor){
            imageView.setTag(R.id.tag_id_color,"$color");
        }
        return imageView;
    }
}
