package com.evrelio.nativeapp.tdiflipbook.views.pages;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

/**
 * Callbacks through which a page's interactive grid opens panels and controls the flipbook
 */

public interface PageInteractiveGridDelegate {
    /**
     * Get the currently displayed flipbook's bookinfo data
     * @return  the bookinfo data
     */
    BookInfo getBookInfo();

    /**
     * Opens a popup dialog to edit a comment
     * @param content   the content to be edited
     */
    void openCommentDialogWith(String content);

    /**
     * Opens the interactive item in a popup dialog fragment
     * @param item  the item to open
     */
    void openInteractivePopUpDialogFragment(InteractiveItem item);

    /**
     * Opens a web panel for the given address
     * @param item  the address to open
     */
    void openWebPanel(String item);

    /**
     * Opens the audio panel
     * @param url       the url of the audio
     * @param title     the title of the audio
     * @param pageIndex the page index
     * @param useTabs   whether to use tabs
     * @param isITunesSource   whether the source is iTunes
     */
    void openAudioPanel(String url, String title, int pageIndex, boolean useTabs, boolean isITunesSource);

    /**
     * Opens an image gallery for the interactive item
     * @param item  the item to open
     */
    void openImageGallery(InteractiveItem item);

    /**
     * Opens an info panel for the interactive item
     * @param item  the item to open
     */
    void openInfoPanel(InteractiveItem item);

    /**
     * Opens a video panel for the interactive item
     * @param item  the item to open
     */
    void openVideoPanel(InteractiveItem item);

    /**
     * Opens an advertisement panel for the interactive item
     * @param item  the item to open
     */
    void openAdPanel(InteractiveItem item);

    /**
     * Set the page grid delegate to be aware of the flipbook page turning
     * @param millis                amount of time to be delayed, in milliseconds
     * @param toRefPosition         the page number the flipbook will be turning to
     */
    void startPageTurnDelayTimer(int millis, int toRefPosition);

    /**
     * Checks if the flipbook's autoplay features are allowed to run
     * @return      true if autoplay is allowed
     */
    boolean autoPlaysAllowed();

    /**
     * Checks if the flipbook audio popup is open
     * @return      true if the flipbook audio popup is found to be open
     */
    boolean isAudioPopUpOpen();

    /**
     * Go to the reference specified by the refNum. Called when an item requests to open another page
     * @param refNum    the reference/page number to go to
     */
    void goToPage(String refNum);

    /**
     * Opens a panel that plays the animation at the given address. The parameter is an address
     * string, not an interactive item.
     */
    void openAnimationPanelWithUrl(String item);


}
