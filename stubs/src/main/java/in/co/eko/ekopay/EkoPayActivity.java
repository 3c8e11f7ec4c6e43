// Stand-in for the Eko AEPS SDK screen (needs a fingerprint device and the bank; not part of
// this build): it makes no transaction and finishes at once with RESULT_CANCELED and a "result"
// extra (JSON text) that says so.
package in.co.eko.ekopay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class EkoPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result;
        try {
            result = new JSONObject()
                    .put("status", "failed")
                    .put("message", "AEPS device not available in this build: no transaction was made")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_CANCELED, new Intent().putExtra("result", result));
        finish();
    }
}
