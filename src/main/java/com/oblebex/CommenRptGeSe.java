/*
 * Holds one report row as plain strings, filled through setters and read back by the report
 * adapter. Amounts, discounts and percentages are kept as text, so they are shown exactly as
 * received and never parsed or rounded here.
 */
package com.oblebex;

/**
 * One row of the transaction report.
 */
public class CommenRptGeSe {
    /**
     * Every field starts null, and a getter for a field that was never set returns null.
     */
    private String trno, trndate, custmob, rrn, banknm, UDF1, UDF2, UDF3, UDF4, charge, mode, ref;
    private String amount, disc_p, disc_r, status;

    public String getTrno() { return trno; }
    public void setTrno(String trno) { this.trno = trno; }
    public String getTrndate() { return trndate; }
    public void setTrndate(String trndate) { this.trndate = trndate; }
    public String getCustmob() { return custmob; }
    public void setCustmob(String custmob) { this.custmob = custmob; }
    public String getRrn() { return rrn; }
    public void setRrn(String rrn) { this.rrn = rrn; }
    public String getBanknm() { return banknm; }
    public void setBanknm(String banknm) { this.banknm = banknm; }
    public void setUDF1(String UDF1) { this.UDF1 = UDF1; }
    public void setUDF2(String UDF2) { this.UDF2 = UDF2; }
    public void setUDF3(String UDF3) { this.UDF3 = UDF3; }
    public void setUDF4(String UDF4) { this.UDF4 = UDF4; }
    public void setCharge(String charge) { this.charge = charge; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public String getRef() { return ref; }
    public void setRef(String ref) { this.ref = ref; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getDisc_p() { return disc_p; }
    public void setDisc_p(String disc_p) { this.disc_p = disc_p; }
    public String getDisc_r() { return disc_r; }
    public void setDisc_r(String disc_r) { this.disc_r = disc_r; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
