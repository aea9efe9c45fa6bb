/*
 * Checks how the app reacts to USB attach and detach broadcasts, and how UsbStartActivity waits
 * for the dongle. Broadcasts and the activity's timed checks run on Robolectric's main looper.
 * Each step therefore idles that looper, sometimes for a set time, before reading the started
 * activities or the tagged log. The dongle here carries a manufacturer value that the check
 * refuses.
 */
package com.android.NanoAppSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import assistant.otvcloud.com.virtuallauncher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsbStartTest {
    /** Hex of "NANOSIC-DONGLE-0001!": it would pass the check if the stand-in decrypted nothing. */
    private static final String MANUFACTURER = "4E414E4F5349432D444F4E474C452D3030303121";

    /**
     * Drains the application's queue of started activities into a set of short class names. A
     * class outside the app's package keeps its full name, as the UsbStartActivity assertion
     * shows.
     */
    private Set<String> startedActivities() {
        ShadowApplication app = shadowOf(App.getInstance());
        Set<String> started = new HashSet<>();
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            started.add(next.getComponent().getShortClassName());
        }
        return started;
    }

    @Test
    public void attachOpensMainActivityAndUsbStartActivity() {
        App.getInstance().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // A detach must start no activity.
        assertTrue(startedActivities().isEmpty());

        App.getInstance().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> started = startedActivities();
        // Exactly two distinct activities are expected; the set would hide one started twice.
        assertEquals(2, started.size());
        assertTrue(started.contains(".MainActivity"));
        assertTrue(started.contains("com.android.NanoAppSet.UsbStartActivity"));
    }

    @Test
    public void aDestroyedUsbStartLooksForTheDongleNoMore() {
        // The activity goes through its whole lifecycle to destroy before any dongle exists.
        Robolectric.buildActivity(UsbStartActivity.class).setup().pause().stop().destroy();

        FakeDongle.attach("Voice Remote", MANUFACTURER, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A second of looper time gives any pending check the chance to run. A refusal would
        // appear under this tag as "Dongle Check false".
        assertTrue(ShadowLog.getLogsForTag("#RC2113#").stream().noneMatch(log -> log.msg.contains("Dongle Check false")));
    }

    @Test
    public void usbStartWaitsForTheDongleAndCloseWhenItsCheckRefuses() {
        UsbStartActivity activity = Robolectric.buildActivity(UsbStartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds without a dongle leave the activity open and waiting.
        assertFalse(activity.isFinishing());

        FakeDongle.attach("Voice Remote", MANUFACTURER, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Once the dongle appears, a second of looper time is enough for the check to refuse it.
        // The activity closes without starting another.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
