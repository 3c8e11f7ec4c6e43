/*
 * Collects a date range and a status choice, posts them as a SOAP request, pulls the JSON out of
 * the reply into report rows, and opens the list screen to show them. onCreate fills the status
 * spinner from two parallel string arrays and sets both date labels to today. It also wires the
 * two date pickers and the submit button. The button reads the label text and the mapped status
 * id, then calls getReport. getReport fills the static reportArray, and Common_reportList reads it
 * when it starts, so the array has to be filled before that screen launches. The Pagename and
 * sertype extras received here are passed on unchanged.
 */
package com.oblebex;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.Constants;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.oblebex.CrashingReport.ExceptionHandler;
import com.oblebex.adapter.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common_report extends BaseActivity  {

    /**
     * Used only to read today's date when the screen is created.
     */
    Calendar c;

    Button btn_submitreport;
    /**
     * Shared with Common_reportList, which reads it in its own onCreate. A new list replaces it on
     * every response whose STCODE is 0.
     */
    public static ArrayList<CommenRptGeSe> reportArray;
    /**
     * Static, so the picker callbacks and the submit handler reach the same labels. The label
     * text, not the int fields, is what gets sent as FDT and TDT.
     */
    static TextView dateFromEdit, dateToEdit;
    Spinner spinnerStatus;
    /**
     * Months are held 1-based here, so January is 1. They are turned back to 0-based when handed
     * to DatePickerDialog.
     */
    static int fromyear, frommonth, fromday;
    static int toyear, tomonth, today;

    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;

    String frmdate, todate,currentdate;
    /**
     * stusId holds the id mapped from the chosen status label. Pagename and SerType come from the
     * launching intent; SerType goes into the request and both are forwarded to the list screen.
     */
    String stusId,Pagename,SerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_report);
        final Intent intent = getIntent();
        Pagename = intent.getStringExtra("Pagename");
        SerType = intent.getStringExtra("sertype");
        ActionBar ab = getSupportActionBar(); // get the ActionBar
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.statusBarColor));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.quickdhanrpt) + "</font>"));

        // Installs the crash handler only if the current default is not already one, so moving
        // between screens does not stack handlers.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Common_report.this));
        }
        dateFromEdit = (TextView) findViewById(R.id.setTrnFromdate);
        dateToEdit = (TextView) findViewById(R.id.setTrnTodate);
        spinnerStatus = (Spinner) findViewById(R.id.trn_status);
        btn_submitreport = (Button) findViewById(R.id.btn_submitreport);

        // The arrays are read as parallel: entry i of statusOption maps to entry i of statusID.
        // statusID needs at least as many entries, or the loop throws
        // ArrayIndexOutOfBoundsException. If two labels repeat, the later id wins.
        String[] statusOption = this.getResources().getStringArray(R.array.statusOption);
        String[] status_id = this.getResources().getStringArray(R.array.statusID);
        List<String> statusList = new ArrayList<String>(Arrays.asList(statusOption));
        final HashMap<String, String> detailStatus = new HashMap<String, String>();
        for (int i = 0; i < statusOption.length; i++) {
            detailStatus.put(statusOption[i], status_id[i]);
        }
        final SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.listview_raw, R.id.desc, statusList);
        spinnerStatus.setAdapter(adapter);


        c = Calendar.getInstance();
        fromyear = c.get(Calendar.YEAR);
        frommonth = c.get(Calendar.MONTH);
        // Calendar.MONTH is 0-based, so a value of 2 is stored as 3 to match the number shown to
        // the user.
        frommonth = frommonth + 1;
        fromday = c.get(Calendar.DAY_OF_MONTH);

        // Both ends start at today, so submitting without picking sends a one-day range.
        toyear = fromyear;
        tomonth = frommonth;
        today = fromday;


        // Day and month are not zero-padded, so day 5 of month 3 shows as "5/3/" followed by the
        // year.
        currentdate = fromday + "/" + frommonth + "/" + fromyear;

        dateFromEdit.setText(currentdate);
        dateToEdit.setText(currentdate);


        dateFromEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the last chosen from-date. It is given frommonth - 1 because
                // the dialog works in 0-based months, and the callback adds 1 back.
                fromDatePickerDialog = new DatePickerDialog(Common_report.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year,
                                          int monthOfYear, int dayOfMonth) {
                        fromday = dayOfMonth;
                        frommonth = monthOfYear + 1;
                        fromyear = year;
                        // Show the selected date
                        dateFromEdit.setText(fromday + "/" + frommonth + "/" + fromyear + " ");

                    }
                }, fromyear, frommonth - 1, fromday);

                fromDatePickerDialog.show();
            }

        });

        dateToEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Works like the from-date picker: it opens on the last chosen to-date, and the
                // month goes down by 1 on the way in and back up in the callback.
                toDatePickerDialog = new DatePickerDialog(Common_report.this, new DatePickerDialog.OnDateSetListener() {


                    public void onDateSet(DatePicker datePicker, int year,
                                          int monthOfYear, int dayOfMonth) {
                        today = dayOfMonth;
                        tomonth = monthOfYear + 1;
                        toyear = year;
                        // Show the selected date
                        dateToEdit.setText(today + "/" + tomonth + "/" + toyear + " ");

                    }
                }, toyear, tomonth - 1, today);
                toDatePickerDialog.show();
            }

        });


        btn_submitreport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dates are taken from the label text, so the request carries exactly what is
                // shown, including any trailing space the pickers added.
                String fromdate = dateFromEdit.getText().toString();
                String todate = dateToEdit.getText().toString();
                String status = spinnerStatus.getSelectedItem().toString();
                // Looks up the id for the chosen label in the map built in onCreate.
                stusId=detailStatus.get(status);

                getReport(fromdate, todate, stusId);


            }
        });

    }


    /**
     * Checks connectivity, shows the progress dialog, builds the XML request and posts it
     * asynchronously. The listener below runs later and closes the dialog on both the success and
     * the error path. An exception while building or queuing the request is caught at the end,
     * which also closes the dialog.
     */
    private void getReport(final String fromdate, String todate, String status) {
        try {
            if (!isInternetConnected(Common_report.this)) {
                toastValidationMessage(Common_report.this, getResources().getString(R.string.checkinternet), R.drawable.error);

            } else {
                showProgressDialog(Common_report.this);
                // The mobile number and SMS password come from ResponseString, so an earlier login
                // must have set them.
                String request = "<MRREQ>" +
                        "<REQTYPE>CTR</REQTYPE>" +
                        "<MOBILENO>" + ResponseString.getMobno() + "</MOBILENO>" +
                        "<SMSPWD>" + ResponseString.getSmspwd() + "</SMSPWD>" +
                        "<SERSMSCODE></SERSMSCODE>" +
                        "<FDT>" + fromdate + "</FDT>" +
                        "<TDT>" + todate + "</TDT>" +
                        "<STATUS>" + status + "</STATUS>" +
                        "<CN></CN>" +
                        "<SERTYP>"+ SerType +"</SERTYP>"+
                        "</MRREQ>";
                // Wraps the XML in the SOAP envelope for the CommonTrnReport operation. The body
                // is then sent as bytes in the platform default charset.
                String requestMsg = soapRequestdata(request, "CommonTrnReport");

                AndroidNetworking.post("https://api.example/mRechargeWSA/OtherService.asmx")
                        .setContentType("application/soap+xml")
                        .addByteBody(requestMsg.getBytes())
                        .setTag("CommonTrnReport")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsString(new StringRequestListener() {

                            @Override
                            public void onResponse(String response) {
                                // The dialog is closed before anything else, so every reply
                                // dismisses it. An empty body then ends here with no message.
                                closeProgressDialog();
                                if (!response.isEmpty()) {
                                    try {

                                        // The JSON sits inside the SOAP text, so the substring
                                        // runs from the first "{" to the last "}" inclusive. If
                                        // there is no "{", indexOf returns -1, substring throws,
                                        // and the catch below shows the generic error.
                                        JSONObject jsonObj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                                        jsonObj = jsonObj.getJSONObject("MRRESP");
                                        int mainCode = jsonObj.getInt("STCODE");
                                        Log.d("ReportLog", jsonObj.toString());
                                        // STCODE 0 is handled as success. Any other code shows
                                        // STMSG as an error text.
                                        if (mainCode == 0) {

                                            reportArray = new ArrayList<CommenRptGeSe>();
                                            // STMSG arrives as an array when there are several
                                            // rows and as a single object when there is one, so
                                            // both branches map the same keys. Any other type
                                            // leaves the list empty. A missing key makes getString
                                            // throw, and the whole parse is dropped.
                                            if (jsonObj.get("STMSG") instanceof JSONArray) {
                                                JSONArray reportArr = jsonObj.getJSONArray("STMSG");
                                                for (int i = 0; i < reportArr.length(); i++) {
                                                    JSONObject resultObj = reportArr.getJSONObject(i);
                                                    CommenRptGeSe RDTO = new CommenRptGeSe();
                                                    RDTO.setTrno(resultObj.getString("TRNNO"));
                                                    RDTO.setTrndate(resultObj.getString("TRNDATE"));
                                                    RDTO.setCustmob(resultObj.getString("CMN"));
                                                    RDTO.setRrn(resultObj.getString("RRN"));
                                                    RDTO.setBanknm(resultObj.getString("BKNM"));
                                                    RDTO.setUDF1(resultObj.getString("UDF1"));
                                                    RDTO.setUDF2(resultObj.getString("UDF2"));
                                                    RDTO.setUDF3(resultObj.getString("UDF3"));
                                                    RDTO.setUDF4(resultObj.getString("UDF4"));
                                                    RDTO.setCharge(resultObj.getString("CHARGE"));
                                                    RDTO.setMode(resultObj.getString("MODE"));
                                                    RDTO.setRef(resultObj.getString("REF"));
                                                    RDTO.setAmount(resultObj.getString("AMT"));
                                                    RDTO.setDisc_p(resultObj.getString("DP"));
                                                    RDTO.setDisc_r(resultObj.getString("DR"));
                                                    RDTO.setStatus(resultObj.getString("STATUSTEXT"));
                                                    reportArray.add(RDTO);
                                                }
                                            } else if (jsonObj.get("STMSG") instanceof JSONObject) {
                                                JSONObject resultObj = jsonObj.getJSONObject("STMSG");
                                                CommenRptGeSe RDTO = new CommenRptGeSe();
                                                RDTO.setTrno(resultObj.getString("TRNNO"));
                                                RDTO.setTrndate(resultObj.getString("TRNDATE"));
                                                RDTO.setCustmob(resultObj.getString("CMN"));
                                                RDTO.setRrn(resultObj.getString("RRN"));
                                                RDTO.setBanknm(resultObj.getString("BKNM"));
                                                RDTO.setUDF1(resultObj.getString("UDF1"));
                                                RDTO.setUDF2(resultObj.getString("UDF2"));
                                                RDTO.setUDF3(resultObj.getString("UDF3"));
                                                RDTO.setUDF4(resultObj.getString("UDF4"));
                                                RDTO.setCharge(resultObj.getString("CHARGE"));
                                                RDTO.setMode(resultObj.getString("MODE"));
                                                RDTO.setRef(resultObj.getString("REF"));
                                                RDTO.setAmount(resultObj.getString("AMT"));
                                                RDTO.setDisc_p(resultObj.getString("DP"));
                                                RDTO.setDisc_r(resultObj.getString("DR"));
                                                RDTO.setStatus(resultObj.getString("STATUSTEXT"));
                                                reportArray.add(RDTO);
                                            }
                                            // The list screen opens only if at least one row was
                                            // parsed. Otherwise the user stays here with no
                                            // message.
                                            if (reportArray.size() > 0) {

                                                Intent intent = new Intent(Common_report.this, Common_reportList.class);
                                                intent.putExtra("Pagename", Pagename);
                                                intent.putExtra("sertype", SerType);
                                                startActivity(intent);
                                            }
                                        } else {
                                            toastValidationMessage(Common_report.this, jsonObj.getString("STMSG"), R.drawable.error);
                                        }

                                    } catch (Exception e) {
                                        // Any parse failure, such as a missing key or a
                                        // non-numeric STCODE, ends with the generic error toast.
                                        e.printStackTrace();
                                        toastValidationMessage(Common_report.this, getResources().getString(R.string.error_occured), R.drawable.error);
                                    }
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                closeProgressDialog();
                                // Network and HTTP failures show the ANError text as is.
                                toastValidationMessage(Common_report.this, error.toString(), R.drawable.error);
                            }
                        });
            }
        } catch (Exception ex) {
            // Only reached if building or queuing the request throws. In that case the listener
            // never runs, so the dialog is closed here.
            closeProgressDialog();
            ex.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Closes an open start drawer first. Otherwise the screen finishes and HomePage is started
        // with FLAG_ACTIVITY_CLEAR_TOP, which drops the activities stacked above an existing
        // HomePage in the task.
        if (fullLayout != null && fullLayout.isDrawerOpen(Gravity.START)) {
            fullLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent i = new Intent(Common_report.this, HomePage.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Members whose Constants.membertype is at or above Constants.rtlevel get menu_rt.
        // Everyone else gets only the sign-out menu.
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
                lastRechargeStatus(Common_report.this);
                return true;
            }


            case R.id.action_signout: {
                logout(Common_report.this);
                return true;
            }
        }
        // Ids not listed above also return true, so they are reported as handled.
        return true;
    }
}
