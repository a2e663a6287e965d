/*
 * Turns one JSON image description into a LinearLayout wrapping a single non-clickable image view.
 * The image is either a remote image resolved through uiImageMap or a packaged drawable. The style
 * decides size, tint or grayscale, and scale mode. When a remote image is given no usable size,
 * the image takes the resource's own pixel size and the container is sized around it with its
 * padding. The container gets the optional action, background, relative placement and animations,
 * and view is null when render is false.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedViewImage {

	private static String TAG = "TemplatedViewImage";
	public View view;

	public TemplatedViewImage(JSONObject image, ViewGroup parent, Map<String, Integer> identifiers,
			Map<String, JSONObject> mappings,
			Map<String, List<JSONObject>> mappingLists, Map<String, ImageResource> uiImageMap,
			Map<String, Typeface> uiFontMap, Context context, String screenName, boolean render,
			boolean immediateFlag
	) throws JSONException {

		JSONObject styleJson = TemplatedView.getObjectMappingString("style", image, mappings);
		TemplatedStyle style = new TemplatedStyle(styleJson, context);

		String action = image.has("action") ? image.getString("action") : null;
		LinearLayout linearLayout = null;

		if (!render) {
			//do nothing when we're not rendering
		} else {
			if (render) {
				linearLayout = new LinearLayout(context);
			}

			// Reuses the numeric id already stored for this name, or generates and stores one.
			if (image.has("id")) {
				String id = image.getString("id");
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
			// These hold a remote image's own size when it replaces the style size; the container
			// uses them later.
			boolean setDimensions = false;
			int saveWidth = 0;
			int saveHeight = 0;
			if (style.image != null) {
				if (render) {
					SimpleDraweeView imageView = new SimpleDraweeView(context);
					linearLayout.addView(imageView);
					// Only -1 is kept; every other value has the padding subtracted, so
					// WRAP_CONTENT (-2) with padding 4 and 4 becomes -10.
					int height = style.height == -1 ? style.height : style.height - style.paddingTop
							- style.paddingBottom;
					int width = style.width == -1 ? style.width : style.width - style.paddingLeft - style.paddingRight;

					imageView.getLayoutParams().height = height;
					imageView.getLayoutParams().width = width;

					// "$image" leaves the view empty and tags it with that placeholder so it can
					// be found by tag.
					if (style.image.equalsIgnoreCase("$image")) {
						imageView.setImageURI("");
						imageView.setTag("$image");
					} else {
						ImageResource resource = uiImageMap.get(style.image);
						if (resource != null) {
							imageView.setImageURI(resource.url);
							// A value below -1 catches WRAP_CONTENT after subtraction, even with
							// zero padding; the resource size is then used, e.g. 100x50.
							if (resource.width > 0 && resource.height > 0 && (width < -1 || height < -1)) {
								setDimensions = true;
								saveWidth = resource.width;
								saveHeight = resource.height;
								imageView.getLayoutParams().width = saveWidth;
								imageView.getLayoutParams().height = saveHeight;
							}
						} else {
							imageView.setImageURI(style.image);
						}
					}
					// A color with a zero alpha byte counts as unset; otherwise it tints with
					// SRC_IN and takes precedence over grayscale.
					if ((style.color & 0xFF000000) != 0) {
						GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
						hierarchy.setActualImageColorFilter(new PorterDuffColorFilter(style.color, PorterDuff.Mode.SRC_IN));
					} else if (style.grayscaleImage) {
						ColorMatrix matrix = new ColorMatrix();
						matrix.setSaturation(0);

						GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
						hierarchy.setActualImageColorFilter(new ColorMatrixColorFilter(matrix));
					}
					if (style.findColor) {
						imageView.setTag(R.id.tag_id_color, "$color");
					}
					// fit maps to FIT_CENTER, fill to CENTER_CROP and stretch to FIT_XY; any other
					// value keeps the default scale type.
					if (style.imageScale != null) {
						if (style.imageScale.equalsIgnoreCase("fit")) {
							imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
						} else if (style.imageScale.equalsIgnoreCase("fill")) {
							imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
						} else if (style.imageScale.equalsIgnoreCase("stretch")) {
							imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
						}
					}
					// The literal text "null" as the image name makes the container fully
					// transparent while it still takes up layout space.
					if (style.image.equals("null")) {
						linearLayout.setAlpha(0);

					}
					// Kept non-clickable so touches are not consumed by the image view.
					imageView.setClickable(false);
				}
			} else if (style.drawable != null) {
				if (render) {
					ImageView imageView = new ImageView(context);
					linearLayout.addView(imageView);
					// Drawables take the raw style size, with no padding subtracted.
					imageView.getLayoutParams().height = style.height;
					imageView.getLayoutParams().width = style.width;
					imageView.setImageResource(style.drawable);
					imageView.setClickable(false);

					if ((style.color & 0xFF000000) != 0) {
						imageView.setColorFilter(style.color, PorterDuff.Mode.SRC_IN);
					}
					if (style.findColor) {
						imageView.setTag(R.id.tag_id_color, "$color");
					}
					if (style.imageScale != null) {
						if (style.imageScale.equalsIgnoreCase("fit")) {
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						} else if (style.imageScale.equalsIgnoreCase("fill")) {
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						} else if (style.imageScale.equalsIgnoreCase("stretch")) {
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);

						}
					}
				}
			}

            // Unlike the button, an action is attached only when it is non-empty.
            if(action != null && action.length() > 0) {
                if (render) {
                    TemplatedView.addAction(linearLayout, action, screenName);
                }
            }

			if (render) {
				parent.addView(linearLayout);

				// With the resource size, the container wraps it plus its padding: 100x50 with
				// padding of 8 on each side gives 116x66.
				if (setDimensions) {
					linearLayout.getLayoutParams().height = saveHeight + style.paddingTop + style.paddingBottom;
					linearLayout.getLayoutParams().width = saveWidth + style.paddingLeft + style.paddingRight;
				} else {
					linearLayout.getLayoutParams().height = style.height;
					linearLayout.getLayoutParams().width = style.width;
				}


				linearLayout.setPadding(style.paddingLeft, style.paddingTop, style.paddingRight,
						style.paddingBottom);

                TemplatedView.addBackground(linearLayout,style.borderWidth,style.borderColor,style.backgroundColor,style.cornerRadius,style.backgroundGradient);

				if(style.findBackgroundColor) {
					linearLayout.setTag(R.id.tag_id_color_for_background, "$color");
				}
				if(style.findBorderColor) {
					linearLayout.setTag(R.id.tag_id_color_for_border, "$color");
				}

                TemplatedView.setOpacity(linearLayout, style.opacity);

				// Relative rules apply only inside a RelativeLayout, and they resolve sibling
				// names through identifiers.
				if (parent instanceof RelativeLayout) {
					TemplatedView.addRelativeLayoutParams(linearLayout, identifiers, style.leftOf,
							style.rightOf,
							style.above, style.below, style.left, style.right, style.top,
							style.bottom,style.align,style.verticalAlign
					);
				}
				// Animations run only when globally enabled, and the first key frame is applied
				// straight away.
				if(AppDetails.isAnimationsEnabled){
					if (image.has("animations")) {
						JSONArray animationArray = image.getJSONArray("animations");
						List<TemplatedAnimation> templatedAnims =
								TemplatedView
										.parseAnimations(animationArray, linearLayout, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screenName),
												immediateFlag);
						TemplatedAnimator.applyFirstKeyFrameImmediately(templatedAnims);
					}
				}
			}
		}
		view = linearLayout;
	}
}
