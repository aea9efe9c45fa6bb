package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * Reply of the QR code request: data.url is the address the code shows.
 */
public class EwmBean {
    private String statusCode;
    private Data data;

    public String getStatusCode() {
        return statusCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
