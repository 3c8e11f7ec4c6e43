/*
 * Changes the account's registered mobile number. Six checks run in a fixed order: old number
 * given, new number given, numbers differ, both are ten characters, old matches the session
 * number, and the SMS PIN when the account requires one. Only after all six does AsyncTaskCommon
 * run the "ChangeMobileNo" operation with the old and new numbers. The result is read from the
 * shared ResponseString state rather than from the callback argument. Status "0" updates the
 * cached mobile number and the local chat table before a dialog clears the form. The options menu
 * depends on the member level, and Back returns to settingList.
 */
package com.oblebex;

import android.app.AlertDialog;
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.norvalia.AsyncLib.AsyncTaskCommon;
import com.norvalia.BasePage;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.Constants;
import com.norvalia.HelperLib.DatabaseHelper;
import com.norvalia.InterfaceLib.callback;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;
import com.oblebex.CrashingReport.ExceptionHandler;

public class ChangeMobNo extends BaseActivity {
    Button changeButton;

    /**
     * Used only to rewrite the stored mobile number in the old-chat table after a successful
     * change.
     */
    DatabaseHelper db;
    EditText newmobno, oldmobno, smspin;
    TextInputLayout smspin_textInputLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changemobno);
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
                    this, "ChangeMobileNo"));
        }

//      Action bar background color
        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.statusBarColor));
        actionBar.setBackgroundDrawable(colorDrawable);
        String toptitle = "<font color='#FFFFFF'>" + getResources().getString(R.string.changemobileno) + "</font>";
        actionBar.setTitle(Html.fromHtml(toptitle));

        changeButton = (Button) findViewById(R.id.btn_changemobno);

        smspin = (EditText) findViewById(R.id.smspin);
        oldmobno = (EditText) findViewById(R.id.oldmobno);
        newmobno = (EditText) findViewById(R.id.newmobno);

        smspin_textInputLayout = (TextInputLayout) findViewById(R.id.changemob_smspin);

        db=new DatabaseHelper(ChangeMobNo.this);

        // The SMS PIN field and its layout are shown only when the session requires a PIN. The
        // same flag later decides whether the PIN is checked and cleared.
        if (ResponseString.getRequiredSmsPin()) {
            smspin_textInputLayout.setVisibility(View.VISIBLE);
            smspin.setVisibility(View.VISIBLE);
        } else {
            smspin_textInputLayout.setVisibility(View.GONE);
            smspin.setVisibility(View.GONE);
        }

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Texts are not trimmed, so a leading or trailing space makes a number fail the
                // ten-character check.
                String oldmob = oldmobno.getText().toString();
                String newmob = newmobno.getText().toString();
                String spin = smspin.getText().toString();
                String mobno = ResponseString.getMobno();

                if (oldmob.length() == 0) {
                    BasePage.toastValidationMessage(ChangeMobNo.this, getResources().getString(R.string.plsentermobno), R.drawable.error);
                    oldmobno.requestFocus();

                } else if (newmob.length() == 0) {
                    BasePage.toastValidationMessage(ChangeMobNo.this, getResources().getString(R.string.plsentermobno), R.drawable.error);
                    newmobno.requestFocus();

                } else if (newmob.equals(oldmob)){
                    BasePage.toastValidationMessage(ChangeMobNo.this, "New Mobile No must not same as Old Mobile No", R.drawable.error);
                }
                else if (newmob.length() != 10 || oldmob.length() != 10) {
                    BasePage.toastValidationMessage(ChangeMobNo.this, getResources().getString(R.string.plsenterdigitmobno), R.drawable.error);
                    newmobno.requestFocus();

                } else if (!oldmob.equals(mobno)) {
                    BasePage.toastValidationMessage(ChangeMobNo.this, getResources().getString(R.string.plsenteroldmobcorrect), R.drawable.error);
                    oldmobno.requestFocus();

                } else if (ResponseString.getRequiredSmsPin() && !checkSMSPin(ChangeMobNo.this, spin)) {
                    BasePage.toastValidationMessage(ChangeMobNo.this, BasePage.ErrorSMSPin, R.drawable.error);
                    smspin.requestFocus();
                } else {
                    try {
                        if (BasePage.isInternetConnected(ChangeMobNo.this)) {
                            // The callback ignores its result string and reads status and message
                            // from ResponseString, which the task is expected to have filled. The
                            // task is started by calling onPreExecute with the operation name.
                            new AsyncTaskCommon(ChangeMobNo.this, new callback() {
                                @Override
                                public void run(String result) {

                                    // The dialog's OK handler only clears the form and refocuses
                                    // the old-number field. The data updates happen before the
                                    // dialog is shown.
                                    if (ResponseString.getStcode().equals("0")) {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                                ChangeMobNo.this);
                                        builder.setTitle(R.string.app_name);
                                        builder.setMessage(ResponseString.getStmsg());
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                oldmobno.setText("");
                                                newmobno.setText("");

                                                if (ResponseString.getRequiredSmsPin()) {
                                                    smspin.setText("");
                                                }
                                                oldmobno.requestFocus();
                                            }
                                        });
                                        // Order matters: the cached number and the database are
                                        // updated from the text fields before builder.show, while
                                        // the fields still hold both numbers. The OK handler
                                        // clears them afterwards.
                                        ResponseString.setMobno(newmobno.getText().toString());
                                        db.updateMobno(DatabaseHelper.sqtable_OldChat,newmobno.getText().toString(),oldmobno.getText().toString());
                                        builder.show();
                                    } else {
                                        BasePage.toastValidationMessage(ChangeMobNo.this, ResponseString.getStmsg(), R.drawable.error);
                                    }
                                }
                            }, oldmobno.getText().toString(), newmobno.getText().toString()).onPreExecute("ChangeMobileNo");
                        } else {
                            // Without a connection no task is started, so nothing is sent.
                            BasePage.toastValidationMessage(ChangeMobNo.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                        }
                    } catch (Exception ex) {
                        // Any exception while starting the task is printed and reported to the
                        // crash logger, with no message to the user.
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            // Members at or above the retailer level get the retailer menu, and everyone else gets
            // the sign-out menu. A NumberFormatException here shows a toast, and the method still
            // returns true so a menu is displayed.
            if (Constants.membertype >= Constants.rtlevel)
                inflater.inflate(R.menu.menu_rt, menu);
            else
                inflater.inflate(R.menu.menu_signout, menu);
        } catch (NumberFormatException ex) {
            Toast.makeText(ChangeMobNo.this, getResources().getString(R.string.numberformaterror), Toast.LENGTH_LONG).show();
            Crashlytics.logException(ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Unhandled item ids fall through, and true is still returned.
        switch (item.getItemId()) {
            case R.id.action_signout:
                logout(ChangeMobNo.this);
                break;
            case R.id.action_recharge_status:
                lastRechargeStatus(ChangeMobNo.this);
                break;
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        // An open navigation drawer is closed first. Only a second Back leaves the screen,
        // finishing it and opening settingList with CLEAR_TOP.
        if (fullLayout != null && fullLayout.isDrawerOpen(Gravity.START)) {
            fullLayout.closeDrawer(Gravity.START);
        } else {
            Intent i = new Intent(ChangeMobNo.this, settingList.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(i);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog left open by the task when the screen is paused.
        closeProgressDialog();
    }

}
