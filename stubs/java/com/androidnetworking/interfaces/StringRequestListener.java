/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no package registry serves
 * here. Called on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
