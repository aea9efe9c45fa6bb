/*
 * Opens MainActivity when a USB device is attached. A detach is only logged, and any other action
 * just produces the first log line.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UsbBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //判断是U盘插入还是拔出
        Log.i("UsbBroadcastReceiver", ""+intent.getAction());
        if(intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            Log.i("UsbBroadcastReceiver","android.hardware.usb.action.USB_DEVICE_ATTACHED onReceive(), Do thing!");
            Intent mIntent = new Intent(context, MainActivity.class);
            // A receiver's context is not an activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK. Each attach starts MainActivity again, which re-runs the
            // permission and consent routing.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mIntent);
        } else if(intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            Log.i("UsbBroadcastReceiver","android.hardware.usb.action.USB_DEVICE_DETACHED onReceive(), Do thing!");
        }                }}
