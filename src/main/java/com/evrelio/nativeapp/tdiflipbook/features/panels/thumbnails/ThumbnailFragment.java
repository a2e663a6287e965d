/*
 * Shows the pages passed to newInstance as a grid of thumbnails in a full-screen dialog with a
 * close toolbar. The list travels in the fragment arguments as a Serializable, so it survives the
 * fragment being re-created, and onCreate reads it back with the column count and theme. Each cell
 * loads its image with Picasso, preferring the local file, and a tap passes the Thumbnail to the
 * listener captured in onAttach before dismissing.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog showing every page's thumbnail in a grid; a tap reports the page to the host activity,
 * which must implement {@link OnThumbnailSelectedListener}, and closes the dialog.
 */
public class ThumbnailFragment extends DialogFragment {

    public interface OnThumbnailSelectedListener {
        void onThumbnailSelected(Thumbnail thumbnail);
    }

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_THUMBNAILS = "thumbnails";
    private static final String ARG_THEME_DARK = "darkTheme";

    /**
     * Defaults for a fragment built without arguments: three columns and an empty list, so the
     * adapter simply shows no cells.
     */
    private int columnCount = 3;
    private ArrayList<Thumbnail> thumbnails = new ArrayList<>();
    private boolean darkTheme = false;

    private OnThumbnailSelectedListener listener;

    /**
     * Mandatory empty constructor for the fragment manager.
     */
    public ThumbnailFragment() {
    }

    /**
     * putSerializable stores the list as it is, so every Thumbnail in it must be serializable,
     * which its int and String fields allow.
     */
    public static ThumbnailFragment newInstance(int columnCount, ArrayList<Thumbnail> thumbnails, boolean darkTheme) {
        ThumbnailFragment fragment = new ThumbnailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putSerializable(ARG_THUMBNAILS, thumbnails);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast is unchecked because getSerializable returns a plain Serializable. It holds as long
     * as only newInstance writes ARG_THUMBNAILS.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            thumbnails = (ArrayList<Thumbnail>) getArguments().getSerializable(ARG_THUMBNAILS);
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
        }
        // setStyle must run before the dialog is created for the chosen theme to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, darkTheme ? R.style.DarkDialogTheme : R.style.LightDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(context);
        toolbar.setTitle(FlipbookTranslations.getInstance().getFeatures().thumbnails.title);
        toolbar.inflateMenu(darkTheme ? R.menu.close_light : R.menu.close);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ThumbnailFragment.this.dismiss();
                return true;
            }
        });
        view.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView recyclerView = new RecyclerView(context);
        // GridLayoutManager rejects a span count below 1, so Math.max keeps at least one column.
        // For example, 0 becomes 1 and 4 stays 4.
        recyclerView.setLayoutManager(new GridLayoutManager(context, Math.max(columnCount, 1)));
        recyclerView.setAdapter(new ThumbnailAdapter());
        view.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized once the dialog's window exists, so the grid fills the screen rather than wrapping
        // its content.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
        // The host activity itself must be the listener; any other context makes attaching fail at
        // once.
        if (context instanceof OnThumbnailSelectedListener) {
            listener = (OnThumbnailSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnThumbnailSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late tap cannot reach an activity the fragment has left; selected() checks
        // for null.
        listener = null;
    }

    private void selected(Thumbnail thumbnail) {
        if (listener != null) {
            listener.onThumbnailSelected(thumbnail);
        }
        // Dismissed whether or not a listener received the page.
        this.dismiss();
    }

    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            int padding = FlipbookUtils.pixelsToDensityPixels(context, 8);

            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(padding, padding, padding, padding);
            // The cell is a direct child of the RecyclerView, so it needs
            // RecyclerView.LayoutParams.
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView image = new ImageView(context);
            // The height follows the image's own aspect ratio.
            image.setAdjustViewBounds(true);
            cell.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ThumbnailViewHolder(cell, image, label);
        }

        @Override
        public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
            holder.bind(thumbnails.get(position));
        }

        @Override
        public int getItemCount() {
            return thumbnails.size();
        }
    }

    private class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView label;
        /**
         * Replaced on every bind; the click listener reads it at tap time, so a reused holder
         * reports the page it currently shows.
         */
        private Thumbnail thumbnail;

        ThumbnailViewHolder(View itemView, ImageView image, TextView label) {
            super(itemView);
            this.image = image;
            this.label = label;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected(thumbnail);
                }
            });
        }

        void bind(Thumbnail thumbnail) {
            this.thumbnail = thumbnail;
            // The number is appended with no separator, so any space must come from the translated
            // text. Example: "Page " and page 7 give "Page 7".
            label.setText(FlipbookTranslations.getInstance().getGeneral().page + thumbnail.getPageNumber());

            // The downloaded thumbnail is used when it exists, else the remote one.
            File file = new File(thumbnail.getLocalImagePath());
            // The file check runs on every bind, so a thumbnail downloaded while the dialog is
            // open is used the next time its cell is bound.
            if (file.exists()) {
                // Calling into() again on the same ImageView cancels that view's earlier Picasso
                // request, so a recycled cell does not show a late image from its previous page.
                // The placeholder shows until the load finishes.
                Picasso.with(itemView.getContext())
                        .load(file)
                        .placeholder(R.drawable.thumb_placeholder)
                        .into(image);
            } else {
                // Used when no file exists at the local path; the remote path is parsed as a URI
                // and fetched by Picasso.
                Picasso.with(itemView.getContext())
                        .load(Uri.parse(thumbnail.getRemoteImagePath()))
                        .placeholder(R.drawable.thumb_placeholder)
                        .into(image);
            }
        }
    }
}
