/*
 * Receives the bytes written so far, the total length, and whether they match.
 */
package com.ty.safepolice.base;

public interface ProgressListener {

    void onProgress(long progress, long total, boolean done);

}
