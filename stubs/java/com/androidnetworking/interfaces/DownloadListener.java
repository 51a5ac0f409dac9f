package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for the androidnetworking library, which is not served: the end of a download, told
 * on the main thread.
 */
public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError anError);
}
