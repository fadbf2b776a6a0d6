/*
 * Runs DongleHandler's audio-jack search under Robolectric, where no dongle ever answers, and
 * checks the events it reports. A headset-plug broadcast after HookAction readies the handler;
 * findDongle then tries pulse tables on the idled main looper and ends with event 160 and a fail
 * reason. Separate tests check that Destroy puts the music volume back, and that a reader error
 * passed to PayfunControl's private callback reaches its listener.
 */
package com.talvono.dranodex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.dranodex.secapps.dongle.PayfunControl;

/** The audio-jack dongle search, run on the modem stand-in (libDongleHandler), where no dongle answers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DongleHandlerTest {

    @Test
    public void findDongleSearchesEveryTableWithoutASavedOneAndRetriesASavedOneThreeTimes() {
        Context context = RuntimeEnvironment.getApplication();
        DongleHandler dongle = new DongleHandler(context);
        List<Integer> events = new ArrayList<>();
        dongle.setOnEventSwipeCallback((event, result, message) -> events.add(event));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        dongle.HookAction(context);
        context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        try {
            // The table count is read before the search because the second search changes what
            // getTotalMode returns.
            int tables = dongle.getTotalMode();
            assertTrue(dongle.findDongle());
            // The virtual clock is advanced three seconds per table plus one, so with 5 tables it
            // runs 16 seconds.
            ShadowLooper.idleMainLooper(3 * tables + 1, TimeUnit.SECONDS);
            // Without a saved table the search reports 176 for every table but one, then a final
            // 160 with fail reason 32.
            assertEquals(tables - 1, events.stream().filter(e -> e == 176).count());
            assertEquals(160, (int) events.get(events.size() - 1));
            assertEquals(32, dongle.getFailReason());

            // With Pulse Table 4 saved in the FP SDK preferences, the search gives two 176 events,
            // then 160 with reason 37, and getTotalMode reads 3 afterwards.
            context.getSharedPreferences("FP SDK", Context.MODE_PRIVATE).edit().putInt("Pulse Table", 4).commit();
            events.clear();
            assertTrue(dongle.findDongle());
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(Arrays.asList(176, 176, 160), events);
            assertEquals(37, dongle.getFailReason());
            assertEquals(3, dongle.getTotalMode());
        } finally {
            // Done in finally so that a failed assertion still stops the handler before the next
            // test.
            DongleHandler.StopWatching();
            dongle.Destroy();
        }
    }

    @Test
    public void destroyPutsBackTheMusicVolumeFoundAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set before the handler is built, so 7 is the value it finds at start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        DongleHandler dongle = new DongleHandler(context);
        DongleHandler.StopWatching();
        dongle.Destroy();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The SMT-M240 reader's errors other than a timeout reach PayfunControl's listener too (event 5000, code). */
    @Test
    public void payfunReaderErrorReachesTheListener() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // The listener records each message's arg2; the activity is built but never set up.
        PayfunControl control = new PayfunControl(Robolectric.buildActivity(Activity.class).get(), msg -> codes.add(msg.arg2), 1, "", "");
        // The nested PayfunCallback constructor is not accessible from here, so it is opened with
        // setAccessible before newInstance.
        java.lang.reflect.Constructor<?> callback = Class.forName(PayfunControl.class.getName() + "$PayfunCallback").getDeclaredConstructor();
        callback.setAccessible(true);
        ((com.bbpos.b.c.a) callback.newInstance()).a(com.bbpos.b.a.w.COMM_ERROR, "");
        // Idling delivers the message posted for the error, so the list holds 12 and nothing else.
        ShadowLooper.idleMainLooper();
        control.close();
        assertEquals(Arrays.asList(12), codes);
    }
}
