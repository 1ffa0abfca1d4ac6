/*
 * Checks that PubManager passes init, method support, pause, exit and the lifecycle of the tracked
 * activity to the packaged channel, which logs each call under its tag. channelCalls reads those
 * log messages back in order. Exit results are steered by PackagedChannel.exitCode: 0 gives
 * onSuccess, 1003 gives onCancel, and any other code gives onFailure.
 */
package com.ap.android.trunk.sdk.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ap.android.trunk.sdk.channel.PackagedChannel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChannelForwardingTest {
    private final Game game = new Game();

    private static List<String> channelCalls() {
        return ShadowLog.getLogsForTag(PackagedChannel.TAG).stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void initInitsThePackagedChannel() {
        game.initGame();
        assertEquals(List.of("onSuccess"), game.answers);
        assertEquals(List.of("init"), channelCalls());
    }

    @Test
    public void methodsPauseAndExitReachTheChannel() {
        Activity activity = game.initGame();
        PubManager pub = PubManager.getInstance();
        // The packaged channel supports method 1 but not method 7.
        assertTrue(pub.isMethodSupported(1));
        assertFalse(pub.isMethodSupported(7));
        pub.pause(activity);
        for (int exitCode : new int[] {0, 1003, 42}) {
            PackagedChannel.exitCode = exitCode;
            pub.exit(activity, game);
        }
        // Reset because the field is static, so later tests in the same JVM see a successful exit
        // again.
        PackagedChannel.exitCode = 0;
        assertEquals(List.of("onSuccess", "onSuccess", "onCancel", "onFailure 42 exit refused"), game.answers);
        assertEquals(List.of("init", "pauseGame"), channelCalls());
    }

    @Test
    public void lifecycleOfTheTrackedActivityReachesTheChannel() {
        ActivityController<Activity> tracked = Robolectric.buildActivity(Activity.class).create();
        // A second activity that is not tracked; its pause and stop must not reach the channel.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        PubManager.getInstance().init(tracked.get(), game);
        tracked.start().resume().pause();
        other.pause().stop();
        tracked.stop().destroy();
        assertEquals(List.of("init", "onStart", "onResume", "onPause", "onStop", "onDestroy"), channelCalls());

        // Destroy ended the tracking: the next pay tracks its own activity.
        other.resume();
        PubManager.getInstance().pay(other.get(), "order-1", "1001", game);
        other.pause();
        // Index 6 is the first call after the six recorded above, which shows that pay made the
        // new activity the tracked one.
        assertEquals("onPause", channelCalls().get(6));
    }
}
