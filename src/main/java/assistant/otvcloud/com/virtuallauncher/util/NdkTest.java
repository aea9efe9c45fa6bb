package assistant.otvcloud.com.virtuallauncher.util;

/**
 * Native decoder of the app's hidden signal descriptors.
 */
public class NdkTest {
    static {
        System.loadLibrary("native-lib");
    }

    public static native String decrypt(String s);
}
