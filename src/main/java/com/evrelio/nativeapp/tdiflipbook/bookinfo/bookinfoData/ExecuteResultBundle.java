/*
 * Pairs an ExecuteResult outcome with an optional Throwable. Both are set once in the constructor
 * and exposed only through getters.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

public class ExecuteResultBundle {
    private Throwable throwable;
    private BookInfoEnums.ExecuteResult result;

    public ExecuteResultBundle(BookInfoEnums.ExecuteResult result, Throwable throwable) {
        // The throwable may be null, for example alongside a SUCCESS result; the constructor does
        // not check either argument.
        this.throwable = throwable;
        this.result = result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public BookInfoEnums.ExecuteResult getResult() {
        return result;
    }
}
