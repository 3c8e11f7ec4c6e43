// Stand-in for the EasyLocationUtility library: callback of
// EasyLocationUtility.getCurrentLocationUpdates, called on the main thread.
package com.dmgdesignuk.locationutils.easylocationutility;

import android.location.Location;

public interface LocationRequestCallback {
    void onLocationResult(Location location);

    void onFailedRequest(String message);
}
