/*
 * Binds each function key in the list to a grid cell, looking up its label and icon resource ids
 * in LoginLib.hashMap, and dispatches on the same key when the cell is tapped. Most keys start an
 * activity from the adapter's context. AEPS and MATM instead call back into the context, which
 * must then implement clearControl or startservice. Cells are recycled through convertView, and
 * the click listener is set again on every bind so that a reused cell opens its current function.
 */
package com.oblebex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvalia.LoginLib;
import com.oblebex.BasisPayActivity;
import com.oblebex.ComplaintRegister;
import com.oblebex.Common_report;
import com.oblebex.DMRCMNHome;
import com.oblebex.DTH;
import com.oblebex.Interfaces.clearControl;
import com.oblebex.Interfaces.startservice;
import com.oblebex.PaySprintMATM;
import com.oblebex.R;
import com.oblebex.UBHome;
import com.oblebex.settingList;

import java.util.ArrayList;

/**
 * Home grid: a cell per function with its label and icon; a tap opens the function.
 */
public class GridviewAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Row layout inflated for new cells; it must contain grid_text and grid_image.
     */
    private final int layout;

    public GridviewAdapter(Context context, int layout, ArrayList<String> functions, RelativeLayout rootLayout) {
        super(context, layout, functions);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is; only a null convertView inflates a new one, with parent
        // passed for layout params but not attached.
        View cell = convertView == null ? LayoutInflater.from(context).inflate(layout, parent, false) : convertView;
        final String function = getItem(position);
        // The map value is a pair of resource ids: index 0 is the label string, index 1 the icon
        // drawable.
        int[] labelAndIcon = LoginLib.hashMap.get(function);
        ((TextView) cell.findViewById(R.id.grid_text)).setText(labelAndIcon[0]);
        ((ImageView) cell.findViewById(R.id.grid_image)).setImageResource(labelAndIcon[1]);
        // The listener is replaced on each bind and captures this position's key, so a recycled
        // cell never opens the function it showed before.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(function);
            }
        });
        return cell;
    }

    private void open(String function) {
        // A key with no case here still gets a cell, but tapping it does nothing.
        switch (function) {
            case "DTH":
                context.startActivity(new Intent(context, DTH.class));
                break;
            case "BILLPAY":
                context.startActivity(new Intent(context, UBHome.class));
                break;
            case "MTRANSFER":
                // The money-transfer screen is started with the fixed SPTP extra.
                context.startActivity(new Intent(context, DMRCMNHome.class).putExtra("SPTP", "12"));
                break;
            // The context is cast to clearControl; a context that does not implement it throws
            // ClassCastException on tap.
            case "AEPS":
                ((clearControl) context).onClearControl();
                break;
            // Same rule as AEPS, but the context must implement startservice.
            case "MATM":
                ((startservice) context).onStartService();
                break;
            case "PSMATM":
                context.startActivity(new Intent(context, PaySprintMATM.class));
                break;
            case "ADDMONEY":
                context.startActivity(new Intent(context, BasisPayActivity.class));
                break;
            case "REPORT":
                // The report screen is told its page name and a sertype of "0" through extras.
                context.startActivity(new Intent(context, Common_report.class).putExtra("Pagename", "Report").putExtra("sertype", "0"));
                break;
            case "COMPLAINT":
                context.startActivity(new Intent(context, ComplaintRegister.class));
                break;
            case "SETTINGS":
                context.startActivity(new Intent(context, settingList.class));
                break;
        }
    }
}
