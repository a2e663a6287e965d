/*
 * Binds the fragment's current bookmarks to rows that show a page label and a thumbnail, and
 * reports taps and long presses back to the listener. The list itself is not stored here: every
 * count and bind asks the listener's mValues(), so the owner must call notifyDataSetChanged after
 * changing it.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Bookmark} and makes a call to the
 * specified {@link AdpaterListener}.
 */
public class MyBookmarkRecyclerViewAdapter extends RecyclerView.Adapter<MyBookmarkRecyclerViewAdapter.ViewHolder> {

    private final AdpaterListener mListener;

    public MyBookmarkRecyclerViewAdapter(AdpaterListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_bookmark, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mListener.mValues().get(position);
        // The label is the translated page word joined directly to the 1-based page number, so a
        // bookmark with pageIndex 4 shows the word followed by 5.
        holder.mIdView.setText(FlipbookTranslations.getInstance().getGeneral().page + holder.mItem.pageNumber);

        // The thumbnail path stored on the bookmark is parsed as a URI and loaded by Picasso into
        // the image view.
        Uri imageUri = Uri.parse(holder.mItem.imageUrl);
        Picasso.with(holder.mContentView.getContext())
                .load(imageUri)
                .into(holder.mContentView);

        // The listeners read holder.mItem at click time, so a recycled holder reports the bookmark
        // it is currently bound to.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onPress(holder.mItem);
                }
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (null != mListener) {
                    mListener.onLong(holder.mItem);
                }
                // Returning true consumes the long press, so the tap handler does not also run.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListener.mValues().size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Bookmark mItem;
        public final TextView mIdView;
        public final ImageView mContentView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (ImageView) view.findViewById(R.id.content);
        }

    }

    /**
     * Implemented by the owner, which supplies the list and handles presses.
     */
    public interface AdpaterListener {
        List<Bookmark> mValues();

        void onPress(Bookmark item);

        void onLong(Bookmark item);
    }

}
