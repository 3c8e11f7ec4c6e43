/*
 * Covers the recharge and bill-payment functions opened from the home grid. DTH recharge is
 * checked with its validation, confirm dialog, payment-option dialog and customer-info lookup. The
 * utility pager is checked with its search, icons and checkable bill amounts, and the
 * money-transfer module with its shared SPTP value. Every test goes through fromGrid, which logs
 * in and waits until three operators of service type 2 are stored locally before tapping a cell,
 * so the operator spinner has its entries. Results are checked on both sides: the server's
 * accounts, requests and transactions, and the screens' fields, dialogs, toasts and the home
 * balance subtitle.
 */
package com.oblebex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvalia.AdapterLib.BillavenueCheckAdapter;
import com.norvalia.BasePage;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.Constants;
import com.norvalia.HelperLib.DatabaseHelper;
import com.norvalia.OSerDynamicDetail;
import com.norvalia.UBFragment;
import com.novitytech.dmrcmnmoneytransfer.DMRCMNHorizontalPagerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

public class RechargeTest extends AppTest {
    /**
     * fromGrid sets this to the latest login's home page, and the balance checks read its
     * subtitle.
     */
    private HomePage home;

    /** Logs in, waits for the stored operator list and taps a cell of the home grid. */
    private <T extends Activity> T fromGrid(String mobile, String pwd, String function, Class<T> cls) {
        home = login(mobile, pwd);
        // The three stored rows of service type 2 are the DTH operators that the spinner later
        // lists after its prompt.
        waitUntil(() -> stored("2") == 3);
        tap(home, function);
        return open(home, cls);
    }

    private int stored(String serviceType) {
        // try-with-resources closes the cursor once its count has been read.
        try (Cursor c = new DatabaseHelper(app).getParticularRecord(DatabaseHelper.sqtable_OperatorList, "ServiceType", serviceType)) {
            return c.getCount();
        }
    }

    private void fill(DTH dth, int operator, String customer, String amount, String pin) {
        ((Spinner) dth.findViewById(R.id.oprList)).setSelection(operator);
        // Changing the selection posts the spinner's callback; idling the main looper delivers it
        // before the fields are typed.
        shadowOf(getMainLooper()).idle();
        type(dth, R.id.pCustomermobile, customer);
        type(dth, R.id.pAmount, amount);
        type(dth, R.id.pPin, pin);
    }

    /** Taps Recharge and returns the confirm dialog. */
    private AlertDialog confirmDialog(DTH dth) {
        // The latest alert dialog is taken as the confirm dialog, and the assertion fails at once
        // if validation refused the tap instead.
        click(dth, R.id.button4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private JSONObject lastTransaction() {
        List<JSONObject> t = server.transactions();
        // The server appends transactions, so the last element is the most recent one.
        return t.get(t.size() - 1);
    }

    private boolean sent(String reqType) {
        return server.requests().stream().anyMatch(r -> reqType.equals(r.optString("REQTYPE")));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void dthRechargeDeductsStoresAndClearsTheForm() throws Exception {
        DTH dth = fromGrid(RETAILER, RETAILER_PWD, "DTH", DTH.class);
        Spinner spinner = dth.findViewById(R.id.oprList);
        String[] names = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((OperatorListGeSe) spinner.getAdapter().getItem(i)).getServiceName();
        }
        // Position 0 is the "Select operator" prompt, so fill's operator index 1 to 3 picks the
        // three stored operators.
        assertEquals("Select operator,Tata Play,Dish TV,Airtel Digital TV", String.join(",", names));
        assertEquals(View.VISIBLE, dth.findViewById(R.id.rtypeRadio).getVisibility());

        fill(dth, 1, "1234567890", "300", RETAILER_PWD);
        AlertDialog dialog = confirmDialog(dth);
        assertEquals("Operator : Tata Play\nType : Topup\nCustomer ID : 1234567890\nAmount : 300", message(dialog));
        // The Recharge button stays unclickable while the confirm dialog is open and becomes
        // clickable again once the recharge completes.
        assertFalse(dth.findViewById(R.id.button4).isClickable());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        waitForToast("Recharge Successful. TRNNO: TR1003");
        // 5000.00 minus 300 leaves 4700.00; a Topup is recorded with RTYPE 0.
        assertEquals("4700.00", server.account(RETAILER).getString("bal"));
        JSONObject t = lastTransaction();
        assertEquals("TR1003 1234567890 300.00 11 0 DTHRecharge", t.getString("TRNNO") + " " + t.getString("CN") + " "
                + t.getString("AMT") + " " + t.getString("SERID") + " " + t.getString("RTYPE") + " " + t.getString("METHOD"));
        assertEquals("", text(dth, R.id.pCustomermobile));
        assertEquals("", text(dth, R.id.pAmount));
        assertEquals("", text(dth, R.id.pPin));
        // After success the form is reset, with the spinner back on the prompt at position 0.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertTrue(dth.findViewById(R.id.button4).isClickable());
        waitUntil(() -> "Balance: 4700.00".equals(String.valueOf(home.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void dthRefusalsCancelAndSchemeType() throws Exception {
        DTH dth = fromGrid(RETAILER, RETAILER_PWD, "DTH", DTH.class);
        // Checks run in order: operator, customer ID, amount, a usable amount ("0" and "." are
        // both refused), then PIN; each step fills only the next field.
        click(dth, R.id.button4);
        assertEquals("Please select operator", toast());
        fill(dth, 2, "", "", "");
        click(dth, R.id.button4);
        assertEquals("Please enter customer ID", toast());
        type(dth, R.id.pCustomermobile, "0212345678");
        click(dth, R.id.button4);
        assertEquals("Please enter amount", toast());
        type(dth, R.id.pAmount, "0");
        click(dth, R.id.button4);
        assertEquals("Please enter correct amount", toast());
        type(dth, R.id.pAmount, ".");
        click(dth, R.id.button4);
        assertEquals("Please enter correct amount", toast());
        type(dth, R.id.pAmount, "275");
        type(dth, R.id.pPin, "9999");
        click(dth, R.id.button4);
        // The wrong PIN is refused on the device with the shared error text, so no RCH request has
        // been sent yet.
        assertEquals(BasePage.ErrorSMSPin, toast());
        assertTrue(dth.findViewById(R.id.button4).isClickable());
        assertFalse(sent("RCH"));

        type(dth, R.id.pPin, RETAILER_PWD);
        AlertDialog dialog = confirmDialog(dth);
        // The negative button closes the dialog and makes Recharge clickable again without sending
        // anything.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertTrue(dth.findViewById(R.id.button4).isClickable());

        // 99999 exceeds the balance; the server refuses it and the button becomes clickable again.
        type(dth, R.id.pAmount, "99999");
        click(confirmDialog(dth).getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast("Insufficient balance");
        assertTrue(dth.findViewById(R.id.button4).isClickable());
        fill(dth, 2, "0212345678", "275", RETAILER_PWD);
        ((RadioButton) dth.findViewById(R.id.radio1)).setChecked(true);
        dialog = confirmDialog(dth);
        assertEquals("Operator : Dish TV\nType : Scheme\nCustomer ID : 0212345678\nAmount : 275", message(dialog));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> server.transactions().size() == 3);
        assertEquals("1", lastTransaction().getString("RTYPE"));
        assertEquals("DT", lastTransaction().getString("SMSCODE"));
        // Both the refused 99999 attempt and the scheme recharge reached the server, giving two
        // RCH requests.
        assertEquals(2, server.requests().stream().filter(r -> "RCH".equals(r.optString("REQTYPE"))).count());
    }

    @Test
    public void pgMemberChoosesWalletInPaymentOption() throws Exception {
        // For the gateway member the type radios and the PIN field are hidden, so fill passes an
        // empty PIN.
        DTH dth = fromGrid(PG_MEMBER, PG_PWD, "DTH", DTH.class);
        assertEquals(View.GONE, dth.findViewById(R.id.rtypeRadio).getVisibility());
        assertEquals(View.GONE, dth.findViewById(R.id.pPin).getVisibility());
        fill(dth, 3, "3012345678", "250", "");
        AlertDialog confirm = confirmDialog(dth);
        assertEquals("Operator : Airtel Digital TV\nType : Topup\nCustomer ID : 3012345678\nAmount : 250", message(confirm));
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        // After confirming, this member gets a payment-option dialog rather than an immediate
        // request.
        androidx.appcompat.app.AlertDialog option = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Backing out of the option dialog must make Recharge clickable again; the form is filled
        // again before the second attempt.
        option.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(dth.findViewById(R.id.button4).isClickable());
        fill(dth, 3, "3012345678", "250", "");
        click(confirmDialog(dth).getButton(AlertDialog.BUTTON_POSITIVE));
        option = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = option.getListView();
        assertEquals("Wallet", items.getAdapter().getItem(0));
        assertEquals("Payment Gateway", items.getAdapter().getItem(1));
        assertFalse(sent("RCH"));
        // Picking Wallet, item 0, is what sends the recharge: the wallet drops by 250 to 2750.00
        // and the form is cleared.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);

        waitForToast("Recharge Successful. TRNNO: TR1003");
        assertEquals("2750.00", server.account(PG_MEMBER).getString("bal"));
        assertEquals("0", lastTransaction().getString("RTYPE"));
        assertEquals("", text(dth, R.id.pCustomermobile));
        waitUntil(() -> "Balance: 2750.00".equals(String.valueOf(home.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void dthCustomerInfoFillsAmountOrShowsError() {
        DTH dth = fromGrid(RETAILER, RETAILER_PWD, "DTH", DTH.class);
        // The lookup needs only operator and customer ID, and the monthly amount it returns is
        // written into the amount field that the wait watches.
        fill(dth, 1, "1234567890", "", "");
        click(dth, R.id.info_btn);
        waitUntil(() -> "399".equals(text(dth, R.id.pAmount)));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Name : Ramesh Kumar\nPlan : Hindi Smart HD\nBalance : 12.50\nNext recharge : 05/02/2026\n"
                + "Status : Active\nMonthly : 399", message(info));

        // An unknown customer ID gives a toast naming that ID.
        type(dth, R.id.pCustomermobile, "5555");
        click(dth, R.id.info_btn);
        waitForToast("No customer information found for 5555");
    }

    /** The view of the bill-payment tab at that position, once the pager shows it. */
    private View tab(UBHome ub, int position) {
        ((ViewPager) ub.findViewById(R.id.ub_pager)).setCurrentItem(position);
        View[] found = new View[1];
        waitUntil(() -> {
            for (Fragment f : ub.getSupportFragmentManager().getFragments()) {
                // Fragments are matched on their position argument and must already have a view,
                // since the pager may hold other tabs' fragments at the same time.
                if (f instanceof UBFragment && f.getArguments().getInt("position") == position && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A checkbox has no click listener of its own, so performClick reports false. */
    private static void tick(CheckBox box) {
        // Idling the main looper lets the adapter's listener update the bill total before it is
        // read.
        box.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first name gets no leading comma, and an empty list gives "".
            s.append(i == 0 ? "" : ",").append(((OperatorListGeSe) list.getAdapter().getItem(i)).getServiceName());
        }
        return s.toString();
    }

    @Test
    public void billPaymentPaysTheCheckedTotal() throws Exception {
        UBHome ub = fromGrid(RETAILER, RETAILER_PWD, "BILLPAY", UBHome.class);
        ListView list = tab(ub, 0).findViewById(R.id.utilityservice_list);
        assertEquals("MSEB Electricity,BSES Rajdhani", names(list));
        // Tapping the first row must start OSerDynamicDetail for a result, with that service's
        // name and ID as extras.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(ub).getNextStartedActivityForResult().intent;
        assertEquals(OSerDynamicDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals("MSEB Electricity", intent.getStringExtra("ServiceName"));
        assertEquals("101", intent.getStringExtra("ServiceId"));

        // The detail screen is built from the captured intent, because Robolectric does not launch
        // started activities by itself.
        OSerDynamicDetail detail = Robolectric.buildActivity(OSerDynamicDetail.class, intent).setup().get();
        type(detail, R.id.et_customerno, "110022334455");
        click(detail, R.id.btn_fetchbill);
        RecyclerView amounts = detail.findViewById(R.id.bill_amounts);
        waitUntil(() -> amounts.getAdapter() != null && amounts.getAdapter().getItemCount() == 2);
        assertTrue(amounts.getAdapter() instanceof BillavenueCheckAdapter);
        // Measuring and laying out at 1000 by 1000 pixels makes the RecyclerView create its view
        // holders, without which findViewHolderForAdapterPosition returns null.
        amounts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        amounts.layout(0, 0, 1000, 1000);
        CheckBox bill = amounts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chkamt);
        CheckBox fee = amounts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chkamt);
        tick(bill);
        // Ticking the bill alone gives 450.
        assertEquals("450", text(detail, R.id.et_billamount));
        RecyclerView.ViewHolder row = amounts.findViewHolderForAdapterPosition(0);
        // Rebinding the checked holder to position 1 and back checks that the tick follows the
        // adapter position, not the recycled view.
        amounts.getAdapter().bindViewHolder(row, 1); // the checked row recycled for the fee
        assertFalse(bill.isChecked());
        amounts.getAdapter().bindViewHolder(row, 0);
        assertTrue(bill.isChecked());
        tick(fee);
        // 450 plus the 25 fee gives 475; unticking the bill leaves 25, and ticking it again
        // restores 475.
        assertEquals("475", text(detail, R.id.et_billamount));
        tick(bill);
        assertEquals("25", text(detail, R.id.et_billamount));
        tick(bill);
        assertEquals("475", text(detail, R.id.et_billamount));

        // An amount typed by hand is what gets paid: 99999 is refused as insufficient, and the
        // screen stays open.
        type(detail, R.id.et_billamount, "99999");
        click(detail, R.id.btn_paybill);
        waitForToast("Insufficient balance");
        assertFalse(detail.isFinishing());
        type(detail, R.id.et_billamount, "475");
        click(detail, R.id.btn_paybill);
        waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // 5000.00 minus 475 leaves 4525.00, and the screen finishes with RESULT_OK.
        assertEquals("4525.00", server.account(RETAILER).getString("bal"));
        JSONObject t = lastTransaction();
        assertEquals("110022334455 475.00 101 BillPayment", t.getString("CN") + " " + t.getString("AMT") + " "
                + t.getString("SERID") + " " + t.getString("METHOD"));
        ub.onBackPressed();
        // Back from the bill pager opens a new home page, whose subtitle must show the new
        // balance.
        HomePage back = open(ub, HomePage.class);
        waitUntil(() -> "Balance: 4525.00".equals(String.valueOf(back.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void billPaymentTabsSearchEmptyTypeAndIcons() {
        // Storage permissions let the app write service icons into its folder on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        File dir = new File(Environment.getExternalStorageDirectory(), CommonSettingGeSe.getAppName());
        // The icon must be absent at the start, so the files found later were written during this
        // run.
        assertFalse(new File(dir, "101.jpg").exists());
        UBHome ub = fromGrid(RETAILER, RETAILER_PWD, "BILLPAY", UBHome.class);
        View electricity = tab(ub, 0);
        ListView list = electricity.findViewById(R.id.utilityservice_list);
        // Each icon file is named after its service ID, 101 and 102 here.
        waitUntil(() -> new File(dir, "101.jpg").length() > 0 && new File(dir, "102.jpg").length() > 0);

        ((TextView) electricity.findViewById(R.id.et_search)).setText("zzz");
        // A search matching nothing empties the list.
        waitUntil(() -> "".equals(names(list)));
        ((TextView) electricity.findViewById(R.id.et_search)).setText("  bSeS ");
        // The search ignores case and surrounding spaces, so "  bSeS " leaves only the matching
        // service.
        waitUntil(() -> "BSES Rajdhani".equals(names(list)));
        ((TextView) electricity.findViewById(R.id.et_search)).setText("");
        // Clearing the search restores the full list.
        waitUntil(() -> "MSEB Electricity,BSES Rajdhani".equals(names(list)));

        View water = tab(ub, 1);
        assertEquals("Delhi Jal Board", names(water.findViewById(R.id.utilityservice_list)));
        View gas = tab(ub, 2);
        // The third tab has no services: its list is hidden and the not-found text shown instead.
        assertEquals(View.VISIBLE, gas.findViewById(R.id.service_not_found).getVisibility());
        assertEquals("Service not found", ((TextView) gas.findViewById(R.id.service_not_found)).getText().toString());
        assertEquals(View.GONE, gas.findViewById(R.id.utilityservice_list).getVisibility());
    }

    @Test
    public void moneyTransferShowsModuleAndBackClearsSptp() {
        DMRCMNHome mt = fromGrid(RETAILER, RETAILER_PWD, "MTRANSFER", DMRCMNHome.class);
        // Opening money transfer sets the shared SPTP to "12"; back must reset it to "" and finish
        // the screen.
        assertEquals("12", Constants.SPTP);
        assertEquals("Money Transfer", mt.getSupportActionBar().getTitle().toString());
        Fragment module = mt.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(module instanceof DMRCMNHorizontalPagerFragment);
        // The module fragment's view is a TextView showing the fragment's MESSAGE constant.
        assertEquals(DMRCMNHorizontalPagerFragment.MESSAGE, ((TextView) module.getView()).getText().toString());
        mt.onBackPressed();
        assertEquals("", Constants.SPTP);
        assertTrue(mt.isFinishing());
    }
}
