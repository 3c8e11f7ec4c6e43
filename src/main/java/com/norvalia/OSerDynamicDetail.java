/*
 * Pays one service's bill in two steps. The fetch button sends the service id and customer number,
 * and the reply's name/value pairs become checkable rows. Checking rows calls run with their
 * values, and their sum fills the amount field. The pay button sends that amount through the
 * shared RechargesWebServiceCall, which then calls onClearControl; that closes the screen with
 * RESULT_OK only when ResponseString holds status "0". The service's SMS code is read once from
 * the local operator table in onCreate and sent with the payment.
 */
package com.norvalia;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.AdapterLib.BillavenueCheckAdapter;
import com.norvalia.BeansLib.BillAvenueGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.HelperLib.DatabaseHelper;
import com.norvalia.InterfaceLib.callback;
import com.norvalia.InterfaceLib.checkedlist;
import com.oblebex.BaseActivity;
import com.oblebex.Interfaces.clearControl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Pays the bill of one service: fetches the customer's bill, lists its amounts to check, and pays
 * the checked total. The result is RESULT_OK once the payment succeeds.
 */
public class OSerDynamicDetail extends BaseActivity implements checkedlist, clearControl {
    EditText etCustomerNo, etAmount;
    RecyclerView billAmounts;
    /**
     * smsCode stays "" when the operator table has no row for this service id, and the payment is
     * then sent with an empty code.
     */
    String serviceId, smsCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oser_dynamic_detail);
        serviceId = getIntent().getStringExtra("ServiceId");
        ((TextView) findViewById(R.id.txt_servicename)).setText(getIntent().getStringExtra("ServiceName"));
        etCustomerNo = (EditText) findViewById(R.id.et_customerno);
        etAmount = (EditText) findViewById(R.id.et_billamount);
        billAmounts = (RecyclerView) findViewById(R.id.bill_amounts);
        billAmounts.setLayoutManager(new LinearLayoutManager(this));
        // Only the first matching row is read, and the cursor is closed right after so it doesn't
        // stay open for the life of the screen.
        Cursor cur = new DatabaseHelper(this).getParticularRecord(DatabaseHelper.sqtable_OperatorList, "ServiceID", serviceId);
        if (cur.moveToFirst()) {
            smsCode = cur.getString(cur.getColumnIndex("SMSCode"));
        }
        cur.close();

        ((Button) findViewById(R.id.btn_fetchbill)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim() makes a number of only spaces count as empty; the trimmed value is also
                // what fetchBill and the payment send.
                if (etCustomerNo.getText().toString().trim().isEmpty()) {
                    toastValidationMessage(OSerDynamicDetail.this, getString(R.string.plsentercustno), R.drawable.error);
                    return;
                }
                fetchBill();
            }
        });
        ((Button) findViewById(R.id.btn_paybill)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = etAmount.getText().toString();
                if (etCustomerNo.getText().toString().trim().isEmpty()) {
                    toastValidationMessage(OSerDynamicDetail.this, getString(R.string.plsentercustno), R.drawable.error);
                } else if (amount.isEmpty() || Double.parseDouble(amount) <= 0) {
                    toastValidationMessage(OSerDynamicDetail.this, getString(R.string.plsselectbillamount), R.drawable.error);
                } else {
                    // Type "0" and method "BillPayment" are passed as they are into the RCH
                    // request built by the base class.
                    RechargesWebServiceCall(OSerDynamicDetail.this, etCustomerNo.getText().toString().trim(),
                            Double.parseDouble(amount), "0", "BillPayment", smsCode);
                }
            }
        });
    }

    private void fetchBill() {
        // The payload is an XML-style fragment: service "12" and customer "9876" give
        // <SERID>12</SERID><CN>9876</CN>.
        callWebService(this, "BF", "<SERID>" + serviceId + "</SERID><CN>" + etCustomerNo.getText().toString().trim() + "</CN>",
                "FetchBill", new callback() {
                    @Override
                    public void run(String result) {
                        // The list starts empty, so on an error status or a parse failure the
                        // adapter set below still replaces any earlier rows with none.
                        ArrayList<BillAvenueGeSe> amounts = new ArrayList<BillAvenueGeSe>();
                        try {
                            // The outcome is read from ResponseString's status code, not from
                            // result; result is parsed only when that code is "0".
                            if (ResponseString.getStcode().equals("0")) {
                                JSONArray rows = new JSONObject(result).getJSONArray("STMSG");
                                for (int i = 0; i < rows.length(); i++) {
                                    BillAvenueGeSe amt = new BillAvenueGeSe();
                                    amt.setAmtname(rows.getJSONObject(i).getString("NAME"));
                                    amt.setAmtvalue(rows.getJSONObject(i).getString("VALUE"));
                                    amounts.add(amt);
                                }
                            } else {
                                toastValidationMessage(OSerDynamicDetail.this, ResponseString.getStmsg(), R.drawable.error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastValidationMessage(OSerDynamicDetail.this, getString(R.string.error_occured), R.drawable.error);
                        }
                        // Clearing the amount drops any total left from rows checked after a
                        // previous fetch.
                        etAmount.setText("");
                        billAmounts.setAdapter(new BillavenueCheckAdapter(OSerDynamicDetail.this, amounts, R.layout.billavenue_check_row));
                    }
                });
    }

    /** The checked amounts' total goes to the amount field. */
    @Override
    public void run(ArrayList<String> selected) {
        // BigDecimal keeps decimal amounts exact: "120.50" plus "30" gives 150.50, shown by
        // toPlainString as "150.50" with no binary rounding and no exponent form.
        BigDecimal total = BigDecimal.ZERO;
        for (String value : selected) {
            total = total.add(new BigDecimal(value));
        }
        // With nothing checked the field is emptied rather than set to "0", so the pay button
        // rejects it.
        etAmount.setText(selected.isEmpty() ? "" : total.toPlainString());
    }

    /**
     * Called after every payment response, success or not; on failure the screen stays open so the
     * member can try again.
     */
    @Override
    public void onClearControl() {
        if (ResponseString.getStcode().equals("0")) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
