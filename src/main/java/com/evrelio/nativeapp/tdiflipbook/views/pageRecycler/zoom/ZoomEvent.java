/*
 * Names the stages of a zoom gesture that can be reported.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

public enum ZoomEvent {
   zoomingBegan, zoomingEnded, zoomingCancelled, levelChanged,
}
