/*
 * Shows each BillAvenueGeSe as a checkbox labelled with its amount name and value, and reports the
 * chosen amount values to the hosting context. Ticks are tracked in checkedItems, by item, and in
 * selectedStrings, by amount value. Every change passes selectedStrings to the context, which must
 * implement checkedlist or the cast throws ClassCastException.
 */
package com.norvalia.AdapterLib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.BeansLib.BillAvenueGeSe;
import com.norvalia.InterfaceLib.checkedlist;
import com.norvalia.R;

import java.util.ArrayList;

public class BillavenueCheckAdapter extends RecyclerView.Adapter<BillavenueCheckAdapter.MyViewHolder> {

    private Context context;
    private int resourceLay;
    private ArrayList<BillAvenueGeSe> billAvenueGeSeArray;
    /**
     * Holds the amount values of ticked items in tick order. The same list object is passed to the
     * listener on every change.
     */
    ArrayList<String> selectedStrings = new ArrayList<String>();
    /** The checked items, so that a recycled checkbox shows its own item's state. */
    ArrayList<BillAvenueGeSe> checkedItems = new ArrayList<BillAvenueGeSe>();


    public BillavenueCheckAdapter(Context context, ArrayList<BillAvenueGeSe> billAvenueGeSes, int resourceLay) {
        this.context = context;
        this.resourceLay = resourceLay;
        this.billAvenueGeSeArray = billAvenueGeSes;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(resourceLay, parent, false);
        return new BillavenueCheckAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        final BillAvenueGeSe billAvenueGeSe = billAvenueGeSeArray.get(position);
        // For example, the name "Bill Amount" with value 500 gives a two-line label: "Bill Amount"
        // and " Rs500".
        holder.checkamt.setText(billAvenueGeSe.getAmtname() + "\n Rs" + billAvenueGeSe.getAmtvalue());
        // The old listener is removed before setChecked, so restoring a recycled box's state does
        // not fire it and add or remove entries for the wrong item.
        holder.checkamt.setOnCheckedChangeListener(null);
        holder.checkamt.setChecked(checkedItems.contains(billAvenueGeSe));
        holder.checkamt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedItems.add(billAvenueGeSe);
                    selectedStrings.add(billAvenueGeSe.getAmtvalue());

                    checkedlist listner = (checkedlist) context;
                    listner.run(selectedStrings);

                } else {

                    checkedItems.remove(billAvenueGeSe);
                    // Removes the first equal string, so when two ticked items share an amount
                    // value, unticking one leaves the other's copy in the list.
                    selectedStrings.remove(billAvenueGeSe.getAmtvalue());

                    checkedlist listner = (checkedlist) context;
                    listner.run(selectedStrings);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return billAvenueGeSeArray.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        AppCompatCheckBox checkamt;

        MyViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            checkamt = itemView.findViewById(R.id.chkamt);

        }
    }
}
