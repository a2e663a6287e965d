/*
 * Shows, as a dialog, the articles of one hub category chosen by an interactive item, with a
 * toolbar whose close item dismisses it. The item and the theme travel in the arguments bundle and
 * are read in onCreate, while newInstance sets the BookInfo directly on the instance. onCreateView
 * builds the toolbar and the list, then loadList looks up the item's hub section in the book's hub
 * controller and installs the adapter. The host context must implement
 * OnListFragmentInteractionListener, which the adapter calls when an article is tapped.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class FlipbookHubFragment extends DialogFragment {
    private final String TAG = this.getClass().getName();

    // keys for getting/setting fragment arguments
    private static final String ARG_ITEM = "item";

    /**
     * Set in onAttach and handed to the adapter when the list loads; the adapter keeps its own
     * reference after onDetach clears this one.
     */
    private OnListFragmentInteractionListener mListener;

    // private static reference to the item
    private static InteractiveItem item;

    /**
     * Kept only on the instance, not in the arguments; when it is null or its hub is not loaded,
     * the list gets no adapter.
     */
    private BookInfo bookInfo;

    private RecyclerView recyclerView;
    private boolean darktheme = false;

    public FlipbookHubFragment() {
    }

    public static FlipbookHubFragment newInstance(InteractiveItem item, BookInfo bookInfo, boolean darkTheme) {
        FlipbookHubFragment fragment = new FlipbookHubFragment();
        fragment.bookInfo = bookInfo;

        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        // The theme key is a literal here and must match the one read in onCreate.
        args.putBoolean("darktheme", darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (InteractiveItem) getArguments().getSerializable(ARG_ITEM);
            darktheme = getArguments().getBoolean("darktheme");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.flipbookhub_item_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The dark theme takes the light close menu; any other theme takes the regular one.
        if(darktheme){
            toolbar.inflateMenu(R.menu.close_light);
        }else {
            toolbar.inflateMenu(R.menu.close);
        }

        // Every menu item dismisses the dialog and reports the click as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FlipbookHubFragment.this.dismiss();
                return true;
            }
        });

        // Reads the static item filled in onCreate, so onCreate must have run with arguments that
        // hold an item.
        toolbar.setTitle(item.getTitle());

        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        loadList();

        return view;
    }


    /**
     * The dialog does not outlive a pause; it is dismissed instead of being kept.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.dismiss();
    }

    /**
     * Leaves the list empty, without retrying, when there is no item, no loaded hub or no category
     * matching the item's hub section id.
     */
    private void loadList() {

        if (null != item) {
            String categoryId = item.getHubSectionId();

            if (null != bookInfo && bookInfo.isHubLoaded()) {

                HubsLiteCategory category = bookInfo.getHubController().getCategoryWithId(categoryId);
                if (null != category) {
                    recyclerView.setAdapter(new FlipbookHubRecyclerViewAdapter(category, mListener));
                }
            }
        }
    }

    public void closeSelf(){
        this.dismiss();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Attaching to a host that does not implement the listener fails at once with this
            // exception.
            throw new RuntimeException(context.toString()
                + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Receives the tapped article together with the category it belongs to.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(HubsLiteArticle item, HubsLiteCategory section);
    }
}
