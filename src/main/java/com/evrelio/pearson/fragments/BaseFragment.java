/*
 * Base fragment whose one static switch replaces every transition animation with an empty
 * zero-length one.
 */
package com.evrelio.pearson.fragments;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;

public abstract class BaseFragment extends Fragment {
    /**
     * volatile so a change made on any thread is seen by the next transition.
     */
    public static volatile boolean disableFragmentAnimations = false;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (disableFragmentAnimations) {
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
