package com.androidnetworking.interfaces;

/**
 * Stand-in for the androidnetworking library, which is not served: download progress, told after
 * each read with the bytes of that read; totalBytes is -1 when the server gives no length.
 */
public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
