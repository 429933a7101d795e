/*
 * Plain holder pairing a did string with an Integer totalData count; both stay null until set, and
 * getTotalData returns that null as is.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

public class DidTotalData {
    private String did;
    private Integer totalData;
    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Integer getTotalData() {
        return totalData;
    }

    public void setTotalData(Integer totalData) {
        this.totalData = totalData;
    }
}
