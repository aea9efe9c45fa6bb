package com.android.NanoAppSet;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * Stand-in for the USB bus the dongle hangs on (see FakeDongle): Robolectric's UsbManager shadow
 * keeps its devices in static fields, so the app of an earlier test, still running its threads,
 * would find the current test's dongle and read its replies. Here only the app of the running
 * test sees the devices; for an earlier one they are unplugged. Registered in
 * robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowDongleManager extends ShadowUsbManager {
    @RealObject
    private UsbManager realManager;

    @Implementation
    @Override
    protected HashMap<String, UsbDevice> getDeviceList() {
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        if (context.getApplicationContext() != RuntimeEnvironment.getApplication()) {
            return new HashMap<>();
        }
        return super.getDeviceList();
    }
}
