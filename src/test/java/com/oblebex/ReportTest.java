/*
 * Drives the home grid's report, complaint and settings screens and checks both what they show and
 * what reached the server held in `server`. Each test logs in, opens one screen through
 * openFromGrid, fills and clicks views, and waits for the asynchronous answer before asserting.
 * The server's recorded requests, complaints and accounts are checked next to the screens. The
 * report tests share the static Common_report.reportArray, which submit clears before each click.
 * Dates are compared as d/M/yyyy strings built from the device clock, the same form the report
 * fields and the FDT/TDT request fields use.
 */
package com.oblebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.BeansLib.ResponseString;
import com.norvalia.HelperLib.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Transaction report, complaint and change of mobile number, from the home grid. */
public class ReportTest extends AppTest {

    /** Taps the home grid cell of the given function and returns the screen it opened. */
    private <T extends Activity> T openFromGrid(HomePage home, String function, Class<T> cls) {
        tap(home, function);
        return open(home, cls);
    }

    /**
     * Builds d/M/yyyy with no zero padding, the form expected in the date fields and in FDT/TDT.
     * Calendar.MONTH is zero-based, hence the +1. Calendar.add rolls across month and year ends,
     * so six days back from the 3rd of a month lands in the previous month.
     */
    private static String date(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    /** Opens the date picker of the field, sets the date daysAgo back and confirms it. */
    private void pickDate(Common_report report, int fieldId, int daysAgo) {
        click(report, fieldId);
        // Assumes the field's click showed a DatePickerDialog and that it is the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // updateDate takes the zero-based month straight from Calendar, so unlike date() there is
        // no +1 here.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Only the positive button writes the picked date back into the field.
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private JSONObject lastRequest() {
        List<JSONObject> all = server.requests();
        // The newest request is last in the list. This throws if the server has recorded no
        // request yet.
        return all.get(all.size() - 1);
    }

    /** Submits and waits for the answer's rows (the list the report hands to Common_reportList). */
    private void submit(Common_report report) {
        // Clearing the static first makes the wait below end only on this submit's answer. A list
        // left over from an earlier submit, even an empty one, would otherwise end it at once.
        Common_report.reportArray = null;
        click(report, R.id.btn_submitreport);
        waitUntil(() -> Common_report.reportArray != null);
    }

    private Common_reportList submitAndOpenList(Common_report report) {
        submit(report);
        return open(report, Common_reportList.class);
    }

    /** True when the report started no list (other screens' requests, e.g. permissions, are skipped). */
    private static boolean listOpened(Activity report) {
        // Consumes started intents one at a time, so a later call sees only activities started
        // after this one. It returns true at the first intent aimed at Common_reportList and skips
        // intents with no component or another class.
        for (android.content.Intent i; (i = shadowOf(report).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Common_reportList.class.getName())) return true;
        }
        return false;
    }

    private static String text(Activity a, int id) {
        // Assumes the view with this id is a TextView; any other view type fails the cast.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- one test per job ----

    @Test
    public void reportListsTransactionsInPickedRange() throws Exception {
        Common_report report = openFromGrid(login(RETAILER, RETAILER_PWD), "REPORT", Common_report.class);
        pickDate(report, R.id.setTrnFromdate, 6);
        // trim because the field text is compared without surrounding whitespace, as is FDT below.
        assertEquals(date(6), text(report, R.id.setTrnFromdate).trim());
        Common_reportList list = submitAndOpenList(report);
        JSONObject req = lastRequest();
        assertEquals("CTR", req.getString("REQTYPE"));
        assertEquals(date(6), req.getString("FDT").trim());
        // Only the from date was changed, so TDT keeps the default of today.
        assertEquals(date(0), req.getString("TDT"));
        // With both spinners left untouched, status and service type go as "0".
        assertEquals("0", req.getString("STATUS"));
        assertEquals("0", req.getString("SERTYP"));
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView makes it create its row views. Without this,
        // getChildAt would find no children.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Six days back must take in exactly two of the retailer's transactions. The newest comes
        // first, and the second of them is the failed one.
        assertEquals(2, rv.getAdapter().getItemCount());
        TextView first = rv.getChildAt(0).findViewById(R.id.rpt_custmob);
        assertEquals("9812345678", first.getText().toString());
        String detail = ((TextView) rv.getChildAt(0).findViewById(R.id.rpt_detail)).getText().toString();
        assertEquals("Ref : OP1001\nDisc : Rs 4.98 (2.50%)", detail);
        assertEquals("Failed", ((TextView) rv.getChildAt(1).findViewById(R.id.rpt_status)).getText().toString());
    }

    @Test
    public void complaintIsFiledAndFormResets() {
        ComplaintRegister form = openFromGrid(login(RETAILER, RETAILER_PWD), "COMPLAINT", ComplaintRegister.class);
        Spinner type = form.findViewById(R.id.compspinner);
        // The spinner position itself goes as the complaint TYPE, so selecting position 2 must
        // arrive as "2".
        type.setSelection(2);
        type(form, R.id.compdtls, "Wrong number recharged");
        type(form, R.id.ePin, RETAILER_PWD);
        click(form, R.id.button1);
        // The answer arrives asynchronously, so the test waits until a shown AlertDialog exists
        // before reading its message.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The complaint number is 1 because this is the first complaint the server has stored.
        assertEquals("Complaint registered. Complaint No: 1",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, server.complaints().size());
        assertEquals("2", server.complaints().get(0).optString("TYPE"));
        assertEquals("Wrong number recharged", server.complaints().get(0).optString("DETAIL"));
        // Confirming the success dialog is what resets the spinner to position 0 and empties the
        // text fields.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, type.getSelectedItemPosition());
        assertEquals("", text(form, R.id.compdtls));
        assertEquals("", text(form, R.id.ePin));
    }

    @Test
    public void mobileNumberIsChangedFromSettings() throws Exception {
        // Seeds a chat row under the old number, so the test can check that the app moves local
        // rows to the new number.
        DatabaseHelper db = new DatabaseHelper(app);
        ContentValues row = new ContentValues();
        row.put("MobileNo", RETAILER);
        row.put("Message", "hello");
        db.insertData(DatabaseHelper.sqtable_OldChat, row);
        String newNo = "9123456789";

        settingList settings = openFromGrid(login(RETAILER, RETAILER_PWD), "SETTINGS", settingList.class);
        ListView list = settings.findViewById(R.id.setting_listview);
        assertEquals("Change Mobile No", list.getAdapter().getItem(0));
        // Item 0 opens ChangeMobNo, as the label check above confirms.
        shadowOf(list).performItemClick(0);
        ChangeMobNo change = open(settings, ChangeMobNo.class);
        type(change, R.id.oldmobno, RETAILER);
        type(change, R.id.newmobno, newNo);
        type(change, R.id.smspin, RETAILER_PWD);
        click(change, R.id.btn_changemobno);
        // Waits for that exact message, because an earlier AlertDialog with other text may still
        // be the latest.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Mobile number changed successfully"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ResponseString holds the number the app sends with later requests.
        assertEquals(newNo, ResponseString.getMobno());
        // The server moved the account to the new number's key, leaving nothing under the old one.
        assertNull(server.account(RETAILER));
        assertEquals("Sharma Mobile Store", server.account(newNo).getString("firm"));
        Cursor moved = db.getParticularRecord(DatabaseHelper.sqtable_OldChat, "MobileNo", newNo);
        Cursor left = db.getParticularRecord(DatabaseHelper.sqtable_OldChat, "MobileNo", RETAILER);
        assertEquals(1, moved.getCount());
        assertEquals(0, left.getCount());
        // The cursors are closed only after both counts have been read.
        moved.close();
        left.close();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", text(change, R.id.oldmobno));

        // the next request (Recharge status) goes with the new number and is accepted
        shadowOf(change).clickMenuItem(R.id.action_recharge_status);
        // Recharge status is sent with the new number and password. A "0" status code shows the
        // server accepted that login.
        waitUntil(() -> "LR".equals(lastRequest().optString("REQTYPE")) && "0".equals(ResponseString.getStcode()));
        assertEquals(newNo, lastRequest().getString("MOBILENO"));
    }

    // ---- branches ----

    @Test
    public void reportOpensWithTodayAndFiltersByRangeStatusAndErrors() throws Exception {
        Common_report report = openFromGrid(login(RETAILER, RETAILER_PWD), "REPORT", Common_report.class);
        // Both fields open on today, so the first submit asks for today only.
        assertEquals(date(0), text(report, R.id.setTrnFromdate));
        assertEquals(date(0), text(report, R.id.setTrnTodate));

        // today: no rows, nothing opens
        submit(report);
        // Today has no rows, so the list is empty but not null, and no list screen is started.
        assertTrue(Common_report.reportArray.isEmpty());
        assertFalse(listOpened(report));

        // one row (answered as an object): from 3 days ago
        pickDate(report, R.id.setTrnFromdate, 3);
        // Three days back gives a single row, which the server answers as one object rather than
        // an array. The list must still show one item.
        Common_reportList one = submitAndOpenList(report);
        RecyclerView rv = one.findViewById(R.id.recyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(1, Common_report.reportArray.size());
        assertEquals("199.00", Common_report.reportArray.get(0).getAmount());

        // status FAILED (id 3) over 6 days: only the failed one
        pickDate(report, R.id.setTrnFromdate, 6);
        ((Spinner) report.findViewById(R.id.trn_status)).setSelection(3);
        submitAndOpenList(report);
        assertEquals("3", lastRequest().getString("STATUS"));
        assertEquals(1, Common_report.reportArray.size());
        assertEquals("Failed", Common_report.reportArray.get(0).getStatus());
        assertEquals("1234567890", Common_report.reportArray.get(0).getCustmob());

        // from date after to date: the server's message
        pickDate(report, R.id.setTrnTodate, 7);
        assertEquals(date(7), text(report, R.id.setTrnTodate).trim());
        // Clicked directly rather than through submit, whose wait ends only when reportArray is
        // set again.
        click(report, R.id.btn_submitreport);
        waitForToast("From date is after to date");
        assertFalse(listOpened(report));
    }

    @Test
    public void complaintRefusesSelectEmptyDetailsAndWrongPin() {
        ComplaintRegister form = openFromGrid(login(RETAILER, RETAILER_PWD), "COMPLAINT", ComplaintRegister.class);
        // Counts requests before any click, so the final check proves each refusal happened
        // without a request being sent.
        int before = server.requests().size();
        // With no complaint type selected, the type check fails before the details are looked at.
        click(form, R.id.button1);
        assertEquals("Please select complaint type", toast());
        ((Spinner) form.findViewById(R.id.compspinner)).setSelection(1);
        click(form, R.id.button1);
        assertEquals("Please enter complaint details", toast());
        type(form, R.id.compdtls, "Not received");
        type(form, R.id.ePin, "9999");
        click(form, R.id.button1);
        assertEquals("Please enter correct SMS pin", toast());
        // Lets pending work finish before requests are counted, so a late request would still be
        // seen.
        settle();
        assertEquals(before, server.requests().size());
        assertTrue(server.complaints().isEmpty());
    }

    @Test
    public void changeMobileRefusesBadInput() {
        settingList settings = openFromGrid(login(RETAILER, RETAILER_PWD), "SETTINGS", settingList.class);
        shadowOf((ListView) settings.findViewById(R.id.setting_listview)).performItemClick(0);
        ChangeMobNo change = open(settings, ChangeMobNo.class);
        int before = server.requests().size();
        // Each row holds the old number, new number, PIN and expected toast. The cases cover:
        // empty old, empty new, same numbers, nine-digit new, nine-digit old, another member's
        // number as old, and a wrong PIN.
        String[][] cases = {
                {"", "9123456789", RETAILER_PWD, "Please enter mobile number"},
                {RETAILER, "", RETAILER_PWD, "Please enter mobile number"},
                {RETAILER, RETAILER, RETAILER_PWD, "New Mobile No must not same as Old Mobile No"},
                {RETAILER, "912345678", RETAILER_PWD, "Please enter 10 digit mobile number"},
                {"987654321", "9123456789", RETAILER_PWD, "Please enter 10 digit mobile number"},
                {PG_MEMBER, "9123456789", RETAILER_PWD, "Old mobile number is not correct"},
                {RETAILER, "9123456789", "9999", "Please enter correct SMS pin"},
        };
        // Every case reuses the same screen, setting all three fields again before each click.
        for (String[] c : cases) {
            type(change, R.id.oldmobno, c[0]);
            type(change, R.id.newmobno, c[1]);
            type(change, R.id.smspin, c[2]);
            click(change, R.id.btn_changemobno);
            assertEquals(c[3], toast());
        }
        settle();
        // No case may reach the server. The app's number and the server account must stay as they
        // were.
        assertEquals(before, server.requests().size());
        assertFalse(ResponseString.getMobno().equals("9123456789"));
        assertTrue(server.account(RETAILER) != null);
    }
}
