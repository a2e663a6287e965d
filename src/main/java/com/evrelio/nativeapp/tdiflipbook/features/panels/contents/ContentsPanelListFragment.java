/*
 * Shows one level of a contents panel. The panel (ContentsPanelFragment) creates it with "back"
 * and "items" arguments, a BookInfo and a weak reference to itself. onCreateView builds the list
 * and a private adapter that reads this fragment's items field, and onStart fills that field and
 * sets up the back button. A tap on a row does one of three things: it asks the panel to push the
 * item's children as a new level on top, opens the item's url in another activity, or jumps to the
 * item's page. Before a url or page tap acts, closeEntirePanel runs first. Back removes only this
 * level.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.contents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContentsPanelListFragment extends Fragment {
    private static final String TAG = "ContentsPanelListFrag";

    private ListView listView;
    private ArrayList<ContentsItem> items;

    private Button backButton;
    /**
     * Held weakly and set by the panel before this level's transaction is committed;
     * pushContentView on it adds the next level.
     */
    private WeakReference<ContentsPanelFragment> parentFragment;

    /**
     * Selects dark or light colours and bounds page jumps; when null, the rows are light and page
     * taps do not navigate.
     */
    private BookInfo bookInfo;

    private RelativeLayout contentsHolder;

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contents_panel_list, container, false);
        view.setBackgroundColor(Color.BLACK);

        listView = (ListView)view.findViewById(R.id.contents_list);
        backButton = (Button) view.findViewById(R.id.contents_list_back);
        contentsHolder = (RelativeLayout) view.findViewById(R.id.contents_holder);

        // The adapter has no data of its own; its rows follow this fragment's items field.
        ContentsAdapter adapter = new ContentsAdapter(
                view.getContext(),
                R.layout.contents_panel_cell);
        listView.setAdapter(adapter);

        return view;
    }

    public void setParentFragmentRef(ContentsPanelFragment f) {
        parentFragment = new WeakReference<>(f);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();

        // "back" is false only for the first level the panel pushes, so the top level gets no back
        // action.
        Boolean showBack = args.getBoolean("back");

        if(showBack) {
            backButton.setOnClickListener(backButtonClick);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so every level has the same
            // layout.
            backButton.setVisibility(View.INVISIBLE);
        }


        // Items are read from the arguments on every start, so a restarted level shows the same
        // list.
        setItems((ArrayList<ContentsItem>)args.getSerializable("items"));
    }

    public void setItems(ArrayList<ContentsItem> items) {

        this.items = items;

    }

    /**
     * Only levels after the first get this listener. Adding a level never removes the one beneath
     * it, so removing this level uncovers the previous one.
     */
    private View.OnClickListener backButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The level is removed from the panel's manager, which holds it.
            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(ContentsPanelListFragment.this);
            transaction.commit();
        }
    };

    /**
     * Children are checked before the url, which is the reverse of ContentsDialog, so an item with
     * both opens a new level here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();

            if(holder.item.getChildren() != null && holder.item.getChildren().size() > 0 ) {
                parentFragment.get().pushContentView(holder.item.getChildren());
            } else if(holder.item.url != null) {
                // The panel is closed before the intent starts. If the url cannot be opened, the
                // exception is only logged and the panel stays closed.
                try {
                    closeEntirePanel();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(holder.item.url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open contents menu url");
                }
            } else { // it's a page so go to the page then close
                closeEntirePanel();
                // This cast requires the host to be FlipbookActivity; any other host throws
                // ClassCastException.
                FlipbookActivity activity = (FlipbookActivity)getContext();

                int page;
                // Menu page numbers start at 1. For example, pageNumber 1 gives index 0 and jumps
                // when the book has at least 1 page, while pageNumber 12 in a 10-page book gives
                // 11 and does not jump.
                page = holder.item.pageNumber - 1;
                if (bookInfo != null && bookInfo.getNumPages() > page) {
                    activity.goToPage(holder.item.pageNumber - 1);
                }
            }
        }
    };

    /**
     * Caches the row's views and the item it shows; clickListener reads the item back from the
     * view's tag.
     */
    private class ViewHolder {
        public int position;
        public TextView text;
        public ImageView arrow;

        public ContentsItem item;
    }


    /**
     * Removes the fragment tagged "feature" and any list level from the activity's manager; the
     * panel's own levels, in its child manager, close together with it.
     */
    private void closeEntirePanel() {
        FlipbookActivity activity = (FlipbookActivity)getContext();
        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        android.support.v4.app.Fragment featureFragment = fragmentManager.findFragmentByTag("feature");
        transaction.remove(featureFragment);
        if (fragmentManager.getFragments() != null) {
            for (Fragment f : fragmentManager.getFragments()) {
                if (f instanceof ContentsPanelListFragment) {
                    transaction.remove(f);
                }
            }
        }
        transaction.commit();
    }

    /**
     * Unlike the package's ContentsAdapter, this one sends taps to clickListener, reads the
     * enclosing fragment's items, and colours each row from bookInfo.
     */
    private class ContentsAdapter extends ArrayAdapter<ContentsItem> {

        public ContentsAdapter(Context context, int resource) {
            super(context, resource);

        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.contents_panel_cell, null, false);
            }

            ViewHolder viewHolder = (ViewHolder) v.getTag();

            // The listener is attached only when the holder is created, once per inflated view.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                v.setOnClickListener(clickListener);
                viewHolder.text = (TextView) v.findViewById(R.id.contents_cell_text);
                viewHolder.arrow = (ImageView) v.findViewById(R.id.contents_arrow);
            }

            ContentsItem item = items.get(position);
            viewHolder.position = position;
            viewHolder.text.setText(item.title);
            viewHolder.item = item;
            v.setTag(viewHolder);

            if(item.getChildren() != null && item.getChildren().size() > 0 ) {
                viewHolder.arrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.arrow.setVisibility(View.GONE);
            }

            // The colours are applied on every bind, and each bind also repaints the list and the
            // holder backgrounds. The arrow tint is set only from Lollipop on, because
            // setImageTintList was added there, and older versions keep the drawable's own
            // colours.
            if (bookInfo != null  && bookInfo.getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)){
                viewHolder.text.setBackgroundColor(Color.parseColor("#000000"));
                listView.setBackgroundColor(Color.parseColor("#000000"));
                contentsHolder.setBackgroundColor(Color.parseColor("#000000"));
                viewHolder.text.setTextColor(Color.parseColor("#FFFFFF"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.arrow.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
                }
            } else {
                viewHolder.text.setBackgroundColor(Color.parseColor("#FFFFFF"));
                listView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                contentsHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));
                viewHolder.text.setTextColor(Color.parseColor("#000000"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.arrow.setImageTintList(ColorStateList.valueOf(0xFF000000));
                }
            }

            return v;
        }

        @Override
        public int getCount() {
            // Before onStart sets items, the count is 0.
            return items != null ? items.size(): 0;
        }
    }

}
