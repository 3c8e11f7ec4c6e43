/*
 * Runs the home screen: the action bar shows the firm name and balance, a grid shows the functions
 * held in Constants.finalArray, and a scrolling footer line shows news. On first creation it loads
 * news and then either the operator list or the member list, chosen by comparing
 * Constants.membertype with Constants.rtlevel. Once location and storage permissions are held, it
 * posts an UpdateLog SOAP request with the current position. onClearControl starts the AEPS flow
 * through EkoPayActivity. onStartService starts a micro-ATM flow in an external app, and its
 * result is sent back through updateMATMTrnsaction using the clientrefno and reqpara saved when
 * that app was launched. A broadcast receiver, registered in onCreate and onResume and removed in
 * onPause, refreshes the news text and the balance.
 */
package com.oblebex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.norvalia.AsyncLib.AsynctaskMemberList;
import com.norvalia.AsyncLib.AsynctaskNewsTicker;
import com.norvalia.AsyncLib.AsynctaskOperatorList;
import com.norvalia.BasePage;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.MemebrListGeSe;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.Constants;
import com.norvalia.HelperLib.DatabaseHelper;
import com.norvalia.HelperLib.SessionManage;
import com.norvalia.InterfaceLib.DialogClickListener;
import com.norvalia.InterfaceLib.MemberListCallback;
import com.norvalia.InterfaceLib.callback;
import com.norvalia.InterfaceLib.operatorListCallback;
import com.norvalia.LoginLib;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.crashlytics.android.Crashlytics;
import com.dmgdesignuk.locationutils.easylocationutility.EasyLocationUtility;
import com.dmgdesignuk.locationutils.easylocationutility.LocationRequestCallback;
import com.oblebex.CrashingReport.ExceptionHandler;
import com.oblebex.Interfaces.clearControl;
import com.oblebex.Interfaces.startservice;
import com.oblebex.adapter.GridviewAdapter;
import com.somesh.permissionmadeeasy.enums.Permission;
import com.somesh.permissionmadeeasy.helper.PermissionHelper;
import com.somesh.permissionmadeeasy.intefaces.PermissionListener;

import in.co.eko.ekopay.EkoPayActivity;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class HomePage extends BaseActivity implements
        DialogClickListener, PermissionListener, clearControl, startservice {

    DatabaseHelper db;
    /**
     * Last balance text copied from ResponseString. It is static, so every instance shares it, and
     * setHomeBal rewrites it before each display.
     */
    static String bal;
    GridView gridView;
    GridviewAdapter mAdapter;
    /**
     * Static so that setHomeBal, which can be reached from the broadcast receiver with any
     * Context, can find the bar. setHomeBal checks it for null before use.
     */
    static ActionBar actionBar;
    RelativeLayout rootlayout;
    /**
     * Footer ticker. setSelected(true) together with single-line mode lets a marquee ellipsize
     * setting in the layout scroll the text, and the receiver swaps its text when a news broadcast
     * arrives.
     */
    static TextView textViewMarqToLeft;
    /**
     * Build version of this app, filled in onCreate from BuildConfig and passed to checkUpdates.
     */
    static int versionCode;
    private EasyLocationUtility locationUtility;
    /**
     * Permission set chosen in onCreate by SDK level. requestPermission, onResume,
     * onPermissionsGranted and onClearControl all test against this same array.
     */
    private String[] requiredPermissions;
    private String imei = "";
    private PermissionHelper permissionHelper;
    /**
     * Request code given to PermissionHelper. onRequestPermissionsResult forwards every result to
     * that helper, which matches results by this code.
     */
    private int PERMISSIONS_REQUEST = 5000;
    private String longitude = "";
    private String latitude = "";
    /**
     * Latitude, longitude and accuracy start empty. The location callback in requestPermission
     * fills them, and UpdateData treats an empty latitude or longitude as "no fix yet" when
     * location mode is on.
     */
    private String accurcy = "";

    /**
     * Request code for EkoPayActivity. onActivityResult uses it to tell the AEPS result apart from
     * the micro-ATM result (MG_Intent_Code).
     */
    int AEPS_REQUEST_CODE = 10923;
    int MG_Intent_Code = 111;
    /**
     * clientrefno and reqpara are written by getMATMParameter just before the external app starts.
     * updateMATMTrnsaction later sends them as REFNO and REQPARA, so they must be set before that
     * app returns.
     */
    String clientrefno = "";
    String reqpara = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage);
        // Installs the crash handler only when a different handler is in place, so recreating the
        // activity does not wrap it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(HomePage.this));
        }
        actionBar = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.statusBarColor));

        //Set BackgroundDrawable
        actionBar.setBackgroundDrawable(colorDrawable);
        // Firm name and balance come from the ResponseString holder, which must already hold the
        // logged-in member's data when this screen opens.
        String firm = ResponseString.getFirm();
        bal = ResponseString.getBal();
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + firm + "</font>"));
        // Sets the balance subtitle right away. Later changes arrive through the broadcast
        // registered a few lines below.
        setHomeBal(HomePage.this);
        enabledReceiver(HomePage.this);
        db = new DatabaseHelper(HomePage.this);
        // Listens for "home_bal_update" broadcasts. onResume registers the same receiver again and
        // onPause removes it, so the receiver is active while the screen is in front.
        registerBroadCast(HomePage.this, update_broadcast, "home_bal_update");
        versionCode = BuildConfig.VERSION_CODE;

        gridView = (GridView) findViewById(R.id.gridView1);
        rootlayout = (RelativeLayout) findViewById(R.id.rootLayout);
        locationUtility = new EasyLocationUtility(HomePage.this);
        textViewMarqToLeft = (TextView) findViewById(R.id.home_foter);
        textViewMarqToLeft.setSelected(true);
        textViewMarqToLeft.setSingleLine(true);
        textViewMarqToLeft.setText(newsInfo);

        locationUtility = new EasyLocationUtility(HomePage.this);
        // From API 33 (TIRAMISU) only the two location permissions are required. Below that,
        // external storage read and write are also required, so the array holds four entries
        // instead of two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            requiredPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        // The permission prompt only runs when something is missing. When everything is already
        // granted, onResume is what reaches the granted branch of requestPermission.
        if (!BasePage.hasPermissions(this, requiredPermissions)) {
            requestPermission(requiredPermissions);
        }
        try {
            // Both codes are parsed only when both strings are non-empty. For example, a member
            // type of "4" with an empty RT level leaves Constants untouched, and so does a
            // non-numeric value, which also shows the number-format toast.
            if (!ResponseString.getMemberType().equalsIgnoreCase("")) {
                if (!ResponseString.getRTLevel().equalsIgnoreCase("")) {
                    Constants.membertype = Integer.parseInt(ResponseString.getMemberType());
                    Constants.rtlevel = Integer.parseInt(ResponseString.getRTLevel());
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(HomePage.this, getResources().getString(R.string.numberformaterror), Toast.LENGTH_LONG).show();
        }

        try {
            // Picks the start-up branch. For example, membertype 3 with rtlevel 2 takes the
            // operator-list path, while membertype 1 with rtlevel 2 takes the member-list path.
            // onCreateOptionsMenu uses the same test to choose the menu.
            if (Constants.membertype >= Constants.rtlevel) {

                // required1 is cleared at the end of this block, so the news, operator-list and
                // update checks run only the first time through and are skipped when the activity
                // is created again.
                if (required1) {
                    NewsWebServiceCall(HomePage.this);
                    // Deletes the stored operator list, reads the table back, and starts a fresh
                    // GetServiceList download when the cursor is null or has no rows. The callback
                    // ignores the list it receives.
                    db.deleteData(DatabaseHelper.sqtable_OperatorList);
                    Cursor cur = db.getRecordList(DatabaseHelper.sqtable_OperatorList);
                    if (cur == null || cur.getCount() <= 0) {
                        new AsynctaskOperatorList(HomePage.this, new operatorListCallback() {
                            @Override
                            public void run(ArrayList<OperatorListGeSe> arrayList) {
                            }
                        }, "SERVICEID", "SERVICENAME", "SMSCODE",
                                "SERVICETYPE", "SERVICEMODE", "OPERATORID", true)
                                .onPreExecute("GetServiceList");
                    }
                    // The cursor is closed whether or not a download was started. A null cursor is
                    // skipped.
                    if (cur != null)
                        cur.close();
                    checkUpdates(HomePage.this, versionCode);

                    required1 = false;

                }
                // When the grid data is still null, the two LoginLib calls run before the adapter
                // below is built from Constants.finalArray.
                if (Constants.finalArray == null) {
                    LoginLib.setHashMap();
                    LoginLib.setFunctions();
                }


            } else {

                // Member-list path, guarded by its own one-time required flag. A failure while
                // starting the member-list task is logged to Crashlytics and does not stop the
                // update check that follows.
                if (required) {
                    NewsWebServiceCall(HomePage.this);
                    try {
                        new AsynctaskMemberList(HomePage.this, new MemberListCallback() {
                            @Override
                            public void run(ArrayList<MemebrListGeSe> arrayList) {
                            }
                        }, "FIRMNAME", "MEMBERNAME", "MOBILENO", "COMMISSION", "BALANCE", "MEMBERID", "MEMBERCODE", "DMRBAL").onPreExecute("GetMemberList");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    checkUpdates(HomePage.this, versionCode);
                    required = false;
                }

                if (Constants.finalArray == null) {
                    LoginLib.setHashMap();
                    LoginLib.setFunctions();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // The grid is bound after the branch above, so the adapter receives whatever
        // Constants.finalArray holds at this point.
        mAdapter = new GridviewAdapter(this, R.layout.gridview_row, Constants.finalArray, rootlayout);
        mAdapter.notifyDataSetChanged();
        gridView.setAdapter(mAdapter);

        try {
            // State-list loading errors are only printed, so a failure here leaves the rest of the
            // screen usable.
            GetStateList(HomePage.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tapping the ticker loads the full news list and opens NewsTickerActivity. With no
        // connection, the tap does nothing.
        textViewMarqToLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (BasePage.isInternetConnected(HomePage.this)) {
                        AsynctaskNewsTicker newstickerobj = new AsynctaskNewsTicker(HomePage.this, new callback() {
                            @Override
                            public void run(String newsdatastring) {
                                // The progress dialog opened before onPreExecute is closed first,
                                // whatever the status code turns out to be.
                                BasePage.closeProgressDialog();
                                // set action after JSon Response
                                if (ResponseString.getStcode().equals("0")) {
                                    // The fetched text is stored in newsInfo, which onCreate puts
                                    // into the ticker, and then this activity is finished in
                                    // favour of the news screen.
                                    newsInfo = newsdatastring;
                                    Intent intent = new Intent(HomePage.this, NewsTickerActivity.class);
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    startActivity(intent);
                                    finish();

                                } else {
                                    try {
                                        // A non-zero status shows the server's STMSG as an error
                                        // toast. Exceptions thrown while showing it are only
                                        // printed.
                                        BasePage.toastValidationMessage(HomePage.this, ResponseString.getStmsg(), R.drawable.error);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                        );
                        // The dialog is shown before the request starts. The callback above is
                        // what closes it again.
                        BasePage.showProgressDialog(HomePage.this);
                        newstickerobj.onPreExecute("GetNewsList");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer. Only when no drawer is open does it ask to
        // exit, and confirming calls logout rather than simply finishing.
        if (fullLayout != null && fullLayout.isDrawerOpen(Gravity.START))
            fullLayout.closeDrawer(Gravity.START);
        else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("Do you want to exit?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                            logout(HomePage.this);
                        }
                    }).create().show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Same membertype/rtlevel test as in onCreate: members at or above the level get menu_rt,
        // everyone else gets only the sign-out menu.
        if (Constants.membertype >= Constants.rtlevel) {
            inflater.inflate(R.menu.menu_rt, menu);
        } else {
            inflater.inflate(R.menu.menu_signout, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled item is consumed by returning true. Unknown ids are also reported as
            // handled.
            case R.id.action_recharge_status:
                lastRechargeStatus(HomePage.this);
                break;
            case R.id.action_signout:
                logout(HomePage.this);
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Registers the balance/news receiver every time the screen comes to the front, matching
        // the unregister call in onPause.
        registerBroadCast(HomePage.this, update_broadcast, "home_bal_update");
        // Records in the session whether every permission in requiredPermissions is held. While
        // permissionNessasory is still 0, it re-runs requestPermission, which takes the granted
        // branch and sends UpdateLog again. This repeats on every resume until a reply with STCODE
        // 0 sets it to 1.
        if (requiredPermissions != null) {
            if (BasePage.hasPermissions(this, requiredPermissions)) {
                new SessionManage(this).setString(SessionManage.PREFS_AllPermissions, "1");
                if (BasePage.permissionNessasory == 0) {
                    requestPermission(requiredPermissions);
                }
            } else {
                new SessionManage(this).setString(SessionManage.PREFS_AllPermissions, "0");
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Removing the receiver here stops balance and news broadcasts from reaching the screen
        // while it is hidden. Any open progress dialog is also closed.
        unregisterBroadCast(HomePage.this, update_broadcast);
        closeProgressDialog();
        super.onPause();
    }

    @Override
    public void onFinishEditDialog() {
        // Called when an edit dialog finishes. The outcome is read from the shared ResponseString
        // status: "0" refreshes the home UI and shows STMSG in an alert, and any other code shows
        // STMSG as an error toast.
        if (ResponseString.getStcode().equals("0")) {
            AlertDialog.Builder ab = new AlertDialog.Builder(HomePage.this);
            ab.setTitle(R.string.app_name);
            ab.setMessage(ResponseString.getStmsg());
            ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            updateHomeUI(HomePage.this);
            ab.show();
        } else {
            BasePage.toastValidationMessage(HomePage.this, ResponseString.getStmsg(), R.drawable.error);
        }
    }

    /**
     * Handles two independent flags on one intent. isNews with a "news" string replaces the ticker
     * text, and isBal re-reads the balance, so a single broadcast can update both.
     */
    private BroadcastReceiver update_broadcast = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean booleanNews = intent.getBooleanExtra("isNews", false);

            if (booleanNews) {
                String news = intent.getStringExtra("news");

                textViewMarqToLeft.setText(news);
            }

            boolean booleanBal = intent.getBooleanExtra("isBal", false);
            if (booleanBal) {
                setHomeBal(context);
            }
        }
    };

    /**
     * Reads the balance again from ResponseString, stores it in the static bal, and shows it as
     * "<bal label>: value" in white. When the static action bar is not set yet, it does nothing,
     * and any exception is only printed.
     */
    public void setHomeBal(Context context) {
        try {
            if (actionBar != null) {
                bal = ResponseString.getBal();
                actionBar.setSubtitle(Html.fromHtml("<font color='#FFFFFF'>" + context.getResources().getString(R.string.bal) + ": " + bal + "</font>"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has two paths. While any permission in the list is missing, it asks for location and
     * storage. Once everything is granted, it takes one
     * location fix (location mode only) and calls UpdateData five seconds later.
     * onPermissionsGranted and the UpdateData retry button both come back here.
     */
    private void requestPermission(String[] requiredPermissions) {
        // Both builder branches ask for location and storage under the same request code. The
        // result comes back through onPermissionsGranted or onPermissionsDenied.
        if (!BasePage.hasPermissions(HomePage.this, requiredPermissions)) {
            if (ResponseString.getLocation() == 1) {
                permissionHelper = PermissionHelper.Builder()
                        .with(HomePage.this)
                        .requestCode(PERMISSIONS_REQUEST)
                        .setPermissionResultCallback(HomePage.this)
                        .askFor(Permission.LOCATION, Permission.STORAGE)
                        .rationalMessage("Permissions are required for app to work properly")
                        .build();
            } else {
                permissionHelper = PermissionHelper.Builder()
                        .with(HomePage.this)
                        .requestCode(PERMISSIONS_REQUEST)
                        .setPermissionResultCallback(HomePage.this)
                        .askFor(Permission.LOCATION, Permission.STORAGE)
                        .rationalMessage("Permissions are required for app to work properly")
                        .build();
            }
            permissionHelper.requestPermissions();
        } else {
            // Location mode (getLocation() == 1) asks for one fix. The callback stores it in the
            // fields and in ResponseString, then stops updates, so only the first result is kept.
            if (ResponseString.getLocation() == 1) {
                if (locationUtility.permissionIsGranted()) {
                    locationUtility.setLocationRequestParams(10000, 5000, 100);
                    // Checks the device location settings with the argument 1 before updates are
                    // requested. setLocationRequestParams just above passes its three numbers
                    // through to the library as they stand.
                    locationUtility.checkDeviceSettings(1);
                    locationUtility.getCurrentLocationUpdates(new LocationRequestCallback() {
                        @Override
                        public void onLocationResult(Location location) {
                            longitude = String.valueOf(location.getLongitude());
                            latitude = String.valueOf(location.getLatitude());
                            accurcy = String.valueOf(location.getAccuracy());
                            locationUtility.stopLocationUpdates();
                            ResponseString.setLatitude(latitude);
                            ResponseString.setLongitude(longitude);
                            ResponseString.setAccurcy(accurcy);
                        }

                        @Override
                        public void onFailedRequest(String s) {

                        }
                    });
                }
            }

            // 1000 * 5 = 5000 ms. UpdateData waits this long so that a location fix has time to
            // arrive. If none has arrived, UpdateData shows "Location Detail Not Found".
            int timeOut = 1000 * 5;

            // Posts to a Handler created on the calling thread, so UpdateData runs on that thread
            // after the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UpdateData();
                }
            }, timeOut);

        }
    }

    /**
     * Sends the UpdateLog SOAP request with mobile number, SMS password, login id, position and
     * imei. An STCODE of 0 sets BasePage.permissionNessasory to 1, which stops onResume from
     * calling requestPermission again.
     */
    private void UpdateData() {
        try {
            if (ResponseString.getLocation() == 1) {
                // In location mode an empty latitude or longitude stops the request. Pressing OK
                // calls requestPermission again, which waits another five seconds for a fix, so
                // this can repeat until a position arrives.
                if (latitude.isEmpty() || longitude.isEmpty()) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(HomePage.this);
                    ab.setTitle(R.string.app_name);
                    ab.setMessage("Location Detail Not Found");
                    ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestPermission(requiredPermissions);
                        }
                    });
                    closeProgressDialog();
                    ab.show();
                    return;
                }
            }
            // Mobile number and SMS password are trimmed before being placed in the XML. The other
            // values are inserted as they are, and soapRequestdata wraps the body for the
            // UpdateLog operation.
            String soapRequest =
                    soapRequestdata("<MRREQ><REQTYPE>UL</REQTYPE><MOBILENO>" + ResponseString.getMobno().trim()
                            + "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd().trim()
                            + "</SMSPWD><LID>" + ResponseString.getLoginlogId() + "</LID><LAT>" + latitude + "</LAT><LONG>" + longitude
                            + "</LONG><IMEI>" + imei
                            + "</IMEI></MRREQ>", "UpdateLog");
            // The endpoint is OtherService.asmx under the base URL from CommonSettingGeSe.
            AndroidNetworking.post(CommonSettingGeSe.getURL()
                    + "OtherService.asmx")
                    .setContentType("application/soap+xml")
                    .addByteBody(soapRequest.getBytes())
                    .setTag("UpdateLog")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.isEmpty()) {
                                try {
                                    // The JSON is cut out of the SOAP reply from the first "{" to
                                    // the last "}" inclusive. For example,
                                    // <r>{"MRRESP":{"STCODE":0}}</r> yields
                                    // {"MRRESP":{"STCODE":0}}. A reply without braces makes
                                    // substring throw, and the catch closes the dialog.
                                    JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                                    Log.d("PayUMoneySDK Sample", "" + jo);
                                    JSONObject mrresp = jo.getJSONObject("MRRESP");
                                    int stcode = mrresp.getInt("STCODE");

                                    if (stcode == 0) {
                                        closeProgressDialog();
                                        // Marks the log update as done, so later resumes no longer
                                        // re-send it.
                                        BasePage.permissionNessasory = 1;
                                    } else {
                                        // Any other STCODE shows the server message, and pressing
                                        // OK logs the user out.
                                        AlertDialog.Builder ab = new AlertDialog.Builder(HomePage.this);
                                        ab.setTitle(R.string.app_name);
                                        ab.setMessage(mrresp.getString("STMSG"));
                                        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                logout(HomePage.this);
                                            }
                                        });
                                        closeProgressDialog();
                                        ab.show();
                                    }
                                    closeProgressDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    closeProgressDialog();
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // A non-zero error code comes with a response body, so code, body and
                            // detail are all logged. When the code is 0, only the detail is
                            // logged.
                            if (anError.getErrorCode() != 0) {
                                Log.d("PayUMoneySDK Sample", "onError errorCode : " + anError.getErrorCode());
                                Log.d("PayUMoneySDK Sample", "onError errorBody : " + anError.getErrorBody());
                                Log.d("PayUMoneySDK Sample", "onError errorDetail : " + anError.getErrorDetail());
                            } else {
                                Log.d("PayUMoneySDK Sample", "onError errorDetail : " + anError.getErrorDetail());
                            }
                            closeProgressDialog();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void selectCall(int position) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, ArrayList<String> permissionsGranted) {
        // Re-enters requestPermission only when the granted count equals the full length of
        // requiredPermissions. A partial grant does nothing here.
        if (requiredPermissions.length == permissionsGranted.size()) {
            requestPermission(requiredPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded to the helper, which in turn calls
        // onPermissionsGranted or onPermissionsDenied on this activity.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsDenied(int requestCode, ArrayList<String> permissionsDenied) {
        // Any denial shows a dialog that cannot be cancelled and can only lead to the app's system
        // settings page.
        displayNeverAskAgainDialog();
    }

    @Override
    public void onClearControl() {
        // AEPS entry point. It checks the connection and the SDK level first, and either check
        // stops here with a toast.
        if (!BasePage.isInternetConnected(HomePage.this)) {
            toastValidationMessage(HomePage.this, getResources().getString(R.string.checkinternet), R.drawable.error);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toastValidationMessage(HomePage.this, "Minimum Android Version 7 (Nougat) is required for use AEPS", R.drawable.error);
            return;
        }

        // The AEPS request needs every permission in requiredPermissions. If any is missing, the
        // prompt is shown instead and the user must start again.
        if (!hasPermissions(HomePage.this, requiredPermissions)) {
            requestPermission(requiredPermissions);
        } else {
            // The progress dialog is closed in every response path: right after STCODE is read on
            // success, in the error callback, and in the catch only when the exception is thrown
            // before that point.
            showProgressDialog(HomePage.this);

            // The AEPSParameter body carries only the mobile number and SMS password, unlike the
            // UpdateLog body, and these values are not trimmed.
            String soapRequest = soapRequestdata("<MRREQ><REQTYPE>AEP</REQTYPE><MOBILENO>" + ResponseString.getMobno() + "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd()
                    + "</SMSPWD></MRREQ>", "AEPSParameter");

            AndroidNetworking.post(CommonSettingGeSe.getURL() + "OtherService.asmx")
                    .setContentType("application/soap+xml")
                    .addByteBody(soapRequest.getBytes())
                    .setTag("AEPSParameter")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.isEmpty()) {
                                try {
                                    JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                                    JSONObject mrresp = jo.getJSONObject("MRRESP");
                                    int stcode = mrresp.getInt("STCODE");
                                    closeProgressDialog();
                                    if (stcode == 0) {
                                        // On success STMSG is a JSON object, not text. Its short
                                        // keys (SKT, SK, DK, IID, ACBU, UC, ILU, SN, LNG) are
                                        // copied one-to-one into the named bundle entries that
                                        // EkoPayActivity receives. A missing key throws and ends
                                        // in the generic error toast.
                                        JSONObject job = mrresp.getJSONObject("STMSG");

                                        Intent ekoIntent = new Intent(HomePage.this, EkoPayActivity.class);
                                        Bundle bundle = new Bundle();
                                        // Environment and product are fixed values. Only the keys
                                        // copied below come from the server.
                                        bundle.putString("environment", "production"); //for production mode
                                        bundle.putString("product", "aeps");

                                        bundle.putString("secret_key_timestamp", job.getString("SKT"));
                                        bundle.putString("secret_key", job.getString("SK"));
                                        bundle.putString("developer_key", job.getString("DK"));
                                        bundle.putString("initiator_id", job.getString("IID"));
                                        bundle.putString("callback_url", job.getString("ACBU"));
                                        bundle.putString("user_code", job.getString("UC"));
                                        bundle.putString("initiator_logo_url", job.getString("ILU"));
                                        bundle.putString("partner_name", job.getString("SN"));
                                        bundle.putString("language", job.getString("LNG"));

                                        ekoIntent.putExtras(bundle);
                                        // The result comes back to onActivityResult under
                                        // AEPS_REQUEST_CODE.
                                        startActivityForResult(ekoIntent, AEPS_REQUEST_CODE);
                                    } else {
                                        BasePage.toastValidationMessage(HomePage.this, mrresp.getString("STMSG"), R.drawable.error);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    toastValidationMessage(HomePage.this, "Error Occured, Please try again later", R.drawable.error);
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {

                            if (anError.getErrorCode() != 0) {
                                Log.d("AepsService", "onError errorCode : " + anError.getErrorCode());
                                Log.d("AepsService", "onError errorBody : " + anError.getErrorBody());
                                Log.d("AepsService", "onError errorDetail : " + anError.getErrorDetail());
                            } else {

                                Log.d("AepsService", "onError errorDetail : " + anError.getErrorDetail());
                            }
                            closeProgressDialog();
                            toastValidationMessage(HomePage.this, "Error Occured, Please try again later", R.drawable.error);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AEPS result. A cancel with no data or an empty "result" extra shows a toast. After any
        // AEPS result, OK or not, setBalance runs.
        if (requestCode == AEPS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra("result");
            } else if (resultCode == RESULT_CANCELED) {

                if (data == null) {
                    Toast.makeText(HomePage.this, "data is blank", Toast.LENGTH_LONG).show();
                } else {
                    String responseStr = data.getStringExtra("result");
                    if (responseStr == null || responseStr.equalsIgnoreCase("")) {
                        Toast.makeText(HomePage.this, "response is blank", Toast.LENGTH_LONG).show();
                    }
                }
            }
            setBalance();
        } else if (requestCode == MG_Intent_Code) {
            // Micro-ATM result. Every extra the external app returned is copied into one JSON
            // object and sent to the server together with the activity result code. If copying one
            // key fails, that key is skipped and the loop goes on.
            try {
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        JSONObject json = new JSONObject();
                        Set<String> keys = bundle.keySet();
                        for (String key : keys) {
                            try {
                                json.put(key, bundle.get(key));
                            } catch (Exception e) {
                                toastValidationMessage(HomePage.this, "Data Passing Error", R.drawable.error);
                                e.printStackTrace();
                            }
                        }
                        updateMATMTrnsaction(json.toString(), resultCode);
                    }
                } else {
                    // With no returned intent, the literal "Empty data" is sent as the response
                    // instead of JSON, so the server still receives the result code.
                    updateMATMTrnsaction("Empty data", resultCode);
                }

            } catch (Exception e) {
                toastValidationMessage(HomePage.this, e.getMessage().toString(), R.drawable.error);
            }

        } else {
            // Any other request code ends here. Returning from the settings screen opened by
            // displayNeverAskAgainDialog with code 100 also reaches this branch.
            toastValidationMessage(HomePage.this, "invalid requestCode ", R.drawable.error);
        }
    }

    /**
     * Shown after a denial. Cancelling is disabled, so the only way out is "Permit Manually",
     * which opens this package's details page in system settings.
     */
    private void displayNeverAskAgainDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomePage.this);
        dialogBuilder.setMessage("All Permissions are required for app to work properly. Please permit the permission through "
                + "Settings screen.\n\nSelect Permissions -> Enable permission");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Permit Manually", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 100);
            }
        });
        dialogBuilder.show();
    }

    @Override
    public void onStartService() {
        // The service callback leads straight into fetching micro-ATM parameters.
        getMATMParameter();
    }

    /**
     * Runs the micro-ATM launch. It checks the SDK level and the connection, posts an MGAEP
     * request with TYPE 1 to a fixed endpoint, and on STCODE 0 either starts the external app with
     * the returned keys or offers its store page.
     */
    private void getMATMParameter() {
        try {


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                toastValidationMessage(this, "Minimum Android Version 7  is required for use this service", R.drawable.error);
                return;
            }

            if (!isInternetConnected(HomePage.this)) {
                toastValidationMessage(HomePage.this, Objects.requireNonNull(getResources().getString(R.string.checkinternet)), R.drawable.error);
                return;
            }

            showProgressDialog(this);
            String soapRequest =
                    soapRequestdata("<MRREQ><REQTYPE>MGAEP</REQTYPE><MOBILENO>" + ResponseString.getMobno().trim()
                            + "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd().trim()
                            + "</SMSPWD><TYPE>1</TYPE></MRREQ>", "MGAEPSParameter");

            AndroidNetworking.post("https://www.paymentportal.example/mRechargeWSA/OtherService.asmx")
                    .setContentType("application/soap+xml")
                    .addByteBody(soapRequest.getBytes())
                    .setTag("MGAEPSParameter")
                    .setPriority(Priority.HIGH)
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.isEmpty()) {
                                try {
                                    closeProgressDialog();

                                    // Uses the same brace slicing as UpdateData to pull the JSON
                                    // out of the SOAP reply. The progress dialog is already closed
                                    // before parsing starts.
                                    JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                                    JSONObject mrresp = jo.getJSONObject("MRRESP");
                                    int stcode = mrresp.getInt("STCODE");

                                    if (stcode == 0) {
                                        JSONObject js = mrresp.getJSONObject("STMSG");

                                        closeProgressDialog();

                                        // The package is checked before launching, because
                                        // starting an explicit component that is not installed
                                        // would fail. isPackageInstalled returns false in that
                                        // case.
                                        boolean isMicroInstalled = isPackageInstalled("org.egram.microatm", getPackageManager());
                                        if (isMicroInstalled) {
                                            Intent i = new Intent();
                                            // Explicit component in the external package. The
                                            // extras below map server keys (SAK, SK, BCID,
                                            // BCEMAIL, PH, CREFID) and the member code to the
                                            // names that app reads. The vendor id and udf1 to udf4
                                            // are sent empty.
                                            i.setComponent(new ComponentName("org.egram.microatm", "org.egram.microatm.BluetoothMacSearchActivity"));
                                            i.putExtra("saltkey", js.getString("SAK"));
                                            i.putExtra("secretkey", js.getString("SK"));
                                            i.putExtra("bcid", js.getString("BCID"));
                                            i.putExtra("userid", ResponseString.getMemberCode());
                                            i.putExtra("bcemailid", js.getString("BCEMAIL"));
                                            i.putExtra("phone1", js.getString("PH"));
                                            i.putExtra("clientrefid", js.getString("CREFID"));
                                            i.putExtra("vendorid", "");
                                            i.putExtra("udf1", "");
                                            i.putExtra("udf2", "");
                                            i.putExtra("udf3", "");
                                            i.putExtra("udf4", "");

                                            // The reference id is kept for updateMATMTrnsaction,
                                            // which reports it as REFNO once the app returns.
                                            clientrefno = js.getString("CREFID");


                                            // The extras just added are read back and turned into
                                            // JSON, so reqpara records exactly the parameters
                                            // sent. updateMATMTrnsaction sends them back as
                                            // REQPARA.
                                            Bundle bundle = i.getExtras();

                                            JSONObject json = new JSONObject();
                                            Set<String> keys = bundle.keySet();
                                            for (String key : keys) {
                                                try {
                                                    json.put(key, bundle.get(key));
                                                } catch (Exception e) {
                                                    toastValidationMessage(HomePage.this, "Data Passing Error", R.drawable.error);
                                                    e.printStackTrace();
                                                }
                                            }

                                            reqpara = json.toString();

                                            // The result arrives in onActivityResult under
                                            // MG_Intent_Code.
                                            startActivityForResult(i, MG_Intent_Code);
                                        } else {
                                            // When the package is missing, an alert offers its
                                            // store listing. Cancel just dismisses the alert, and
                                            // a failure to open the listing is only printed.
                                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(HomePage.this);
                                            alertDialogBuilder.setTitle("Get Service");
                                            alertDialogBuilder.setMessage("MicroATM Service not installed. Click OK to download .");
                                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.egram.microatm"));
                                                        startActivity(intent);
                                                    } catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            alertDialogBuilder.show();

                                        }

                                    } else {
                                        // A non-zero STCODE shows STMSG as an error toast.
                                        BasePage.toastValidationMessage(HomePage.this, mrresp.getString("STMSG"), R.drawable.error);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    closeProgressDialog();
                                    BasePage.toastValidationMessage(HomePage.this, getResources().getString(R.string.common_error), R.drawable.error);
                                }
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            closeProgressDialog();
                            BasePage.toastValidationMessage(HomePage.this, getResources().getString(R.string.common_error), R.drawable.error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes for the package with flags 0. The lookup throws NameNotFoundException when the
     * package is absent, which becomes false.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Escapes the five XML special characters so JSON text can sit inside an XML element. "&" must
     * be replaced first: otherwise the "&" in a freshly made "&lt;" would be escaped again into
     * "&amp;lt;". For example, a<b&c becomes a&lt;b&amp;c. A null value becomes an empty string.
     */
    private static String escapeXmlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Reports a micro-ATM result to the server. The response JSON and the saved request JSON are
     * escaped before being placed into RESPARA and REQPARA, the result code goes into RC, and the
     * saved clientrefno goes into REFNO.
     */
    private void updateMATMTrnsaction(String strjson, int resultCode) {
        showProgressDialog(this);
        // Placeholder text used only when strjson is null, so RESPARA always carries some text.
        String newstrjson = "response Create null";
        if (strjson != null)
            newstrjson = strjson;

        // RC carries the raw activity result code. For example, RESULT_OK is -1 and
        // RESULT_CANCELED is 0, so a cancelled session sends <RC>0</RC>.
        String soapRequest =
                soapRequestdata("<MRREQ><REQTYPE>MATMTRN</REQTYPE><MOBILENO>" + ResponseString.getMobno()
                        + "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd()
                        + "</SMSPWD><RESPARA>" + escapeXmlText(newstrjson)
                        + "</RESPARA><REQPARA>" + escapeXmlText(reqpara)
                        + "</REQPARA><RC>" + String.valueOf(resultCode)
                        + "</RC><REFNO>" + clientrefno
                        + "</REFNO></MRREQ>", "MATM_TransactionStatusUpdate");

        AndroidNetworking.post("https://www.paymentportal.example/mRechargeWSA/OtherService.asmx")
                .setContentType("application/soap+xml")
                .addByteBody(soapRequest.getBytes())
                .setTag("MATM_TransactionStatusUpdate")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.isEmpty()) {
                            try {
                                JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                                JSONObject mrresp = jo.getJSONObject("MRRESP");
                                int stcode = mrresp.getInt("STCODE");

                                // On success STMSG can be either an object or plain text, so its
                                // type is checked before reading fields.
                                if (stcode == 0) {
                                    closeProgressDialog();
                                    Object ob = mrresp.get("STMSG");
                                    if (ob instanceof JSONObject) {
                                        JSONObject js = mrresp.getJSONObject("STMSG");
                                        // The object form becomes a multi-line success message:
                                        // MSG, then TRID, RRN, bank balance (MAB), card number
                                        // (MCN) and invoice number (MIN). A missing key throws and
                                        // ends in the common error toast.
                                        String msg = js.getString("MSG") + "\n" +
                                                "TRID: " + js.getString("TRID") +
                                                "\nRRN: " + js.getString("RRN") +
                                                "\nBank Balance: " + js.getString("MAB") +
                                                "\nCard No: " + js.getString("MCN") +
                                                "\nInvoice No: " + js.getString("MIN");
                                        BasePage.toastValidationMessage(HomePage.this, msg, R.drawable.success);
                                    } else {
                                        BasePage.toastValidationMessage(HomePage.this, mrresp.getString("STMSG"), R.drawable.success);
                                    }
                                    // The BALANCE field is optional. When present, it updates the
                                    // stored balance and refreshes the home UI.
                                    if (mrresp.has("BALANCE")) {
                                        ResponseString.setBal(mrresp.getString("BALANCE"));
                                        updateHomeUI(HomePage.this);
                                    }
                                } else {
                                    // Non-zero status: STMSG is shown as an error toast and the
                                    // progress dialog is closed on the following line.
                                    BasePage.toastValidationMessage(HomePage.this, mrresp.getString("STMSG"), R.drawable.error);
                                }
                                closeProgressDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                                closeProgressDialog();
                                BasePage.toastValidationMessage(HomePage.this, getResources().getString(R.string.common_error), R.drawable.error);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        closeProgressDialog();
                        BasePage.toastValidationMessage(HomePage.this, getResources().getString(R.string.common_error), R.drawable.error);
                    }
                });
    }
}
