/*
 * Maps a pair of enter and exit transitions to a pair of animator resource IDs. Each requested
 * duration is first snapped to the nearest entry in a fixed duration table. The transition type
 * then picks a family of animators, and the snapped duration picks the member of that family. The
 * result is returned in a Pair with the enter resource first and the exit resource second.
 */
package com.evrelio.pearson.helpers;

import android.support.v4.util.Pair;

import com.evrelio.pearson.R;
import com.evrelio.pearson.views.TemplatedView.TransitionAnimation;
import com.evrelio.pearson.views.TemplatedView.TransitionAnimationType;

public class TransitionAnimationResources {

	@SuppressWarnings("unused")
	private static final String TAG = TransitionAnimationResources.class.getSimpleName();

	/**
	 * Ascending durations, presumably in milliseconds; each value has matching animator resources
	 * for every family in getAnimationResources, so the two must be changed together.
	 */
	private static final int[] DURATIONS = { 0, 300, 600, 1000, 1500, 2000, 3000, 4000, 5000 };

	/**
	 * Linear scan that keeps the entry with the smallest absolute difference. Anything above 5000
	 * snaps to 5000, and anything below 0 snaps to 0.
	 */
	private static int closestDurationTo(int duration) {
		int closestDuration = DURATIONS[0];
		int diff = Math.abs(duration - DURATIONS[0]);

		for (int i = 1; i < DURATIONS.length; i++) {
			int newDiff = Math.abs(duration - DURATIONS[i]);
			// Strict less-than keeps the earlier, smaller entry on ties: 450 is 150 away from both
			// 300 and 600, so it returns 300.
			if (newDiff < diff) {
				closestDuration = DURATIONS[i];
				diff = newDiff;
			}
		}
		return closestDuration;
	}

	/**
	 * Both arguments must be non-null, since their duration and type fields are read directly.
	 */
	public static Pair<Integer, Integer> getAnimationResources(TransitionAnimation enter, TransitionAnimation exit) {
		int closestEnterDuration = closestDurationTo(enter.duration);
		// FADE selects the appear_* family and SLIDE_VERTICAL selects slide_from_bottom_*. Every
		// other type falls through to slide_in_left_*. For example, a FADE enter of 1200 snaps to
		// 1000 and yields R.animator.appear_1000.
		int enterFader = (enter.type == TransitionAnimationType.FADE) ? (closestEnterDuration == 0 ? R.animator.appear_0 : closestEnterDuration == 300 ? R.animator.appear_300
				: closestEnterDuration == 600 ? R.animator.appear_600 : closestEnterDuration == 1000 ? R.animator.appear_1000 : closestEnterDuration == 1500 ? R.animator.appear_1500
						: closestEnterDuration == 2000 ? R.animator.appear_2000 : closestEnterDuration == 3000 ? R.animator.appear_3000 : closestEnterDuration == 4000 ? R.animator.appear_4000
								: closestEnterDuration == 5000 ? R.animator.appear_5000 : R.animator.appear)
				: (enter.type == TransitionAnimationType.SLIDE_VERTICAL) ? (closestEnterDuration == 0 ? R.animator.slide_from_bottom_0 : closestEnterDuration == 300 ? R.animator.slide_from_bottom_300
						: closestEnterDuration == 600 ? R.animator.slide_from_bottom_600 : closestEnterDuration == 1000 ? R.animator.slide_from_bottom_1000
								: closestEnterDuration == 1500 ? R.animator.slide_from_bottom_1500 : closestEnterDuration == 2000 ? R.animator.slide_from_bottom_2000
										: closestEnterDuration == 3000 ? R.animator.slide_from_bottom_3000 : closestEnterDuration == 4000 ? R.animator.slide_from_bottom_4000
												: closestEnterDuration == 5000 ? R.animator.slide_from_bottom_5000 : R.animator.slide_from_bottom)
						: (closestEnterDuration == 0 ? R.animator.slide_in_left_0 : closestEnterDuration == 300 ? R.animator.slide_in_left_300 : closestEnterDuration == 600 ? R.animator.slide_in_left_600
								: closestEnterDuration == 1000 ? R.animator.slide_in_left_1000 : closestEnterDuration == 1500 ? R.animator.slide_in_left_1500
										: closestEnterDuration == 2000 ? R.animator.slide_in_left_2000 : closestEnterDuration == 3000 ? R.animator.slide_in_left_3000 : closestEnterDuration == 4000 ? R.animator.slide_in_left_4000
												: closestEnterDuration == 5000 ? R.animator.slide_in_left_5000 : R.animator.slide_in_left);
		// The exit side mirrors the enter side with its own families: disappear_* for FADE,
		// slide_from_top_* for SLIDE_VERTICAL, and slide_out_right_* for any other type.
		int closestExitDuration = closestDurationTo(exit.duration);
		int exitFader = exit.type == TransitionAnimationType.FADE ? (closestExitDuration == 0 ? R.animator.disappear_0 : closestExitDuration == 300 ? R.animator.disappear_300
				: closestExitDuration == 600 ? R.animator.disappear_600 : closestExitDuration == 1000 ? R.animator.disappear_1000 : closestExitDuration == 1500 ? R.animator.disappear_1500
						: closestExitDuration == 2000 ? R.animator.disappear_2000 : closestExitDuration == 3000 ? R.animator.disappear_3000 : closestExitDuration == 4000 ? R.animator.disappear_4000
								: closestExitDuration == 5000 ? R.animator.disappear_5000 : R.animator.disappear)
				: (exit.type == TransitionAnimationType.SLIDE_VERTICAL) ? (closestExitDuration == 0 ? R.animator.slide_from_top_0 : closestExitDuration == 300 ? R.animator.slide_from_top_300
						: closestExitDuration == 600 ? R.animator.slide_from_top_600 : closestExitDuration == 1000 ? R.animator.slide_from_top_1000
								: closestExitDuration == 1500 ? R.animator.slide_from_top_1500 : closestExitDuration == 2000 ? R.animator.slide_from_top_2000 : closestExitDuration == 3000 ? R.animator.slide_from_top_3000
										: closestExitDuration == 4000 ? R.animator.slide_from_top_4000 : closestExitDuration == 5000 ? R.animator.slide_from_top_5000 : R.animator.slide_from_top)
						: (closestExitDuration == 0 ? R.animator.slide_out_right_0 : closestExitDuration == 300 ? R.animator.slide_out_right_300 : closestExitDuration == 600 ? R.animator.slide_out_right_600
								: closestExitDuration == 1000 ? R.animator.slide_out_right_1000 : closestExitDuration == 1500 ? R.animator.slide_out_right_1500
										: closestExitDuration == 2000 ? R.animator.slide_out_right_2000 : closestExitDuration == 3000 ? R.animator.slide_out_right_3000 : closestExitDuration == 4000 ? R.animator.slide_out_right_4000
												: closestExitDuration == 5000 ? R.animator.slide_out_right_5000 : R.animator.slide_out_right);

		return new Pair<Integer, Integer>(enterFader, exitFader);
	}
}
