/*
 * Holds one row of a RecyclerView and enables the drawing cache on its view. getPage returns that
 * view when it is a PageCell and null otherwise.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

public class FlipbookPageViewHolder extends RecyclerView.ViewHolder {
    private PageCell page;

    public FlipbookPageViewHolder(View itemView) {
        super(itemView);
        itemView.setDrawingCacheEnabled(true);

        if (itemView instanceof PageCell) {
            page = ((PageCell) itemView);
        }
    }

    public PageCell getPage() {
        return page;
    }
}
