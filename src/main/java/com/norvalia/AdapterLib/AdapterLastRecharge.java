/*
 * Renders one row per recharge transaction in a list. Each getView call reuses or inflates a row,
 * caches its child views in a listHolder tag, fills the texts from the LastRechargeGeSe at that
 * position, colours the status and picks an operator icon. The icon is taken first from a bundled
 * drawable, then from a .jpg in the app's folder on external storage; failing both, a download is
 * requested through BasePage. Successful transactions show a complaint icon that opens
 * CustomComplaintDialog for that transaction. The adapter's context must be an Activity, because
 * both inflation and the dialog cast it to one.
 */
package com.norvalia.AdapterLib;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.LastRechargeGeSe;
import com.norvalia.CustomComplaintDialog;
import com.norvalia.R;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AdapterLastRecharge extends ArrayAdapter<LastRechargeGeSe> {
    private int layoutResourceId;
    private Context context;
    /**
     * The same list passed to super, so the row count ArrayAdapter reports matches the positions
     * that getView and the complaint click read from it.
     */
    private ArrayList<LastRechargeGeSe> data = new ArrayList<LastRechargeGeSe>();
    private BasePage baseP;
    private File extBaseDir;

    public AdapterLastRecharge(Context context, int layoutResourceId, ArrayList<LastRechargeGeSe> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = items;
        // This BasePage gives the external storage root once here, and getView later uses it to
        // request image downloads.
        baseP = new BasePage();
        this.extBaseDir = baseP.GetExternalStorage();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        listHolder holder = null;
        final String TAG = "269";
        // A null convertView means there is no row to recycle. A fresh row is inflated and its
        // child views are stored in the tag, so rebinding a recycled row skips the findViewById
        // lookups.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new listHolder();
            holder.imgComplaint = (ImageView) row.findViewById(R.id.cmplnt_image);
            holder.imgIcon = (ImageView) row.findViewById(R.id.opr_image);
            holder.txtTrnNo = (TextView) row.findViewById(R.id.trnNo);
            holder.txtMobNo = (TextView) row.findViewById(R.id.mobNo);
            holder.txtTrnDate = (TextView) row.findViewById(R.id.trndate);
            holder.txtAmount = (TextView) row.findViewById(R.id.trnamount);
            holder.txtStatus = (TextView) row.findViewById(R.id.trnstatus);
            holder.txtoprid = (TextView) row.findViewById(R.id.oprid);
            holder.txtDiscR = (TextView) row.findViewById(R.id.disc_R);
            holder.txtDiscP = (TextView) row.findViewById(R.id.disc_P);
            holder.discount_layout = (LinearLayout) row.findViewById(R.id.disc_layout);
            row.setTag(holder);

        } else {
            holder = (listHolder) row.getTag();
        }

        // When the configured URL contains any of the four listed fragments, the discount block is
        // hidden. The check runs on every bind.
        if (CommonSettingGeSe.getURL().contains("www.life12")
                || CommonSettingGeSe.getURL().contains("www.dikshuindia")
                || CommonSettingGeSe.getURL().contains("www.smartsolution")
                || CommonSettingGeSe.getURL().contains("www.india4ticket")) {
            holder.discount_layout.setVisibility(View.GONE);
        }

        LastRechargeGeSe lst = data.get(position);

        holder.txtTrnNo.setText(lst.getTrnNo());
        holder.txtTrnDate.setText(lst.getLTrnDate());
        holder.txtMobNo.setText(lst.getCustomerno());
        // The amount and the flat discount get an "Rs : " prefix and the percentage discount gets
        // a "%" suffix. For example, an amount of 50 shows as "Rs : 50".
        holder.txtAmount.setText("Rs : " + lst.getAmount());
        holder.txtoprid.setText(lst.getOperatorId());
        holder.txtDiscR.setText("Rs : " + lst.getRTDiscountR());
        holder.txtDiscP.setText(lst.getRTDiscountP() + "%");

        // Status is matched ignoring case; a status not listed takes the amount's colour, so a
        // recycled row does not keep the previous status colour.
        if (lst.getStatus().equalsIgnoreCase("PENDING")) {
            holder.txtStatus.setTextColor(Color.BLUE);
            holder.txtStatus.setText(lst.getStatus());
        } else if (lst.getStatus().equalsIgnoreCase("Success")) {
            holder.txtStatus.setTextColor(Color.rgb(0, 100, 0));
            holder.txtStatus.setText(lst.getStatus());
        } else if (lst.getStatus().equalsIgnoreCase("Failed")) {
            holder.txtStatus.setTextColor(Color.RED);
            holder.txtStatus.setText(lst.getStatus());
        } else if (lst.getStatus().equalsIgnoreCase("Hold")) {
            holder.txtStatus.setTextColor(Color.YELLOW);
            holder.txtStatus.setText(lst.getStatus());
        } else if (lst.getStatus().equalsIgnoreCase("Refunded")) {
            holder.txtStatus.setTextColor(Color.MAGENTA);
            holder.txtStatus.setText(lst.getStatus());
        } else if (lst.getStatus().equalsIgnoreCase("Under Queue")) {
            holder.txtStatus.setTextColor(Color.CYAN);
            holder.txtStatus.setText(lst.getStatus());
        } else {
            holder.txtStatus.setTextColor(holder.txtAmount.getTextColors());
            holder.txtStatus.setText(lst.getStatus());
        }

        // Only a Success status, in any letter case, shows the complaint icon. Any other status
        // hides it, which also resets a recycled row.
        if (lst.getStatus().equalsIgnoreCase("Success")) {
            holder.imgComplaint.setVisibility(View.VISIBLE);
        } else {
            holder.imgComplaint.setVisibility(View.GONE);
        }

        // Each bind sets a new listener, replacing the one from the row's earlier position. It
        // reads the transaction and customer numbers at click time through the captured position.
        // Errors while showing the dialog are printed and reported to Crashlytics rather than
        // thrown.
        holder.imgComplaint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    FragmentManager fm = ((Activity) context).getFragmentManager();
                    CustomComplaintDialog dlg = new CustomComplaintDialog(context, data.get(position).getTrnNo(), data.get(position).getCustomerno());
                    dlg.show(fm, "dialog");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Crashlytics.logException(ex);

                }
            }
        });

        // Service types "1", "2" and "3" map to 0, 1 and 2. Any other string leaves -1, which
        // falls to the default name below.
        int service_type = -1;
        switch (lst.getServiceType()) {
            case "1":
                service_type = 0;
                break;
            case "2":
                service_type = 1;
                break;
            case "3":
                service_type = 2;
                break;
        }

        // The icon name is a prefix chosen by service type plus the operator image value. For
        // example, service type "2" with image value 15 gives "d15". Unmapped types use
        // imagenotavailable.
        String imgname = "";
        switch (service_type) {
            case 0:
                imgname = "pr" + lst.getImageOpr();
                break;
            case 1:
                imgname = "d" + lst.getImageOpr();
                break;
            case 2:
                imgname = "po" + lst.getImageOpr();
                break;
            default:
                imgname = "imagenotavailable";

        }

        // The path is <external storage>/<app name>/<imgname>.jpg, and it is consulted only when
        // no bundled drawable matches.
        File file = new File(extBaseDir.getAbsoluteFile() + "/" + CommonSettingGeSe.getAppName() + "/" + imgname + ".jpg");
        // getIdentifier returns 0 when the app package has no drawable with that name, so a
        // bundled icon is preferred over a downloaded file.
        int imgDrawable = context.getResources().getIdentifier(imgname, "drawable", context.getPackageName());
        if (imgDrawable != 0) {
            Picasso.get().load(imgDrawable).fit()
                    .placeholder(R.drawable.imagenotavailable)
                    .error(R.drawable.imagenotavailable).into(holder.imgIcon);

        } else if (file.exists()) {
            Picasso.get().load(file).fit()
                    .placeholder(R.drawable.imagenotavailable)
                    .error(R.drawable.imagenotavailable).into(holder.imgIcon);
        } else {
            // Errors from Picasso or the download request are printed and swallowed, so one row
            // cannot stop the list from drawing.
            try {
                if (!imgname.equalsIgnoreCase("imagenotavailable")) {
                    // The downloaded file is found by a later getView call, not by this one; till
                    // then a recycled row shows no other transaction's icon.
                    Picasso.get().load(R.drawable.imagenotavailable).fit().into(holder.imgIcon);
                    // The request is keyed by service id and named by imgname, so a later bind
                    // builds the same file path and finds the file.
                    baseP.requestForImageDownload(context, lst.getServiceId(), imgname, TAG);
                } else {
                    // Rows with no mapped service type never request a download and just show the
                    // placeholder.
                    Picasso.get().load(R.drawable.imagenotavailable).fit()
                            .placeholder(R.drawable.imagenotavailable)
                            .error(R.drawable.imagenotavailable).into(holder.imgIcon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return row;
    }

    /**
     * Holds the cached child views of one row, stored as that row's tag when it is inflated.
     */
    static class listHolder {

        ImageView imgComplaint;
        ImageView imgIcon;
        TextView txtTrnNo;
        TextView txtMobNo;
        TextView txtTrnDate;
        TextView txtAmount;
        TextView txtStatus;
        TextView txtoprid;
        TextView txtDiscR;
        TextView txtDiscP;
        LinearLayout discount_layout;
    }

}
