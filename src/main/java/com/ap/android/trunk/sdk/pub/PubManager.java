/*
 * Process-wide singleton that fronts the publishing features. init creates an APPub and
 * initializes the channel obtained from ChannelManager. pay builds a fresh APPay for each order
 * and wires it to that channel, while checkOrder, queryIAP and redeem forward to the APPub. Calls
 * needing the channel log and fail or return while it is null, so init has to obtain one first.
 * One tracked activity's start, resume, pause, stop and destroy events are also forwarded to the
 * channel.
 */
package com.ap.android.trunk.sdk.pub;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.ap.android.trunk.sdk.core.base.channel.Channel;
import com.ap.android.trunk.sdk.core.base.channel.ChannelManager;
import com.ap.android.trunk.sdk.core.base.listener.CallbackListener;
import com.ap.android.trunk.sdk.core.others.ErrorCodes;
import com.ap.android.trunk.sdk.core.utils.LogUtils;
import com.ap.android.trunk.sdk.pub.listener.APExitListener;
import com.ap.android.trunk.sdk.pub.listener.APIAPListener;
import com.ap.android.trunk.sdk.pub.listener.APInitListener;
import com.ap.android.trunk.sdk.pub.listener.APOrderCheckListener;
import com.ap.android.trunk.sdk.pub.listener.APPayListener;
import com.ap.android.trunk.sdk.pub.listener.APRedeemListener;
import com.ap.x.core.others.Globals;

public class PubManager {
    private static final String TAG = "APPIC_PUB_MANAGER";
    /**
     * Only the latest order's APPay is kept; each pay call replaces it.
     */
    private APPay payment;
    private APPub pub;
    private Channel channel;
    /**
     * Activity whose lifecycle is forwarded: set by init, or by pay when none is tracked, and
     * cleared when that activity is destroyed.
     */
    private Activity activity;


    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily and
     * once, under the JVM's class-initialization lock.
     */
    private static class SingletonHolder {
        private static final PubManager INSTANCE = new PubManager();
    }

    public static PubManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isMethodSupported(int methodId) {
        if (channel == null) {
            Log.e(TAG, "Initialize loading channel exception. please use the packaging tool to export "
                    + "APK in order to use pub-related functions normally.");
            return false;
        }
        return channel.isSupportMethods(methodId);
    }

    public void init(Activity activity, final APInitListener listener) {
        Globals.current = activity.getApplicationContext();
        // Calling init again destroys the previous APPub before creating a new one.
        if (pub != null) {
            pub.destroy();
            pub = null;
        }

        // pub is created before the channel checks, so checkOrder, queryIAP and redeem still
        // forward even when channel setup fails.
        pub = new APPub(activity);
        this.activity = activity;
        if (ChannelManager.getInstance() == null) {
            Log.e(TAG, "Initialize loading channel exception. please use the packaging tool to export "
                    + "APK in order to use pub-related functions normally.");
            // Fails with 550012 when there is no ChannelManager or it holds no channel; both paths
            // return before lifecycle callbacks are registered.
            listener.onFailure(550012,
                    ErrorCodes.getErrorMsg(550012));
            return;
        }

        this.channel = ChannelManager.getInstance().getChannel();
        if (channel == null) {
            listener.onFailure(550012,
                    ErrorCodes.getErrorMsg(550012));
            return;
        }
        this.channel.init(activity, new CallbackListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                listener.onFailure(errCode, errMsg);
            }
        });
        registerLifecycleCallbacks(activity);
    }

    public void pay(final Activity activity, final String orderId, final String iapId,
                    final APPayListener listener) {
        if (channel == null) {
            Log.e(TAG, "Initialize loading channel exception. please use the packaging tool to export "
                    + "APK in order to use pub-related functions normally.");
            listener.payFailed(iapId, orderId, 550012,
                    ErrorCodes.getErrorMsg(550012));
            return;
        }

        // pay adopts its activity for lifecycle forwarding only when none is tracked, for example
        // after the tracked one was destroyed.
        if (this.activity == null) {
            this.activity = activity;
            registerLifecycleCallbacks(this.activity);
        }

        payment = new APPay(orderId, iapId);
        payment.setChannel(this.channel);
        payment.pay(activity, listener);
    }

    public void checkOrder(final Activity activity, final String orderId,
                           final APOrderCheckListener listener) {
        // Before init, pub is null and these forwarding calls do nothing, without calling the
        // listener.
        if (pub != null) {
            pub.checkOrder(activity, orderId, listener);
        }
    }


    public void queryIAP(final Activity activity, final long iapId, final APIAPListener listener) {
        if (pub != null) {
            pub.queryIAP(activity, iapId, listener);
        }
    }


    public void redeem(final Activity activity, final String code, final APRedeemListener listener) {
        if (pub != null) {
            pub.redeem(activity, code, listener);
        }
    }


    public void pause(Activity activity) {
        if (channel == null) {
            Log.e(TAG, "Initialize loading channel exception. please use the packaging tool to export "
                    + "APK in order to use pub-related functions normally.");
            return;
        }
        this.channel.pauseGame(activity);
    }

    public void exit(final Activity activity, final APExitListener listener) {
        if (channel == null) {
            Log.e(TAG,
                    "Initialize loading channel exception. please use the packaging tool to export APK in order to use pub-related functions normally.");
            return;
        }
        this.channel.exit(activity, new CallbackListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // 1003 means the user cancelled the exit
                if (1003 == errCode) {
                    listener.onCancel();
                } else {
                    listener.onFailure(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Each callback acts only for the tracked activity, compared by identity; events from other
     * activities are ignored.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity == PubManager.this.activity) {
                LogUtils.v(TAG, "onCreate()");
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == PubManager.this.activity) {
                LogUtils.v(TAG, "onStart()");
                PubManager.this.channel.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == PubManager.this.activity) {
                LogUtils.v(TAG, "onResume()");
                PubManager.this.channel.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == PubManager.this.activity) {
                LogUtils.v(TAG, "onPause()");
                PubManager.this.channel.onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == PubManager.this.activity) {
                LogUtils.v(TAG, "onStop()");
                PubManager.this.channel.onStop(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The channel is told first, then tracking is cleared and the callbacks unregister, so
            // nothing is forwarded until init or pay registers them again.
            if (activity == PubManager.this.activity) {
                LogUtils.v(TAG, "onDestroy()");
                PubManager.this.channel.onDestroy(activity);
                PubManager.this.activity = null;
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    };

    // Unregistering first keeps one registration, however often init and pay register.
    private void registerLifecycleCallbacks(Activity activity) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }


}
