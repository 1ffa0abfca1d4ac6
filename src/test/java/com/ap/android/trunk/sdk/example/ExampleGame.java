package com.ap.android.trunk.sdk.example;

import android.app.Activity;

import com.aa.aaa.hashing.TokenHasher;
import com.ap.android.trunk.sdk.pub.Game;
import com.ap.android.trunk.sdk.pub.PubManager;
import com.ap.android.trunk.sdk.stub.PayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, not a test: a game's part around the SDK, with Robolectric as the host and the
 * stand-in payment server. It prints each answer as "call: answer". Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    private static final class PrintingGame extends Game {
        private String call;

        @Override
        protected void answer(String answer) {
            super.answer(answer);
            System.out.println(call + ": " + answer);
        }
    }

    @Test
    public void play() throws Exception {
        PayServer server = new PayServer();
        server.issueRedeemCode("WELCOME", "100 gold");
        PrintingGame game = new PrintingGame();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PubManager pub = PubManager.getInstance();

        game.call = "init";
        pub.init(activity, game);
        game.call = "pay";
        pub.pay(activity, "game-order-1", "1001", game);
        // The stand-in channel bills nothing: after the checks the player gives up in the recheck dialog.
        Game.chooseCashier(0);
        Game.view(Game.awaitRecheckDialog(), "appic_pay_check_failedBtn").performClick();
        game.call = "checkOrder";
        pub.checkOrder(activity, "game-order-1", game);
        Game.runUntil(() -> game.answers.size() == 3);
        game.call = "queryIAP";
        pub.queryIAP(activity, 1001, game);
        game.call = "redeem";
        pub.redeem(activity, "WELCOME", game);
        Game.runUntil(() -> game.answers.size() == 5);
        pub.pause(activity);
        System.out.println("pause: sent to the channel");
        game.call = "exit";
        pub.exit(activity, game);
        System.out.println("token: " + TokenHasher.generateToken("example"));
        server.stop();
    }
}
