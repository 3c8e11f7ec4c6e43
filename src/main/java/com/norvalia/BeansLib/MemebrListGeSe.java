/*
 * Holds one member row as text, filled by AsynctaskMemberList through the eight setters in the
 * order of its key array; values are stored as read, with no parsing or checks.
 */
package com.norvalia.BeansLib;

/**
 * One member of the logged-in distributor's member list.
 */
public class MemebrListGeSe {
    private String firmName, memberName, mobileNo, commission, balance, memberId, memberCode, dmrBal;

    public void setFirmName(String firmName) { this.firmName = firmName; }
    public void setMemberName(String memberName) { this.memberName = memberName; }
    public void setMobileNo(String mobileNo) { this.mobileNo = mobileNo; }
    public void setCommission(String commission) { this.commission = commission; }
    public void setBalance(String balance) { this.balance = balance; }
    public void setMemberId(String memberId) { this.memberId = memberId; }
    public void setMemberCode(String memberCode) { this.memberCode = memberCode; }
    public void setDmrBal(String dmrBal) { this.dmrBal = dmrBal; }
}
