/*
 * Drives the home screen under Robolectric against the RechargeServer that AppTest starts. Each
 * test logs in with one of the fixed accounts, then checks what the home screen loads, shows,
 * sends and does on taps, menus and back. Tests change the server's account records or version to
 * steer its answers. They also run the main looper (idle, idleFor, waitUntil, settle) so that
 * delayed posts and worker-thread answers reach the screen. The private helpers read the showing
 * dialog, count recorded requests by REQTYPE, count stored table rows, and search view trees.
 */
package com.oblebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;
import com.norvalia.BasePage;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.CustomComplaintDialog;
import com.norvalia.HelperLib.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeTest extends AppTest {
    private static final String NEWS = "Welcome to the recharge service. DTH and bill payments are available 24x7.";

    /**
     * Returns the latest dialog only if it is an AlertDialog that is still showing; a dismissed or
     * other dialog counts as none, so waits cannot match a closed dialog.
     */
    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * Gives null for a null dialog or a missing message view, so waitForDialog can poll before any
     * dialog exists.
     */
    private static String message(AlertDialog d) {
        TextView text = d == null ? null : d.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    private void waitForDialog(String text) {
        waitUntil(() -> text.equals(message(dialog())));
    }

    /**
     * Counts rows through a new DatabaseHelper on the app context; try-with-resources closes the
     * cursor.
     */
    private int rows(String table) {
        try (Cursor c = new DatabaseHelper(app).getRecordList(table)) {
            return c.getCount();
        }
    }

    /**
     * Counts every request the server recorded with this REQTYPE; a request without that field
     * never matches.
     */
    private long sent(String reqType) {
        return server.requests().stream().filter(r -> reqType.equals(r.optString("REQTYPE"))).count();
    }

    private static String subtitle(HomePage home) {
        // Throws if no subtitle is set, so callers use it only once the balance has loaded.
        return home.getSupportActionBar().getSubtitle().toString();
    }

    private static String ticker(HomePage home) {
        return ((TextView) home.findViewById(R.id.home_foter)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ListView listInDialog() {
        AlertDialog d = dialog();
        // Returns the first ListView in the showing dialog's window, or null while no AlertDialog
        // shows.
        return d == null ? null : find(d.getWindow().getDecorView(), ListView.class);
    }

    /** Item ids of the action bar's options menu. */
    private static List<Integer> optionsMenu(Activity activity) {
        // The first Toolbar in the window holds the action bar's items, and its Menu lists all of
        // them.
        return ids(find(activity.getWindow().getDecorView(), Toolbar.class).getMenu());
    }

    private static List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        // Ids are kept in menu order, so equality checks compare order as well as membership.
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    /**
     * Depth-first search: the view itself if it matches, otherwise the first match among its
     * children in child order; the loop stops once found is set.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        T found = cls.isInstance(view) ? cls.cast(view) : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), cls);
        }
        return found;
    }

    /** Lets the drawer slide: Robolectric draws no frames, so the drawer's scroll is stepped here. */
    private static void frames(BaseActivity screen) {
        // Twenty idleFor steps of 50 ms move the looper clock one second in total, with a
        // computeScroll after each.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.fullLayout.computeScroll();
        }
        // A final idle runs whatever the last scroll step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertLoggedOut(Activity from) {
        // Reads the latest started intent, which must be LoginActivity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // Logout clears the session's stored mobile number.
        assertEquals("", ResponseString.getMobno());
        shadowOf(app).clearNextStartedActivities(); // the list is shared; a next login waits on it
    }

    // 1. Home load

    @Test
    public void retailerHomeLoadsFirmGridNewsOperatorsStatesAndMenu() {
        HomePage home = login(RETAILER, RETAILER_PWD);
        // The ticker, the operator table and the state table fill from separate answers, so the
        // test waits on all three together.
        waitUntil(() -> NEWS.equals(ticker(home)) && rows(DatabaseHelper.sqtable_OperatorList) == 9
                && rows(DatabaseHelper.sqtable_StateList) == 5);
        assertEquals("Sharma Mobile Store", home.getSupportActionBar().getTitle().toString());
        assertEquals("Balance: 5000.00", subtitle(home));
        assertEquals(10, ((GridView) home.findViewById(R.id.gridView1)).getAdapter().getCount());
        // the DTH list reads the stored operators of its type
        List<OperatorListGeSe> dth = home.OperatorList(home, home.getString(R.string.dthserviceid), "d", "t");
        // The list starts with a prompt row ahead of the stored operators, so three DTH operators
        // give four entries.
        assertEquals(Arrays.asList("Select operator", "Tata Play", "Dish TV", "Airtel Digital TV"),
                Arrays.asList(dth.stream().map(OperatorListGeSe::getServiceName).toArray()));
        // A retailer's menu holds recharge status, then sign out.
        assertEquals(Arrays.asList(R.id.action_recharge_status, R.id.action_signout), optionsMenu(home));
        // A retailer's home never asks for GML; the distributor test expects exactly one.
        assertEquals(0, sent("GML"));
        // Version 36 is what the app reports, so the server's default offers no update.
        assertNull("no update offered for version 36", dialog());
    }

    @Test
    public void distributorHomeLoadsMemberListAndSignOutMenu() {
        HomePage home = login(DISTRIBUTOR, DISTRIBUTOR_PWD);
        waitUntil(() -> sent("GML") == 1 && NEWS.equals(ticker(home)));
        // GSL, which a retailer's home sends, is not sent for a distributor.
        assertEquals(0, sent("GSL"));
        assertEquals(Arrays.asList(R.id.action_signout), optionsMenu(home));
    }

    @Test
    public void newerVersionOffersTheStorePage() {
        // Set before login, so the version check made during the home load already sees a version
        // higher than the app's 36.
        server.setLatestVersion(37);
        HomePage home = login(RETAILER, RETAILER_PWD);
        waitForDialog("A new version of the app is available. Please update.");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The store intent has no target class, so it is read directly rather than through open.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.oblebex", store.getDataString());
    }

    // 2. Balance and news updates

    @Test
    public void balanceAndNewsUpdatesReachTheHomeScreen() throws Exception {
        HomePage home = login(RETAILER, RETAILER_PWD);
        // Only the server record changes, so the new subtitle proves setBalance makes a fresh
        // request.
        server.account(RETAILER).put("bal", "4321.50");
        home.setBalance();
        waitUntil(() -> "Balance: 4321.50".equals(subtitle(home)));
        // isNews true sends the news extra to the ticker; setPackage keeps the broadcast inside
        // the app.
        app.sendBroadcast(new Intent("home_bal_update").setPackage(app.getPackageName())
                .putExtra("isNews", true).putExtra("news", "Cashback on DTH today"));
        // Broadcast delivery is posted to the main looper, so it must run before the ticker is
        // read.
        settle();
        assertEquals("Cashback on DTH today", ticker(home));
    }

    // 3. Ticker tap

    @Test
    public void tickerTapOpensTheNewsScreen() {
        HomePage home = login(RETAILER, RETAILER_PWD);
        click(home, R.id.home_foter);
        // The ticker tap makes a request first; home finishes only after the answer arrives.
        waitUntil(home::isFinishing);
        NewsTickerActivity news = open(home, NewsTickerActivity.class);
        assertEquals(NEWS, ((TextView) news.findViewById(R.id.news_text)).getText().toString());
    }

    @Test
    public void tickerTapShowsTheRefusal() throws Exception {
        HomePage home = login(RETAILER, RETAILER_PWD);
        // Changing the stored password after login makes the ticker's request be refused, so the
        // screen stays and the refusal appears as a toast.
        server.account(RETAILER).put("pwd", "0000");
        click(home, R.id.home_foter);
        waitForToast("Invalid mobile number or password");
        assertFalse(home.isFinishing());
    }

    // 4. Permissions, location and log update

    private HomePage loginWithLocation(String mobile, String password) {
        // Permissions, location mode and GPS are set before login, so the home load can ask for a
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return login(mobile, password);
    }

    @Test
    public void locationFixGoesWithTheLogUpdate() throws Exception {
        HomePage home = loginWithLocation(PG_MEMBER, PG_PWD);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6139);
        fix.setLongitude(77.209);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Time and elapsed realtime come from the current clocks, so the fix carries a current
        // timestamp.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
        assertEquals("28.6139", ResponseString.getLatitude());
        assertEquals("77.209", ResponseString.getLongitude());
        // The flag stays 0 until the delayed log update is answered.
        assertEquals(0, BasePage.permissionNessasory);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the 5 s delay
        // The flag becomes 1 once the UL request succeeds.
        waitUntil(() -> BasePage.permissionNessasory == 1);
        JSONObject ul = server.updates().get(0);
        assertEquals("UL", ul.getString("REQTYPE"));
        assertEquals("28.6139", ul.getString("LAT"));
        assertEquals("77.209", ul.getString("LONG"));
        // UL carries the fix and the session's login log id.
        assertEquals(ResponseString.getLoginlogId(), ul.getString("LID"));
    }

    @Test
    public void noLocationFixShowsLocationNotFound() {
        HomePage home = loginWithLocation(PG_MEMBER, PG_PWD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the 5 s delay
        waitForDialog("Location Detail Not Found");
        // Without a fix no UL is sent at all.
        assertTrue(server.updates().isEmpty());
        assertEquals(0, BasePage.permissionNessasory);
        assertFalse(home.isFinishing());
    }

    @Test
    public void refusedLogUpdateShowsItsMessageAndOkLogsOut() throws Exception {
        HomePage home = loginWithLocation(RETAILER, RETAILER_PWD);
        server.account(RETAILER).put("loc", "1"); // the service now asks this member for a location
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the 5 s delay
        // After the delay the UL is refused and the server's message is shown.
        waitForDialog("Location is required");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, BasePage.permissionNessasory);
        // Pressing OK on the refusal logs the member out and leaves the flag at 0.
        assertLoggedOut(home);
    }

    @Test
    public void deniedPermissionsOfferTheSettingsScreen() {
        HomePage home = login(RETAILER, RETAILER_PWD); // location mode off, location asked all the same
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are reported denied under request code 5000; -1 is
        // PERMISSION_DENIED.
        home.onRequestPermissionsResult(5000, storage, new int[]{-1, -1});
        waitUntil(() -> message(dialog()) != null && message(dialog()).startsWith("All Permissions are required"));
        // Cleared so the settings intent is the one read next.
        shadowOf(app).clearNextStartedActivities();
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    // 5. Menus

    @Test
    public void rechargeStatusListsLastTransactionsAndFilesAComplaint() throws Exception {
        HomePage home = login(RETAILER, RETAILER_PWD);
        // clickMenuItem returns true only if the menu handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_recharge_status));
        waitUntil(() -> listInDialog() != null);
        ListView list = listInDialog();
        // The server returns two recent transactions: a success first, then a failure.
        assertEquals(2, list.getAdapter().getCount());
        View success = list.getAdapter().getView(0, null, list);
        View failed = list.getAdapter().getView(1, null, list);
        assertEquals("Success", text(success, R.id.trnstatus));
        // Success is shown in dark green and has the complaint icon; failure is red and has no
        // icon.
        assertEquals(Color.rgb(0, 100, 0), ((TextView) success.findViewById(R.id.trnstatus)).getCurrentTextColor());
        assertEquals(View.VISIBLE, success.findViewById(R.id.cmplnt_image).getVisibility());
        assertEquals("Failed", text(failed, R.id.trnstatus));
        assertEquals(Color.RED, ((TextView) failed.findViewById(R.id.trnstatus)).getCurrentTextColor());
        assertEquals(View.GONE, failed.findViewById(R.id.cmplnt_image).getVisibility());
        String trnNo = text(success, R.id.trnNo);

        click(success.findViewById(R.id.cmplnt_image));
        // The complaint form is a dialog fragment tagged "dialog" in the platform fragment
        // manager.
        View form = ((CustomComplaintDialog) home.getFragmentManager().findFragmentByTag("dialog")).getView();
        click(form.findViewById(R.id.btn_complaint_submit));
        assertEquals("Please enter remarks", ((TextView) form.findViewById(R.id.et_remarks)).getError().toString());
        // Empty remarks are caught on the device: an error on the field and no TC request.
        assertEquals(0, sent("TC"));
        ((TextView) form.findViewById(R.id.et_remarks)).setText("Recharge not credited");
        ResponseString.setBal("4800.00"); // a balance kept meanwhile by another screen
        click(form.findViewById(R.id.btn_complaint_submit));
        waitForDialog("Complaint registered for TRNNO " + trnNo + ". Complaint No: 1");
        JSONObject stored = server.complaints().get(0);
        assertEquals(trnNo, stored.getString("TRNNO"));
        assertEquals("9812345678", stored.getString("CN"));
        assertEquals("Recharge not credited", stored.getString("REMARKS"));
        // After the answer the subtitle shows the session balance, not the balance from the
        // earlier load.
        assertEquals("Balance: 4800.00", subtitle(home));
    }

    @Test
    public void complaintFromAnotherScreenShowsTheAnswerAsAMessage() {
        HomePage home = login(RETAILER, RETAILER_PWD);
        tap(home, "COMPLAINT");
        ComplaintRegister screen = open(home, ComplaintRegister.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_recharge_status));
        waitUntil(() -> listInDialog() != null);
        ListView list = listInDialog();
        View success = list.getAdapter().getView(0, null, list);
        click(success.findViewById(R.id.cmplnt_image));
        View form = ((CustomComplaintDialog) screen.getFragmentManager().findFragmentByTag("dialog")).getView();
        ((TextView) form.findViewById(R.id.et_remarks)).setText("Wrong operator");
        click(form.findViewById(R.id.btn_complaint_submit));
        // From ComplaintRegister the same answer appears as a toast instead of a dialog.
        waitForToast("Complaint registered for TRNNO " + text(success, R.id.trnNo) + ". Complaint No: 1");
    }

    @Test
    public void signOutReturnsToLoginAndTheNextLoginLoadsAfresh() {
        HomePage home = login(RETAILER, RETAILER_PWD);
        // Both first-load requests are awaited before sign out, so the counts below start from
        // one.
        waitUntil(() -> sent("GSL") == 1 && NEWS.equals(ticker(home)));
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_signout));
        assertLoggedOut(home);
        // Logout also clears the shared news text.
        assertEquals("", BaseActivity.newsInfo);

        HomePage again = login(RETAILER, RETAILER_PWD);
        // Counts of 2 show the second login requests GSL and GNL again instead of reusing the
        // first session's data.
        waitUntil(() -> sent("GSL") == 2 && sent("GNL") == 2 && NEWS.equals(ticker(again)));
        assertEquals("Balance: 5000.00", subtitle(again));
        assertEquals(Arrays.asList(R.id.action_recharge_status, R.id.action_signout), optionsMenu(again));
    }

    @Test
    public void drawerHasTheMenuAndBackClosesItFirst() {
        HomePage home = login(RETAILER, RETAILER_PWD);
        NavigationView nav = home.findViewById(R.id.navigation_view);
        // The drawer holds the same items as the options menu, in the same order.
        assertEquals(Arrays.asList(R.id.action_recharge_status, R.id.action_signout), ids(nav.getMenu()));
        home.fullLayout.openDrawer(GravityCompat.START);
        frames(home);
        assertTrue(home.fullLayout.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back only closes it, so no exit dialog appears.
        home.onBackPressed();
        frames(home);
        assertFalse(home.fullLayout.isDrawerOpen(GravityCompat.START));
        assertNull(dialog());
        home.fullLayout.openDrawer(GravityCompat.START);
        frames(home);
        // Sign out from the drawer logs out the same way as the options menu.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.action_signout, 0));
        assertLoggedOut(home);
    }

    // 6. Back

    @Test
    public void backAsksBeforeExitAndYesLogsOut() {
        HomePage home = login(RETAILER, RETAILER_PWD);
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back with the drawer closed asks for confirmation; the negative button keeps home open.
        assertEquals("Do you want to exit?", message(dialog()));
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button logs out instead of only closing the screen.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertLoggedOut(home);
    }
}
