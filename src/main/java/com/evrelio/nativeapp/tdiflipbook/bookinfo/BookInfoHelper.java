/*
 * Picks how many threads to download with and logs the choice.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.os.Build;
import android.util.Log;

public class BookInfoHelper {

    public static final String TAG = "BookInfoHelper";


    /**
     * From JELLY_BEAN_MR1 on, the count is the processor count with a floor of two. Earlier
     * versions always use two. For example, 1 core gives 2 and 8 cores give 8.
     */
    public static int numberOfDownloadThreads() {
        int numberOfThreads = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            numberOfThreads = Runtime.getRuntime().availableProcessors();
            if (numberOfThreads < 2) {
                numberOfThreads = 2;
            }
        } else {
            numberOfThreads = 2;
        }
        Log.i(TAG, "Downloading using " + numberOfThreads + " threads");
        return numberOfThreads;
    }
}
