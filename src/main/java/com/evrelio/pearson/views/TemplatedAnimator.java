package com.evrelio.pearson.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.helpers.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives view animations described by JSON keyframes. Animations are registered per screen and per
 * trigger name, and a whole trigger batch is started together.
 */
public class TemplatedAnimator {

    public static final String TAG = "TemplatedAnimator";
    /**
     * Keyed first by screen name, then by trigger name. Each set holds every animation that starts
     * together when that trigger fires on that screen.
     */
    public static Map<String, Map<String, Set<TemplatedAnimation>>> screenToTriggerToAnimationsMap = new HashMap<String, Map<String, Set<TemplatedAnimation>>>();

    /**
     * Reset registered animations for the specified screen.
     *
     * @param screen name of the screen for which all animations are to be removed
     */
    public static void reset(String screen) {
        Log.d(TAG, "reset: " + screen);
        // Replaces the screen's trigger map with an empty one rather than removing it, so lookups
        // for this screen find no trigger until animations are registered again.
        screenToTriggerToAnimationsMap.put(screen, new HashMap<String, Set<TemplatedAnimation>>());
    }

    /**
     * Returns the animation whose delay plus duration ends last, or null for an empty set. For
     * example, delay 200 with duration 300 (500) wins over delay 0 with duration 400 (400). On a
     * tie the first one the iterator returned is kept.
     */
    public static TemplatedAnimation longestAnimationFrom(Set<TemplatedAnimation> animations) {

        if (animations.size() <= 0) {
            return null;
        }

        TemplatedAnimation longestAnimation = animations.iterator().next();

        int longestDuration = longestAnimation.delayMilliSeconds + longestAnimation.durationMilliSeconds;

        // a little more complicated approach but does not require sorting
        for (TemplatedAnimation animation : animations) {
            int currentDuration = animation.delayMilliSeconds + animation.durationMilliSeconds;
            if (currentDuration > longestDuration) {
                longestAnimation = animation;
                longestDuration = currentDuration;
            }
        }

        return longestAnimation;
    }

    /**
     * The shared callback runs at once on the calling thread. The local handler is posted 500 ms
     * later on the current thread's looper, so the view restore happens after the shared callback
     * has had its effect.
     */
    private static void animationsCompleted(Runnable onAnimationsCompleted, Runnable onLocalAnimationsCompleted) {

        Log.d(TAG, "animationsCompleted");

        if (onAnimationsCompleted != null) {
            onAnimationsCompleted.run();
        }

        if (onLocalAnimationsCompleted != null) {
            // run the local completion code after a delay
            new Handler().postDelayed(onLocalAnimationsCompleted, 500L);
        }
    }

    /**
     * Runs animations for the specified trigger for the specified screen.
     *
     * @param trigger  type of animation to run (eg: onArticleSelected)
     * @param screen   name of the currently visible screen
     * @param callback optional method that is executed when animations for this trigger are completed
     */
    public static void runAnimationsFor(String trigger, String screen, Runnable callback) {
        runAnimationsFor(trigger, screen, null, null, callback);
    }

    /**
     * Runs animations for the specified trigger for the specified screen. The initial position and size of the view that launched this activity is provided so that it can be used in keyframes.
     *
     * @param trigger  type of animation to run (eg: onArticleSelected)
     * @param screen   name of the currently visible screen
     * @param srcFrame optional position and size of the source view, used for "$srcFrame" keyframes
     * @param srcImage optional image url, used for "$src.image" keyframes
     * @param callback optional method that is executed when animations for this trigger are completed
     */
    public static void runAnimationsFor(final String trigger, String screen, Rect srcFrame, String srcImage, final Runnable callback) {

        Log.d(TAG, "runAnimationsFor: " + trigger + " screen: " + screen);

        // Any missing level (screen or trigger) falls through to the else branch, which still
        // reports completion. Callers always get their callback, even when nothing is registered.
        if ((screenToTriggerToAnimationsMap != null) && (screenToTriggerToAnimationsMap.get(screen) != null) && (screenToTriggerToAnimationsMap.get(screen).get(trigger) != null)) {

            final Set<TemplatedAnimation> animations = screenToTriggerToAnimationsMap.get(screen).get(trigger);
            Log.d(TAG, "runAnimationsFor: found " + (animations != null ? animations.size() : 0) + " animations");

            Runnable localCompletionHandler = null;

            // Only these triggers restore the views afterwards. Animations for other triggers
            // leave the views in their final animated state.
            if (trigger.equals("onArticleSelected") || trigger.equals("onSectionSelected") || trigger.equals("onPageWillDisappear") || trigger.equals("onNextArticleSelected")) {

                Log.d(TAG, "Restore initial state after animations");

                // put the animated views back into their initial state once the animations are done
                localCompletionHandler = new Runnable() {
                    @Override
                    public void run() {

                        // Iterates the same set that was started. Views whose weak references were
                        // cleared are skipped.
                        for (TemplatedAnimation animation : animations) {
                            if (animation.view != null) {
                                View view = animation.view.get();
                                Log.d(TAG, "localOnComplete for view from " + animation.id);
                                if (view != null) {
                                    restoreInitialValuesFromTags(view);
                                }
                            }
                        }
                    }
                };
            }

            Log.d(TAG, "Starting " + animations.size() + " animations for the trigger: " + trigger);

            // Only one animator carries the callbacks, so completion is reported once per batch.
            // It fires when that animator ends or is cancelled, even if a shorter one is still
            // running.
            TemplatedAnimation longestAnimation = longestAnimationFrom(animations);

            for (TemplatedAnimation animation : animations) {
                // only the longest animation of the batch reports completion
                if (animation == longestAnimation) {
                    run(animation, srcFrame, srcImage, callback, localCompletionHandler);
                } else {
                    run(animation, srcFrame, srcImage, null, null);
                }
            }
        } else {
            Log.d(TAG, "No animations to run for the trigger: " + trigger);
            animationsCompleted(callback, null);
        }
    }

    /**
     * Applies the first keyframe of each of the specified animations.
     *
     * @param animations animations to get the first keyframes from
     */
    public static void applyFirstKeyFrameImmediately(List<TemplatedAnimation> animations) {
        for (TemplatedAnimation animation : animations) {
            applyFirstKeyFrameImmediately(animation);
        }
    }

    /**
     * Applies the first keyframe of the specified animation once the view has been laid out.
     *
     * @param animation animation to get the first keyframe from
     */
    public static void applyFirstKeyFrameImmediately(final TemplatedAnimation animation) {

        Log.d(TAG, "applyFirstKeyFrameImmediately");

        if (animation == null) return;
        if (animation.view == null) return;

        final View targetView = animation.view.get();

        if (targetView == null) return;

        ViewTreeObserver vto = targetView.getViewTreeObserver();
        // Waits for a layout pass so the view's width and height are known when "$width"/"$height"
        // are resolved. The listener removes itself after the first call, so the keyframe is
        // applied only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Expects a keyframe stored under key 0. Passing it as both start and end with
                // fraction 0 simply snaps the view to that keyframe.
                JSONObject firstKeyframe = animation.keyframes.get(0);
                applyAnimation(firstKeyframe, firstKeyframe, 0, targetView, null);
                ViewTreeObserver obs = targetView.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16. Older releases have the
                // differently named method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Runs a property animation based on the specified animation definition.
     *
     * @param animation animation to run
     * @param srcFrame optional position and size of the source view
     * @param srcImage optional image url used for "$src.image" keyframes
     * @param onAnimationCompleted optional handler that will be executed when the current animation ends or is cancelled
     * @param onLocalAnimationCompleted optional handler that will be executed shortly after the current
     *                                  animation ends or is cancelled
     */
    public static void run(final TemplatedAnimation animation, final Rect srcFrame, final String srcImage, final Runnable onAnimationCompleted, final Runnable onLocalAnimationCompleted) {

        // Only a weak reference is captured, so a running animator does not keep a detached view
        // alive.
        final WeakReference<View> viewPointer = animation.view;

        // Animates a plain 0..1 fraction. The keyframes decide which view properties change.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(animation.durationMilliSeconds);
        animator.setStartDelay(animation.delayMilliSeconds);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                View view = null;
                if (viewPointer != null) {
                    view = viewPointer.get();
                }

                // if there is a problem with the reference then break
                if (view == null) {
                    // Cancelling triggers onAnimationCancel, so completion callbacks still run
                    // when the view has gone.
                    valueAnimator.cancel();
                    return;
                }

                float animationFractionReversed = valueAnimator.getAnimatedFraction();
                // Keyframe keys are percentages of the animation. For example, fraction 0.37 gives
                // position 37, which falls between keys 25 and 50.
                int animationPosition = (int) (animationFractionReversed * 100);

                // Find out which 2 keyframes we are between
                JSONObject nextKeyFrame = animation.keyframes.get(0);
                JSONObject beforeKeyFrame = nextKeyFrame;
                int nextKeyFrameTime = 0;
                int beforeKeyFrameTime = 0;
                // Assumes the keys iterate in ascending order and that key 0 exists. If no key is
                // at or after the position, nextKeyFrame stays at key 0.
                for (Integer keyFrameTime : animation.keyframes.keySet()) {

                    // the first keyframe at or after the current position is the 'nextKeyFrame'
                    if (keyFrameTime >= animationPosition) {
                        nextKeyFrame = animation.keyframes.get(keyFrameTime);
                        nextKeyFrameTime = keyFrameTime;
                        break;
                    }

                    // otherwise it becomes the 'beforeKeyFrame'
                    beforeKeyFrame = animation.keyframes.get(keyFrameTime);
                    beforeKeyFrameTime = keyFrameTime;
                }

                // show the source image when the keyframe asks for it
                if (beforeKeyFrame.has("image")) {

                    String src = null;

                    try {
                        src = beforeKeyFrame.getString("image");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (src != null) {

                        if (src.equals("$src.image")) {
                            // The first SimpleDraweeView found inside the animated view receives
                            // the source image URL.
                            SimpleDraweeView imageView = (SimpleDraweeView) Utils.getViewByType(view, SimpleDraweeView.class);
                            if (imageView != null) {
                                imageView.setImageURI(srcImage);
                            }
                        }
                    }
                }

                // Interpolates using the fraction between the two keyframes.
                float keyFrameFraction = animationFractionReversed;
                if (nextKeyFrameTime > beforeKeyFrameTime) {
                    keyFrameFraction = Math.min(1f, (animationFractionReversed * 100 - beforeKeyFrameTime) / (nextKeyFrameTime - beforeKeyFrameTime));
                }
                applyAnimation(beforeKeyFrame, nextKeyFrame, keyFrameFraction, view, srcFrame);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {

            private boolean completed = false;

            private void complete() {
                if (!completed) {
                    completed = true;
                    animationsCompleted(onAnimationCompleted, onLocalAnimationCompleted);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // End and cancel share one path, so callers get exactly one completion for either
                // outcome.
                complete();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                complete();
            }
        });

        if (animation.view != null) {
            View view = animation.view.get();
            if (view != null) {
                // Stored before start so the values captured are the pre-animation state.
                storeInitialValuesInTags(view);
            }
        }

        // animator.start() is a non-blocking call
        animator.start();
    }


    /**
     * Gets the dimension depending on the provided property name and json object
     *
     * @param propertyKey property name
     * @param json        property object
     * @param activity    reference to the current context
     * @param view        view whose size is used for "$width" and "$height"
     * @return the dimension, never less than -1
     * @throws JSONException if the property is missing from the json object
     */
    public static int getDimension(String propertyKey, JSONObject json, Context activity, View view) throws JSONException {

        String stringVal = json.getString(propertyKey);

        // "$width" and "$height" return the view's current size in pixels and are not clamped.
        if (stringVal.equals("$width")) {
            return view.getWidth();
        } else if (stringVal.equals("$height")) {
            return view.getHeight();
        }

        // Clamped so that any negative result becomes -1. Callers treat a negative value as "full
        // screen size".
        return Math.max(-1, TemplatedStyle.getDimension(propertyKey, json, AppDetails.baseActivity));
    }

    /**
     * Replaces special keywords in the keyframe json object with actual values. For example, "$srcFrame" with provided "frame" property value.
     *
     * @param keyframe a json keyframe object
     * @param frame    the same property that is referred to by '$srcFrame' in the keyframe (if any)
     * @return an updated json object
     */
    private static JSONObject updateKeyframe(JSONObject keyframe, Rect frame) {

        try {
            if ((frame != null) && keyframe.has("frame") && keyframe.getString("frame").equals("$srcFrame")) {

                // A copy is made so the substitution never alters the registered keyframe, which
                // later runs reuse.
                JSONObject localKeyframe = Utils.clone(keyframe);

                int left = Utils.pxToDpRigth(AppDetails.baseActivity, frame.left);
                int top = Utils.pxToDpRigth(AppDetails.baseActivity, frame.top);
                int right = Utils.pxToDpRigth(AppDetails.baseActivity, frame.right);
                int bottom = Utils.pxToDpRigth(AppDetails.baseActivity, frame.bottom);

                // Callers pack the size into the Rect's right and bottom (new Rect(x, y, w, h)),
                // so those are written as "width" and "height", all as px strings.
                localKeyframe.put("left", left + "px");
                localKeyframe.put("top", top + "px");
                localKeyframe.put("width", right + "px");
                localKeyframe.put("height", bottom + "px");

                return localKeyframe;

            } else if (keyframe.has("right") && (!keyframe.has("left") || !keyframe.has("width"))) {

                // copy so that derived properties do not change the original keyframe
                return Utils.clone(keyframe);

            } else if (keyframe.has("bottom") && (!keyframe.has("top") || !keyframe.has("height"))) {

                // copy so that derived properties do not change the original keyframe
                return Utils.clone(keyframe);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return keyframe;
    }

    /**
     * Applies an animation part based on its previous and next keyframe, and the current view
     *
     * @param previousKeyFrame          JSONObject holding information about start keyframe
     * @param nextKeyFrame              JSONObject holding information about end keyframe
     * @param animationFractionReversed fraction from start frame to end frame
     * @param view                      view which will be updated as per animation
     * @param frame                     optional initial position and size of the view from calling activity
     */
    public static void applyAnimation(JSONObject previousKeyFrame, JSONObject nextKeyFrame, float animationFractionReversed, View view, Rect frame) {

        // Keyframes are resolved on every frame, including "$srcFrame" substitution and derivation
        // from right/bottom.
        if ((previousKeyFrame == null) || (nextKeyFrame == null) || (view == null)) return;

        // update the keyframes by replacing $srcFrame parameter
        previousKeyFrame = updateKeyframe(previousKeyFrame, frame);
        nextKeyFrame = updateKeyframe(nextKeyFrame, frame);

        try {
            int height = Utils.getScreenHeight();
            int width = Utils.getScreenWidth();

            // screen width
            if (nextKeyFrame.has("right")) {

                int screenWidth = Utils.pxToDpRigth(AppDetails.baseActivity, width);

                // derive the left property from the right and width properties
                if (!nextKeyFrame.has("left")) {
                    if (nextKeyFrame.has("width")) {
                        int localRight = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("right", nextKeyFrame, AppDetails.baseActivity, view));
                        int localWidth = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("width", nextKeyFrame, AppDetails.baseActivity, view));

                        // a negative width stands for the full screen width
                        if (localWidth < 0) {
                            localWidth = screenWidth;
                        }

                        // Example: a screen 360 wide with right 16 and width 100 gives left 360 -
                        // 16 - 100 = 244. A negative width counts as the whole screen, so left
                        // becomes -right.
                        nextKeyFrame.put("left", (screenWidth - localRight - localWidth) + "px");
                    }
                } else if (!nextKeyFrame.has("width")) { // use left and right property to get width
                    if (nextKeyFrame.has("left")) {
                        int localRight = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("right", nextKeyFrame, AppDetails.baseActivity, view));
                        int localLeft = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("left", nextKeyFrame, AppDetails.baseActivity, view));
                        // Example: a screen 360 wide with left 20 and right 16 gives width 324.
                        nextKeyFrame.put("width", (screenWidth - localRight - localLeft) + "px");
                    }
                }
            }

            // same screen height code
            if (nextKeyFrame.has("bottom")) {

                int screenHeight = Utils.pxToDpRigth(AppDetails.baseActivity, height);

                // derive the top property from the bottom and height properties
                if (!nextKeyFrame.has("top")) {
                    if (nextKeyFrame.has("height")) {
                        int localBottom = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("bottom", nextKeyFrame, AppDetails.baseActivity, view));
                        int localHeight = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("height", nextKeyFrame, AppDetails.baseActivity, view));

                        // a negative height stands for the full screen height
                        if (localHeight < 0) {
                            localHeight = screenHeight;
                        }

                        nextKeyFrame.put("top", (screenHeight - localBottom - localHeight) + "px");
                    }
                } else if (!nextKeyFrame.has("height")) {

                    if (nextKeyFrame.has("top")) {
                        int localTop = 0;
                        if (nextKeyFrame.has("top")) {
                            localTop = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("top", nextKeyFrame, AppDetails.baseActivity, view));
                        }

                        int bottom = 0;
                        if (nextKeyFrame.has("bottom")) {
                            bottom = Utils.pxToDpRigth(AppDetails.baseActivity, TemplatedAnimator.getDimension("bottom", nextKeyFrame, AppDetails.baseActivity, view));
                        }

                        // Both has() checks are already guaranteed by the enclosing conditions.
                        // Example: a screen 640 tall with top 40 and bottom 0 gives height 600.
                        nextKeyFrame.put("height", (screenHeight - bottom - localTop) + "px");
                    }
                }
            }

            String[] properties = new String[]{"top", "bottom", "left", "right", "width", "height", "opacity"};

            // These are the start values when the previous keyframe lacks the property. Top
            // defaults to the screen height and left to the screen width, so the view comes in
            // from the bottom or right edge. Width, height and opacity start from 0.
            int[] defaultValues = new int[]{height, 0, width, 0, 0, 0, 0};

            for (int i = 0; i < properties.length; i++) {

                String property = properties[i];

                if (nextKeyFrame.has(property)) {

                    int defaultValue = defaultValues[i];

                    int startVal = defaultValue;

                    int endVal;
                    if (property.equals("opacity")) {
                        // Opacity is a percentage, with or without "%", clamped to 0..100. For
                        // example, "50%" gives alpha 0.5 at the end. A non-numeric value throws
                        // NumberFormatException, which is not caught here.
                        endVal = Math.min(Math.max(0, Integer.parseInt(nextKeyFrame.getString(property).replace("%", ""))), 100);
                        if (previousKeyFrame.has(property)) {
                            startVal = Math.min(Math.max(0, Integer.parseInt(previousKeyFrame.getString(property).replace("%", ""))), 100);
                        }
                    } else {
                        endVal = TemplatedAnimator.getDimension(property, nextKeyFrame, AppDetails.baseActivity, view);

                        if (previousKeyFrame.has(property)) {
                            startVal = TemplatedAnimator.getDimension(property, previousKeyFrame, AppDetails.baseActivity, view);
                        }
                    }

                    if (property.equals("top")) {
                        float value = (1 - animationFractionReversed) * startVal + endVal * animationFractionReversed;
                        Log.d(TAG, "setY: " + value);
                        view.setY(value);
                    } else if (property.equals("left")) {
                        float value = (1 - animationFractionReversed) * startVal + endVal * animationFractionReversed;
                        Log.d(TAG, "setX: " + value);
                        view.setX(value);
                    } else if (property.equals("width")) {

                        // A negative (-1) width means the full screen width in pixels.
                        if (endVal < 0) {
                            endVal = width;
                        }

                        if (startVal < 0) {
                            startVal = width;
                        }

                        int value = (int) ((1 - animationFractionReversed) * startVal + endVal * animationFractionReversed);
                        Log.d(TAG, "setWidth: " + value);
                        view.getLayoutParams().width = value;
                        // Width and height go through the layout params and need a relayout.
                        // Position and alpha use setX/setY/setAlpha directly.
                        view.requestLayout();
                    } else if (property.equals("height")) {

                        if (endVal < 0) {
                            endVal = height;
                        }

                        if (startVal < 0) {
                            startVal = height;
                        }

                        int value = (int) ((1 - animationFractionReversed) * startVal + endVal * animationFractionReversed);
                        Log.d(TAG, "setHeight: " + value);
                        view.getLayoutParams().height = value;
                        view.requestLayout();
                    } else if (property.equals("opacity")) {
                        float value = ((1 - animationFractionReversed) * startVal + endVal * animationFractionReversed) / 100;
                        Log.d(TAG, "setAlpha: " + value);
                        view.setAlpha(value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores initial values of a specified view by putting them inside view tags. This can be later used to restore a view to its original state.
     *
     * @param view the specified view whose initial values are to be saved
     */
    private static void storeInitialValuesInTags(View view) {

        Log.d(TAG, "storeInitialValuesInTags");

        // do this only for the first time when the animations will be run, doing it later will replace it with modified values
        if (view.getTag(R.id.tag_id_animations_initial_x_value) == null) {
            view.setTag(R.id.tag_id_animations_initial_x_value, view.getX());
            view.setTag(R.id.tag_id_animations_initial_y_value, view.getY());
            // The stored width and height are the layout param values, which may be MATCH_PARENT
            // or WRAP_CONTENT, not the measured size.
            view.setTag(R.id.tag_id_animations_initial_width_value, view.getLayoutParams().width);
            view.setTag(R.id.tag_id_animations_initial_height_value, view.getLayoutParams().height);
            view.setTag(R.id.tag_id_animations_initial_opacity_value, view.getAlpha());
        }
    }

    /**
     * Restores a view back to its initial state (for any previously stored values for it).
     * The stored values are cleared afterwards.
     *
     * @param view the specified view whose initial values are to be restored
     */
    private static void restoreInitialValuesFromTags(View view) {

        Log.d(TAG, "restoreInitialValuesFromTags");

        Object val;

        val = view.getTag(R.id.tag_id_animations_initial_x_value);
        // The type checks skip values that some other code stored under the same tag ids.
        if (val != null && val instanceof Float) {
            view.setX(((Float) val).floatValue());
            view.setTag(R.id.tag_id_animations_initial_x_value, null);
        }

        val = view.getTag(R.id.tag_id_animations_initial_y_value);
        if (val != null && val instanceof Float) {
            view.setY(((Float) val).floatValue());
            view.setTag(R.id.tag_id_animations_initial_y_value, null);
        }

        val = view.getTag(R.id.tag_id_animations_initial_width_value);
        if ((val != null) && (val instanceof Integer)) {
            // Layout params are changed without requestLayout. The new size takes effect at the
            // view's next layout pass.
            view.getLayoutParams().width = ((Integer) val).intValue();
            view.setTag(R.id.tag_id_animations_initial_width_value, null);
        }

        val = view.getTag(R.id.tag_id_animations_initial_height_value);
        if ((val != null) && (val instanceof Integer)) {
            view.getLayoutParams().height = ((Integer) val).intValue();
            view.setTag(R.id.tag_id_animations_initial_height_value, null);
        }

        val = view.getTag(R.id.tag_id_animations_initial_opacity_value);
        if ((val != null) && (val instanceof Float)) {
            view.setAlpha(((Float) val).floatValue());
            view.setTag(R.id.tag_id_animations_initial_opacity_value, null);

            Log.d(TAG, "opacity: " + val + " for view: " + view.getClass().getSimpleName());
        }
    }
}
