// Stand-in for the BasisPay payment gateway's payment screen (a bank gateway, not rebuilt): no
// money is taken. It finishes at once with RESULT_OK and PAYMENT_RESPONSE =
// {"referenceNo": <order reference>, "success": false}, that is unpaid. Only a test may set
// answerPaid to make it answer "success": true; nothing in the app sets it.
package com.basispaypg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BasisPayGatewayActivity extends Activity {
    static final String EXTRA_ORDER_REFERENCE = "orderReference";

    /** For tests only: when true the gateway answers paid. */
    public static boolean answerPaid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String reference = getIntent().getStringExtra(EXTRA_ORDER_REFERENCE);
        String response;
        try {
            response = new JSONObject()
                    .put("referenceNo", reference != null ? reference : "")
                    .put("success", answerPaid)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(BasisPayPGConstants.PAYMENT_RESPONSE, response));
        finish();
    }
}
