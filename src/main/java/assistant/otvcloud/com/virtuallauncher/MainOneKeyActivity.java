/*
 * Runs a one-key launch screen. It works out a device serial number, fetches a remote config for
 * it, may play a cached ad video, then opens the configured target app, sends a device-specific
 * signal intent, or hands off to a download screen. Control flows from onCreate to onResume and
 * then configAndLaunch, which starts HTTP requests and polls the shared configJson field in
 * applyConfig until a response arrives or about 10 s pass. Small files under basePath carry the
 * serial, last config, chosen target, operation config and loading-image timestamp across runs,
 * all through loadLastConfig and saveLastConfig selected by integer flags. Results from the ad and
 * download screens come back in onActivityResult and are acted on in the next onResume through
 * goToDownLoad and the static launchStatus.
 */
package assistant.otvcloud.com.virtuallauncher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import assistant.otvcloud.com.virtuallauncher.bean.ConfigItem;
import assistant.otvcloud.com.virtuallauncher.bean.KeyValueBean;
import assistant.otvcloud.com.virtuallauncher.bean.OperationConfigBean;
import assistant.otvcloud.com.virtuallauncher.bean.OperationConfigSubBean;
import assistant.otvcloud.com.virtuallauncher.bean.PackageInfoBean;
import assistant.otvcloud.com.virtuallauncher.bean.SignalItem;
import assistant.otvcloud.com.virtuallauncher.bean.TargetUpdateBean;
import assistant.otvcloud.com.virtuallauncher.util.NdkTest;
import assistant.otvcloud.com.virtuallauncher.util.FileUtils;
import assistant.otvcloud.com.virtuallauncher.util.HttpManager;

import com.android.NanoAppSet.Service.NanoVoiceService;
import com.android.NanoAppSet.StatusCallback;
import com.android.NanoAppSet.UpgradeListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONObject;

public class MainOneKeyActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the most recently created instance; it is static, so it outlives that
     * instance's lifecycle callbacks.
     */
    public static MainOneKeyActivity activeInstance;
    /**
     * Compared with SystemClock.elapsedRealtime(), so it means "less than 30 000 ms since the
     * device booted", not since the app started.
     */
    private static long rebootWindowMillis = 30 * 1000;
    private static long idleTimeoutMillis = 45 * 1000;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the ad screen (100) from
     * the download screen (10000) by these values.
     */
    private static int adRequestCode = 100;
    private static int downloadRequestCode = 10000;
    private static String logTag = "YFYVirtualLauncherMain";
    private static String timeLogTag = "YFYVirtualLauncherMainTime";
    /**
     * createdTimes is static, so it persists across activity instances for the life of the
     * process. resumeTimes counts the resumes of this instance only.
     */
    private static int createdTimes = 0;
    private int resumeTimes = 0;
    /**
     * Static launch phase shared by all instances: -1 before any create, 0 after onCreate, 1 once
     * shouldPlayAd starts deciding (and while an ad may be playing), 2 when no ad will play.
     * onResume reads it to avoid relaunching during an ad.
     */
    private static int launchStatus = -1;
    /**
     * Root folder for the state files below; onCreate builds it and all the paths from
     * App.basePath, so none of them is usable before onCreate has run.
     */
    public String basePath = "";
    public String lastConfigPath = "";
    public String lastSnPath = "";
    public String logPath = "";
    public String lastPicTimePath = "";
    public String operationConfigPath = "";
    private boolean active = true;
    /**
     * m_config is the config in use for this run; m_lastConfig is the previously saved config,
     * parsed from lastConfig.json by shouldPlayAd or configAndLaunch, and applyConfig compares the
     * two to decide which ad file to keep.
     */
    private ConfigItem m_config;
    private ConfigItem m_lastConfig;
    /**
     * Parsed from the apkUpdate string nested inside the config; its package name, app name, APK
     * URL and rebootStart drive launchTarget and DownloadActivity.
     */
    private TargetUpdateBean targetUpdate;
    /**
     * Filled on an OkHttp thread and read by applyConfig on the main thread.
     */
    private volatile String configJson = "";
    /**
     * Default "0" means that during the reboot window the target is not started. applyConfig
     * replaces it with targetUpdate.rebootStart when present, and only the value "1" allows an ad
     * to play.
     */
    private String automaticStart = "0";
    /**
     * Last path segment of the ad URL, set by shouldPlayAd and used by playAdOrLaunch to build the
     * file path given to AdVideoView.
     */
    private String adFileName;
    private NanoVoiceService nanoVoiceService;
    /**
     * Set from the download screen's result in onActivityResult and consumed, then reset to 0, in
     * the following onResume: 3 reopens the download screen if the target is still missing, while
     * 1 or 2 only send the task to the back.
     */
    private int goToDownLoad = 0;
    public String chooseTargetPath = "";
    private Gson gson = new Gson();
    /**
     * Response of the key-value request; holds the loading image URL used both for the on-screen
     * image and for the cached loading.png.
     */
    private KeyValueBean m_keyValue;
    private ImageView ivGif;
    /**
     * Rebuilt by launchTarget from installed packages whose versionName is non-null, so a target
     * app can be found by its visible label when its package name does not match.
     */
    private List<PackageInfoBean> mApps = new ArrayList<>();
    /**
     * Created with the no-argument constructor during field initialisation on the main thread, so
     * it is bound to the main looper and the toasts and image loads below run on the UI thread
     * even when a message is posted from an HTTP callback.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 1000 is posted by configAndLaunch when the config failed and the dongle device list
            // is empty; it only shows a toast asking for the USB stick, and finishing is done
            // separately by a timer.
            if (msg.what == 1000) {
                Toast.makeText(MainOneKeyActivity.this, "请插入USB电视棒后重试", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1001) {
                // 1001 comes from onResume when there is no active network; the toast is followed
                // by finish(), so the screen closes without trying any config.
                Toast.makeText(MainOneKeyActivity.this, "网络开小差了，请检查网络连接", Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else if (msg.what == 1002) {
                // Uses the application context rather than the activity, so this toast can show
                // even if the activity is going away.
                Toast.makeText(App.getInstance(), "很抱歉，壹键通碰到问题，请在应用页面点击壹键通查看详情。", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1004) {
                // 1004 is posted after the key-value response arrives; the image is loaded only
                // while GuideActivity.isActivityDead reports false for this activity and the
                // response carries a non-empty KEYVALUE string.
                if (!GuideActivity.isActivityDead(MainOneKeyActivity.this) && m_keyValue != null && m_keyValue.getData() != null && m_keyValue.getData().getKEYVALUE() != null && !m_keyValue.getData().getKEYVALUE().isEmpty()) {
                    String s = m_keyValue.getData().getKEYVALUE();
                    GuideActivity.loadImage(s, MainOneKeyActivity.this, ivGif);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(timeLogTag, "start to create main activity" + System.currentTimeMillis());
        setContentView(R.layout.activity_main_onekey);
        ivGif = findViewById(R.id.ivGif);
        // Published before any config work so other classes can reach the live instance; active
        // and launchStatus are reset for the new instance here.
        activeInstance = MainOneKeyActivity.this;
        active = true;
        launchStatus = 0;
        // Reuses the voice service object held by App; this activity releases it and drops its own
        // reference in onDestroy.
        nanoVoiceService = App.INSTANCE.nanoVoiceService;
        // The listener only logs USB events; no launch decision in this class depends on these
        // callbacks.
        nanoVoiceService.setUsbListener(new UpgradeListener() {
            @Override
            public void onUsbAttached() {
                Log.i(logTag, "onUsbAttaced: ");
            }

            @Override
            public void onUsbDetached() {
                Log.i(logTag, "onUsbDetaced: ");
            }

            @Override
            public void onUsbPermission(boolean granted) {
                Log.i(logTag, "onUsbPermission: " + granted);
            }

            @Override
            public void onUsbConnection(boolean connected) {
                Log.i(logTag, "onUsbConnection: " + connected);
            }
        });


        Log.i(logTag, "oncreate status = " + launchStatus);

        App.getInstance();
        // All state files share one folder, yfyOkHttp under App.basePath, and each file name
        // matches one flag value of saveLastConfig and loadLastConfig.
        basePath = App.basePath + "/yfyOkHttp";
        lastConfigPath = basePath + "/" + "lastConfig.json";
        lastSnPath = basePath + "/" + "lastsn.json";
        logPath = basePath + "/" + "log.json";
        chooseTargetPath = basePath + "/" + "choosetarget.json";
        operationConfigPath = basePath + "/" + "operationconfig.json";
        lastPicTimePath = basePath + "/" + "lastpictime.json";

        File baseF = new File(basePath);
        // mkdirs creates any missing parents, so later FileOutputStream calls on these paths find
        // their folder.
        if (!baseF.exists()) {
            baseF.mkdirs();
        }
        // Counts creations across the whole process because the field is static; the value is
        // logged to log.json for diagnosis only.
        createdTimes++;
        Log.e(logTag, "onCreate: m_createdTimes = " + createdTimes);
        FileUtils.appendLine(logPath, "onCreate: m_createdTimes = " + createdTimes);

        Log.i(logTag, "onCreate: automaticStart = " + automaticStart);
        // Within 30 s of boot, an optional delay from the operation config saved on an earlier run
        // holds back the rest of the start. A missing file yields an empty string, Gson returns
        // null for it, and no sleep happens.
        if (isWithinRebootWindow()) {
            try {
                String operationJson = loadLastConfig(4);
                OperationConfigSubBean operationBean = gson.fromJson(operationJson, OperationConfigSubBean.class);
                if (operationBean != null && operationBean.getDelay() != null && !operationBean.getDelay().isEmpty()) {
                    // Sleeps the main thread, so onResume and the first frame wait as well. A
                    // delay of "5" gives 5 * 1000 = 5000 ms, and a non-numeric value is caught as
                    // NumberFormatException and skipped.
                    Thread.sleep(Integer.parseInt(operationBean.getDelay()) * 1000);
                    Log.i(logTag, "onCreate:delay " + Integer.parseInt(operationBean.getDelay()) * 1000);
                }

            } catch (InterruptedException | NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "resume: 开始检查网络");
        // Without an active network nothing else in onResume runs; message 1001 shows a toast and
        // finishes the activity.
        if (!isNetworkAvailable()) {
            Log.i(logTag, "resume: 无网络，弹toast");
            // Removing any pending 1001 first keeps repeated resumes from queuing more than one
            // toast-and-finish.
            mHandler.removeMessages(1001);
            mHandler.sendEmptyMessage(1001);
            return;
        }
        Log.e(timeLogTag, "onResume: goToDownLoad =" + goToDownLoad + System.currentTimeMillis());
        FileUtils.appendLine(logPath, "onResume: goToDownLoad =" + goToDownLoad + System.currentTimeMillis());

        // Runs the full fetch-and-launch whenever no usable config or target package is held yet,
        // which covers the first resume after onCreate and any resume after a config without
        // apkUpdate.
        if (m_config == null || m_config.getData() == null || targetUpdate == null || targetUpdate.getPackageName() == null) {
            Log.i(logTag, "resume: configLaunch1111111111111");
            configAndLaunch();
        }
        // A non-zero goToDownLoad means we are returning from the download screen, so the relaunch
        // bookkeeping is skipped for that resume.
        if (goToDownLoad == 0) {
            resumeTimes++;
            Log.i(logTag, "from back to front");
            FileUtils.appendLine(logPath, "from back to front");
            active = true;
            Log.i(logTag, "onResume status = " + launchStatus + ",m_bActive =" + active + ",m_createdTimes=" + createdTimes
                    + ",m_resumeTimes=" + resumeTimes);
            FileUtils.appendLine(logPath, "onResume status = " + launchStatus + ",m_bActive =" + active + ",m_createdTimes=" + createdTimes
                    + ",m_resumeTimes=" + resumeTimes);
            // resumeTimes counts this instance's resumes, so only a return to it relaunches.
            // Relaunch on resume is skipped while launchStatus is 1, meaning an ad is pending or
            // playing.
            if (active && resumeTimes > 1) {
                if (m_config != null && m_config.getData() != null && targetUpdate != null && targetUpdate.getPackageName() != null
                        && launchStatus != 1) {
                    Log.i(logTag, "onResume: 1111111111");
                    FileUtils.appendLine(logPath, "onResume: 1111111111");
                    playAdOrLaunch();
                }
            }
        }
        // Android delivers onActivityResult before onResume, so goToDownLoad has already been set
        // by the download screen's result by this point.
        if (goToDownLoad == 3) {
            goToDownLoad = 0;
            moveTaskToBack(true);
            // The download screen is reopened only while the package named in targetUpdate is
            // still not installed; otherwise the task just stays in the background.
            if (targetUpdate.getPackageName() != null && !isPackageInstalled(MainOneKeyActivity.this, targetUpdate.getPackageName())) {
                Log.e(logTag, "onresume:launchTarget: start to DownloadActivity");
                Intent intent = new Intent(this, DownloadActivity.class);
                intent.putExtra("targetUrl", targetUpdate.getApkUrl());
                intent.putExtra("targetName", targetUpdate.getAppName());
                intent.putExtra("targetPackageName", targetUpdate.getPackageName());
                intent.putExtra("basePath", basePath);
                startActivityForResult(intent, downloadRequestCode);
            }
        } else if (goToDownLoad == 1 || goToDownLoad == 2) {
            goToDownLoad = 0;
            moveTaskToBack(true);
        }
    }

    /**
     * Fetches the loading image URL for the given serial at most once per local calendar day. A
     * saved timestamp in lastpictime.json and an existing loading.png together suppress the
     * request when both fall on today.
     */
    private void sendGetKeyValue(String sn) {
        String lastPicTime = "";
        // loadLastConfig returns "" when the file is missing and null when reading fails, so both
        // have to be ruled out before the value is parsed as a number.
        if (loadLastConfig(5) != null && !loadLastConfig(5).isEmpty()) {
            lastPicTime = loadLastConfig(5);
            Log.i(logTag, "sendGetKeyValue: lastPicTime=" + lastPicTime);

        }
        File picFile = new File(basePath + "/loading.png");
        Log.e(logTag, "sendGetKeyValue: " + lastPicTime.isEmpty() + "," + (!picFile.exists()) + "," + (!lastPicTime.isEmpty() && !isSameDay(System.currentTimeMillis(), Long.parseLong(lastPicTime), TimeZone.getDefault())));
        // Fetches when there is no saved stamp or no loading.png. When both exist, it fetches only
        // if the stamp is on another day; for example, a stamp 3 600 000 ms before now on the same
        // local day returns here without a request.
        if (!lastPicTime.isEmpty() && picFile.exists()) {
            if (!lastPicTime.isEmpty() && !isSameDay(System.currentTimeMillis(), Long.parseLong(lastPicTime), TimeZone.getDefault())) {
                // 下载壹键通图片
            } else {
                // 不下载
                return;
            }
        }
        Log.i(logTag, "start to get keyValue" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        // The request asks the server for the value stored under the key load_image for this
        // serial number.
        params.put("keyName", "load_image");
        params.put("SnNumber", sn);

        HttpManager.getInstance().get(App.kGetKeyValue, params, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) throws IOException {
                String json = response.body().string();
                Log.i(logTag, "received keyValue string=" + json + System.currentTimeMillis());
                m_keyValue = gson.fromJson(json, KeyValueBean.class);
                // Only a non-empty KEYVALUE triggers any saving, so an empty or failed response
                // leaves the old loading.png and timestamp untouched.
                if (m_keyValue != null && m_keyValue.getData() != null && m_keyValue.getData().getKEYVALUE() != null && !m_keyValue.getData().getKEYVALUE().isEmpty()) {
                    //  保存图片，生成loading。png文件
                    String filename = String.valueOf(System.currentTimeMillis());
                    saveLastConfig(filename, 5);
                    // Index 1 makes downloadAdFile overwrite an existing loading.png instead of
                    // skipping it, and message 1004 shows the image right away from the URL.
                    downloadAdFile(m_keyValue.getData().getKEYVALUE(), "loading.png", 1);
                    mHandler.removeMessages(1004);
                    mHandler.sendEmptyMessage(1004);
                }
            }

            @Override
            public void onError(IOException e) {
                Log.i(logTag, "get keyValue onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Starts the config request. With a serial saved in lastsn.json it requests at once; otherwise
     * it asks the USB dongle for its serial code, and only a code starting with R103 or r103 is
     * used and saved. It also starts the key-value request, and only fills configJson
     * asynchronously for applyConfig to poll.
     */
    private void sendGet() {
        if (loadLastConfig(1) != null && !loadLastConfig(1).isEmpty()) {
            Log.i(logTag, "last sn = " + loadLastConfig(1));
            FileUtils.appendLine(logPath, "last sn = " + loadLastConfig(1));

            sendGetKeyValue(loadLastConfig(1));
            Log.i(logTag, "start to get config " + System.currentTimeMillis());
            Map<String, String> params = new HashMap<String, String>();
            params.put("sn", loadLastConfig(1));

            // The response body is stored as-is in configJson; parsing and saving happen later in
            // applyConfig.
            HttpManager.getInstance().get(App.kGetConfig, params, new HttpManager.HttpCallback() {
                @Override
                public void onSuccess(Response response) throws IOException {
                    configJson = response.body().string();
                    Log.e(timeLogTag, "received config string=" + configJson + System.currentTimeMillis());
                    FileUtils.appendLine(logPath, "received config string=" + configJson + System.currentTimeMillis());
                }

                @Override
                public void onError(IOException e) {
                    Log.i(logTag, "get config onFailure: " + e.getMessage());
                }
            });

        } else {
            // With no device in the dongle list no request is made at all, so applyConfig will
            // time out and configAndLaunch takes its failure path.
            if (nanoVoiceService != null && nanoVoiceService.getDeviceList().size() > 0) {
                Log.e(logTag, "sendGet: start to getsn");
                FileUtils.appendLine(logPath, "sendGet: start to getsn");
                nanoVoiceService.requestSnCode(new StatusCallback() {
                    @Override
                    public void onStatus(int code, String snCode) {
                        Log.e(logTag, "onUsbSnCode: " + code + "," + snCode);
                        FileUtils.appendLine(logPath, "onUsbSnCode: " + snCode);
                        // Only codes with the R103 prefix in either case are accepted, and they
                        // are cut to their first 13 characters before use.
                        if (snCode != null && !snCode.isEmpty() && (snCode.startsWith("R103") || snCode.startsWith("r103"))) {
                            snCode = snCode.substring(0, 13);
                            Log.e(logTag, "onUsbSnCode: " + snCode);
                            sendGetKeyValue(snCode);
                            Log.i(logTag, "start to get config1 " + System.currentTimeMillis());
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("sn", snCode);

                            HttpManager.getInstance().get(App.kGetConfig, params, new HttpManager.HttpCallback() {
                                @Override
                                public void onSuccess(Response response) throws IOException {
                                    configJson = response.body().string();
                                    Log.e(logTag, "received config1 string=" + configJson);
                                }

                                @Override
                                public void onError(IOException e) {

                                    Log.i(logTag, "get config1 onFailure: " + e.getMessage());
                                }
                            });

                            // Saving the serial after starting the request means every later call,
                            // including sendDataCollect, sendUseData and sendGetOperationConfig,
                            // takes the saved-serial path.
                            saveLastConfig(snCode, 1);

                        }
                    }
                });
            }
        }
    }

    /**
     * Waits for configJson, parses it into m_config and targetUpdate, saves it as lastConfig.json,
     * and brings the cached ad file in line with the new config. It returns false only when no
     * response arrived in time.
     */
    private boolean applyConfig() {
        Log.i(logTag, "start to config");
        FileUtils.appendLine(logPath, "start to config");
        // Up to 20 sleeps of 500 ms, about 10 s, on the calling thread, which is the main thread
        // when reached from onResume. An interrupted sleep skips the countdown, so that round does
        // not count toward the limit.
        int times = 20;//  10s
        while ((configJson == null || configJson.isEmpty()) && times > 0) {
            try {
                Thread.sleep(500);
                times--;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // A response arriving during the last sleep still counts: times is 0 but configJson is
        // non-empty, so parsing goes ahead.
        if (times <= 0) {
            if (configJson == null || configJson.isEmpty()) {
                return false;
            }
        }
        Log.i(logTag, "config got something");
        FileUtils.appendLine(logPath, "config got something");
        m_config = gson.fromJson(configJson, ConfigItem.class);
        // apkUpdate is a JSON object stored as a string inside the config, so it needs a second
        // parse. isJson rejects strings that are not a JSON object before Gson sees them.
        if (m_config != null && m_config.getData() != null && m_config.getData().getApkUpdate() != null && !m_config.getData().getApkUpdate().isEmpty() && isJson(m_config.getData().getApkUpdate())) {
            targetUpdate = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
            if (targetUpdate != null && targetUpdate.getRebootStart() != null && !targetUpdate.getRebootStart().isEmpty())
                automaticStart = targetUpdate.getRebootStart();
        }

        Log.e(logTag, "config: " + configJson);

        // Saved before the ad handling below, so shouldPlayAd, which reads lastConfig.json, sees
        // this new config rather than the previous one.
        saveLastConfig(configJson, 0);

        // 覆盖广告文件
        if (m_config != null && m_config.getData() != null && (m_config.getData().getAd() == null || m_config.getData().getAd().isEmpty())) {
            Log.i(logTag, "no ad for this config");
            if (m_lastConfig != null && m_lastConfig.getData() != null && m_lastConfig.getData().getAd() != null && !m_lastConfig.getData().getAd().isEmpty()) {
                String url = m_lastConfig.getData().getAd();
                // The local file name is the last path segment of the URL; for example, a URL
                // ending in /media/intro.mp4 maps to basePath + "/intro.mp4".
                String filename = url.split("/")[url.split("/").length - 1];
                File ad = new File(basePath + "/" + filename);
                if (ad.exists()) {
                    Log.i(logTag, "ad file exists =" + ad + ", delete it");
                    ad.delete();
                    // When the new config has no ad, the previous ad file is deleted, so
                    // shouldPlayAd finds no file and skips the video.
                    return true;
                }

            }
        } else if (m_config != null && m_config.getData() != null && (m_lastConfig == null || m_lastConfig.getData() == null || m_lastConfig.getData().getAd() == null || !m_lastConfig.getData().getAd().equalsIgnoreCase(m_config.getData().getAd()) || !adFileExists(m_config.getData().getAd()))) {
            Log.e(logTag, "config: saveAdFile");
            // Downloads when there was no previous ad, the URL changed (compared ignoring case),
            // or the file is missing locally; index 0 then skips the download if a file with that
            // name already exists.
            String filename = m_config.getData().getAd().split("/")[m_config.getData().getAd().split("/").length - 1];
            downloadAdFile(m_config.getData().getAd(), filename, 0);
        }

        return true;
    }

    /**
     * Checks only that a file named after the URL's last path segment exists under basePath; its
     * size and content are not checked.
     */
    private boolean adFileExists(String url) {
        if (url == null || url.isEmpty())
            return false;
        String filename = url.split("/")[url.split("/").length - 1];
        File ad = new File(basePath + "/" + filename);
        if (ad.exists()) {
            Log.i(logTag, "ad file exists =" + ad);
            return true;
        }
        return false;
    }

    /**
     * Runs the whole start sequence. Requests go out first, and applyConfig then waits for the
     * config. On success the ad or target follows; otherwise it falls back to the config saved on
     * an earlier run, or closes the screen after 3 s.
     */
    private void configAndLaunch() {
        sendGet();

        // Only stores the operation config for the next onCreate; nothing in this sequence waits
        // for it.
        sendGetOperationConfig();
        Log.e(logTag, "sendget1");
        if (applyConfig()) {
            Log.e(logTag, "configLaunch: 1");
            FileUtils.appendLine(logPath, "configLaunch: 1");
            playAdOrLaunch();
        } else {
            // A fresh instance has not read the saved config yet.
            if (m_lastConfig == null) {
                m_lastConfig = gson.fromJson(loadLastConfig(0), ConfigItem.class);
            }
            // An empty device list means no dongle could supply a serial; the toast is posted
            // after 100 ms and the screen finishes 3 s later, even if a saved config exists.
            if (nanoVoiceService != null && nanoVoiceService.getDeviceList() != null && nanoVoiceService.getDeviceList().size() == 0) {
                mHandler.removeMessages(1000);
                mHandler.sendEmptyMessageDelayed(1000, 100);
                Log.i(logTag, "nanoVoiceService.getDongleDevice().size()==0,config failed, nothing to do");
                FileUtils.appendLine(logPath, "nanoVoiceService.getDongleDevice().size()==0,config failed, nothing to do");
                // The timer is subscribed on io and observed on the main thread, so finish() runs
                // on the UI thread after 3 s.
                Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                finish();
                            }
                        });
            } else if (m_lastConfig != null && m_lastConfig.getData() != null) {
                Gson gson = new Gson();
                // Reuses the saved config as-is. automaticStart is only updated in applyConfig, so
                // here it keeps whatever value it already had.
                m_config = m_lastConfig;
                if (m_config.getData().getApkUpdate() != null && !m_config.getData().getApkUpdate().isEmpty() && isJson(m_config.getData().getApkUpdate())) {
                    targetUpdate = gson.fromJson(m_config.getData().getApkUpdate(), TargetUpdateBean.class);
                }
                playAdOrLaunch();
            } else {
                // 一直失败
                Log.i(logTag, "config failed,last config failed, nothing to do");
                FileUtils.appendLine(logPath, "config failed,last config failed, nothing to do");
                Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                finish();
                            }
                        });
            }
        }
    }

    /**
     * Overwrites one state file chosen by flag: 0 last config, 1 serial number, 3 chosen target, 4
     * operation config, 5 picture timestamp. Any other flag leaves the file null, so the write
     * throws inside the try and is only logged.
     */
    private void saveLastConfig(String aConfigJson, int flag) {
        try {
            Log.i(logTag, "start to save last config");
            File lastTmpF = null;
            if (flag == 0) lastTmpF = new File(lastConfigPath);
            else if (flag == 1) lastTmpF = new File(lastSnPath);
            else if (flag == 3) lastTmpF = new File(chooseTargetPath);
            else if (flag == 4) lastTmpF = new File(operationConfigPath);
            else if (flag == 5) lastTmpF = new File(lastPicTimePath);
            FileOutputStream fos = new FileOutputStream(lastTmpF);
            // getBytes() uses the platform default charset, which is UTF-8 on Android and matches
            // the UTF-8 decode in loadLastConfig.
            fos.write(aConfigJson.getBytes());
            fos.flush();
            fos.close();
            Log.i(logTag, "finished saving last config");
        } catch (Exception e) {
            Log.e(logTag, "error occurred in saving config, e=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads a whole state file using the same flag mapping as saveLastConfig. It returns "" when
     * the file does not exist and null when any exception occurs, so callers test for both.
     */
    private String loadLastConfig(int flag) {
        String lastConfig = "";
        try {
            Log.i(logTag, "start to load last config");
            File lastTmpF = null;
            if (flag == 0) lastTmpF = new File(lastConfigPath);
            else if (flag == 1) lastTmpF = new File(lastSnPath);
            else if (flag == 3) lastTmpF = new File(chooseTargetPath);
            else if (flag == 4) lastTmpF = new File(operationConfigPath);
            else if (flag == 5) lastTmpF = new File(lastPicTimePath);

            if (lastTmpF.exists()) {
                FileInputStream fis = new FileInputStream(lastTmpF);
                // Sizes the buffer from available() on a local file and reads it with one read
                // call.
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                fis.close();
                lastConfig = new String(buffer, "UTF-8");
                Log.i(logTag, "got last config " + lastConfig);
            }
        } catch (Exception e) {
            Log.e(logTag, "error occurred in loading config, e=" + e.toString());
            e.printStackTrace();
            return null;
        }
        return lastConfig;
    }

    /**
     * shouldPlayAd also sets launchStatus and adFileName, so it must run before the path is built
     * here; the ad screen's result later continues the launch through onActivityResult.
     */
    private void playAdOrLaunch() {
        if (shouldPlayAd()) {
            Intent intent = new Intent(this, AdVideoView.class);
            intent.putExtra("path", basePath + "/" + adFileName);
            Log.i(logTag, "finished loadPlay ");
            startActivityForResult(intent, adRequestCode);
        } else {
            launchTarget();
        }
    }

    /**
     * Shows or hides the loading image at once, then after 2 s picks what to open. The order is a
     * saved user choice, a signal intent for HDMI targets, the configured package, an installed
     * app whose label matches, and finally DownloadActivity.
     */
    private void launchTarget() {
        // During the reboot window with automaticStart "0" nothing will be launched, so no loading
        // image is shown.
        if (automaticStart != null && "0".equalsIgnoreCase(automaticStart) && isWithinRebootWindow()) {
            ivGif.setVisibility(View.GONE);
            Log.i(logTag, "launchTarget: ivGif gone");
        } else {
            Log.i(logTag, "launchTarget: ivGif visible");
            //  判断之前是否有壹键通文件
            File picFile = new File(basePath + "/loading.png");
            // A cached loading.png is decoded from disk; otherwise the image is loaded from the
            // key-value URL when one has already arrived.
            if (picFile.exists()) {
                Log.i(logTag, "launchTarget: picFile.exists()");
                ivGif.setImageBitmap(BitmapFactory.decodeFile(basePath + "/loading.png"));
            } else if (!GuideActivity.isActivityDead(this) && m_keyValue != null && m_keyValue.getData() != null && m_keyValue.getData().getKEYVALUE() != null && !m_keyValue.getData().getKEYVALUE().isEmpty()) {
                String s = m_keyValue.getData().getKEYVALUE();
                GuideActivity.loadImage(s, MainOneKeyActivity.this, ivGif);
            }
            ivGif.setVisibility(View.VISIBLE);
        }
        // The 2 s timer runs on io and delivers to the main thread, which startActivity, finish
        // and the view changes below need.
        Observable.timer(2L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        if (automaticStart != null) {
                            Log.i(logTag, "automaticStart =" + automaticStart + "," + isWithinRebootWindow());
                            FileUtils.appendLine(logPath, "automaticStart =" + automaticStart + "," + isWithinRebootWindow());
                        }
                        // Checked again after the delay, so a start just inside the 30 s window
                        // can end up outside it and go on to launch.
                        if (automaticStart != null && "0".equalsIgnoreCase(automaticStart) && isWithinRebootWindow()) {
                            Log.i(logTag, "backend no need to start target when rebooting, uptime=" + SystemClock.elapsedRealtime());
                            FileUtils.appendLine(logPath, "backend no need to start target when rebooting, uptime=" + SystemClock.elapsedRealtime());
                            finish();
                            return;
                        }

                        // The saved choice has the form "package&&&&label"; a missing file gives
                        // "", whose first part is empty, so this branch launches nothing.
                        String chosenTarget = loadLastConfig(3);
                        boolean launched = false;
                        if (chosenTarget != null) {
                            chosenTarget = loadLastConfig(3);
                            Log.i(logTag, "accept: chosenTarget=" + chosenTarget);

                            // The saved choice is used only when the config's tobc is exactly "0";
                            // any other value goes straight to the targetUpdate path below.
                            if (m_config != null && m_config.getData() != null && m_config.getData().getTobc() != null && !m_config.getData().getTobc().isEmpty() && m_config.getData().getTobc().equals("0")) {
                                Log.i(logTag, "accept: m_config.getData().getTobc() =" + m_config.getData().getTobc());
                                if (chosenTarget.split("&&&&")[0] != null && !chosenTarget.split("&&&&")[0].isEmpty() && chosenTarget.split("&&&&")[1] != null && !chosenTarget.split("&&&&")[1].isEmpty()) {

                                    Log.i(timeLogTag, "start to launch " + chosenTarget.split("&&&&")[0] + System.currentTimeMillis());
                                    FileUtils.appendLine(logPath, "start to launch " + chosenTarget.split("&&&&")[0] + System.currentTimeMillis());
                                    // The pair "HDMI&&&&HDMI" marks a saved choice of the HDMI
                                    // input rather than an app.
                                    if (chosenTarget.split("&&&&")[0].equals("HDMI") && chosenTarget.split("&&&&")[1].equals("HDMI")) {
                                        launched = true;
                                        sendSignalIntent();
                                    } else if (isPackageInstalled(MainOneKeyActivity.this, chosenTarget.split("&&&&")[0])) {
                                        PackageManager packageManager = getPackageManager();
                                        Intent intent = packageManager.getLaunchIntentForPackage(chosenTarget.split("&&&&")[0]);
                                        if (intent != null) {
                                            try {
                                                sendDataCollect("tv键调起target" + chosenTarget.split("&&&&")[1]);
                                                sendUseData();
                                                // launched is set before startActivity, so a start
                                                // that throws still skips the targetUpdate fallback
                                                // and leaves this screen open.
                                                launched = true;
                                                Log.i(timeLogTag, "start to launch  startActivity" + chosenTarget.split("&&&&")[0] + System.currentTimeMillis());
                                                FileUtils.appendLine(logPath, "start to launch  startActivity" + chosenTarget.split("&&&&")[0] + System.currentTimeMillis());
                                                // The static GuideActivity instance, when set, is
                                                // finished before the target starts, then this
                                                // screen finishes after it.
                                                if (GuideActivity.instance != null) {
                                                    GuideActivity.instance.finish();
                                                }
                                                startActivity(intent);
                                                Log.i(logTag, "start to launch " + automaticStart + "," + isWithinRebootWindow());
                                                FileUtils.appendLine(logPath, "start to launch " + automaticStart + "," + isWithinRebootWindow());
                                                Log.i(logTag, "finished launching " + chosenTarget.split("&&&&")[0]);
                                                FileUtils.appendLine(logPath, "finished launching " + chosenTarget.split("&&&&")[0]);
                                                finish();
                                            } catch (ActivityNotFoundException ex) {
                                                Log.i(logTag, "cannot start the target " + chosenTarget.split("&&&&")[0] + ", although found the intent");
                                                FileUtils.appendLine(logPath, "cannot start the target " + chosenTarget.split("&&&&")[0] + ", although found the intent");
                                            } catch (Exception ex) {
                                                Log.i(logTag, "e =  " + ex.getMessage());
                                                FileUtils.appendLine(logPath, "e =  " + ex.getMessage());
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        if (!launched) {
                            // Deleting the saved choice means the next launchTarget call reads ""
                            // and goes straight to the targetUpdate path.
                            FileUtils.deleteFile(chooseTargetPath);
                            if (targetUpdate != null && targetUpdate.getPackageName() != null && !targetUpdate.getPackageName().isEmpty()) {
                                Log.i(timeLogTag, "start to launch " + targetUpdate.getPackageName() + System.currentTimeMillis());
                                FileUtils.appendLine(logPath, "start to launch " + targetUpdate.getPackageName() + System.currentTimeMillis());
                                // A package name containing hdmi or HDMI is treated as a request
                                // to switch input, not as an app to install or start.
                                if (targetUpdate.getPackageName().contains("hdmi") || targetUpdate.getPackageName().contains("HDMI")) {
                                    sendSignalIntent();
                                } else if (isPackageInstalled(MainOneKeyActivity.this, targetUpdate.getPackageName())) {
                                    PackageManager packageManager = getPackageManager();
                                    Intent intent = packageManager.getLaunchIntentForPackage(targetUpdate.getPackageName());
                                    if (intent != null) {
                                        try {
                                            sendDataCollect("tv键调起target" + targetUpdate.getAppName());
                                            sendUseData();
                                            Log.i(timeLogTag, "start to launch  startActivity" + targetUpdate.getPackageName() + System.currentTimeMillis());
                                            FileUtils.appendLine(logPath, "start to launch  startActivity" + targetUpdate.getPackageName() + System.currentTimeMillis());
                                            if (GuideActivity.instance != null) {
                                                GuideActivity.instance.finish();
                                            }
                                            startActivity(intent);
                                            Log.i(logTag, "start to launch " + automaticStart + "," + isWithinRebootWindow());
                                            FileUtils.appendLine(logPath, "start to launch " + automaticStart + "," + isWithinRebootWindow());
                                            Log.i(logTag, "finished launching " + targetUpdate.getPackageName());
                                            FileUtils.appendLine(logPath, "finished launching " + targetUpdate.getPackageName());
                                            finish();
                                        } catch (ActivityNotFoundException ex) {
                                            Log.i(logTag, "cannot start the target " + targetUpdate.getPackageName() + ", although found the intent");
                                            FileUtils.appendLine(logPath, "cannot start the target " + targetUpdate.getPackageName() + ", although found the intent");

                                        } catch (Exception ex) {
                                            Log.i(logTag, "e =  " + ex.getMessage());
                                            FileUtils.appendLine(logPath, "e =  " + ex.getMessage());
                                        }
                                    }
                                } else {
                                    // The configured package is not installed, so installed apps
                                    // are searched by visible label equal to targetUpdate.appName,
                                    // which finds the app even under another package name.
                                    mApps.clear();
                                    PackageManager packageManager = getPackageManager();
                                    List<PackageInfo> packinfots = packageManager.getInstalledPackages(0);
                                    PackageInfoBean appInfo;
                                    for (int i = 0, count = packinfots.size(); i < count; i++) {
                                        PackageInfo packinfo = packinfots.get(i);
                                        // Packages without a versionName are left out of the label
                                        // search.
                                        if (packinfo.versionName == null) {
                                            continue;
                                        }
                                        appInfo = new PackageInfoBean();
                                        appInfo.setAppName(packinfo.applicationInfo.loadLabel(packageManager).toString());
                                        appInfo.setPackageName(packinfo.applicationInfo.packageName);
                                        mApps.add(appInfo);
                                        Log.e(logTag, "onCreate: " + packinfo.applicationInfo.loadLabel(packageManager).toString() + "," + packinfo.applicationInfo.packageName + ",");
                                    }
                                    for (int i = 0; mApps != null && mApps.size() > 0 && i < mApps.size(); i++) {
                                        if (targetUpdate.getAppName() != null && targetUpdate.getAppName().equals(mApps.get(i).getAppName())) {
                                            // The match is saved as "package&&&&label", so later
                                            // runs can start it directly through the saved-choice
                                            // branch when tobc is "0".
                                            saveLastConfig(mApps.get(i).getPackageName() + "&&&&" + mApps.get(i).getAppName(), 3);
                                            PackageManager packageManager1 = getPackageManager();
                                            Intent intent = packageManager1.getLaunchIntentForPackage(mApps.get(i).getPackageName());
                                            if (intent != null) {
                                                try {
                                                    Log.i(timeLogTag, "start to launch  startActivity111 " + mApps.get(i).getPackageName() + System.currentTimeMillis());
                                                    FileUtils.appendLine(logPath, "start to launch  startActivity111 " + mApps.get(i).getPackageName() + System.currentTimeMillis());
                                                    if (GuideActivity.instance != null) {
                                                        GuideActivity.instance.finish();
                                                    }
                                                    startActivity(intent);
                                                    Log.i(logTag, "start to launch111 " + automaticStart + "," + isWithinRebootWindow());
                                                    FileUtils.appendLine(logPath, "start to launch " + automaticStart + "," + isWithinRebootWindow());
                                                    Log.i(logTag, "finished launching111 " + mApps.get(i).getPackageName());
                                                    FileUtils.appendLine(logPath, "finished launching " + targetUpdate.getPackageName());
                                                    finish();
                                                } catch (ActivityNotFoundException ex) {
                                                    Log.i(logTag, "cannot start the target " + mApps.get(i).getPackageName() + ", although found the intent");
                                                    FileUtils.appendLine(logPath, "cannot start the target111 " + mApps.get(i).getPackageName() + ", although found the intent");
                                                } catch (Exception ex) {
                                                    Log.i(logTag, "e =  " + ex.getMessage());
                                                    FileUtils.appendLine(logPath, "e =  " + ex.getMessage());
                                                }
                                            }
                                            // Set even when the package has no launch intent, so
                                            // the download screen is not opened once a label has
                                            // matched.
                                            launched = true;
                                            break;
                                        }
                                    }
                                    // With no label match the APK details go to DownloadActivity;
                                    // its result comes back under downloadRequestCode.
                                    if (!launched) {
                                        Log.e(logTag, "launchTarget: start to DownloadActivity");
                                        FileUtils.appendLine(logPath, "launchTarget: start to DownloadActivity");
                                        ivGif.setVisibility(View.GONE);
                                        Intent intent = new Intent(MainOneKeyActivity.this, DownloadActivity.class);
                                        intent.putExtra("targetUrl", targetUpdate.getApkUrl());
                                        intent.putExtra("targetName", targetUpdate.getAppName());
                                        intent.putExtra("targetPackageName", targetUpdate.getPackageName());
                                        intent.putExtra("basePath", basePath);
                                        startActivityForResult(intent, downloadRequestCode);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Picks one encrypted descriptor per Build.BRAND, and for two brands also Build.MODEL. It
     * decrypts it with NdkTest and turns the resulting JSON into an intent. The first matching
     * branch wins, so the MStar/Amlogic "FD" branch must stay ahead of the plain MStar branch. An
     * unmatched brand leaves encryptedSignal empty: nothing is sent and nothing is reported, but
     * the activity still finishes.
     */
    private void sendSignalIntent() {
        String encryptedSignal = "";
        Log.e(logTag, "BRAND =  " + Build.BRAND + "MODEL = " + Build.MODEL);
        if (Build.BRAND.contains("Xiaomi")) {
            encryptedSignal = "zFTpoUFVS7dzxpPjlWcObWrpyCfKTxyl/w/TQjROSXZJ0z9TP3QQsfei4mHHUwzbLVXGOiZMWNnQ7hAhVIqyYBoELu70bcuDgyaEOmj8ByHLxd2Zn7r5D0Oa1t2dLlTnX2P+ScyuIJXaKtPnt0xEnRdpP0CDmYAklsNRasFCzKZaNwVhtDjov6lf9f/481BAPfdcW7frd3naRNnqeRXnTQ==";
        } else if (Build.BRAND.contains("Coocaa") || Build.BRAND.contains("Skyworth")) {
            Log.e(logTag, "accept:Skyworth ");
            encryptedSignal = "zFTpoUFVS7dzxpPjlWcObSApIY0qvFVvCM17iPYz2H8fW8s9llcFkmZFbKlZvDmWG+UigFOT5YY91NF6bEfAOYPVI9Qx/iGNjaa8Qbv/CQSvazOIjvxOQHZnfmwR69StjAvmvJGAZXdavS0i3YUgGV+J+kckB5gOrQMKK0bkxdwdYePTv6OTxxW7V6SjUOUvUaiQ7hXemlrltyV2NNlCXu7SUnzggYY0ook+27i30Fizvd7Ae+kzYZWQBmgdDPVo0la5LOBWbikClHfhqdSNX+9gjSd+yBb5lw7ZQAMDzontLCirk6tJxa3dw/Mhis8fq93ngkwgJsSSG/M3c/mNMyPxmAOPQdvG0xlOktSSXLtLwiKtGIKdhMJ4bMQCCdOVD7GkYqdw+cclaZNguSxwHyWlnIysYyG22dt2MEQyF7DSxgu19Q6n990AeogXJmP+faebH7+vr4eR5IvIwx09Zw==";
        } else if (Build.BRAND.contains("Konka")) {
            encryptedSignal = "0rFFkcM6FP5qvO9ij8rPpi8RWV736bOjOmVZqxmS5T4fw3GfqSkC+zEkAFyngxEP97d78Z44GOkRpAAZGjUTeU04U0XsYWDAGAmRdxoWX75k6bGm0zVMnvF+lk3xZKMQdXGJE7FYMwgOt7jeNTgOpsjgLG5+3OPsa88ng8LS71fhktWliwG7Ca8j6R/Fcf2O";
        } else if (Build.BRAND.contains("changhong")) {
            encryptedSignal = "zFTpoUFVS7dzxpPjlWcObRamW4Q9VtrO+wv+nWDOhyxwh+RFAbSwQm+JcwgL6ZMEXk48fzqKViyVINKwgfhE6nveKLOmdEMzICt4EoVcMCgGCbv0YruUTM4qRa/X1d9+f20XLHtQzCjc8IxiQnT9hS++Wp+Ki4XrMOyLMya6maHijXP6xIrpA7BuCMGf1XBqzuSyA0qKrfP8jO7+khgzMEG098CqBpH6rfKP18VRGDYiYGVJgffha9dFtuwLqOmHGvFXuEeFCh/xyffljDSfD2+bmc3UiWnn2jjxhbaYRzLF8F3ELM7VdTPD1jPAEP2Tzhu0d5nTf5Arf4/Od41yvCvoB34Vpa42JY72O7AlrAABqPPMoPxSwg0x0SKCvZ0sQ2FnjtBK4svxeVx1Oy2xjRTzGXKcqb05TdmHXLN8gmZ5X3Ix7C+XwUUMYKstP+DbDvjySuj5T3UBAHcGOPNg5gJntbUGiYuEdX/dOPqtsFPmm9sOyXGBQEkIgcBmqIdX";
        } else if (Build.BRAND.contains("Android")) {
            encryptedSignal = "0rFFkcM6FP5qvO9ij8rPpvwsbvSGn71trw11zb2dQYnv9cAeafuGovDaM7po1pmKfzxQsNNg0U0w29iEKjeP0Aoz3DHAdBZB7UhlsR/CLwX4dSStjdx1bGlkVO50w1Z/1ff0Vpn+T283zsWe5ro3zO3Q8GVKHXvWAqavpUvfIN5z+a+6tk4ojUT39CZByYNF";
        } else if (Build.BRAND.contains("MStar") && Build.MODEL.contains("FD") || Build.BRAND.contains("Amlogic") && Build.MODEL.contains("FD")) {
            Log.e(logTag, "accept: fengxing");
            encryptedSignal = "zFTpoUFVS7dzxpPjlWcObdZTxVqUSoRY0KwSFBJEc/liAo+0/TVvFBfkYJNpE1oOSgc0LgXBuZyezonYxKJLall88h95sZsL4xw/WwpnsapPHN4byl4M8Sbj3mquRJuljDFf6bquWhX+dpqZRpEBFM0rt8sw90GmYK0jtmG67ZQhChQ3v/WvYHnZ16IzMATHhrwGLgucBXZqr/WIQKBq8BzIuASSD7gnQIct6qhnV2E=";
        } else if (Build.BRAND.contains("MStar") || Build.BRAND.contains("Letv")) {
            encryptedSignal = "zFTpoUFVS7dzxpPjlWcObWl2UMfJoWqQdXjEexcqxarXdsxedH3zIM3a51W257gWjRjpzcNMXHnmH//OqLSVqSEafxjnZKESEkD3CiUX77zQoU2lWWbQakPoOQuK97wTmThK6C5gKs37OBxJl1vkUEhjX47Zilevu4tzJXqtRFbD754JmPr8NS7c53i1ZiJi+xZyuPuxqnRr2cMYf6IrH9GPdd085FAAsvIGzW/DB2COodDnUVMi2W1kf4e71zO989ZxbqoY06osGh2NaUuR1hYES9/SaUzyIYgwNkHEpsg=";
        } else if (Build.BRAND.contains("Hisense") || Build.BRAND.contains("hisense")) {
            Log.e(logTag, "accept: haixin");
            encryptedSignal = "0rFFkcM6FP5qvO9ij8rPpl7SbiNH2HT5A1tBznbkmBYmaVPsefvlqwGDFLuKK43EsV36Izy6UClk+u2MWCoZmFb7B/LcgAhNrmtksWz3BNmfdeWilhDC6IiK7u1JocwITxpzmDv7iSsK8kgmT1BA7kozbU/RjQJ0nqT3RJh3uaj5ARdbxd3h+bR0x6ZvsTLgn1YX5dQcfLr9F2wSzrxGJpnpECsmPArcsuL+IWgDOgQ=";
        }

        // An empty descriptor means no brand branch matched, so nothing is decoded or reported.
        if (!encryptedSignal.isEmpty()) {
            String signalJson = NdkTest.decrypt(encryptedSignal);
            // The decoded text is parsed as JSON into SignalItem, whose fields set the action, the
            // component, the new-task flag, the extras and how the intent is sent.
            SignalItem signalItem = gson.fromJson(signalJson, SignalItem.class);
            if (signalItem != null) {
                Intent intent = new Intent();
                if (signalItem.getAname() != null && !signalItem.getAname().isEmpty()) {
                    intent.setAction(signalItem.getAname());
                }
                // A component is set only when both the package and class names are non-empty,
                // which makes the intent explicit.
                if (signalItem.getPname() != null && !signalItem.getPname().isEmpty() && signalItem.getCname() != null && !signalItem.getCname().isEmpty()) {
                    intent.setComponent(new ComponentName(signalItem.getPname(), signalItem.getCname()));
                }
                if (signalItem.getFnt() != null && signalItem.getFnt()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (signalItem.getPara() != null && signalItem.getPara().size() > 0) {
                    for (int i = 0; i < signalItem.getPara().size(); i++) {
                        SignalItem.PData pData = signalItem.getPara().get(i);
                        // An extra is added only when its key, value and type are all non-empty;
                        // type "0" is parsed as an int, "1" kept as a string, "2" parsed as a
                        // boolean.
                        if (pData.getKey() != null && !pData.getKey().isEmpty() && pData.getValue() != null && !pData.getValue().isEmpty() && pData.getType() != null && !pData.getType().isEmpty()) {
                            if (pData.getType().equals("0")) {
                                intent.putExtra(pData.getKey(), Integer.parseInt(pData.getValue()));
                            } else if (pData.getType().equals("1")) {
                                intent.putExtra(pData.getKey(), pData.getValue());
                            } else if (pData.getType().equals("2")) {
                                intent.putExtra(pData.getKey(), Boolean.parseBoolean(pData.getValue()));
                            } else if (pData.getType().equals("3") && signalItem.getBpara() != null && signalItem.getBpara().size() > 0) {
                                Bundle bundle = new Bundle();
                                for (int j = 0; j < signalItem.getBpara().size(); j++) {
                                    SignalItem.PData bPdata = signalItem.getBpara().get(j);
                                    if (bPdata.getKey() != null && !bPdata.getKey().isEmpty() && bPdata.getValue() != null && !bPdata.getValue().isEmpty() && bPdata.getType() != null && !bPdata.getType().isEmpty()) {
                                        if (bPdata.getType().equals("0")) {
                                            bundle.putInt(bPdata.getKey(), Integer.parseInt(bPdata.getValue()));
                                        } else if (bPdata.getType().equals("1")) {
                                            bundle.putString(bPdata.getKey(), bPdata.getValue());
                                        } else if (bPdata.getType().equals("2")) {
                                            bundle.putBoolean(bPdata.getKey(), Boolean.parseBoolean(bPdata.getValue()));
                                        }
                                    }
                                }
                                intent.putExtra(pData.getKey(), bundle);
                            }
                        }
                    }
                }
                // The descriptor's type chooses the delivery: "0" broadcast, "1" service, "2"
                // activity; any other value sends nothing but still reports below.
                if (signalItem.getType().equals("0")) {  //broadcast
                    sendBroadcast(intent);
                } else if (signalItem.getType().equals("1")) {    //service
                    // From Android O on, startForegroundService is used for the service case.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } else if (signalItem.getType().equals("2")) { //activity
                    startActivity(intent);
                }
            }
            // Usage is reported once per sent descriptor; each report needs a saved serial number
            // or is skipped.
            sendDataCollect("tv键调起hdmi");
            sendUseData();
        }
        finish();
    }

    /**
     * Decides from lastConfig.json on disk whether to play the cached ad. It returns true only
     * when that config names an ad, the file exists under basePath, and automaticStart is "1";
     * otherwise launchStatus becomes 2.
     */
    private boolean shouldPlayAd() {
        Log.i(timeLogTag, "start to loadPlay " + System.currentTimeMillis());
        // Set before the decision, so while an ad plays the status stays 1 and onResume does not
        // start a second launch.
        launchStatus = 1;
        Log.i(logTag, "load Play status = " + launchStatus);
        String lastConfigJson = loadLastConfig(0);

        Log.i(logTag, "loadPlay:lastConfig =" + lastConfigJson);
        if (lastConfigJson != null && !"".equals(lastConfigJson)) {
            Gson gson = new Gson();
            m_lastConfig = gson.fromJson(lastConfigJson, ConfigItem.class);
            if (m_lastConfig != null && m_lastConfig.getData() != null && m_lastConfig.getData().getAd() != null && !m_lastConfig.getData().getAd().isEmpty()) {
                // The ad file name is the URL's last path segment, the same rule applyConfig and
                // downloadAdFile use when saving it.
                adFileName = m_lastConfig.getData().getAd().split("/")[m_lastConfig.getData().getAd().split("/").length - 1];
                File file = new File(basePath + "/" + adFileName);
                if (file.exists()) {
                    if (automaticStart != null && "1".equals(automaticStart) && adFileName != null && !adFileName.isEmpty()) {
                        return true;
                    }
                }
            }
            Log.i(logTag, "no ad to loadPlay ");
            launchStatus = 2;
            Log.i(logTag, "loadplay finished 2 status = " + launchStatus);
            return false;
        } else {
            Log.e(logTag, "cannot load last config");
            launchStatus = 2;
            Log.i(logTag, "loadplay finished 1 status = " + launchStatus);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == adRequestCode) {
            String result = "";
            // An ad result without data does nothing further, so the target is not launched from
            // this path.
            if (data != null) {
                result = data.getStringExtra("result").toString();
                Log.i(logTag, "video activity result " + result);
                Log.i(logTag, "video activity finished 2 status = " + launchStatus);
                // A missing config or target package restarts the whole fetch; otherwise the
                // target is launched right after the ad.
                if (m_config == null || m_config.getData() == null || targetUpdate == null || targetUpdate.getPackageName() == null) {
                    Log.i(logTag, "onActivityResult: configLaunch");
                    configAndLaunch();
                } else {
                    Log.i(logTag, "onActivityResult: launchTarget");
                    launchTarget();
                }
            }
        } else if (requestCode == downloadRequestCode) {
            Log.e(logTag, "onActivityResult: 11111111111");
            if (data != null) {
                Log.e(logTag, "onActivityResult: 111111111112");
                // The result defaults to 0 when the extra is absent, in which case onResume runs
                // its normal resume handling.
                goToDownLoad = data.getIntExtra("result", 0);
                moveTaskToBack(true);
            } else {
                // No result data is treated as code 3, so onResume reopens DownloadActivity while
                // the target package is still missing.
                goToDownLoad = 3;
                Log.e(logTag, "onActivityResult: 111111111113");
                moveTaskToBack(true);
            }
        }
    }


    //获得当前运行时间距离开机时间

    private boolean isWithinRebootWindow() {
        // elapsedRealtime counts from boot, including deep sleep, and the call also writes the
        // uptime to log.json each time.
        Log.i(logTag, "os uptime=" + SystemClock.elapsedRealtime());
        FileUtils.appendLine(logPath, "os uptime=" + SystemClock.elapsedRealtime());
        return SystemClock.elapsedRealtime() < rebootWindowMillis;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileUtils.appendLine(logPath, "onStop");

        Log.i(logTag, "from front to back, status = " + launchStatus);
        // Cleared when the screen leaves the foreground; onResume sets it true again before it
        // checks for a relaunch.
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "onDestroy: !!!!!!!!!!!");
        FileUtils.appendLine(logPath, "onDestroy0");
        if(mHandler != null){
            mHandler.removeMessages(1000 );
            mHandler.removeMessages( 1001 );
            mHandler.removeMessages(1002 );
            // Passing null removes every pending callback and message, including 1004 and any
            // timer-free toast still queued.
            mHandler.removeCallbacksAndMessages(null);
        }
        FileUtils.appendLine(logPath, "onDestroy1");
        // The service comes from App.INSTANCE in onCreate; after release only this activity's
        // reference is dropped.
        nanoVoiceService.release();
        FileUtils.appendLine(logPath, "onDestroy2");
        nanoVoiceService = null;
        FileUtils.appendLine(logPath, "onDestroy3");
    }

    /**
     * Reports true whenever the system has an active network entry; whether that network is
     * actually connected is not checked.
     */
    public static boolean isNetworkAvailable() {
        Context context = App.getInstance().getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * True only when the string parses as a JSON object; a JSON array or plain text gives false.
     */
    public static boolean isJson(String s) {
        boolean isJson = false;
        try {
            JSONObject jsonObject = new JSONObject(s);
            isJson = true;
        } catch (Exception e) {
            isJson = false;
        }
        return isJson;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed, and it closes this screen directly; all other
        // keys get the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Log.i(logTag, "dispatchKeyEvent: 按了返回键");
                finish();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sends a usage event of the given type tagged with the saved serial number; with no saved
     * serial nothing is sent, and the reply is only logged.
     */
    private void sendDataCollect(String type) {
        if (loadLastConfig(1) != null && !loadLastConfig(1).isEmpty()) {
            Log.i(logTag, "start to data collect" + System.currentTimeMillis());
            Map<String, String> params = new HashMap<String, String>();
            params.put("sn", loadLastConfig(1));
            params.put("type", type);

            HttpManager.getInstance().get(App.kDataCollect, params, new HttpManager.HttpCallback() {
                @Override
                public void onSuccess(Response response) throws IOException {
                    String json = response.body().string();
                    Log.e(timeLogTag, "received data collect result=" + json + System.currentTimeMillis());
                }

                @Override
                public void onError(IOException e) {

                    Log.e(logTag, "data collect onFailure " + e.toString());
                }
            });
        }
    }

    /**
     * Reports one use with the saved serial, the device brand and today's date as yyyy-MM-dd in
     * the default time zone; without a saved serial it returns early.
     */
    private void sendUseData() {

        //statistics_date
        if (loadLastConfig(1) == null || loadLastConfig(1).isEmpty())
            return;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date date = new Date(System.currentTimeMillis());
        Log.i(logTag, "start to get use data" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        params.put("sn", loadLastConfig(1));
        params.put("brand", android.os.Build.BRAND);
        params.put("statistics_date", format.format(date));

        HttpManager.getInstance().get(App.kUseData, params, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) throws IOException {
                String json = response.body().string();
                Log.e(timeLogTag, "received use data result=" + json + System.currentTimeMillis());
            }

            @Override
            public void onError(IOException e) {

                Log.e(logTag, "get use data onFailure:" + e.toString());
            }
        });

    }

    /**
     * Fetches the operation config for the saved serial and stores its parameter string in
     * operationconfig.json. onCreate reads that file on a later start for its reboot delay, so
     * this run is not affected.
     */
    private void sendGetOperationConfig() {
        if (loadLastConfig(1) == null || loadLastConfig(1).isEmpty())
            return;
        Log.i(logTag, "start to operation config" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        params.put("sn", loadLastConfig(1));

        HttpManager.getInstance().get(App.kOperationConfig, params, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) throws IOException {
                String json = response.body().string();
                Log.e(timeLogTag, "received operation config result=" + json + System.currentTimeMillis());
                FileUtils.appendLine(logPath, "received operation config result=" + json + System.currentTimeMillis());
                OperationConfigBean operationConfigBean = new Gson().fromJson(json, OperationConfigBean.class);
                // Only a statusCode of the string "200" with a non-empty parameter overwrites the
                // saved file; any other reply keeps the previous value.
                if (operationConfigBean.statusCode != null && operationConfigBean.statusCode.equals("200")) {
                    if (operationConfigBean.data != null && operationConfigBean.data.getParameter() != null && !operationConfigBean.data.getParameter().isEmpty()) {
                        saveLastConfig(operationConfigBean.data.getParameter(), 4);
                    }
                }
            }

            @Override
            public void onError(IOException e) {
                Log.e(logTag, "operation config onFailure: " + e.toString());
            }
        });

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * turned into false; a null or empty name returns false without a lookup.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Streams a URL into basePath/filename. Index 0, used for ads, skips the download when the
     * file already exists, while index 1, used for loading.png, always overwrites it.
     */
    private void downloadAdFile(@NonNull String url, String filename, int index) {
        File adimage = new File(basePath + "/" + filename);
        if (adimage.exists() && index == 0) {
            Log.i(logTag, "loading file exists =" + adimage);
            return;
        }
        Log.i(logTag, "start to save file " + url + " to " + adimage);
        HttpManager.getInstance().get(url, new HttpManager.HttpCallback() {

            @Override
            public void onSuccess(Response response) {
                // Copies the body in 2048-byte chunks, so large ad videos are never held in memory
                // at once.
                byte[] buffer = new byte[2048];
                FileOutputStream fos = null;
                InputStream is = null;
                String path = basePath + "/" + filename;
                Log.i(logTag, "cps name：" + path);
                try {
                    is = response.body().byteStream();
                    long fileSize = response.body().contentLength();
                    Log.i(logTag, "cps content length=" + fileSize);
                    File file = new File(path);
                    fos = new FileOutputStream(file);
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                } catch (Exception e) {
                    // A failed copy deletes the partial file, so the later exists() checks in
                    // shouldPlayAd and launchTarget do not treat it as complete.
                    if (adimage.exists())
                        adimage.delete();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException ioException) {
                        Log.i(logTag, "exception during closing file saving, e=" + ioException.toString());
                        ioException.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(IOException e) {
                // A failed request also removes any existing file of that name, including a
                // previously complete one.
                if (adimage.exists())
                    adimage.delete();
                Log.e(logTag, "save file onFailure: " + e.toString());
                e.printStackTrace();

            }
        });
    }

    /**
     * Two timestamps count as the same day only when they are less than 86 400 000 ms apart and
     * fall on the same day number after shifting by the zone offset; any larger gap returns false
     * without computing days.
     */
    public static boolean isSameDay(final long timeStamp1, final long timeStamp2, final TimeZone timeZone) {
        long interval = timeStamp1 - timeStamp2;

        if (interval < 86400000L && interval > -86400000L) {
            return toDay(timeStamp1, timeZone) == toDay(timeStamp2, timeZone);
        } else {
            return false;
        }
    }

    private static long toDay(final long timeStamp, final TimeZone timeZone) {
        // The day number is local milliseconds divided by 86 400 000. With an offset of +28 800
        // 000, timestamp 57 600 000 becomes 86 400 000, which is day 1, while 50 000 000 becomes
        // 78 800 000, day 0, so the two are different days.
        return (timeStamp + timeZone.getOffset(timeStamp)) / 86400000L;
    }
}
