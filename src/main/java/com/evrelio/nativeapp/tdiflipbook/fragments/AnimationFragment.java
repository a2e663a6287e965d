/*
 * Builds a full-screen dialog in code, with a close toolbar above an AnimationView, and gives the
 * view the URL from its arguments as its target. The theme and URL travel in the arguments so the
 * fragment can be re-created from them. The BookInfo passed to the view comes from the host
 * activity when that activity implements BookInfoProvider, and is null otherwise.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;
import com.evrelio.nativeapp.tdiflipbook.views.AnimationView;
import com.evrelio.nativeapp.tdiflipbook.views.FlipbookIntents;

/**
 * Dialog that plays an animation page in an {@link AnimationView}, loaded at once, below a
 * toolbar with a close button.
 */
public class AnimationFragment extends DialogFragment {

    private static final String ARG_THEME_DARK = "darkTheme";
    private static final String ARG_URL = "url";

    /**
     * Read from the arguments in onCreate; without arguments they stay false and null.
     */
    private boolean darkTheme;
    private String url;

    public AnimationFragment() {
        // Required empty public constructor
    }

    public static AnimationFragment newInstance(boolean darkTheme, String url) {
        AnimationFragment fragment = new AnimationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
            url = getArguments().getString(ARG_URL);
        }
        // setStyle must run before the dialog is created, so it sits here rather than in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, darkTheme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(context);
        // The toolbar has no title, and its only item closes the dialog.
        toolbar.inflateMenu(darkTheme ? R.menu.close_light : R.menu.close);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AnimationFragment.this.dismiss();
                return true;
            }
        });
        view.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AnimationView animationView = new AnimationView(context);
        // MATCH_PARENT height as the last child gives the animation all the space below the
        // toolbar.
        view.addView(animationView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Without a poster the view loads the target straight away.
        Bundle extras = new Bundle();
        // The view's options are built as a Bundle keyed by the FlipbookIntents constants:
        // TDI_TARGET carries the URL and TDI_EMBEDDED is false.
        extras.putString(FlipbookIntents.TDI_TARGET, url);
        extras.putBoolean(FlipbookIntents.TDI_EMBEDDED, false);
        // onCreateView runs while the fragment is attached, so getActivity() is the host here. A
        // host that is not a BookInfoProvider gives the view a null BookInfo.
        BookInfo bookInfo = (getActivity() instanceof BookInfoProvider) ? ((BookInfoProvider) getActivity()).getBookInfo() : null;
        animationView.setUp(extras, bookInfo);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized once the dialog's window exists, so the animation fills the screen.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed on pause, so the animation does not run on in the background.
        this.dismiss();
    }
}
