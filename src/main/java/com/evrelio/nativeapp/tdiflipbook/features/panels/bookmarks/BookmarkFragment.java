/*
 * Presents the current flipbook's bookmarks in a dialog. A button bookmarks the current page, a
 * tap jumps to a bookmarked page and a long press deletes one. onAttach takes the host as
 * BookmarkDelegate; onCreateView then reads every saved bookmark from one serialized file, keeps
 * those whose flipbook URL matches the current flipbook, and builds the list or grid. allBookmarks
 * spans every flipbook and is what gets written back, while currentBookmarks holds the same
 * Bookmark objects, filtered, and is what the adapter shows. Each add or delete updates both
 * lists, rewrites the file and refreshes the adapter.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link BookmarkDelegate}
 * interface.
 */
public class BookmarkFragment extends DialogFragment implements  MyBookmarkRecyclerViewAdapter.AdpaterListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_THEME_DARK = "darkTheme";
    /**
     * Number of columns: 1 or less gives a vertical list, anything more a grid; newInstance
     * arguments override the default of 3.
     */
    private int mColumnCount = 3;

    private BookmarkDelegate mListener;

    private static final String TAG = "BookmarksFragment";


    private boolean darkTheme = false;

    private String filePath;

    /**
     * Bookmarks of every flipbook in the order they were added; saveBookmarks serializes this
     * whole list.
     */
    private ArrayList<Bookmark> allBookmarks;
    /**
     * The current flipbook's subset of allBookmarks, sharing its objects so that removing one
     * object by reference works in both lists.
     */
    private ArrayList<Bookmark> currentBookmarks;

    private RecyclerView recyclerView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BookmarkFragment() {
    }

    @SuppressWarnings("unused")
    public static BookmarkFragment newInstance(int columnCount, boolean darkTheme) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The panel closes whenever the host pauses instead of staying open across the pause.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark_list, container, false);

        // Setup dialog window
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            // Removes the dialog title bar so that only the layout's own toolbar heads the panel.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            Log.e(TAG, "Failed to get no title feature");
        }


        // Load earlier bookmarks from file
        Context c = getContext();
        // Without a context the file path cannot be built, so the view is returned without
        // bookmarks, toolbar or list setup.
        if (c == null) return view;

        // One file holds the bookmarks of every flipbook, kept in the app's flipbook files
        // directory.
        filePath = FlipbookUtils.getFlipbookFilesDir(c) + "/bookmarks2.save";
        File f = new File(filePath);
        if (f.exists()) {
            FileInputStream fileStream = null;
            try {
                fileStream = new FileInputStream(filePath);
                ObjectInputStream os = null;
                os = new ObjectInputStream(fileStream);

                Object o = os.readObject();
                try {
                    if (o instanceof ArrayList) {
                        this.allBookmarks = (ArrayList) o;
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "Failed to open bookmarks", e);
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                // Any read or deserialization error starts from an empty list, so the next save
                // overwrites the unreadable file.
                Log.e(TAG, "Failed to load bookmarks; " + e.getMessage());
                e.printStackTrace();
                // Init list of bookmarks
                allBookmarks = new ArrayList<>();
            }

            // Filtering calls mListener, which onAttach has already set by the time the view is
            // created.
            this.currentBookmarks = new ArrayList<>();
            loadBookmarksForCurrentFlipbook();

        } else {
            // Init list of bookmarks
            currentBookmarks = new ArrayList<>();
            allBookmarks = new ArrayList<>();
        }

        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.bookmark_toolbar);

        if (darkTheme) {
            myToolbar.inflateMenu(R.menu.close_light);
        } else {
            myToolbar.inflateMenu(R.menu.close);
        }

        // A click on any menu item dismisses the panel.
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                BookmarkFragment.this.dismiss();
                return true;
            }
        });

        // The button and the list are wired only when the inflated root is a RelativeLayout;
        // otherwise no adapter is set.
        if (view instanceof RelativeLayout) {
            Context context = view.getContext();

            // Setup button for bookmarking
            Button btn = (Button)view.findViewById(R.id.add_button);
            btn.setOnClickListener(addListener);
            btn.setText(FlipbookTranslations.getInstance().getFeatures().bookmarks.newB);

            recyclerView = (RecyclerView) view.findViewById(R.id.list);
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter reads currentBookmarks through mValues on every bind, so it has to be
            // notified after each change to that list.
            recyclerView.setAdapter(new MyBookmarkRecyclerViewAdapter(this));

        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BookmarkDelegate) {
            mListener = (BookmarkDelegate) context;
        } else {
            // Fails early when the host cannot act as BookmarkDelegate, because loading, adding
            // and selecting all call it.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment holds no reference to the host.
        mListener = null;
    }

    @Override
    public void onPress(Bookmark item) {
        // Jumps to the bookmarked page by its 0-based index, then closes the panel.
        mListener.bookmarkPanelSelectedPageAtIndex(item.pageIndex);
        this.dismiss();
    }

    @Override
    public void onLong(final Bookmark item) {
        // Item was long clicked. Confirm deletion
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure?")
                .setTitle("Delete Bookmark");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both lists hold the same object, so removing it by reference takes it out of
                // both before the file is rewritten.
                currentBookmarks.remove(item);
                allBookmarks.remove(item);
                saveBookmarks();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public List<Bookmark> mValues() {
        return currentBookmarks;
    }

    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = mListener.indexOfCurrentPage();

            // Adding is skipped when the current flipbook already has a bookmark for this page
            // index.
            if (bookmarkExists(i)) {
                return;
            }

            String f = mListener.filesUrlOfCurrentFlipbook();
            Bookmark b = new Bookmark(f, i);
            // The thumbnail path is captured now and stored with the bookmark for the adapter to
            // load later.
            b.imageUrl = mListener.imagePathForPageThumbnailAtIndex(i);

            allBookmarks.add(b);
            currentBookmarks.add(b);

            // The new bookmark goes at the end of both lists, so it shows last.
            recyclerView.getAdapter().notifyDataSetChanged();
            saveBookmarks();
        }
    };

    private void loadBookmarksForCurrentFlipbook() {
        String currentFlipbookUrl = mListener.filesUrlOfCurrentFlipbook();

        for (Bookmark b : allBookmarks) {
            // Flipbook URLs are matched ignoring letter case.
            if (b.flipbookUrl.equalsIgnoreCase(currentFlipbookUrl)) {
                currentBookmarks.add(b);
            }
        }
    }

    /**
     * Checks only the current flipbook's bookmarks, by 0-based page index.
     */
    private boolean bookmarkExists(int i) {
        for (Bookmark b : currentBookmarks) {
            if (b.pageIndex == i) return true;
        }

        return false;
    }

    /**
     * Rewrites the whole file with every flipbook's bookmarks; a failure is only logged, and the
     * in-memory lists keep the change.
     */
    private void saveBookmarks() {
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(allBookmarks);
            os.close();
            Log.i(TAG, "Flipbook bookmarks saved");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save bookmarks; " + e.getMessage());
            e.printStackTrace();
        }
    }
}
