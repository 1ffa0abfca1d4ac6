/*
 * Robolectric tests that drive PubManager.pay and APPay through the cashier, check-round and
 * recheck dialogs against a local PayServer, and assert on the callback strings that Game collects
 * in answers. Each test gets a fresh server in setUp, finds dialogs through
 * ShadowDialog.getLatestDialog, clicks views looked up by id name, and waits on the main looper
 * with Game.runUntil before asserting.
 */
package com.ap.android.trunk.sdk.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap.android.trunk.sdk.channel.PackagedChannel;
import com.ap.android.trunk.sdk.core.base.listener.CallbackListener;
import com.ap.android.trunk.sdk.stub.PayServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private final Game game = new Game();
    private PayServer server;
    private Activity activity;

    /**
     * PayServer binds a fixed port, so each test's server must be stopped in tearDown, or the next
     * setUp fails to bind.
     */
    @Before
    public void setUp() throws Exception {
        server = new PayServer();
        activity = game.initGame();
        // Cleared after initGame, so only callbacks from the test body are compared.
        game.answers.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws ClassCastException if the view with that id name is not a TextView.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) Game.view(dialog, id)).getText().toString();
    }

    @Test
    public void paidOrderEndsInOnePaySuccess() throws Exception {
        // Marked before paying, so the first check for trade order-1 already answers paid.
        server.markPaid("order-1");
        PubManager.getInstance().pay(activity, "order-1", "1001", game);
        Dialog cashiers = ShadowDialog.getLatestDialog();
        assertEquals("Sample Game", text(cashiers, "appic_pay_dialog_titleView"));
        assertEquals("100 Gold", text(cashiers, "appic_pay_dialog_productView"));
        // The 6.50 shown here reaches the server as total_fee 650, which is 6.50 × 100.
        assertEquals("6.50CNY", text(cashiers, "appic_pay_dialog_moneyView"));
        assertEquals("Support: 400-000-0000", text(cashiers, "appic_pay_dialog_contactView"));
        assertEquals(2, ((ViewGroup) Game.view(cashiers, "appic_pay_dialog_methodLayout")).getChildCount());

        // Index 1 is the second cashier entry; the preorder below shows it sends weixin_h5.
        Game.chooseCashier(1);
        Game.runUntil(() -> !game.answers.isEmpty());
        JSONObject preorder = server.lastPreorder;
        assertEquals("weixin_h5", preorder.getString("cashier"));
        assertEquals("order-1", preorder.getString("trade_no"));
        assertEquals("1001", preorder.getString("iap_id"));
        assertEquals(650, preorder.getJSONObject("params").getInt("total_fee"));
        // Moves the main looper clock 10 seconds so delayed posts run; the list must still hold
        // exactly one success afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("paySuccess 1001 order-1"), game.answers);
    }

    @Test
    public void unpaidOrderShowsRecheckDialogUntilFailedIsChosen() throws Exception {
        // order-2 is never marked paid, so every check answers not paid.
        PubManager.getInstance().pay(activity, "order-2", "1001", game);
        Game.chooseCashier(0);
        Dialog recheck = Game.awaitRecheckDialog();
        assertEquals("Support: 400-000-0000", text(recheck, "appic_pay_check_phoneView"));
        // Recheck replaces its dialog at once, then shows a new recheck dialog, not the same
        // instance, when the order is still unpaid.
        Game.view(recheck, "appic_pay_check_recheckBtn").performClick();
        assertNotSame(recheck, ShadowDialog.getLatestDialog());
        Dialog again = Game.awaitRecheckDialog();
        assertNotSame(recheck, again);
        Game.view(again, "appic_pay_check_failedBtn").performClick();
        // Choosing failed ends the payment with code 55009.
        assertEquals(List.of("payFailed 1001 order-2 55009"), game.answers);
    }

    @Test
    public void preorderErrorsEndThePayment() throws Exception {
        PubManager.getInstance().pay(activity, "order-3", "1002", game);
        Game.chooseCashier(1);
        // Closing the cashier dialog without choosing gives 55005.
        PubManager.getInstance().pay(activity, "order-4", "1001", game);
        Game.view(ShadowDialog.getLatestDialog(), "appic_pay_dialog_closeBtn").performClick();
        // An empty trade_no leaves two spaces in the answer, since the empty order id is printed
        // between them.
        PubManager.getInstance().pay(activity, "", "1001", game);
        Game.chooseCashier(0);
        // All three answers must arrive before the server stops, or one of them could turn into
        // the unreachable-server failure.
        Game.runUntil(() -> game.answers.size() == 3);
        // With nothing listening, the next preorder fails with 59994.
        server.stop();
        PubManager.getInstance().pay(activity, "order-5", "1001", game);
        Game.chooseCashier(0);
        Game.runUntil(() -> game.answers.size() == 4);
        assertEquals(List.of("payFailed 1002 order-3 55008", "payFailed 1001 order-4 55005",
                "payFailed 1001  59998", "payFailed 1001 order-5 59994"), game.answers);
    }

    @Test
    public void resumeStartsACheckRoundWhileAnOrderIsOpenUnlessOneIsShowing() throws Exception {
        // Resuming a payment that never started must add no answer; the final list holds only
        // order-6.
        new APPay("order-7", "1001").onResume();
        server.markPaid("order-6");
        APPay payment = new APPay("order-6", "1001");
        // The channel's payment screen is still open when the host resumes.
        payment.setChannel(new PackagedChannel() {
            @Override
            public void pay(Activity activity, String orderJson, CallbackListener listener) {}
        });
        payment.pay(activity, game);
        Game.chooseCashier(0);
        Dialog preorderProgress = ShadowDialog.getLatestDialog();
        // A resume while the preorder progress dialog shows starts no check round.
        payment.onResume();
        assertSame(preorderProgress, ShadowDialog.getLatestDialog());
        Game.runUntil(() -> !preorderProgress.isShowing());
        // Once preorder is done and the order is open, resume opens a new check dialog.
        payment.onResume();
        Dialog round = ShadowDialog.getLatestDialog();
        assertNotSame(preorderProgress, round);
        // A second resume while the round's dialog shows adds no other round.
        payment.onResume();
        assertSame(round, ShadowDialog.getLatestDialog());
        Game.runUntil(() -> !game.answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("paySuccess 1001 order-6"), game.answers);
        // After success, the order is closed, so resume opens nothing.
        payment.onResume();
        assertSame(round, ShadowDialog.getLatestDialog());
    }
}
