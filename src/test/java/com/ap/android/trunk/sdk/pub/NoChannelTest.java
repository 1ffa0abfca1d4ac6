package com.ap.android.trunk.sdk.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.ap.android.trunk.sdk.core.others.ErrorCodes;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs alone, in its own JVM, on test classes without the packaged channel (see pom.xml), so
 * that init has not run yet and no channel can be found.
 */
@RunWith(RobolectricTestRunner.class)
public class NoChannelTest {
    @Test
    public void beforeInitAndWithoutChannelCallsFailWith550012() {
        Game game = new Game();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PubManager pub = PubManager.getInstance();
        assertFalse(pub.isMethodSupported(1));
        pub.pay(activity, "order-1", "1001", game);
        pub.init(activity, game);
        assertFalse(pub.isMethodSupported(1));
        assertEquals(List.of("payFailed 1001 order-1 550012", "onFailure 550012 " + ErrorCodes.getErrorMsg(550012)),
                game.answers);
    }
}
