// Stand-in for the Fino card-reader MATM SDK screen (needs a card reader; not part of this
// build): it makes no transaction and finishes at once with RESULT_OK and extras status=false,
// a message saying so, and the referenceNumber it was given.
package com.service.finopayment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Hostnew extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent()
                .putExtra("status", false)
                .putExtra("message", "No card reader in this build: no transaction was made")
                .putExtra("referenceNumber", getIntent().getStringExtra("referenceNumber"));
        setResult(RESULT_OK, result);
        finish();
    }
}
