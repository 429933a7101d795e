/*
 * Request parameters for a Hunan terminal registration: a did and the company it goes to, on top
 * of whatever BaseParams carries.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.params;

/**
 * 湖南终端注册参数
 */
public class HuNanTerminalRegisterParam extends BaseParams {
    private String did;
    private String toCompany;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getToCompany() {
        return toCompany;
    }

    public void setToCompany(String toCompany) {
        this.toCompany = toCompany;
    }
}
