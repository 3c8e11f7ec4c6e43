/*
 * Plain holder for one transaction of the last-recharge list. Every field is text with a matching
 * getter and setter, stored and returned as given, with no parsing, checks or conversion.
 */
package com.norvalia.BeansLib;

/**
 * One transaction of the last-recharge list.
 */
public class LastRechargeGeSe {
    /**
     * These fields start as null, unlike those of OperatorListGeSe, so each getter returns null
     * until its setter runs. Amounts and dates are kept as text and must be parsed by whoever
     * reads them.
     */
    private String trnNo, LTrnDate, customerno, amount, operatorId, RTDiscountR, RTDiscountP;
    private String status, serviceType, imageOpr, serviceId;

    public String getTrnNo() { return trnNo; }
    public void setTrnNo(String trnNo) { this.trnNo = trnNo; }
    public String getLTrnDate() { return LTrnDate; }
    public void setLTrnDate(String LTrnDate) { this.LTrnDate = LTrnDate; }
    public String getCustomerno() { return customerno; }
    public void setCustomerno(String customerno) { this.customerno = customerno; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getOperatorId() { return operatorId; }
    public void setOperatorId(String operatorId) { this.operatorId = operatorId; }
    public String getRTDiscountR() { return RTDiscountR; }
    public void setRTDiscountR(String RTDiscountR) { this.RTDiscountR = RTDiscountR; }
    public String getRTDiscountP() { return RTDiscountP; }
    public void setRTDiscountP(String RTDiscountP) { this.RTDiscountP = RTDiscountP; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getServiceType() { return serviceType; }
    public void setServiceType(String serviceType) { this.serviceType = serviceType; }
    public String getImageOpr() { return imageOpr; }
    public void setImageOpr(String imageOpr) { this.imageOpr = imageOpr; }
    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }
}
