/*
 * Exercises the app's NanoVoiceService against FakeDongle attached to Robolectric's UsbManager.
 * The service's callbacks can arrive on its own threads, so they are collected in thread-safe
 * lists and maps. The tests poll these with Waits.until, which also advances the main looper.
 * Counts of frames the dongle received show which commands the service sent. The tests cover
 * device listing, serial reads, version and battery queries, reader-thread answers, USB broadcasts
 * and the wait for a permission grant.
 */
package com.android.NanoAppSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import assistant.otvcloud.com.virtuallauncher.App;
import assistant.otvcloud.com.virtuallauncher.Waits;

import com.android.NanoAppSet.Service.NanoVoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NanoVoiceServiceTest {
    /**
     * Each status is stored as "code:serial", with the serial trimmed so that padding around it
     * does not affect comparisons.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Keys combine device and event type as device*100+type. For example, device 1 with type 14
     * gives 114, and device 2 with type 11 gives 211.
     */
    private final Map<Integer, String> events = new ConcurrentHashMap<>();
    private final List<String> usbEvents = new CopyOnWriteArrayList<>();

    /**
     * Every test uses the single service held by the App instance and never makes its own.
     */
    private NanoVoiceService service() {
        return App.getInstance().nanoVoiceService;
    }

    private final StatusCallback snCallback = new StatusCallback() {
        @Override
        public void onStatus(int code, String sn) {
            statuses.add(code + ":" + sn.trim());
        }
    };

    private final EventListener versionListener = new EventListener() {
        @Override
        public void onEvent(int device, int type, String value) {
            events.put(device * 100 + type, value);
        }
    };

    private final UpgradeListener usbListener = new UpgradeListener() {
        @Override
        public void onUsbAttached() {
            usbEvents.add("attached");
        }

        @Override
        public void onUsbPermission(boolean granted) {
            usbEvents.add("permission " + granted);
        }

        @Override
        public void onUsbDetached() {
            usbEvents.add("detached");
        }

        @Override
        public void onUsbConnection(boolean connected) {
            usbEvents.add("remote " + (connected ? "connected" : "disconnected"));
        }
    };

    @Test
    public void listsTheDongleButNotAnotherDevice() {
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        UsbManager usbManager = (UsbManager) App.getInstance().getSystemService(Context.USB_SERVICE);
        // A second device with other vendor and product IDs, already permitted, must be left out
        // of getDeviceList.
        shadowOf(usbManager).addOrUpdateUsbDevice(FakeDongle.device(0x1234, 0x5678, "Other", "Keyboard"), true);

        List<UsbDevice> devices = service().getDeviceList();

        assertEquals(1, devices.size());
        assertSame(dongle.device, devices.get(0));
    }

    @Test
    public void productNameStartingWithRIsTheSn() {
        // A product name starting with R is taken as the serial itself. The status is then present
        // without any wait, and no serial command reaches the dongle.
        FakeDongle dongle = FakeDongle.attach("R103000000009", "0A0B", true);

        service().requestSnCode(snCallback);

        assertEquals("0:R103000000009", statuses.get(0));
        assertEquals(0, dongle.count(ProtocolCommands.snCodeInfoCmd));
    }

    @Test
    public void snIsReadFromTheDongle() {
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        // With a product name that is not a serial, the service must ask the dongle. FakeDongle
        // answers snCodeInfoCmd with this value, and GATT is enabled exactly once along the way.
        dongle.sn = "R103123456789";

        service().requestSnCode(snCallback);

        Waits.until(() -> !statuses.isEmpty(), 5000);
        assertEquals("0:R103123456789", statuses.get(0));
        assertEquals(1, dongle.count(ProtocolCommands.snCodeInfoCmd));
        assertEquals(1, dongle.count(ProtocolCommands.enableGattCmd));
    }

    @Test
    public void withoutDeviceTheErrorComesAfterTheRetries() {
        // With no dongle attached, the code 1 error arrives only after the retries, hence the
        // 10-second limit.
        service().requestSnCode(snCallback);

        Waits.until(() -> !statuses.isEmpty(), 10000);
        assertEquals("1:GetSnCode1 Device is Expection", statuses.get(0));
    }

    @Test
    public void versionsOfTheRemoteAndTheDongle() {
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        dongle.remoteVersion = 0x0105;
        dongle.battery = 3100;

        // The remote's reply carries VID/PID 0x12,0x34 and version 0x0105 low byte first, reported
        // as hex text "1234" and "0105". Battery 3100 comes back as decimal text "3100".
        service().requestVersion(versionListener, 1);
        Waits.until(() -> events.containsKey(114), 5000);
        assertEquals("0105", events.get(111));
        assertEquals("1234", events.get(112));
        assertEquals("3100", events.get(114));

        service().requestVersion(versionListener, 2);
        // Device 2 is the dongle, and its version text comes from FakeDongle.version150, which
        // defaults to "150UV0010".
        Waits.until(() -> events.containsKey(211), 5000);
        assertEquals("150UV0010", events.get(211));

        // When replies carry a broken checksum, the query must still produce event type 22 for
        // device 2.
        dongle.badChecksum = true;
        service().requestVersion(versionListener, 2);
        Waits.until(() -> events.containsKey(222), 5000);
    }

    @Test
    public void readerThreadAnswersVoiceKeysAndReportsTheRemote() {
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        service().setUsbListener(usbListener);
        // Starting the reader thread sends enableGattCmd. FakeDongle queues its answer as soon as
        // that frame arrives, so waiting for the frame keeps the packets below behind that answer.
        service().startDefaultThread(true);
        Waits.until(() -> dongle.count(ProtocolCommands.enableGattCmd) == 1, 5000);

        // Frames starting 0x5E,0xA5 carry the voice key state. Two presses (0x01) must yield a
        // single voiceStartCmd, and the release (0x00) a single voiceStopCmd.
        byte[] voiceKeyDown = {0x5E, (byte) 0xA5, 0x01};
        dongle.send(voiceKeyDown);
        dongle.send(voiceKeyDown);
        dongle.send(new byte[] {0x5E, (byte) 0xA5, 0x00});
        dongle.send(ProtocolCommands.connectSig);
        dongle.send(ProtocolCommands.disconnectSig);

        // Only the connect and disconnect signals reach the listener, as onUsbConnection; the
        // voice packets add no event.
        Waits.until(() -> usbEvents.size() == 2, 5000);
        assertEquals("[remote connected, remote disconnected]", usbEvents.toString());
        assertEquals(1, dongle.count(ProtocolCommands.voiceStartCmd));
        assertEquals(1, dongle.count(ProtocolCommands.voiceStopCmd));
    }

    @Test
    public void usbBroadcastsReachTheListener() {
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        service().setUsbListener(usbListener);
        Context app = App.getInstance();

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dongle.device));
        app.sendBroadcast(new Intent("com.nanosic.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, dongle.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, dongle.device));
        // Broadcast receivers run on the main looper, so one idle delivers all three broadcasts in
        // order.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The second entry shows that attaching a device that already has permission also reports
        // permission true, before this broadcast's false.
        assertEquals("[attached, permission true, permission false, detached]", usbEvents.toString());
    }

    @Test
    public void withoutPermissionSnRequestsWaitForTheGrant() {
        // Attached without permission, the request reports code 2. As the second status below
        // shows, it is answered after the grant without a new call.
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", false);
        service().requestSnCode(snCallback);
        Waits.until(() -> !statuses.isEmpty(), 10000);
        assertEquals("2:GetSnCode2 Device is Expection", statuses.get(0));

        UsbManager usbManager = (UsbManager) App.getInstance().getSystemService(Context.USB_SERVICE);
        // Permission is set in UsbManager before the broadcast announces it. The second status
        // then carries FakeDongle's default serial, R103000000001.
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle.device, true);
        App.getInstance().sendBroadcast(new Intent("com.nanosic.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, dongle.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));

        Waits.until(() -> statuses.size() == 2, 10000);
        assertEquals("0:R103000000001", statuses.get(1));
    }
}
