/*
 * Opens UsbStartActivity on each USB-device-attached broadcast; other actions are only logged.
 */
package com.android.NanoAppSet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.info("UsbStartReceiver:" + intent.getAction());
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){
            try{
                // A receiver's context is not an activity, so starting one needs
                // FLAG_ACTIVITY_NEW_TASK. A failed start is logged, not rethrown.
                Intent newIntent = new Intent(context,UsbStartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);

            }catch (Exception e){
                Log.i("UsbStartReceiver","Start UsbStartActivity Exception:"+e.getMessage());
            }
        }
    }
}
