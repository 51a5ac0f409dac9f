/*
 * Sends one asynchronous HTTPS POST with an octet-stream body, through a new OkHttpClient built
 * for each call with the given connect and read timeouts. The host is the part of the stored
 * domain names before the first semicolon, and the port is BASE_PORT. The call is queued on
 * OkHttp's dispatcher, so the method returns before any answer arrives, and the callback runs on a
 * background thread.
 */
package com.nornenix.tech.TransportLayer;

import android.content.Context;

import com.nornenix.tech.Tunnel.Friend_ConfigurationConstants;
import com.nornenix.tech.Utilities.Friend_PrefManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import opt.log.OmLogger;

/**
 * Plain HTTPS sender to the provisioning server: the first host of the stored domain names, at
 * the provisioning port.
 */
public class Friend_HttpRequestClass {
    private final Context context;

    public Friend_HttpRequestClass(Context context) {
        this.context = context;
    }

    /**
     * POSTs body to https://host:port/path. The answer goes to callback, or is only logged when
     * callback is null.
     */
    public void sendHttpsRequest(String path, int timeoutSeconds, Map<String, String> headers, byte[] body, Callback callback) {
        // For example, a stored value "a.example;b.example" gives the host "a.example"; a value
        // with no semicolon is used whole.
        String host = new Friend_PrefManager(context).getDomainNames().split(";")[0];
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        Request.Builder request = new Request.Builder()
                .url("https://" + host + ":" + Friend_ConfigurationConstants.BASE_PORT + "/" + path)
                .post(RequestBody.create(body, MediaType.get("application/octet-stream")));
        // request.header replaces any earlier value of the same name rather than adding a second
        // one.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // With no callback given, failures and status codes are only logged.
        client.newCall(request.build()).enqueue(callback != null ? callback : new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OmLogger.logger.info("HttpRequest", path + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                OmLogger.logger.info("HttpRequest", path + " answered " + response.code());
                // Closing the response frees its connection, since this path never reads the body.
                response.close();
            }
        });
    }
}
