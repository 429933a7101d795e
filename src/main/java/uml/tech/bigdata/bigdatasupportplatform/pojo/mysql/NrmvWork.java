/*
 * Maps one row of the farm_work table for MyBatis-Plus, holding a job's times, area, position,
 * region names and per-job measurements such as depth, dose, fertilization, yield and stubble
 * height. Each field carries @TableField with its exact column name, and the class has no logic
 * beyond getters and setters. Adding a column means adding a field, its annotation and an accessor
 * pair.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 农事信息数据
 */
@TableName("farm_work")
public class NrmvWork {

    @TableField("jobArea")
    private Double jobArea;
    /**
     * The start point is split into jobStartLat and jobStartLon, and centerLat and centerLon are
     * held separately further down.
     */
    @TableField("jobStartLat")
    private Double jobStartLat;
    /**
     * Times are kept as Strings with no parsing or range check, so as far as this class is
     * concerned jobStartTime need not come before jobEndTime.
     */
    @TableField("jobStartTime")
    private String jobStartTime;
    /**
     * The column is the upper-case DATE_TYPE while the field is dateType, so only the annotation
     * links them.
     */
    @TableField("DATE_TYPE")
    private String dateType;
    @TableField("jobWidth")
    private Double jobWidth;
    @TableField("jobStartLon")
    private Double jobStartLon;
    /**
     * Integer code column that HnTransferWorkStatistic also maps, since it reads the same table.
     */
    @TableField("jobType")
    private Integer jobType;
    /**
     * jobEquipment is an Integer code, mapped the same way as in HnTransferWorkStatistic.
     */
    @TableField("jobEquipment")
    private Integer jobEquipment;
    @TableField("did")
    private String did;
    @TableField("jobEndTime")
    private String jobEndTime;
    @TableField("insertTime")
    private String insertTime;
    /**
     * jobTime and absoluteJobTime are separate Integer columns, and neither is computed here from
     * the start and end time strings.
     */
    @TableField("jobTime")
    private Integer jobTime;
    @TableField("centerLat")
    private Double centerLat;
    @TableField("centerLon")
    private Double centerLon;
    @TableField("id")
    private String id;
    /**
     * avgDepth, standardDepth and avgPercentOfPass are stored side by side as read. No pass
     * percentage is derived from the two depths in this class.
     */
    @TableField("avgDepth")
    private Double avgDepth;
    @TableField("avgPercentOfPass")
    private Double avgPercentOfPass;
    @TableField("standardDepth")
    private Double standardDepth;
    /**
     * The spray values averageSprayDose, totalDose and flowCoefficient are independent columns,
     * and none is recalculated from the others here.
     */
    @TableField("averageSprayDose")
    private Double averageSprayDose;
    @TableField("totalDose")
    private Double totalDose;
    @TableField("flowCoefficient")
    private Double flowCoefficient;
    /**
     * The fertilization values follow the same pattern as the spray ones, each read straight from
     * its own column.
     */
    @TableField("avgFertilizationRate")
    private Double avgFertilizationRate;
    @TableField("fertilizationTotal")
    private Double fertilizationTotal;
    @TableField("fertilizerDischargeCoefficient")
    private Double fertilizerDischargeCoefficient;
    /**
     * Yield per mu and total plot yield are separate Doubles; this class does not multiply one by
     * the area to get the other.
     */
    @TableField("averageYieldPerMu")
    private Double averageYieldPerMu;
    @TableField("totalPlotYield")
    private Double totalPlotYield;
    /**
     * positionsSum and totalPoints are two distinct Integer columns, each read as stored.
     */
    @TableField("positionsSum")
    private Integer positionsSum;
    /**
     * The region names province, city and district are plain Strings, with no lookup or code
     * conversion.
     */
    @TableField("province")
    private String province;
    @TableField("city")
    private String city;
    @TableField("district")
    private String district;
    /**
     * Field and column share the spelling sematicDescription exactly, so renaming either side
     * alone breaks the mapping.
     */
    @TableField("sematicDescription")
    private String sematicDescription;
    @TableField("totalPoints")
    private Integer totalPoints;
    /**
     * The weight columns dryingWeight and bundleWeight, plus the bundles count, are read as
     * stored, with no totals derived.
     */
    @TableField("dryingWeight")
    private Double dryingWeight;
    @TableField("absoluteJobTime")
    private Integer absoluteJobTime;
    @TableField("bundleWeight")
    private Double bundleWeight;
    @TableField("bundles")
    private Integer bundles;
    /**
     * jobMileage is a Double, and jobMileageType is an Integer code kept in its own column that
     * this class does not interpret.
     */
    @TableField("jobMileage")
    private Double jobMileage;
    /**
     * The average and standard stubble heights sit side by side, like the depth pair above.
     */
    @TableField("avgStubbleHeight")
    private Double avgStubbleHeight;
    @TableField("standardStubbleHeight")
    private Double standardStubbleHeight;
    @TableField("jobMileageType")
    private Integer jobMileageType;
    /**
     * The upper-case column TIME maps to the lower-case field time; besides DATE_TYPE, it is the
     * other column whose name differs from its field.
     */
    @TableField("TIME")
    private String time;

    public String getTime() {
        return time;
    }

    /**
     * Accepts any String, including null or empty, since this class validates nothing.
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Getters return boxed Double and Integer values, so a NULL column reaches callers as null,
     * and unboxing it into a primitive throws NullPointerException.
     */
    public Double getJobArea() {
        return jobArea;
    }

    public void setJobArea(Double jobArea) {
        this.jobArea = jobArea;
    }

    public Double getJobStartLat() {
        return jobStartLat;
    }

    public void setJobStartLat(Double jobStartLat) {
        this.jobStartLat = jobStartLat;
    }

    public String getJobStartTime() {
        return jobStartTime;
    }

    public void setJobStartTime(String jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public Double getJobWidth() {
        return jobWidth;
    }

    public void setJobWidth(Double jobWidth) {
        this.jobWidth = jobWidth;
    }

    public Double getJobStartLon() {
        return jobStartLon;
    }

    public void setJobStartLon(Double jobStartLon) {
        this.jobStartLon = jobStartLon;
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

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getJobEndTime() {
        return jobEndTime;
    }

    public void setJobEndTime(String jobEndTime) {
        this.jobEndTime = jobEndTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }

    public Integer getJobTime() {
        return jobTime;
    }

    public void setJobTime(Integer jobTime) {
        this.jobTime = jobTime;
    }

    public Double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(Double centerLat) {
        this.centerLat = centerLat;
    }

    public Double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(Double centerLon) {
        this.centerLon = centerLon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getAvgDepth() {
        return avgDepth;
    }

    public void setAvgDepth(Double avgDepth) {
        this.avgDepth = avgDepth;
    }

    public Double getAvgPercentOfPass() {
        return avgPercentOfPass;
    }

    public void setAvgPercentOfPass(Double avgPercentOfPass) {
        this.avgPercentOfPass = avgPercentOfPass;
    }

    public Double getStandardDepth() {
        return standardDepth;
    }

    public void setStandardDepth(Double standardDepth) {
        this.standardDepth = standardDepth;
    }

    public Double getAverageSprayDose() {
        return averageSprayDose;
    }

    public void setAverageSprayDose(Double averageSprayDose) {
        this.averageSprayDose = averageSprayDose;
    }

    public Double getTotalDose() {
        return totalDose;
    }

    public void setTotalDose(Double totalDose) {
        this.totalDose = totalDose;
    }

    public Double getFlowCoefficient() {
        return flowCoefficient;
    }

    public void setFlowCoefficient(Double flowCoefficient) {
        this.flowCoefficient = flowCoefficient;
    }

    public Double getAvgFertilizationRate() {
        return avgFertilizationRate;
    }

    public void setAvgFertilizationRate(Double avgFertilizationRate) {
        this.avgFertilizationRate = avgFertilizationRate;
    }

    public Double getFertilizationTotal() {
        return fertilizationTotal;
    }

    public void setFertilizationTotal(Double fertilizationTotal) {
        this.fertilizationTotal = fertilizationTotal;
    }

    public Double getFertilizerDischargeCoefficient() {
        return fertilizerDischargeCoefficient;
    }

    public void setFertilizerDischargeCoefficient(Double fertilizerDischargeCoefficient) {
        this.fertilizerDischargeCoefficient = fertilizerDischargeCoefficient;
    }

    public Double getAverageYieldPerMu() {
        return averageYieldPerMu;
    }

    public void setAverageYieldPerMu(Double averageYieldPerMu) {
        this.averageYieldPerMu = averageYieldPerMu;
    }

    public Double getTotalPlotYield() {
        return totalPlotYield;
    }

    public void setTotalPlotYield(Double totalPlotYield) {
        this.totalPlotYield = totalPlotYield;
    }

    public Integer getPositionsSum() {
        return positionsSum;
    }

    public void setPositionsSum(Integer positionsSum) {
        this.positionsSum = positionsSum;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getSematicDescription() {
        return sematicDescription;
    }

    public void setSematicDescription(String sematicDescription) {
        this.sematicDescription = sematicDescription;
    }

    public Integer getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(Integer totalPoints) {
        this.totalPoints = totalPoints;
    }

    public Double getDryingWeight() {
        return dryingWeight;
    }

    public void setDryingWeight(Double dryingWeight) {
        this.dryingWeight = dryingWeight;
    }

    public Integer getAbsoluteJobTime() {
        return absoluteJobTime;
    }

    public void setAbsoluteJobTime(Integer absoluteJobTime) {
        this.absoluteJobTime = absoluteJobTime;
    }

    public Double getBundleWeight() {
        return bundleWeight;
    }

    public void setBundleWeight(Double bundleWeight) {
        this.bundleWeight = bundleWeight;
    }

    public Integer getBundles() {
        return bundles;
    }

    public void setBundles(Integer bundles) {
        this.bundles = bundles;
    }

    /**
     * Returns the mileage as read, without regard to jobMileageType.
     */
    public Double getJobMileage() {
        return jobMileage;
    }

    public void setJobMileage(Double jobMileage) {
        this.jobMileage = jobMileage;
    }

    public Double getAvgStubbleHeight() {
        return avgStubbleHeight;
    }

    public void setAvgStubbleHeight(Double avgStubbleHeight) {
        this.avgStubbleHeight = avgStubbleHeight;
    }

    public Double getStandardStubbleHeight() {
        return standardStubbleHeight;
    }

    public void setStandardStubbleHeight(Double standardStubbleHeight) {
        this.standardStubbleHeight = standardStubbleHeight;
    }

    public Integer getJobMileageType() {
        return jobMileageType;
    }

    /**
     * Accepts any Integer, including null, and nothing here checks the code against a range.
     */
    public void setJobMileageType(Integer jobMileageType) {
        this.jobMileageType = jobMileageType;
    }
}
