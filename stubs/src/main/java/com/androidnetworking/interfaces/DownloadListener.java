// Stand-in for the Fast Android Networking library: callback of startDownload, called on the main
// thread once the file is written (or the download failed).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
