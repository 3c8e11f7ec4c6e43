package com.oblebex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner of plain text entries shown in the given row layout's text view.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int layout, int textViewId, List<String> items) {
        super(context, layout, textViewId, items);
    }
}
