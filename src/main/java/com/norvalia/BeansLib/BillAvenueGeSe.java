package com.norvalia.BeansLib;

/**
 * One amount of a fetched bill: its name and value.
 */
public class BillAvenueGeSe {
    private String amtname, amtvalue;

    public String getAmtname() { return amtname; }
    public void setAmtname(String amtname) { this.amtname = amtname; }
    public String getAmtvalue() { return amtvalue; }
    public void setAmtvalue(String amtvalue) { this.amtvalue = amtvalue; }
}
