/*
 * Jackson-bound record of one device: its code, type, vendor, card number and a pasttime string,
 * with @NotNull checks for a Bean Validation pass. Jackson reads and writes equipmentCode under
 * the key TerminalNo.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.hunan.xiangshu;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class Equipment {
    /**
     * 设备ID
     */
    @NotNull
    @JsonProperty("TerminalNo")
    private String equipmentCode;
    @NotNull
    @JsonProperty("etype")
    private String etype;
    /**
     * Starts with a fixed default text, which stays in place when the input has no factory key.
     */
    private String factory="示例厂商";
    /**
     * 终端卡号(注意：非卡槽号)
     */
    @NotNull
    private String simnum;
    @NotNull
    private String pasttime;


    public String getEtype() {
        return etype;
    }

    public void setEtype(String etype) {
        this.etype = etype;
    }

    public String getPasttime() {
        return pasttime;
    }

    public void setPasttime(String pasttime) {
        this.pasttime = pasttime;
    }

    public String getEquipmentCode() {
        return equipmentCode;
    }

    public void setEquipmentCode(String equipmentCode) {
        this.equipmentCode = equipmentCode;
    }

    public String getFactory() {
        return factory;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public String getSimnum() {
        return simnum;
    }

    public void setSimnum(String simnum) {
        this.simnum = simnum;
    }
}
