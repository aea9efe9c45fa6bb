package assistant.otvcloud.com.virtuallauncher.bean;

import java.util.List;

/**
 * An intent that switches the TV to its HDMI source: action aname, component pname/cname,
 * fnt for a new task, the extras para (bpara fills the nested Bundle), and type 0 broadcast,
 * 1 service or 2 activity.
 */
public class SignalItem {
    private String aname;
    private String pname;
    private String cname;
    private Boolean fnt;
    private List<PData> para;
    private List<PData> bpara;
    private String type;

    public String getAname() {
        return aname;
    }

    public String getPname() {
        return pname;
    }

    public String getCname() {
        return cname;
    }

    public Boolean getFnt() {
        return fnt;
    }

    public List<PData> getPara() {
        return para;
    }

    public List<PData> getBpara() {
        return bpara;
    }

    public String getType() {
        return type;
    }

    public static class PData {
        private String key;
        private String value;
        private String type;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }
    }
}
