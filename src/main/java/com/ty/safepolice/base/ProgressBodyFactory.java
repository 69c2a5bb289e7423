/*
 * Wraps a request body so that its writes report progress to a listener.
 */
package com.ty.safepolice.base;

import okhttp3.RequestBody;

public class ProgressBodyFactory {

    public ProgressRequestBody create(RequestBody body, ProgressListener listener) {
        return new ProgressRequestBody(body, listener);
    }

}
