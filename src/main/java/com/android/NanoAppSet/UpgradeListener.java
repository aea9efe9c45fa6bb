package com.android.NanoAppSet;

/**
 * Receives the dongle's USB events: attached, detached, the answer to the permission request and
 * whether the remote is connected to the dongle.
 */
public interface UpgradeListener {
    void onUsbAttached();
    void onUsbPermission(boolean granted);
    void onUsbDetached();
    void onUsbConnection(boolean connected);
}
