package com.android.NanoAppSet;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Stand-in for the USB link to the dongle (see FakeDongle): a Robolectric shadow of
 * UsbDeviceConnection that hands every OUT transfer to the FakeDongle of the connection's device
 * and fills every IN transfer from its replies. Registered for all tests in
 * robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowDongleConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        FakeDongle dongle = FakeDongle.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && dongle != null) {
            dongle.receive(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        return dongle == null ? FakeDongle.idle(timeout) : dongle.reply(buffer, offset, length, timeout);
    }
}
