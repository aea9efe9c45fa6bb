/*
 * Reports progress as current and maximum amounts plus a completion flag.
 */
package assistant.otvcloud.com.virtuallauncher;

public interface ProgressCallback {
    void onProgress(long now, long max, boolean done);
}
