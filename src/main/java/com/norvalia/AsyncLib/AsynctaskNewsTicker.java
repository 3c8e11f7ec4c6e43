/*
 * Requests GNL with no extra fields and hands the callback the STMSG text stored in
 * ResponseString, not the raw MRRESP text. STCODE is not checked, so after a failed call the
 * callback gets the common error message.
 */
package com.norvalia.AsyncLib;

import android.content.Context;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.InterfaceLib.callback;

/**
 * Fetches the news text and hands it to the callback.
 */
public class AsynctaskNewsTicker {
    private final Context context;
    private final callback cb;

    public AsynctaskNewsTicker(Context context, callback cb) {
        this.context = context;
        this.cb = cb;
    }

    public void onPreExecute(String method) {
        BasePage.callWebService(context, "GNL", "", method, new callback() {
            @Override
            public void run(String result) {
                cb.run(ResponseString.getStmsg());
            }
        });
    }
}
