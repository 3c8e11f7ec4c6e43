// Stand-in for the Fast Android Networking library: a request and its builders.
// The request runs with HttpURLConnection on a small pool of background threads; the listener is
// called on the main looper (new Handler(Looper.getMainLooper()).post). An answer with status
// 400 or more gives ANError(code, body, "responseFromServerError"); no answer gives
// ANError(0, null, "connectionError"). The tag only names the request in the log; the priority
// is accepted and requests run in the order they are submitted. A download writes the body to dirPath/fileName (creating
// the folder) and then calls onDownloadComplete.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {
    private static final String LOG_TAG = "AndroidNetworking";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The library sends its requests through OkHttp on an executor of its own. This stub opens a
     * plain HttpURLConnection on four daemon threads instead, so no OkHttp client, interceptor or
     * cache setting takes part in these requests.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final String method;
    private final String url;
    private final String contentType;
    private final byte[] body;
    private final Object tag;
    private final File downloadFile;

    private ANRequest(String method, String url, String contentType, byte[] body, Object tag,
                      File downloadFile) {
        this.method = method;
        this.url = url;
        this.contentType = contentType;
        this.body = body;
        this.tag = tag;
        this.downloadFile = downloadFile;
    }

    public static class PostRequestBuilder {
        private final String url;
        private String contentType;
        private byte[] body;
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public PostRequestBuilder addByteBody(byte[] bytes) {
            this.body = bytes;
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            // Accepted for the callers; requests run in the order they are submitted.
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, contentType, body == null ? new byte[0] : body, tag,
                    null);
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            // Accepted for the callers; requests run in the order they are submitted.
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, null, null, tag, new File(dirPath, fileName));
        }
    }

    /** Sends the request; the answer's text goes to listener.onResponse on the main thread. */
    public void getAsString(StringRequestListener listener) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = open();
                int code = conn.getResponseCode();
                String text = readText(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (code >= 400) {
                    fail(listener, new ANError(code, text, "responseFromServerError", null));
                } else {
                    onMain(() -> listener.onResponse(text));
                }
            } catch (IOException e) {
                fail(listener, new ANError(0, null, "connectionError", e));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /** Fetches the URL into the file named at download(); then listener.onDownloadComplete. */
    public void startDownload(DownloadListener listener) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = open();
                int code = conn.getResponseCode();
                if (code >= 400) {
                    String text = readText(conn.getErrorStream());
                    fail(listener, new ANError(code, text, "responseFromServerError", null));
                    return;
                }
                File dir = downloadFile.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    fail(listener, new ANError(0, null, "fileError",
                            new IOException("Cannot create folder " + dir)));
                    return;
                }
                // Written under a temporary name first, so the file appears only when complete.
                File part = new File(downloadFile.getPath() + ".part");
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    copy(in, out);
                }
                boolean replaced = !downloadFile.exists() || downloadFile.delete();
                if (!replaced || !part.renameTo(downloadFile)) {
                    part.delete();
                    fail(listener, new ANError(0, null, "fileError",
                            new IOException("Cannot write " + downloadFile)));
                    return;
                }
                onMain(listener::onDownloadComplete);
            } catch (IOException e) {
                fail(listener, new ANError(0, null, "connectionError", e));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(targetUrl(url)).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    contentType != null ? contentType : "application/octet-stream");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return conn;
    }

    /** The URL with its scheme, host and port replaced by the redirect setting, when set. */
    static String targetUrl(String url) throws IOException {
        String redirect = System.getProperty(AndroidNetworking.REDIRECT_PROPERTY);
        if (redirect == null || redirect.trim().isEmpty()) {
            return url;
        }
        String base = redirect.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + new URL(url).getFile();
    }

    private void fail(StringRequestListener listener, ANError error) {
        Log.d(LOG_TAG, "request " + tag + " failed: " + error);
        onMain(() -> listener.onError(error));
    }

    private void fail(DownloadListener listener, ANError error) {
        Log.d(LOG_TAG, "download " + tag + " failed: " + error);
        onMain(() -> listener.onError(error));
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copy(stream, buffer);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
    }
}
