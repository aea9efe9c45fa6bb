package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * Reply of the operation config request. data.parameter holds an OperationConfigSubBean as a
 * JSON string.
 */
public class OperationConfigBean {
    public String statusCode;
    public Data data;

    public static class Data {
        private String parameter;

        public String getParameter() {
            return parameter;
        }
    }
}
