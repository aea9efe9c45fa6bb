package com.android.NanoAppSet;

/**
 * Receives firmware upgrade progress: start, intermediate state, end and final success flag.
 */
public interface UpgradeListener {
    void onUpgradeStart();
    void onUpgradeState(boolean state);
    void onUpgradeEnd();
    void onUpgradeResult(boolean success);
}
