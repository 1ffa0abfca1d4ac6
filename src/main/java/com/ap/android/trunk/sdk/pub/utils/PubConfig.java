/*
 * Wraps the JSON config read from an asset and exposes its settings through getters that read the
 * JSON on every call. loadLocalConfig opens and parses the asset each time it is called, so each
 * caller gets a fresh instance. Missing keys give empty strings, false or an empty cashier list
 * rather than errors. Each cashier wraps its own JSON object and turns product entries into APIAP
 * only when asked.
 */
package com.ap.android.trunk.sdk.pub.utils;

import android.content.Context;

import com.ap.android.trunk.sdk.pub.APIAP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config that the packaging tool writes into the APK's assets.
 */
public class PubConfig {
    private static final String CONFIG_ASSET = "appic_pub_config.json";
    private final JSONObject config;

    private PubConfig(JSONObject config) {
        this.config = config;
    }

    public static PubConfig loadLocalConfig(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            // The "\\A" delimiter makes next() return the whole stream as one token; an empty
            // asset throws NoSuchElementException, which is caught below just like a missing file
            // or bad JSON.
            return new PubConfig(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            // Every failure becomes an unchecked exception, so callers such as the APPub methods
            // throw instead of reporting to their listener.
            throw new IllegalStateException("cannot read " + CONFIG_ASSET, e);
        }
    }

    public boolean isPayOpen() {
        // False when the key is absent.
        return config.optBoolean("pay_open");
    }

    public List<PaymentCashier> getCashierList() {
        List<PaymentCashier> cashierList = new ArrayList<>();
        JSONArray cashiers = config.optJSONArray("cashiers");
        // A missing "cashiers" array gives an empty list, and the list keeps the order of the
        // config.
        for (int i = 0; cashiers != null && i < cashiers.length(); i++) {
            cashierList.add(new PaymentCashier(cashiers.optJSONObject(i)));
        }
        return cashierList;
    }

    public String getContactInfo() {
        return config.optString("contact_info");
    }

    public String getCurrency() {
        return config.optString("currency");
    }

    public String getPayAppName() {
        return config.optString("pay_app_name");
    }

    public String getPreorderAPI() {
        return config.optString("preorder_api");
    }

    public String getCheckResultAPI() {
        return config.optString("check_result_api");
    }

    public String getRedeemAPI() {
        return config.optString("redeem_api");
    }

    public static class PaymentCashier {
        private final JSONObject cashier;

        PaymentCashier(JSONObject cashier) {
            this.cashier = cashier;
        }

        public String getProvider() {
            return cashier.optString("provider");
        }

        public String getProviderName() {
            return cashier.optString("provider_name");
        }

        // The name of the provider's drawable.
        public String getProviderIcon() {
            return cashier.optString("provider_icon");
        }

        // Null when this cashier does not sell the product.
        public APIAP getIAP(String iapId) {
            // Product ids are the string keys of the cashier's "iaps" object, such as "1001"; a
            // key that is not there returns null.
            JSONObject iap = cashier.optJSONObject("iaps").optJSONObject(iapId);
            return iap == null ? null : new APIAP(iap);
        }
    }
}
