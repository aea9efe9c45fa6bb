package com.android.NanoAppSet;

/**
 * Receives the progress of a firmware upgrade of device type 1 (remote) or 2 (dongle): each state
 * change, the percentage sent, and an error with the state it stopped in, its code and message.
 */
public interface ValueListener {
    void onUsbOtaStateChange(int deviceType,int state);
    void onUsbOtaProgress(int deviceType,float percent);
    void onUsbOtaErrorInfo(int deviceType,int state,int errorCode,String message);
}
