/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no package registry serves
 * here. Only the members this app calls.
 */
package com.androidnetworking.error;

import okhttp3.Response;

/**
 * A failed request: an HTTP error status (getResponse() holds the code, getErrorBody() the body),
 * or no answer at all (no response, detail "connectionError").
 */
public class ANError extends Exception {

    private final String errorDetail;
    private final String errorBody;
    private final Response response;

    /** No answer from the server: the request could not be made or the connection failed. */
    public ANError(Exception cause, String errorDetail) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorBody = null;
        this.response = null;
    }

    /** The server answered, but with an error status or a body that could not be read. */
    public ANError(Response response, String errorBody, String errorDetail) {
        super(errorDetail + " (HTTP " + response.code() + ")");
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
        this.response = response;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public String getErrorBody() {
        return errorBody;
    }

    /**
     * The library also offers getErrorCode(), which this stub lacks.
     */
    public Response getResponse() {
        return response;
    }
}
