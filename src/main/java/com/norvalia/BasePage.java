/*
 * Holds static helpers shared by the screens, built around callWebService. That method shows the
 * single shared progress dialog, wraps an MRREQ carrying the session's mobile number and SMS
 * password in a SOAP 1.2 envelope, and posts it. When the answer arrives, it stores STCODE and
 * STMSG in ResponseString before closing the dialog and running the callback, so callers read
 * ResponseString inside their callback, as the AsyncLib requests and LoginLib do. The instance
 * methods fetch operator icons into a folder on external storage.
 */
package com.norvalia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.norvalia.BeansLib.CommonSettingGeSe;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.InterfaceLib.callback;

import org.json.JSONObject;

import java.io.File;

/**
 * Base of every screen: permission and network checks, the shared progress dialog, message
 * toasts, the SOAP request and icon downloads.
 */
public class BasePage extends AppCompatActivity {

    public static int permissionNessasory = 0;
    public static String ErrorSMSPin = "Please enter correct SMS pin";
    /**
     * There is one dialog for the whole app: each show replaces it and each close sets it to null,
     * so at most one is on screen.
     */
    private static ProgressDialog progressDialog;

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context, a null permission list and an empty list all count as granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network, the result is false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Shows the message beside the given icon. */
    public static void toastValidationMessage(Context context, String message, int icon) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // These paddings are in pixels, not density-independent units.
        layout.setPadding(24, 16, 24, 16);
        ImageView image = new ImageView(context);
        image.setImageResource(icon);
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(16, 0, 0, 0);
        layout.addView(image);
        layout.addView(text);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static void showProgressDialog(Context context) {
        // Closes any dialog still open, so a second request replaces the first dialog instead of
        // stacking another; whichever request answers first then closes it.
        closeProgressDialog();
        // A context that is not an Activity, or an Activity already finishing, gets no dialog
        // because a dialog needs a live window; the request is still sent.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public static void closeProgressDialog() {
        // Dismissing after the Activity's window is gone can throw; the error is logged and the
        // reference is cleared anyway.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    /** Wraps the MRREQ text, escaped, in a SOAP 1.2 envelope for the given web method. */
    public static String soapRequestdata(String xml, String method) {
        // The & is replaced first so that the & of the later &lt; and &gt; is not escaped again;
        // for example <A>x&y</A> becomes &lt;A&gt;x&amp;y&lt;/A&gt;. The whole MRREQ therefore
        // travels as text inside the method element.
        String escaped = xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<" + method + " xmlns=\"http://tempuri.org/\">" + escaped + "</" + method + ">"
                + "</soap12:Body></soap12:Envelope>";
    }

    /**
     * Posts one MRREQ (REQTYPE, the member's MOBILENO and SMSPWD, then the given fields) to the
     * web service with progress shown. STCODE and STMSG go to ResponseString and the MRRESP text to the callback; a failed call gives STCODE
     * "-1" with the common error and an empty result.
     */
    public static void callWebService(final Context context, String reqType, String fields, final String method, final callback cb) {
        showProgressDialog(context);
        // The session's mobile number and SMS password, trimmed, go into every request, so they
        // must be set before the call, as LoginLib does; the fields text follows them unchanged.
        String mrreq = "<MRREQ><REQTYPE>" + reqType + "</REQTYPE><MOBILENO>" + ResponseString.getMobno().trim()
                + "</MOBILENO><SMSPWD>" + ResponseString.getSmspwd().trim() + "</SMSPWD>" + fields + "</MRREQ>";
        // Posts to OtherService.asmx under the base URL; the method name serves as both the SOAP
        // element and the request tag.
        AndroidNetworking.post(CommonSettingGeSe.getURL() + "OtherService.asmx")
                .setContentType("application/soap+xml")
                .addByteBody(soapRequestdata(mrreq, method).getBytes())
                .setTag(method)
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        String result = "";
                        try {
                            // The JSON is cut from the first { to the last } of the reply, which
                            // drops the SOAP wrapping around it. If there is no {, indexOf gives
                            // -1 and substring throws, which is handled as a failure.
                            JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1))
                                    .getJSONObject("MRRESP");
                            ResponseString.setStcode(jo.getString("STCODE"));
                            // optString gives "" when STMSG is missing, and its text form when
                            // STMSG is an array or object.
                            ResponseString.setStmsg(jo.optString("STMSG"));
                            // The result is the whole MRRESP object as text, so callers parse
                            // STMSG from it themselves.
                            result = jo.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // After a parse failure, STCODE becomes "-1" and the result stays "".
                            failed(context);
                        }
                        // The dialog closes before the callback, so a callback that starts another
                        // request gets a fresh dialog.
                        closeProgressDialog();
                        cb.run(result);
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(method, anError.getErrorCode() + "-" + anError.getErrorDetail());
                        failed(context);
                        closeProgressDialog();
                        // The callback still runs, with an empty result, so callers must check
                        // STCODE before parsing.
                        cb.run("");
                    }
                });
    }

    /**
     * Sets the shared status every caller checks: "-1" never equals the success code "0", and
     * STMSG becomes the app's common error text for display.
     */
    private static void failed(Context context) {
        ResponseString.setStcode("-1");
        ResponseString.setStmsg(context.getResources().getString(R.string.common_error));
    }

    public File GetExternalStorage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Downloads the icon imgname.jpg (the service id's icon when imgname is "0") into
     * <external>/<app name>/, where the adapters look for it.
     */
    public void requestForImageDownload(Context context, String serviceId, String imgname, final String tag) {
        // An image name of "0" means the icon is named after the service id: service id 12 with
        // image 0 gives 12.jpg, while image 55 gives 55.jpg.
        String name = imgname.equals("0") ? serviceId : imgname;
        // The folder is the app name under external storage, and the download writes into that
        // same path.
        File dir = new File(GetExternalStorage().getAbsoluteFile() + "/" + CommonSettingGeSe.getAppName());
        AndroidNetworking.download(CommonSettingGeSe.getURL() + "OperatorImages/" + name + ".jpg", dir.getAbsolutePath(), name + ".jpg")
                .setTag(tag)
                .setPriority(Priority.MEDIUM)
                .build()
                .startDownload(new DownloadListener() {
                    // Completion and errors are only logged; the caller is not told either way.
                    @Override
                    public void onDownloadComplete() {
                        Log.d(tag, "icon " + name + " downloaded");
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.d(tag, "icon " + name + ": " + anError.getErrorDetail());
                    }
                });
    }
}
