/*
 * Builds the parent-app menu from the parent app controller's template JSON. When a push
 * notification names a child app, it loads that app if the app belongs to this parent. Shared
 * state under the "parentPage" key is reset and the template is built before the notification is
 * checked, and the page-appear animation runs only when no child app load began. While the
 * fragment is resumed, an "orientationChanged" local broadcast rebuilds the template once, without
 * animation, after the next layout pass.
 */
package com.evrelio.pearson.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.evrelio.pearson.R;
import com.evrelio.pearson.activities.BaseActivity;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.parent.Child;
import com.evrelio.pearson.controllers.NotificationsController;
import com.evrelio.pearson.controllers.PreviewAppController;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.TemplatedAnimator;
import com.evrelio.pearson.views.TemplatedView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedParentAppFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener{
    private static final String TAG = "TemplatedParentAppFragment";

    private RelativeLayout baseLayout;
    /**
     * Waits for the next global layout pass before rebuilding, so the template is parsed against
     * the size after rotation. Exceptions are printed and swallowed.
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

                            // Removes itself after one call, so a broadcast triggers one rebuild;
                            // the older method name is needed before API 16.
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

        // Paired with the unregister in onPause, so a paused fragment ignores rotations.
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
     * Returns the root view's measured width in pixels, or 0 when there is no view yet.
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

        View rootView = null;
        if (savedInstanceState != null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }

        if (rootView == null) {
            // This fragment reuses the home-screen layout, which must hold a RelativeLayout with
            // id base_layout.
            rootView = inflater.inflate(R.layout.templated_homescreen_fragment, container, false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        AppDetails.selectedTabIndexToKeepOnRotation.put("parentPage", 0);
        AppDetails.allTemplatedViews.put("parentPage",
                                         new HashMap<>());
        TemplatedView.createFlipbookDownloader("parentPage");

        // Built with skipAnimations false, but createContent here never starts the page animation
        // itself; that is decided below from the notification result.
        createContent(view, false);

        // When a child app load was started, the page-appear animation is skipped.
        if(!handleNotification()) {
            if(AppDetails.isAnimationsEnabled) {
                TemplatedAnimator.runAnimationsFor("onPageAppeared",
                                                   "parentPage", null);
            }
        }

        Utils.trackEvent("screen_parent_menu");
    }

    // When skipAnimations is set, animations are disabled while the template is rebuilt
    private void createContent(View rootView, boolean skipAnimations) {
        if (rootView == null) {
            Log.w(TAG, "rootView is lost, can't do anything");
            return;
        }

        // The flag is saved and forced off during the rebuild, then restored at the end, so
        // template views built on rotation see animations disabled.
        boolean isAnimationsEnaled = AppDetails.isAnimationsEnabled;
        if(skipAnimations) {
            AppDetails.isAnimationsEnabled = false;
        }
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.base_layout);
        baseLayout.removeAllViews();

        JSONObject jsonTemplate = AppDetails.parentAppController.template;
        JSONObject jsonTemplateMappingFile = AppDetails.parentAppController.template_mapping_file;

        View templateContainer = null;
        try {
            // The template and mapping come from AppDetails.parentAppController, not from
            // PreviewApp as in the other templated fragments.
            templateContainer = TemplatedView.parseTemplateJson(jsonTemplate, jsonTemplateMappingFile, AppDetails.baseActivity, true, 3);
        } catch (JSONException e) {
            Log.e(TAG, "Error calling parseTemplateJson: " + e);
            e.printStackTrace();
        }

        if(templateContainer != null) {
            baseLayout.addView(templateContainer);
            TemplatedView.setOrientationFromTag(templateContainer);
        } else {
            Log.w(TAG, "Error parsing template");
        }

        if(skipAnimations) {
            AppDetails.isAnimationsEnabled = isAnimationsEnaled;
        }
    }

    /**
     * Returns true only when the pending child id matches, ignoring case, the appId of a child
     * flagged isApp in any list of allChildrenMap; it then starts loading that app. Example:
     * pending "Abc" matches an app child with appId "ABC".
     */
    private boolean handleNotification() {
        Log.d(TAG, "handleNotification");

        boolean openAppCalled = false;
        String tempChild = BaseActivity.notificationsController.getChildToOpen();

        if ((tempChild!=null) && (tempChild.length()>0)) {

            // See if the notification child is mine.
            Map<String, List<Child>> allChildrenMap = AppDetails.parentAppController.allChildrenMap;

            // Go through list of children to see if they exist in parent app menu
            for (String key : allChildrenMap.keySet()) {
                List<Child> children = allChildrenMap.get(key);
                for (Child tempChild2 : children) {
                    if (tempChild2.isApp
                        && tempChild2.appId.equalsIgnoreCase(tempChild)) {
                        openAppCalled = true;
                        // This break only leaves the inner list. The outer loop keeps scanning,
                        // but the result stays true.
                        break;
                    }
                }
            }

            if(openAppCalled) {
                PreviewAppController.loadChildApp(tempChild);
            } else {
                Log.e(TAG, "Cannot load child: "+tempChild+" because it is not mine");
                // When no app matches, the loading screen is hidden, passing false.
                AppDetails.baseActivity.hideLoadingScreen(false);
            }

            // The pending child is cleared in both outcomes, so each notification is handled once.
            NotificationsController.setChildToOpen(null);
        }

        return openAppCalled;
    }

    @Override
    public void onBackStackChanged() {
    }
}
