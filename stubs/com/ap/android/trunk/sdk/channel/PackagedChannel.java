/*
 * STAND-IN for a store's billing channel, which the packaging tool puts into the APK under this
 * class name. It bills nothing: every payment answers unpaid. It logs each call with
 * android.util.Log under TAG. On the test class path only.
 */
package com.ap.android.trunk.sdk.channel;

import android.app.Activity;
import android.util.Log;

import com.ap.android.trunk.sdk.core.base.channel.Channel;
import com.ap.android.trunk.sdk.core.base.listener.CallbackListener;

import java.util.Arrays;
import java.util.List;

public class PackagedChannel extends Channel {
    public static final String TAG = "PackagedChannel";
    private static final List<Integer> METHODS = Arrays.asList(1, 2);
    // 0: exit succeeds; any other code is the exit's failure (1003: cancelled). Only a test sets it.
    public static int exitCode = 0;

    @Override
    public void init(Activity activity, CallbackListener listener) {
        Log.i(TAG, "init");
        listener.onSuccess();
    }

    @Override
    public boolean isSupportMethods(int methodId) {
        return METHODS.contains(methodId);
    }

    @Override
    public void pay(Activity activity, String orderJson, CallbackListener listener) {
        Log.i(TAG, "pay " + orderJson);
        listener.onFailure(2001, "unpaid: this stand-in bills nothing");
    }

    @Override
    public void pauseGame(Activity activity) {
        Log.i(TAG, "pauseGame");
    }

    @Override
    public void exit(Activity activity, CallbackListener listener) {
        if (exitCode == 0) {
            listener.onSuccess();
        } else {
            listener.onFailure(exitCode, "exit refused");
        }
    }

    @Override
    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    @Override
    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    @Override
    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }
}
