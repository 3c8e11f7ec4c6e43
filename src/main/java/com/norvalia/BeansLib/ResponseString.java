/*
 * Static store of the logged-in member's session, shared by all screens and requests. Every String
 * setter passes its value through nn, so a null becomes "" and the getters never return null.
 * stcode and stmsg are rewritten by each web call, so they describe only the latest answer and
 * should be read in that call's callback. clear resets every field to "", false or 0.
 */
package com.norvalia.BeansLib;

/**
 * Session values of the logged-in member, filled by the login answer and by later requests.
 * Strings are never null.
 */
public class ResponseString {
    /**
     * mobno and smspwd are trimmed and written into every request by BasePage.callWebService.
     */
    private static String mobno = "", smspwd = "", firm = "", bal = "", memberType = "", RTLevel = "";
    private static String memberCode = "", firstName = "", CUemail = "", CUadd1 = "", CUcity = "";
    private static String pincode = "", PGAvailable = "", loginlogId = "", latitude = "", longitude = "";
    /**
     * stcode holds "0" on success and "-1" after a local failure such as a network error or an
     * unreadable reply; any other code comes from the server.
     */
    private static String accurcy = "", stcode = "", stmsg = "";
    private static boolean requiredSmsPin;
    private static int location;

    /** Forgets the whole session, as on logout. */
    public static void clear() {
        // The chained assignment sets every string to the same empty literal. After this, the next
        // login must set mobno and smspwd again before any request.
        mobno = smspwd = firm = bal = memberType = RTLevel = memberCode = firstName = "";
        CUemail = CUadd1 = CUcity = pincode = PGAvailable = loginlogId = "";
        latitude = longitude = accurcy = stcode = stmsg = "";
        requiredSmsPin = false;
        location = 0;
    }

    /**
     * Turns null into "" so that later equals and trim calls on stored values do not throw; any
     * other string is kept as given.
     */
    private static String nn(String s) {
        return s == null ? "" : s;
    }

    public static String getMobno() { return mobno; }
    public static void setMobno(String v) { mobno = nn(v); }
    public static String getSmspwd() { return smspwd; }
    public static void setSmspwd(String v) { smspwd = nn(v); }
    public static String getFirm() { return firm; }
    public static void setFirm(String v) { firm = nn(v); }
    public static String getBal() { return bal; }
    public static void setBal(String v) { bal = nn(v); }
    public static String getMemberType() { return memberType; }
    public static void setMemberType(String v) { memberType = nn(v); }
    public static String getRTLevel() { return RTLevel; }
    public static void setRTLevel(String v) { RTLevel = nn(v); }
    public static String getMemberCode() { return memberCode; }
    public static void setMemberCode(String v) { memberCode = nn(v); }
    public static String getFirstName() { return firstName; }
    public static void setFirstName(String v) { firstName = nn(v); }
    public static String getCUemail() { return CUemail; }
    public static void setCUemail(String v) { CUemail = nn(v); }
    public static String getCUadd1() { return CUadd1; }
    public static void setCUadd1(String v) { CUadd1 = nn(v); }
    public static String getCUcity() { return CUcity; }
    public static void setCUcity(String v) { CUcity = nn(v); }
    public static String getPincode() { return pincode; }
    public static void setPincode(String v) { pincode = nn(v); }
    public static String getPGAvailable() { return PGAvailable; }
    public static void setPGAvailable(String v) { PGAvailable = nn(v); }
    public static String getLoginlogId() { return loginlogId; }
    public static void setLoginlogId(String v) { loginlogId = nn(v); }
    public static String getLatitude() { return latitude; }
    public static void setLatitude(String v) { latitude = nn(v); }
    public static String getLongitude() { return longitude; }
    public static void setLongitude(String v) { longitude = nn(v); }
    public static String getAccurcy() { return accurcy; }
    public static void setAccurcy(String v) { accurcy = nn(v); }
    public static String getStcode() { return stcode; }
    public static void setStcode(String v) { stcode = nn(v); }
    public static String getStmsg() { return stmsg; }
    public static void setStmsg(String v) { stmsg = nn(v); }
    public static boolean getRequiredSmsPin() { return requiredSmsPin; }
    /**
     * The boolean and int fields need no null guard and are set as given.
     */
    public static void setRequiredSmsPin(boolean v) { requiredSmsPin = v; }
    public static int getLocation() { return location; }
    public static void setLocation(int v) { location = v; }
}
