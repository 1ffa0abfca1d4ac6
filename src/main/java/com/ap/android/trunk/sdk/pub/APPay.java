/*
 * Runs one in-app purchase from cashier choice to server confirmation. pay reads the local config
 * and picks a cashier, directly when only one is configured or through a selection dialog
 * otherwise. It then asks the preorder API for a server order and hands the enriched reply to the
 * channel's pay. Whatever the channel reports, and whenever the host calls onResume,
 * checkOrderStatus polls the check-result API behind a progress dialog; a 200 reply reports
 * success once, and running out of attempts offers a fail-or-recheck prompt. The activity and
 * remoteOrderId fields mark an order in progress and are cleared when it succeeds or fails.
 */
package com.ap.android.trunk.sdk.pub;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ap.android.trunk.sdk.core.APCore;
import com.ap.android.trunk.sdk.core.base.channel.Channel;
import com.ap.android.trunk.sdk.core.base.listener.CallbackListener;
import com.ap.android.trunk.sdk.core.others.ErrorCodes;
import com.ap.android.trunk.sdk.core.utils.CoreUtils;
import com.ap.android.trunk.sdk.core.utils.IdentifierGetter;
import com.ap.android.trunk.sdk.core.utils.LogUtils;
import com.ap.android.trunk.sdk.core.utils.VolleyListener;
import com.ap.android.trunk.sdk.pub.listener.APPayListener;
import com.ap.android.trunk.sdk.pub.utils.PayParamsBuilder;
import com.ap.android.trunk.sdk.pub.utils.PubConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APPay {
    private static final String TAG = "APPay";
    /**
     * Attempts per poll run: a run that never sees 200 makes five requests and waits 1.5 s after
     * each, so about 7.5 s plus request time before the recheck prompt appears.
     */
    private static final int MAX_CHECK_TIMES = 5;
    private static final long CHECK_DELAY_MS = 1500L;
    private Channel channel;
    private Activity activity;
    private String orderId;
    private String iapId;
    private String productName;
    private int price;
    private APPayListener listener;
    /**
     * Server order id taken from the preorder reply and sent as order_id when polling; it is set
     * only after a valid preorder reply and cleared on success or failure.
     */
    private String remoteOrderId;
    /**
     * While this prompt or checkDialog is showing, checkOrderStatus returns early, so a resume
     * during a poll or while the prompt is up does not start a second run.
     */
    private Dialog resultDialog;
    private Dialog checkDialog;
    /**
     * Guards listener.paySuccess so it fires at most once for this instance; the flag is never
     * reset.
     */
    private boolean successNotified = false;

    /**
     * Both ids are stored before the null checks, so a null id is only logged and the object is
     * still built with it.
     */
    public APPay(String orderId, String iapId) {
        this.orderId = orderId;
        this.iapId = iapId;

        if (this.orderId == null) {
            Log.e(TAG, "order id must not be null");
            return;
        }

        if (this.iapId == null) {
            Log.e(TAG, "iap id must not be nul");
            return;
        }
    }

    /**
     * The first non-null channel is kept; later calls leave it unchanged.
     */
    public void setChannel(Channel channel) {
        if (this.channel == null) {
            this.channel = channel;
        }
    }

    /**
     * Starts one poll run from attempt 0. It is reached from onResume, from both channel pay
     * callbacks and from the recheck button.
     */
    private void checkOrderStatus() {
        LogUtils.i(TAG, "this order: " + remoteOrderId + "'s relied activity resumed or manually "
                + "click the recheck button, trying to check order status....");

        // onResume can come before pay, during the preorder or after the order ended: no order to check.
        if (activity == null || remoteOrderId == null) {
            LogUtils.i(TAG, "no order in progress, nothing to check.");
            return;
        }

        if ((checkDialog != null && checkDialog.isShowing()) || (resultDialog != null && resultDialog.isShowing())) {
            LogUtils.i(TAG, "this order is still in checking state...");
            return;
        }

        LogUtils.i(TAG, "now start checking order state.");

        // checkDialog must be assigned before pollOrderState runs, because handleCheckResult
        // dismisses it when the run ends.
        checkDialog = new ProgressDialog(activity);
        ((ProgressDialog) checkDialog).setMessage(activity.getString(IdentifierGetter.getStringIdentifier(
                activity, "dialog_pay_result_check_text")));
        checkDialog.setCancelable(false);
        checkDialog.show();
        pollOrderState(0, CHECK_RESULT.UNKNOWN);
    }

    /**
     * Ends a poll run: SUCCESS notifies the listener and clears the order, FAILED reports 55009,
     * and UNKNOWN keeps the order so the recheck prompt can start another run.
     */
    private void handleCheckResult(CHECK_RESULT checkResult) {
        checkDialog.dismiss();

        switch (checkResult) {
            case SUCCESS:
                if (!successNotified) {
                    successNotified = true;
                    listener.paySuccess(iapId, orderId);
                }
                // With both cleared, later onResume calls find no order and return at once.
                remoteOrderId = null;
                activity = null;
                break;
            case FAILED:
                failPayWithCode(55009);
                break;
            case UNKNOWN:
                showRecheckDialog();
                break;
        }
    }

    /**
     * Non-cancelable prompt showing the configured contact info. The failed button ends the order
     * with 55009; the recheck button starts a fresh run of five attempts.
     */
    private void showRecheckDialog() {
        LogUtils.i(TAG, "show options dialog...");
        resultDialog = new Dialog(activity,
                IdentifierGetter.getStyleIdentifier(activity, "appic_paySelectDialog"));
        final View resultView = activity.getLayoutInflater().inflate(IdentifierGetter.getLayoutIdentifier(
                activity, "appic_pay_check"), null);
        TextView phoneView = resultView.findViewById(IdentifierGetter.getIDIdentifier(
                activity, "appic_pay_check_phoneView"));
        View failedBtn = resultView.findViewById(IdentifierGetter.getIDIdentifier(activity,
                "appic_pay_check_failedBtn"));
        View recheckBtn = resultView.findViewById(IdentifierGetter.getIDIdentifier(activity,
                "appic_pay_check_recheckBtn"));

        phoneView.setText(PubConfig.loadLocalConfig(APCore.getContext()).getContactInfo());
        failedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();
                failPayWithCode(55009);
            }
        });
        recheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();
                checkOrderStatus();
            }
        });
        resultDialog.setContentView(resultView);
        resultDialog.setCancelable(false);
        resultDialog.show();
    }

    // Queries the order state up to MAX_CHECK_TIMES, waiting CHECK_DELAY_MS between attempts.
    private void pollOrderState(final int checkCount, final CHECK_RESULT currentResult) {
        // checkCount runs 0 to 4 for requests; at 5 the result passed in is final. Retries always
        // pass UNKNOWN, so exhausting attempts leads to the recheck prompt.
        if (checkCount >= MAX_CHECK_TIMES) {
            handleCheckResult(currentResult);
            return;
        }
        LogUtils.i(TAG, "checking order state...");
        final int nextAttempt = checkCount + 1;
        String url = PubConfig.loadLocalConfig(APCore.getContext()).getCheckResultAPI();
        // Polls by the server's order id, not by the caller's orderId.
        Map<String, Object> params = CoreUtils.buildMap(new String[] {"order_id"},
                new Object[] {remoteOrderId});
        VolleyListener volleyListener = new VolleyListener() {
            @Override
            public void cancel() {}

            @Override
            public void success(Object o) {
                handleResponse((String) o);
            }

            @Override
            public void error(String s) {
                retryCheck();
            }

            @Override
            public void before() {}

            @Override
            public void after() {}

            public void handleResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Only code 200 counts as paid. Any other code, an unparsable body or a
                    // transport error schedules another attempt.
                    if (code == 200) {
                        handleCheckResult(CHECK_RESULT.SUCCESS);
                        return;
                    }
                    retryCheck();
                } catch (Exception e) {
                    retryCheck();
                }
            }

            private void retryCheck() {
                LogUtils.i(TAG, "trying to recheck this order's state after a delay period");
                // The timer is used only for its onFinish after 1.5 s; the 100 ms ticks do
                // nothing.
                new CountDownTimer(CHECK_DELAY_MS, 100L) {
                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        // The next attempt runs on the activity's UI thread, where the progress
                        // and recheck dialogs are shown and dismissed.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pollOrderState(nextAttempt, CHECK_RESULT.UNKNOWN);
                            }
                        });
                    }
                }.start();
            }
        };

        CoreUtils.requestAPI(APCore.getContext(), url, true, params, volleyListener);
    }

    /**
     * The channel must already be set through setChannel, since requestPreorder hands the preorder
     * reply to channel.pay.
     */
    public void pay(Activity activity, APPayListener listener) {
        if (activity == null || listener == null) {
            Log.e(TAG, "activity and listener must not be null while trying to do pay stuff");
            return;
        }

        // The listener is stored before any check that can fail, because failPayWithCode reports
        // through it.
        this.listener = listener;
        PubConfig config = PubConfig.loadLocalConfig(activity);

        if (!config.isPayOpen()) {
            failPayWithCode(55003);
            return;
        }

        // activity is set only after the pay-open check, so an onResume before this point finds it
        // null and does nothing.
        this.activity = activity;

        List<PubConfig.PaymentCashier> cashierList = config.getCashierList();

        if (cashierList.size() == 0) {
            failPayWithCode(55004);
            return;
        }

        // The name and price shown in the dialog and sent to the channel come from the first
        // cashier; a missing IAP gives an empty name and 0 here. The chosen cashier's own IAP is
        // checked later in requestPreorder.
        APIAP iap = cashierList.get(0).getIAP(iapId);
        productName = iap == null ? "" : iap.getProductName();
        price = iap == null ? 0 : iap.getPrice();

        // With exactly one cashier no dialog is shown and the preorder starts at once, with a null
        // dialog to dismiss.
        if (cashierList.size() > 1) {
            showCashierDialog(cashierList);
        } else {
            requestPreorder(cashierList.get(0), null);
        }
    }

    /**
     * Lists one row per cashier under the product, price and app title. Tapping a row dismisses
     * the dialog and starts that cashier's preorder; the close button fails the order with 55005.
     */
    private void showCashierDialog(List<PubConfig.PaymentCashier> cashierList) {
        final Dialog dialog = new Dialog(activity,
                IdentifierGetter.getStyleIdentifier(activity, "appic_paySelectDialog"));
        dialog.setCancelable(false);

        PubConfig config = PubConfig.loadLocalConfig(APCore.getContext());
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(IdentifierGetter.getLayoutIdentifier(activity,
                "appic_pay_dialog"), null);
        LinearLayout methodLayout = view.findViewById(IdentifierGetter.getIDIdentifier(
                activity, "appic_pay_dialog_methodLayout"));

        TextView contactView = view.findViewById(IdentifierGetter.getIDIdentifier(
                activity, "appic_pay_dialog_contactView"));
        TextView productView = view.findViewById(IdentifierGetter.getIDIdentifier(
                activity, "appic_pay_dialog_productView"));
        TextView moneyView = view.findViewById(IdentifierGetter.getIDIdentifier(
                activity, "appic_pay_dialog_moneyView"));
        TextView titleView = view.findViewById(IdentifierGetter.getIDIdentifier(
                activity, "appic_pay_dialog_titleView"));

        contactView.setText(config.getContactInfo());
        productView.setText(productName);
        // price is in hundredths: 990 / 100.0F gives 9.9 before limit2Float formats it and the
        // configured currency is appended.
        moneyView.setText(CoreUtils.limit2Float(price / 100.0F)
                + config.getCurrency());
        titleView.setText(config.getPayAppName());

        view.findViewById(IdentifierGetter.getIDIdentifier(activity, "appic_pay_dialog_closeBtn"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        failPayWithCode(55005);
                    }
                });
        for (PubConfig.PaymentCashier cashier : cashierList) {
            View itemView = layoutInflater.inflate(IdentifierGetter.getLayoutIdentifier(activity,
                    "appic_pay_item"), methodLayout, false);
            ImageView iconView = itemView.findViewById(IdentifierGetter.getIDIdentifier(
                    activity, "appic_pay_item_iconView"));
            TextView nameView = itemView.findViewById(IdentifierGetter.getIDIdentifier(
                    activity, "appic_pay_item_nameView"));
            nameView.setText(cashier.getProviderName());
            iconView.setImageResource(CoreUtils.getDrawableIdentifier(APCore.getContext(),
                    cashier.getProviderIcon()));
            methodLayout.addView(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPreorder(cashier, dialog);
                }
            });
        }

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Reports the code with its looked-up message and clears activity and remoteOrderId, so later
     * checks find no order.
     */
    private void failPayWithCode(int errorCode) {
        listener.payFailed(iapId, orderId, errorCode, ErrorCodes.getErrorMsg(errorCode));
        activity = null;
        remoteOrderId = null;
    }

    private void failPayWithMessage(int errorCode, String message) {
        listener.payFailed(iapId, orderId, errorCode, message);
        activity = null;
        remoteOrderId = null;
    }

    /**
     * Preorder request body: the provider name as cashier, the caller's orderId as trade_no, the
     * IAP id, and the provider-specific params nested as one value.
     */
    private Map<String, Object> buildParams(String cashier, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("cashier", cashier);
        result.put("trade_no", orderId);
        result.put("iap_id", iapId);
        result.put("params", params);
        return result;
    }

    // Returns the response key that must be present for the given provider, or null if none is required.
    private String mapProviderKey(String provider) {
        // Example: a weixin_wap cashier needs a weixin_h5 key in the preorder reply. Any provider
        // not listed needs no key; a null provider throws here, and handleResponse's catch turns
        // that into 59993.
        switch (provider) {
            case "xiaomi":
                return null;
            case "oppo":
                return "oppo";
            case "vivo":
                return "vivo";
            case "huawei":
                return "huawei";
            case "weixin_wap":
                return "weixin_h5";
            case "weixin_h5":
                return "appicpay";
            case "alipay_wap":
                return "alipay_wap";
            case "baidu":
                return null;
        }
        return null;
    }

    /**
     * Dismisses the cashier dialog if any, fails with 55008 when the chosen cashier lacks this
     * IAP, and then posts the preorder. The request's before and after hooks show and hide a
     * progress dialog on the paying activity.
     */
    private void requestPreorder(final PubConfig.PaymentCashier cashier, final Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }

        final APIAP iap = cashier.getIAP(iapId);
        final String provider = cashier.getProvider();

        if (iap == null) {
            failPayWithCode(55008);
            return;
        }

        String url = PubConfig.loadLocalConfig(APCore.getContext()).getPreorderAPI();
        Map<String, Object> params = buildParams(cashier.getProvider(),
                PayParamsBuilder.build(cashier.getProvider(), iap));
        VolleyListener volleyListener = new VolleyListener() {
            ProgressDialog progressDialog;

            @Override
            public void cancel() {

            }

            @Override
            public void success(Object o) {
                handleResponse((String) o);
            }

            @Override
            public void error(String s) {
                // A transport error fails with 59994; no status check follows, since remoteOrderId
                // is still null.
                failPayWithCode(59994);
            }

            @Override
            public void before() {
                progressDialog = new ProgressDialog(APPay.this.activity);
                progressDialog.setMessage(APPay.this.activity.getString(IdentifierGetter.getStringIdentifier(
                        APPay.this.activity, "dialog_order_generate_text")));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void after() {
                progressDialog.dismiss();
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A code other than 200 fails with 59998; a body that cannot be parsed fails
                    // with 59993.
                    if (jsonObject.getInt("code") == 200) {
                        // The server's order id; the orderId field, which is the caller's id, is
                        // still what the listener receives.
                        String serverOrderId = jsonObject.getString("order_id");
                        String key = mapProviderKey(cashier.getProvider());
                        Object params = key != null ? jsonObject.get(key) : null;

                        // The reply is used only with a non-empty order_id and, when the provider
                        // needs a key, that key present. getString and get throw on a missing key,
                        // which also ends in 59993 through the catch.
                        if ((serverOrderId == null) || (serverOrderId.equals("")) || (!(key == null || params != null))) {
                            failPayWithCode(59993);
                            return;
                        }
                        // Setting remoteOrderId is what lets the channel callbacks and later
                        // onResume calls start polling.
                        remoteOrderId = serverOrderId;
                        // The channel receives the whole preorder reply plus the product name, the
                        // price in hundredths, both IAP ids and the provider.
                        jsonObject.put("product_name", productName);
                        jsonObject.put("price", price);
                        jsonObject.put("iap_id", iapId);
                        jsonObject.put("channel_iap_id", iap.getChannelIAPID());
                        jsonObject.put("third_pay_type", provider);
                        // Both outcomes lead to a server check, so the final result comes from
                        // polling rather than from the channel's callback.
                        channel.pay(activity, jsonObject.toString(), new CallbackListener() {
                            @Override
                            public void onSuccess() {
                                checkOrderStatus();
                            }

                            @Override
                            public void onFailure(int errCode, String errMsg) {
                                checkOrderStatus();
                            }
                        });
                        return;
                    }
                    failPayWithCode(59998);
                    return;
                } catch (Exception e) {
                    LogUtils.w(TAG, e.toString());
                }
                failPayWithCode(59993);
            }
        };

        CoreUtils.requestAPI(APCore.getContext(), url, true, params, volleyListener);
    }

    /**
     * The host calls this when its activity resumes, e.g. after returning from an external payment
     * screen, so that the state of the open order gets checked.
     */
    public void onResume() {
        checkOrderStatus();
    }

    /**
     * Outcomes of a poll run, read by handleCheckResult.
     */
    enum CHECK_RESULT {
        SUCCESS, FAILED, UNKNOWN
    }
}
