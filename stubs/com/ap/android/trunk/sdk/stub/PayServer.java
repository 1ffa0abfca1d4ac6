/*
 * STAND-IN for the payment server: the JDK's HTTP server on 127.0.0.1 at the port of the shipped
 * config, serving its preorder, check and redeem URLs. Orders stay unpaid and no redeem code
 * exists until a test's own call says otherwise. On the test class path only.
 */
package com.ap.android.trunk.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each route parses the request body as JSON and answers JSON whose own code field carries the
 * outcome, while the HTTP status is always 200, and a body that is not JSON gets code 400.
 * Preorder maps a fresh random order_id to the caller's trade_no. Check reports paid only for
 * trades passed to markPaid. Redeem removes the code, so each code works once.
 */
public class PayServer {
    public static final int PORT = 18461;
    // The key under which APPay expects each cashier's payload.
    private static final Map<String, String> PAYLOAD_KEYS = Map.of("alipay_wap", "alipay_wap", "weixin_h5", "appicpay");
    private final HttpServer server;
    private final Map<String, String> tradeOfOrder = new ConcurrentHashMap<>();
    private final Set<String> paidTrades = ConcurrentHashMap.newKeySet();
    private final Map<String, String> redeemCodes = new ConcurrentHashMap<>();
    public volatile JSONObject lastPreorder;

    private interface Route {
        JSONObject answer(JSONObject body) throws JSONException;
    }

    public PayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/preorder", exchange -> serve(exchange, this::preorder));
        server.createContext("/check", exchange -> serve(exchange, this::check));
        server.createContext("/redeem", exchange -> serve(exchange, this::redeem));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // The provider's notice that the caller's order (its trade_no) is paid.
    public void markPaid(String tradeNo) {
        paidTrades.add(tradeNo);
    }

    public void issueRedeemCode(String code, String reward) {
        redeemCodes.put(code, reward);
    }

    private JSONObject preorder(JSONObject body) throws JSONException {
        String key = PAYLOAD_KEYS.get(body.optString("cashier"));
        String tradeNo = body.optString("trade_no");
        if (key == null || tradeNo.isEmpty() || body.optString("iap_id").isEmpty()) {
            return reply(400, "unknown cashier, or no trade_no or iap_id");
        }
        lastPreorder = body;
        String orderId = UUID.randomUUID().toString();
        tradeOfOrder.put(orderId, tradeNo);
        return reply(200, "ok").put("order_id", orderId).put(key, body.optJSONObject("params"));
    }

    // APPay asks by the server's order_id, APPub by the caller's trade_no.
    private JSONObject check(JSONObject body) throws JSONException {
        String tradeNo = body.has("order_id") ? tradeOfOrder.get(body.getString("order_id")) : body.optString("trade_no");
        return tradeNo != null && paidTrades.contains(tradeNo) ? reply(200, "paid") : reply(402, "not paid");
    }

    private JSONObject redeem(JSONObject body) throws JSONException {
        String reward = redeemCodes.remove(body.optString("redeem_code"));
        return reward == null ? reply(404, "unknown or used code") : reply(200, "ok").put("reward", reward);
    }

    private static JSONObject reply(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private void serve(HttpExchange exchange, Route route) throws IOException {
        byte[] out;
        try (InputStream in = exchange.getRequestBody()) {
            out = route.answer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            out = "{\"code\":400,\"msg\":\"bad body\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
