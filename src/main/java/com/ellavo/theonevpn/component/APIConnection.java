/*
 * Sends JSON GET requests through one shared Volley queue and hands each outcome to a Listener.
 * init creates the shared instance once per process, and get queues a request and returns at once,
 * so the listener is called later, not during get.
 */
package com.ellavo.theonevpn.component;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * JSON GETs to the gateway API. Results arrive on the main thread.
 */
public class APIConnection {

    /**
     * errorMessage is null on success and data is null on failure, so callers branch on
     * errorMessage.
     */
    public interface Listener {
        void onResult(String errorMessage, JSONObject data);
    }

    public static APIConnection shared;

    private RequestQueue requestQueue;

    /**
     * A second call keeps the existing instance, so the queue stays built on the first caller's
     * context.
     */
    public static void init(Context context) {
        if (shared == null) {
            shared = new APIConnection(context);
        }
    }

    public APIConnection(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public void get(String url, final Listener listener) {
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResult(null, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With an error status from the server the message is "HTTP" plus that
                        // code, e.g. a 500 reply gives "HTTP 500". When no response arrived at
                        // all, it falls back to the error's toString.
                        String message = error.networkResponse != null
                                ? "HTTP " + error.networkResponse.statusCode : error.toString();
                        listener.onResult(message, null);
                    }
                }));
    }
}
