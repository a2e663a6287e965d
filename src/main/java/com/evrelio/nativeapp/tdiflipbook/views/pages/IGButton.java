/*
 * An image button that stands for one interactive item on a page. It records the page it came from
 * and, when given an item, copies the item's auto-start, audio-control and colour settings. Touch
 * handling switches the background to the selected colour on press and back to the normal colour
 * on release or cancel, then lets the normal button handling run. An optional embedded view can be
 * attached and checked separately.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageButton;
import android.view.MotionEvent;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

class IGButton extends AppCompatImageButton {

    boolean hidesAudioControls;
    /**
     * pageTurnDelayDuration starts at -1 in both constructors. The colours are filled only from an
     * item, so a button built without one keeps selectedColor at 0 (transparent) and normalColor
     * at -1, which as an ARGB int is opaque white.
     */
    int sourcePage, pageTurnDelayDuration, selectedColor, normalColor;
    boolean autoStart, hotSpot;
    InteractiveItem interactiveItem;
    private View embeddedView;

    /**
     * Builds a button with no item: it starts with a black background and copies no item settings.
     */
    IGButton(Context context, int sourcePage) {

        super(context);
        this.sourcePage = sourcePage;
        this.pageTurnDelayDuration = -1;
        normalColor = -1;
        setBackgroundColor(Color.BLACK);

    }

    /**
     * The item must be non-null, because setInteractiveItem reads its fields directly.
     */
    IGButton(Context context, int sourcePage, InteractiveItem item) {
        super(context);
        this.sourcePage = sourcePage;
        this.pageTurnDelayDuration = -1;
        setInteractiveItem(item);
    }

    @Override
    public String toString() {
        return interactiveItem != null ? interactiveItem.toString() : "";
    }

    boolean isHotSpot() {
        return hotSpot;
    }

    void setHotSpot(boolean hotSpot) {
        this.hotSpot = hotSpot;
    }

    boolean isHidesAudioControls() {
        return hidesAudioControls;
    }

    boolean isAutoStart() {
        return autoStart;
    }

    InteractiveItem getInteractiveItem() {
        return interactiveItem;
    }

    void setInteractiveItem(InteractiveItem interactiveItem) {
        this.interactiveItem = interactiveItem;
        this.autoStart = interactiveItem.isAutoStart();
        this.hidesAudioControls = interactiveItem.hidesAudioControls;
        this.selectedColor = interactiveItem.selectedColor;
        this.normalColor = interactiveItem.normalColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down, up and cancel change the colour; moves and other actions leave it as it is.
        // Returning the superclass result keeps click handling working.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.setBackgroundColor(selectedColor);
                break;
            case MotionEvent.ACTION_UP:
                this.setBackgroundColor(normalColor);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.setBackgroundColor(normalColor);
                break;
        }
        return super.onTouchEvent(event);
    }

    boolean hasEmbeddedView() {
        return embeddedView != null;
    }

    View getEmbeddedView() {
        return embeddedView;
    }

    void setEmbeddedView(View embeddedView) {
        this.embeddedView = embeddedView;
    }

}
