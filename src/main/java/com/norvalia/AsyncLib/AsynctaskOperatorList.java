/*
 * Requests GSL and turns each row of the STMSG array into an OperatorListGeSe, reading JSON fields
 * by the key names given at construction. When store is true, each row is also inserted into the
 * OperatorList table together with its service type and operator id, which the bean does not keep.
 * The callback always gets the list: empty when STCODE is not "0", and partial if a row fails to
 * parse.
 */
package com.norvalia.AsyncLib;

import android.content.ContentValues;
import android.content.Context;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.HelperLib.DatabaseHelper;
import com.norvalia.InterfaceLib.callback;
import com.norvalia.InterfaceLib.operatorListCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the operator and service list, reading each row by the six keys it is given, and
 * stores the rows in sqtable_OperatorList when asked to.
 */
public class AsynctaskOperatorList {
    private final Context context;
    private final operatorListCallback cb;
    private final String serviceId, serviceName, smsCode, serviceType, serviceMode, operatorId;
    /**
     * When false, nothing is written to the database and the serviceType and operatorId keys are
     * never read.
     */
    private final boolean store;

    public AsynctaskOperatorList(Context context, operatorListCallback cb, String serviceId, String serviceName,
                                 String smsCode, String serviceType, String serviceMode, String operatorId, boolean store) {
        this.context = context;
        this.cb = cb;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.smsCode = smsCode;
        this.serviceType = serviceType;
        this.serviceMode = serviceMode;
        this.operatorId = operatorId;
        this.store = store;
    }

    public void onPreExecute(String method) {
        BasePage.callWebService(context, "GSL", "", method, new callback() {
            @Override
            public void run(String result) {
                ArrayList<OperatorListGeSe> list = new ArrayList<OperatorListGeSe>();
                try {
                    if (ResponseString.getStcode().equals("0")) {
                        // Opened only on a success status, once per response, and reused for every
                        // row.
                        DatabaseHelper db = new DatabaseHelper(context);
                        JSONArray rows = new JSONObject(result).getJSONArray("STMSG");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            OperatorListGeSe opr = new OperatorListGeSe();
                            opr.setServiceId(row.getString(serviceId));
                            opr.setServiceName(row.getString(serviceName));
                            opr.setSMSCode(row.getString(smsCode));
                            opr.setServicemode(row.getString(serviceMode));
                            // The bean is added before the insert, so a row whose type or operator
                            // key is missing is still listed but not stored, and the exception
                            // ends the loop there.
                            list.add(opr);
                            if (store) {
                                ContentValues values = new ContentValues();
                                values.put("ServiceID", row.getString(serviceId));
                                values.put("ServiceName", row.getString(serviceName));
                                values.put("SMSCode", row.getString(smsCode));
                                values.put("ServiceType", row.getString(serviceType));
                                values.put("ServiceMode", row.getString(serviceMode));
                                values.put("OperatorID", row.getString(operatorId));
                                // The column names here must match those created in
                                // DatabaseHelper.onCreate; an unknown column makes
                                // SQLiteDatabase.insert fail for that row.
                                db.insertData(DatabaseHelper.sqtable_OperatorList, values);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on every path, including parse errors, so the caller always gets a list.
                cb.run(list);
            }
        });
    }
}
