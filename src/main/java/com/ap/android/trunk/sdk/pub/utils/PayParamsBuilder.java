/*
 * Builds the provider's own part of a preorder request body from a product. For "alipay_wap", a
 * price of 650 hundredths becomes total_amount "6.50". Every other provider gets the raw 650 as
 * total_fee, plus the channel product id.
 */
package com.ap.android.trunk.sdk.pub.utils;

import com.ap.android.trunk.sdk.core.utils.CoreUtils;
import com.ap.android.trunk.sdk.pub.APIAP;

import java.util.Map;

public class PayParamsBuilder {
    // The provider's own parameters of the preorder body; alipay takes the amount in yuan.
    public static Map<String, Object> build(String provider, APIAP iap) {
        if ("alipay_wap".equals(provider)) {
            return CoreUtils.buildMap(new String[] {"subject", "total_amount"},
                    new Object[] {iap.getProductName(), CoreUtils.limit2Float(iap.getPrice() / 100.0F)});
        }
        return CoreUtils.buildMap(new String[] {"body", "total_fee", "product_id"},
                new Object[] {iap.getProductName(), iap.getPrice(), iap.getChannelIAPID()});
    }
}
