/*
 * Builds an article page from the PreviewApp's template JSON and mapping file, and rebuilds it
 * when an "orientationChanged" local broadcast arrives. onViewCreated resets the per-page state
 * kept under "articlePage" in AppDetails, builds the content and tracks a screen event. The
 * receiver is registered only between onResume and onPause, and it waits for the next global
 * layout before rebuilding. Page animations run only on the first build; during a rebuild the
 * global animation flag is turned off and then restored.
 */
package com.evrelio.pearson.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.TemplatedAnimator;
import com.evrelio.pearson.views.TemplatedView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedArticleReaderFragment extends BaseFragment {
	private static final String TAG = TemplatedArticleReaderFragment.class.getSimpleName();

	private RelativeLayout baseLayout;

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		LocalBroadcastManager.getInstance(AppDetails.baseActivity).registerReceiver(broadcastReceiver,
				new IntentFilter("orientationChanged"));
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		LocalBroadcastManager.getInstance(AppDetails.baseActivity).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Measured width of the root view, or 0 when the view does not exist yet or has not been
	 * measured.
	 */
	public float getWidth() {
		float screenWidth = 0;

		if (getView() != null) {
			screenWidth = getView().getMeasuredWidth();
		}
		return screenWidth;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View v = null;

		// The superclass view is tried only when there is saved state; otherwise, or if it returns
		// null, the layout is inflated.
		if (savedInstanceState != null) {
			v = super.onCreateView(inflater, container, savedInstanceState);
		}

		if (v == null) {
			v = inflater.inflate(R.layout.templated_homescreen_fragment, container, false);
		}

		return v;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		// Both "articlePage" entries are reset before createContent, so each new view starts at
		// tab 0 with an empty view map.
		AppDetails.selectedTabIndexToKeepOnRotation.put("articlePage", 0);

		//  create map of templated views for this page
		AppDetails.allTemplatedViews.put("articlePage", new HashMap<>());

		//  Create the flipbook downloader for this page
		TemplatedView.createFlipbookDownloader("articlePage");

		createContent(view, false);

		Utils.trackEvent("screen_article_page");
	}


	@SuppressLint("NewApi")
	private void createContent(View view, boolean orientationChange) {
		if (view == null) {
			Log.w(TAG, "rootView is lost, can't do anything");

			return;
		}

		// The global flag is saved so a rotation rebuild can switch animations off and put the
		// previous value back afterwards.
		boolean isAnimationsEnabledValue = AppDetails.isAnimationsEnabled;

		if (orientationChange) {
			//  Disable animation if called from brodcastReceiver (eg orientation change)
			AppDetails.isAnimationsEnabled = false;
		}

		baseLayout = (RelativeLayout) view.findViewById(R.id.base_layout);

		//  Reset for rotate
		baseLayout.removeAllViews();

		PreviewApp previewApp = PreviewApp.getInstance();

		JSONObject templateJson = previewApp.hs_template;
		JSONObject templateData = previewApp.hs_template_mapping_file;

		View parsedHsFragment = null;

		try {
			// Template and mapping data come from the PreviewApp singleton and are parsed into one
			// view tree.
			parsedHsFragment = TemplatedView.parseTemplateJson(templateJson,
					templateData,
					AppDetails.baseActivity,
					true,
					2
			);

		} catch (JSONException e) {
			Log.e(TAG, "Error calling parseTemplateJson: " + e);
			e.printStackTrace();
		}

		// If parsing failed, the base layout stays empty, because it was cleared above.
		if (parsedHsFragment != null) {
			TemplatedView.setOrientationFromTag(parsedHsFragment);
			baseLayout.addView(parsedHsFragment);
		} else {
			Log.w(TAG, "Error parsing template");
		}

		if (orientationChange) {
			AppDetails.isAnimationsEnabled = isAnimationsEnabledValue;
		} else {
			// only do the animations the first run
			if (AppDetails.isAnimationsEnabled) {
				TemplatedAnimator.runAnimationsFor("onPageAppeared", "articlePage", null);
			}
		}
	}

	/**
	 * Because the listener removes itself after its first call, each broadcast triggers exactly
	 * one rebuild. Any exception, for example a null view, is caught and only printed.
	 */
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "orientation changed");
			try {
				if (getActivity() != null) {
					//  Recreate when orientation changes...call createContent(view) when new layout has been created
					final View view = getView();
					ViewTreeObserver vto = view.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							createContent(getView(), true);

							ViewTreeObserver obs = view.getViewTreeObserver();

							// removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older
							// versions only have the deprecated removeGlobalOnLayoutListener.
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								obs.removeOnGlobalLayoutListener(this);
							} else {
								obs.removeGlobalOnLayoutListener(this);
							}
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};
}
