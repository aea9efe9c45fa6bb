/*
 * Callback that hands a listener a numeric message ID with its text data.
 */
package com.android.NanoAppSet;

public interface MessageListener {
    void onMessage(int messageId,String messageData);
}
