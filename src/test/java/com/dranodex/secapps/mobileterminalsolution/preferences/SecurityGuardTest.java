package com.dranodex.secapps.mobileterminalsolution.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that its System.currentTimeMillis() follows the test clock.
@Config(instrumentedPackages = "com.dranodex.secapps.mobileterminalsolution.preferences")
public class SecurityGuardTest {

    /** A session lives 180 s from the last check that passed, and each passing check renews it. */
    @Test
    public void sessionExpiresThreeMinutesAfterTheLastCheck() {
        Context context = RuntimeEnvironment.getApplication();
        SecurityGuard.resetSession();
        assertEquals(1, SecurityGuard.verifySession(context));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(170));
        assertEquals(1, SecurityGuard.verifySession(context));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(170));
        assertEquals(1, SecurityGuard.verifySession(context));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(180));
        assertEquals(2, SecurityGuard.verifySession(context));
    }
}
