/*
 * A LinearLayoutManager that, after each completed layout pass, spreads the items across the full
 * RecyclerView width when justify is on and every item fits on screen. It works by writing margins
 * into the items' RecyclerView.LayoutParams. The RecyclerView is held through a weak reference to
 * read its width. Justify stays off until setJustifyEnabled(true) is called.
 */
package com.evrelio.pearson.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public class JustifiableLinearLayoutManager extends LinearLayoutManager {

    private final static String TAG = "JustifiableLinearLayoutManager";
    private boolean justifyEnabled;
    /**
     * Held weakly, so get() returns null once the RecyclerView has been collected; justification
     * reads the width through this reference.
     */
    private WeakReference<RecyclerView> recyclerViewWeakReference;

    public JustifiableLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);

        recyclerViewWeakReference = new WeakReference<>(recyclerView);

        // justify set to false by default
        justifyEnabled = false;
    }

    /**
     * Only adds a log line before the normal linear layout.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Log.d(TAG, "onLayoutChildren");
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        Log.d(TAG, "onLayoutCompleted");
        // Justification runs after the superclass finishes, when the children have their measured
        // widths and the visible positions are final.
        super.onLayoutCompleted(state);
        horizontallyJustifyRecyclerItems();
    }

    /**
     * Sets the margins of the recyclerView list items so that, when all items
     * are visible, they are spread over the full width of the recyclerView
     */
    private void horizontallyJustifyRecyclerItems() {
        int firstVisibleItemPosition = findFirstVisibleItemPosition();
        int lastVisibleItemPosition = findLastVisibleItemPosition();
        int itemCount = getItemCount();
        RecyclerView recyclerView = recyclerViewWeakReference.get();

        // Acts only when position 0 through the last position are all on screen and justify is on;
        // once items scroll off, margins set earlier are left as they are.
        if (firstVisibleItemPosition == 0 && lastVisibleItemPosition == itemCount - 1 && isJustifyEnabled()) {
            int recyclerViewWidth = recyclerView.getWidth();
            int recyclerChildWidth = 0;

            // With every item visible, child indices 0 to itemCount-1 cover all items; getWidth
            // excludes margins, so margins added earlier do not change this sum and a later pass
            // computes the same value.
            for (int i = 0; i < itemCount; i++) {
                View item = getChildAt(i);
                int itemWidth = item.getWidth();
                recyclerChildWidth += itemWidth;
            }

            if (recyclerChildWidth < recyclerViewWidth) {
                int spaceDiff = recyclerViewWidth - recyclerChildWidth;

                // A gap of 2px or less is ignored. Example: a 1000px list with four items
                // totalling 700px gives spaceDiff 300 and margin 300/3 = 100, so items 0 to 2 get
                // a 100px right margin and the row spans 1000px; a single 700px item gets 150px on
                // each side. Integer division can leave up to itemCount-2 px unused.
                if (spaceDiff > 2) {
                    int margin = itemCount == 1 ? spaceDiff / 2 : spaceDiff / (itemCount - 1);

                    // a single item is centred, otherwise every item but the last gets a right margin
                    for (int i = 0; i < itemCount; i++) {
                        View view = findViewByPosition(i);
                        int rightMargin = i == itemCount - 1 ? 0 : margin;
                        if (view.getLayoutParams() instanceof RecyclerView.LayoutParams) {
                            RecyclerView.LayoutParams marginLayout = (RecyclerView.LayoutParams) view.getLayoutParams();
                            // Margins are written only when they differ, because setLayoutParams
                            // requests another layout, which ends in this method again; once the
                            // values match, the extra passes stop.
                            boolean setMargin = false;
                            if (itemCount == 1 && (marginLayout.leftMargin != margin || marginLayout.rightMargin != margin)) {
                                marginLayout.setMargins(margin, 0, margin, 0);
                                setMargin = true;
                            } else if (itemCount != 1 && (marginLayout.leftMargin != 0 || marginLayout.rightMargin != rightMargin)) {
                                marginLayout.setMargins(0, 0, rightMargin, 0);
                                setMargin = true;
                            }

                            if (setMargin) {
                                view.setLayoutParams(marginLayout);
                            }
                        } else {
                            Log.e(TAG, "RecyclerView item has non recycler layout params");
                        }
                    }
                }
            }
        }
    }

    public boolean isJustifyEnabled() {
        return justifyEnabled;
    }

    /**
     * Takes effect at the next completed layout; it does not request one itself.
     */
    public void setJustifyEnabled(boolean justifyEnabled) {
        this.justifyEnabled = justifyEnabled;
    }

}
