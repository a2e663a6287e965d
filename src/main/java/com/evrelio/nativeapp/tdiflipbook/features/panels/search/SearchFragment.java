/*
 * Builds a full-screen dialog in code: a toolbar with a close item, a single-line search field, a
 * status line and a RecyclerView of results. The keyboard's search action runs search(), which
 * refills the shared results list from the SearchProvider, notifies the adapter and sets the
 * status text from the translations. The adapter and its holders read that same list, and a tap on
 * a row passes its result to the listener captured in onAttach, then dismisses. The provider must
 * be set with setSearchProvider after newInstance, since it is not kept in the arguments.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.search;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.features.FlipbookTranslationsFeaturesSearch;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Search panel: the typed text is looked up in the book's pages through the SearchProvider, and
 * each matching page is listed with a snippet. A tap hands the result to the host activity, which
 * must implement {@link SearchFragmentListener}, and closes the panel.
 */
public class SearchFragment extends DialogFragment {

    public interface SearchFragmentListener {
        void onListFragmentInteraction(SearchProvider.SearchResult searchData);
    }

    /**
     * newInstance writes these argument keys and onCreate reads them, so both must use the same
     * constants.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_THEME_DARK = "darkTheme";

    /**
     * Defaults used only when the fragment has no arguments; newInstance always sets both.
     */
    private int columnCount = 1;
    private boolean darkTheme = false;

    /**
     * Set on the instance rather than in the arguments; the panel closes on pause, so it is never
     * recreated without it.
     */
    private SearchProvider searchProvider;
    private SearchFragmentListener listener;

    /**
     * Only search() changes this list, and the adapter reads it by position. Any change must be
     * followed by notifyDataSetChanged, or the RecyclerView can ask for a position past the end.
     */
    private final List<SearchProvider.SearchResult> results = new ArrayList<>();
    private RecyclerView.Adapter<ResultViewHolder> adapter;
    private TextView statusView;

    /**
     * Mandatory empty constructor for the fragment manager.
     */
    public SearchFragment() {
    }

    /**
     * The column count and theme go into the arguments so the fragment manager can restore them
     * when it re-creates the fragment.
     */
    public static SearchFragment newInstance(int columnCount, boolean darkTheme) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSearchProvider(SearchProvider searchProvider) {
        this.searchProvider = searchProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
        }
        // setStyle takes effect only before the dialog is created, which is why it runs in
        // onCreate rather than onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, darkTheme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Every label comes from the shared FlipbookTranslations instance rather than from string
        // resources.
        FlipbookTranslationsFeaturesSearch texts = FlipbookTranslations.getInstance().getFeatures().search;
        // The converted value of 8 is used for every margin and padding in the panel.
        int padding = FlipbookUtils.pixelsToDensityPixels(context, 8);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(context);
        toolbar.setTitle(texts.title);
        // The close_light menu goes with the dark theme, and the plain close menu with the light
        // theme.
        toolbar.inflateMenu(darkTheme ? R.menu.close_light : R.menu.close);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                SearchFragment.this.dismiss();
                return true;
            }
        });
        view.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final EditText searchField = new EditText(context);
        searchField.setHint(texts.search);
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // actionId and event are ignored, so any editor action from the field starts a search.
        // Returning true marks the action as handled.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the left, top and right margins are set; the status line below adds its own
        // padding.
        fieldParams.setMargins(padding, padding, padding, 0);
        view.addView(searchField, fieldParams);

        statusView = new TextView(context);
        statusView.setPadding(padding, padding, padding, padding);
        view.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView recyclerView = new RecyclerView(context);
        // A count of 0 or 1 gives a plain list; higher counts give a grid.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
        }
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);
        // A MATCH_PARENT height as the last child of the vertical layout gives the list the space
        // left below the rows above it.
        view.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart, once the dialog's window exists, so the panel fills the screen instead
        // of wrapping its content.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Lists the pages whose text holds the query, ignoring case. An empty query clears the list.
     */
    private void search(String query) {
        // Cleared first so each search replaces the earlier results rather than adding to them.
        // With an empty query or no provider, the list stays empty.
        results.clear();
        if (!TextUtils.isEmpty(query) && searchProvider != null) {
            results.addAll(searchProvider.findStringInData(query));
        }
        // Called even when nothing was found, so the rows from an earlier search disappear.
        adapter.notifyDataSetChanged();

        FlipbookTranslationsFeaturesSearch texts = FlipbookTranslations.getInstance().getFeatures().search;
        // An empty query leaves the status blank rather than reporting no matches.
        if (TextUtils.isEmpty(query)) {
            statusView.setText("");
        } else if (results.isEmpty()) {
            statusView.setText(texts.noMatchesFound);
        } else {
            // Example: three results show the translated matchesFound text followed by ": 3".
            statusView.setText(texts.matchesFound + ": " + results.size());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed whenever the host pauses, like the other panels.
        this.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity that implements the listener is accepted. Any other context fails
        // here at attach time, not later when a row is tapped.
        if (context instanceof SearchFragmentListener) {
            listener = (SearchFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SearchFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a tap after detaching does not reach the old activity; selected() checks for
        // null.
        listener = null;
    }

    /**
     * The dialog is dismissed even when no listener is attached.
     */
    private void selected(SearchProvider.SearchResult result) {
        if (listener != null) {
            listener.onListFragmentInteraction(result);
        }
        this.dismiss();
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            int padding = FlipbookUtils.pixelsToDensityPixels(context, 8);

            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(padding, padding, padding, padding);
            // RecyclerView.LayoutParams is needed because the cell is a direct child of the
            // RecyclerView: full width, with the height of its content.
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView page = new TextView(context);
            cell.addView(page);

            TextView snippet = new TextView(context);
            // The snippet runs to the end of the page text, so only its start is shown.
            snippet.setMaxLines(2);
            snippet.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(snippet);

            return new ResultViewHolder(cell, page, snippet);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            holder.bind(results.get(position));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    private class ResultViewHolder extends RecyclerView.ViewHolder {

        private final TextView page;
        private final TextView snippet;
        /**
         * Replaced on every bind because holders are reused for other positions. The click
         * listener, set once in the constructor, reads this field at tap time, so it reports the
         * row currently shown.
         */
        private SearchProvider.SearchResult result;

        ResultViewHolder(View itemView, TextView page, TextView snippet) {
            super(itemView);
            this.page = page;
            this.snippet = snippet;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected(result);
                }
            });
        }

        void bind(SearchProvider.SearchResult result) {
            this.result = result;
            // The number follows the translated label after one space. Example: a label of "Page"
            // and pageNumber 12 read "Page 12".
            page.setText(FlipbookTranslations.getInstance().getFeatures().search.page + " " + result.pageNumber);
            snippet.setText(result.snippet);
        }
    }
}
