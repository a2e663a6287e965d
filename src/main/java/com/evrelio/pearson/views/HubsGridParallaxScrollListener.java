/*
 * Moves each visible article image vertically on every scroll event, according to where its cell
 * sits in the list. Only the RecyclerView's current children are updated, so a cell off screen
 * keeps its old translation until it is back and the list scrolls again.
 */
package com.evrelio.pearson.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrelio.pearson.R;

/**
 * Parallax for the hubs article grids: an article image taller than its cell moves inside the
 * cell more slowly than the cell moves through the list. A cell entering at the bottom shows the
 * image's bottom, a cell leaving at the top shows its top. Images no taller than their cell, such
 * as flipbook covers, stay in place.
 */
public class HubsGridParallaxScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int listHeight = recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View cell = recyclerView.getChildAt(i);
            View image = cell.findViewById(R.id.recycler_article_drawee);
            if (image == null || !(image.getParent() instanceof View)) {
                continue;
            }
            View imageContainer = (View) image.getParent();

            // slack is how much taller the image is than its parent; a reused cell whose image now
            // fits is reset to 0.
            int slack = image.getHeight() - imageContainer.getHeight();
            if (slack <= 0) {
                image.setTranslationY(0);
                continue;
            }

            // 0 when the cell's bottom is at the list's top, 1 when its top is at the list's bottom
            float progress = (float) (cell.getBottom()) / (listHeight + cell.getHeight());
            // Clamped for cells partly outside the list, so the image never moves beyond either
            // end of its slack.
            progress = Math.min(Math.max(progress, 0f), 1f);
            image.setTranslationY(-slack * progress);
        }
    }
}
