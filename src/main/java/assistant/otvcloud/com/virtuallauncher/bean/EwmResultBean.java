package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * Reply of the QR code poll: status "1" once the code is bound, with that sn.
 */
public class EwmResultBean {
    private String statusCode;
    private Data data;

    public String getStatusCode() {
        return statusCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String status;
        private String sn;

        public String getStatus() {
            return status;
        }

        public String getSn() {
            return sn;
        }
    }
}
