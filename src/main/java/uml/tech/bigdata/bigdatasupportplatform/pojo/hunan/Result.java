/*
 * Mutable holder for the result code and error message of a registration call; both fields stay
 * null until their setters are called.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.hunan;

/**
 * 湖南平台注册结果
 */
public class Result {
    private String resultCode;
    private String errorMsg;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
