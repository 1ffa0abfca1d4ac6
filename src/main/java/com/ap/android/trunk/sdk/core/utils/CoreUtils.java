/*
 * Small helpers shared by the SDK: pairing keys with values into a map, formatting prices to two
 * decimals, looking up drawables by name, and sending JSON requests through one lazily built
 * Volley queue. requestAPI turns the params map into a UTF-8 JSON body and calls the listener's
 * before() before queueing. The answer then goes through after() and then success or error.
 */
package com.ap.android.trunk.sdk.core.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CoreUtils {
    /**
     * Built on the first requestAPI call from the application context and reused by every later
     * call, so it does not hold on to the caller's activity.
     */
    private static RequestQueue requestQueue;

    /**
     * Keys and values pair by index, so values must be at least as long as keys or an
     * ArrayIndexOutOfBoundsException is thrown; a repeated key keeps its last value.
     */
    public static Map<String, Object> buildMap(String[] keys, Object[] values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    // 6.5 becomes "6.50".
    public static String limit2Float(float value) {
        // Locale.US keeps the dot as separator, so a German device still gives "6.50" and not
        // "6,50".
        return String.format(Locale.US, "%.2f", value);
    }

    public static int getDrawableIdentifier(Context context, String name) {
        return IdentifierGetter.getIdentifier(context, name, "drawable");
    }

    /**
     * Sends params as a JSON body. Volley answers on the main thread, where after() comes before
     * success(body) or error(message).
     */
    public static void requestAPI(Context context, String url, boolean post,
                                  Map<String, Object> params, final VolleyListener listener) {
        // The body is serialised once, here, so later changes to params do not alter the request;
        // an empty map sends "{}".
        final byte[] body = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
        StringRequest request = new StringRequest(post ? Request.Method.POST : Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.after();
                        listener.success(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.after();
                        // Only the error's string form reaches the listener; the status code and
                        // response body are not passed on.
                        listener.error(String.valueOf(error));
                    }
                }) {
            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Order states change on the server, so no answer may come from the cache.
        request.setShouldCache(false);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // before() runs synchronously on the calling thread, so it always finishes before any
        // answer can arrive.
        listener.before();
        requestQueue.add(request);
    }
}
