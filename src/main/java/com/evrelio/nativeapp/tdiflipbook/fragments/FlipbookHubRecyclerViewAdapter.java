/*
 * Binds a hub category's articles into list rows showing title, date and image, and pages in more
 * articles on demand. getItemCount adds one blank row while fewer articles are downloaded than the
 * category counts. Binding that row starts loadMoreArticlesAsync, and its success callback swaps
 * in the category's new article array and redraws the list. Tapping a filled row passes the
 * article and the category to the listener that the fragment supplied.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;
import com.squareup.picasso.Picasso;

/**
 * {@link RecyclerView.Adapter} that can display a {@link HubsLiteArticle} and makes a call to the
 * specified {@link FlipbookHubFragment.OnListFragmentInteractionListener}.
 *
 */
class FlipbookHubRecyclerViewAdapter extends RecyclerView.Adapter<FlipbookHubRecyclerViewAdapter.ViewHolder> {
    private final String TAG = getClass().getName();

    /**
     * Array last read from section.getArticles(); it is replaced after each successful load.
     */
    private HubsLiteArticle[] mValues;
    private final FlipbookHubFragment.OnListFragmentInteractionListener mListener;
    private final HubsLiteCategory section;

    /**
     * The section is dereferenced at once, so it must not be null.
     */
    FlipbookHubRecyclerViewAdapter(HubsLiteCategory section, FlipbookHubFragment.OnListFragmentInteractionListener listener) {
        this.section = section;
        this.mValues = this.section.getArticles();
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.flipbookhub_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The lint suppression covers FROM_HTML_MODE_COMPACT, which is reached only on Android N and
     * later.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // need to divy up the position ourselves if we exceed the bound of the array,
        // then we might need to fetch the content.

        if (position >= mValues.length) {
            // Blanks the placeholder row so that a recycled holder does not show an earlier
            // article.
            holder.titleText.setText("");
            holder.dateText.setText("");
            holder.imageView.setImageBitmap(null);

            // The running flag keeps a second load from starting while one is under way; failure
            // does nothing, so the row stays blank until it is bound again.
            if (section.canLoadMore() && !section.running) {
                section.loadMoreArticlesAsync(new HubsLiteCategory.HubsCategoryCallBack() {
                    @Override
                    public void success() {
                        // Re-reads the array from the category and redraws every row, so the new
                        // articles fill the former placeholder position.
                        mValues = section.getArticles();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure() {

                    }
                });
            }


        } else {
            // update the view

            holder.mItem = mValues[position];
            if (holder.mItem != null) {

                // Titles may carry HTML markup; compact mode is used where the platform offers it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.titleText.setText(Html.fromHtml(holder.mItem.title, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.titleText.setText(Html.fromHtml(holder.mItem.title));
                }

                holder.dateText.setText(holder.mItem.getDate());

                // Clears the old bitmap first so that a recycled row does not show another
                // article's image while Picasso loads.
                holder.imageView.setImageBitmap(null);

                if (holder.mItem.imageURL != null) {
                    // A bad URL or a failure while setting up the load is logged as a warning, and
                    // the row shows no image.
                    try {
                        Uri imageUri = Uri.parse(holder.mItem.imageURL);

                        Picasso.with(holder.imageView.getContext())
                            .load(imageUri)
                            .into(holder.imageView);

                    } catch (Exception e) {
                        Log.w(TAG, "Image could not be set: " + e.getLocalizedMessage());
                    }
                }

                // The listener reads holder.mItem when clicked, which is the article last bound to
                // this holder.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.mItem, section);
                        }
                    }
                });

            }
        }
    }

    @Override
    public int getItemCount() {
        // A category with no articles array shows an empty list. One blank row follows while the
        // section counts more articles than are downloaded; binding it loads the next batch.
        if (null != mValues) {
            // With 20 of 50 articles downloaded this returns 21; once all 50 are present it
            // returns 50.
            return mValues.length + (mValues.length < section.numArticles ? 1 : 0);
        } else {
            return 0;
        }
    }

    /**
     * Caches the row's date, title and image views and the article bound to them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView dateText;
        final TextView titleText;
        final ImageView imageView;
        HubsLiteArticle mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            dateText = (TextView) view.findViewById(R.id.dateTextView);
            titleText = (TextView) view.findViewById(R.id.titleTextView);
            imageView = (ImageView) view.findViewById(R.id.articleImage);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleText.getText() + "'";
        }
    }
}
