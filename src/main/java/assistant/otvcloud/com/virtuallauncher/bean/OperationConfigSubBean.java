package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * Operation parameters: delay is the start delay after a reboot, in seconds.
 */
public class OperationConfigSubBean {
    private String delay;

    public String getDelay() {
        return delay;
    }
}
