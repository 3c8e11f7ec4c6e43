/*
 * Shows a DMRCMNHorizontalPagerFragment in frame_container after storing the launch intent's SPTP
 * extra in the static Constants.SPTP, and uses a white title when SPTP is "12". Back closes an
 * open navigation drawer first; otherwise it empties Constants.SPTP and finishes.
 */
package com.oblebex;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvalia.Constants;
import com.novitytech.dmrcmnmoneytransfer.DMRCMNHorizontalPagerFragment;

public class DMRCMNHome extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dmrcmn_mtransfer_home);

        final ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        Constants.SPTP = getIntent().getStringExtra("SPTP");
        if (Constants.SPTP.equals("12")){
            ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.mtransfer3) + "</font>"));
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment the container already holds before adding the new
        // pager.
        ft.replace(R.id.frame_container, new DMRCMNHorizontalPagerFragment());
        ft.commit();

    }

    @Override
    public void onBackPressed() {
        if (fullLayout != null && fullLayout.isDrawerOpen(GravityCompat.START)) {
            fullLayout.closeDrawer(GravityCompat.START);
        } else {
            // Emptying the static value on exit keeps a later screen from reading this launch's
            // SPTP.
            Constants.SPTP = "";
            finish();
        }

    }
}
