/*
 * Turns one JSON button description into an Android view tree. The tree is a horizontal
 * LinearLayout holding an optional icon (a remote image or a packaged drawable) followed by an
 * optional text label. Sizes and colors come from a TemplatedStyle resolved through the shared
 * mappings. The constructor does all the work and leaves the result in view, and builds nothing
 * when render is false. Views whose content or color are supplied elsewhere carry "$..." tags, and
 * the container's numeric id is kept in the identifiers map shared with sibling elements.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.ImageResource;
import com.evrelio.pearson.helpers.LowercaseInputFilter;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedViewButton {

	public static final String TAG = "TemplatedViewButton";
	/**
	 * Root container built by the constructor; null when render is false.
	 */
	public View view;

	public TemplatedViewButton(JSONObject button, ViewGroup parent, Map<String, Integer> identifiers,
			Map<String, JSONObject> mappings,
			Map<String, List<JSONObject>> mappingLists, Map<String, ImageResource> uiImageMap,
			Map<String, Typeface> uiFontMap, Context context, String screenName, boolean render, boolean immediateFlag
	) throws JSONException {

		// The "style" entry is resolved through mappings before parsing, so a button can point at
		// a shared named style.
		JSONObject styleJson = TemplatedView.getObjectMappingString("style", button, mappings);
		TemplatedStyle style = new TemplatedStyle(styleJson, context);

		// Both keys are optional; a null text means no label is built, while a null action is
		// still passed to addAction.
		String action = button.has("action") ? button.getString("action") : null;
		String text = button.has("text") ? button.getString("text") : null;

		LinearLayout linearLayout = null;

		if (!render) {
			//do nothing when we're not rendering
		} else {
			if (render) {
				linearLayout = new LinearLayout(context);
			}

			if (button.has("id")) {
				String id = button.getString("id");
				// A numeric id is generated only when this name has none yet, so every element
				// using the same name gets the same view id.
				Integer actualId = identifiers.get(id);
				if (actualId == null){
					actualId = Utils.generateViewId();
					identifiers.put(id, actualId);
				}
				TemplatedView.rememberView(screenName,id,linearLayout);
				if (linearLayout != null) {
					linearLayout.setId(actualId);
				}
			}
			if(render){
				TemplatedView.addAction(linearLayout, action,screenName);
			}
			// A remote image takes priority over a packaged drawable, so at most one icon is
			// added.
			if (style.image != null) {
				if(render){
					SimpleDraweeView imageView = new SimpleDraweeView(context);
					// The child is attached before its layout params are read, because a new view
					// has none until a parent assigns defaults.
					linearLayout.addView(imageView);

					// Sizes of zero or less (including -1 MATCH_PARENT and -2 WRAP_CONTENT) pass
					// through unchanged, and positive sizes lose the container padding: height 48
					// with top and bottom padding of 8 gives 32.
					int height = style.height <= 0 ? style.height : style.height
							- style.paddingTop - style.paddingBottom;
					int width = style.width <= 0 ? style.width : style.width - style.paddingLeft
							- style.paddingRight;

					if (style.imageWidth > 0) {
						width = style.imageWidth;
					}
					if (style.imageHeight > 0) {
						height = style.imageHeight;
					}

					imageView.getLayoutParams().height = height;
					imageView.getLayoutParams().width = width;

					// "$image" leaves the view empty and tags it with that placeholder so it can
					// be found by tag.
					if (style.image.equalsIgnoreCase("$image")) {
						imageView.setImageURI("");
						imageView.setTag("$image");
					} else {
						ImageResource image = uiImageMap.get(style.image);
						if (image != null) {
							imageView.setImageURI(image.url);
							// When either computed dimension is not a positive pixel size and the
							// resource knows its own size, both dimensions take the resource's
							// size.
							if (image.width > 0 && image.height > 0 && (width <= 0 || height <= 0)) {
								imageView.getLayoutParams().width = image.width;
								imageView.getLayoutParams().height = image.height;
							}
						} else {
							imageView.setImageURI(style.image);
						}
						// A color with a zero alpha byte counts as unset; a set color tints with
						// SRC_IN and wins over grayscale.
						if ((style.color & 0xFF000000) != 0) {
							GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
							hierarchy.setActualImageColorFilter(new PorterDuffColorFilter(style.color, PorterDuff.Mode.SRC_IN));
						}else if(style.grayscaleImage){
							ColorMatrix matrix = new ColorMatrix();
							matrix.setSaturation(0);

							GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
							hierarchy.setActualImageColorFilter(new ColorMatrixColorFilter(matrix));
						}

                        if(style.findColor){
                            imageView.setTag(R.id.tag_id_color,"$color");
                        }
					}

					// A label follows, so the icon is widened by paddingLeft and uses it as right
					// padding: a 24px icon with paddingLeft 8 becomes 32px with 8px of padding on
					// its right side.
					if (text != null && imageView.getLayoutParams().width > 0) {
						imageView.getLayoutParams().width += style.paddingLeft;
						imageView.setPadding(0, 0, style.paddingLeft, 0);
					}
				}
			} else if (style.drawable != null) {
				if(render){
					ImageView imageView1 = new ImageView(context);
					linearLayout.addView(imageView1);

					if (style.imageHeight > 0) {
						imageView1.getLayoutParams().height = style.imageHeight;
					} else {
						// Only -1 and -2 are kept; any other value, including 0, has the vertical
						// padding subtracted.
						if (style.height == -1 || style.height == -2) {
							imageView1.getLayoutParams().height = style.height;
						} else {
							imageView1.getLayoutParams().height =
									style.height - style.paddingTop - style.paddingBottom;
						}
					}

					if (style.imageWidth > 0) {
						imageView1.getLayoutParams().width = style.imageWidth;
					} else {
						imageView1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					}

					imageView1.setImageResource(style.drawable);

					if ((style.color & 0xFF000000) != 0) {
						imageView1.setColorFilter(style.color, PorterDuff.Mode.SRC_IN);
					}

                    if(style.findColor){
                        imageView1.setTag(R.id.tag_id_color,"$color");
                    }


					// Width is WRAP_CONTENT (-2) unless imageWidth is set, so this spacing applies
					// only with a positive imageWidth.
					if (text != null && imageView1.getLayoutParams().width > 0) {
						imageView1.getLayoutParams().width += style.paddingLeft;
						imageView1.setPadding(0, 0, style.paddingLeft, 0);
					}
				}
			}

			if (text != null) {
				if(render){
					TextView textView = new BgColorTextView(style.textBackgroundColor,context);

					// The filters are installed before setText so the case change applies as the
					// text is set; any other textCase clears the filters.
					if ("upper".equalsIgnoreCase(style.textCase)) {
						textView.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
					} else if ("lower".equalsIgnoreCase(style.textCase)) {
						textView.setFilters(new InputFilter[]{new LowercaseInputFilter()});
					} else {
						textView.setFilters(new InputFilter[]{});
					}
					// Placeholder keys match case-insensitively, leave the label empty and tag it;
					// any other string is shown as written.
					if (text.equalsIgnoreCase("$title")) {
						textView.setText("");
						textView.setTag("$title");
					} else if (text.equalsIgnoreCase("$author")) {
						textView.setText("");
						textView.setTag("$author");
					} else if (text.equalsIgnoreCase("$date")) {
						textView.setText("");
						textView.setTag("$date");
					} else if (text.equalsIgnoreCase("$summary")) {
						textView.setText("");
						textView.setTag("$summary");
					} else {
						textView.setText(text);
					}

					if ((style.color & 0xFF000000) != 0) {
						textView.setTextColor(style.color);
					}

                    if(style.findColor){
                        textView.setTag(R.id.tag_id_color,"$color");
                    }

                    if(style.findTextBackgroundColor){
                        textView.setTag(R.id.tag_id_color_for_text_background,"$color");

                    }

					// fontSize is in scaled pixels, so it follows the user's text-size setting.
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize);
					textView.setTypeface(TemplatedView.getFont(style.fontFace, uiFontMap));
					if (style.maxLines > 0) {
						textView.setMaxLines(style.maxLines);
					}
					linearLayout.addView(textView);

					if (style.height == -1 || style.height == -2) {
						textView.getLayoutParams().height = style.height;
					} else {
						textView.getLayoutParams().height =
								style.height - style.paddingTop - style.paddingBottom;
					}

					textView.setGravity(Gravity.CENTER_VERTICAL);
				}
			}
			if(render){
				// The container is attached before its own params are set; it takes the raw style
				// size and holds the padding inside.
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

				// Relative rules apply only inside a RelativeLayout, and sibling names are turned
				// into view ids through identifiers.
				if (parent instanceof RelativeLayout) {
					TemplatedView.addRelativeLayoutParams(linearLayout, identifiers, style.leftOf,
							style.rightOf, style.above, style.below, style.left, style.right, style.top,
							style.bottom, style.align, style.verticalAlign
					);
				}
				// Animations need the global switch and an "animations" array; they join this
				// screen's trigger map, and the first key frame is applied at once.
				if(AppDetails.isAnimationsEnabled){
					if (button.has("animations")) {
						JSONArray animationArray = button.getJSONArray("animations");
						List<TemplatedAnimation> templatedAnims =
								TemplatedView.parseAnimations(animationArray, linearLayout, TemplatedAnimator.screenToTriggerToAnimationsMap.get(screenName),immediateFlag);
						TemplatedAnimator.applyFirstKeyFrameImmediately(templatedAnims);
					}
				}
			}
		}
		view = linearLayout;
	}
}
