/*
 * Builds the home page from the preview app's home-screen template JSON and, on first display,
 * acts on any pending push-notification target. onViewCreated resets the shared per-page state
 * under the "homePage" key, runs handleNotification, then builds the view with createContent; when
 * a notification opened a category, the page-appear animation is skipped. The template is rebuilt
 * after an "orientationChanged" local broadcast, but only while the fragment is resumed, because
 * onResume registers the receiver and onPause removes it. Pending-notification fields on the
 * shared notifications controller are read here and then cleared, so each is used once.
 */
package com.evrelio.pearson.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.evrelio.pearson.content.PreviewApp;
import com.evrelio.pearson.content.hubs.HubsCategory;
import com.evrelio.pearson.controllers.NotificationsController;
import com.evrelio.pearson.helpers.Utils;
import com.evrelio.pearson.views.TemplatedAnimator;
import com.evrelio.pearson.views.TemplatedView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplatedHomeScreenFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener{
    private static final String TAG = "TemplatedHomeScreenFragment";

    private RelativeLayout baseLayout;
    /**
     * Listens for the "orientationChanged" local broadcast. It does not rebuild at once but waits
     * for the next global layout pass, so the template is parsed against the view's new measured
     * size. Exceptions are printed and swallowed, so a failed rebuild stays inside the receiver.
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
                            // Rebuilds with skipAnimations true, so a rotation never replays the
                            // page-appear animation.
                            createContent(getView(), true);

                            // The listener removes itself after its first call, so each broadcast
                            // causes one rebuild rather than one per later layout pass. Before API
                            // 16 (Jelly Bean), only the older removeGlobalOnLayoutListener name
                            // exists.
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

        // Registers on the LocalBroadcastManager obtained through AppDetails.baseActivity; the
        // matching unregister is in onPause.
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
     * Returns the root view's measured width in pixels, or 0 when no view exists yet. The width is
     * also 0 before the first measure pass.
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

        // The base class is asked for a view only when restoring from saved state; otherwise, or
        // if it returns null, the home-screen layout is inflated. createContent needs that layout
        // to hold a RelativeLayout with id base_layout.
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

        // Resets this page's entries in the shared static maps keyed by "homePage": the kept tab
        // index goes back to 0 and the templated-view map is replaced with an empty one. This
        // happens before the flipbook downloader is created and the template is built.
        AppDetails.selectedTabIndexToKeepOnRotation.put("homePage", 0);
        AppDetails.allTemplatedViews.put("homePage",
                                         new HashMap<>());
        TemplatedView.createFlipbookDownloader("homePage");

        // handleNotification runs first, because the argument is evaluated before createContent.
        // Its opens are posted with delays, so the category (200 ms) and article (400 ms) open
        // after the template is in place. A true result suppresses the page-appear animation.
        createContent(view, handleNotification());

        Utils.trackEvent("screen_home_page");
    }

    // When skipAnimations is set, animations are disabled while the template is rebuilt and no page animation runs
    private void createContent(View rootView, boolean skipAnimations) {
        if (rootView == null) {
            Log.w(TAG, "rootView is lost, can't do anything");
            return;
        }

        // The global flag is saved, forced off while the template is parsed, and restored below.
        // Example: with animations on and skipAnimations true, the flag reads false during parsing
        // and true again afterward.
        boolean isAnimationsEnaled = AppDetails.isAnimationsEnabled;
        if(skipAnimations) {
            AppDetails.isAnimationsEnabled = false;
        }
        baseLayout = (RelativeLayout) rootView.findViewById(R.id.base_layout);
        baseLayout.removeAllViews();

        PreviewApp previewApp = PreviewApp.getInstance();
        JSONObject jsonTemplate = previewApp.hs_template;
        JSONObject jsonTemplateMappingFile = previewApp.hs_template_mapping_file;

        View templateContainer = null;
        try {
            templateContainer = TemplatedView.parseTemplateJson(jsonTemplate, jsonTemplateMappingFile, AppDetails.baseActivity, true, 0);
        } catch (JSONException e) {
            Log.e(TAG, "Error calling parseTemplateJson: " + e);
            e.printStackTrace();
        }

        // After a parse failure or a null result, the base layout stays empty and only a warning
        // is logged.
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
                                               "homePage", null);
        }
    }

    /**
     * Takes the pending section from the notifications controller, preferring the standard section
     * over the child section when both are non-empty, and matches it against each hub category's
     * cat_id. On a match, the category is opened after a delay, and for "article" or "page"
     * actions a specific article is opened too. Returns true only when a matching category was
     * found.
     */
    private boolean handleNotification() {
        Log.d(TAG, "handleNotification");

        String sectionToBeOpened = null;
        if (!BaseActivity.notificationsController.getSectionToOpen().contentEquals("")) {
            sectionToBeOpened = BaseActivity.notificationsController.getSectionToOpen();
        } else if (!BaseActivity.notificationsController.getChildSectionToOpen().contentEquals("")) {
            sectionToBeOpened = BaseActivity.notificationsController.getChildSectionToOpen();
        }

        boolean categoryOpened = false;
        if ((sectionToBeOpened != null) && (sectionToBeOpened.length() > 0)) {
            Boolean cateogryReadyToBeOpen = false;
            if (!sectionToBeOpened.contentEquals("")) {
                List<HubsCategory> listOfHubCategory = AppDetails.hubsController.getCategories();

                if (listOfHubCategory != null) {
                    int catIndexToBeOpenFromNotification = 0;
                    // The loop has no break, so if several categories share the id, the last one
                    // wins.
                    for (int i = 0; i < listOfHubCategory.size(); i++) {
                        String tempCatId = listOfHubCategory.get(i).cat_id;
                        if (tempCatId.contentEquals(sectionToBeOpened)) {
                            cateogryReadyToBeOpen = true;
                            catIndexToBeOpenFromNotification = i;
                        }
                    }

                    if (cateogryReadyToBeOpen) {
                        /**
                         * Open Hub Category specified in push
                         */
                        final HubsCategory hubCategory = listOfHubCategory.get(catIndexToBeOpenFromNotification);

                        // The Handler posts to the main thread's looper, and the delay lets the
                        // view finish building before the category opens.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TemplatedView.openCategory(hubCategory.getCategoryId(), "homePage", null);

                                Log.d(TAG, "Category opened from notification: "+hubCategory.getCategoryId());
                            }
                        }, 200);


                        if (NotificationsController.getAction().contentEquals("article") || NotificationsController.getAction().contentEquals("page")) {
                            // The article id is cleared before it is looked up, so it is used up
                            // even when the category has no article with that id.
                            final String tempArticleIdToBeOpen = BaseActivity.notificationsController.getArticleToOpen();
                            final String tempArticlePageToBeOpen = NotificationsController.getArticlePageToBeLoaded();
                            if (!tempArticleIdToBeOpen.contentEquals("")) {
                                BaseActivity.notificationsController.resetArticleToOpen();

                                if (hubCategory.getArticleWithId(tempArticleIdToBeOpen)!=null) {
                                    //Open the article with received ID
                                    handler = new Handler();
                                    // The 400 ms delay places the article open after the category
                                    // open posted at 200 ms.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppDetails.openArticleTimestamp = System.currentTimeMillis();

                                            // The article is opened under the "indexPage" key, the
                                            // key the single-category fragment registers, not
                                            // "homePage".
                                            TemplatedView.openArticle(hubCategory.getCategoryId(), tempArticleIdToBeOpen, tempArticlePageToBeOpen, "indexPage", null);
                                            Log.d(TAG, "Article opened from notification: "+tempArticleIdToBeOpen);
                                        }
                                    }, 400);
                                } else {
                                    Log.e(TAG, "getArticleWithId returned null for id: "+tempArticleIdToBeOpen);
                                }
                            }
                        }

                        categoryOpened = true;

                    } else {
                        Log.e(TAG, "Unable to find the category with id: "+sectionToBeOpened);
                    }
                }
            }

            // These resets run whenever a section was pending, including when no category matched
            // or the category list was null, so a notification target is tried only once.
            BaseActivity.notificationsController.resetStandardSectionToOpen();
            BaseActivity.notificationsController.resetChildSectionToOpen();
            NotificationsController.setChildToOpen(null);
        }

        return categoryOpened;
    }

    @Override
    public void onBackStackChanged() {
    }
}
