/*
 * Holds a device id with a GPS time, longitude and latitude. All four are kept as strings, so this
 * class neither parses nor range-checks them, and callers convert lon and lat before any
 * arithmetic.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.redis;

/**
 * 设备最后位置
 */
public class LocationInfo {
    private String did;
    private String gpsTime;
    private String lon;
    private String lat;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getGpsTime() {
        return gpsTime;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }
}
