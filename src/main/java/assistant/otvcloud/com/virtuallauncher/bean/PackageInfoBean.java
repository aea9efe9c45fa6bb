/*
 * A plain mutable holder that the chooser's owner fills in. ChooseAdapter reads appName, checked
 * and focuse on each bind, but never reads packageName.
 */
package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * One launch target in the chooser: an installed app or the HDMI source.
 */
public class PackageInfoBean {
    private String appName;
    private String packageName;
    private boolean checked;
    /**
     * Marks the row that requests focus when it is bound.
     */
    private boolean focuse;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isFocuse() {
        return focuse;
    }

    public void setFocuse(boolean focuse) {
        this.focuse = focuse;
    }
}
