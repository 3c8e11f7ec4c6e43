/*
 * Lets the user pick a complaint type, enter details and, when the account needs it, an SMS PIN,
 * then sends the complaint through AsyncTaskCommon. The spinner labels come from a string array,
 * and each label's array index, as a string, is the type code sent. Checks run in a fixed order:
 * type first, then details, then PIN. Only the first failure is reported. The callback reads the
 * outcome from ResponseString. On success it shows a dialog whose OK button resets the form;
 * otherwise it shows the error message in a toast.
 */
package com.oblebex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.norvalia.AsyncLib.AsyncTaskCommon;
import com.norvalia.BasePage;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.Constants;
import com.norvalia.InterfaceLib.callback;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;
import com.oblebex.CrashingReport.ExceptionHandler;
import com.oblebex.adapter.SpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ComplaintRegister extends BaseActivity {

    SpinnerAdapter compAdapter;
    String complaintData;
    String mcompType;
    TextInputLayout smspin_textInputLayout;
    /**
     * Maps each complaint label to its index code. It is filled in onCreate and read when the form
     * is submitted.
     */
    private HashMap<String, String> compType = new HashMap<String, String>();
    ArrayList<String> compTypeArray = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complaintregister);

        ActionBar ab = getSupportActionBar(); // get the ActionBar
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.statusBarColor));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.txt_complaint) + "</font>"));
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(ComplaintRegister.this));
        }

        compType.clear();

        final Spinner compSpinner = (Spinner) findViewById(R.id.compspinner);
        final EditText compDetails = (EditText) findViewById(R.id.compdtls);
        final EditText pin = findViewById(R.id.ePin);
        smspin_textInputLayout = (TextInputLayout) findViewById(R.id.complaintregstr_smspin);

        // The same ResponseString flag decides whether the PIN field is shown, whether it is
        // checked on submit and whether it is cleared after success.
        if (ResponseString.getRequiredSmsPin()) {
            smspin_textInputLayout.setVisibility(View.VISIBLE);
            pin.setVisibility(View.VISIBLE);
        } else {
            smspin_textInputLayout.setVisibility(View.GONE);
            pin.setVisibility(View.GONE);
        }

        String[] comptyp = this.getResources().getStringArray(R.array.complaintType);

        for (int i = 0; i < comptyp.length; i++) {
            // The code is the position as text, so the third entry gives "2". If two labels
            // repeat, the later index wins.
            compType.put(comptyp[i], String.valueOf(i));
            compTypeArray.add(comptyp[i]);

        }

        compAdapter = new SpinnerAdapter(this, R.layout.listview_raw, R.id.desc, compTypeArray);
        compSpinner.setAdapter(compAdapter);
        compSpinner.setClickable(true);


        final Button button = (Button) findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String option;
                // The label "Select" is compared without case and is treated as "no type chosen",
                // so the array needs that entry for this check to apply.
                if (compSpinner.getSelectedItem().toString().equalsIgnoreCase("Select")) {
                    toastValidationMessage(ComplaintRegister.this, getResources().getString(R.string.plsslctcmplnttype), R.drawable.error);
                    compSpinner.requestFocus(0);
                } else if (compDetails.getText().toString().length() == 0) {
                    toastValidationMessage(ComplaintRegister.this, getResources().getString(R.string.plsslctcmplnt), R.drawable.error);
                    compDetails.requestFocus();

                } else if (ResponseString.getRequiredSmsPin() && !checkSMSPin(ComplaintRegister.this, pin.getText().toString())) {
                    toastValidationMessage(ComplaintRegister.this, ErrorSMSPin, R.drawable.error);
                    pin.requestFocus();
                } else {
                    complaintData = compDetails.getText().toString();
                    option = compSpinner.getSelectedItem().toString();
                    mcompType = compType.get(option);
                    try {
                        callback cb = new callback() {
                            @Override
                            public void run(String result) {

                                    // The status code and message are read from ResponseString,
                                    // not from result, so the async call has to have stored them
                                    // before this runs.
                                    if (ResponseString.getStcode().equals("0")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ComplaintRegister.this);
                                        builder.setTitle(R.string.app_name);
                                        builder.setMessage(ResponseString.getStmsg());
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                // Setting the same adapter again moves the spinner
                                                // back to its first entry, which together with the
                                                // cleared fields resets the form.
                                                compSpinner.setAdapter(compAdapter);
                                                compDetails.setText("");
                                                if (ResponseString.getRequiredSmsPin()) {
                                                    pin.setText("");
                                                }
                                                compDetails.requestFocus();
                                            }
                                        });
                                        builder.show();

                                    } else {
                                        toastValidationMessage(ComplaintRegister.this, ResponseString.getStmsg(), R.drawable.error);
                                    }


                            }
                        };

                        if (isInternetConnected(ComplaintRegister.this)) {

                            // Passes the type code, the details, the operation name
                            // "ComplaintRegister" and cb, so the outcome can be reported back to
                            // this screen.
                            new AsyncTaskCommon(ComplaintRegister.this, cb, mcompType, complaintData).onPreExecute("ComplaintRegister");
                        } else {
                            toastValidationMessage(ComplaintRegister.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                        }


                    } catch (Exception ex) {
                        // Exceptions are logged to Crashlytics and the user sees no message.
                        Crashlytics.logException(ex);
                    }

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu depends on membership level: menu_rt at or above Constants.rtlevel, otherwise
        // sign-out only.
        if (Constants.membertype >= Constants.rtlevel) {
            inflater.inflate(R.menu.menu_rt, menu);
        } else
        {
            inflater.inflate(R.menu.menu_signout, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_recharge_status: {
                lastRechargeStatus(ComplaintRegister.this);
                return true;
            }


            case R.id.action_signout: {
                logout(ComplaintRegister.this);
                return true;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open start drawer is closed first. Otherwise the screen returns to HomePage with
        // CLEAR_TOP.
        if (fullLayout != null && fullLayout.isDrawerOpen(Gravity.START)) {
            fullLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent i = new Intent(this, HomePage.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

    }


    /**
     * Closes the progress dialog whenever the screen goes to the background, including one still
     * open for a submit in progress.
     */
    protected void onPause() {
        super.onPause();
        closeProgressDialog();
    }
}
