// Stand-in for the PermissionMadeEasy library: asks for groups of runtime permissions through
// ActivityCompat and reports the outcome to a PermissionListener. Built with
// PermissionHelper.Builder().with(activity).requestCode(..).setPermissionResultCallback(..)
// .askFor(..).rationalMessage(..).build().
package com.somesh.permissionmadeeasy.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.somesh.permissionmadeeasy.enums.Permission;
import com.somesh.permissionmadeeasy.intefaces.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class PermissionHelper {
    private final Activity activity;
    private final int requestCode;
    private final PermissionListener listener;
    private final String[] permissions;
    private final String rationalMessage;

    private PermissionHelper(PermissionHelperBuilder builder) {
        this.activity = builder.activity;
        this.requestCode = builder.requestCode;
        this.listener = builder.listener;
        this.permissions = builder.permissions.toArray(new String[0]);
        this.rationalMessage = builder.rationalMessage;
    }

    public static PermissionHelperBuilder Builder() {
        return new PermissionHelperBuilder();
    }

    public static class PermissionHelperBuilder {
        private Activity activity;
        private int requestCode;
        private PermissionListener listener;
        private final Set<String> permissions = new LinkedHashSet<>();
        private String rationalMessage;

        public PermissionHelperBuilder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public PermissionHelperBuilder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public PermissionHelperBuilder setPermissionResultCallback(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public PermissionHelperBuilder askFor(Permission... groups) {
            for (Permission group : groups) {
                for (String name : group.getPermissions()) {
                    permissions.add(name);
                }
            }
            return this;
        }

        /** Shown before asking when the system says a rationale should be given. */
        public PermissionHelperBuilder rationalMessage(String message) {
            this.rationalMessage = message;
            return this;
        }

        public PermissionHelper build() {
            if (activity == null) {
                throw new IllegalStateException("PermissionHelper needs with(activity)");
            }
            return new PermissionHelper(this);
        }
    }

    /**
     * Asks for the permissions not yet granted; when all are granted already, calls
     * onPermissionsGranted at once.
     */
    public void requestPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionsGranted(requestCode, new ArrayList<>(Arrays.asList(permissions)));
            }
            return;
        }
        String[] toAsk = missing.toArray(new String[0]);
        if (rationalMessage != null && needsRationale(toAsk)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationalMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, toAsk, requestCode))
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        if (listener != null) {
                            listener.onPermissionsDenied(requestCode, missing);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, toAsk, requestCode);
        }
    }

    /**
     * To be called from the activity's onRequestPermissionsResult. For this helper's request
     * code, reports the asked permissions that are granted and those that are denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || listener == null) {
            return;
        }
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : this.permissions) {
            int index = indexOf(permissions, permission);
            boolean ok = index >= 0 && index < grantResults.length
                    ? grantResults[index] == PackageManager.PERMISSION_GRANTED
                    : isGranted(permission);
            (ok ? granted : denied).add(permission);
        }
        if (!granted.isEmpty()) {
            listener.onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            listener.onPermissionsDenied(requestCode, denied);
        }
    }

    private boolean needsRationale(String[] names) {
        for (String name : names) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static int indexOf(String[] names, String name) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
