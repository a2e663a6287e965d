/*
 * Keeps a Bundle and a BookInfo alive across activity recreation by holding them in a retained
 * fragment that has no view and is looked up by tag. Callers get it through getInstance, push
 * state before the activity goes away, and pop it once the activity is back. Each pop hands the
 * value over once and clears it, so a second pop returns null until something is pushed again.
 */
package com.evrelio.nativeapp.tdiflipbook.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * A retained (setRetainInstance) support Fragment used to keep state across
 * configuration changes such as going from landscape to portrait or vice versa.
 *
 * This fragment contains state info (in a bundle) and a BookInfo object
 * that should survive the recreation of the activity.
 */

public class FlipbookSaveStateFragment extends Fragment {
    /**
     * The same tag is used to add the fragment and to find it again, which is how getInstance
     * returns the retained instance after recreation.
     */
    private static final String TAG = "SavedStateFragment";

    private Bundle mInstanceBundle = null;
    private BookInfo bookInfo = null;

    public FlipbookSaveStateFragment() {
        setRetainInstance(true);
    }

    public void saveBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public BookInfo popBookInfo() {
        BookInfo tmpInfo = bookInfo;
        bookInfo = null;
        return tmpInfo;
    }

    /**
     * The first push stores the caller's Bundle object itself, and later pushes merge into it,
     * with keys in data overriding equal keys. Returns this so calls can be chained.
     */
    public FlipbookSaveStateFragment pushData(Bundle data) {
        if (this.mInstanceBundle == null) {
            this.mInstanceBundle = data;
        } else {
            this.mInstanceBundle.putAll(data);
        }

        return this;
    }

    public Bundle popData() {
        Bundle mReturnBundle = mInstanceBundle;
        mInstanceBundle = null;
        return mReturnBundle;
    }

    public static final FlipbookSaveStateFragment getInstance(FragmentManager manager) {
        FlipbookSaveStateFragment fragment = (FlipbookSaveStateFragment) manager.findFragmentByTag(TAG);

        //if one isn't found, create a new one and add it
        if (fragment == null) {
            fragment = new FlipbookSaveStateFragment();
            manager.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }
}
