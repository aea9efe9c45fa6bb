package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * The target app of a config; rebootStart "1" lets it (and the ad) start right after a reboot.
 */
public class TargetUpdateBean {
    private String packageName;
    private String appName;
    private String apkUrl;
    private String rebootStart;

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getRebootStart() {
        return rebootStart;
    }
}
