/*
 * Maps one row of the nrmv_business_info table through MyBatis-Plus, with the table name taken
 * from @TableName. It holds did, lpn, vin and vid and the group name and path as plain strings,
 * one more identifier than the new-energy row keeps. Nothing is checked, so each field may be
 * null.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 农机业务信息
 */
@TableName("nrmv_business_info")
public class NrmvBusinessInfo {
    private String did;
    private String lpn;
    private String vin;
    private String vid;
    private String groupName;
    private String groupPath;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getLpn() {
        return lpn;
    }

    public void setLpn(String lpn) {
        this.lpn = lpn;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupPath() {
        return groupPath;
    }

    public void setGroupPath(String groupPath) {
        this.groupPath = groupPath;
    }
}
