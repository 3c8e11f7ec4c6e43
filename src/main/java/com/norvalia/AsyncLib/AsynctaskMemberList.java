/*
 * Requests GML with no extra fields and turns the STMSG array of the answer into MemebrListGeSe
 * rows, reading each JSON field by the key name passed to the constructor. The list always reaches
 * the MemberListCallback, and it is empty when STCODE is not "0".
 */
package com.norvalia.AsyncLib;

import android.content.Context;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.MemebrListGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.InterfaceLib.MemberListCallback;
import com.norvalia.InterfaceLib.callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the member list of the logged-in member, reading each row by the eight keys it is given.
 */
public class AsynctaskMemberList {
    private final Context context;
    private final MemberListCallback cb;
    private final String[] keys;

    public AsynctaskMemberList(Context context, MemberListCallback cb, String firmName, String memberName,
                               String mobileNo, String commission, String balance, String memberId,
                               String memberCode, String dmrBal) {
        this.context = context;
        this.cb = cb;
        // The key order is fixed: index 0 is the firm name key and index 7 the DMR balance key,
        // matching the order of the setters below.
        this.keys = new String[]{firmName, memberName, mobileNo, commission, balance, memberId, memberCode, dmrBal};
    }

    public void onPreExecute(String method) {
        BasePage.callWebService(context, "GML", "", method, new callback() {
            @Override
            public void run(String result) {
                ArrayList<MemebrListGeSe> list = new ArrayList<MemebrListGeSe>();
                try {
                    // callWebService stores STCODE before it calls back, so this reads the status
                    // of this request; a failed call leaves "-1" and the list stays empty.
                    if (ResponseString.getStcode().equals("0")) {
                        JSONArray rows = new JSONObject(result).getJSONArray("STMSG");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            MemebrListGeSe member = new MemebrListGeSe();
                            member.setFirmName(row.getString(keys[0]));
                            member.setMemberName(row.getString(keys[1]));
                            member.setMobileNo(row.getString(keys[2]));
                            member.setCommission(row.getString(keys[3]));
                            member.setBalance(row.getString(keys[4]));
                            member.setMemberId(row.getString(keys[5]));
                            member.setMemberCode(row.getString(keys[6]));
                            member.setDmrBal(row.getString(keys[7]));
                            list.add(member);
                        }
                    }
                } catch (Exception e) {
                    // A missing key or an STMSG that is not an array stops the loop, but rows read
                    // before the failure stay in the list, so the callback can get a partial list.
                    e.printStackTrace();
                }
                // Runs outside the try, so the caller hears back on success, on a bad status and
                // on a parse error alike.
                cb.run(list);
            }
        });
    }
}
