/*
 * Exercises the payment functions opened from the home grid against the test server held by the
 * base class. Each test logs in, taps a grid cell and waits for the request sent and for the
 * screen the app starts for a result. It then hands a result back and checks the update call the
 * app posts, the toast it shows and the refreshed balance. The helpers filter the server's
 * recorded requests and updates by REQTYPE and drain the shadow's queue of started activities. A
 * request or start is therefore only looked for after the action that causes it.
 */
package com.oblebex;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.EditText;

import com.basispaypg.BasisPayGatewayActivity;
import com.basispaypg.BasisPayPGConstants;
import com.norvalia.BeansLib.ResponseString;
import com.paysprint.onboardinglib.activities.HostActivity;
import com.service.finopayment.Hostnew;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import in.co.eko.ekopay.EkoPayActivity;

/** AEPS, Micro ATM, PaySprint Micro ATM and Add Money, each started from the home grid. */
public class PaymentsTest extends AppTest {

    /**
     * Both location permissions are granted to the application before logging in, so every payment
     * screen opened afterwards already has location access.
     */
    private HomePage home(String mobile, String pwd) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        return login(mobile, pwd);
    }

    /**
     * optString gives "" for a request without REQTYPE, so such a request never matches a
     * non-empty type and is not counted.
     */
    private int count(String reqType) {
        return (int) server.requests().stream().filter(r -> reqType.equals(r.optString("REQTYPE"))).count();
    }

    /**
     * The wait guarantees a match, and reducing to the last element returns the most recent
     * request of that type; the second PSMP lookup in the PaySprint test therefore sees the
     * balance enquiry, not the earlier withdrawal.
     */
    private JSONObject request(String reqType) {
        waitUntil(() -> count(reqType) > 0);
        return server.requests().stream().filter(r -> reqType.equals(r.optString("REQTYPE")))
                .reduce((a, b) -> b).get();
    }

    /** The nth stored update call of that type (from 1), once it has arrived. */
    private JSONObject update(String reqType, int nth) {
        // nth counts from 1, so skip(nth - 1) keeps exactly the wanted update, and the wait
        // ensures the get() below finds it.
        waitUntil(() -> server.updates().stream().filter(u -> reqType.equals(u.optString("REQTYPE"))).count() >= nth);
        return server.updates().stream().filter(u -> reqType.equals(u.optString("REQTYPE"))).skip(nth - 1)
                .findFirst().get();
    }

    /** The next activity of that class that `from` started (other starts are skipped), or null. */
    private IntentForResult next(Activity from, String cls) {
        // Each call takes the intent off the shadow's queue, so starts of other classes read on
        // the way are gone for later calls.
        for (IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            // Implicit intents, such as a store link, have no component and are skipped rather
            // than failing on null.
            if (r.intent.getComponent() != null && cls.equals(r.intent.getComponent().getClassName())) {
                return r;
            }
        }
        return null;
    }

    private IntentForResult started(Activity from, String cls) {
        // A one-element array lets the lambda hand back its match, since a lambda may only capture
        // effectively final locals.
        IntentForResult[] found = new IntentForResult[1];
        // next consumes what it reads, so the match must be kept on the same pass that ends the
        // wait.
        waitUntil(() -> (found[0] = next(from, cls)) != null);
        return found[0];
    }

    /** Runs the stand-in screen that was started and hands its result back to the starter. */
    private void runStandIn(Activity from, IntentForResult r, Class<? extends Activity> cls) {
        // The activity is only created, never resumed; whatever result code and data it set during
        // onCreate are delivered to the starter against the original intent, as if it had
        // finished.
        Activity sdk = Robolectric.buildActivity(cls, r.intent).create().get();
        shadowOf(from).receiveResult(r.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
    }

    /** Taps a radio button (performClick answers false: no click listener of its own). */
    private void choose(Activity activity, int id) {
        // The click fires the group's check listener, and settle then runs queued work so the
        // screen's reaction is visible.
        activity.findViewById(id).performClick();
        settle();
    }

    private String subtitle(HomePage home) {
        return home.getSupportActionBar().getSubtitle().toString();
    }

    /** PaySprint Micro ATM with Bluetooth on and a GPS fix, opened from the grid. */
    private PaySprintMATM paySprint() {
        // Bluetooth and the last known GPS fix are set before the screen opens, so it finds both
        // on start; the fix's 23.0225 and 72.5714 later appear in the intent extras.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.0225);
        fix.setLongitude(72.5714);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        HomePage home = home(RETAILER, RETAILER_PWD);
        tap(home, "PSMATM");
        return open(home, PaySprintMATM.class);
    }

    @Test
    public void paySprintTakesBothCoordinatesFromALocationUpdate() {
        // No last known location is set here, so the coordinates can only come from the simulated
        // update below.
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomePage home = home(RETAILER, RETAILER_PWD);
        tap(home, "PSMATM");
        // setup runs create, start and resume, so the screen has registered for updates before the
        // fix is delivered.
        ActivityController<PaySprintMATM> screen = Robolectric.buildActivity(PaySprintMATM.class,
                shadowOf(home).getNextStartedActivity()).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.076);
        fix.setLongitude(72.8777);
        fix.setAltitude(14.0);
        // The fix reaches the registered listener, which must store both coordinates in the shared
        // static fields, formatted as "19.076" and "72.8777".
        shadowOf(lm).simulateLocation(fix);
        settle();
        assertEquals("19.076", ResponseString.getLatitude());
        assertEquals("72.8777", ResponseString.getLongitude());
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // After destroy the screen must no longer be among the manager's update listeners.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(screen.get()));
    }

    @Test
    public void aepsStartsEkoWithServerKeysAndShowsBalanceAfterResult() throws Exception {
        HomePage home = home(RETAILER, RETAILER_PWD);
        // Changing the stored balance after login lets the test tell the refreshed subtitle
        // (4321.50) from the one shown at login (5000.00).
        server.account(RETAILER).put("bal", "4321.50");
        tap(home, "AEPS");
        IntentForResult eko = started(home, EkoPayActivity.class.getName());
        assertEquals(10923, eko.requestCode);
        Bundle b = eko.intent.getExtras();
        assertEquals("aeps", b.getString("product"));
        assertEquals("aeps-secret-key-test", b.getString("secret_key"));
        assertEquals("9962981729", b.getString("initiator_id"));
        assertEquals("RT1001", b.getString("user_code"));
        assertEquals("Recharge Partner", b.getString("partner_name"));
        assertEquals("https://callback.example/aeps", b.getString("callback_url"));
        // The timestamp depends on the clock, so it is only checked to be all digits.
        assertTrue(b.getString("secret_key_timestamp").matches("\\d+"));
        // Until the result comes back, the subtitle must still show the login balance.
        assertEquals("Balance: 5000.00", subtitle(home));

        runStandIn(home, eko, EkoPayActivity.class);
        // Handing back the result must cause exactly one BAL request, after which the subtitle
        // shows the new balance.
        waitUntil(() -> subtitle(home).equals("Balance: 4321.50"));
        assertEquals(1, count("BAL"));
    }

    @Test
    public void aepsOfflineShowsMessageAndSendsNothing() {
        HomePage home = home(RETAILER, RETAILER_PWD);
        // A null active network makes the app treat itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(home, "AEPS");
        assertEquals("Please check your internet connection", toast());
        // settle lets queued work run first, so a zero count means no AEP request was sent, not
        // that one was still pending.
        settle();
        assertEquals(0, count("AEP"));
        assertNull(next(home, EkoPayActivity.class.getName()));
    }

    @Test
    public void aepsUnreachableServiceClosesTheProgress() {
        HomePage home = home(RETAILER, RETAILER_PWD);
        // With the server stopped the request fails, and the test checks that the progress dialog
        // opened for it is dismissed.
        server.stop();
        tap(home, "AEPS");
        waitForToast("Error Occured, Please try again later");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void microAtmNotInstalledOffersStorePage() {
        HomePage home = home(RETAILER, RETAILER_PWD);
        // No Micro ATM package is installed in this test, so after the MGAEP request with TYPE "1"
        // the app must offer the download dialog.
        tap(home, "MATM");
        String text = "MicroATM Service not installed. Click OK to download .";
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("1", request("MGAEP").optString("TYPE"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button must start an ACTION_VIEW intent on the package's store page.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.egram.microatm", store.getDataString());
    }

    @Test
    public void microAtmInstalledStartsWithAnswerAndReportsItsResult() throws Exception {
        ComponentName matm = new ComponentName("org.egram.microatm", "org.egram.microatm.BluetoothMacSearchActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = matm.getPackageName();
        // Installing the package and registering its activity lets the app find the Micro ATM
        // component and start it directly.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(matm);
        HomePage home = home(RETAILER, RETAILER_PWD);
        server.account(RETAILER).put("bal", "4800.00");
        tap(home, "MATM");
        IntentForResult r = started(home, matm.getClassName());
        assertEquals(matm, r.intent.getComponent());
        assertEquals(111, r.requestCode);
        assertEquals("matm-salt-key-test", r.intent.getStringExtra("saltkey"));
        assertEquals("BC0042", r.intent.getStringExtra("bcid"));
        assertEquals("RT1001", r.intent.getStringExtra("userid"));
        assertEquals(RETAILER, r.intent.getStringExtra("phone1"));
        // The app generates the client reference; only its MG prefix is checked, and the same
        // value must come back in the update's REFNO and REQPARA.
        String ref = r.intent.getStringExtra("clientrefid");
        assertTrue(ref.startsWith("MG"));

        // Quotes in the message and <, > and & in the note check that both survive JSON encoding
        // in RESPARA and reach the toast unchanged.
        Intent result = new Intent().putExtra("status", true).putExtra("message", "Withdrawal \"done\"")
                .putExtra("note", "a<b>&c")
                .putExtra("transid", "TX77").putExtra("balance", "950.00");
        shadowOf(home).receiveResult(r.intent, Activity.RESULT_OK, result);
        JSONObject u = update("MATMTRN", 1);
        assertEquals("MATM_TransactionStatusUpdate", u.getString("METHOD"));
        assertEquals(ref, u.getString("REFNO"));
        assertEquals("-1", u.getString("RC"));
        JSONObject res = new JSONObject(u.getString("RESPARA"));
        assertEquals("a<b>&c", res.getString("note"));
        assertTrue(res.getBoolean("status"));
        assertEquals(ref, new JSONObject(u.getString("REQPARA")).getString("clientrefid"));
        // Fields missing from the result (RRN, card number, invoice number) are shown as NA.
        waitForToast("Withdrawal \"done\"\nTRID: TX77\nRRN: NA\nBank Balance: 950.00\nCard No: NA\nInvoice No: NA");
        waitUntil(() -> subtitle(home).equals("Balance: 4800.00"));

        tap(home, "MATM");
        IntentForResult again = started(home, matm.getClassName());
        // A cancelled result with no data is posted as the second MATMTRN update with RESPARA
        // "Empty data".
        shadowOf(home).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Empty data", update("MATMTRN", 2).getString("RESPARA"));
        waitForToast("Micro ATM transaction not completed for REFNO " + again.intent.getStringExtra("clientrefid"));
    }

    @Test
    public void paySprintCashWithdrawalAndBalanceEnquiryGoThroughHostnew() throws Exception {
        PaySprintMATM ps = paySprint();
        type(ps, R.id.edt_mob, "9123456780");
        type(ps, R.id.edt_amt, "1500");
        type(ps, R.id.edt_remarks, "rent");
        click(ps, R.id.btn_submint);
        IntentForResult cw = started(ps, Hostnew.class.getName());
        JSONObject req = request("PSMP");
        assertEquals("PSMATM_Parameters", req.getString("METHOD"));
        // Cash withdrawal goes out as MT 14 and starts Hostnew with type ATMCW; the balance
        // enquiry below uses 13 and ATMBE.
        assertEquals("14", req.getString("MT"));
        assertEquals("9123456780", req.getString("CUMOBNO"));
        assertEquals("1500", req.getString("AMT"));
        assertEquals("ATMCW", cw.intent.getStringExtra("transactionType"));
        assertEquals("1500", cw.intent.getStringExtra("amount"));
        assertEquals("PS00123", cw.intent.getStringExtra("partnerId"));
        assertEquals("RT1001", cw.intent.getStringExtra("merchantCode"));
        assertEquals("rent", cw.intent.getStringExtra("remarks"));
        // The latitude is the last known fix set in paySprint.
        assertEquals("23.0225", cw.intent.getStringExtra("latitude"));
        String ref = cw.intent.getStringExtra("referenceNumber");
        assertTrue(ref.startsWith("PSM"));

        // The update must carry RC -1 with RES holding the result data and REQ holding the extras
        // of the original request.
        runStandIn(ps, cw, Hostnew.class);
        JSONObject u = update("PSMTU", 1);
        waitForToast("Transaction update received for REFNO " + ref);
        assertEquals("PSMATM_TransactionUpdate", u.getString("METHOD"));
        assertEquals(ref, u.getString("REFNO"));
        assertEquals("14", u.getString("MT"));
        assertEquals("-1", u.getString("RC"));
        assertEquals(ref, new JSONObject(u.getString("RES")).getString("referenceNumber"));
        assertEquals("ATMCW", new JSONObject(u.getString("REQ")).getString("transactionType"));

        // Switching to balance enquiry keeps the customer mobile typed earlier, and the amount is
        // sent as "0".
        choose(ps, R.id.rb_bal);
        click(ps, R.id.btn_submint);
        IntentForResult be = started(ps, Hostnew.class.getName());
        assertEquals("13", request("PSMP").getString("MT"));
        assertEquals("ATMBE", be.intent.getStringExtra("transactionType"));
        assertEquals("0", be.intent.getStringExtra("amount"));
        shadowOf(ps).receiveResult(be.intent, Activity.RESULT_CANCELED, null);
        u = update("PSMTU", 2);
        // A cancelled enquiry gives MT 13, RC 0 and an empty RES, which joined with spaces reads
        // "13 0 ".
        assertEquals("13 0 ", u.getString("MT") + " " + u.getString("RC") + " " + u.getString("RES"));
    }

    @Test
    public void paySprintRefusesMissingAmountOrCustomerMobile() {
        PaySprintMATM ps = paySprint();
        type(ps, R.id.edt_mob, "9123456780");
        // For withdrawal the amount is checked before the customer mobile; balance enquiry still
        // requires the mobile.
        click(ps, R.id.btn_submint);
        assertEquals("Please enter amount", toast());
        type(ps, R.id.edt_mob, "");
        type(ps, R.id.edt_amt, "200");
        click(ps, R.id.btn_submint);
        assertEquals("Please enter customer mobile number", toast());
        choose(ps, R.id.rb_bal);
        click(ps, R.id.btn_submint);
        assertEquals("Please enter customer mobile number", toast());
        // settle runs queued work, so the zero count and the missing start show that nothing was
        // sent for any refusal.
        settle();
        assertEquals(0, count("PSMP"));
        assertNull(next(ps, Hostnew.class.getName()));
    }

    @Test
    public void paySprintMemberOnboardingReportsHostActivityResult() throws Exception {
        PaySprintMATM ps = paySprint();
        // The onboarding link sends a PSAMO request, then starts HostActivity with request code
        // 999 and the partner, merchant, mobile and location extras.
        click(ps, R.id.tvmemonboard);
        IntentForResult host = started(ps, HostActivity.class.getName());
        assertEquals("PSAadharpay_MemberOnboard", request("PSAMO").getString("METHOD"));
        assertEquals(999, host.requestCode);
        assertEquals("PS00123", host.intent.getStringExtra("pId"));
        assertEquals("RT1001", host.intent.getStringExtra("mCode"));
        assertEquals(RETAILER, host.intent.getStringExtra("mobile"));
        assertEquals("72.5714", host.intent.getStringExtra("lng"));

        runStandIn(ps, host, HostActivity.class);
        JSONObject u = update("PSAMOU", 1);
        assertEquals("PSAadharpay_MemberOnboardUpdate", u.getString("METHOD"));
        // The result set by HostActivity here is posted as STATUS false and RC 2 with its message,
        // and the toast repeats that message after the REFNO.
        assertEquals("false", u.getString("STATUS"));
        assertEquals("2", u.getString("RC"));
        assertEquals("Merchant onboarding is not available in this build", u.getString("MSG"));
        String ref = u.getString("REFNO");
        assertTrue(ref.startsWith("PSA"));
        waitForToast("Member onboarding not completed for REFNO " + ref
                + ": Merchant onboarding is not available in this build");
    }

    @Test
    public void addMoneyUnpaidGatewayIsReportedToServer() throws Exception {
        // Add Money is tested with the gateway member's account, not the retailer.
        HomePage home = home(PG_MEMBER, PG_PWD);
        tap(home, "ADDMONEY");
        BasisPayActivity pay = open(home, BasisPayActivity.class);
        type(pay, R.id.et_amount, "750");
        click(pay, R.id.btn_submit);
        IntentForResult gw = started(pay, BasisPayGatewayActivity.class.getName());
        assertEquals(BasisPayPGConstants.REQUEST_CODE, gw.requestCode);
        // The server records the order with the amount in two decimals, so "750" becomes "750.00";
        // its OREFNO must match the REFNO of the later update.
        JSONObject order = server.orders().get(0);
        assertEquals("750.00", order.getString("AMT"));
        String ref = order.getString("OREFNO");

        // The gateway result here is unpaid: the app posts BPPGTU with ST false, the server marks
        // the order Failed and the amount field is cleared.
        runStandIn(pay, gw, BasisPayGatewayActivity.class);
        JSONObject u = update("BPPGTU", 1);
        assertEquals("BasisPayPG_TrnUpdate", u.getString("METHOD"));
        assertEquals(ref, u.getString("REFNO"));
        assertEquals("false", u.getString("ST"));
        waitForToast("Payment not received for REFNO " + ref);
        assertEquals("Failed", server.orders().get(0).getString("STATUS"));
        assertEquals("", ((EditText) pay.findViewById(R.id.et_amount)).getText().toString());
    }

    @Test
    public void addMoneyRefusesEmptyAmountAndShowsCancelledGateway() {
        HomePage home = home(PG_MEMBER, PG_PWD);
        tap(home, "ADDMONEY");
        BasisPayActivity pay = open(home, BasisPayActivity.class);
        click(pay, R.id.btn_submit);
        // An empty amount is refused through the field's error rather than a toast, and no BPPGTRN
        // order request goes out.
        assertEquals("Please enter amount", ((EditText) pay.findViewById(R.id.et_amount)).getError().toString());
        settle();
        assertEquals(0, count("BPPGTRN"));

        type(pay, R.id.et_amount, "300");
        click(pay, R.id.btn_submit);
        IntentForResult gw = started(pay, BasisPayGatewayActivity.class.getName());
        // A cancelled gateway result only shows a toast; after settle, no BPPGTU update may have
        // been posted.
        shadowOf(pay).receiveResult(gw.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Transaction Cancelled!", toast());
        settle();
        assertTrue(server.updates().stream().noneMatch(u -> "BPPGTU".equals(u.optString("REQTYPE"))));
    }
}
