/*
 * Carries the update reply: data gives the version code and version number as strings, and the APK
 * address in the public apkUrl field.
 */
package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * Reply of the app update request.
 */
public class CheckUpdateBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String versionCode;
        private String versionNumber;
        public String apkUrl;

        public String getVersionCode() {
            return versionCode;
        }

        public String getVersionNumber() {
            return versionNumber;
        }
    }
}
