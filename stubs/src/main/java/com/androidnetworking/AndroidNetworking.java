// Stand-in for the Fast Android Networking library: the entry point, post(url) and
// download(url, dirPath, fileName). Requests are real HTTP (see ANRequest).
// Setting: the Java system property "androidnetworking.redirect" (e.g. "http://127.0.0.1:54321"),
// read at each request; when set, the scheme, host and port of every URL are replaced with it and
// the path and query are kept.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {
    public static final String REDIRECT_PROPERTY = "androidnetworking.redirect";

    private AndroidNetworking() {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
