/*
 * Shows each operator's name with an icon read from a file named prefix + service id + ".jpg" in
 * an app-named folder on external storage. Rows whose file does not exist get the placeholder
 * directly. Existing files are loaded with Picasso, which uses the same placeholder while loading
 * and on error. The dropdown reuses getView, so the open list and the closed spinner look the
 * same.
 */
package com.oblebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.oblebex.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Operator spinner: each row shows the operator's name and its icon, the downloaded file
 * prefix + service id, or the placeholder.
 */
public class SPAdapterRecharge extends ArrayAdapter<OperatorListGeSe> {
    private final int layout;
    private final String prefix;
    private final File iconDir;

    public SPAdapterRecharge(Context context, int layout, ArrayList<OperatorListGeSe> items, String prefix) {
        super(context, layout, items);
        this.layout = layout;
        this.prefix = prefix;
        // The icon folder is resolved once per adapter, from BasePage's external storage root plus
        // the app name held in CommonSettingGeSe.
        this.iconDir = new File(new BasePage().GetExternalStorage().getAbsoluteFile() + "/" + CommonSettingGeSe.getAppName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView == null ? LayoutInflater.from(getContext()).inflate(layout, parent, false) : convertView;
        OperatorListGeSe item = getItem(position);
        ((TextView) row.findViewById(R.id.spinner_text)).setText(item.getServiceName());
        // Example: prefix "op" and service id 12 give the file op12.jpg in iconDir.
        File icon = new File(iconDir, prefix + item.getServiceId() + ".jpg");
        ImageView image = (ImageView) row.findViewById(R.id.spinner_image);
        // Testing existence first skips a Picasso request for an icon that was never downloaded.
        if (icon.exists()) {
            Picasso.get().load(icon).placeholder(R.drawable.imagenotavailable).error(R.drawable.imagenotavailable).into(image);
        } else {
            image.setImageResource(R.drawable.imagenotavailable);
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows use the same layout and binding as the selected view.
        return getView(position, convertView, parent);
    }
}
