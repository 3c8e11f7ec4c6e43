/*
 * Shows the rows that Common_report parsed in a vertical RecyclerView. It keeps no data of its
 * own: onCreate passes the static Common_report.reportArray straight to CommenRptAdapter, so the
 * screen must be started only after that list was filled, as Common_report does. The Pagename
 * extra goes to the adapter and sertype is read from the intent. Menu and back handling follow the
 * same rules as the report form.
 */
package com.oblebex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.Constants;
import com.oblebex.CrashingReport.ExceptionHandler;

public class Common_reportList extends BaseActivity {

    String Pagename,SerType;
    RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_report_list);

        ActionBar ab = getSupportActionBar(); // get the ActionBar
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.statusBarColor));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.quickdhanrpt) + "</font>"));

        final Intent intent = getIntent();
        Pagename = intent.getStringExtra("Pagename");
        SerType = intent.getStringExtra("sertype");

        // Installs the crash handler only if one is not already the default.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Common_reportList.this));
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);

        // Uses the shared static list as it stands, without a copy. The adapter lays out each row
        // with commenn_report_row and also gets Pagename.
        CommenRptAdapter commenRptAdapter = new CommenRptAdapter(this, Common_report.reportArray, R.layout.commenn_report_row, Pagename);
        // A LinearLayoutManager gives a single vertical column of rows.
        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager2);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(commenRptAdapter);


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu depends on membership level: menu_rt at or above Constants.rtlevel, otherwise
        // sign-out only.
        if (Constants.membertype >= Constants.rtlevel) {
            inflater.inflate(R.menu.menu_rt, menu);
        } else
        {
            inflater.inflate(R.menu.menu_signout, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_recharge_status: {
                lastRechargeStatus(Common_reportList.this);
                return true;
            }


            case R.id.action_signout: {
                logout(Common_reportList.this);
                return true;
            }
        }
        // Unlisted item ids also return true.
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open start drawer is closed first. Otherwise the screen returns to HomePage with
        // CLEAR_TOP instead of going back to the report form.
        if (fullLayout != null && fullLayout.isDrawerOpen(Gravity.START)) {
            fullLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent i = new Intent(Common_reportList.this, HomePage.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

    }

}
