/*
 * Builds the single-category index page from the same PreviewApp home-screen template that the
 * home fragment uses, with a different final parse argument, and records a screen_index_page
 * event. onViewCreated resets the shared state under the "indexPage" key and builds the template
 * with its page-appear animation. While the fragment is resumed, an "orientationChanged" local
 * broadcast rebuilds the template once, with animations off, after the next layout pass.
 */
package com.evrelio.pearson.fragments;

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

public class TemplatedSingleCategoryViewFragment extends BaseFragment {
    private static final String TAG = "TemplatedSingleCategoryViewFragment";

    private RelativeLayout baseLayout;
    /**
     * Defers the rebuild to the next global layout, so the template sees the rotated dimensions.
     * Any exception is printed and dropped.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "orientation changed");

            try {
                if (getActivity() != null) {
                    final View view = getView();

                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            createContent(getView(), true);

                            // Runs once: the listener is removed after its first call, using the
                            // pre-API-16 method name on older devices.
                            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                viewTreeObserver.removeGlobalOnLayoutListener(this);
                            } else {
                                viewTreeObserver.removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // The receiver is registered only between onResume and onPause.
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
     * Returns the root view's measured width in pixels, or 0 before a view exists or has been
     * measured.
     */
    public float getWidth() {
        if (getView()!=null) {
            return getView().getMeasuredWidth();
        } else {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The base class is consulted only when restoring from saved state; otherwise, or if it
        // returns null, the shared home-screen layout is inflated.
        View rootView = null;
        if (savedInstanceState != null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.templated_homescreen_fragment, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Starts the "indexPage" tab index at 0 and gives the page an empty templated-view map.
        // The home fragment opens articles under this same key.
        AppDetails.selectedTabIndexToKeepOnRotation.put("indexPage", 0);
        AppDetails.allTemplatedViews.put("indexPage",
                                         new HashMap<>());
        TemplatedView.createFlipbookDownloader("indexPage");

        // With skipAnimations false, the page-appear animation runs if animations are enabled
        // globally.
        createContent(view, false);

        Utils.trackEvent("screen_index_page");
    }

    // When skipAnimations is set, animations are disabled while the template is rebuilt and no page animation runs
    private void createContent(View rootView, boolean skipAnimations) {
        if (rootView == null) {
            Log.w(TAG, "rootView is lost, can't do anything");
            return;
        }

        // The global animation flag is held off during a rotation rebuild and restored before the
        // method returns; the page animation branch below is skipped in that case.
        boolean isAnimationsEnaled = AppDetails.isAnimationsEnabled;
        if(skipAnimations) {
            AppDetails.isAnimationsEnabled = false;
        }
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.base_layout);
        // Removes the old children first so rebuilds do not stack templates on top of each other.
        baseLayout.removeAllViews();

        PreviewApp previewApp = PreviewApp.getInstance();
        JSONObject jsonTemplate = previewApp.hs_template;
        JSONObject jsonTemplateMappingFile = previewApp.hs_template_mapping_file;

        View templateContainer = null;
        try {
            templateContainer = TemplatedView.parseTemplateJson(jsonTemplate, jsonTemplateMappingFile, AppDetails.baseActivity, true, 1);
        } catch (JSONException e) {
            Log.e(TAG, "Error calling parseTemplateJson: " + e);
            e.printStackTrace();
        }

        // A failed or null parse leaves the page empty with only a warning.
        if(templateContainer != null) {
            baseLayout.addView(templateContainer);
            TemplatedView.setOrientationFromTag(templateContainer);
        } else {
            Log.w(TAG, "Error parsing template");
        }

        if(skipAnimations) {
            AppDetails.isAnimationsEnabled = isAnimationsEnaled;
        } else if(AppDetails.isAnimationsEnabled) {
            TemplatedAnimator.runAnimationsFor("onPageAppeared",
                                               "indexPage", null);
        }
    }
}
