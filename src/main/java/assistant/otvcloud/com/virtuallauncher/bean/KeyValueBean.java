package assistant.otvcloud.com.virtuallauncher.bean;

/**
 * Reply of the key value request: data.KEYVALUE is an image URL.
 */
public class KeyValueBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String KEYVALUE;

        public String getKEYVALUE() {
            return KEYVALUE;
        }
    }
}
