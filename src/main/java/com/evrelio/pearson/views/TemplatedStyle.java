/*
 * Turns a JSON style description into public layout, color, text, image and grid-pattern fields
 * for a templated view. The constructor seeds defaults and calls parse once on the whole object in
 * base mode, where most fields get a value even when their key is missing. If the object also
 * holds a sub-object under the key returned by Utils.getOrientation, parse runs again on it in
 * override mode, where a field changes only when its key is present. Sizes go through
 * getDimension, font sizes through getFontDimension and colors through getColor, and an optional
 * gradient background is built from the style by getGradientDrawableFrom.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;

import com.evrelio.pearson.R;
import com.evrelio.pearson.helpers.GradientDrawableBordered;
import com.evrelio.pearson.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedStyle {

    public static final String TAG = "TemplatedStyle";

    public boolean justifyItems;
    public boolean grayscaleImage;
    /**
     * Edge offsets: a missing key gives -1 (getDimension's "missing" value), kept by the
     * Math.max(-1, ...) clamp, so -1 means unset here.
     */
    public int top, bottom, left, right;
    public int paddingTop, paddingBottom, paddingLeft, paddingRight, color, backgroundColor, textBackgroundColor;
    /**
     * Stored on a 0..255 scale after parsing, unlike opacity, which stays a 0..100 percentage.
     */
    public int backgroundOpacity;
    public int opacity;
    public int fontSize;
    public String fontFace;
    public String align;
    public String verticalAlign;
    public String direction;
    public String parallax;
    public int maxLines;
    public int itemHeight, itemWidth, itemPadding;
    public String barPosition;
    public boolean paginate;
    public String loadingIndicatorPosition;
    public int loadingIndicatorColor;
    public String textCase;
    public int headerColumns;
    /**
     * sectionHeight stays -1 unless the style names it; itemsPerSection is forced to at least 1 by
     * parse.
     */
    public int itemsPerSection, sectionHeight;

    public boolean scrollBars;
    public GradientDrawableBordered backgroundGradient;
    public Pattern leadingPattern;
    public List<Pattern> patterns;
    public String image, pauseImage, downloadImage, deleteImage;
    /**
     * Android drawable resource id, null unless the image source is the "standardShareButton"
     * keyword, in which case image is left untouched.
     */
    public Integer drawable;
    public int height, width, offset;
    public String leftOf, rightOf, below, above;
    public int edgeLength;
    public int radius;
    public int borderWidth, borderColor;
    public int cornerRadius, edgeCornerRadius;
    public int edgePadding;
    public float dividerHeight;
    public int dividerColor;
    /**
     * True only in base mode when a dividerColor key exists; an override pass without that key
     * leaves it as the base pass set it.
     */
    public boolean isListDividerPresent;
    /**
     * Each find flag is set when the matching color key holds the literal "$color" (any case);
     * parse only ever sets them to true, so a later override pass cannot clear them.
     */
    public boolean findColor;
    public boolean findTextBackgroundColor;
    public boolean findBackgroundColor;
    public boolean findBorderColor;
    public int refreshControlColor;

    public String imageScale;
    public int imageWidth;
    public int imageHeight;

    /**
     * One cell of a pattern: x, y, width and height are read as plain JSON integers with no
     * dimension conversion.
     */
    public static class Item {
        public int x, y, height, width;
    }

    /**
     * rows and columns default to 1, but parse always overwrites them because "rows" and "columns"
     * are read with getInt, which throws JSONException when either key is absent.
     */
    public static class Pattern {
        public int rows = 1;
        public int columns = 1;
        public List<Item> items = new ArrayList<Item>();
    }

    /**
     * Defaults are assigned before parsing because parse writes these fields only when their keys
     * are present, even in base mode; the orientation pass then runs last so its values win.
     */
    public TemplatedStyle(JSONObject style, Context context) throws JSONException {
        scrollBars = false;

        barPosition = "bottom";
        paginate = false;
        headerColumns = 1;
        itemsPerSection = 1;
        sectionHeight = -1;

        grayscaleImage = false;

        findColor = false;

        findTextBackgroundColor = false;

        findBackgroundColor = false;

        findBorderColor = false;

        textCase = "natural";

        loadingIndicatorPosition = "center";
        loadingIndicatorColor = 0xff262728;

        // The first pass runs in base mode (false), so every dimension and color gets a value,
        // with -1 or default colors where keys are missing.
        parse(style, context, false);

        // orientation-specific values override the base style
        String orientation = Utils.getOrientation(context);
        if (orientation != null && style.has(orientation)) {
            Object surfaceStyleObject = style.get(orientation);
            if (surfaceStyleObject != null && surfaceStyleObject instanceof JSONObject) {
                parse((JSONObject) surfaceStyleObject, context, true);
            }
        }
    }

    /**
     * With overrideToLandscape false, most fields are assigned unconditionally from the key or a
     * default; with true, only keys present in style change a field, so the base values survive
     * elsewhere. Both modes share the keys handled outside the two mode branches.
     */
    private void parse(JSONObject style, Context context, boolean overrideToLandscape) throws JSONException {
        if (overrideToLandscape) {
            if (style.has("height"))
                height = getDimension("height", style, context);
            if (style.has("width"))
                width = getDimension("width", style, context);
        } else {
            // A missing height or width yields -1 from getDimension, the same value as
            // ViewGroup.LayoutParams.MATCH_PARENT.
            height = getDimension("height", style, context);
            width = getDimension("width", style, context);
        }

        if (style.has("leftOf"))
            leftOf = style.getString("leftOf");
        if (style.has("rightOf"))
            rightOf = style.getString("rightOf");
        if (style.has("below"))
            below = style.getString("below");
        if (style.has("above"))
            above = style.getString("above");

        if (style.has("align"))
            align = style.getString("align");
        // "alignment" is read after "align", so when both keys exist "alignment" wins; the same
        // holds for verticalAlignment below.
        if (style.has("alignment"))
            align = style.getString("alignment");
        if (style.has("verticalAlign"))
            verticalAlign = style.getString("verticalAlign");
        if (style.has("verticalAlignment"))
            verticalAlign = style.getString("verticalAlignment");

        if (style.has("parallax")) {
            parallax = style.getString("parallax");
        }

        if (style.has("loadingIndicatorPosition")) {
            loadingIndicatorPosition = style.getString("loadingIndicatorPosition");
        }

        if (style.has("loadingIndicatorColor")) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, and
            // nothing here catches it.
            loadingIndicatorColor = Color.parseColor(style.getString("loadingIndicatorColor"));
        }

        if (style.has("grayscaleImage")) {
            // Only ever switches the flag on; a false value leaves any earlier true in place.
            if (style.getBoolean("grayscaleImage") == true) {
                grayscaleImage = true;
            }
        }

        if (style.has("downloadImage")) {
            downloadImage = style.getString("downloadImage");
        }

        if (style.has("pauseImage")) {
            pauseImage = style.getString("pauseImage");
        }

        if (style.has("deleteImage")) {
            deleteImage = style.getString("deleteImage");
        }

        if (overrideToLandscape) {

            if (style.has("refreshControlColor")) {
                refreshControlColor = Color.parseColor(style.getString("refreshControlColor"));
            }

            if (style.has("itemPadding"))
                itemPadding = Math.max(0, getDimension("itemPadding", style, context));

            if (style.has("edgePadding"))
                edgePadding = Math.max(0, getDimension("edgePadding", style, context));

            if (style.has("offset"))
                offset = Math.max(0, getDimension("offset", style, context));

            if (style.has("paddingTop"))
                paddingTop = Math.max(0, getDimension("paddingTop", style, context));
            if (style.has("paddingBottom"))
                paddingBottom = Math.max(0, getDimension("paddingBottom", style, context));
            if (style.has("paddingLeft"))
                paddingLeft = Math.max(0, getDimension("paddingLeft", style, context));
            if (style.has("paddingRight"))
                paddingRight = Math.max(0, getDimension("paddingRight", style, context));

            if (style.has("top"))
                top = Math.max(-1, getDimension("top", style, context));
            if (style.has("bottom"))
                bottom = Math.max(-1, getDimension("bottom", style, context));
            if (style.has("left"))
                left = Math.max(-1, getDimension("left", style, context));
            if (style.has("right"))
                right = Math.max(-1, getDimension("right", style, context));

            if (style.has("justifyItems"))
                justifyItems = style.getBoolean("justifyItems");
        } else {
            // In base mode a missing refreshControlColor becomes 0, and later code can use that
            // value to tell it was never set.
            refreshControlColor = style.has("refreshControlColor") ? Color.parseColor(style.getString("refreshControlColor")) : 0;

            itemPadding = Math.max(0, getDimension("itemPadding", style, context));

            edgePadding = Math.max(0, getDimension("edgePadding", style, context));

            offset = Math.max(0, getDimension("offset", style, context));

            paddingTop = Math.max(0, getDimension("paddingTop", style, context));
            paddingBottom = Math.max(0, getDimension("paddingBottom", style, context));
            paddingLeft = Math.max(0, getDimension("paddingLeft", style, context));
            paddingRight = Math.max(0, getDimension("paddingRight", style, context));

            top = Math.max(-1, getDimension("top", style, context));
            bottom = Math.max(-1, getDimension("bottom", style, context));
            left = Math.max(-1, getDimension("left", style, context));
            right = Math.max(-1, getDimension("right", style, context));

            justifyItems = style.has("justifyItems") ? style.getBoolean("justifyItems") : false;
        }

        if (style.has("barPosition"))
            barPosition = style.getString("barPosition");

        if (style.has("paginate"))
            paginate = style.getBoolean("paginate");

        if (style.has("scrollBars"))
            scrollBars = style.getBoolean("scrollBars");

        if (style.has("headerColumns"))
            headerColumns = style.getInt("headerColumns");
        // Any zero or negative column count, from JSON or otherwise, falls back to a single
        // column.
        if (headerColumns <= 0)
            headerColumns = 1;

        if (style.has("itemsPerSection")) {
            itemsPerSection = style.getInt("itemsPerSection");
        }
        if (itemsPerSection <= 0)
            itemsPerSection = 1;

        if (style.has("sectionHeight")) {
            // Only set when the key exists, so the constructor's -1 survives otherwise; a
            // WRAP_CONTENT value is lifted to -1 too.
            sectionHeight = Math.max(-1, getDimension("sectionHeight", style, context));
        }

        if (style.has("leadingPattern")) {
            // A fresh Pattern is built on each pass that has the key, so an override pass replaces
            // the whole leading pattern rather than merging items.
            leadingPattern = new Pattern();
            JSONObject patternObject = style.getJSONObject("leadingPattern");
            leadingPattern.rows = patternObject.getInt("rows");
            leadingPattern.columns = patternObject.getInt("columns");
            JSONArray patternArray = patternObject.getJSONArray("pattern");
            // Items keep JSON array order; an empty "pattern" array gives a pattern with rows and
            // columns but no items.
            for (int index = 0; index < patternArray.length(); index++) {
                JSONObject coordsObject = patternArray.getJSONObject(index);
                Item item = new Item();
                item.x = coordsObject.getInt("x");
                item.y = coordsObject.getInt("y");
                item.width = coordsObject.getInt("width");
                item.height = coordsObject.getInt("height");
                leadingPattern.items.add(item);
            }
        }

        if (style.has("pattern")) {
            // The list is recreated whenever the key exists, so an override pass replaces every
            // base pattern instead of appending to it.
            patterns = new ArrayList<Pattern>();
            Object patternsObject = style.get("pattern");
            if (patternsObject instanceof JSONArray) {
                JSONArray patternsArray = (JSONArray) patternsObject;
                for (int patternIndex = 0; patternIndex < patternsArray.length(); patternIndex++) {
                    Pattern pattern = new Pattern();
                    JSONObject patternObject = patternsArray.getJSONObject(patternIndex);
                    pattern.rows = patternObject.getInt("rows");
                    pattern.columns = patternObject.getInt("columns");
                    JSONArray patternArray = patternObject.getJSONArray("pattern");
                    for (int index = 0; index < patternArray.length(); index++) {
                        JSONObject coordsObject = patternArray.getJSONObject(index);
                        Item item = new Item();
                        item.x = coordsObject.getInt("x");
                        item.y = coordsObject.getInt("y");
                        item.width = coordsObject.getInt("width");
                        item.height = coordsObject.getInt("height");
                        pattern.items.add(item);
                    }
                    patterns.add(pattern);
                }
            } else if (patternsObject instanceof JSONObject) {
                // a single pattern object is accepted as well
                Pattern pattern = new Pattern();

                JSONObject patternObject = (JSONObject) patternsObject;
                pattern.rows = patternObject.getInt("rows");
                pattern.columns = patternObject.getInt("columns");
                JSONArray patternArray = patternObject.getJSONArray("pattern");
                for (int index = 0; index < patternArray.length(); index++) {
                    JSONObject coordsObject = patternArray.getJSONObject(index);
                    Item item = new Item();
                    item.x = coordsObject.getInt("x");
                    item.y = coordsObject.getInt("y");
                    item.width = coordsObject.getInt("width");
                    item.height = coordsObject.getInt("height");
                    pattern.items.add(item);
                }
                patterns.add(pattern);
            } else {
                // Any value other than an array or object, such as a string or number, aborts the
                // whole constructor with this JSONException.
                throw new JSONException("Wrong pattern type");
            }
        }

        if (overrideToLandscape) {
            if (style.has("itemHeight"))
                itemHeight = getDimension("itemHeight", style, context);

            if (style.has("itemWidth"))
                itemWidth = getDimension("itemWidth", style, context);

            if (style.has("edgeLength"))
                edgeLength = Math.max(-1, getDimension("edgeLength", style, context));

            if (style.has("radius"))
                radius = Math.max(-1, getDimension("radius", style, context));

            if (style.has("cornerRadius"))
                cornerRadius = Math.max(0, getDimension("cornerRadius", style, context));

            if (style.has("edgeCornerRadius"))
                edgeCornerRadius = Math.max(0, getDimension("edgeCornerRadius", style, context));

            if (style.has("borderWidth"))
                borderWidth = Math.max(0, getDimension("borderWidth", style, context));

            if (style.has("color")) {
                String str = style.getString("color");
                // The flag records the "$color" marker, but the raw string is still passed to
                // getColor, which falls back to the given default only when
                // Utils.tryParseColorFrom cannot use it.
                if (str.equalsIgnoreCase("$color")) {
                    findColor = true;
                }
                color = getColor("color", style, "#00bcbcbc");
            }

            if (style.has("borderColor")) {
                String str = style.getString("borderColor");
                if (str.equalsIgnoreCase("$color")) {
                    findBorderColor = true;
                }
                borderColor = getColor("borderColor", style, "#00ffffff");
            }

            if (style.has("textBackgroundColor")) {
                String str = style.getString("textBackgroundColor");
                if (str.equalsIgnoreCase("$color")) {
                    findTextBackgroundColor = true;
                }
                textBackgroundColor = getColor("textBackgroundColor", style, "#00000000");
            }

            if (style.has("backgroundColor")) {
                String str = style.getString("backgroundColor");
                if (str.equalsIgnoreCase("$color")) {
                    findBackgroundColor = true;
                }
                backgroundColor = getColor("backgroundColor", style, "#00ffffff");
            }

            if (style.has("backgroundOpacity")) {
                // Accepts "50" or "50%": the percent sign is stripped, the number is clamped to
                // 0..100 and scaled to 0..255, so 50 gives (int)(50 * 255 * 0.01f) = 127, which
                // replaces the alpha byte of backgroundColor. A non-integer string such as "50.5"
                // throws NumberFormatException.
                backgroundOpacity = Integer.parseInt(style.getString("backgroundOpacity").replace("%", ""));
                backgroundOpacity = Math.min(Math.max(0, backgroundOpacity), 100);
                backgroundOpacity = (int) (backgroundOpacity * 255 * 0.01f);
                backgroundColor = (0x00ffffff & backgroundColor) | (0xff000000 & (backgroundOpacity << 24));
            }

            // Unlike most override fields this is reassigned on every pass, so an orientation
            // object without a usable gradientBackground sets it to null; the alpha passed in is
            // the current backgroundOpacity, which may come from the base pass.
            backgroundGradient = getGradientDrawableFrom(style, backgroundOpacity, cornerRadius);

            if (style.has("opacity")) {
                opacity = Integer.parseInt(style.getString("opacity").replace("%", ""));
                opacity = Math.min(Math.max(0, opacity), 100);
            }

            if (style.has("fontSize"))
                fontSize = Math.max(14, getFontDimension("fontSize", style, context));

            if (style.has("fontFace"))
                fontFace = style.getString("fontFace");

            if (style.has("textCase"))
                textCase = style.getString("textCase");

            if (style.has("maxLines"))
                maxLines = style.getInt("maxLines");

            if (style.has("direction"))
                direction = style.getString("direction");

            // When both keys exist, "src" is read last and wins. Values starting with http: or
            // https:, the "$image" marker (stored in lower case whatever its case) and any other
            // string all go to image, while the share keyword sets only drawable.
            if (style.has("image") || style.has("src")) {
                String localImage = "";
                if (style.has("image")) {
                    localImage = style.getString("image");
                }
                if (style.has("src")) {
                    localImage = style.getString("src");
                }
                if (localImage.startsWith("http:") || localImage.startsWith("https:")) {
                    image = localImage;
                } else if (localImage.equalsIgnoreCase("$image")) {
                    image = "$image";
                } else if ("standardShareButton".equalsIgnoreCase(localImage)) {
                    drawable = R.drawable.share;
                } else {
                    image = localImage;
                }
            }
        } else {
            // Base-mode item sizes keep getDimension's raw result, so -1 (missing or MATCH_PARENT)
            // and -2 (WRAP_CONTENT) pass through unclamped.
            itemHeight = getDimension("itemHeight", style, context);
            itemWidth = getDimension("itemWidth", style, context);

            edgeLength = Math.max(-1, getDimension("edgeLength", style, context));

            radius = Math.max(-1, getDimension("radius", style, context));

            cornerRadius = Math.max(0, getDimension("cornerRadius", style, context));

            edgeCornerRadius = Math.max(0, getDimension("edgeCornerRadius", style, context));

            borderWidth = Math.max(0, getDimension("borderWidth", style, context));

            if (style.has("color")) {
                String str = style.getString("color");
                if (str.equalsIgnoreCase("$color")) {
                    findColor = true;
                }
            }
            // Called even without the key, so color falls back to the parsed default string, whose
            // leading 00 alpha byte makes it fully transparent.
            color = getColor("color", style, "#00bcbcbc");

            if (style.has("borderColor")) {
                String str = style.getString("borderColor");
                if (str.equalsIgnoreCase("$color")) {
                    findBorderColor = true;
                }
            }
            borderColor = getColor("borderColor", style, "#00ffffff");

            if (style.has("textBackgroundColor")) {
                String str = style.getString("textBackgroundColor");
                if (str.equalsIgnoreCase("$color")) {
                    findTextBackgroundColor = true;
                }
            }

            textBackgroundColor = getColor("textBackgroundColor", style, "#00000000");

            if (style.has("backgroundColor")) {
                String str = style.getString("backgroundColor");
                if (str.equalsIgnoreCase("$color")) {
                    findBackgroundColor = true;
                }
            }
            backgroundColor = getColor("backgroundColor", style, "#00ffffff");
            // 0xff is full opacity on the 0..255 scale and becomes the gradient alpha when no
            // backgroundOpacity key is given; backgroundColor then keeps the alpha from its own
            // parsed string.
            backgroundOpacity = 0xff;
            if (style.has("backgroundOpacity")) {
                backgroundOpacity = Integer.parseInt(style.getString("backgroundOpacity").replace("%", ""));
                backgroundOpacity = Math.min(Math.max(0, backgroundOpacity), 100);
                backgroundOpacity = (int) (backgroundOpacity * 255 * 0.01f);
                // The & 0xff mask keeps only the low byte before the shift; after the 0..100 clamp
                // and scaling, the value always fits in a byte anyway.
                backgroundColor = (0x00ffffff & backgroundColor) | (0xff000000 & ((backgroundOpacity & 0x000000ff) << 24));
            }

            backgroundGradient = getGradientDrawableFrom(style, backgroundOpacity, cornerRadius);

            if (style.has("opacity")) {
                opacity = Integer.parseInt(style.getString("opacity").replace("%", ""));
                opacity = Math.min(Math.max(0, opacity), 100);
            } else {
                // Base-mode default is fully opaque on the 0..100 percentage scale.
                opacity = 100;
            }

            fontSize = Math.max(14, getFontDimension("fontSize", style, context));

            if (style.has("fontFace"))
                fontFace = style.getString("fontFace");

            if (style.has("textCase"))
                textCase = style.getString("textCase");

            if (style.has("maxLines"))
                maxLines = style.getInt("maxLines");
            else
                maxLines = 0;

            if (style.has("direction"))
                direction = style.getString("direction");
            else
                direction = "vertical";

            if (style.has("image") || style.has("src")) {
                String localImage = "";
                if (style.has("image")) {
                    localImage = style.getString("image");
                }
                if (style.has("src")) {
                    localImage = style.getString("src");
                }
                if (localImage.startsWith("http:") || localImage.startsWith("https:")) {
                    image = localImage;
                } else if (localImage.equalsIgnoreCase("$image")) {
                    image = "$image";
                } else if ("standardShareButton".equalsIgnoreCase(localImage)) {
                    drawable = R.drawable.share;
                } else {
                    image = localImage;
                }
            }
        }

        if (style.has("dividerColor")) {
            // The presence of dividerColor alone turns dividers on, in either mode; a color string
            // Color.parseColor rejects is only logged, and dividerColor keeps its earlier value (0
            // on a first pass).
            isListDividerPresent = true;
            try {
                dividerColor = Color.parseColor(style.getString("dividerColor"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing dividerHeight gives -1 from getDimension, clamped to 0 here.
            dividerHeight = Math.max(0, getDimension("dividerHeight", style, context));
        } else if (!overrideToLandscape) { // no dividers by default
            isListDividerPresent = false;
            dividerColor = 0xffffffff;
            dividerHeight = 0;
        }

        // Runs at the end of every pass and adds the current borderWidth to all four paddings, so
        // content laid out with these paddings is inset by the border on each side.
        if (borderWidth > 0) {
            paddingRight += borderWidth;
            paddingLeft += borderWidth;
            paddingTop += borderWidth;
            paddingBottom += borderWidth;
        }

        if (style.has("imageWidth")) {
            // Read in both modes only when present; otherwise the field keeps its earlier value, 0
            // on a fresh object.
            imageWidth = Math.max(0, getDimension("imageWidth", style, context));
        }

        if (style.has("imageHeight")) {
            imageHeight = Math.max(0, getDimension("imageHeight", style, context));
        }

        if (style.has("imageScale")) {
            imageScale = style.getString("imageScale");
        }
    }

    /**
     * Returns null unless gradientBackground is a JSON object holding a "colors" array. The type
     * defaults to vertical (top to bottom) unless "horizontal" or "radial" is given in any case,
     * and radial gradients take centerX and centerY with 0.5 as the fallback.
     */
    private static GradientDrawableBordered getGradientDrawableFrom(JSONObject styleJson, int alpha, int cornerRadius) throws JSONException {

		GradientDrawableBordered gradientDrawable = null;
		if (styleJson.has("gradientBackground") && styleJson.get("gradientBackground") instanceof JSONObject) {
			JSONObject gradientJson = styleJson.getJSONObject("gradientBackground");
			int[] colors = null;
			if (gradientJson.has("colors") && gradientJson.get("colors") instanceof JSONArray) {
				JSONArray colorsArray = gradientJson.getJSONArray("colors");
				colors = new int[colorsArray.length()];
				for (int i = 0; i < colorsArray.length(); i++) {
					// Each entry is converted with toString before parsing, so an unparsable or
					// non-string entry becomes Color.TRANSPARENT instead of failing the whole
					// gradient.
					colors[i] = Utils.tryParseColorFrom(colorsArray.get(i).toString(), Color.TRANSPARENT);
				}
			}

			if (colors != null) {
				String type = "vertical";
				if (gradientJson.has("type") && gradientJson.get("type") instanceof String) {
					String typeRaw = gradientJson.get("type").toString();
					if (typeRaw.equalsIgnoreCase("horizontal")) {
						type = "horizontal";
					} else if (typeRaw.equalsIgnoreCase("radial")) {
                        type = "radial";
					}
				}

                if ("radial".equals(type)) {
                    float centerX = 0.5f;
                    float centerY = 0.5f;
                    if (gradientJson.has("centerX")) {
                        try {
                            // A non-numeric centerX makes getDouble throw; the catch restores the
                            // 0.5 default so a bad value still yields a centered gradient.
                            centerX = (float) gradientJson.getDouble("centerX");
                        } catch (Exception e) {
                            centerX = 0.5f;
                            e.printStackTrace();
                        }
                    }
                    if (gradientJson.has("centerY")) {
                        try {
                            centerY = (float) gradientJson.getDouble("centerY");
                        } catch (Exception e) {
                            centerY = 0.5f;
                            e.printStackTrace();
                        }
                    }

                    // The TL_BR orientation is passed to the constructor, but the drawing shape
                    // comes from the RADIAL_GRADIENT type and center set next.
                    gradientDrawable = new GradientDrawableBordered(GradientDrawable.Orientation.TL_BR, colors, type);
                    gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                    gradientDrawable.setGradientCenter(centerX, centerY);
                } else if ("horizontal".equals(type)) {
                    gradientDrawable = new GradientDrawableBordered(GradientDrawable.Orientation.LEFT_RIGHT, colors, type);
                } else {
                    gradientDrawable = new GradientDrawableBordered(GradientDrawable.Orientation.TOP_BOTTOM, colors, type);
                }
                // Both the corner radius and alpha come from the caller: cornerRadius in pixels
                // and alpha on the 0..255 scale used by Drawable.setAlpha.
                gradientDrawable.setCornerRadius(cornerRadius);
				gradientDrawable.setAlpha(alpha);
				gradientDrawable.setColorable(false);
			}
		}
		return gradientDrawable;
	}

    /**
     * defaultColor is parsed first and used as the fallback for Utils.tryParseColorFrom, so an
     * unusable value yields the default instead of throwing; a malformed default string would make
     * Color.parseColor throw IllegalArgumentException.
     */
    private static int getColor(String key, JSONObject style, String defaultColor) throws JSONException {
        int result = Color.parseColor(defaultColor);
        if (style.has(key)) {
            String colorStr = style.getString(key);
            result = Utils.tryParseColorFrom(colorStr, result);
        }
        return result;
    }

    /**
     * Strips "px" and truncates toward zero with no density conversion ("18.7px" gives 18); a
     * missing key gives 0, and unparsable text is rethrown as JSONException. The context parameter
     * is not used.
     */
    public static int getFontDimension(String key, JSONObject style, Context context) throws JSONException {
        int result = 0;
        if (style.has(key)) {
            String sizeStr = style.getString(key);
            float sizeFloat;
            try {
                sizeFloat = Float.parseFloat(sizeStr.replace("px", "").trim());
                result = (int) sizeFloat;
            } catch (NumberFormatException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Converts a style string to pixels. Missing key gives -1, a value starting with "$" gives 0,
     * "wrap_content" or "auto" gives WRAP_CONTENT, "fill_parent", "match_parent" or "fill" gives
     * MATCH_PARENT, and an empty string gives 0. Percentages use the screen size and plain numbers
     * go through Utils.dipToPixels.
     */
    public static int getDimension(String key, JSONObject style, Context context) throws JSONException {
        if (style.has(key)) {
            String dimenStr = style.getString(key);

            // skip stuff that even looks like it should be loaded from
            // resources
            if (dimenStr.startsWith("$"))
                return 0;

            if (dimenStr.equalsIgnoreCase("wrap_content") || dimenStr.equalsIgnoreCase("auto")) {
                return ViewGroup.LayoutParams.WRAP_CONTENT;

            } else if (dimenStr.equalsIgnoreCase("fill_parent") || dimenStr.equalsIgnoreCase("match_parent") || dimenStr.equalsIgnoreCase("fill")) {
                return ViewGroup.LayoutParams.MATCH_PARENT;

            } else if (dimenStr.contains("%")) {
                // With a 1080 by 1920 screen, "50%" gives 0.5 * min(1920, 1080) = 540, while
                // "50%height" gives 0.5 * max(1920, 1080) = 960, whatever the current orientation.
                // A NumberFormatException from these parses is not caught and is not converted to
                // JSONException.
                if (dimenStr.toLowerCase().contains("height")) {
                    // percentage of the longer screen side
                    float percentsFloat = Float.parseFloat(dimenStr.toLowerCase().replace("height", "").replace("%", "").trim());
                    return (int) ((percentsFloat * 0.01) * Math.max(Utils.getScreenHeight(), Utils.getScreenWidth()));
                } else {
                    // percentage of the shorter screen side
                    float percentsFloat = Float.parseFloat(dimenStr.replace("%", "").trim());
                    return (int) ((percentsFloat * 0.01) * Math.min(Utils.getScreenHeight(), Utils.getScreenWidth()));
                }

            } else if (dimenStr.length() > 0) {
                // a "px" suffix is stripped and the value converted from dp
                try {
                    float dimensionF = Float.parseFloat(dimenStr.replace("px", "").trim());
                    // The cast truncates the converted value, so a fractional pixel result is
                    // rounded toward zero.
                    int dimensionI = (int) Utils.dipToPixels(context, dimensionF);
                    return dimensionI;
                } catch (NumberFormatException e) {
                    throw new JSONException(e.getMessage());
                }
            }
            return 0;
        }

        // a missing key yields -1
        return -1;
    }
}
