package com.ap.android.trunk.sdk.pub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ap.android.trunk.sdk.core.utils.IdentifierGetter;
import com.ap.android.trunk.sdk.pub.listener.APExitListener;
import com.ap.android.trunk.sdk.pub.listener.APIAPListener;
import com.ap.android.trunk.sdk.pub.listener.APInitListener;
import com.ap.android.trunk.sdk.pub.listener.APOrderCheckListener;
import com.ap.android.trunk.sdk.pub.listener.APPayListener;
import com.ap.android.trunk.sdk.pub.listener.APRedeemListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's side of the SDK for the tests and the example: it writes down each listener's answer
 * and runs the main thread.
 */
public class Game implements APInitListener, APPayListener, APExitListener, APOrderCheckListener,
        APIAPListener, APRedeemListener {
    public final List<String> answers = new CopyOnWriteArrayList<>();

    // Runs the main looper, moving its clock on, until done holds; fails after about ten seconds.
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    public static View view(Dialog dialog, String id) {
        return dialog.findViewById(IdentifierGetter.getIDIdentifier(dialog.getContext(), id));
    }

    // Builds a started activity and inits the SDK with it, as a game does first.
    public Activity initGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PubManager.getInstance().init(activity, this);
        return activity;
    }

    // The player picks a cashier in the cashier dialog.
    public static void chooseCashier(int index) {
        ((ViewGroup) view(ShadowDialog.getLatestDialog(), "appic_pay_dialog_methodLayout")).getChildAt(index)
                .performClick();
    }

    // Waits for the recheck dialog that follows an unpaid check round.
    public static Dialog awaitRecheckDialog() throws InterruptedException {
        runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && view(ShadowDialog.getLatestDialog(), "appic_pay_check_failedBtn") != null);
        return ShadowDialog.getLatestDialog();
    }

    protected void answer(String answer) {
        answers.add(answer);
    }

    @Override
    public void onSuccess() {
        answer("onSuccess");
    }

    @Override
    public void onSuccess(String result) {
        answer("onSuccess " + result);
    }

    @Override
    public void onSuccess(APIAP iap) {
        answer("onSuccess " + iap.getProductName() + " " + iap.getPrice() + " " + iap.getChannelIAPID());
    }

    @Override
    public void onCancel() {
        answer("onCancel");
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        answer("onFailure " + errCode + " " + errMsg);
    }

    @Override
    public void paySuccess(String iapId, String orderId) {
        answer("paySuccess " + iapId + " " + orderId);
    }

    @Override
    public void payFailed(String iapId, String orderId, int errCode, String errMsg) {
        answer("payFailed " + iapId + " " + orderId + " " + errCode);
    }
}
