// Stand-in for the PaySprint merchant onboarding SDK screen (not part of this build): it
// onboards no one and finishes at once with RESULT_OK and extras status=false, response=2 and a
// message saying so.
package com.paysprint.onboardinglib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HostActivity extends Activity {
    /** The response code handed back: onboarding not done. */
    public static final int RESPONSE_NOT_AVAILABLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent()
                .putExtra("status", false)
                .putExtra("response", RESPONSE_NOT_AVAILABLE)
                .putExtra("message", "Merchant onboarding is not available in this build");
        setResult(RESULT_OK, result);
        finish();
    }
}
