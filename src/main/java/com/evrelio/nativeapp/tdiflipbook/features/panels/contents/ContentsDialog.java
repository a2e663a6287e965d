/*
 * Shows a contents menu in a dialog as a drill-down list. newInstance stores the menu and theme,
 * and onCreateView builds the toolbar and a ContentsAdapter loaded with the top-level items. The
 * adapter reports taps to itemSelected, which opens a url through the host, descends into an
 * item's children, or sends a page to the host and closes. Before descending, itemSelected pushes
 * the current list on popStack, and the toolbar's navigation icon pops it back. The host activity
 * must implement ContentsMenuCallback, which onAttach checks.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.contents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

import java.util.List;
import java.util.Stack;

public class ContentsDialog extends DialogFragment implements ContentsAdapter.ContentsAdapterListener {

    public interface ContentsMenuCallback {
        void goToPage(int pageNumber);
    }

    private ContentsMenuCallback callback;
    private ContentsMenu menu;
    private boolean darkTheme;

    private Toolbar toolbar;
    private ListView list;
    private ContentsAdapter adapter;

    /**
     * Each entry is the list shown before a descent, so the stack size is the current depth below
     * the top level.
     */
    private Stack<List<ContentsItem>> popStack;

    /**
     * menu and darkTheme are plain fields rather than arguments, so a fragment recreated by the
     * system has a null menu and onCreateView then leaves the list empty.
     */
    public static ContentsDialog newInstance(@NonNull ContentsMenu menu, boolean darkTheme) {

        // @NonNull is only an annotation, so null is rejected here at run time.
        if(menu == null) {
            throw new RuntimeException("Contents Menu cannot be null");
        }

        ContentsDialog fragment = new ContentsDialog();

        fragment.menu = menu;
        fragment.darkTheme = darkTheme;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contents_dialog, container, false);

        // A new stack with each new view means a rebuilt view starts at the top level.
        popStack = new Stack<>();

        toolbar = (Toolbar ) view.findViewById(R.id.toolbar);

        // The dark theme uses the close_light menu resource, and the other theme uses close.
        if(darkTheme) {
            toolbar.inflateMenu(R.menu.close_light);
        } else {
            toolbar.inflateMenu(R.menu.close);
        }


        // At the top level the navigation icon is null, so this listener only matters once a
        // descent has set the back icon.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // if we have pushed items on the stack, pop the last one off
                if(popStack.size() > 0) {
                    // reset the adapter with the last set of pushed data
                    List<ContentsItem> pushedItems = popStack.pop();
                    adapter.setItems(pushedItems);

                    // if we are at the top level, set the navigation icon to null
                    if(popStack.size() == 0) {
                        toolbar.setNavigationIcon(null);
                    }
                }
            }
        });

        // Any menu item closes the dialog.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismiss();
                return true;
            }
        });

        list = (ListView) view.findViewById(R.id.contents_list);
        adapter = new ContentsAdapter(
                view.getContext(),
                R.layout.contents_panel_cell,
                this);

        list.setAdapter(adapter);

        if(menu != null) {
            adapter.setItems(menu.getItems());

        }

        return view;
    }

    /**
     * Dismissing on pause means the dialog does not stay open after the host leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback serves page jumps, and it also serves urls when it implements
        // WebLinkHandler.
        if(!(context instanceof ContentsMenuCallback )) {
            throw new RuntimeException(context.toString()
                    + " must implement ContentsMenuCallback");
        } else {
            callback = (ContentsMenuCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }


    @Override
    public void itemSelected(ContentsItem item) {
        // A url takes precedence, so an item with both a url and children opens the url. If the
        // host is not a WebLinkHandler, the tap does nothing and the dialog stays open.
        if(item.url != null) {
            if(callback instanceof WebLinkHandler) {
                ((WebLinkHandler)callback).openUrl(item.url);
                dismiss();
            }
        } else {
            if(item.getChildren() != null && item.getChildren().size() > 0) {

                // add the current adapter item list to a stack
                popStack.push(adapter.getItems());

                // set the adapter new items to the children
                adapter.setItems(item.getChildren());
                // set the navigation icon to "back" arrow
                TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(R.style.AppTheme, new int []{ R.attr.imageGalleryIconLeft});
                // The back icon comes from the imageGalleryIconLeft attribute of AppTheme. The
                // array is recycled after its single value has been read.
                int backDrawableRes = typedArray.getResourceId(0, 0);
                Drawable back = getResources().getDrawable(backDrawableRes);
                toolbar.setNavigationIcon(back);
                typedArray.recycle();


            } else {
                // Leaf items with no url and no children jump to their page, then close. Menu page
                // numbers start at 1 and goToPage takes the 0-based index.
                callback.goToPage(item.pageNumber - 1);
                dismiss();
            }
        }

    }
}
