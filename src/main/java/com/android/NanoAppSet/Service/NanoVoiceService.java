/*
 * Talks to a USB dongle, picked by vendor and product id, through one bulk IN and one bulk OUT
 * endpoint. It answers version, serial and battery requests, decodes voice packets through native
 * code, and upgrades the firmware of either the dongle or the remote behind it. initialize must
 * run first: it stores the context, creates the handler, calls NanoOpen, registers the USB
 * receiver and sets dongleReady, which every public request checks. DefaultThread does all reads
 * and parses each packet into shared ack flags, lengths and version fields. Requests and
 * UpgradeThread only write packets and then poll those flags with sleeps, while MessageHandler
 * replays failed or permission-blocked requests after a delay.
 */
package com.android.NanoAppSet.Service;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.android.NanoAppSet.Bin150File;
import com.android.NanoAppSet.DebugLog;
import com.android.NanoAppSet.EventListener;
import com.android.NanoAppSet.HexUtils;
import com.android.NanoAppSet.MessageListener;
import com.android.NanoAppSet.ProtocolCommands;
import com.android.NanoAppSet.StatusCallback;
import com.android.NanoAppSet.UpgradeFile;
import com.android.NanoAppSet.UpgradeListener;
import com.android.NanoAppSet.ValueListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Callers must be on API 21 or later, and the class itself calls UsbDevice.getProductName, which
 * needs that level.
 */
@RequiresApi(api = 21)
public class NanoVoiceService {

    /**
     * Posts delayed retries keyed by message code: 0 starts the reader, 1 and 2 are the version
     * request types, 3 the serial code, 5 an upgrade and 6 the gatt enable. It is null after
     * release, so every poster checks it first.
     */
    private MessageHandler handler;
    private UsbManager usbManager;
    /**
     * The device, the connection, the interface and both endpoints are shared by caller threads,
     * the reader and the upgrade thread. checkDeviceState fills the interface and endpoints
     * lazily, openDevice replaces the connection, and closeDevice nulls all of them except the
     * device.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint readEndpoint;
    private Context context;
    /**
     * Listeners are plain fields that the reader thread reads when a reply arrives, so replacing
     * one mid-request redirects the reply. Each requestVersion call replaces versionCallback,
     * including the calls UpgradeThread and the handler make with its current value.
     */
    private EventListener versionCallback;
    private UpgradeListener usbListener;
    private ValueListener upgradeCallback;
    private MessageListener errorCallback;
    private StatusCallback snCallback;
    private DefaultThread defaultThread;
    private UpgradeThread upgradeThread;
    /**
     * Set true when DefaultThread.run begins and false on each of its returns and in
     * stopDefaultThread. Because run sets it, a caller that has just started the thread sleeps
     * 1000 ms rather than testing it.
     */
    private boolean defaultRunning = false;
    /**
     * Gates startUpgrade, requestVersion and requestSnCode. It is true after initialize or the
     * attach of a supported device and false after its detach; while it is false those methods
     * return without reporting anything.
     */
    private boolean dongleReady = false;
    /**
     * Counts serial-code attempts that found no usable device. Values 1 and 2 schedule another
     * attempt, and reaching 3 reports the failure and stops; UsbReceiver then restarts the request
     * on attach or permission grant. A successful send or a product-name match resets it to 0.
     */
    private int snRetryCount = 0;
    /**
     * Holds the version request type, 1 or 2, whose device check failed, so that a permission
     * grant can re-post it as the handler message of the same number; 0 means nothing is pending.
     */
    private int pendingVersionError = 0;
    private boolean voiceStarted = false;
    /**
     * 0 means no battery reply has arrived yet; UpgradeThread waits for a nonzero value before the
     * BLE upgrade.
     */
    private int remoteBattery = 0x0;
    /**
     * Both version strings stay null until the matching reply arrives. requestVersion nulls the
     * one it asks for, so a wait on it sees only a fresh reply.
     */
    private String version150;
    private String remoteVersion;
    /**
     * Chunk length the remote announces in its -128 reply. sendBinPackage adds one to it when
     * chunk 0 is sent, and the chunk and fragment counts derive from the result.
     */
    private int packageLength;
    private Bin150File bin150File;
    private UpgradeFile binFile;
    /**
     * Each upgrade step allocates a fresh sendBuffer per packet. recvBuffer is replaced before
     * every read by the reader thread, which is its only writer.
     */
    private byte[] sendBuffer = new byte[32];
    private byte[] recvBuffer = new byte[32];
    private boolean remoteConnected;
    private boolean upgrading;
    /**
     * Acks for the dongle upgrade steps, in step order: image, header, data end, up-end, flash,
     * reset. The reader sets them from 0x24 replies (remoteBinDone is set by send150Bin),
     * upgrade150 clears and polls them, and closeDevice also clears them.
     */
    private boolean remoteImageAck = false;
    private boolean remoteHeaderAck = false;
    private boolean remoteBinDone = false;
    private boolean remoteUpEndAck = false;
    private boolean remoteFlashAck = false;
    private boolean remoteResetAck = false;
    /**
     * Acks for the BLE upgrade steps. The reader sets them from -127/92 replies (binEndAck is set
     * by sendBinPackage), and upgradeBin clears them on entry and then polls them in the order
     * image, bin end, header, entry, reset.
     */
    private boolean imageAck = false;
    private boolean binEndAck = false;
    private boolean entryHeaderAck = false;
    private boolean entryAck = false;
    private boolean resetAck = false;
    /**
     * Six bytes gathered from remote replies. Bytes 0 and 1 are the VID/PID bytes and 2 and 3 the
     * version bytes of the -7 reply; bytes 4 and 5 are the little-endian battery of the -9 reply.
     * upgradeBin checks all six, and they stay zero until the replies arrive.
     */
    private byte[] deviceInfo = new byte[6];
    private UsbReceiver usbReceiver;
    /**
     * Limits findEndpoints to one device dump; each caller that wants a rescan logged sets it true
     * first.
     */
    private boolean logDevice = true;

    static {
        // Both libraries load once, when the class initializes and before any instance exists, so
        // a missing library makes class initialization throw.
        System.loadLibrary("nanoApp");
        System.loadLibrary("nanoApp_jni");
    }

    /**
     * Hands 20 bytes of voice payload to the native decoder; the reader thread is its only caller
     * here and ignores the result.
     */
    public native int NanoDecode(byte[] recvBuffer, int i);

    /**
     * Called once from initialize, which ignores its result.
     */
    private native int NanoOpen();

    public static native int NanoAesDecode(byte[] bytes, int size, byte[] data);

    /**
     * Starts the OTA upgrade.
     *
     * @param  deviceType 1. BLE device, 2. 150U dongle
     * @param  binPath    path of the upgrade file
     *      <br />
     * The progress is reported to the ValueListener:
     *      <br />
     *         state : 10. Upgrade Success
     *                     11. Check before the upgrade
     *                     12. Send the upgrade / image packet
     *                     13. Send the header
     *                     14. Start UpData Bin File
     *                     15. Start UpData Entry / UpEnd
     *                     16. Start Flash
     *                     17. Start Rest Device
     *                     20. Upgrade is Faild
     *      <br />
     *       errorVaule : 1. the UsbDevice is null, 2. the UsbDevice has no permission
     *                    3. the Usb Interface is null ,  4. There is no WriteEndpoint ,  5. There is no ReadEndpoint
     *                    6. the OTA filePath is null  ,  7. the Get device Battery is low
     *                    8. OTA VID or PID is not Same,  9. the Firmware version is Same
     *                    21. State error, 22. CheckSum error
     *      <br />
     *       msg : error msg.
     */
    public void startUpgrade(final int deviceType, String binPath) {

        DebugLog.info("--- Device is startUpgrade：" + deviceType);

        // Returns silently, with no callback, until initialize or an attach sets dongleReady.
        if (!dongleReady) {
            DebugLog.info("StartUpgrade Dongle Check Faild");
            return;
        }

        // Replies and acks are read only by DefaultThread, so it is started first. The 1000 ms
        // pause on the calling thread gives its run time to open the device.
        if (!defaultRunning) {
            startDefaultThread(true);
            sleepMillis(1000);
        }

        // A null path is reported as state 11 with error 6, before any device work.
        if (binPath == null) {

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaErrorInfo(deviceType, 11, 6, "OTA Binpath is null");
            }

            return;
        }

        // Only this first check passes true, so only it may show the permission prompt. The
        // repeated checks with false for the log and the callback just recompute the code, for
        // example 2 while permission is missing.
        if (checkDeviceState(usbDevice, true) == 0) {

            // A running upgrade is stopped before the new one starts, which blocks this caller as
            // stopThread describes.
            if (upgradeThread != null) {
                upgradeThread.stopThread();
            }

            upgradeThread = new UpgradeThread(deviceType, binPath);
            upgradeThread.start();
        } else {
            DebugLog.info("OTA USB Deivce Expection:" + checkDeviceState(usbDevice, false));

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaErrorInfo(deviceType, 11, checkDeviceState(usbDevice, false), "OTA USB Deivce Expection");
            }
        }
    }

    public void setUsbListener(UpgradeListener listener) {
        this.usbListener = listener;
    }

    public void setUpgradeCallback(ValueListener listener) {
        this.upgradeCallback = listener;
    }

    /**
     * usbService.requestVersion(EventListener listener, int type)
     * listener.onEvent(int deviceType, int versionType, String version)
     * deviceType 1. BLE device, 2. 150U dongle
     * Vsersion Type: 11 get deviceVersion, 12.get VIDPID 13.get Remote connected, 14. get Remote Battery
     * 21. State error , 22 CheckSum error for get 150 deviceVersion
     */
    public void requestVersion(final EventListener listener, final int type) {

        DebugLog.info("--- Start GetDeviceVersion:" + type);
        // The listener is stored before the readiness check, so even a rejected call redirects
        // later version replies to it.
        versionCallback = listener;

        if (!dongleReady){
            DebugLog.info("GetDeviceVersion Dongle Check Faild");
            return;
        }

        if (!defaultRunning) {
            startDefaultThread(true);
            sleepMillis(1000);
        }
        // The work runs on a new thread because each bulk write can block up to 60 s. Results come
        // back later through versionCallback, on the reader thread.
        new Thread() {
            @Override
            public void run() {
                usbDevice = findUsbDevice();
                // Cleared on each attempt and set again only if the device check fails, so a later
                // permission grant replays only the last failed type.
                pendingVersionError = 0;

                // This check may request permission (flag true). On failure the callback gets the
                // failure code in the versionType slot, for example 2 while the prompt is pending.
                if (checkDeviceState(usbDevice, true) != 0) {

                    pendingVersionError = type;
                    DebugLog.info("Get Version Device is Expection:" + checkDeviceState(usbDevice, false));

                    if (null != versionCallback) {

                        versionCallback.onEvent(type, checkDeviceState(usbDevice, false), "UsbDevice is Expection:" + checkDeviceState(usbDevice, false));
                    }

                    return;
                }

                // Type 1 asks the remote for its version and then its battery, answered by -7 and
                // -9 packets. The battery command goes out 500 ms later even when the version send
                // failed, and only the version send is retried, through handler message 1 after
                // 500 ms.
                if (type == 1) {
                    remoteVersion = null;
                    DebugLog.info("Send Remote Version:" + HexUtils.toHexString(ProtocolCommands.remoteVersionCmd, ProtocolCommands.remoteVersionCmd.length));

                    if (!sendBytes(usbConnection, writeEndpoint, ProtocolCommands.remoteVersionCmd)) {
                        DebugLog.info("Send Remote Version Faild");

                        if (null != handler) {
                            handler.sendEmptyMessageDelayed(type, 500);
                        }
                    }
                    sleepMillis(500);
                    DebugLog.info("Send Remote Battery:" + HexUtils.toHexString(ProtocolCommands.remoteBatteryCmd , ProtocolCommands.remoteBatteryCmd.length));
                    if (!sendBytes(usbConnection, writeEndpoint, ProtocolCommands.remoteBatteryCmd)) {
                        DebugLog.info("Send Remote Battery Faild");
                    }
                } else if (type == 2) {

                    // Type 2 asks the dongle for its own version, answered by a 0x24 reply with
                    // sub-code 1; a failed send retries through message 2. Any other type sends
                    // nothing.
                    version150 = null;
                    DebugLog.info("Send 150 Version:" + HexUtils.toHexString(ProtocolCommands.version150Cmd, ProtocolCommands.version150Cmd.length));

                    if (!sendBytes(usbConnection, writeEndpoint, ProtocolCommands.version150Cmd)) {
                        DebugLog.info("Send 150 Version Faild");

                        if (null != handler) {
                            handler.sendEmptyMessageDelayed(type, 500);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Starts the thread that reads the USB data; isSave enables the voice data decoding.
     */
    public void startDefaultThread(boolean isSave) {

        DebugLog.info("--- Start Default Thread ---");

        // This test relies on defaultRunning, which the new thread sets only once its run begins.
        if (!defaultRunning) {
            // The device is rescanned each time, so a reconnected dongle is picked up, and this
            // check may prompt for permission.
            usbDevice = findUsbDevice();
            if (checkDeviceState(usbDevice, true) == 0) {

                // An old reader object is stopped first; its stopThread sleeps 1000 ms on this
                // thread before interrupting.
                if (defaultThread != null) {
                    defaultThread.stopThread();
                }

                defaultThread = new DefaultThread(isSave);
                defaultThread.start();

            } else {
                DebugLog.info("StartDefThread Error: UsbDevice is" + checkDeviceState(usbDevice, false));

                // Failures go to errorCallback with the checkDeviceState code, for example 1 when
                // no supported device is attached.
                if (null != errorCallback) {
                    errorCallback.onMessage(checkDeviceState(usbDevice, false), "USB Device is Expection");
                }
            }

        } else {
            DebugLog.info("Def GetInfoThread is Run");
        }
    }

    public void initialize(Context context) {

        DebugLog.info("---Android API:" + Build.VERSION.SDK_INT + " ---");
        DebugLog.info("---NanoVoiceService onCreate:1.3.7 ---");

        // The context is stored first because getContext supplies the UsbManager here and in every
        // later lookup. The handler binds to this thread's looper.
        this.context = context;
        handler = new MessageHandler(context);
        NanoOpen();
        registerUsbReceiver(context);
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        // dongleReady becomes true even with no dongle attached; a missing device shows up later
        // as code 1 from checkDeviceState.
        dongleReady = true;
    }

    /**
     * usbService.requestSnCode(callback:StatusCallback)
     * callback.onStatus(code, sn) 0 sn  1,UsbDevice is null  2,the UsbDevice has not permission
     * 3 the UsbDevice UsbInterface is Expection
     */
    public void requestSnCode(final StatusCallback callback) {

        DebugLog.info("--- Start GetSnCodeInfo: " + snRetryCount + " ---");

        if (!dongleReady) {
            DebugLog.info("GetDeviceSnCode Dongle Check Faild");
            return;
        }

        // A null callback leaves the previous snCallback in place and returns.
        if (null == callback) {
            DebugLog.info("GetSnCodeInfo the CallBack is null");
            return;
        } else {
            snCallback = callback;
        }

        // With no known device this waits 1000 ms on the calling thread, which is the handler's
        // thread when message 3 replays it, and then rescans.
        if (null == usbDevice) {
            sleepMillis(1000);
            usbDevice = findUsbDevice();
        }

        boolean isCheckOk = false;

        if (null != usbDevice) {

            // A product name starting with R is taken as the serial: the callback fires at once
            // with code 0 and there is no USB traffic. Otherwise the serial is requested over USB.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isCheckOk = true;
                String productName = usbDevice.getProductName();

                DebugLog.info("GetSnCodeInfo:" + productName);

                if (null != productName && productName.startsWith("R")) {

                    snCallback.onStatus(0, productName);
                    snRetryCount = 0;
                } else {
                    isCheckOk = false;
                }
            }

            if (!isCheckOk) {
                sendSnCodeInfo();
            }

        } else {
            // Still no device after the rescan. Attempts 1 and 2 re-post message 3 after 1000 ms,
            // and the third reports through snCallback with code 1, since checkDeviceState returns
            // 1 for a null device.
            snRetryCount += 1;
            DebugLog.info("Get SnCode 1 Device is Expection:" + checkDeviceState(usbDevice, false));

            if (3 > snRetryCount) {

                if (null != handler) {
                    handler.sendEmptyMessageDelayed(3, 1000);
                }
            } else {

                if (null != snCallback) {
                    snCallback.onStatus(checkDeviceState(usbDevice, false), "GetSnCode1 Device is Expection");
                }
            }
        }
    }

    /**
     * Closes the connection first, then stops listening for USB broadcasts, then stops both
     * threads, each stop blocking this caller for about a second. Clearing the handler drops
     * queued retries, and since getContext returns null afterwards, initialize must run again
     * before further use.
     */
    public void release() {
        DebugLog.info("---NanoUsbService onRelease---");

        closeDevice();
        unregisterUsbReceiver(getContext());
        stopDefaultThread();
        stopUpgrade();

        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        this.context = null;
    }

    private void stopDefaultThread() {

        // defaultRunning is cleared at once, not when the thread exits, so a following start may
        // create a new reader while the old one is still finishing.
        if (defaultThread != null) {
            defaultThread.stopThread();
            defaultRunning = false;
        }
    }

    private void stopUpgrade() {

        DebugLog.info("--- Device is stopUpgrade ---");

        if (upgradeThread != null) {
            upgradeThread.stopThread();
        }
    }

    private UsbDevice findUsbDevice() {

        if (usbManager == null) {
            usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        }

        // Returns the first supported device in the map's iteration order, or null when none is
        // attached; with two supported devices the pick is not fixed.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        DebugLog.info("mUsbDevice Size: " + deviceList.size());

        UsbDevice mDevice = null;
        Iterator<UsbDevice> iterator = deviceList.values().iterator();

        while (iterator.hasNext()) {
            UsbDevice mTemp = iterator.next();
            if (isSupportedDevice(mTemp)) {
                mDevice = mTemp;
                break;
            }
        }

        return mDevice;
    }

    /*
     * List the supported devices
     */
    public List<UsbDevice> getDeviceList() {
        if (usbManager == null) {
            usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        }

        Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();

        // Unlike findUsbDevice, this collects every supported device, and the list is empty, not
        // null, when none is attached.
        List<UsbDevice> devices = new ArrayList<>();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();

            if (isSupportedDevice(device)) {

                devices.add(device);
            }
        }

        return devices;
    }

    private void enableGatt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread and sends only when the device is fully usable, without
                // prompting for permission. Each failed send posts message 6, which calls this
                // method again 500 ms later. The device's text reply is recognised in the reader's
                // voice handling.
                if (checkDeviceState(usbDevice, false) == 0) {
                    DebugLog.info("Send enable gatt:" + HexUtils.toHexString(ProtocolCommands.enableGattCmd, ProtocolCommands.enableGattCmd.length));
                    if (!sendBytes(usbConnection, writeEndpoint, ProtocolCommands.enableGattCmd)) {
                        DebugLog.info("Send enable gatt Faild");

                        if (null != handler) {
                            handler.sendEmptyMessageDelayed(6, 500);
                        }
                    }
                }
            }
        }).start();

    }

    public Context getContext() {
        return context;
    }

    private boolean openDevice(UsbDevice usbDevice) {

        if (usbManager == null) {
            usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        }

        boolean flag = false;

        // Opens a new connection on every call and stores it in the shared field. claimInterface
        // with force true detaches any kernel driver from the interface. usbInterface must already
        // be set by checkDeviceState, and the result is true only when the claim succeeds.
        usbConnection = usbManager.openDevice(usbDevice);

        if (usbConnection != null) {
            flag = usbConnection.claimInterface(usbInterface, true);
            DebugLog.info("--- Open UsbDevice:" + flag);
        } else {
            DebugLog.info("Open UsbDevice Faild: the mUsbConnection is null ");
        }

        return flag;
    }

    private boolean isTopActivity(String packageStr, String activityName) {

        // Compares the package and short class name of the top activity of the most recent task;
        // checkPermission calls it only below Lollipop.
        ActivityManager.RunningTaskInfo info = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);

        ComponentName component = info.topActivity;
        if (component.getPackageName().equals(packageStr) && component.getShortClassName().equals(activityName)) {
            return true;
        }
        return false;
    }

    private void unregisterUsbReceiver(Context context) {

        DebugLog.info("--- NanoVoiceServiceReceiver unRegister ---");

        // Skips the call when the receiver was never registered or the context has been cleared,
        // since unregistering needs both.
        if (null != usbReceiver && null != context) {
            context.unregisterReceiver(usbReceiver);
        }
    }

    /*
     * check USB permissions
     */
    private boolean checkPermission(UsbDevice device, boolean flag) {

        if (usbManager == null) {
            usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        }

        boolean isTopActity = false;

        boolean isAllow = false;
        // Returns true at once when permission is held. Otherwise, if flag is set, it asks the
        // user; the grant or denial arrives later as the custom permission broadcast handled by
        // UsbReceiver, and this call still returns false.
        isAllow = usbManager.hasPermission(device);

        if (isAllow)

            return true;

        else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // Below Lollipop no new request is made while the system permission dialog is
                // already on top.
                isTopActity = isTopActivity("com.android.systemui", "UsbPermissionActivity");
            }

            if (flag && !isTopActity) {

                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent("com.nanosic.USB_PERMISSION"), 0);

                usbManager.requestPermission(device, mPermissionIntent);
            }

            return false;
        }
    }

    private void registerUsbReceiver(Context context) {

        DebugLog.info("--- NanoVoiceServiceReceiver register ---");

        // Listens for attach, detach and the custom permission action that checkPermission's
        // PendingIntent carries; release unregisters it.
        usbReceiver = new UsbReceiver();
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction("com.nanosic.USB_PERMISSION");
        context.registerReceiver(usbReceiver, usbFilter);
    }

    /**
     * Accepts exactly two VID/PID pairs; any other device is logged with its ids and rejected.
     */
    public boolean isSupportedDevice(UsbDevice usbDevice) {

        // supported devices, according VID PID
        if ((usbDevice.getVendorId() == 0x7545 && usbDevice.getProductId() == 0x2804)
                || (usbDevice.getVendorId() == 0x7232 && usbDevice.getProductId() == 0x2608)) {

            return true;
        }

        if (usbDevice != null) {

            DebugLog.info("UsbDevice VIDPID:" + usbDevice.getVendorId() + "/" + usbDevice.getProductId());
        }
        return false;
    }

    private boolean findEndpoints(UsbDevice usbDevice) {

        if (usbDevice == null) {
            return false;
        }

        // The device dump happens once, until a caller sets logDevice again.
        if (logDevice) {

            logDevice = false;
            DebugLog.info("UsbDevice:" + usbDevice.toString());
        }

        UsbInterface usbIf = null;
        boolean flag = false;

        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {

            usbIf = usbDevice.getInterface(i);

            // Only interfaces with at least two endpoints are considered. Within one, the last IN
            // endpoint becomes readEndpoint and the last OUT endpoint writeEndpoint. The first
            // interface that leaves both set is stored as usbInterface, and the method returns
            // true.
            if (usbIf != null && usbIf.getEndpointCount() > 1) {
                for (int j = 0; j < usbIf.getEndpointCount(); j++) {
                    UsbEndpoint ep = usbIf.getEndpoint(j);

                    if (ep != null) {

                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            readEndpoint = ep;
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            writeEndpoint = ep;
                        }
                    }
                }

                if (readEndpoint != null && writeEndpoint != null) {
                    usbInterface = usbIf;
                    return true;
                }
            }
        }

        return flag;
    }

    private int checkDeviceState(UsbDevice device, boolean flag) {

        // Returns a code that matches the errorVaule list of startUpgrade: 0 usable, 1 no device,
        // 2 no permission, 3 no interface, 4 no OUT endpoint, 5 no IN endpoint. On null it rescans
        // into usbDevice but still returns 1, so a retry can succeed.
        if (device == null) {

            usbDevice = findUsbDevice();
            return 1;
        }

        if (!checkPermission(device, flag)) {
            return 2;
        }

        // Endpoints are looked up only after permission is held, and only while usbInterface is
        // unset; once it is set, later calls skip the scan.
        if (usbInterface == null) {

            logDevice = true;
            findEndpoints(usbDevice);
        }

        if (usbInterface == null) {
            return 3;
        }

        if (writeEndpoint == null) {
            return 4;
        }

        if (readEndpoint == null) {
            return 5;
        }

        return 0;
    }

    /*
     * Get SN Code
     */
    private void sendSnCodeInfo() {

        // The reader must run first, because the serial arrives as a -124 packet that only
        // DefaultThread reads.
        if (!defaultRunning) {
            startDefaultThread(true);
            sleepMillis(1000);
        }

        new Thread() {
            @Override
            public void run() {

                usbDevice = findUsbDevice();

                // Only the first attempt may prompt for permission; retries check quietly.
                boolean allowUsbConnect = snRetryCount == 0;

                if (checkDeviceState(usbDevice, allowUsbConnect) == 0) {
                    // The connection is reopened here, replacing the reader's. The reader reads
                    // the shared field on every transfer, so it carries on with the new
                    // connection.
                    openDevice(usbDevice);

                    DebugLog.info("Send SN Code Info:" + HexUtils.toHexString(ProtocolCommands.snCodeInfoCmd, ProtocolCommands.snCodeInfoCmd.length));
                    if (!sendBytes(usbConnection, writeEndpoint, ProtocolCommands.snCodeInfoCmd)) {
                        DebugLog.info("Send SN Code Faild");
                        if (null != handler) {

                            handler.sendEmptyMessageDelayed(3, 500);
                        }
                    } else {
                        // A successful send resets the counter; the serial itself is delivered by
                        // the reader when the reply comes.
                        snRetryCount = 0;
                    }
                } else {
                    // Unusable device: attempts below 3 retry through message 3 after 1000 ms, and
                    // the third reports the code, for example 2 while permission is pending.
                    snRetryCount += 1;
                    DebugLog.info("Get SnCode2 Device is Expection:" + checkDeviceState(usbDevice, false));
                    if (3 > snRetryCount) {

                        if (null != handler) {
                            handler.sendEmptyMessageDelayed(3, 1000);
                        }

                    } else {

                        if (null != snCallback) {
                            snCallback.onStatus(checkDeviceState(usbDevice, false), "GetSnCode2 Device is Expection");
                        }
                    }
                    return;
                }
            }
        }.start();
    }

    private void closeDevice() {
        DebugLog.info("---- Close UsbDevice -----");

        // Does nothing unless both a connection and a claimed interface exist. Clearing the
        // interface and endpoints makes the next checkDeviceState rescan them.
        if (usbConnection != null && usbInterface != null) {
            usbConnection.releaseInterface(usbInterface);
            if (usbConnection != null) {
                usbConnection.close();
            }
            usbConnection = null;
            usbInterface = null;
            readEndpoint = null;
            writeEndpoint = null;
            remoteImageAck = false;
            remoteHeaderAck = false;
            remoteBinDone = false;
            remoteUpEndAck = false;
            remoteFlashAck = false;
            remoteResetAck = false;
        }
    }

    private void upgradeBin(UpgradeFile ota) {
        // flag stays 1 only if all three checks below pass. Each check runs even after an earlier
        // one failed, so several errors can be reported, all with device type 1.
        int flag = 1;
        // Acknowledgements of an earlier upgrade must not pass this one's waits.
        imageAck = binEndAck = entryHeaderAck = entryAck = resetAck = false;

        if (null != upgradeCallback) {
            upgradeCallback.onUsbOtaStateChange(flag, 11);
        }
        // Little-endian battery from deviceInfo bytes 4 and 5. For example 0xC4 and 0x09 give
        // 0x0900 + 0xC4 = 2500, which passes. A battery never read stays 0 and fails with error 7.
        int battery = (deviceInfo[5] << 8 & 0xFF00) + (deviceInfo[4] & 0xFF);

        if (battery < 2500) {
            flag = 0;
            DebugLog.info("Check Battery is low 2500,Can't Upgrade");

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaErrorInfo(1, 11, 7, "Check Battery is low 2500,Can't Upgrade");
            }
        }

        // The VID/PID bytes of the -7 reply must match the file. matchesVersion returning true
        // means the file holds the running version, which also stops the upgrade.
        if (!ota.matchesVidPid(deviceInfo[0], deviceInfo[1])) {
            flag = 0;
            DebugLog.info("Check VidPid is not Same ,Can't Upgrade");

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaErrorInfo(1, 11, 8, "Check VidPid is not Same ,Can't Upgrade");
            }
        }

        if (ota.matchesVersion(deviceInfo[3], deviceInfo[2])) {
            flag = 0;
            DebugLog.info("Check version is Same,Can't Upgrade");

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaErrorInfo(1, 11, 9, "Check version is Same,Can't Upgrade");
            }
        }

        int i;
        if (flag != 0) {

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 12);
            }
            // Up to 2 attempts, each waiting 50 × 200 ms = 10 s for imageAck, which the reader
            // sets on the first -8 reply, so at worst 20 s.
            int attempt = 0;
            do {
                if (attempt >= 2) {
                    break;
                }

                sendBuffer = new byte[32];
                // Only the first 21 bytes of the 32-byte buffer are filled; the rest stay zero.
                System.arraycopy(ota.buildInfoCommand((byte) 92), 0, sendBuffer, 0, 21);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {
                    DebugLog.info("Send ImagePacket Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {
                    DebugLog.error("Send ImagePacket Failed");
                }
                i = 0;

                while (true) {
                    if (i >= 50) {
                        break;
                    }
                    sleepMillis(200);
                    i++;

                    if (imageAck) {
                        break;
                    }
                }

                if (imageAck) {
                    break;
                }
                attempt++;
            } while (true);
        }


        // On this path state 14 (data) is reported before 13 (header). Only chunk 0 is sent here;
        // each -16 reply makes the reader send the next chunk, and sendBinPackage sets binEndAck
        // when the index reaches the chunk count. The wait allows 200 × 600 ms = 120 s.
        if (imageAck) {

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 14);
            }

            sendBinPackage(ota, 0);
            i = 0;

            while (true) {
                sleepMillis(600);
                i++;

                if (binEndAck) {
                    break;
                }

                if (i >= 200) {
                    break;
                }
            }

        }

        if (binEndAck) {
            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 13);
            }

            // The four signature parts go out back to back, without a wait per part. Then up to
            // 300 × 100 ms = 30 s is allowed for entryHeaderAck, which a -8 reply with byte 3
            // equal to 3 sets while imageAck is set.
            int part = 0;
            do {
                if (part >= 4) {
                    break;
                }

                sendBuffer = new byte[32];
                System.arraycopy(ota.buildSignaturePacket((byte) 92, part), 0, sendBuffer, 0, 21);

                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {
                    DebugLog.info("Send FileHead Package Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {

                    DebugLog.info("send FileHead Package Faild:" + part);
                }

                part++;
            } while (true);

            i = 0;
            while (true) {

                if (i >= 300) {
                    break;
                }
                sleepMillis(100);
                i++;

                if (entryHeaderAck) {
                    break;
                }
            }

        }

        if (entryHeaderAck) {

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 15);
            }

            // The end command is tried up to twice, 10 s each, for entryAck from a -6 reply.
            int attempt = 0;
            do {
                if (attempt >= 2) {
                    break;
                }
                sendBuffer = new byte[32];
                System.arraycopy(ota.buildEndCommand((byte) 92), 0, sendBuffer, 0, 21);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {

                    DebugLog.info("Send EntryCmd Package Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {

                    DebugLog.info("Send EntryCmd Package Faild");
                }

                i = 0;
                while (true) {
                    if (i < 50) {
                        sleepMillis(200);
                        i++;

                        if (entryAck) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (entryAck) {
                    break;
                }
                attempt++;
            } while (true);

        }

        if (entryAck) {

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 17);
            }

            // State 17 is reported and the start command tried twice for resetAck from a -5 reply;
            // this path never reports state 16.
            int attempt = 0;
            do {
                if (attempt >= 2) {
                    break;
                }

                sendBuffer = new byte[32];
                System.arraycopy(ota.buildStartCommand(), 0, sendBuffer, 0, 21);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {
                    DebugLog.info("Send Reset Package Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));

                } else {
                    DebugLog.info("Send Reset Package Faild");
                }
                i = 0;

                while (true) {
                    if (i >= 50) {
                        break;
                    }
                    sleepMillis(200);
                    i++;

                    if (resetAck) {
                        break;
                    }
                }

                if (resetAck) {
                    break;
                }
                attempt++;
            } while (true);
        }

        // entryAck alone counts as success, so a missing reset reply still ends with state 10.
        if (entryAck || resetAck) {
            DebugLog.info("USB BLE Device OTA Success");

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 10);
            }
        } else {
            DebugLog.info("USB BLE Device OTA Faild");

            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaStateChange(1, 20);
            }
        }

        // Clears the reference so a later startUpgrade finds no thread to stop, unless a newer
        // upgrade has replaced this one. upgrade150 does not do this.
        if (upgradeThread == Thread.currentThread()) {
            upgradeThread = null;
        }
    }

    private void sendBinPackage(UpgradeFile update, int index) {

        // Chunk 0 adds one to the announced length, so 133 becomes 134, and later chunks reuse
        // that value. Those later chunks are sent from the reader thread, one on each -16 reply.
        if (index == 0) {
            packageLength = packageLength + 1;
        }
        int chunkCount = update.chunkCount(packageLength);
        // An index equal to the chunk count means every chunk has gone out, and binEndAck ends
        // upgradeBin's wait.
        if (index == chunkCount) {
            DebugLog.info("Remote Bin Package End");
            binEndAck = true;
        } else {
            // Progress is a whole percent: index 50 of 200 gives 0.25 × 10000 / 100 = 25, rounded
            // to 25.0.
            float progress = Math.round((float) index / (float) chunkCount * 10000F / 100F);
            if (null != upgradeCallback) {
                upgradeCallback.onUsbOtaProgress(1, progress);
            }

            byte[] packet = update.buildDataPacket((byte) 92, index, packageLength);
            sendBuffer = new byte[22];
            // Every 22-byte fragment buffer starts with the packet's first 5 bytes; byte 5 holds
            // the fragment number and bytes 6 to 21 carry 16 data bytes. With length 134, (134 −
            // 5) / 16 = 8 fragments go out, and the integer division drops the remainder.
            System.arraycopy(packet, 0, sendBuffer, 0, 5);

            int fragments = (packageLength - 5) / 16;
            int fragment = 0;

            do {

                if (fragment >= fragments) {
                    break;
                }

                sendBuffer[5] = (byte) fragment;
                System.arraycopy(packet, 5 + 16 * fragment, sendBuffer, 6, 16);
                sendBytes(usbConnection, writeEndpoint, sendBuffer);
                fragment++;
            } while (true);

        }
    }

    private void upgrade150(Bin150File bin) {

        boolean upgradePossible = true;
        // Acknowledgements of an earlier upgrade must not pass this one's waits.
        remoteImageAck = remoteHeaderAck = remoteBinDone = remoteUpEndAck = remoteFlashAck = remoteResetAck = false;

        if (null != upgradeCallback) {
            upgradeCallback.onUsbOtaStateChange(2, 11);
        }

        // Here a false matchesVersion means the dongle already runs this version. version150 is
        // passed as it stands, which is null when no version reply came.
        if (!bin.matchesVersion(version150)) {
            DebugLog.info("Check 150version is Same,Can't Upgrade");
            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaErrorInfo(2, 11, 9, "Check version is Same,Can't Upgrade");
            }
            upgradePossible = false;
        }

        int i;
        if (upgradePossible) {

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 12);
            }

            // Each dongle step sends a full 32-byte packet and tries twice with waits of 50 × 200
            // ms = 10 s. The reader sets remoteImageAck on a 0x24 reply with sub-code 2, status 0
            // and a valid checksum.
            int attempt = 0;
            do {

                if (attempt >= 2) {
                    break;
                }
                sendBuffer = new byte[32];
                System.arraycopy(bin.buildUpgradePacket(), 0, sendBuffer, 0, 32);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {
                    DebugLog.info("Send Upgrade Package Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {
                    DebugLog.error("Send Upgrade Expection");
                }

                for (i = 0; i < 50; i++) {

                    sleepMillis(200);

                    if (remoteImageAck) {
                        break;
                    }
                }

                if (remoteImageAck) {
                    break;
                }
                attempt++;
            } while (true);
        }

        // The header is acknowledged by sub-code 3, which sets remoteHeaderAck.
        if (remoteImageAck) {

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 13);
            }

            int attempt = 0;
            do {
                if (attempt >= 2) {

                    break;
                }
                sendBuffer = new byte[32];
                System.arraycopy(bin.headerPacket(), 0, sendBuffer, 0, 32);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {

                    DebugLog.info("Send 150 Bin Hender Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {

                    DebugLog.error("Send 150 Bin Hender Expection");
                }

                for (i = 0; i < 50; i++) {
                    sleepMillis(200);

                    if (remoteHeaderAck) {
                        break;
                    }
                }

                if (remoteHeaderAck) {
                    break;
                }
                attempt++;
            } while (true);
        }

        // Chunk 0 starts the data transfer. Each sub-code 4 reply names a byte offset, and the
        // reader sends the chunk after it, until send150Bin sets remoteBinDone; the wait allows
        // 120 s.
        if (remoteHeaderAck) {

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 14);
            }

            send150Bin(bin, 0);

            for (i = 0; i < 200; i++) {
                sleepMillis(600);

                if (remoteBinDone) {
                    break;
                }
            }
        }

        // Sub-code 5 acknowledges the up-end packet.
        if (remoteBinDone) {

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 15);
            }

            int attempt = 0;
            do {

                if (attempt >= 2) {
                    break;
                }
                sendBuffer = new byte[32];
                System.arraycopy(bin.upEndPacket(), 0, sendBuffer, 0, 32);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {
                    DebugLog.info("Send UpEndInfo Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {

                    DebugLog.error("Send UpEndInfor Expection");
                }
                for (i = 0; i < 50; i++) {
                    sleepMillis(200);

                    if (remoteUpEndAck) {
                        break;
                    }
                }

                if (remoteUpEndAck) {
                    break;
                }
                attempt++;
            } while (true);
        }

        // Sub-code 7 acknowledges the flash step.
        if (remoteUpEndAck) {

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 16);
            }

            int attempt = 0;
            do {

                if (attempt >= 2) {
                    break;
                }
                sendBuffer = new byte[32];
                System.arraycopy(bin.flashPacket(), 0, sendBuffer, 0, 32);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {

                    DebugLog.info("Send UpFlash Package Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                } else {

                    DebugLog.info("Send 150U UpFlash Failed");
                }

                for (i = 0; i < 50; i++) {

                    sleepMillis(200);

                    if (remoteFlashAck) {
                        break;
                    }
                }

                if (remoteFlashAck) {
                    break;
                }

                attempt++;
            } while (true);
        }

        // Sub-code 6 acknowledges the reset.
        if (remoteFlashAck) {

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 17);
            }

            int attempt = 0;
            do {
                if (attempt >= 2) {
                    break;
                }
                sendBuffer = new byte[32];
                System.arraycopy(bin.resetPacket(), 0, sendBuffer, 0, 32);
                boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);

                if (sent) {

                    DebugLog.info("Send Reset Package Info:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                }

                for (i = 0; i < 50; i++) {

                    sleepMillis(200);

                    if (remoteResetAck) {
                        break;
                    }
                }

                if (remoteResetAck) {
                    break;
                }
                attempt++;
            } while (true);
        }

        // A flash ack is enough for success, even without the reset reply.
        if (remoteFlashAck || remoteResetAck) {

            DebugLog.info("USB 150U Device OTA Success");

            if(null != upgradeCallback){
                upgradeCallback.onUsbOtaStateChange(2, 10);
            }
        } else {

            DebugLog.info("USB 150U Device OTA Faild");

            if(null != upgradeCallback){

                upgradeCallback.onUsbOtaStateChange(2, 20);
            }
        }
    }

    private void send150Bin(Bin150File bin150File, int index) {

        // Chunks are 32-byte packets taken at 16-byte steps: index n reads from byte offset 16 ×
        // n. An index equal to the chunk count ends the transfer by setting remoteBinDone.
        int chunkCount = bin150File.chunkCount(32);

        if (index == chunkCount){
            DebugLog.info("150U Bin Package End");
            remoteBinDone = true;
        } else {

            sendBuffer = new byte[32];
            System.arraycopy(bin150File.chunkData(16 * index), 0, sendBuffer, 0, 32);

            boolean sent = sendBytes(usbConnection, writeEndpoint, sendBuffer);
            if (sent) {

                // Uses the same whole-percent formula as sendBinPackage, but reports only after a
                // successful send.
                float progress = Math.round((float) index / (float) chunkCount * 10000F / 100F);

                if(null!=upgradeCallback) {
                    upgradeCallback.onUsbOtaProgress(2, progress);
                }
            } else {
                // A failed send is only logged and followed by a 100 ms pause; the next chunk goes
                // out only when another sub-code 4 reply arrives.
                DebugLog.info("Send 150U Bin failed:" + HexUtils.toHexString(sendBuffer, sendBuffer.length));
                sleepMillis(100);
            }
        }

    }

    private byte checksum(byte[] data, int start, int len) {

        // Sums the bytes into a byte, wrapping modulo 256: 0x7F + 0x02 gives 0x81, which is -127
        // as a byte. Replies are checked over bytes 0 to 30 against byte 31.
        byte c = 0;
        for (int i = start; i < start + len; i++) {
            c += data[i];
        }
        return c;
    }

    private boolean verifyChecksum(byte[] data, int start, int len, byte checksum) {

        byte c = checksum(data, start, len);
        return c == checksum;
    }

    /**
     * The interrupt() from stopThread is kept on the thread, so its later sleeps return at once
     * and sendBytes sends nothing more: a stopped upgrade runs out its loops without packets.
     * Returns false once the thread is interrupted.
     */
    private boolean sleepMillis(int time) {

        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching the exception clears the interrupt flag, so it is set again to keep later
            // sleeps and sends stopped.
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    /**
     * Serves both directions. With readEndpoint it fills data from the device, and with
     * writeEndpoint it sends data. It returns false when the connection or endpoint is null, on a
     * stopped (interrupted) thread, or when bulkTransfer reports -1. A single transfer can block
     * for up to 60000 ms, so a read on a quiet device holds the reader thread that long.
     */
    private boolean sendBytes(UsbDeviceConnection connection, UsbEndpoint end, byte[] data) {
        return connection != null && end != null && !Thread.currentThread().isInterrupted() && connection.bulkTransfer(end, data, data.length, 60000) != -1;
    }

    /**
     * Usb Receiver
     */
    class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isAllowed = false;
            boolean allowDevice = false;

            DebugLog.info(" USB Receive Action:" + action);
            // "device" is the key UsbManager.EXTRA_DEVICE uses in these broadcasts, and the extra
            // may be absent, giving null.
            UsbDevice device = intent.getParcelableExtra("device");

            if ("com.nanosic.USB_PERMISSION".equals(action)) {

                if (device != null && isSupportedDevice(device)) {

                    // The grant flag comes from the result intent of the permission request.
                    allowDevice = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (allowDevice) {
                        DebugLog.info(" USB device 有权限:" + device.getDeviceName());

                        if (usbListener != null) {
                            usbListener.onUsbPermission(true);
                        }

                        // The granted device becomes usbDevice and its endpoints are scanned. A
                        // serial request that gave up at 3 attempts and a version request whose
                        // check failed are both replayed 500 ms later through the handler.
                        usbDevice = device;
                        logDevice = true;
                        findEndpoints(device);

                        if (snRetryCount == 3 && null != handler)
                            handler.sendEmptyMessageDelayed(3, 500);

                        if (pendingVersionError != 0 && null != handler) {
                            handler.sendEmptyMessageDelayed(pendingVersionError, 500);
                        }
                    } else {

                        if (usbListener != null) {
                            usbListener.onUsbPermission(false);
                        }
                        DebugLog.info(" USB device 无权限:" + device.getDeviceName());
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                DebugLog.info(" USB device attached");

                if (device != null && isSupportedDevice(device)) {

                    // An attach re-enables requests and checks permission without prompting. Only
                    // when permission is already held is the device adopted and a given-up serial
                    // request replayed.
                    dongleReady = true;
                    isAllowed = dongleReady;

                    if (isAllowed) {

                        if (usbListener != null) {
                            usbListener.onUsbAttached();
                        }

                        allowDevice = checkPermission(device, false);

                        if (allowDevice) {

                            if (usbListener != null) {
                                usbListener.onUsbPermission(true);
                            }

                            usbDevice = device;
                            logDevice = true;
                            findEndpoints(device);

                            if (snRetryCount == 3 && null != handler)
                                handler.sendEmptyMessageDelayed(3, 500);
                        }
                    } else {
                        DebugLog.info(" USB device is invalid");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                DebugLog.info(" USB device detached");

                if (device != null && isSupportedDevice(device)) {

                    // Detaching a supported device clears it, blocks further requests, closes the
                    // connection and stops the reader; stopDefaultThread blocks this receiver's
                    // thread for about 1000 ms.
                    if (usbListener != null) {
                        usbListener.onUsbDetached();
                    }
                    usbDevice = null;
                    dongleReady = false;
                    closeDevice();
                    stopDefaultThread();
                }
            }
        }
    }

    /**
     * Reads the data of the USB device and handles the replies and the voice data.
     */
    class DefaultThread extends Thread {

        /**
         * Set by stopThread and tested once per loop, after the current read returns.
         */
        private boolean stopped = false;
        private boolean isSave = false;

        public DefaultThread(boolean isSave) {
            this.isSave = isSave;
        }

        @Override
        public void run() {
            DebugLog.info("DefaultThread is runing");

            // Marked running before the open attempt, so callers that started it see it as running
            // even while it fails; each of its returns clears the mark.
            defaultRunning = true;

            boolean opened = false;

            if (checkDeviceState(usbDevice, false) == 0) {
                // The reader opens its own connection, and enableGatt follows only when the
                // interface was claimed.
                opened = openDevice(usbDevice);

                if (!opened) {
                    DebugLog.info("DefaultThread Open UsbDevice Faild");
                }
            } else {
                DebugLog.info("DefaultThread UsbDevice Expection:" + checkDeviceState(usbDevice, false));
            }

            if (opened) {
                DebugLog.info("--- Start get USB Data ---");
                enableGatt();
                do {
                    if (stopped) {
                        break;
                    }

                    // Each loop rechecks the device without prompting, and a lost device or lost
                    // permission ends the thread.
                    if (checkDeviceState(usbDevice, false) != 0) {
                        DebugLog.info("DefaultThread Usb Device Expection ,So Stop");
                        defaultRunning = false;
                        return;
                    }

                    recvBuffer = new byte[32];

                    // A read blocks up to 60 s, and a false result just starts the next loop.
                    boolean flagRead = sendBytes(usbConnection, readEndpoint, recvBuffer);

                    if (flagRead) {
                        // The checks below are separate ifs, not an else-if chain. Every packet is
                        // tested against each reply format, and with isSave set it also reaches
                        // the voice handling at the end.
                        if (recvBuffer[0] == 0x5D) {

                            // A 0x5D packet is compared by prefix against both the disconnect and
                            // the connect signature, and remoteConnected follows whichever one
                            // matches.
                            int disconnectLength = ProtocolCommands.disconnectSig.length;

                            byte[] disconnectHead = new byte[disconnectLength];
                            System.arraycopy(recvBuffer, 0, disconnectHead, 0, disconnectLength);
                            boolean disconnected = Arrays.equals(disconnectHead, ProtocolCommands.disconnectSig);

                            if (disconnected){
                                DebugLog.info("USB with Remote disconnected");
                                remoteConnected = false;
                                if(null != usbListener){
                                    usbListener.onUsbConnection(false);
                                }
                            }

                            int connectLength = ProtocolCommands.connectSig.length;
                            byte[] connectHead = new byte[connectLength];
                            System.arraycopy(recvBuffer, 0, connectHead, 0, connectLength);
                            boolean connected = Arrays.equals(connectHead, ProtocolCommands.connectSig);

                            if (connected){
                                DebugLog.info("USB with Remote connected");
                                remoteConnected = true;
                                if(null != usbListener){
                                    usbListener.onUsbConnection(true);
                                }
                            }

                        }

                        // Remote replies start with -127 and 92, the same 92 the BLE upgrade
                        // passes to its packet builders. Byte 2 selects the reply kind, and 16-bit
                        // values are little-endian in bytes 3 and 4.
                        if (recvBuffer[0] == -127 && recvBuffer[1] == 92) {

                            switch (recvBuffer[2]) {
                                case -128: {
                                    // Example: bytes 3 and 4 of 0x85 and 0x00 give 133.
                                    packageLength = ((recvBuffer[4] << 8) & 0xFF00) + (recvBuffer[3] & 0xFF);
                                    DebugLog.info("Recive Package Length:" + packageLength);
                                    break;
                                }
                                case -16: {
                                    int index = ((recvBuffer[4] << 8) & 0xFF00) + (recvBuffer[3] & 0xFF);
                                    DebugLog.info("Recive Bin Package Info:" + index);
                                    // The remote acknowledges chunk index, and this reader thread
                                    // sends chunk index + 1 itself, so no reads happen while those
                                    // fragments go out.
                                    sendBinPackage(binFile, index + 1);
                                    break;
                                }
                                case -9: {
                                    int battery = ((recvBuffer[4] << 8) & 0xFF00) + (recvBuffer[3] & 0xFF);
                                    DebugLog.info("Remote battery:" + String.format("%d", battery));
                                    remoteBattery = battery;
                                    // The raw battery bytes go to deviceInfo 4 and 5 for
                                    // upgradeBin's 2500 check.
                                    System.arraycopy(recvBuffer, 3, deviceInfo, 4, 2);

                                    if (null != versionCallback) {

                                        versionCallback.onEvent(1, 14, battery + "");

                                    }
                                    break;
                                }
                                case -8: {
                                    // The first -8 after upgradeBin cleared the flags is the image
                                    // ack; any later one with byte 3 equal to 3 is the header ack.
                                    // An ack that arrives before upgradeBin clears the flags is
                                    // lost.
                                    if (imageAck) {
                                        if (recvBuffer[3] == 3) {
                                            entryHeaderAck = true;
                                            DebugLog.info("Recive Bin Header Info");
                                        }
                                    } else {
                                        imageAck = true;
                                        DebugLog.info("Recive Bin Image Info");
                                    }
                                    break;
                                }
                                case -7: {
                                    // VID/PID prints byte 3 then byte 4, and the version prints
                                    // byte 6 before byte 5, so 0x10 in byte 5 and 0x02 in byte 6
                                    // give "0210".
                                    String vidPid = String.format("%02x%02x", recvBuffer[3], recvBuffer[4]);

                                    String version = String.format("%02x%02x", recvBuffer[6], recvBuffer[5]);

                                    DebugLog.info("Remote VID PID:" + vidPid);

                                    DebugLog.info("Remote version:" + version);

                                    // Bytes 3 to 6 become deviceInfo 0 to 3 for upgradeBin's
                                    // VID/PID and version checks.
                                    System.arraycopy(recvBuffer, 3, deviceInfo, 0, 4);

                                    remoteVersion = version;

                                    if (versionCallback != null) {
                                        versionCallback.onEvent(1, 11, version);
                                        versionCallback.onEvent(1, 12, vidPid);
                                        // Type 13 tells whether the remote is connected.
                                        versionCallback.onEvent(1, 13, String.valueOf(remoteConnected));
                                    }
                                    break;
                                }
                                case -6: {
                                    entryAck = true;
                                    DebugLog.info("Recive Bin Entry Info");
                                    break;
                                }
                                case -5: {
                                    resetAck = true;
                                    DebugLog.info("Recive Bin Reset Info");
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        if (recvBuffer[0] == -124) {

                            // The serial is the whole 32-byte packet decoded as text, with its
                            // first three characters dropped.
                            String sn = HexUtils.toUtf8(recvBuffer).substring(3);

                            DebugLog.info("Recive SN Code:" + sn);

                            if (null != snCallback) {
                                snCallback.onStatus(0, sn);
                            }
                        }

                        if (recvBuffer[0] == 0x24) {

                            // Dongle replies: byte 1 is the sub-code, byte 2 a status that must be
                            // 0, and byte 31 the checksum of bytes 0 to 30. A nonzero status
                            // reports error 21 and a bad checksum error 22, each with the step's
                            // state as the second argument.
                            switch (recvBuffer[1]) {
                                default:
                                    break;

                                case 2:
                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            DebugLog.info("Recive 150 UpMode/Image Success");

                                            remoteImageAck = true;
                                        } else {

                                            DebugLog.info("Recive 150 UpMode/Image CheckSum Error");

                                            if (null != upgradeCallback) {

                                                upgradeCallback.onUsbOtaErrorInfo(2, 12, 22, "150UpMode/Image CheckSum Error");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150 UpMode/Image State Error:" + recvBuffer[2]);

                                        if (null != upgradeCallback) {

                                            upgradeCallback.onUsbOtaErrorInfo(2, 12, 21, "150UpMode/Image State Error:" + recvBuffer[2]);
                                        }
                                    }
                                    break;

                                case 1:

                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            // The nine version bytes at offsets 3 to 11 decode as
                                            // text, and upgrade150 later compares the file against
                                            // this string.
                                            byte[] versionBytes = new byte[9];
                                            System.arraycopy(recvBuffer, 3, versionBytes, 0, 9);
                                            String version = HexUtils.toUtf8(versionBytes);
                                            DebugLog.info("Recive 150 Version:" + version);
                                            version150 = version;

                                            if (null != versionCallback) {

                                                versionCallback.onEvent(2, 11, version);
                                            }
                                        } else {

                                            DebugLog.info("Recive 150 Version check ERROR");

                                            if (null != versionCallback) {

                                                versionCallback.onEvent(2, 22, "150U Vsersion check ERROR");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150Version State Error");

                                        if (null != versionCallback) {

                                            versionCallback.onEvent(2, 21, "150 Version State Error");
                                        }
                                    }
                                    break;

                                case 3:

                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            DebugLog.info("Recive 150 Header Success");

                                            remoteHeaderAck = true;
                                        } else {

                                            DebugLog.info("Recive 150 Header check ERROR");

                                            if (null != upgradeCallback) {


                                                upgradeCallback.onUsbOtaErrorInfo(2, 13, 22, "150Header check ERROR");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150 Header State Error");

                                        if (null != upgradeCallback) {


                                            upgradeCallback.onUsbOtaErrorInfo(2, 13, 21, "150Header State ERROR:" + recvBuffer[2]);
                                        }
                                    }
                                    break;

                                case 4:

                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            // Bytes 3 to 6 form a little-endian 32-bit byte
                                            // offset. Bytes 0x30, 0, 0, 0 give 48, so 48 / 16 + 1
                                            // = 4 is the next chunk index and send150Bin reads
                                            // from offset 64.
                                            int offset = (recvBuffer[5] << 16 & 0xFF0000) + (recvBuffer[6] << 24 & 0xFF000000) + (recvBuffer[4] << 8 & 0xFF00) + (recvBuffer[3] & 0xFF);
                                            send150Bin(bin150File, (offset / 16) + 1);
                                        } else {


                                            DebugLog.info("Recive 150 BinData check ERROR");

                                            if (null != upgradeCallback) {


                                                upgradeCallback.onUsbOtaErrorInfo(2, 14, 22, "150BinData check ERROR");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150 BinData State Error");

                                        if (null != upgradeCallback) {


                                            upgradeCallback.onUsbOtaErrorInfo(2, 14, 21, "150BinData State ERROR");
                                        }
                                    }
                                    break;

                                case 5:

                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            DebugLog.info("Recive 150UpEnd Success");

                                            remoteUpEndAck = true;
                                        } else {

                                            DebugLog.info("Recive 150UpEnd check ERROR");

                                            if (null != upgradeCallback) {

                                                upgradeCallback.onUsbOtaErrorInfo(2, 15, 22, "150UpEnd check ERROR");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150UpEnd State Error");

                                        if (null != upgradeCallback) {

                                            upgradeCallback.onUsbOtaErrorInfo(2, 15, 21, "150UpEnd State ERROR");
                                        }
                                    }
                                    break;

                                case 7:
                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            DebugLog.info("Recive 150Flash Success");


                                            remoteFlashAck = true;
                                        } else {

                                            DebugLog.info("Recive 150Flash check ERROR");

                                            if (null != upgradeCallback) {

                                                upgradeCallback.onUsbOtaErrorInfo(2, 16, 22, "150Flash check ERROR");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150Flash State Error");

                                        if (null != upgradeCallback) {

                                            upgradeCallback.onUsbOtaErrorInfo(2, 16, 21, "150Flash State Error");
                                        }
                                    }
                                    break;

                                case 6:
                                    if (recvBuffer[2] == 0) {

                                        if (verifyChecksum(recvBuffer, 0, 31, recvBuffer[31])) {

                                            DebugLog.info("Recive 150Reset Success");

                                            remoteResetAck = true;
                                        } else {

                                            DebugLog.info("Recive 150Reset check ERROR");

                                            if (null != upgradeCallback) {

                                                upgradeCallback.onUsbOtaErrorInfo(2, 17, 22, "150Reset check ERROR");
                                            }
                                        }
                                    } else {

                                        DebugLog.info("Recive 150Resetd State Error");

                                        if (null != upgradeCallback) {

                                            upgradeCallback.onUsbOtaErrorInfo(2, 17, 21, "150Reset State ERROR");
                                        }
                                    }
                                    break;
                            }
                        }

                        // The signature is compared at byte 1, and bytes 1 to 20 form the payload
                        // handed to the decoder.
                        if (this.isSave) {

                            int keyDataLength = ProtocolCommands.voiceDataSig.length;
                            byte[] sig = new byte[keyDataLength];
                            byte[] dataByte = new byte[20];

                            System.arraycopy(recvBuffer, 1, sig, 0, keyDataLength);
                            System.arraycopy(recvBuffer, 1, dataByte, 0, 20);

                            if (Arrays.equals(sig, ProtocolCommands.voiceDataSig)) {

                                // Only the first start-signature packet is decoded and answered
                                // with the start command; repeats are ignored until a stop.
                                if (!voiceStarted) {

                                    NanoDecode(dataByte, 20);

                                    sendBytes(usbConnection, writeEndpoint, ProtocolCommands.voiceStartCmd);
                                    voiceStarted = true;

                                    DebugLog.info("Get Voice Start");
                                }
                            } else if (Arrays.equals(sig, ProtocolCommands.voiceStopSig)) {

                                // A stop packet is always decoded, but the stop command goes out
                                // only once per started stream.
                                NanoDecode(dataByte, 20);
                                if (voiceStarted) {

                                    sendBytes(usbConnection, writeEndpoint, ProtocolCommands.voiceStopCmd);
                                    voiceStarted = false;

                                    DebugLog.info("Get Voice Stop");
                                }
                            } else {

                                // Any other packet is read as text: the reply to enableGatt is
                                // only logged, and everything else is decoded as voice data,
                                // started or not.
                                String recvStr = new String(dataByte);

                                if (recvStr.startsWith("enable gatt voice ok")) {
                                    DebugLog.info("The Device enable gatt voice ok");
                                } else {

                                    NanoDecode(dataByte, 20);
                                }
                            }
                        }
                    }
                } while (true);
            } else {
                defaultRunning = false;
                return;
            }

            // Reached only after stopped was set.
            DebugLog.info("DefaultThread isStop");
            defaultRunning = false;
            return;
        }

        private void stopThread() {
            // Works on the outer defaultThread field rather than on this object, so it interrupts
            // whatever reader the field holds. The caller blocks 1000 ms first, and nothing waits
            // for the thread to end.
            stopped = true;
            DebugLog.info("DefaultThread Stop");
            final Thread thread = defaultThread;
            defaultThread = null;
            if (null != thread) {
                try {
                    Thread.sleep(1000);
                    thread.interrupt();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class UpgradeThread extends Thread {

        private int deviceType;
        private String path;

        public UpgradeThread(int deviceType, String path) {
            this.path = path;
            this.deviceType = deviceType;

        }

        @Override
        public void run() {

            // deviceType is 1 for the BLE device, 2 for the 150U dongle. Missing version or battery
            // data is requested first and awaited for up to 100 × 100 ms = 10 s.
            if (deviceType == 1) {

                // The file objects are built on this thread and stored in shared fields, because
                // the reader's chunk handlers read binFile and bin150File.
                binFile = new UpgradeFile(getContext(), path, 0);

                if (null == remoteVersion || remoteBattery == 0) {

                    // requestVersion starts its own thread and reuses the current versionCallback,
                    // so that listener also sees these replies.
                    requestVersion(versionCallback, 1);
                    for (int i = 0; i < 100; i++) {
                        sleepMillis(100);

                        if (null != remoteVersion && remoteBattery != 0) {
                            break;
                        }
                    }
                }
            } else if (deviceType == 2) {
                bin150File = new Bin150File(getContext(), path, 2);

                if (null == version150) {

                    requestVersion(versionCallback, 2);
                    for (int i = 0; i < 100; i++) {

                        sleepMillis(100);

                        if (null != version150) {
                            break;
                        }
                    }
                }
            }

            // 0 is the "usable" code. openDevice replaces usbConnection. The reader thread
            // reads that field on every transfer, so both threads use the new connection from here
            // on.
            if (checkDeviceState(usbDevice, false) == 0) {
                openDevice(usbDevice);
                // upgrading is set for the run and cleared after it, and stopThread also clears
                // it.
                upgrading = true;
                if (deviceType == 1) {
                    if (null != binFile) {

                        upgradeBin(binFile);
                    } else {

                        if (null != upgradeCallback) {

                            // A missing file object is reported like a null path: state 11, error
                            // 6.
                            upgradeCallback.onUsbOtaErrorInfo(deviceType, 11, 6, "OTA File is null");
                        }
                    }
                } else if (deviceType == 2) {
                    if (null != bin150File) {

                        upgrade150(bin150File);
                    } else {

                        if (null != upgradeCallback) {

                            upgradeCallback.onUsbOtaErrorInfo(deviceType, 11, 6, "OTA File is null");
                        }
                    }
                }

                upgrading = false;
                DebugLog.info("UpgradeThread End");
            } else {

                DebugLog.info("UpgradeThread Device Expection:" + checkDeviceState(usbDevice, false));

                if (null != upgradeCallback) {

                    // The device code, for example 2 without permission, is reported as the error
                    // value with state 11.
                    upgradeCallback.onUsbOtaErrorInfo(deviceType, 11, checkDeviceState(usbDevice, false), "OTA USB Expection");
                }
            }
        }

        /**
         * Clears upgradeThread, then interrupts after blocking the caller for 1000 ms. The
         * interrupted upgrade then runs out its steps at once and sends nothing more; the caller
         * waits up to another 1000 ms for it to end, so it cannot take a newer upgrade's
         * acknowledgements for its own.
         */
        private void stopThread() {

            upgrading = false;
            DebugLog.info("UpgradeThread Stop");
            final Thread thread = upgradeThread;
            upgradeThread = null;
            if (thread != null) {
                try {
                    Thread.sleep(1000);
                    thread.interrupt();
                    thread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MessageHandler extends Handler {

        /**
         * Holds the context weakly, so the handler does not keep it alive; once it has been
         * collected, every message is dropped.
         */
        private final WeakReference<Context> contextRef;

        public MessageHandler(Context context) {
            // The no-argument Handler constructor ties messages to the looper of the thread that
            // calls initialize, which must have one.
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            Context mContext = contextRef.get();

            if (null != mContext) {

                // Code 5 expects a Bundle with an int under flag and the path under binPath. Codes
                // without a case, such as 4, are ignored.
                switch (msg.what) {

                    case 0: {
                        startDefaultThread(true);
                    }
                    break;
                    case 1: {
                        requestVersion(versionCallback, 1);
                    }
                    break;
                    case 2: {
                        requestVersion(versionCallback, 2);
                    }
                    break;
                    case 3: {
                        requestSnCode(snCallback);
                    }
                    break;
                    case 5: {

                        int type = msg.getData().getInt("flag");
                        String path = msg.getData().getString("binPath");
                        startUpgrade(type, path);
                    }
                    break;
                    case 6: {
                        enableGatt();
                    }
                    break;
                }
            }
        }
    }
}
