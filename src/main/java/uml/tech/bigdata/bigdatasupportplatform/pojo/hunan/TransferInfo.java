/*
 * Immutable pair of a device id and a city; there are no setters, so both values are fixed when
 * the object is built.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.hunan;

/**
 * 湖南转移设备：设备号及所在市
 */
public class TransferInfo {
    private String did;
    private String city;

    public TransferInfo(String did, String city) {
        this.did = did;
        this.city = city;
    }

    public String getDid() {
        return did;
    }

    public String getCity() {
        return city;
    }
}
