/*
 * Builds a download for a URL and target file; startDownload fetches it with OkHttp on a new
 * thread, copies the body into the file in 8 KB reads, and posts completion or an ANError to the
 * main looper.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the androidnetworking library, which is not served: downloads a URL into a file
 * through OkHttp on a background thread, reporting progress.
 */
public class AndroidNetworking {

    public static DownloadBuilder download(String url, String dirPath, String fileName) {
        return new DownloadBuilder(url, new File(dirPath, fileName));
    }

    public static class DownloadBuilder {
        private final String url;
        private final File file;
        private OkHttpClient client = new OkHttpClient();

        DownloadBuilder(String url, File file) {
            this.url = url;
            this.file = file;
        }

        /**
         * The tag is dropped here, so a request can't be cancelled by tag as it can in the
         * library.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }

    public static class DownloadRequest {
        private final DownloadBuilder builder;
        private DownloadProgressListener progressListener;

        DownloadRequest(DownloadBuilder builder) {
            this.builder = builder;
        }

        public DownloadRequest setDownloadProgressListener(DownloadProgressListener listener) {
            progressListener = listener;
            return this;
        }

        public void startDownload(DownloadListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try (Response response = builder.client.newCall(new Request.Builder().url(builder.url).build()).execute()) {
                    if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
                    long total = response.body().contentLength();
                    byte[] buf = new byte[8192];
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(builder.file)) {
                        int n;
                        while ((n = in.read(buf)) >= 0) {
                            out.write(buf, 0, n);
                            // Each call passes only the bytes of this read, unlike the library,
                            // whose bytesDownloaded is the running total.
                            if (progressListener != null) progressListener.onProgress(n, total);
                        }
                    }
                    main.post(listener::onDownloadComplete);
                } catch (Exception e) {
                    main.post(() -> listener.onError(new ANError("Download of " + builder.url + " failed", e)));
                }
            }, "AndroidNetworking").start();
        }
    }
}
