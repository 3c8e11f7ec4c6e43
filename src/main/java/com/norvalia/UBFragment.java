/*
 * Lists the operators of one utility service group, read from the local OperatorList table, with a
 * search box that filters the list and taps that open OSerDynamicDetail for the chosen operator.
 * newInstance stores a tab position, onCreate turns it into a service type code, and onCreateView
 * loads the matching operators. It then attaches AdapterUtilityServices and asks for any icons not
 * yet on external storage. The adapter writes filter results into oprArray itself, so a tap reads
 * the filtered row at its position.
 */
package com.norvalia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.norvalia.AdapterLib.AdapterUtilityServices;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.OperatorListGeSe;
import com.norvalia.HelperLib.DatabaseHelper;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;

public class UBFragment extends Fragment {
    BasePage baseP;
    TextView txtServiceNotFound;
    ArrayList<OperatorListGeSe> oprArray;
    AdapterUtilityServices adapterUtility;
    /**
     * Bundle key for the position passed to newInstance, which onCreate reads back.
     */
    private static final String ARG_POSITION = "position";
    /**
     * Set in onCreate from the position and used as the ServiceType value in the database query.
     */
    private int service_type;
    File extBaseDir;
    /**
     * Passed as the tag of download requests and used as the prefix of the error toast.
     */
    final String TAG = "686";

    public UBFragment() {
    }

    /**
     * The position goes into a Bundle rather than a constructor argument, so the fragment can be
     * recreated through its empty constructor with its arguments intact.
     */
    public static UBFragment newInstance(int position) {
        UBFragment f = new UBFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the position from the arguments, so the fragment must be made through newInstance.
        int i = getArguments().getInt(ARG_POSITION);

        // Positions 0 to 13 map to fixed service type codes; for example, position 2 gives 26. Any
        // other position gives 0.
        switch (i) {
            case 0:
                service_type = 14;
                break;
            case 1:
                service_type = 11;
                break;
            case 2:
                service_type = 26;
                break;
            case 3:
                service_type = 12;
                break;
            case 4:
                service_type = 18;
                break;
            case 5:
                service_type = 19;
                break;
            case 6:
                service_type = 17;
                break;
            case 7:
                service_type = 97;
                break;
            case 8:
                service_type = 42;
                break;
            case 9:
                service_type = 20;
                break;
            case 10:
                service_type = 33;
                break;
            case 11:
                service_type = 34;
                break;
            case 12:
                service_type = 35;
                break;
            case 13:
                service_type = 36;
                break;
            default:
                service_type = 0;
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.utilityservices_fragment, container, false);

        baseP = new BasePage();

        ListView listView = (ListView) v.findViewById(R.id.utilityservice_list);
        EditText et_search = (EditText) v.findViewById(R.id.et_search);
        txtServiceNotFound = (TextView) v.findViewById(R.id.service_not_found);
        // Loaded before the adapter exists, and this list becomes the adapter's data.
        oprArray = getUtilityServices(getActivity(), service_type);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // adapterUtility stays null when no operators were found, so typing then has no
                // effect.
                if (adapterUtility != null)
                    adapterUtility.getFilter().filter(s);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // getServicesUtility is called only after the adapter is set, because it notifies
        // adapterUtility after each download request.
        if (oprArray.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            txtServiceNotFound.setVisibility(View.GONE);
            adapterUtility = new AdapterUtilityServices(getActivity(), R.layout.row_layout, oprArray);
            listView.setAdapter(adapterUtility);
            adapterUtility.notifyDataSetChanged();
            getServicesUtility();
        } else {
            txtServiceNotFound.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        /**
         * Item Click listener
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Because oprArray is the list the adapter filters in place, this position matches
                // the visible row. The operator's name and id go to OSerDynamicDetail, started for
                // a result with request code 5002.
                OperatorListGeSe obj_OpInfo = oprArray.get(position);
                if (obj_OpInfo != null) {

                    Intent dintent = new Intent(getActivity(), OSerDynamicDetail.class);
                    dintent.putExtra("ServiceName", obj_OpInfo.getServiceName());
                    dintent.putExtra("ServiceId", obj_OpInfo.getServiceId());
                    startActivityForResult(dintent, 5002);
                }
            }
        });
        return v;
    }

    /**
     * Reads each OperatorList row whose ServiceType column equals the given code as text (26
     * becomes "26") into an OperatorListGeSe. A null or empty cursor gives an empty list. The
     * cursor and the helper are both closed before returning.
     */
    public ArrayList<OperatorListGeSe> getUtilityServices(Context cntx, int ServiceType) {
        DatabaseHelper dbh = new DatabaseHelper(cntx);
        Cursor cur = dbh.getParticularRecord(DatabaseHelper.sqtable_OperatorList, "ServiceType", "" + ServiceType);
        ArrayList<OperatorListGeSe> UBServiceArray = new ArrayList<OperatorListGeSe>();
        if (cur != null && cur.getCount() > 0) {
            // moveToFirst comes before the do-while so the first row is read. The loop ends when
            // moveToNext finds no further row.
            cur.moveToFirst();
            do {
                String ServiceID = cur.getString(cur.getColumnIndex("ServiceID"));
                String ServiceName = cur.getString(cur.getColumnIndex("ServiceName"));
                String SMSCode = cur.getString(cur.getColumnIndex("SMSCode"));

                OperatorListGeSe lstOpr = new OperatorListGeSe();

                lstOpr.setServiceId(ServiceID);
                lstOpr.setServiceName(ServiceName);
                lstOpr.setSMSCode(SMSCode);
                lstOpr.setServicemode(cur.getString(cur.getColumnIndex("ServiceMode")));
                lstOpr.setUBFlag(cur.getInt(cur.getColumnIndex("UBServices")));
                UBServiceArray.add(lstOpr);

            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();
        dbh.close();
        return UBServiceArray;
    }

    public void getServicesUtility() {
        // If baseP.hasPermissions returns false for the two storage permissions, they are
        // requested with request code 1 and no icons are requested on this call.
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        if (!baseP.hasPermissions(getActivity(), PERMISSIONS)) {
            //Permission is not granted
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 1);
        } else {
            if (oprArray != null && oprArray.size() > 0) {

                extBaseDir = baseP.GetExternalStorage();
                for (int i = 0; i < oprArray.size(); i++) {

                    // Example: service id "7" gives <external>/<appName>/7.jpg, the same path
                    // AdapterUtilityServices reads.
                    File iconFile = new File(extBaseDir.getAbsoluteFile() + "/" + CommonSettingGeSe.getAppName() + "/" + oprArray.get(i).getServiceId() + ".jpg");
                    // Icons are requested only when their file is missing, and only while the
                    // device reports an internet connection.
                    if (!iconFile.exists()) {
                        try {
                            if (baseP.isInternetConnected(getActivity())) {
                                baseP.requestForImageDownload(getActivity(), oprArray.get(i).getServiceId(), "0", TAG);
                                // Rebinds the rows so getView checks the icon files again.
                                adapterUtility.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            // Errors are printed, reported to Crashlytics and shown as a toast
                            // prefixed with TAG, and the loop then moves on to the next operator.
                            baseP.toastValidationMessage(getActivity(), TAG + " - " + getResources().getString(R.string.error_occured), R.drawable.error);
                        }
                    }
                }
            }
        }
    }

}
