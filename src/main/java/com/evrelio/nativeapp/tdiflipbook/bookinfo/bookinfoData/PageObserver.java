package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

public interface PageObserver {

	// notify observer that interactive item has being changed
	public void interactiveItemsChanged();

	/**
	 * Called once for each item added through addInteractiveItem, on the main thread.
	 */
	public void interactiveItemsChanged(InteractiveItem item);

}
