/*
 * login stores the typed mobile number and password in ResponseString first, because
 * callWebService reads both into the MRREQ, and then sends a LOGIN request. On STCODE "0" it
 * copies the member's details from the STMSG object into ResponseString; on any other code it
 * clears the number and password, so later requests carry neither. setHashMap builds the ordered
 * map of grid functions and setFunctions copies its keys into Constants.finalArray, so setHashMap
 * must run first.
 */
package com.norvalia;

import android.content.Context;

import com.norvalia.BeansLib.ResponseString;
import com.norvalia.InterfaceLib.callback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The login request, and the home grid's functions with their labels and icons.
 */
public class LoginLib {

    /** Grid function name to {label string, icon drawable}. */
    public static LinkedHashMap<String, int[]> hashMap;

    /**
     * Logs in with the mobile number and password. On STCODE 0 the member's details fill
     * ResponseString; the callback gets the MRRESP text either way.
     */
    public static void login(Context context, final String mobile, final String password, final callback cb) {
        ResponseString.setMobno(mobile);
        ResponseString.setSmspwd(password);
        BasePage.callWebService(context, "LOGIN", "", "MemberLogin", new callback() {
            @Override
            public void run(String result) {
                try {
                    // callWebService has already stored this request's status, and a network or
                    // parse failure shows up here as "-1".
                    if (ResponseString.getStcode().equals("0")) {
                        JSONObject js = new JSONObject(result).getJSONObject("STMSG");
                        ResponseString.setFirm(js.getString("FIRM"));
                        ResponseString.setBal(js.getString("BAL"));
                        ResponseString.setMemberType(js.getString("MT"));
                        ResponseString.setRTLevel(js.getString("RTL"));
                        ResponseString.setMemberCode(js.getString("MCODE"));
                        ResponseString.setFirstName(js.getString("FNAME"));
                        ResponseString.setCUemail(js.getString("EMAIL"));
                        ResponseString.setCUadd1(js.getString("ADD1"));
                        ResponseString.setCUcity(js.getString("CITY"));
                        ResponseString.setPincode(js.getString("PIN"));
                        // Only the exact text "1" turns the SMS pin requirement on; any other
                        // value turns it off.
                        ResponseString.setRequiredSmsPin(js.getString("SMSPIN").equals("1"));
                        ResponseString.setPGAvailable(js.getString("PG"));
                        // A non-numeric LOC throws NumberFormatException, which the catch turns
                        // into STCODE "-1" even though the fields above are already set.
                        ResponseString.setLocation(Integer.parseInt(js.getString("LOC")));
                        ResponseString.setLoginlogId(js.getString("LID"));
                    } else {
                        ResponseString.setMobno("");
                        ResponseString.setSmspwd("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Marks a parse failure so the caller sees a non-zero status; in this case the
                    // number and password stay set.
                    ResponseString.setStcode("-1");
                }
                // Runs on every path, with the MRRESP text, or with "" after a failed call.
                cb.run(result);
            }
        });
    }

    public static void setHashMap() {
        // A LinkedHashMap keeps insertion order, so the grid lists the ten functions in the order
        // they are put here; calling this again replaces the whole map.
        hashMap = new LinkedHashMap<String, int[]>();
        hashMap.put("DTH", new int[]{R.string.lbl_grid_dth, R.drawable.ic_grid_dth});
        hashMap.put("BILLPAY", new int[]{R.string.lbl_grid_billpay, R.drawable.ic_grid_billpay});
        hashMap.put("MTRANSFER", new int[]{R.string.lbl_grid_mtransfer, R.drawable.ic_grid_mtransfer});
        hashMap.put("AEPS", new int[]{R.string.lbl_grid_aeps, R.drawable.ic_grid_aeps});
        hashMap.put("MATM", new int[]{R.string.lbl_grid_microatm, R.drawable.ic_grid_microatm});
        hashMap.put("PSMATM", new int[]{R.string.lbl_grid_psmatm, R.drawable.ic_grid_psmatm});
        hashMap.put("ADDMONEY", new int[]{R.string.lbl_grid_addmoney, R.drawable.ic_grid_addmoney});
        hashMap.put("REPORT", new int[]{R.string.lbl_grid_report, R.drawable.ic_grid_report});
        hashMap.put("COMPLAINT", new int[]{R.string.lbl_grid_complaint, R.drawable.ic_grid_complaint});
        hashMap.put("SETTINGS", new int[]{R.string.lbl_grid_settings, R.drawable.ic_grid_settings});
    }

    public static void setFunctions() {
        // Throws NullPointerException if setHashMap has not run yet. The list is a new copy, so
        // later changes to the map do not reach it.
        Constants.finalArray = new ArrayList<String>(hashMap.keySet());
    }
}
