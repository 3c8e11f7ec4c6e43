/*
 * Lists the operators of one service group, one icon and name per row, and filters them by a
 * search text. The constructor keeps a copy of the starting list as originalData. The filter
 * always matches against that copy and writes its result back into data, which is the same list
 * given to ArrayAdapter, so the row count and getView follow the filtered rows. Icons come from
 * <external storage>/<app name>/<service id>.jpg; when the file is missing, a placeholder is shown
 * and a download is requested.
 */
package com.norvalia.AdapterLib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterUtilityServices extends ArrayAdapter<OperatorListGeSe> {
    File tempfile;
    BasePage baseP;
    File extBaseDir;
    int layoutResourceId;
    Context context;
    ArrayList<OperatorListGeSe> data = null;
    ArrayList<OperatorListGeSe> originalData = null;

    public AdapterUtilityServices(Context context, int layoutResourceId, ArrayList<OperatorListGeSe> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The copy keeps the full list intact when data is cleared during filtering, and an empty
        // search restores every item from it.
        this.originalData = new ArrayList<OperatorListGeSe>(data);
        // Kept by reference, not copied, so a caller holding the same list sees it change when a
        // filter result is published.
        this.data = data;
        baseP = new BasePage();
        this.extBaseDir = baseP.GetExternalStorage();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        listHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new listHolder();
            holder.imgIcon = (ImageView) row.findViewById(R.id.img);
            holder.txtTitle = (TextView) row.findViewById(R.id.heading);

            row.setTag(holder);

        } else {
            holder = (listHolder) row.getTag();
        }


        OperatorListGeSe lst = data.get(position);

        holder.txtTitle.setText(lst.getServiceName());

        // For example, service id "7" gives <external>/<app name>/7.jpg. tempfile is overwritten
        // on every bind.
        tempfile = new File(extBaseDir.getAbsoluteFile() + "/" + CommonSettingGeSe.getAppName() + "/" + lst.getServiceId() + ".jpg");
        if (tempfile.exists()) {
            Picasso.get().load(tempfile).fit()
             .placeholder(R.drawable.imagenotavailable)
             .error(R.drawable.imagenotavailable).into(holder.imgIcon);
        }
        else {
            try {
                Picasso.get().load(R.drawable.imagenotavailable).fit()
                        .placeholder(R.drawable.imagenotavailable)
                        .error(R.drawable.imagenotavailable).into(holder.imgIcon);
                // The placeholder is loaded first so a recycled row does not keep another
                // operator's icon. Then BasePage is asked to fetch this service id's icon, which a
                // later bind finds on disk.
                baseP.requestForImageDownload(context, lst.getServiceId(), "0", "959");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
            return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults Result = new FilterResults();
                List<OperatorListGeSe> FilteredArrList = new ArrayList<OperatorListGeSe>();

                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                    FilteredArrList.addAll(originalData);
                } else {
                    // Both the search and the names are lowercased, and the search is trimmed, so
                    // "  ELEC" matches a name containing "Electric". Input of only spaces trims to
                    // empty, which every name contains, so all items pass.
                    constraint = constraint.toString().toLowerCase().trim();
                    for (OperatorListGeSe OList : originalData) {
                        String data = OList.getServiceName();
                        if (data.toLowerCase().contains(constraint)) {
                            FilteredArrList.add(OList);
                        }
                    }
                }

                Result.values = FilteredArrList;
                Result.count = FilteredArrList.size();
                return Result;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs after performFiltering. Clearing and refilling data in place and then
                // notifying redraws the list with the filtered rows.
                data.clear();
                data.addAll((List<OperatorListGeSe>) results.values);
                notifyDataSetChanged();
            }
        };
    }


    static class listHolder {
        ImageView imgIcon;
        TextView txtTitle;
    }

}
