/*
 * Binds transaction report rows to a RecyclerView. Each row is inflated from the layout passed in,
 * and five fields always show. The last text view shows either the reference and discount or the
 * RRN, bank and mode, chosen by the page name.
 */
package com.oblebex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the transaction report. The "Report" page shows each row's operator reference and
 * discount; other pages (bank transactions) show the RRN, bank and mode.
 */
public class CommenRptAdapter extends RecyclerView.Adapter<CommenRptAdapter.RowHolder> {
    private final Context context;
    private final ArrayList<CommenRptGeSe> rows;
    private final int layout;
    /**
     * Compared case-sensitively with "Report"; any other value, null included, takes the bank
     * detail branch.
     */
    private final String Pagename;

    public CommenRptAdapter(Context context, ArrayList<CommenRptGeSe> rows, int layout, String Pagename) {
        this.context = context;
        this.rows = rows;
        this.layout = layout;
        this.Pagename = Pagename;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new RowHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        CommenRptGeSe row = rows.get(position);
        holder.trno.setText(row.getTrno());
        holder.date.setText(row.getTrndate());
        holder.custmob.setText(row.getCustmob());
        holder.amount.setText("Rs : " + row.getAmount());
        holder.status.setText(row.getStatus());
        if ("Report".equals(Pagename)) {
            // For example, ref "A1", discount "2.50" and percent "1.25" show as "Ref : A1" with
            // "Disc : Rs 2.50 (1.25%)" on the next line.
            holder.detail.setText("Ref : " + row.getRef() + "\nDisc : Rs " + row.getDisc_r() + " (" + row.getDisc_p() + "%)");
        } else {
            holder.detail.setText("RRN : " + row.getRrn() + "\nBank : " + row.getBanknm() + "\nMode : " + row.getMode());
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Looks each view up once per holder, so binding a recycled row doesn't search the layout
     * again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        TextView trno, date, custmob, amount, status, detail;

        RowHolder(View v) {
            super(v);
            trno = v.findViewById(R.id.rpt_trno);
            date = v.findViewById(R.id.rpt_date);
            custmob = v.findViewById(R.id.rpt_custmob);
            amount = v.findViewById(R.id.rpt_amount);
            status = v.findViewById(R.id.rpt_status);
            detail = v.findViewById(R.id.rpt_detail);
        }
    }
}
