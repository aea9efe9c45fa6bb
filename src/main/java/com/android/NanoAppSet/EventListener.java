package com.android.NanoAppSet;

/**
 * Receives an event id together with its numeric value and string data.
 */
public interface EventListener {
    void onEvent(int eventId,int eventValue,String eventData);
}
