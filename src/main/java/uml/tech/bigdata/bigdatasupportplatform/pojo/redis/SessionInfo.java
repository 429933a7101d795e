/*
 * Immutable pair of a device id and a time string, both fixed by the constructor since there are
 * no setters.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.redis;

/**
 * 设备最后会话
 */
public class SessionInfo {
    private String did;
    private String time;

    public SessionInfo(String did, String time) {
        this.did = did;
        this.time = time;
    }

    public String getDid() {
        return did;
    }

    public String getTime() {
        return time;
    }
}
