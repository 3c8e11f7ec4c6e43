// Stand-in for the BasisPay payment gateway SDK: the request code of the gateway screen and the
// result extra that holds its JSON answer.
package com.basispaypg;

public final class BasisPayPGConstants {
    public static final int REQUEST_CODE = 1001;
    public static final String PAYMENT_RESPONSE = "payment_response";

    private BasisPayPGConstants() {
    }
}
