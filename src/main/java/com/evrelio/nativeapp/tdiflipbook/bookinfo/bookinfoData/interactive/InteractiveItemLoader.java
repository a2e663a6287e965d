/*
 * Declares a single operation that loads the interactive items for one page of a book and returns
 * a Boolean.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;

public interface InteractiveItemLoader
{
    public Boolean loadInteractiveItemsWithCallBack(BookInfo bookInfo, Page page);
}
