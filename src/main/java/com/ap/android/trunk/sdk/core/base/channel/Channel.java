package com.ap.android.trunk.sdk.core.base.channel;

import android.app.Activity;

import com.ap.android.trunk.sdk.core.base.listener.CallbackListener;

/**
 * A store's channel, put into the APK by the packaging tool. PubManager forwards the game's calls
 * and the tracked activity's lifecycle to it.
 */
public abstract class Channel {
    public abstract void init(Activity activity, CallbackListener listener);

    public abstract boolean isSupportMethods(int methodId);

    // orderJson is the server's preorder answer plus the product details that APPay adds.
    public abstract void pay(Activity activity, String orderJson, CallbackListener listener);

    public abstract void pauseGame(Activity activity);

    // An errCode of 1003 means the user cancelled the exit.
    public abstract void exit(Activity activity, CallbackListener listener);

    public abstract void onStart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);
}
