/*
 * Runs a DTH recharge form on top of BaseActivity. The operator spinner's listener records the
 * chosen entry's SMS code, name and service id, which the submit button and the customer-info
 * button later read. Submit checks the fields in a fixed order, disables itself and asks for
 * confirmation in a reused AlertDialog; confirming sends the recharge through paymentOption or
 * RechargesWebServiceCall. The customer-info button posts a lookup and fills the amount from its
 * reply. onClearControl resets the form and re-enables submit, so it and Cancel are the calls that
 * end one submission.
 */
package com.oblebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;

import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.Constants;
import com.norvalia.HelperLib.DatabaseHelper;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeInfoDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;
import com.crashlytics.android.Crashlytics;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.oblebex.CrashingReport.ExceptionHandler;
import com.oblebex.Interfaces.clearControl;
import com.oblebex.adapter.SPAdapterRecharge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class DTH extends BaseActivity implements clearControl {

    /**
     * TAG is the log tag and also prefixes the permission error toast; ServiceID starts empty and
     * holds the service id of the spinner's current entry once the selection listener has run.
     */
    String TAG = "656", oprName, msgtype, dthServiceType, ServiceID = "";
    DatabaseHelper db;
    LinearLayout rtypeLayout;
    RadioButton rbTopup, rbScheme;
    EditText txtCustomerMob, txtAmount, pin;
    Spinner oprlist;
    SPAdapterRecharge spinnerAdapter;
    Button btnSubmit, btnCustomerInfo;
    /**
     * amount keeps the last parsed value between clicks; only the submit handler writes it.
     */
    double amount;
    AlertDialog.Builder builder;
    /**
     * The same operator list backs the spinner adapter here and again when the adapter is rebuilt
     * after a permission grant.
     */
    ArrayList<OperatorListGeSe> DTHList;
    TextInputLayout smspin_textInputLayout;
    private BottomDialog bottomDialog;
    private View customView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dth);

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The crash handler is installed only if the current default is not already an
        // ExceptionHandler, so reopening this screen does not swap in a new instance.
        if (!(currentHandler instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        final ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_dthrecharge) + "</font>"));

        db = new DatabaseHelper(this);
        dthServiceType = getResources().getString(R.string.dthserviceid);
        rbTopup = (RadioButton) findViewById(R.id.radio0);
        rbScheme = (RadioButton) findViewById(R.id.radio1);
        txtCustomerMob = (EditText) findViewById(R.id.pCustomermobile);
        txtAmount = (EditText) findViewById(R.id.pAmount);
        pin = (EditText) findViewById(R.id.pPin);
        smspin_textInputLayout = (TextInputLayout) findViewById(R.id.pin);
        oprlist = (Spinner) findViewById(R.id.oprList);
        builder = new AlertDialog.Builder(this);
        btnCustomerInfo = (Button) findViewById(R.id.info_btn);
        rtypeLayout = (LinearLayout) findViewById(R.id.rtypeRadio);
        DTHList = OperatorList(this, dthServiceType, "d", TAG);
        String baseURLFromResource = "https://www.rechargeapp.example/mRechargeWSA/";
        if (baseURLFromResource.toLowerCase().contains("www.partner-portal.example")) {
            oprlist.setVisibility(View.GONE);
        }
        spinnerAdapter = new SPAdapterRecharge(this, R.layout.spinner_item_row, DTHList, "d");

        oprlist.setAdapter(spinnerAdapter);

        try {
            // Member type and RT level are parsed only when both strings are non-empty; on a
            // non-numeric value the exception is logged and Constants keeps the numbers it already
            // held, which later choose the menu and the payment route.
            if ((!ResponseString.getMemberType().equalsIgnoreCase("")) && (!ResponseString.getRTLevel().equalsIgnoreCase(""))) {
                Constants.membertype = Integer.parseInt(ResponseString.getMemberType());
                Constants.rtlevel = Integer.parseInt(ResponseString.getRTLevel());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // The SMS PIN field shows only when the account needs a PIN; the submit check and
        // onClearControl test the same flag.
        if (ResponseString.getRequiredSmsPin()) {
            smspin_textInputLayout.setVisibility(View.VISIBLE);
            pin.setVisibility(View.VISIBLE);
        } else {
            smspin_textInputLayout.setVisibility(View.GONE);
            pin.setVisibility(View.GONE);
        }

        // isDTHDisplayrtype decides whether the Topup/Scheme radio group is shown and, in the
        // submit handler, whether it is read at all.
        if (isDTHDisplayrtype)
            rtypeLayout.setVisibility(View.VISIBLE);
        else
            rtypeLayout.setVisibility(View.GONE);

        btnSubmit = (Button) findViewById(R.id.button4);

        // get the selected dropdown list value
        oprlist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

                // mOpcode, oprName and ServiceID mirror the spinner's current entry, including the
                // first entry, which the validations treat as no operator chosen.
                OperatorListGeSe item = spinnerAdapter.getItem(position);
                mOpcode = item.getSMSCode();
                oprName = item.getServiceName();
                ServiceID = item.getServiceId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // CustomerInfoClickListener validates the form and then starts the lookup in browseROffer.
        btnCustomerInfo.setOnClickListener(new CustomerInfoClickListener());

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // amount is parsed only from non-empty text. When the field is empty, the length
                // check below returns before the old amount is used. Text that is no number, such
                // as "." or "-", counts as zero and is refused as a wrong amount.
                if (!txtAmount.getText().toString().isEmpty()) {
                    try {
                        amount = Double.parseDouble(txtAmount.getText().toString());
                    } catch (NumberFormatException e) {
                        amount = 0;
                    }
                }
                // Position 0 counts as no operator chosen. The checks run in this order; each
                // failure shows a toast, focuses the offending field where there is one and
                // returns with the button still clickable.
                if (oprlist.getSelectedItemPosition() == 0) {
                    toastValidationMessage(DTH.this, getResources().getString(R.string.plsselectoperatoroption), R.drawable.error);
                    return;
                }
                if (txtCustomerMob.getText().toString().length() == 0) {
                    toastValidationMessage(DTH.this, getResources().getString(R.string.plsentercustid), R.drawable.error);
                    txtCustomerMob.requestFocus();
                    return;
                }
                if (txtAmount.getText().toString().length() == 0) {
                    toastValidationMessage(DTH.this, getResources().getString(R.string.plsenteramnt), R.drawable.error);
                    txtAmount.requestFocus();
                    return;
                }
                // Example: "0" or "-5" parse to values not above zero and are refused here, as is
                // "abc", which the catch above turns into 0.
                if (amount <= 0) {
                    toastValidationMessage(DTH.this, getResources().getString(R.string.plsentercrectamnt), R.drawable.error);
                    txtAmount.requestFocus();
                    return;
                }
                // checkSMSPin judges the entered PIN; on failure the inherited ErrorSMSPin text is
                // shown.
                if (ResponseString.getRequiredSmsPin()) {
                    String user_sms_pin = pin.getText().toString();
                    if (!checkSMSPin(DTH.this, user_sms_pin)) {
                        toastValidationMessage(DTH.this, ErrorSMSPin, R.drawable.error);
                        pin.requestFocus();
                        return;
                    }
                }
                // Disabling the button stops a second confirmation dialog while one is pending;
                // Cancel or onClearControl makes it clickable again.
                btnSubmit.setClickable(false);
                String msgtopup = null, msgscheme = null;
                // With the radio group shown, msgtype is "1" for Scheme and "0" for Topup, and the
                // Scheme label is used in the message whenever it is set; with the group hidden
                // every recharge is a Topup with type "0".
                if (isDTHDisplayrtype) {
                    if (rbTopup.isChecked()) {
                        msgtopup = "Topup";
                        msgtype = "0";
                    }
                    if (rbScheme.isChecked()) {
                        msgscheme = "Scheme";
                        msgtype = "1";
                    }
                } else {
                    msgtopup = "Topup";
                    msgtype = "0";
                }
                try {
                    // Example message: the operator name, then Type : Topup, Customer ID :
                    // 1234567890 and Amount : 250, each on its own line.
                    msg = "Operator : " + oprName + "\nType : " + (msgscheme != null ? msgscheme : msgtopup) + "\nCustomer ID : " + txtCustomerMob.getText().toString() +
                        "\nAmount : " + txtAmount.getText().toString();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    toastValidationMessage(DTH.this, getResources().getString(R.string.error_occured), R.drawable.error);
                    btnSubmit.setClickable(true);
                }


                // The builder is created once in onCreate and reused, so each click replaces the
                // message and buttons set on the previous click before show builds a fresh dialog.
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.confirmation);
                builder.setMessage(msg);
                //set positive button
                builder.setPositiveButton("CONFIRM", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final AlertDialog d = (AlertDialog) dialog;
                        final Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        // The positive button is made unclickable before the dialog is dismissed,
                        // so a second tap during dismissal is ignored.
                        b.setClickable(false);
                        dialog.dismiss();
                        // Only a member type strictly above the RT level reaches the
                        // payment-gateway check: getPGAvailable of "1" sends the recharge to
                        // paymentOption, anything else, and every equal or lower level, goes
                        // straight to RechargesWebServiceCall. The amount is parsed again from the
                        // text field rather than taken from the amount field.
                        if (Constants.membertype > Constants.rtlevel) {
                            if (ResponseString.getPGAvailable().equals("1")) {
                                paymentOption(DTH.this, txtCustomerMob.getText().toString(), Double.parseDouble(txtAmount.getText().toString()), msgtype, "DTHRecharge", mOpcode);
                            } else {
                                RechargesWebServiceCall(DTH.this, txtCustomerMob.getText().toString(), Double.parseDouble(txtAmount.getText().toString()), msgtype, "DTHRecharge", mOpcode);
                            }

                        } else {
                            RechargesWebServiceCall(DTH.this, txtCustomerMob.getText().toString(), Double.parseDouble(txtAmount.getText().toString()), msgtype, "DTHRecharge", mOpcode);
                        }
                    }
                });

                //set negative button
                builder.setNegativeButton("CANCEL", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Action for "Cancel".
                        btnSubmit.setClickable(true);
                        dialog.dismiss();
                    }
                });
                // Not cancellable, so the dialog closes only through Confirm or Cancel and a back
                // press cannot leave the submit button disabled with no dialog on screen.
                builder.setCancelable(false);
                builder.show();
            }
        });

        try {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The customer info layout is inflated up front with no parent, and its cancel button
            // is wired to dismiss bottomDialog.
            customView = li.inflate(R.layout.dth_customer_info, null);

            Button btnCancel = customView.findViewById(R.id.bottomDialog_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the customer number and operator checks, then shows the progress dialog and posts a
     * GDID request carrying the account's mobile number, SMS password, the selected service id and
     * the entered customer number, wrapped by soapRequestdata for the GetDTHInfo_Dynamic method.
     * Every outcome of the reply, an empty body and a network error included, closes the progress
     * dialog.
     */
    private void browseROffer() {
        try {

            if (txtCustomerMob.getText().toString().isEmpty()) {
                txtCustomerMob.requestFocus();
                toastValidationMessage(DTH.this, getResources().getString(R.string.plsentermobileno), R.drawable.error);
                return;
            }

            if (oprlist.getSelectedItemPosition() == 0) {
                toastValidationMessage(DTH.this, getResources().getString(R.string.plsselectoperatoroption), R.drawable.error);
                return;
            }

            if (!isInternetConnected(DTH.this)) {
                toastValidationMessage(DTH.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                return;
            }

            showProgressDialog(DTH.this);
            String soapRequest = "<MRREQ><REQTYPE>GDID</REQTYPE><MOBILENO>" + ResponseString.getMobno().trim() + "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd().trim() + "</SMSPWD><SERID>" + ServiceID + "</SERID><MOBILE>" + txtCustomerMob.getText().toString() + "</MOBILE></MRREQ>";
            soapRequest = soapRequestdata(soapRequest, "GetDTHInfo_Dynamic");
            AndroidNetworking.post("https://www.rechargeapp.example/mRechargeWSA/OtherService.asmx")
                    .setContentType("application/soap+xml")
                    .addByteBody(soapRequest.getBytes())
                    .setTag("GetDTHInfo_Dynamic")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String strres) {
                            if (!strres.isEmpty()) {
                                try {
                                    // The JSON sits inside the SOAP reply, so the text from the
                                    // first { to the last } inclusive is cut out; a reply without
                                    // { makes indexOf return -1, substring throws and the catch
                                    // below shows the generic error.
                                    String xmlResponse = strres.substring(strres.indexOf("{"), strres.lastIndexOf("}") + 1);
                                    JSONObject mainJO = new JSONObject(xmlResponse);

                                    JSONObject jo = mainJO.getJSONObject("MRRESP");
                                    String dataresult;
                                    int statuscode = jo.getInt("STCODE");
                                    // STCODE 0 means STMSG is an object: AMT is copied into the
                                    // amount field and F1 to F6 are joined one per line into the
                                    // info dialog. Any other code reads STMSG as a plain string
                                    // and shows it as the error; a missing key falls to the catch.
                                    if (statuscode == 0) {
                                        JSONObject msg = jo.getJSONObject("STMSG");
                                        String amount = msg.getString("AMT");
                                        txtAmount.setText(amount);
                                        dataresult = msg.getString("F1") + "\n" +
                                                msg.getString("F2") + "\n" +
                                                msg.getString("F3") + "\n" +
                                                msg.getString("F4") + "\n" +
                                                msg.getString("F5") + "\n" +
                                                msg.getString("F6");

                                        new AwesomeInfoDialog(DTH.this)
                                                .setTitle(R.string.app_name)
                                                .setMessage(dataresult)
                                                .setColoredCircle(R.color.dialogInfoBackgroundColor)
                                                .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.white)
                                                .setCancelable(true)
                                                .setPositiveButtonText(getString(R.string.dialog_ok_button))
                                                .setPositiveButtonbackgroundColor(R.color.dialogInfoBackgroundColor)
                                                .setPositiveButtonTextColor(R.color.white)
                                                .setPositiveButtonClick(new Closure() {
                                                    @Override
                                                    public void exec() {

                                                    }
                                                })
                                                .show();

                                    } else {
                                        dataresult = jo.getString("STMSG");
                                        toastValidationMessage(DTH.this, dataresult, R.drawable.error);

                                    }

                                    closeProgressDialog();
                                } catch (Exception ex) {

                                    closeProgressDialog();
                                    ex.printStackTrace();
                                    toastValidationMessage(DTH.this, getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            } else {
                                closeProgressDialog();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A nonzero error code is logged with the response body and the
                            // detail; a zero code logs the detail alone.
                            if (anError.getErrorCode() != 0) {
                                Log.d(TAG, anError.getErrorCode() + "-" + anError.getErrorBody() + "-" + anError.getErrorDetail());
                            } else {
                                Log.d(TAG, anError.getErrorDetail());
                            }
                            closeProgressDialog();
                            toastValidationMessage(DTH.this, getResources().getString(R.string.error_occured), R.drawable.error);
                        }
                    });

        } catch (Exception ex) {

            // Failures while building or sending the request are only printed.
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // Members at or above the RT level get menu_rt and the others the sign-out menu; this test
        // uses >= while the payment route in the confirm handler uses >.
        if (Constants.membertype >= Constants.rtlevel)
            menuInflater.inflate(R.menu.menu_rt, menu);
        else
            menuInflater.inflate(R.menu.menu_signout, menu);

        return true;
    }

    /**
     * Sign-out and last recharge status are handled here; every item, handled or not, reports
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_signout:
                logout(DTH.this);
                break;
            case R.id.action_recharge_status:
                lastRechargeStatus(DTH.this);
                break;

        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // An open navigation drawer is closed first; otherwise this screen finishes and HomePage
        // starts with CLEAR_TOP, which brings an existing HomePage forward and removes the
        // activities above it in the task.
        if (fullLayout != null && fullLayout.isDrawerOpen(GravityCompat.START)) {
            fullLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            Intent in = new Intent(DTH.this, HomePage.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog when the screen leaves the foreground; a lookup that answers
        // later calls closeProgressDialog again.
        closeProgressDialog();
    }

    /**
     * Resets the form after a recharge: re-enables submit, refreshes the home UI, sets the same
     * adapter again so the spinner returns to its first entry, and empties the text fields, the
     * PIN only when it is shown.
     */
    @Override
    public void onClearControl() {
        btnSubmit.setClickable(true);
        updateHomeUI(this);
        oprlist.setAdapter(spinnerAdapter);
        txtCustomerMob.setText("");
        txtAmount.setText("");
        if (ResponseString.getRequiredSmsPin())
            pin.setText("");
        txtCustomerMob.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Linear search with equals; a null value matches a null element, and a null array throws a
     * NullPointerException.
     */
    public static boolean checkArray(String array[], String value) {
        List<String> list = Arrays.asList(array);
        return list.contains(value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled: a grant rebuilds the adapter from the existing
            // DTHList and sets it again, while a denial or an empty result shows a toast.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        spinnerAdapter = new SPAdapterRecharge(DTH.this, R.layout.spinner_item_row, DTHList, "d");
                        oprlist.setAdapter(spinnerAdapter);
                    } catch (Exception e) {
                        toastValidationMessage(DTH.this, TAG + " - " + getResources().getString(R.string.error_occured), R.drawable.error);
                        e.printStackTrace();
                    }
                } else {
                    toastValidationMessage(DTH.this, "Permission Compulsary for Image Save", R.drawable.error);
                }
            }
        }
    }

    @Override
    public void selectCall(int selectPosition) {

    }

    /**
     * Checks operator and customer number before calling browseROffer; when offline the click does
     * nothing, so browseROffer's own offline message is not reached from here.
     */
    class CustomerInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (oprlist.getSelectedItemPosition() == 0) {
                toastValidationMessage(DTH.this, getResources().getString(R.string.plsselectoperatoroption), R.drawable.error);

            } else if (txtCustomerMob.getText().toString().isEmpty()) {
                toastValidationMessage(DTH.this, "Please Enter Customer Number", R.drawable.error);
                txtCustomerMob.requestFocus();
            } else {

                if (isInternetConnected(DTH.this)) {
                    browseROffer();
                }
            }
        }
    }

    /**
     * Plain key and value holder with no behaviour beyond its accessors.
     */
    class DTHInfoClass {

        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
