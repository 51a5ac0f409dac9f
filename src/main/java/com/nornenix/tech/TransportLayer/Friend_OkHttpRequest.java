/*
 * Builds a JSON body from the stored user name, password and device id, and POSTs it to the
 * keepalive path with a 30-second timeout through Friend_HttpRequestClass. Results come back
 * through OkHttpResponseEvents: okHttpResponse with the body text on a 2xx answer, and
 * okHttpErrorResponse on a network failure or any other status. Both events run on OkHttp's
 * background thread, not the main thread.
 */
package com.nornenix.tech.TransportLayer;

import android.content.Context;

import com.nornenix.tech.Utilities.Friend_PrefManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;

/**
 * Keep-alive: sends the stored user name, password and device id to the provisioning server and
 * passes its answer on.
 */
public class Friend_OkHttpRequest {

    public interface OkHttpResponseEvents {
        void okHttpResponse(String s);

        void okHttpErrorResponse();
    }

    private final Context context;
    private final OkHttpResponseEvents events;

    public Friend_OkHttpRequest(Context context, OkHttpResponseEvents events) {
        this.context = context;
        this.events = events;
    }

    public void sendKeepAlive() {
        Friend_PrefManager prefManager = new Friend_PrefManager(context);
        JSONObject body = new JSONObject();
        // A null preference value is written as JSON null in the body.
        body.put("username", prefManager.getUserName());
        body.put("password", prefManager.getPassword());
        body.put("imei", prefManager.getImei());
        new Friend_HttpRequestClass(context).sendHttpsRequest("keepalive", 30, null, body.toJSONString().getBytes(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                events.okHttpErrorResponse();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response even when reading the body throws.
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        events.okHttpResponse(r.body().string());
                    } else {
                        events.okHttpErrorResponse();
                    }
                }
            }
        });
    }
}
