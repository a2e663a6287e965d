/*
 * Parses a JSON animation description into an id, delay, duration, start trigger names and a
 * percentage-keyed map of keyframe style objects, tied weakly to a view. The constructor reads
 * each optional key and keeps the default when a key is absent. When no keyframe lands on 0
 * percent, it builds one from the view's current position, size and opacity. Equality and hash use
 * only the id.
 */
package com.evrelio.pearson.views;

import android.util.Log;
import android.view.View;

import com.evrelio.pearson.helpers.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedAnimation {
    public static final String TAG = TemplatedAnimation.class.getSimpleName();

    //id: string, for reference purposes
    public String id = "";

    //delay: in milliseconds
    public int delayMilliSeconds = 0;

    //duration: in milliseconds
    public int durationMilliSeconds = 0;

    //the affected element
    public WeakReference<View> view = null;

    //keyframes: dictionary of percentage triggers, and view behaviors that get applied to view on animation time
    public TreeMap<Integer, JSONObject> keyframes = new TreeMap<>();

    //triggering keys
    public List<String> startTriggers = new ArrayList<>();

    /**
     * Throws JSONException when a present key has the wrong type; a null source keeps every
     * default.
     */
    public TemplatedAnimation(JSONObject source, View attachedView) throws JSONException {
        if (source != null) {
            if (source.has("id")) {
                id = source.getString("id");
            }

            if (source.has("delay")) {
                delayMilliSeconds = source.getInt("delay");
            }

            if (source.has("duration")) {
                durationMilliSeconds = source.getInt("duration");
            }

            if (source.has("startTriggers")) {
                JSONArray triggers = source.getJSONArray("startTriggers");
                int count = triggers.length();

                for (int i = 0; i < count; i++) {
                    startTriggers.add(triggers.getString(i));
                }
            }

            if (source.has("keyFrames")) {
                JSONObject keyFrameObject = source.getJSONObject("keyFrames");
                JSONArray frameKeys = keyFrameObject.names();
                int count = frameKeys == null ? 0 : frameKeys.length();

                // Stays true only if no key clamps to 0, in which case a starting frame is built
                // below.
                boolean animationFrameAlreadyPresent = true;

                for (int i = 0; i < count; i++) {
                    String key = frameKeys.getString(i);

                    // Strips "%" and clamps to 0..100, so "25%" gives 25, "150%" gives 100 and
                    // "-10%" gives 0; a non-numeric key throws NumberFormatException. Keys that
                    // clamp to the same value overwrite each other, and the later one in names()
                    // order wins.
                    int flooredAndClippedFrame = Math.min(Math.max(0, Integer.parseInt(frameKeys.getString(i).replace("%", ""))), 100);

                    if (flooredAndClippedFrame == 0) {
                        animationFrameAlreadyPresent = false;
                    }

                    JSONObject value = keyFrameObject.getJSONObject(key);

                    keyframes.put(flooredAndClippedFrame, value);
                }

                // The view supplies the current values; without one, the frames begin at the
                // smallest given percentage.
                if (animationFrameAlreadyPresent && attachedView != null) {
                    //inject starting values

                    JSONObject initialValues = new JSONObject();
                    initialValues.put("top", attachedView.getY() + "px");
                    initialValues.put("left", attachedView.getX() + "px");
                    initialValues.put("width", attachedView.getWidth() + "px");
                    initialValues.put("height", attachedView.getHeight() + "px");

                    // Bottom and right are distances from the screen edges: with screen height
                    // 1920, y 100 and height 200 this stores "1620.0px", since getY returns a
                    // float.
                    initialValues.put("bottom", (Utils.getScreenHeight() - attachedView.getY() - attachedView.getHeight()) + "px");
                    initialValues.put("right", (Utils.getScreenWidth() - attachedView.getX() - attachedView.getWidth()) + "px");
                    // An alpha of 0.5 becomes "50%"; the int cast truncates any fraction.
                    initialValues.put("opacity", (int) (attachedView.getAlpha() * 100) + "%");

                    keyframes.put(0, initialValues);
                }
            }
        }

        if (attachedView == null) {
            Log.w(TAG, "Null view is passed to animation");
        } else {
            view = new WeakReference<>(attachedView);
        }
    }

    /**
     * Two animations are equal when their ids match, so animations without an id (all "") equal
     * each other; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof TemplatedAnimation) {
            TemplatedAnimation anim = (TemplatedAnimation)obj;

            return anim.id.equals(id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
