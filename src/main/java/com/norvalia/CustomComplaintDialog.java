/*
 * Dialog that first checks the remarks field is not blank, then sends a TransactionComplaint
 * through AsyncTaskCommon with the transaction number, customer number and typed remarks. The
 * AsyncTaskCommon callback closes the dialog and then either notifies the host or shows the stored
 * STMSG. The host's own class decides which of the two happens.
 */
package com.norvalia;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norvalia.AsyncLib.AsyncTaskCommon;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.InterfaceLib.DialogClickListener;
import com.norvalia.InterfaceLib.callback;

/**
 * Files a complaint on one transaction with the remarks typed in. The answer goes to the host's
 * onFinishEditDialog when the host is a DialogClickListener, else it is shown as a message.
 */
public class CustomComplaintDialog extends DialogFragment {
    private Context context;
    private String trnNo, customerNo;

    /**
     * Leaves context, trnNo and customerNo null; only the three-value constructor sets what the
     * view and the request use.
     */
    public CustomComplaintDialog() {
    }

    public CustomComplaintDialog(Context context, String trnNo, String customerNo) {
        this.context = context;
        this.trnNo = trnNo;
        this.customerNo = customerNo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.custom_complaint_dialog, container, false);
        getDialog().setTitle("Complaint for " + trnNo);
        final EditText remarks = (EditText) v.findViewById(R.id.et_remarks);
        Button submit = (Button) v.findViewById(R.id.btn_complaint_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or spaces-only remarks mark an error on the field, and nothing is sent.
                if (remarks.getText().toString().trim().isEmpty()) {
                    remarks.setError("Please enter remarks");
                    return;
                }
                new AsyncTaskCommon(context, new callback() {
                    @Override
                    public void run(String result) {
                        // dismissAllowingStateLoss is used because the answer can arrive after the
                        // host has saved its state, when a plain dismiss would throw.
                        dismissAllowingStateLoss();
                        // The host is only told that the dialog finished; it reads STCODE and
                        // STMSG from ResponseString itself.
                        if (context instanceof DialogClickListener) {
                            ((DialogClickListener) context).onFinishEditDialog();
                        } else {
                            // STCODE "0" shows the success icon; any other code, including "-1"
                            // from a failed call, shows the error icon beside the message.
                            BasePage.toastValidationMessage(context, ResponseString.getStmsg(),
                                    ResponseString.getStcode().equals("0") ? R.drawable.success : R.drawable.error);
                        }
                    }
                }, trnNo, customerNo, remarks.getText().toString()).onPreExecute("TransactionComplaint");
            }
        });
        return v;
    }
}
