/*
 * Lets the user top up through an embedded payment gateway SDK, talking to a SOAP web service
 * before and after the payment. The submit button starts the flow: getOrderDetails posts the
 * amount, and a success reply hands its STMSG object to initPayment. initPayment builds a SHA-512
 * hash over pipe-joined customer fields and launches the SDK. The SDK's result arrives in
 * onActivityResult, which reports the reference number and success flag back through
 * updateTransactionStatus. Both service calls share the inherited progress dialog and read the
 * session's mobile number and SMS password from ResponseString.
 */
package com.oblebex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.norvalia.BeansLib.ResponseString;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.basispaypg.BasisPayPGConstants;
import com.basispaypg.BasisPayPaymentInitializer;
import com.basispaypg.BasisPayPaymentParams;
import com.oblebex.CrashingReport.ExceptionHandler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class BasisPayActivity extends BaseActivity {

    /**
     * Read twice: when the button is tapped and when the request is built. It is cleared once the
     * gateway returns a parseable result.
     */
    EditText etAmount;
    Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basis_pay);

        // The handler is installed only when the current default is not already an
        // ExceptionHandler. Re-creating this or another activity therefore does not replace one
        // handler with another.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(BasisPayActivity.this));
        }

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.statusBarColor));
        actionBar.setBackgroundDrawable(colorDrawable);
        // The title is passed through Html.fromHtml so that the font tag renders it in white on
        // the status-bar-coloured action bar.
        String toptitle = "<font color='#FFFFFF'>" + getResources().getString(R.string.basisPay) + "</font>";
        actionBar.setTitle(Html.fromHtml(toptitle));

        etAmount = findViewById(R.id.et_amount);
        btnSubmit = findViewById(R.id.btn_submit);

        btnSubmit.setOnClickListener((view) -> {
            // Trimming means an all-whitespace entry counts as empty. It gets the inline error
            // instead of a request, but any other text, numeric or not, is sent as typed.
            if (etAmount.getText().toString().trim().isEmpty()) {
                etAmount.setError("Please enter amount");
                etAmount.requestFocus();
            } else {
                getOrderDetails();
            }
        });


    }

    /**
     * Progress is shown here and closed in every callback path: success, empty response, parse
     * failure and network error.
     */
    void getOrderDetails() {
        showProgressDialog(BasisPayActivity.this);
        // The trimmed amount is inserted into the XML without escaping, next to the session's
        // mobile number and SMS password. The result is passed to soapRequestdata with the
        // operation name, which is reused as the request tag.
        String reqString = "<MRREQ><REQTYPE>BPPGTRN</REQTYPE>" +
                "<MOBILENO>" + ResponseString.getMobno() + "</MOBILENO>" +
                "<SMSPWD>" + ResponseString.getSmspwd() + "</SMSPWD>" +
                "<AMT>" + etAmount.getText().toString().trim() + "</AMT>" +
                "<WT>1</WT>" +
                "</MRREQ>";

        reqString = soapRequestdata(reqString, "BasisPayPG_Transaction");

        AndroidNetworking.post("https://www.rechargeportal.example/mRechargeWSA/OtherService.asmx")
                .setContentType("application/soap+xml")
                .addByteBody(reqString.getBytes())
                .setTag("BasisPayPG_Transaction")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        closeProgressDialog();
                        if (!response.isEmpty()) {
                            try {
                                // The service reply carries JSON somewhere inside its envelope, so
                                // everything from the first '{' to the last '}' is kept. If there
                                // is no '{', indexOf returns -1 and substring throws. That is
                                // caught below and shown as the generic error toast.
                                String tmpfinal = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(tmpfinal);
                                JSONObject resObj = jsonObject.getJSONObject("MRRESP");
                                // STCODE "0" means success, and STMSG is then an object holding
                                // the gateway settings. On any other code STMSG is read as plain
                                // text for the toast.
                                if (resObj.getString("STCODE").equals("0")) {
                                    JSONObject msgObj = resObj.getJSONObject("STMSG");
                                    initPayment(msgObj);

                                } else {
                                    toastValidationMessage(BasisPayActivity.this, resObj.getString("STMSG"), R.drawable.error);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                toastValidationMessage(BasisPayActivity.this, getResources().getString(R.string.error_occured), R.drawable.error);
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A non-zero code means the server answered with an error status. Zero
                        // covers connection, parse and cancellation failures, which only have a
                        // detail message.
                        if (anError.getErrorCode() != 0) {
                            // received error from server
                            Log.e("TAG", "onError errorCode : " + anError.getErrorCode());
                            Log.e("TAG", "onError errorBody : " + anError.getErrorBody());
                            Log.e("TAG", "onError errorDetail : " + anError.getErrorDetail());

                        } else {
                            // connectionError, parseError, requestCancelledError
                            Log.e("TAG", "onError errorDetail : " + anError.getErrorDetail());

                        }

                        toastValidationMessage(BasisPayActivity.this, getResources().getString(R.string.common_error), R.drawable.error);

                        // The dialog is closed after the toast here, while onResponse closes it
                        // first. Either order leaves no dialog open.
                        closeProgressDialog();
                    }
                });

    }

    /**
     * Called from onActivityResult with the gateway's reference number and outcome, so the server
     * records the result of the payment.
     */
    void updateTransactionStatus(String refno, Boolean status) {
        showProgressDialog(BasisPayActivity.this);
        // The Boolean is concatenated as the text "true" or "false" in the ST element.
        String reqString = "<MRREQ><REQTYPE>BPPGTU</REQTYPE>" +
                "<MOBILENO>" + ResponseString.getMobno() + "</MOBILENO>" +
                "<SMSPWD>" + ResponseString.getSmspwd() + "</SMSPWD>" +
                "<REFNO>" + refno + "</REFNO>" +
                "<ST>" + status + "</ST>" +
                "</MRREQ>";

        reqString = soapRequestdata(reqString, "BasisPayPG_TrnUpdate");

        AndroidNetworking.post("https://www.rechargeportal.example/mRechargeWSA/OtherService.asmx")
                .setContentType("application/soap+xml")
                .addByteBody(reqString.getBytes())
                .setTag("BasisPayPG_TrnUpdate")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        closeProgressDialog();
                        if (!response.isEmpty()) {
                            try {
                                String tmpfinal = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(tmpfinal);
                                JSONObject resObj = jsonObject.getJSONObject("MRRESP");
                              String msg = resObj.getString("STMSG");
                              if (resObj.getString("STCODE").equals("0")) {
                                  // Even when the server accepts the update, the success icon is
                                  // shown only when the payment itself succeeded. A failed payment
                                  // that was recorded correctly still shows the error icon.
                                  toastValidationMessage(BasisPayActivity.this, msg, status ? R.drawable.ic_paysuccess : R.drawable.error);
                              } else {
                                  toastValidationMessage(BasisPayActivity.this, msg, R.drawable.error);
                              }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                toastValidationMessage(BasisPayActivity.this, getResources().getString(R.string.error_occured), R.drawable.error);
                            }

                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (anError.getErrorCode() != 0) {
                            // received error from server
                            Log.e("TAG", "onError errorCode : " + anError.getErrorCode());
                            Log.e("TAG", "onError errorBody : " + anError.getErrorBody());
                            Log.e("TAG", "onError errorDetail : " + anError.getErrorDetail());

                        } else {
                            // connectionError, parseError, requestCancelledError
                            Log.e("TAG", "onError errorDetail : " + anError.getErrorDetail());

                        }

                        toastValidationMessage(BasisPayActivity.this, getResources().getString(R.string.common_error), R.drawable.error);
                        closeProgressDialog();
                    }
                });

    }

    /**
     * Any missing key among APIKEY, SHASH, RETURNURL and OREFNO throws JSONException, giving a
     * toast instead of a launched payment. The outcome is expected back in onActivityResult under
     * the SDK's request code.
     */
    void initPayment(JSONObject jsonObject) {
        try {
            String apiKey = jsonObject.getString("APIKEY");
            String secretKey = jsonObject.getString("SHASH");
            String returnURL = jsonObject.getString("RETURNURL");
            String orderRefNo = jsonObject.getString("OREFNO");

            // SHASH acts as the secret that ends the pipe-joined string. Only the hex digest of
            // that string, not the secret itself, is put into the payment params.
            String hashString = getHashString(apiKey, secretKey, orderRefNo);
            hashString = SHA_512(hashString);

            BasisPayPaymentParams params = getBasisPayPaymentParams(apiKey, hashString, orderRefNo);

            BasisPayPaymentInitializer basisPayPaymentInitializer = new BasisPayPaymentInitializer(params,
                    BasisPayActivity.this, returnURL, true);
            basisPayPaymentInitializer.initiatePaymentProcess();

        } catch (JSONException e) {
            toastValidationMessage(BasisPayActivity.this, getString(R.string.common_error), R.drawable.error);
            e.printStackTrace();

        }
    }

    /**
     * Returns 128 uppercase hex characters, two per digest byte. The checked exceptions are
     * rethrown unchecked because SHA-512 and UTF-8 are expected to be present.
     */
    public static String SHA_512(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        try {
            md.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        byte[] bytes = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero. For
            // byte 0x0A: 10 + 256 = 266 → "10a" → "0a". For byte -1: (-1 & 0xff) = 255, 255 + 256
            // = 511 → "1ff" → "ff".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString().toUpperCase();
    }

    private static BasisPayPaymentParams getBasisPayPaymentParams(String apiKey, String hashString, String orderRefNo) {

        BasisPayPaymentParams params = new BasisPayPaymentParams();
        params.setApiKey(apiKey);
        params.setAddress(ResponseString.getCUadd1());
        params.setCity(ResponseString.getCUcity());
        params.setCountry("IND");
        params.setCustomerEmail(ResponseString.getCUemail());
        params.setCustomerMobile(ResponseString.getMobno());
        params.setCustomerName(ResponseString.getFirstName());
        params.setOrderReference(orderRefNo);
        params.setPostalCode(ResponseString.getPincode());
        // Country "IND" and region "GUJARAT" are the same literals used in getHashString, so
        // hashed and sent values stay equal. Change them in both places together.
        params.setRegion("GUJARAT");
        params.setSecureHash(hashString);
        // The nine empty setters below match the nine empty slots in getHashString: seven before
        // the order reference and two after it.
        params.setDeliveryAddress("");
        params.setDeliveryCustomerName("");
        params.setDeliveryCustomerMobile("");
        params.setDeliveryPostalCode("");
        params.setDeliveryCity("");
        params.setDeliveryRegion("");
        params.setDeliveryCountry("");
        params.setPaymentMethod("");
        params.setPaymentMode("");

        return params;
    }

    /**
     * The customer values come from the same ResponseString getters that getBasisPayPaymentParams
     * uses, so the hash covers exactly what is sent.
     */
    String getHashString(String apiKey, String secret, String orderRefNo) {

        String address = ResponseString.getCUadd1();
        String city = ResponseString.getCUcity();
        String email = ResponseString.getCUemail();
        String mobile = ResponseString.getMobno();
        String name = ResponseString.getFirstName();
        String postalCode = ResponseString.getPincode();
        String region = "GUJARAT";
        String country = "IND";

        // There are 21 fields joined by 20 pipes, in this order: apiKey, address, apiKey again,
        // city, country, email, mobile, name, seven empty, orderRefNo, two empty, postalCode,
        // region, secret. Reordering, dropping or renaming any field changes the digest.
        String hashString = apiKey + "|" + address + "|" +
                apiKey + "|" + city + "|" +
                country + "|" +
                email + "|" +
                mobile + "|" +
                name + "|" +
                "" + "|" + "" + "|" + "" + "|" + "" + "|" + "" + "|" + "" + "|" + "" + "|" +
                orderRefNo + "|" + "" + "|" + "" + "|" +
                postalCode + "|" +
                region + "|" +
                secret;

        return hashString;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the SDK's request code is handled. RESULT_OK and RESULT_CANCELED are checked
        // separately, and other result codes are ignored.
        if (requestCode == BasisPayPGConstants.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String paymentResponse = null;
                try {
                    paymentResponse = data.getStringExtra(BasisPayPGConstants.PAYMENT_RESPONSE);

                    // The extra is compared with the four-letter text "null", not with a null
                    // reference. That text produces the error toast instead of a status update.
                    if (paymentResponse.equals("null")) {
                        toastValidationMessage(this, "Transaction Error!", R.drawable.error);
                    } else {
                        // The amount is cleared before parsing. A JSONException below is only
                        // printed, so the field can end up empty without any status update being
                        // sent.
                        etAmount.getText().clear();
                        JSONObject jsonObject = new JSONObject(paymentResponse);
                        updateTransactionStatus(jsonObject.getString("referenceNo"),
                                jsonObject.getBoolean("success"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cancelling is reported only locally. No status update is sent to the server.
            if (resultCode == RESULT_CANCELED) {
                toastValidationMessage(this, "Transaction Cancelled!", R.drawable.error);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP reuses HomePage if it is already in the back stack. The super call then
        // finishes this activity.
        Intent intent = new Intent(BasisPayActivity.this, HomePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.onBackPressed();
    }
}
