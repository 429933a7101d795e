/*
 * Reads a few columns of the farm_work table through MyBatis-Plus, the same table that NrmvWork
 * maps in full. The annotated fields use their exact column names.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

@TableName("farm_work")
public class HnTransferWorkStatistic {
    /**
     * 作业面积
     */
    @TableField("jobArea")
    private Double jobArea;
    /**
     * 作业农具
     */
    @TableField("jobType")
    private Integer jobType;

    /**
     * 农机设备
     */
    @TableField("jobEquipment")
    private Integer jobEquipment;

    private String city;

    private String hnJobType;

    public String getHnJobType() {
        return hnJobType;
    }

    public void setHnJobType(String hnJobType) {
        this.hnJobType = hnJobType;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public Integer getJobType() {
        return jobType;
    }

    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public Integer getJobEquipment() {
        return jobEquipment;
    }

    public void setJobEquipment(Integer jobEquipment) {
        this.jobEquipment = jobEquipment;
    }
}
