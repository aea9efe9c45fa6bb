/*
 * Carries the configuration reply as one nested object. data holds the target app, ad, tobc and
 * channel strings, plus one Firmware each for the dongle and the remote. Each Firmware gives a
 * download address and a version code. Every field is read-only here.
 */
package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * The SN's configuration. apkUpdate holds a TargetUpdateBean as a JSON string.
 */
public class ConfigItem {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String apkUpdate;
        private String ad;
        private String tobc;
        private String channelName;
        private Firmware dongler;
        private Firmware remoteControl;

        public String getApkUpdate() {
            return apkUpdate;
        }

        public String getAd() {
            return ad;
        }

        public String getTobc() {
            return tobc;
        }

        public String getChannelName() {
            return channelName;
        }

        public Firmware getDongler() {
            return dongler;
        }

        public Firmware getRemoteControl() {
            return remoteControl;
        }
    }

    /**
     * Latest firmware of the dongle or the remote.
     */
    public static class Firmware {
        private String downloadUrl;
        /**
         * Kept as text, so it has to be parsed before it can be compared as a number.
         */
        private String versionCode;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getVersionCode() {
            return versionCode;
        }
    }
}
