/*
 * Runs NanoVoiceService's firmware upgrades for the remote (device 1) and the dongle (device 2)
 * against FakeDongle. A callback records each state change and error as device*100+value. The
 * upgrade helper waits for step 10 or 20, which end every sequence the tests expect. Firmware
 * files are built in memory and written under App.basePath. Two tests clear the records after a
 * successful upgrade and retry, showing that a version is refused.
 */
package com.android.NanoAppSet;

import static org.junit.Assert.assertEquals;

import assistant.otvcloud.com.virtuallauncher.App;
import assistant.otvcloud.com.virtuallauncher.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Steps for device 1 read as 1xx and for device 2 as 2xx. Errors are coded the same way, so
     * error 9 on device 2 is 209.
     */
    private final List<Integer> steps = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private FakeDongle dongle;

    @Before
    public void attachDongle() {
        // Every test starts with a permitted dongle and a fresh callback on the shared service.
        dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        App.getInstance().nanoVoiceService.setUpgradeCallback(new ValueListener() {
            @Override
            public void onUsbOtaStateChange(int device, int step) {
                steps.add(device * 100 + step);
            }

            @Override
            public void onUsbOtaProgress(int device, float percent) {
            }

            @Override
            public void onUsbOtaErrorInfo(int device, int step, int error, String message) {
                errors.add(device * 100 + error);
            }
        });
    }

    /**
     * A remote firmware file over 24 KiB whose 64-byte trailer gives the stand-in's VID/PID, the
     * version, 4096 bytes of data (64 packets) and data from block 1.
     */
    public static byte[] remoteFirmware(int version) {
        byte[] file = new byte[26000];
        for (int i = 0; i < file.length; i++) {
            // Byte i holds i mod 256, so the body varies; only the trailer fields below are set on
            // purpose.
            file[i] = (byte) i;
        }
        int trailer = file.length - 64;
        file[trailer + 5] = 0;
        file[trailer + 6] = 0;
        file[trailer + 9] = 0x00;
        // Byte 10 = 0x10, with bytes 9, 11 and 12 zero, reads little-endian as 0x1000 = 4096.
        // Split into 64 packets, that is 64 bytes each, matching the 64 chunks asserted below.
        file[trailer + 10] = 0x10;
        file[trailer + 11] = 0;
        file[trailer + 12] = 0;
        file[trailer + 20] = 0x12;
        file[trailer + 21] = 0x34;
        // The version is stored low byte first, so 0x0105 becomes 0x05 then 0x01, the same order
        // FakeDongle uses in its version reply.
        file[trailer + 22] = (byte) version;
        file[trailer + 23] = (byte) (version >> 8);
        return file;
    }

    /** A 150U file: 1000 bytes of image (63 chunks) and its version text. */
    static String dongleFirmware(String version) throws IOException {
        // copyOf pads the zero image to 1009 bytes, and the nine version characters fill the tail.
        // In 16-byte chunks, 1000 bytes make 62 full chunks plus one of 8, which is 63.
        byte[] file = Arrays.copyOf(new byte[1000], 1000 + 9);
        System.arraycopy(version.getBytes(), 0, file, 1000, 9);
        return write("dongle.bin", file);
    }

    private static String write(String name, byte[] data) throws IOException {
        File file = new File(App.basePath, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file.getPath();
    }

    private void upgrade(int device, String path) {
        App.getInstance().nanoVoiceService.startUpgrade(device, path);
        // The helper returns once this device's step 10 or 20 is recorded, or fails after a
        // minute.
        Waits.until(() -> steps.contains(device * 100 + 10) || steps.contains(device * 100 + 20), 60000);
    }

    /** Forgets what the first upgrade reported. */
    private void clear() {
        steps.clear();
        errors.clear();
        dongle.bleChunks.clear();
        dongle.offsets150.clear();
    }

    @Test
    public void remoteUpgradeGoesThroughEveryStepThenTheSameVersionIsRefused() throws IOException {
        upgrade(1, write("remote.bin", remoteFirmware(0x0105)));

        // The remote passes every step to 110 and receives all 64 BLE chunks, with no error.
        assertEquals(Arrays.asList(111, 112, 114, 113, 115, 117, 110), steps);
        assertEquals(64, dongle.bleChunks.size());
        assertEquals(new ArrayList<Integer>(), errors);

        clear();
        // FakeDongle never changes remoteVersion, so 0x0102 equals what the remote still reports.
        // The run stops at 120 with error 109 before any chunk is sent.
        upgrade(1, write("remote.bin", remoteFirmware(0x0102)));

        assertEquals(Arrays.asList(111, 120), steps);
        assertEquals(Arrays.asList(109), errors);
        assertEquals(0, dongle.bleChunks.size());
    }

    @Test
    public void aNewDongleUpgradeStopsTheOneThatWaits() throws IOException {
        List<Integer> events = new CopyOnWriteArrayList<>();
        App.getInstance().nanoVoiceService.requestVersion((device, type, value) -> events.add(type), 2);
        // Waits for the dongle's version event (type 11) before starting either upgrade.
        Waits.until(() -> events.contains(11), 5000);
        String file = dongleFirmware("150UV0012");
        dongle.badChecksum = true;
        App.getInstance().nanoVoiceService.startUpgrade(2, file);
        // Broken checksums hold the first upgrade at step 212. The second start with good replies
        // must take over, so step 213 appears once and exactly 63 offsets arrive.
        Waits.until(() -> steps.contains(212), 5000);

        dongle.badChecksum = false;
        App.getInstance().nanoVoiceService.startUpgrade(2, file);
        Waits.until(() -> steps.contains(210), 60000);

        assertEquals(steps.toString(), 1, Collections.frequency(steps, 213));
        assertEquals(63, dongle.offsets150.size());
    }

    @Test
    public void remoteWithALowBatteryIsNotUpgraded() throws IOException {
        // The default battery of 3000 passes, while 2499 is refused after step 111 with error 107.
        dongle.battery = 2499;

        upgrade(1, write("remote.bin", remoteFirmware(0x0105)));

        assertEquals(Arrays.asList(111, 120), steps);
        assertEquals(Arrays.asList(107), errors);
    }

    @Test
    public void dongleUpgradeGoesThroughEveryStepThenItsOwnVersionIsRefused() throws IOException {
        // 150UV0012 differs from the dongle's own 150UV0010, so steps 211 to 217 all run.
        upgrade(2, dongleFirmware("150UV0012"));

        assertEquals(Arrays.asList(211, 212, 213, 214, 215, 216, 217, 210), steps);
        assertEquals(63, dongle.offsets150.size());
        // The last chunk starts at 62*16 = 992, the offset FakeDongle reads from three
        // little-endian bytes of each write command.
        assertEquals(Integer.valueOf(62 * 16), dongle.offsets150.get(62));

        clear();
        // 150UV0010 is the dongle's own version, so the run stops at 220 with error 209 and writes
        // nothing.
        upgrade(2, dongleFirmware("150UV0010"));

        assertEquals(Arrays.asList(211, 220), steps);
        assertEquals(Arrays.asList(209), errors);
        assertEquals(0, dongle.offsets150.size());
    }
}
