/*
 * Request parameters that carry one token string in addition to BaseParams.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.params;

/**
 * token 参数
 */
public class TokenParam extends BaseParams {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
