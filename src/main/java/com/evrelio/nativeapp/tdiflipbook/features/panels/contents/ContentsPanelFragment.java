package com.evrelio.nativeapp.tdiflipbook.features.panels.contents;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsItem;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;

import java.util.ArrayList;

/**
 * Panel host that stacks one list fragment per menu level; each deeper level is added on top of
 * the last.
 */
public class ContentsPanelFragment extends DialogFragment {

    private View view;
    /**
     * True until the first level is pushed; only later levels get a back button.
     */
    private boolean firstView = true;
    private BookInfo bookInfo;

    public static ContentsPanelFragment newInstance(ArrayList<ContentsItem> items, BookInfo bookInfo) {
        Bundle args = new Bundle();
        // Items go in arguments so they survive recreation; bookInfo is a plain field, lost then,
        // and taken from the host activity instead.
        args.putSerializable("items", items);
        ContentsPanelFragment fragment = new ContentsPanelFragment();
        fragment.setArguments(args);
        fragment.bookInfo = bookInfo;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.contents_panel_base, container, false);
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; the top level is pushed only once.
        if (!firstView) {
            return;
        }
        Bundle args = getArguments();
        ArrayList<ContentsItem> list = (ArrayList<ContentsItem>)args.getSerializable("items");
        setItems(list);
    }


    public void setItems(ArrayList<ContentsItem> items) {
        pushContentView(items);
    }

    /**
     * Adds a new level on top of the last in this panel's own holder view, tagged "list"; every
     * level shares that tag.
     */
    public void pushContentView(ArrayList<ContentsItem> items) {
        ContentsPanelListFragment listFragment = new ContentsPanelListFragment();
        listFragment.setBookInfo(bookInfo != null ? bookInfo : ((BookInfoProvider) getActivity()).getBookInfo());
        listFragment.setParentFragmentRef((this));
        Bundle args = new Bundle();
        // Only levels after the first show a working back button.
        args.putBoolean("back", !firstView);
        args.putSerializable("items", items);
        listFragment.setArguments(args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.add(R.id.contents_panel_holder, listFragment, "list");
        transaction.commit();
        firstView = false;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
