/*
 * Builds a swipeable pager of bill-service pages. The ub_titles string array sets both the number
 * of tabs and their labels. Each page is a UBFragment chosen only by its index. The TabLayout is
 * bound to the pager so that taps and swipes stay in step. Back first closes the inherited
 * navigation drawer if it is open; otherwise the screen finishes and brings HomePage forward.
 */
package com.oblebex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvalia.UBFragment;

/**
 * Bill payment: one tab per bill service type, each a UBFragment.
 */
public class UBHome extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ub_home);
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_billpayment) + "</font>"));
        // final because the anonymous adapter reads it: its length is the page count, so
        // UBFragment.newInstance receives positions 0 to length-1, and a new array entry adds a
        // tab.
        final String[] titles = getResources().getStringArray(R.array.ub_titles);
        ViewPager pager = (ViewPager) findViewById(R.id.ub_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment is resumed;
        // neighbouring pages stay created but not resumed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return UBFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabs = (TabLayout) findViewById(R.id.ub_tabs);
        // Scrollable mode lets tabs keep their natural width instead of being squeezed into the
        // bar.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tab labels come from the adapter's getPageTitle.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public void onBackPressed() {
        // fullLayout is tested for null before use; an open drawer takes the first back press, so
        // the screen stays.
        if (fullLayout != null && fullLayout.isDrawerOpen(GravityCompat.START)) {
            fullLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            Intent in = new Intent(this, HomePage.class);
            // CLEAR_TOP brings an existing HomePage forward and drops the activities above it in
            // the task.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
        }
    }
}
