package com.android.NanoAppSet;

/**
 * Receives a version reply: the device type, the version type and its value.
 */
public interface EventListener {
    void onEvent(int deviceType,int versionType,String version);
}
