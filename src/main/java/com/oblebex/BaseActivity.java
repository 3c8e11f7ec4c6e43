/*
 * Shared base for the app's screens. setContentView puts each screen's layout inside a drawer, and
 * onPostCreate fills the drawer menu from the screen's own options menu, so drawer taps reach
 * onOptionsItemSelected. The request helpers all go through callWebService with a command code, an
 * XML-style payload, a method name and a callback that reads the outcome from ResponseString's
 * status code, "0" meaning success. Session state lives in static fields shared by every screen,
 * and logout resets them. Home updates go out on "home_bal_update" only after enabledReceiver has
 * been called.
 */
package com.oblebex;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.norvalia.AdapterLib.AdapterLastRecharge;
import com.norvalia.AsyncLib.AsynctaskNewsTicker;
import com.norvalia.BasePage;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.LastRechargeGeSe;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.Constants;
import com.norvalia.HelperLib.DatabaseHelper;
import com.norvalia.InterfaceLib.callback;
import com.oblebex.Interfaces.clearControl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of the app's screens: the drawer around each layout, the session (SMS pin, logout), the
 * home broadcasts and the requests that several screens share.
 */
public class BaseActivity extends BasePage {

    /**
     * The latest news text, kept in a static so it outlives screen changes; only a successful
     * NewsWebServiceCall sets it, and logout empties it.
     */
    public static String newsInfo = "";
    /** True until the first home load of a login (distributor and retailer paths). */
    public static boolean required = true, required1 = true;
    /**
     * Set at login from the server's DTHRT flag, where "1" means true, and reset to false by
     * logout.
     */
    public static boolean isDTHDisplayrtype = false;
    /**
     * Static, so one flag gates broadcasts for every screen: while false each home update is
     * dropped silently; enabledReceiver turns it on and logout turns it off again.
     */
    private static boolean receiverEnabled = false;
    public String mOpcode, msg;
    public DrawerLayout fullLayout;
    private NavigationView navigationView;

    /** Wraps the screen's layout in the drawer; the drawer lists the screen's own menu. */
    @Override
    public void setContentView(int layoutResID) {
        // The drawer is inflated with no parent so it can become the window's root; the screen's
        // layout is then inflated straight into its activity_content frame with attachToRoot true.
        fullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        getLayoutInflater().inflate(layoutResID, (FrameLayout) fullLayout.findViewById(R.id.activity_content), true);
        // Passing a View picks the superclass's View overload, so this int override is not entered
        // again.
        super.setContentView(fullLayout);
        navigationView = (NavigationView) fullLayout.findViewById(R.id.navigation_view);
        // The drawer is closed first, so it is shut even when the handler starts another screen.
        navigationView.setNavigationItemSelectedListener(item -> {
            fullLayout.closeDrawer(GravityCompat.START);
            return onOptionsItemSelected(item);
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // navigationView is set only by setContentView(int) above, so a screen that never called
        // it skips this. The menu is cleared before refilling so items are not doubled, and
        // onPostCreate runs after onCreate, when the screen's layout is in place.
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            menu.clear();
            onCreateOptionsMenu(menu);
        }
    }

    public void selectCall(int position) {
    }

    /**
     * Exact, case-sensitive match against the SMS password held in ResponseString; pin must not be
     * null.
     */
    public boolean checkSMSPin(Context context, String pin) {
        return pin.equals(ResponseString.getSmspwd());
    }

    /** Forgets the session and returns to the login screen. */
    public void logout(Context context) {
        // Each static the session touches goes back to its start value, so the next login loads
        // home as a first visit and home broadcasts stay off until they are enabled again.
        ResponseString.clear();
        Constants.membertype = 0;
        Constants.rtlevel = 0;
        Constants.finalArray = null;
        Constants.SPTP = "";
        required = true;
        required1 = true;
        newsInfo = "";
        isDTHDisplayrtype = false;
        receiverEnabled = false;
        permissionNessasory = 0;
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so back from login can't return to a
        // logged-in screen; NEW_TASK also lets a context that is not an activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** The member's last transactions in a dialog list. */
    public void lastRechargeStatus(final Context context) {
        callWebService(context, "LR", "", "GetLastRecharge", new callback() {
            @Override
            public void run(String result) {
                // A failed status shows the server's message and no dialog.
                if (!ResponseString.getStcode().equals("0")) {
                    toastValidationMessage(context, ResponseString.getStmsg(), R.drawable.error);
                    return;
                }
                ArrayList<LastRechargeGeSe> list = new ArrayList<LastRechargeGeSe>();
                try {
                    // Each row needs all eleven keys; one missing key throws, and then the whole
                    // list is dropped for a generic error instead of showing part of it.
                    JSONArray rows = new JSONObject(result).getJSONArray("STMSG");
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        LastRechargeGeSe lst = new LastRechargeGeSe();
                        lst.setTrnNo(row.getString("TRNNO"));
                        lst.setLTrnDate(row.getString("TRNDATE"));
                        lst.setCustomerno(row.getString("CN"));
                        lst.setAmount(row.getString("AMT"));
                        lst.setOperatorId(row.getString("OPRID"));
                        lst.setRTDiscountR(row.getString("DR"));
                        lst.setRTDiscountP(row.getString("DP"));
                        lst.setStatus(row.getString("STATUS"));
                        lst.setServiceType(row.getString("SERTYPE"));
                        lst.setImageOpr(row.getString("IMGOPR"));
                        lst.setServiceId(row.getString("SERID"));
                        list.add(lst);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toastValidationMessage(context, getString(R.string.error_occured), R.drawable.error);
                    return;
                }
                ListView listView = new ListView(context);
                listView.setAdapter(new AdapterLastRecharge(context, R.layout.last_recharge_row, list));
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setView(listView)
                        .setPositiveButton(R.string.dialog_ok_button, null)
                        .show();
            }
        });
    }

    /** Tells the home screen that the balance changed. */
    public void updateHomeUI(Context context) {
        sendHomeUpdate(context, new Intent("home_bal_update").putExtra("isBal", true));
    }

    private static void sendHomeUpdate(Context context, Intent intent) {
        if (receiverEnabled) {
            // setPackage keeps the broadcast inside this app, so only the app's own receivers get
            // it.
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
    }

    public void enabledReceiver(Context context) {
        receiverEnabled = true;
    }

    public void registerBroadCast(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // The registerReceiver form that takes RECEIVER_NOT_EXPORTED exists from API 33 and stops
        // other apps from sending to this receiver; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterBroadCast(Context context, BroadcastReceiver receiver) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // catching it lets a screen unregister twice without crashing.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /** Fetches the news into newsInfo and passes it to the home ticker. */
    public void NewsWebServiceCall(final Context context) {
        new AsynctaskNewsTicker(context, new callback() {
            @Override
            public void run(String news) {
                // Only a successful fetch replaces newsInfo, so a failure keeps the last news.
                if (ResponseString.getStcode().equals("0")) {
                    newsInfo = news;
                    sendHomeUpdate(context, new Intent("home_bal_update").putExtra("isNews", true).putExtra("news", news));
                }
            }
        }).onPreExecute("GetNewsList");
    }

    /** Offers the store page when the server knows a newer version than this one. */
    public void checkUpdates(final Context context, final int versionCode) {
        callWebService(context, "CV", "", "CheckVersion", new callback() {
            @Override
            public void run(String result) {
                // The server's message is the latest version code, trimmed before parsing: with
                // versionCode 12, "13" offers the update while "12" or "11" shows nothing.
                if (ResponseString.getStcode().equals("0") && Integer.parseInt(ResponseString.getStmsg().trim()) > versionCode) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.app_name)
                            .setMessage("A new version of the app is available. Please update.")
                            .setPositiveButton("Update", (dialog, which) -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))))
                            .setNegativeButton("Later", null)
                            .show();
                }
            }
        });
    }

    /** Stores the state list in the local database. */
    public void GetStateList(final Context context) {
        callWebService(context, "GSTL", "", "GetStateList", new callback() {
            @Override
            public void run(String result) {
                try {
                    // Old rows are deleted only after status "0", so a failed request leaves the
                    // stored list as it was.
                    if (ResponseString.getStcode().equals("0")) {
                        JSONArray rows = new JSONObject(result).getJSONArray("STMSG");
                        DatabaseHelper db = new DatabaseHelper(context);
                        db.deleteData(DatabaseHelper.sqtable_StateList);
                        for (int i = 0; i < rows.length(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("StateID", rows.getJSONObject(i).getString("STATEID"));
                            values.put("StateName", rows.getJSONObject(i).getString("STATENAME"));
                            db.insertData(DatabaseHelper.sqtable_StateList, values);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The stored operators of one service type after a "Select operator" row. Icons named
     * prefix + service id that are not on storage yet are downloaded; storage permission is asked
     * for first (request code 1).
     */
    public ArrayList<OperatorListGeSe> OperatorList(Context context, String serviceType, String prefix, String tag) {
        ArrayList<OperatorListGeSe> list = new ArrayList<OperatorListGeSe>();
        // The placeholder has only a name, so index 0 is always "Select operator" and the real
        // operators start at index 1.
        OperatorListGeSe select = new OperatorListGeSe();
        select.setServiceName(context.getString(R.string.selectoperator));
        list.add(select);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // canSave is taken before the request, and permission requests are answered
        // asynchronously. So a call that has to ask downloads no icons, and a later call does.
        boolean canSave = hasPermissions(context, permissions);
        if (!canSave) {
            // The cast requires context to be an Activity.
            ActivityCompat.requestPermissions((Activity) context, permissions, 1);
        }
        Cursor cur = new DatabaseHelper(context).getParticularRecord(DatabaseHelper.sqtable_OperatorList, "ServiceType", serviceType);
        // moveToNext from the start position visits every row; an empty result yields just the
        // placeholder.
        while (cur.moveToNext()) {
            OperatorListGeSe opr = new OperatorListGeSe();
            opr.setServiceId(cur.getString(cur.getColumnIndex("ServiceID")));
            opr.setServiceName(cur.getString(cur.getColumnIndex("ServiceName")));
            opr.setSMSCode(cur.getString(cur.getColumnIndex("SMSCode")));
            opr.setServicemode(cur.getString(cur.getColumnIndex("ServiceMode")));
            list.add(opr);
            // The path is external storage, then a folder named after the app, then prefix plus
            // service id with ".jpg"; prefix "op" and id "5" give op5.jpg.
            File icon = new File(GetExternalStorage().getAbsoluteFile() + "/" + CommonSettingGeSe.getAppName() + "/" + prefix + opr.getServiceId() + ".jpg");
            // A download is asked for only when the file is missing, storage access is granted and
            // the device is online, so existing icons are not refreshed here.
            if (canSave && !icon.exists() && isInternetConnected(context)) {
                requestForImageDownload(context, opr.getServiceId(), prefix + opr.getServiceId(), tag);
            }
        }
        cur.close();
        return list;
    }

    /**
     * Sends a recharge or bill payment from the wallet. On success the new balance is kept; either
     * way the message shows and a clearControl host clears its form.
     */
    public void RechargesWebServiceCall(final Context context, String number, double amount, String type, String method, String opcode) {
        // amount is concatenated as a double, so 100 is sent as 100.0 and 150.5 as 150.5.
        callWebService(context, "RCH", "<CM>" + number + "</CM><AMT>" + amount + "</AMT><RTYPE>" + type
                + "</RTYPE><SERSMSCODE>" + opcode + "</SERSMSCODE>", method, new callback() {
            @Override
            public void run(String result) {
                if (ResponseString.getStcode().equals("0")) {
                    try {
                        // If BAL can't be read the old balance stays, yet the success message and
                        // home update still follow.
                        ResponseString.setBal(new JSONObject(result).getString("BAL"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    toastValidationMessage(context, ResponseString.getStmsg(), R.drawable.success);
                    updateHomeUI(context);
                } else {
                    toastValidationMessage(context, ResponseString.getStmsg(), R.drawable.error);
                }
                // Called after success and failure alike; the host checks the status itself, as
                // OSerDynamicDetail does.
                if (context instanceof clearControl) {
                    ((clearControl) context).onClearControl();
                }
            }
        });
    }

    /** Lets the member pay from the wallet or add money through the payment gateway. */
    public void paymentOption(final Context context, final String number, final double amount, final String type,
                              final String method, final String opcode) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setItems(new String[]{"Wallet", "Payment Gateway"}, (dialog, which) -> {
                    // Index 0 is "Wallet" and index 1 is "Payment Gateway", matching the order of
                    // the item array.
                    if (which == 0) {
                        RechargesWebServiceCall(context, number, amount, type, method, opcode);
                    } else {
                        context.startActivity(new Intent(context, BasisPayActivity.class));
                    }
                })
                .setOnCancelListener(dialog -> {
                    // Dismissing the dialog without a choice still lets the host react through
                    // onClearControl.
                    if (context instanceof clearControl) {
                        ((clearControl) context).onClearControl();
                    }
                })
                .show();
    }

    /** Fetches the balance and passes it to the home screen. */
    public void setBalance() {
        // Uses this activity as the context, unlike the other helpers, which take one as a
        // parameter.
        callWebService(this, "BAL", "", "GetBalance", new callback() {
            @Override
            public void run(String result) {
                try {
                    if (ResponseString.getStcode().equals("0")) {
                        ResponseString.setBal(new JSONObject(result).getString("BAL"));
                        updateHomeUI(BaseActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
