package com.ap.android.trunk.sdk.core.base.channel;

import com.ap.android.trunk.sdk.core.utils.LogUtils;

public class ChannelManager {
    private static final String TAG = "ChannelManager";
    // The packaging tool puts the store's channel into the APK under this class name.
    private static final String CHANNEL_CLASS = "com.ap.android.trunk.sdk.channel.PackagedChannel";
    private static final ChannelManager INSTANCE = new ChannelManager();
    private Channel channel;

    public static ChannelManager getInstance() {
        return INSTANCE;
    }

    // Null when no channel is packaged.
    public synchronized Channel getChannel() {
        if (channel == null) {
            try {
                channel = (Channel) Class.forName(CHANNEL_CLASS).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                LogUtils.w(TAG, "no channel packaged: " + e);
            }
        }
        return channel;
    }
}
