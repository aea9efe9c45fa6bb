/*
 * Callback that reports a numeric status code with a text description of it.
 */
package com.android.NanoAppSet;

public interface StatusCallback {
    void onStatus(int statusCode,String statusDescription);
}
