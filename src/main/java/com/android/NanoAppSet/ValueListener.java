package com.android.NanoAppSet;

/**
 * Receives numeric values keyed by id, plus recorded data with rate, size and source.
 */
public interface ValueListener {
    void onIntValue(int valueId,int intValue);
    void onFloatValue(int valueId,float floatValue);
    void onRecord(int sampleRate,int dataSize,int dataSource,String recordData);
}
