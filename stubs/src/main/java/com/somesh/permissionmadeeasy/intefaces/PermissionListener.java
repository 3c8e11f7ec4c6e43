// Stand-in for the PermissionMadeEasy library (its package is spelled "intefaces"): the result
// of PermissionHelper, with the manifest names granted or denied.
package com.somesh.permissionmadeeasy.intefaces;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionsGranted(int requestCode, ArrayList<String> permissionsGranted);

    void onPermissionsDenied(int requestCode, ArrayList<String> permissionsDenied);
}
