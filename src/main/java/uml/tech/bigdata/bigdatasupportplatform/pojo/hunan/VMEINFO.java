/*
 * Holds one terminal and vehicle record, with its place names and owner contact, all as Strings.
 * Gson reads and writes them under the JSON keys in @SerializedName rather than under the Java
 * field names. Each field is @NotBlank, so a Bean Validation pass rejects null, empty or
 * whitespace-only values, though Gson itself does not enforce this. The class is also a
 * javax.xml.transform.Source whose getSystemId returns null for every instance.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.hunan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.transform.Source;

public class VMEINFO implements Serializable, Source {

    /**
     * Gson uses the key TerminalModel for this field in both directions, so the field name, the
     * getter name and the toString label VMEModel never appear in JSON.
     */
    @NotBlank
    @SerializedName("TerminalModel")
    private String VMEModel;
    @NotBlank
    @SerializedName("TerminalNo")
    private String OrgVMEID;
    /**
     * JSON keys and field names do not pair by name: VehicleNumber fills AmNo, VehicleCategory
     * fills AmType and VehicleModel fills VehicleNum. To change the wire format, edit the
     * annotation, not the field.
     */
    @NotBlank
    @SerializedName("VehicleNumber")
    private String AmNo;
    @NotBlank
    @SerializedName("VehicleCategory")
    private String AmType;
    @NotBlank
    @SerializedName("VehicleModel")
    private String VehicleNum;
    @NotBlank
    @SerializedName("Province")
    private String ProName;
    @NotBlank
    @SerializedName("City")
    private String CItyName;
    @NotBlank
    @SerializedName("District")
    private String CountyName;
    @NotBlank
    @SerializedName("Town")
    private String TownName;
    @NotBlank
    @SerializedName("Cooperative")
    private String VillName;
    @NotBlank
    @SerializedName("OwnerName")
    private String OwnerName;
    @NotBlank
    @SerializedName("OwnerPhone")
    private String OwnerTelNum;

    /**
     * Public no-argument constructor that leaves every field null until Gson or the setters fill
     * it.
     */
    public VMEINFO() {
    }

    public String getVMEModel() {
        return VMEModel;
    }

    public void setVMEModel(String VMEModel) {
        this.VMEModel = VMEModel;
    }

    public String getOrgVMEID() {
        return OrgVMEID;
    }

    public void setOrgVMEID(String orgVMEID) {
        OrgVMEID = orgVMEID;
    }

    public String getAmNo() {
        return AmNo;
    }

    public void setAmNo(String amNo) {
        AmNo = amNo;
    }

    public String getAmType() {
        return AmType;
    }

    public void setAmType(String amType) {
        AmType = amType;
    }

    public String getVehicleNum() {
        return VehicleNum;
    }

    public void setVehicleNum(String vehicleNum) {
        VehicleNum = vehicleNum;
    }

    public String getProName() {
        return ProName;
    }

    public void setProName(String proName) {
        ProName = proName;
    }

    public String getCItyName() {
        return CItyName;
    }

    public void setCItyName(String CItyName) {
        this.CItyName = CItyName;
    }

    public String getCountyName() {
        return CountyName;
    }

    public void setCountyName(String countyName) {
        CountyName = countyName;
    }

    public String getTownName() {
        return TownName;
    }

    public void setTownName(String townName) {
        TownName = townName;
    }

    public String getVillName() {
        return VillName;
    }

    public void setVillName(String villName) {
        VillName = villName;
    }

    public String getOwnerName() {
        return OwnerName;
    }

    public void setOwnerName(String ownerName) {
        OwnerName = ownerName;
    }

    public String getOwnerTelNum() {
        return OwnerTelNum;
    }

    public void setOwnerTelNum(String ownerTelNum) {
        OwnerTelNum = ownerTelNum;
    }

    @Override
    public String toString() {
        // Labels use the Java field names, not the JSON keys. The text includes OwnerName and
        // OwnerTelNum, so logging it writes owner contact data.
        return "VMEINFO{" +
                "VMEModel='" + VMEModel + '\'' +
                ", OrgVMEID='" + OrgVMEID + '\'' +
                ", AmNo='" + AmNo + '\'' +
                ", AmType='" + AmType + '\'' +
                ", VehicleNum='" + VehicleNum + '\'' +
                ", ProName='" + ProName + '\'' +
                ", CItyName='" + CItyName + '\'' +
                ", CountyName='" + CountyName + '\'' +
                ", TownName='" + TownName + '\'' +
                ", VillName='" + VillName + '\'' +
                ", OwnerName='" + OwnerName + '\'' +
                ", OwnerTelNum='" + OwnerTelNum + '\'' +
                '}';
    }

    @Override
    public void setSystemId(String systemId) {

    }

    @Override
    public String getSystemId() {
        return null;
    }
}
