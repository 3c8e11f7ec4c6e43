/*
 * Lists the single changemobileno entry in the platform's plain one-line layout; a tap on any row
 * starts ChangeMobNo.
 */
package com.oblebex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

/**
 * Settings list; Change Mobile No opens ChangeMobNo.
 */
public class settingList extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_list);
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_settings) + "</font>"));
        ListView list = (ListView) findViewById(R.id.setting_listview);
        // simple_list_item_1 has its own text view, so a plain ArrayAdapter can fill it from the
        // string array.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getResources().getString(R.string.changemobileno)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is ignored, so every row, now just one, opens ChangeMobNo.
                startActivity(new Intent(settingList.this, ChangeMobNo.class));
            }
        });
    }
}
