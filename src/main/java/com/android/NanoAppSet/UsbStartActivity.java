/*
 * Runs the dongle check when this screen resumes and, if it passes, launches another app's fixed
 * activity. Resumes no more than intervalMs (600 ms) apart are ignored. A missing dongle is polled
 * through a Handler on the creating thread, where message 2 re-runs the check and message 1
 * finishes the activity. onDestroy clears the Handler, so no poll or finish outlives the activity.
 */
package com.android.NanoAppSet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class UsbStartActivity extends Activity{
    private long lastResumeTime = 0;
    private boolean shouldStart = false;
    private long intervalMs = 600;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    finish();
                    break;
                case 2:
                    checkDongleAndStart();
                    break;
            }
        }
    };

    private void startTargetApp(){
        Log.i("#RC2113#","Start Target App");
        try{
            // A hard-coded component of another app starts in a new task. If it cannot start, for
            // example because that app is not installed, the exception is logged and the activity
            // still finishes as scheduled.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("assistant.otvcloud.com.virtuallauncher",
                    "assistant.otvcloud.com.virtuallauncher.MainActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e){
            Log.i("#RC2113#","Start Target App Exception:"+e.getMessage());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("#RC2113#","--- UsbStartActivity onCreate ---" + System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("#RC2113#","--- UsbStartActivity onDestroy ---");
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long nowResumeTime = System.currentTimeMillis();
        Log.i("#RC2113#","--- UsbStartActivity onResume ---:"+nowResumeTime);
        // lastResumeTime starts at 0, so the first resume always checks. Resumes at 10000 and
        // 10400 ms differ by 400, so the second is skipped. lastResumeTime still moves to 10400,
        // so a third at 10900 is skipped too.
        if(nowResumeTime - lastResumeTime > intervalMs){
            shouldStart = true;
        }else{
            Log.i("#RC2113#","UsbStartActivity has try to start TargetApp");
            shouldStart = false;
        }
        lastResumeTime = nowResumeTime;

        if(shouldStart){
            checkDongleAndStart();
        }
    }

    /**
     * While no dongle is attached, this polls again every intervalMs with no retry limit, until
     * the activity is destroyed. If the check passes, the target app starts and this activity
     * finishes intervalMs later. If it fails, the activity finishes at once.
     */
    private void checkDongleAndStart(){
        UsbDevice usbDevice = DongleManager.getInstance(this).findDongle();
        if(usbDevice == null){
            // One retry chain at a time, however often the screen resumes.
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2,intervalMs);
            return;
        }

        // checkDongle finds the device again and appends its name to the stored list when it
        // passes the prefix test. Every check here therefore counts toward that dongle's duplicate
        // limit.
        boolean checkPass = DongleManager.getInstance(this).checkDongle();
        if(checkPass){
            startTargetApp();
            handler.sendEmptyMessageDelayed(1,intervalMs);
        }else{
            Log.i("#RC2113#","UsbStartActivity Dongle Check false");
            handler.sendEmptyMessage(1);
        }
    }
}
