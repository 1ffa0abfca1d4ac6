/*
 * Exercises order checks, product queries and redemptions through PubManager against a local
 * payment server, with Game recording each listener answer as a string. Each test gets a fresh
 * server and an initialised game. Network answers arrive asynchronously, so tests wait with
 * runUntil for the answer count before asserting. The last test covers both transport failures: no
 * server, then a server that sends an empty 200 body.
 */
package com.ap.android.trunk.sdk.pub;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ap.android.trunk.sdk.stub.PayServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APPubTest {
    private final Game game = new Game();
    private final PubManager pub = PubManager.getInstance();
    private PayServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new PayServer();
        activity = game.initGame();
        // Clears init's own onSuccess answer, so each test's list starts with its own calls.
        game.answers.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkOrderAnswersWhetherTheOrderIsPaid() throws Exception {
        server.markPaid("order-1");
        pub.checkOrder(activity, "order-1", game);
        // Each call waits for its answer before the next one starts, so the list order matches the
        // call order.
        Game.runUntil(() -> game.answers.size() == 1);
        pub.checkOrder(activity, "order-2", game);
        Game.runUntil(() -> game.answers.size() == 2);
        assertEquals(List.of("onSuccess order-1", "onFailure 55009 order not paid"), game.answers);
    }

    @Test
    public void queryIAPFindsTheProductOfTheLocalConfig() {
        pub.queryIAP(activity, 1002, game);
        // queryIAP answers synchronously, so no waiting is needed here.
        pub.queryIAP(activity, 9999, game);
        // The success string holds the product name, the price in hundredths and the channel
        // product id, as Game formats it.
        assertEquals(List.of("onSuccess 500 Gold 3000 gold_500", "onFailure 55008 product not found"), game.answers);
    }

    @Test
    public void redeemGrantsAnIssuedCodeOnce() throws Exception {
        server.issueRedeemCode("WELCOME", "100 gold");
        pub.redeem(activity, "WELCOME", game);
        Game.runUntil(() -> game.answers.size() == 1);
        // The server refuses a used code the second time, with its own 404 and message.
        pub.redeem(activity, "WELCOME", game);
        Game.runUntil(() -> game.answers.size() == 2);
        assertEquals(List.of("onSuccess 100 gold", "onFailure 404 unknown or used code"), game.answers);
    }

    @Test
    public void noServerAndABadBodyAreErrors() throws Exception {
        // With the server stopped the connection fails, which gives 59994.
        server.stop();
        pub.redeem(activity, "WELCOME", game);
        Game.runUntil(() -> game.answers.size() == 1);
        // Binds the port that PayServer used, so the next check request reaches this server.
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PayServer.PORT), 0);
        garbage.createContext("/", exchange -> {
            // A length of -1 sends no body, which does not parse as JSON and so gives 59993.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        garbage.start();
        try {
            pub.checkOrder(activity, "order-1", game);
            Game.runUntil(() -> game.answers.size() == 2);
        } finally {
            // Stopped in finally so that a failed wait does not leave the port bound for later
            // tests.
            garbage.stop(0);
        }
        assertEquals(List.of("onFailure 59994 network error", "onFailure 59993 invalid server response"), game.answers);
    }
}
