/*
 * Holds one service row filled by AsynctaskOperatorList. The strings start as "", so a getter
 * returns "" rather than null for any field never set.
 */
package com.norvalia.BeansLib;

/**
 * One operator or bill service of the service list.
 */
public class OperatorListGeSe {
    private String serviceId = "", serviceName = "", SMSCode = "", servicemode = "";
    /**
     * Stays 0 until setUBFlag is called.
     */
    private int UBFlag;

    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getSMSCode() { return SMSCode; }
    public void setSMSCode(String SMSCode) { this.SMSCode = SMSCode; }
    public void setServicemode(String servicemode) { this.servicemode = servicemode; }
    public void setUBFlag(int UBFlag) { this.UBFlag = UBFlag; }
}
