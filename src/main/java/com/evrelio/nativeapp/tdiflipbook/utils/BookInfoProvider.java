/*
 * Defines one callback through which the library gets a BookInfo from whatever source the
 * implementer chooses.
 */
package com.evrelio.nativeapp.tdiflipbook.utils;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public interface BookInfoProvider {
    /**
     * Allows the user of this library to provide a BookInfo object they can get from
     * anywhere (from a file, remote, etc.)
     * @return BookInfo object
     */
    BookInfo getBookInfo();
}
