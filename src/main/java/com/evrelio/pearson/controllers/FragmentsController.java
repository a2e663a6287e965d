/*
 * Shows and removes the app's full-screen fragments inside the base activity's content container,
 * each under its own named back-stack entry. The load methods lazily create their fragment in a
 * static field of AppDetails, while the add methods take one from the caller. Both then flush
 * pending transactions, add the fragment (or only show it if it is already added), push a named
 * back-stack entry and commit. Each named remover pops back to and including its entry, and most
 * then clear the matching AppDetails field so the next load builds a fresh instance. The
 * controller holds no state of its own, and failed commits and named pops are reported through
 * AppDetails.fragmentsError rather than rethrown.
 */
package com.evrelio.pearson.controllers;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.evrelio.pearson.R;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.fragments.AppFormFragment;
import com.evrelio.pearson.fragments.HomeScreenFragment;
import com.evrelio.pearson.fragments.HubsArticleReaderFragment;
import com.evrelio.pearson.fragments.HubsCategoriesViewFragment;
import com.evrelio.pearson.fragments.HubsSingleCategoryViewFragment;
import com.evrelio.pearson.fragments.HubsVideoFragment;
import com.evrelio.pearson.fragments.ParentAppFragment;
import com.evrelio.pearson.fragments.TemplatedArticleReaderFragment;
import com.evrelio.pearson.fragments.TemplatedHomeScreenFragment;
import com.evrelio.pearson.fragments.TemplatedParentAppFragment;
import com.evrelio.pearson.fragments.TemplatedSingleCategoryViewFragment;

public class FragmentsController {
    private static final String TAG = FragmentsController.class.getSimpleName();

    /**
     * Holds no state: every method reads and writes the shared AppDetails fields. Separate
     * instances therefore act on the same fragments, but their synchronized methods lock only
     * their own instance and do not exclude each other.
     */
    public FragmentsController() {}

    /**
     * Called only when a commit throws. The flag is set here and nothing in this class ever clears
     * it.
     */
    private void onShowFragmentError() {
        AppDetails.fragmentsError = true;
    }

    /**
     * Called when a named pop throws. It sets the same flag as a failed show, so the flag alone
     * does not tell which kind of call failed.
     */
    private void onRemoveFragmentError() {
        AppDetails.fragmentsError = true;
    }

    /**
     * Each animation id is passed as both the push pair and the pop pair of setCustomAnimations,
     * so going back plays the same enter and exit animations as going forward. The reader stays
     * cached in AppDetails until removeTemplatedArticleReader or removeAllFragments clears it.
     */
    public synchronized void loadTemplatedArticleReader(int enterAnimation, int exitAnimation) {
        Log.d(TAG, "loadTemplatedArticleReader");
        if (AppDetails.templatedArticleReaderFragment == null) {
            AppDetails.templatedArticleReaderFragment = new TemplatedArticleReaderFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            // Flushing first makes isAdded() below reflect an add still queued by an earlier
            // commit; otherwise two quick calls could each queue an add of the same instance. A
            // failure here is only logged, and the transaction still goes ahead.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transactions: " + e);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(enterAnimation, exitAnimation,
                enterAnimation, exitAnimation);

        // An already attached instance is only shown, yet a new entry with the same name is still
        // pushed. Two loads in a row therefore leave two adjacent 'templated_articleViewer'
        // entries.
        if (!AppDetails.templatedArticleReaderFragment.isAdded()) {
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(),
                    AppDetails.templatedArticleReaderFragment, "templated_articleViewer");
        } else {
            transaction.show(AppDetails.templatedArticleReaderFragment);
        }
        transaction.addToBackStack("templated_articleViewer");

        try {
            // commit() only queues the transaction, so the fragment appears later when the manager
            // runs it. It throws IllegalStateException once the activity has saved its state,
            // which lands in the catch and sets the error flag.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error loading templated article viewer fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeTemplatedArticleReader() {
        Log.d(TAG, "removeTemplatedArticleReader");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            // POP_BACK_STACK_INCLUSIVE pops the most recent entry with this name, every entry
            // above it, and adjacent entries below that share the name. For example,
            // [templated_catViewer, templated_articleViewer, templated_articleViewer] becomes
            // [templated_catViewer]. If no entry has the name, nothing is popped and no exception
            // is thrown.
            fragmentManager.popBackStackImmediate("templated_articleViewer", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Cleared only when the pop returned normally, so after a thrown pop the old instance
            // is kept and reused by the next load.
            AppDetails.templatedArticleReaderFragment = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error removing templated article viewer: " + e);
            onRemoveFragmentError();
        }
    }

    /**
     * Works like loadTemplatedArticleReader, but it also raises
     * AppDetails.singleCategoryViewEnabled, a flag it shares with addHubsSingleCategoryViewer.
     */
    public synchronized void loadTemplatedSingleCategoryViewer(int enterAnimation, int exitAnimation) {
        Log.d(TAG, "loadTemplatedSingleCategoryViewer");

        if (AppDetails.templatedSingleCategoryViewFragment == null) {
            AppDetails.templatedSingleCategoryViewFragment = new TemplatedSingleCategoryViewFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transactions: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(enterAnimation, exitAnimation,
                enterAnimation, exitAnimation);
        if (!AppDetails.templatedSingleCategoryViewFragment.isAdded()) {
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(),
                    AppDetails.templatedSingleCategoryViewFragment, "templated_catViewer");
        } else {
            transaction.show(AppDetails.templatedSingleCategoryViewFragment);
        }
        transaction.addToBackStack("templated_catViewer");
        try {
            transaction.commit();
            // Set only after commit() returns without throwing, which is before the queued
            // transaction has actually shown the fragment.
            AppDetails.singleCategoryViewEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error loading templated single category viewer fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeTemplatedSingleCategoryViewer() {
        Log.d(TAG, "removeTemplatedSingleCategoryViewer");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            // Popping here also removes anything pushed later, such as a templated article reader
            // opened from this category. For example, [templated_catViewer,
            // templated_articleViewer] becomes empty, while
            // AppDetails.templatedArticleReaderFragment keeps its now-detached instance.
            fragmentManager.popBackStackImmediate("templated_catViewer", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            AppDetails.templatedSingleCategoryViewFragment = null;
            // Both resets happen only on a normal return, so a thrown pop leaves
            // singleCategoryViewEnabled true.
            AppDetails.singleCategoryViewEnabled = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error removing templated single category viewer fragment: " + e);
            onRemoveFragmentError();
        }
    }

    /**
     * The flag chooses between the home slide animations and none. A null Boolean throws
     * NullPointerException when it is unboxed at the if below, after the instance has been created
     * and pending transactions flushed.
     */
    public synchronized void loadTemplatedHomeScreenFragment(Boolean newEnableTransactionAnimations) {
        Log.d(TAG, "loadTemplatedHomeScreenFragment");
        if (AppDetails.templatedHomeScreenFragment == null) {
            AppDetails.templatedHomeScreenFragment = new TemplatedHomeScreenFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transactions: " + e);
        }
        // Like the other loaders, pending transactions are flushed first and a cached instance
        // that is already added is only shown.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (newEnableTransactionAnimations) {
            transaction.setCustomAnimations(R.animator.open_home_from_top, R.animator.close_home_from_bottom,
                    R.animator.open_home_from_top, R.animator.close_home_from_bottom);
        }
        if (!AppDetails.templatedHomeScreenFragment.isAdded()) {
            // The container comes from the R.id.fragmentContent resource id, while most other
            // methods read it from the base activity's fragmentContent view.
            transaction.add(R.id.fragmentContent, AppDetails.templatedHomeScreenFragment, "templated_home_page");
        } else {
            transaction.show(AppDetails.templatedHomeScreenFragment);
        }
        transaction.addToBackStack("templated_home_page");
        try {
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error loading templated homescreen fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeTemplatedHomeScreenFragment() {
        Log.d(TAG, "removeTemplatedHomeScreenFragment");
        try {
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("templated_home_page", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error removing templated home screen fragment: " + e);
            onRemoveFragmentError();
        }
        // Cleared after the try whether or not the pop threw, so the next load always creates a
        // new instance.
        AppDetails.templatedHomeScreenFragment = null;
    }

    /**
     * Same steps as the templated home loader, except that the animation choice is also handed to
     * the fragment itself.
     */
    public synchronized void loadHomeScreenFragment(Boolean newEnableTransactionAnimations) {
        Log.d(TAG, "loadHomeScreenFragment");
        if (AppDetails.homeScreenFragment == null) {
            AppDetails.homeScreenFragment = new HomeScreenFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transactions: " + e);
        }
        // Passed to the fragment before the transaction is built, so the value is in place when
        // the queued transaction runs.
        AppDetails.homeScreenFragment.setEnableTransactionAnimations(newEnableTransactionAnimations);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (newEnableTransactionAnimations) {
            transaction.setCustomAnimations(R.animator.open_home_from_top, R.animator.close_home_from_bottom,
                    R.animator.open_home_from_top, R.animator.close_home_from_bottom);
        }
        if (!AppDetails.homeScreenFragment.isAdded()) {
            transaction.add(R.id.fragmentContent, AppDetails.homeScreenFragment, "home_page");
        } else {
            transaction.show(AppDetails.homeScreenFragment);
        }
        transaction.addToBackStack("home_page");
        try {
            transaction.commit();
        } catch (Exception e) {
            // Unlike the templated loaders, this catch only logs the message and flag, without a
            // stack trace.
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeHomeScreenFragment() {
        Log.d(TAG, "removeHomeScreenFragment");
        try {
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("home_page", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing home screen fragment: " + e);
            onRemoveFragmentError();
        }
        // As with the templated home screen, this field is reset even when the pop throws.
        AppDetails.homeScreenFragment = null;
    }

    // we freeze and resume fragments, rather than replacing them
    public synchronized void loadAppFormFragment(boolean fromEmpty) {
        // The form is cached in AppDetails.appFormFragment and reused across loads until a remove
        // clears it.
        Log.d(TAG, "loadAppFormFragment");
        if (AppDetails.appFormFragment == null) {
            AppDetails.appFormFragment = new AppFormFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transactions: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // When fromEmpty is true, no custom animations are set and only the standard
        // open transition applies.
        if (fromEmpty == false) {
            transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_from_top,
                    R.animator.slide_from_bottom, R.animator.slide_from_top);
        }
        if (!AppDetails.appFormFragment.isAdded()) {
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(),
                    AppDetails.appFormFragment, "appFormFragment");
        } else {
            transaction.show(AppDetails.appFormFragment);
        }
        // The back-stack name 'app_Form' differs from the tag 'appFormFragment', and
        // removeAppFormFragment pops by the back-stack name, so that string must match here and
        // there.
        transaction.addToBackStack("app_Form");
        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeAppFormFragment() {
        Log.d(TAG, "removeAppFormFragment");
        try {
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("app_Form", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing app form fragment: " + e);
            onRemoveFragmentError();
        }
        // Reset regardless of the pop's outcome, so the next load builds a new form.
        AppDetails.appFormFragment = null;
    }

    /**
     * Always uses the bottom and top slide pair for push and pop; there is no parameter to turn
     * the animation off.
     */
    public synchronized void loadTemplatedParentAppFragment() {
        Log.d(TAG, "loadTemplatedParentAppFragment");
        if (AppDetails.templatedParentAppFragment == null) {
            Log.d(TAG, "Creating new TemplatedParentAppFragment");
            AppDetails.templatedParentAppFragment = new TemplatedParentAppFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_from_top,
                R.animator.slide_from_bottom, R.animator.slide_from_top);
        // An instance that was popped off the stack is no longer added, so a cached field that
        // survived, for example after a lower entry was popped, is added again here rather than
        // shown.
        if (!AppDetails.templatedParentAppFragment.isAdded()) {
            Log.d(TAG, "Adding TemplatedParentAppFragment");
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(),
                    AppDetails.templatedParentAppFragment, "templated_parentAppFragment");
        } else {
            Log.d(TAG, "Showing TemplatedParentAppFragment");
            transaction.show(AppDetails.templatedParentAppFragment);
        }
        transaction.addToBackStack("templated_parentAppFragment");

        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeTemplatedParentAppFragment() {
        Log.d(TAG, "removeTemplatedParentAppFragment");
        try {
            // Popping this entry also removes every screen pushed after it. For example,
            // [templated_parentAppFragment, templated_home_page] becomes empty, but only this
            // method's field is cleared below; templatedHomeScreenFragment keeps its detached
            // instance.
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("templated_parentAppFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing templated parent app fragment: " + e);
            onRemoveFragmentError();
        }
        AppDetails.templatedParentAppFragment = null;
    }

    /**
     * Same steps and animations as loadTemplatedParentAppFragment, using the untemplated fragment
     * and the 'parentAppFragment' name for both the tag and the back-stack entry.
     */
    public synchronized void loadParentAppFragment() {
        Log.d(TAG, "loadParentAppFragment");
        if (AppDetails.parentAppFragment == null) {
            Log.d(TAG, "Creating new ParentAppFragment");
            AppDetails.parentAppFragment = new ParentAppFragment();
        }
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.slide_from_top,
                R.animator.slide_from_bottom, R.animator.slide_from_top);
        if (!AppDetails.parentAppFragment.isAdded()) {
            Log.d(TAG, "Adding ParentAppFragment");
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(),
                    AppDetails.parentAppFragment, "parentAppFragment");
        } else {
            Log.d(TAG, "Showing ParentAppFragment");
            transaction.show(AppDetails.parentAppFragment);
        }
        transaction.addToBackStack("parentAppFragment");
        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeParentAppFragment() {
        Log.d(TAG, "removeParentAppFragment");
        try {
            // Any screens pushed on top of the parent app entry are popped along with it.
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("parentAppFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing parent app fragment: " + e);
            onRemoveFragmentError();
        }
        AppDetails.parentAppFragment = null;
    }

    /**
     * Unlike the other loaders, this one fetches the fragment manager from the activity twice
     * instead of holding it in a local.
     */
    public synchronized void loadHubsCategoriesViewFragment() {
        Log.d(TAG, "loadHubsCategoriesViewFragment");
        if (AppDetails.hubsCategoriesViewFragment == null) {
            Log.d(TAG, "HubsCategoriesViewFragment was null");
            AppDetails.hubsCategoriesViewFragment = new HubsCategoriesViewFragment();

        }
        Log.d(TAG, "Starting HubsCategoriesViewFragment");
        try {
            AppDetails.baseActivity.getSupportFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        FragmentTransaction transaction = AppDetails.baseActivity.getSupportFragmentManager().beginTransaction();
        // No transition and no custom animations, so this screen appears and disappears without
        // animation. Pending transactions are flushed first, so the isAdded() check sees an
        // earlier queued add.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        if (!AppDetails.hubsCategoriesViewFragment.isAdded()) {
            // The tag and the back-stack name are both 'hubs'; removeHubsCategoriesViewFragment
            // pops by that name.
            transaction.add(R.id.fragmentContent, AppDetails.hubsCategoriesViewFragment, "hubs");
        } else {
            transaction.show(AppDetails.hubsCategoriesViewFragment);
        }
        transaction.addToBackStack("hubs");
        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeHubsCategoriesViewFragment() {
        Log.d(TAG, "removeHubsCategoriesViewFragment");
        try {
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("hubs", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing hubs categories view fragment: " + e);
            onRemoveFragmentError();
        }
        // Reset whether or not the pop threw.
        AppDetails.hubsCategoriesViewFragment = null;
    }

    /**
     * The caller owns the fragment: it is not stored in AppDetails, and the same instance passed
     * twice is shown the second time and gets a second 'articleViewer' entry. The reader enters
     * with the 'appear' animation and leaves with slide_from_top, both for push and for pop.
     */
    public synchronized void addArticleViewer(HubsArticleReaderFragment hubsArticleReaderFragment) {
        Log.d(TAG, "addArticleViewer");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.animator.appear, R.animator.slide_from_top,
                R.animator.appear, R.animator.slide_from_top);
        if (!hubsArticleReaderFragment.isAdded()) {
            // Placed in the same container as every other screen, on top of whatever was added
            // before it.
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(), hubsArticleReaderFragment, "articleViewer");
        } else {
            transaction.show(hubsArticleReaderFragment);
        }
        transaction.addToBackStack("articleViewer");

        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeArticleViewer() {
        Log.d(TAG, "removeArticleViewer");
        try {
            // Nothing is cleared afterwards, since this class keeps no reference to the article
            // viewer it was given.
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("articleViewer", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing article viewer fragment: " + e);
            onRemoveFragmentError();
        }
    }

    /**
     * Caller-supplied like addArticleViewer, but it slides in from the left and out to the right,
     * and it raises the shared singleCategoryViewEnabled flag on a successful commit.
     */
    public synchronized void addHubsSingleCategoryViewer(HubsSingleCategoryViewFragment hubsSingleCategoryViewFragment) {
        Log.d(TAG, "addHubsSingleCategoryViewer");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                R.animator.slide_in_left, R.animator.slide_out_right);
        if (!hubsSingleCategoryViewFragment.isAdded()) {
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(), hubsSingleCategoryViewFragment, "catViewer");
        } else {
            transaction.show(hubsSingleCategoryViewFragment);
        }
        transaction.addToBackStack("catViewer");
        try {
            transaction.commit();
            // This is the same flag the templated category viewer sets, so removing either kind of
            // category viewer resets it for both.
            AppDetails.singleCategoryViewEnabled = true;
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }
    }

    public synchronized void removeHubsSingleCategoryViewer() {
        Log.d(TAG, "removeHubsSingleCategoryViewer");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            // The pop also takes off an article or video viewer opened above the category, since
            // those entries sit higher on the stack.
            fragmentManager.popBackStackImmediate("catViewer", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // This add method never writes this field, yet it is cleared here; like the flag, it
            // is reset only when the pop returns normally.
            AppDetails.hubsSingleCategoryViewFragment = null;
            AppDetails.singleCategoryViewEnabled = false;
        } catch (Exception e) {
            Log.e(TAG, "Error removing hubs single category viewer fragment: " + e);
            onRemoveFragmentError();
        }
    }

    /**
     * Uses the same left and right slide animations as the category viewer and the name
     * 'vidViewer' for both the tag and the back-stack entry.
     */
    public synchronized void addVideoView(HubsVideoFragment hubsVideoFragment) {
        Log.d(TAG, "addVideoView");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right,
                R.animator.slide_in_left, R.animator.slide_out_right);
        if (!hubsVideoFragment.isAdded()) {
            // The fragment passed in is not stored in AppDetails by this method.
            transaction.add(AppDetails.baseActivity.fragmentContent.getId(), hubsVideoFragment, "vidViewer");
        } else {
            transaction.show(hubsVideoFragment);
        }
        transaction.addToBackStack("vidViewer");
        try {
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "Error loading fragment: " + e);
            onShowFragmentError();
        }

    }

    public synchronized void removeVideoView() {
        Log.d(TAG, "removeVideoView");
        try {
            AppDetails.baseActivity.getSupportFragmentManager().popBackStackImmediate("vidViewer", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e(TAG, "Error removing video view fragment: " + e);
            onRemoveFragmentError();
        }
        // Unlike the add method, the remover clears AppDetails.hubsVideoFragment, and it does so
        // regardless of whether the pop threw.
        AppDetails.hubsVideoFragment = null;
    }

    /**
     * Empties the whole back stack one entry at a time, then clears the ten cached fragment fields
     * so every later load starts from a new instance.
     */
    public synchronized void removeAllFragments() {
        Log.d(TAG, "removeAllFragments");
        FragmentManager fragmentManager = AppDetails.baseActivity.getSupportFragmentManager();
        // Logged before the flush, so this count can leave out entries still queued by earlier
        // commits.
        Log.d(TAG, "backStack entry count: " + fragmentManager.getBackStackEntryCount());
        try {
            // Flushing first makes queued adds real back-stack entries, so the loop below also
            // pops them.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            Log.e(TAG, "Error executing pending transations: " + e);
        }
        Log.d(TAG, "Clearing fragments backStack");
        // The loop stops when the stack is empty. The break ends it on the first thrown pop,
        // because retrying a pop that keeps throwing would loop forever; any remaining entries
        // then stay on the stack.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            try {
                fragmentManager.popBackStackImmediate();
            } catch (Exception e) {
                Log.e(TAG, "Error popping fragment: " + e);
                break;
            }
        }
        Log.w(TAG, "Resetting all fragments to null");
        // These fields are cleared even when the loop stopped early. Any fragment left on the
        // stack is then no longer referenced here, and the next load adds a separate instance.
        AppDetails.appFormFragment = null;
        AppDetails.parentAppFragment = null;
        AppDetails.homeScreenFragment = null;
        AppDetails.templatedParentAppFragment = null;
        AppDetails.templatedHomeScreenFragment = null;
        AppDetails.templatedArticleReaderFragment = null;
        AppDetails.templatedSingleCategoryViewFragment = null;
        AppDetails.hubsCategoriesViewFragment = null;
        AppDetails.hubsSingleCategoryViewFragment = null;
        AppDetails.hubsVideoFragment = null;
        // Zero unless a pop threw inside the loop.
        Log.d(TAG, "after removing: backStack entry count: " + fragmentManager.getBackStackEntryCount());
    }
}
