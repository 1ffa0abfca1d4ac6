/*
 * Sends order checks and redemptions as one-key JSON POSTs to URLs from the local config, and
 * answers product queries from that config without any network call. Each request goes through
 * post, which parses the body into a JSONObject for an Answer. post reports a transport failure as
 * 59994 and a body that is not JSON as 59993. The Answer then decides success or failure from the
 * body's "code" and calls the public listener. The config is read again from assets on every call.
 */
package com.ap.android.trunk.sdk.pub;

import android.app.Activity;

import com.ap.android.trunk.sdk.core.others.ErrorCodes;
import com.ap.android.trunk.sdk.core.utils.CoreUtils;
import com.ap.android.trunk.sdk.core.utils.VolleyListener;
import com.ap.android.trunk.sdk.pub.listener.APIAPListener;
import com.ap.android.trunk.sdk.pub.listener.APOrderCheckListener;
import com.ap.android.trunk.sdk.pub.listener.APRedeemListener;
import com.ap.android.trunk.sdk.pub.utils.PubConfig;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls that need no channel: checking an order, querying an IAP and redeeming a code.
 */
public class APPub {
    private Activity activity;

    public APPub(Activity activity) {
        this.activity = activity;
    }

    public void destroy() {
        activity = null;
    }

    // Code 200 means the caller's order is paid.
    public void checkOrder(Activity activity, final String orderId, final APOrderCheckListener listener) {
        // The order id is sent as "trade_no"; the listener is called on the main thread once
        // Volley answers.
        post(activity, PubConfig.loadLocalConfig(activity).getCheckResultAPI(), "trade_no", orderId,
                new Answer() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        // getInt throws JSONException when "code" is missing or not a number, and
                        // post reports that as 59993.
                        if (response.getInt("code") == 200) {
                            listener.onSuccess(orderId);
                        } else {
                            // Any code other than 200 becomes 55009 "order not paid"; the server's
                            // own code is dropped.
                            onFailure(55009, ErrorCodes.getErrorMsg(55009));
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        listener.onFailure(errCode, errMsg);
                    }
                });
    }

    /**
     * Answers synchronously on the calling thread. Cashiers are searched in config order and the
     * first one that sells the id wins; for example, id 1002 is looked up under the key "1002".
     */
    public void queryIAP(Activity activity, long iapId, APIAPListener listener) {
        for (PubConfig.PaymentCashier cashier : PubConfig.loadLocalConfig(activity).getCashierList()) {
            APIAP iap = cashier.getIAP(String.valueOf(iapId));
            if (iap != null) {
                listener.onSuccess(iap);
                return;
            }
        }
        // Reached when no cashier lists the id, including when the config has no cashiers at all.
        listener.onFailure(55008, ErrorCodes.getErrorMsg(55008));
    }

    // Code 200 answers what the code grants; any other code is the server's refusal.
    public void redeem(Activity activity, String code, final APRedeemListener listener) {
        post(activity, PubConfig.loadLocalConfig(activity).getRedeemAPI(), "redeem_code", code,
                new Answer() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        // A missing or non-numeric "code" throws here and is reported as 59993.
                        int status = response.getInt("code");
                        if (status == 200) {
                            // getString throws when "reward" is absent, so a 200 answer without a
                            // reward is reported as 59993.
                            listener.onSuccess(response.getString("reward"));
                        } else {
                            // Unlike checkOrder, the server's own code and msg reach the listener
                            // unchanged, such as 404 with its message; a missing msg gives an
                            // empty string.
                            onFailure(status, response.optString("msg"));
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        listener.onFailure(errCode, errMsg);
                    }
                });
    }

    /**
     * post hands the parsed body to this callback; post also calls onFailure itself for transport
     * and parse errors.
     */
    private interface Answer {
        void onResponse(JSONObject response) throws JSONException;

        void onFailure(int errCode, String errMsg);
    }

    // Network and body errors get the codes that APPay uses.
    private void post(Activity activity, String url, String key, String value, final Answer answer) {
        // The body is a JSON object with a single pair, such as {"redeem_code":"WELCOME"}.
        Map<String, Object> params = CoreUtils.buildMap(new String[] {key}, new Object[] {value});
        CoreUtils.requestAPI(activity, url, true, params, new VolleyListener() {
            @Override
            public void cancel() {}

            @Override
            public void success(Object o) {
                try {
                    // A body that is not a JSON object, such as an empty one, throws here and
                    // becomes 59993; a JSONException thrown inside onResponse lands in the same
                    // catch.
                    answer.onResponse(new JSONObject((String) o));
                } catch (JSONException e) {
                    answer.onFailure(59993, ErrorCodes.getErrorMsg(59993));
                }
            }

            @Override
            public void error(String s) {
                // The Volley error text is discarded, so every transport failure or non-2xx status
                // gives 59994.
                answer.onFailure(59994, ErrorCodes.getErrorMsg(59994));
            }

            @Override
            public void before() {}

            @Override
            public void after() {}
        });
    }
}
