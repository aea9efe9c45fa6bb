/*
 * Finds a USB dongle by one fixed vendor and product ID and decides whether it may be used. The
 * dongle's manufacturer name, a hex string, is turned into 20 bytes and decrypted in place by
 * NanoVoiceService.NanoAesDecode. The dongle passes only if the decrypted text starts with a fixed
 * prefix. Every name that passes the prefix test is appended to a comma-separated list in an
 * app-private file, even when it is refused. That list is read when the manager is built, and a
 * name already listed maxDuplicates times is refused.
 */
package com.android.NanoAppSet;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.android.NanoAppSet.Service.NanoVoiceService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DongleManager {
    private static Context context;
    private static volatile DongleManager instance;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private List<String> manufacturers  = new ArrayList<String>();

    public DongleManager(Context context){
        // context is static, so each new DongleManager replaces the context that every instance
        // uses for its file and the USB service.
        this.context = context;
        manufacturers = readDongleFile();
    }

    /**
     * Once an instance exists, later calls return it and do not use their context argument.
     */
    public static DongleManager getInstance(Context context){
        if (instance == null) {
            synchronized(DongleManager.class){
                instance = new DongleManager(context);
            }
        }
        return instance;
    }

    /**
     * Any failure, such as the file not existing yet, is logged and gives an empty list. An empty
     * file gives a list holding one empty string, because splitting "" returns a one-element
     * array.
     */
    private List<String> readDongleFile(){
        DebugLog.info("-- Start ReadDongleFile-- ");
        List<String> tmpList = new ArrayList<String>();
        try {
            FileInputStream fis = context.openFileInput(ProtocolCommands.fileName);
            byte[] buffer = new byte[1024];
            StringBuffer sb = new StringBuffer();
            int len;
            while ((len = fis.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, len));
            }
            fis.close();
            String[] tmpStrings = sb.toString().split(",");
            if ( tmpStrings != null && tmpStrings.length > 0){
                Collections.addAll(tmpList, tmpStrings);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.error("ReadDongleFile Exception:"+e.getMessage().toString());
        }
        return tmpList;
    }

    private void writeDongleFile(){
        DebugLog.info("-- Start WriteDongleFile-- ");
        try {
            FileOutputStream fos = context.openFileOutput(ProtocolCommands.fileName,
                    Context.MODE_PRIVATE);
            String data = manufacturers.toString();
            byte[] respBuffer = data.substring(2, data.lastIndexOf("]")).replace(" ", "").getBytes();
            fos.write(respBuffer);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.error("WiteDongleFile Exception:"+e.getMessage().toString());
        }
    }

    /**
     * Returns the first attached device with the fixed vendor and product ID, or null if none
     * matches. The UsbManager is looked up once and cached.
     */
    public UsbDevice findDongle(){
        if(usbManager == null){
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        HashMap<String, UsbDevice> mUsbDevice = usbManager.getDeviceList();
        DebugLog.info("mUsbDevice Size: " + mUsbDevice.size());
        for (UsbDevice device:mUsbDevice.values()){
            if(device.getVendorId() == 0x7545 && device.getProductId() == 0x2804){
                return device;
            }
        }
        return null;
    }

    public boolean checkDongle(){
        usbDevice = findDongle();
        if(usbDevice == null)
            return false;

        // getManufacturerName exists only from API 21, so older systems accept any matching dongle
        // without the name check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        }

        String manufacturerName;
        if((manufacturerName = usbDevice.getManufacturerName()) != null) {
            if(HexUtils.isHex(manufacturerName)){
                byte[] dataBuffer;
                // Example: "0A0B" becomes [0B, 0A, 0, ..., 0] lowest byte first. Reversing gives
                // [0, ..., 0, 0A, 0B]: the name as a big-endian number zero-padded on the left to
                // 20 bytes.
                byte[] tmp = HexUtils.hexToBytes(manufacturerName,20);
                dataBuffer = HexUtils.reverseBytes(tmp);
                NanoVoiceService.NanoAesDecode(dataBuffer, dataBuffer.length, dataBuffer);
                String tmp2 = HexUtils.toUtf8(dataBuffer);
                if(tmp2.startsWith("NANOSIC")){
                    boolean canUse = true;
                    // If the limit were 3, the first check finds no copy and passes. The second
                    // and third find 1 and 2 copies and pass, and the fourth finds 3 and fails.
                    // The name is appended and the file rewritten on a refusal too, so the count
                    // keeps rising.
                    if(manufacturers.contains(manufacturerName)){
                        int nCount = countOccurrences(manufacturerName,manufacturers);
                        if(nCount>=ProtocolCommands.maxDuplicates)
                            canUse = false;
                    }
                    manufacturers.add(manufacturerName);
                    writeDongleFile();
                    return canUse;
                }
            }else{
                DebugLog.info("The Device ManufacturerName is not approve:"+manufacturerName);
            }
        }
        // Null names, non-hex names and names whose decrypted text lacks the prefix all end here
        // as refused.
        return false;
    }

    private int countOccurrences(String target, List<String> list) {
        int count = 0;
        for (String item : list) {
            if (target.equals(item)) {
                count++;
            }
        }
        return count;
    }
}
