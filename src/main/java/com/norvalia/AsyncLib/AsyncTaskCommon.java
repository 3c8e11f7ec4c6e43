/*
 * Sends one of three message requests through BasePage.callWebService, building the field XML from
 * the two or three strings given at construction. The caller's callback gets the MRRESP text, and
 * STCODE and STMSG are left in ResponseString for it to read.
 */
package com.norvalia.AsyncLib;

import android.content.Context;

import com.norvalia.BasePage;
import com.norvalia.InterfaceLib.callback;

/**
 * Requests whose answer is a message: ChangeMobileNo (old and new number), ComplaintRegister
 * (type code and details) and TransactionComplaint (transaction, customer number and remarks).
 */
public class AsyncTaskCommon {
    private final Context context;
    private final callback cb;
    private final String first, second, third;

    public AsyncTaskCommon(Context context, callback cb, String first, String second) {
        // The two-value form passes an empty third value, which only the transaction complaint
        // branch places in REMARKS.
        this(context, cb, first, second, "");
    }

    public AsyncTaskCommon(Context context, callback cb, String first, String second, String third) {
        this.context = context;
        this.cb = cb;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public void onPreExecute(String method) {
        // Any method name other than ChangeMobileNo or ComplaintRegister falls to the TC branch
        // and is sent as a transaction complaint.
        if (method.equals("ChangeMobileNo")) {
            BasePage.callWebService(context, "CMN", "<OLDMOBNO>" + first + "</OLDMOBNO><NEWMOBNO>" + second + "</NEWMOBNO>", method, cb);
        } else if (method.equals("ComplaintRegister")) {
            BasePage.callWebService(context, "CR", "<TYPE>" + first + "</TYPE><DETAIL>" + second + "</DETAIL>", method, cb);
        } else {
            BasePage.callWebService(context, "TC", "<TRNNO>" + first + "</TRNNO><CN>" + second + "</CN><REMARKS>" + third + "</REMARKS>", method, cb);
        }
    }
}
