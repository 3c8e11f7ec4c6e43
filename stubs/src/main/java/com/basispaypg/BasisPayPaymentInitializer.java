// Stand-in for the BasisPay payment gateway SDK: starts the gateway screen (here the stand-in
// BasisPayGatewayActivity) for BasisPayPGConstants.REQUEST_CODE with the order reference.
package com.basispaypg;

import android.app.Activity;
import android.content.Intent;

public class BasisPayPaymentInitializer {
    private final BasisPayPaymentParams params;
    private final Activity activity;

    /** returnUrl and flag are taken as the real SDK takes them; the stand-in gateway needs neither. */
    public BasisPayPaymentInitializer(BasisPayPaymentParams params, Activity activity,
                                      String returnUrl, boolean flag) {
        this.params = params;
        this.activity = activity;
    }

    public void initiatePaymentProcess() {
        Intent intent = new Intent(activity, BasisPayGatewayActivity.class)
                .putExtra(BasisPayGatewayActivity.EXTRA_ORDER_REFERENCE, params.getOrderReference());
        activity.startActivityForResult(intent, BasisPayPGConstants.REQUEST_CODE);
    }
}
