/*
 * A plain View that draws nothing of its own and only carries a string type, set and read through
 * its two accessors.
 */
package com.evrelio.pearson.views;

import android.content.Context;
import android.view.View;

public class TemplatedViewWithMarker extends View {
    private String viewType;
    public TemplatedViewWithMarker(Context context) {
        super(context);
    }

    public void setViewType(String type) {
        this.viewType = type;
    }

    public String getViewType() {
        return this.viewType;
    }
}
