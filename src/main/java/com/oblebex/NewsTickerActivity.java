/*
 * Shows BaseActivity's shared newsInfo text under a white title on the status-bar-coloured action
 * bar, and on back returns to HomePage instead of the previous stack entry.
 */
package com.oblebex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * Shows the whole news text fetched from the home ticker.
 */
public class NewsTickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_ticker);
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The title is wrapped in an HTML font tag and parsed with Html.fromHtml, so the label
        // renders white on the coloured bar.
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_news) + "</font>"));
        ((TextView) findViewById(R.id.news_text)).setText(newsInfo);
    }

    @Override
    public void onBackPressed() {
        // HomePage closed itself when it opened this screen.
        startActivity(new Intent(this, HomePage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // finish() runs after HomePage is started, so this screen does not stay on the stack below
        // the home screen.
        finish();
    }
}
