package com.android.NanoAppSet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB voice-remote dongle, a device these machines lack. It is attached to
 * Robolectric's UsbManager as a real UsbDevice (vendor 0x7545, product 0x2804, one interface with
 * a bulk IN and a bulk OUT endpoint) and answers the frames of ProtocolCommands, UpgradeFile and
 * Bin150File the way NanoVoiceService's reader thread parses them, from the values a test sets.
 * It records every frame it receives. Plain: no firmware is flashed, it only answers.
 */
public class FakeDongle {
    /** Length of the BLE data packets it asks for; the sender adds one, so 4 fragments of 16. */
    private static final int PACKAGE_LENGTH = 68;
    private static final Map<UsbDevice, FakeDongle> attached =
            Collections.synchronizedMap(new IdentityHashMap<UsbDevice, FakeDongle>());
    private static int deviceCount = 0;

    public final UsbDevice device;
    public volatile String sn = "R103000000001";
    public volatile byte[] remoteVidPid = {0x12, 0x34};
    public volatile int remoteVersion = 0x0102;
    public volatile int battery = 3000;
    public volatile String version150 = "150UV0010";
    public volatile boolean badChecksum = false;

    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    public final Set<Integer> bleChunks = Collections.synchronizedSet(new TreeSet<Integer>());
    public final List<Integer> offsets150 = Collections.synchronizedList(new ArrayList<Integer>());
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    private FakeDongle(UsbDevice device) {
        this.device = device;
    }

    /**
     * Attaches a dongle with the given names, with or without the USB permission.
     */
    public static FakeDongle attach(String productName, String manufacturerName, boolean permission) {
        FakeDongle dongle = new FakeDongle(device(0x7545, 0x2804, manufacturerName, productName));
        attached.put(dongle.device, dongle);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle.device, permission);
        return dongle;
    }

    /**
     * A USB device with one interface holding a bulk IN and a bulk OUT endpoint.
     */
    public static UsbDevice device(int vendorId, int productId, String manufacturerName, String productName) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "voice", 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "voice", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        String name = "/dev/bus/usb/001/" + (++deviceCount);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturerName, productName, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    static FakeDongle of(UsbDevice device) {
        return attached.get(device);
    }

    /** An IN transfer on a device that is gone: nothing comes before the timeout. */
    static int idle(int timeout) {
        try {
            Thread.sleep(Math.min(timeout, 50));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /** The test's call: a packet from the remote (connect, disconnect, voice). */
    public void send(byte[] packet) {
        replies.add(packet);
    }

    /** How many received frames equal frame. */
    public int count(byte[] frame) {
        int count = 0;
        synchronized (received) {
            for (byte[] each : received) {
                count += Arrays.equals(each, frame) ? 1 : 0;
            }
        }
        return count;
    }

    int reply(byte[] buffer, int offset, int length, int timeout) {
        try {
            byte[] reply = replies.poll(Math.min(timeout, 100), TimeUnit.MILLISECONDS);
            if (reply == null) {
                return -1;
            }
            int size = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, size);
            return size;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    void receive(byte[] frame) {
        received.add(frame);
        if (Arrays.equals(frame, ProtocolCommands.snCodeInfoCmd)) {
            byte[] reply = new byte[32];
            reply[0] = (byte) 0x84;
            reply[1] = 0x5C;
            System.arraycopy(sn.getBytes(), 0, reply, 3, sn.length());
            send(reply);
        } else if (Arrays.equals(frame, ProtocolCommands.remoteVersionCmd)) {
            send(ble(0xF9, remoteVidPid[0], remoteVidPid[1], remoteVersion, remoteVersion >> 8));
        } else if (Arrays.equals(frame, ProtocolCommands.remoteBatteryCmd)) {
            send(ble(0xF7, battery, battery >> 8));
        } else if (Arrays.equals(frame, ProtocolCommands.enableGattCmd)) {
            byte[] reply = new byte[32];
            reply[0] = frame[0];
            System.arraycopy("enable gatt voice ok".getBytes(), 0, reply, 1, 20);
            send(reply);
        } else if (frame[0] == (byte) 0x83 && frame[1] == 0x5C) {
            receiveBleOta(frame);
        } else if (frame[0] == 0x24) {
            receive150(frame);
        }
    }

    /** BLE remote OTA: image info, data fragments, signature, end and start commands. */
    private void receiveBleOta(byte[] frame) {
        int chunk = (frame[3] & 0xFF) + ((frame[4] & 0xFF) << 8);
        switch (frame[2] & 0xFF) {
            case 0xF0:
                send(ble(0x80, PACKAGE_LENGTH, PACKAGE_LENGTH >> 8));
                send(ble(0xF8, 0));
                break;
            case 0xF1:
                if (frame[5] == (PACKAGE_LENGTH + 1 - 5) / 16 - 1) {
                    bleChunks.add(chunk);
                    send(ble(0xF0, chunk, chunk >> 8));
                }
                break;
            case 0x85:
                if (chunk == 3) {
                    send(ble(0xF8, 3));
                }
                break;
            case 0x84:
                send(ble(0xFA));
                break;
            case 0x86:
                send(ble(0xFB));
                break;
            default:
                break;
        }
    }

    /** 150U dongle: each command is answered with state 0; cmd 1 carries the version, cmd 4 the offset. */
    private void receive150(byte[] frame) {
        byte[] reply = ProtocolCommands.frame150(frame[1]);
        if (frame[1] == 1) {
            System.arraycopy(version150.getBytes(), 0, reply, 3, 9);
        } else if (frame[1] == 4) {
            System.arraycopy(frame, 3, reply, 3, 4);
            offsets150.add((frame[3] & 0xFF) + ((frame[4] & 0xFF) << 8) + ((frame[5] & 0xFF) << 16));
        }
        ProtocolCommands.seal150(reply);
        if (badChecksum) {
            reply[31]++;
        }
        send(reply);
    }

    private static byte[] ble(int op, int... values) {
        byte[] reply = new byte[3 + values.length];
        reply[0] = (byte) 0x81;
        reply[1] = 0x5C;
        reply[2] = (byte) op;
        for (int i = 0; i < values.length; i++) {
            reply[3 + i] = (byte) values[i];
        }
        return reply;
    }
}
