/*
 * Drives a setup screen for a USB dongle and its rc: it gets the device's sn, fetches config, a
 * key value and update info from the server, and shows versions and the chosen startup target.
 * Results from the server and the voice service are stored in fields, and screen updates go
 * through a Handler keyed by message codes 1000 to 1006. Code 1001 runs updateUI, which rebuilds
 * the screen from those fields and from small cache files. saveLast and loadLast use an integer
 * flag to pick the cache file, so values survive restarts and act as fallbacks. initSn runs from
 * onCreate once the paths, views and event listener exist, and then triggers the fetches and
 * version queries.
 */
package assistant.otvcloud.com.virtuallauncher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import assistant.otvcloud.com.virtuallauncher.bean.CheckUpdateBean;
import assistant.otvcloud.com.virtuallauncher.bean.ConfigItem;
import assistant.otvcloud.com.virtuallauncher.bean.KeyValueBean;
import assistant.otvcloud.com.virtuallauncher.bean.PackageInfoBean;
import assistant.otvcloud.com.virtuallauncher.bean.TargetUpdateBean;
import assistant.otvcloud.com.virtuallauncher.util.AppInfoUtils;
import assistant.otvcloud.com.virtuallauncher.util.FileUtils;
import assistant.otvcloud.com.virtuallauncher.util.HttpManager;
import assistant.otvcloud.com.virtuallauncher.util.TaskRunner;

import com.android.NanoAppSet.EventListener;
import com.android.NanoAppSet.Service.NanoVoiceService;
import com.android.NanoAppSet.StatusCallback;
import com.android.NanoAppSet.UpgradeListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class GuideActivity extends AppCompatActivity {

    /**
     * Log tag, set to the simple class name.
     */
    private static String TAG = GuideActivity.class.getSimpleName();
    /**
     * Static reference to the most recently created instance; onCreate assigns it.
     */
    public static GuideActivity instance;

    private TextView targetText, chooseText, launcherVersionText, dongleVersionText, rcVersionText,
            updateText, uploadLogText, channelText, snText, refreshText;
    private RelativeLayout chooseLayout, needDongleLayout, needTipsLayout;
    private ImageView customerServiceImage;
    private KeyValueBean keyValueBean;
    private CheckUpdateBean updateBean;
    private RecyclerView mChooseList;
    private ChooseAdapter chooseAdapter;
    private Button needDongleButton, needTipsButton;
    /**
     * Cache file paths; onCreate builds them all under basePath, and saveLast/loadLast pick one by
     * flag.
     */
    public String lastConfigPath = "";
    public String lastSnPath = "";
    public String lastVersionPath = "";
    public String configAutoStartPath = "";
    public String chooseTargetPath = "";
    public String logPath = "";
    public String dongleVersionPath = "";
    public String rcVersionPath = "";
    public String basePath = "";
    /**
     * Version strings use "0" to mean unknown: updateUI shows "0" as unknown and leaves a "0"
     * current dongle or rc version out of the update check. All of these are compared through
     * Integer.parseInt.
     */
    private String dongleVersion = "0", rcVersion = "0", dongleLatestVersion = "0", rcLatestVersion = "0", apkLatestVersion = "0", apkLatestVersionName = "0", dongleUrl = "", rcUrl = "", apkUrl = "", sn = "";
    private String configJson = "";
    private Boolean snCached = true;
    /**
     * Both config fields are static, so a value parsed by an earlier instance in the same process
     * is still seen here. lastConfigItem holds the cached config; configItem holds the one in use.
     */
    private static ConfigItem lastConfigItem;
    private static ConfigItem configItem;
    /**
     * Entries for the target chooser: index 0 is a pseudo entry named HDMI, then installed
     * non-system apps, in the order initViews adds them.
     */
    private List<PackageInfoBean> packageList = new ArrayList<>();
    /**
     * Position of the entry last marked checked in packageList.
     */
    private int selectedIndex = 0;
    private Gson gson = new Gson();
    private NanoVoiceService voiceService;
    /**
     * One-shot flag read by the event listener's 1-second timer: when set, that timer clears it
     * and asks for the rc version.
     */
    private boolean snRequested = false;
    /**
     * Marks a device query in progress: while true, refresh is refused and the update button stays
     * hidden. Messages 1002 and 1003 clear and set it.
     */
    private boolean progressVisible = false;
    private EventListener eventListener;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so callbacks post codes here to touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1000: toast asking the user to plug in the USB dongle.
            if (msg.what == 1000) {
                Toast.makeText(GuideActivity.this, "请插入USB电视棒后重试", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1001) {
                updateUI();
            } else if (msg.what == 1002) {
                progressVisible = false;
            } else if (msg.what == 1003) {
                progressVisible = true;
            } else if (msg.what == 1004) {
                // 1004: loads the image URL from the key-value reply into the customer-service
                // image, only while the activity is still alive and the URL is non-empty.
                if (!isActivityDead(GuideActivity.this) && keyValueBean != null && keyValueBean.getData() != null && keyValueBean.getData().getKEYVALUE() != null && !keyValueBean.getData().getKEYVALUE().isEmpty()) {
                    loadImage(keyValueBean.getData().getKEYVALUE(), GuideActivity.this, customerServiceImage);
                }
            } else if (msg.what == 1005) {
                // 1005 and 1006 are information toasts, the first for a refresh refused while a
                // query runs and the second for a config reply with no usable data.
                Toast.makeText(GuideActivity.this, "系统信息获取中，请稍后操作。", Toast.LENGTH_LONG).show();
            } else if (msg.what == 1006) {
                Toast.makeText(GuideActivity.this, "请检查电视棒的配置信息。", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Builds the cache paths, creates the directory, wires the views and voice-service listeners,
     * then starts the sn lookup. initSn comes last because its callbacks use eventListener and the
     * paths.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        instance = this;
        // Every cache file lives in this directory, e.g. basePath + "/lastsn.json" for the sn.
        basePath = App.getInstance().basePath + "/yfyOkHttp";
        lastConfigPath = basePath + "/lastConfig.json";
        configAutoStartPath = basePath + "/configautomaticstart.json";
        lastSnPath = basePath + "/lastsn.json";
        lastVersionPath = basePath + "/lastversion.json";
        logPath = basePath + "/log.json";
        chooseTargetPath = basePath + "/choosetarget.json";
        dongleVersionPath = basePath + "/dongleversion.json";
        rcVersionPath = basePath + "/rcversion.json";
        // mkdirs runs before any saveLast, since FileOutputStream cannot create missing parent
        // directories.
        File baseDir = new File(basePath);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        initViews();
        // The voice service comes from the application object. onDestroy releases it and sets it
        // to null.
        voiceService = App.INSTANCE.nanoVoiceService;
        // Receives version replies: deviceType 2 carries the dongle version and deviceType 1 the
        // rc version. Each reply is stored in a field and in its cache file, then triggers a
        // screen refresh.
        eventListener = new EventListener() {
            @Override
            public void onEvent(int deviceType, int versionType, String version) {
                Log.i(TAG, "onUsbVersion: deviceType = " + deviceType + ",versionType = " + versionType + ",version = " + version);
                if (deviceType == 2) {
                    if (versionType == 11) {
                        // The dongle version text is taken after its last "V" and read as hex. For
                        // example, "X1V10F" splits into ["X1","10F"], and "10F" becomes 271.
                        String[] versionParts = version.split("V");
                        String v = versionParts[versionParts.length - 1];
                        BigInteger bigInteger = new BigInteger(v, 16);
                        dongleVersion = String.valueOf(bigInteger);
                        Log.i(TAG, "onUsbVersion: dongleVersion = " + dongleVersion);
                        // Flag 4 is the dongle-version cache file; updateUI reloads it from there.
                        saveLast(dongleVersion, 4);
                        handler.removeMessages(1001);
                        handler.sendEmptyMessageDelayed(1001, 100);
                    }

                    // After any of these dongle version types, the rc query is chained one second
                    // later on the main thread.
                    if (versionType == 11 || versionType == 12 || versionType == 13 || versionType == 14 || versionType == 21 || versionType == 22) {
                        Observable.timer(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                // A refresh or first sn fetch sets snRequested, which forces an rc
                                // query. Otherwise an rc query runs only when no rc version is
                                // cached. If neither applies, the progress flag is cleared and the
                                // sequence ends.
                                if (snRequested) {
                                    snRequested = false;
                                    if (voiceService != null) {
                                        Log.e(TAG, "sendGet: start to get rc version");
                                        voiceService.requestVersion(eventListener, 1);
                                    }
                                } else if (voiceService != null && (loadLast(5) == null || loadLast(5).isEmpty())) {
                                    Log.e(TAG, "sendGet: start to get rc version");
                                    voiceService.requestVersion(eventListener, 1);
                                } else {
                                    handler.removeMessages(1002);
                                    handler.sendEmptyMessage(1002);
                                }
                            }
                        });

                    }
                } else if (deviceType == 1) {
                    handler.removeMessages(1002);
                    handler.sendEmptyMessage(1002);
                    if (versionType == 11) {
                        // The rc version has no "V" prefix and is read as hex directly. For
                        // example, "0102" becomes 258.
                        BigInteger bigInteger = new BigInteger(version, 16);
                        rcVersion = String.valueOf(bigInteger);
                        Log.i(TAG, "onUsbVersion: remoteControlVersiong = " + rcVersion);
                        saveLast(rcVersion, 5);
                        handler.removeMessages(1001);
                        handler.sendEmptyMessageDelayed(1001, 100);
                    }
                }
            }
        };
        // These USB callbacks only log; attach and detach don't change the screen state.
        voiceService.setUsbListener(new UpgradeListener() {
            @Override
            public void onUsbAttached() {
                Log.i(TAG, "onUsbAttaced: ");
            }

            @Override
            public void onUsbDetached() {
                Log.i(TAG, "onUsbDetaced: ");
            }

            @Override
            public void onUsbPermission(boolean granted) {
                Log.i(TAG, "onUsbPermission: " + granted);
            }


            @Override
            public void onUsbConnection(boolean connected) {
                Log.i(TAG, "onUsbConnection: " + connected);
            }
        });
        // Loads the sn from cache, or asks the device for it, and starts the server fetches.
        initSn();

    }

    /**
     * Checks network and device presence on each resume, then refreshes the screen. With no
     * device, the four actions lose focus and a blocking panel is shown whose button closes the
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "网络开小差了，请检查网络连接", Toast.LENGTH_SHORT).show();
        }
        // An empty device list means the dongle is absent, so nothing else on the screen can work.
        if (voiceService.getDeviceList().size() == 0) {
            Log.i(TAG, "nanoVoiceService.getDongleDevice().size()==0,config failed, nothing to do");
            FileUtils.appendLine(logPath,"nanoVoiceService.getDongleDevice().size()==0,config failed, nothing to do");
            chooseText.setFocusable(false);
            updateText.setFocusable(false);
            uploadLogText.setFocusable(false);
            refreshText.setFocusable(false);
            needDongleLayout.setVisibility(View.VISIBLE);
            needDongleButton.requestFocus();
            needDongleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuideActivity.this.finish();
                }
            });
        }
        // Runs even when the dongle panel is shown, so cached values still appear behind it.
        updateUI();


    }

    /**
     * Binds the views, fills the chooser list and attaches every click handler. It also shows the
     * first-run tips panel unless the "tips" preferences already record it as shown.
     */
    private void initViews() {
        targetText = findViewById(R.id.tvTarget);
        chooseText = findViewById(R.id.tvChoose);
        launcherVersionText = findViewById(R.id.tvLauncherVersion);
        dongleVersionText = findViewById(R.id.tvDongleVersion);
        rcVersionText = findViewById(R.id.tvRCVersion);
        updateText = findViewById(R.id.tvUpdate);
        uploadLogText = findViewById(R.id.tvUploadLog);
        channelText = findViewById(R.id.tvChannel);
        snText = findViewById(R.id.tvSn);
        chooseLayout = findViewById(R.id.rlChoose);
        mChooseList = findViewById(R.id.rvChooseList);
        needDongleLayout = findViewById(R.id.rlNeedDongle);
        needDongleButton = findViewById(R.id.btnNeedDongle);
        needTipsLayout = findViewById(R.id.rlNeedTips);
        needTipsButton = findViewById(R.id.btnNeedTips);
        // Dismissing the tips writes "hasshow" so the panel stays hidden on later launches; commit
        // writes synchronously before the panel hides.
        needTipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = getSharedPreferences("tips", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("hasshow", true);
                edit.commit();
                needTipsLayout.setVisibility(View.GONE);
            }
        });
        customerServiceImage = findViewById(R.id.ivCustomerService);
        refreshText = findViewById(R.id.tvRefresh);
        LinearLayoutManager linearLayout = new LinearLayoutManager(this);
        mChooseList.setLayoutManager(linearLayout);
        chooseAdapter = new ChooseAdapter(this);
        mChooseList.setAdapter(chooseAdapter);
        // The list is cleared first so a repeated call doesn't duplicate entries.
        packageList.clear();
        // HDMI is a pseudo entry whose package name and app name are both "HDMI"; updateUI accepts
        // it without a package-installed check.
        PackageInfoBean inputSource = new PackageInfoBean();
        inputSource.setAppName("HDMI");
        inputSource.setPackageName("HDMI");
        inputSource.setChecked(false);
        inputSource.setFocuse(false);
        packageList.add(inputSource);
        PackageManager pm = getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        int len = packageInfos.size();
        for (int i = 0; i < len; i++) {
            PackageInfo pi = packageInfos.get(i);
            // Packages without a versionName are skipped.
            if (pi.versionName == null) {
                continue;
            }
            //过滤掉系统app
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 || pi.applicationInfo.packageName.equals("assistant.otvcloud.com.virtuallauncher")) {
                continue;
            }
            // Each entry starts unchecked; the chooser's click handler marks the preselected one.
            PackageInfoBean itemBean = new PackageInfoBean();
            itemBean.setAppName(pi.applicationInfo.loadLabel(pm).toString());
            itemBean.setPackageName(pi.applicationInfo.packageName);
            itemBean.setChecked(false);
            itemBean.setFocuse(false);
            packageList.add(itemBean);
            Log.e(TAG, "onCreate: " + pi.applicationInfo.loadLabel(pm).toString() + "," + pi.applicationInfo.packageName + ",");
        }
        // Opens the update screen and passes a component's URL and version only when that part
        // needs updating. For example, with apkLatestVersion "12" and installed code 10, appUrl
        // and appVersion are added; dongle and rc extras need a known current version below the
        // latest.
        updateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: ForceUpdateActivity");
                Intent intent = new Intent(GuideActivity.this, ForceUpdateActivity.class);
                intent.putExtra("basePath", basePath);
                if (apkUrl != null
                        && !apkUrl.isEmpty()
                        && Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(GuideActivity.this)) {
                    intent.putExtra("appUrl", apkUrl);
                    intent.putExtra("appVersion", apkLatestVersion);
                }
                // A current dongleVersion of "0" (unknown) never offers a dongle update, whatever
                // the latest version is.
                if (dongleUrl != null && !dongleUrl.isEmpty() && !dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion)) {
                    intent.putExtra("dongleUrl", dongleUrl);
                    intent.putExtra("dongleVersion", dongleLatestVersion);

                }
                if (rcUrl != null && !rcUrl.isEmpty() && !rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion)) {
                    intent.putExtra("rcUrl", rcUrl);
                    intent.putExtra("rcVersion", rcLatestVersion);
                }
                // The sn is passed only once it is known.
                if (sn != null && !sn.isEmpty()) {
                    intent.putExtra("sn", sn);
                }
                startActivity(intent);
            }
        });

        // Reads the log file in a background task and sends its text through the application's log
        // client.
        uploadLogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "tvUploadLog onClick: ");
                TaskRunner.execute(3, new TaskRunner.Task<Void, Void>() {

                    @Override
                    public Void doInBackground() {
                        // If the file is missing or unreadable, content stays "" and the upload is
                        // still made with empty text.
                        String content = "";
                        try {
                            String strLog = logPath;
                            BufferedReader bufferedReader;
                            File file = new File(strLog);
                            bufferedReader = new BufferedReader(new FileReader(file));
                            StringBuilder stringBuilder = new StringBuilder();
                            String tempString = "";
                            // Each line is trimmed and ends with a newline, so leading indentation
                            // in the log is lost.
                            while ((tempString = bufferedReader.readLine()) != null) {
                                stringBuilder.append(tempString.trim()).append("\n");
                            }
                            bufferedReader.close();
                            content = stringBuilder.toString();
                        } catch (IOException e) {
                            Log.e(TAG, "doInBackground: tvUploadLog e=" + e);
                        }
                        // The client is set up on every press before the upload call.
                        App.getInstance().setupSLSClient();
                        App.getInstance().asyncUploadLog("", content);
                        return null;
                    }

                    // The toast depends only on the background step finishing, not on any upload
                    // result.
                    @Override
                    public void onPostExecute(Void aVoid) {
                        Toast.makeText(GuideActivity.this, "上传成功。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Opens the target chooser with one entry preselected: the saved choice if it exists,
        // otherwise the app named by the config's apkUpdate JSON. The item click listener is set
        // again on every open.
        chooseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the chooser is open, the four action texts lose focusability so D-pad
                // focus stays inside the list.
                if (packageList.size() > 0) {
                    chooseText.setFocusable(false);
                    updateText.setFocusable(false);
                    uploadLogText.setFocusable(false);
                    refreshText.setFocusable(false);
                    chooseLayout.setVisibility(View.VISIBLE);
                    if (loadLast(3) != null && !loadLast(3).isEmpty()) {
                        Log.i(TAG, "onClick: loadConfig(3) != null");
                        for (int i = 0; i < packageList.size(); i++) {
                            // saved as "packageName&&&&appName"
                            String lastChoose = loadLast(3);
                            // A saved value is used only if both parts around "&&&&" are
                            // non-empty, and an entry must match on both package name and app
                            // name.
                            if (lastChoose.split("&&&&")[0] != null && !lastChoose.split("&&&&")[0].isEmpty() && lastChoose.split("&&&&")[1] != null && !lastChoose.split("&&&&")[1].isEmpty()) {
                                if (lastChoose.split("&&&&")[0].equals(packageList.get(i).getPackageName()) && lastChoose.split("&&&&")[1].equals(packageList.get(i).getAppName())) {
                                    Log.i(TAG, "onClick1: " + i + "," + packageList.get(i).getPackageName() + "," + packageList.get(i).getAppName());
                                    packageList.get(i).setChecked(true);
                                    packageList.get(i).setFocuse(true);
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Fallback: parse apkUpdate as TargetUpdateBean, only if
                        // MainOneKeyActivity.isJson accepts it, and preselect the entry whose
                        // package name matches.
                        TargetUpdateBean bean = null;
                        if (configItem != null && configItem.getData() != null && configItem.getData().getApkUpdate() != null && !configItem.getData().getApkUpdate().isEmpty() && MainOneKeyActivity.isJson(configItem.getData().getApkUpdate())) {
                            bean = gson.fromJson(configItem.getData().getApkUpdate(), TargetUpdateBean.class);
                        }
                        for (int i = 0; i < packageList.size(); i++) {
                            if (bean != null && bean.getAppName() != null && !bean.getAppName().isEmpty() && packageList.get(i).getPackageName().equals(bean.getPackageName())) {
                                Log.i(TAG, "onClick2: " + i + "," + packageList.get(i).getPackageName() + "," + packageList.get(i).getAppName());
                                packageList.get(i).setChecked(true);
                                packageList.get(i).setFocuse(true);
                                selectedIndex = i;
                                break;
                            }
                        }
                    }

                    // The adapter is handed the same list object, so the checked flags set above
                    // show after notifyDataSetChanged.
                    chooseAdapter.setPackageInfos(packageList);
                    chooseAdapter.notifyDataSetChanged();
                    mChooseList.requestFocus();
                    mChooseList.scrollToPosition(0);
                }

                // Picking an entry clears every check, marks only the picked one, closes the
                // chooser, restores focusability and saves the choice. For example, picking
                // package "pkg.a" named "Player" saves "pkg.a&&&&Player" under flag 3.
                chooseAdapter.setItemClickListener(new ChooseAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        for (int i = 0; i < packageList.size(); i++) {
                            packageList.get(i).setChecked(false);
                            packageList.get(i).setFocuse(false);
                        }
                        packageList.get(position).setChecked(true);
                        packageList.get(position).setFocuse(true);
                        selectedIndex = position;
                        chooseLayout.setVisibility(View.GONE);
                        chooseText.setFocusable(true);
                        updateText.setFocusable(true);
                        uploadLogText.setFocusable(true);
                        refreshText.setFocusable(true);
                        chooseText.requestFocus();
                        targetText.setText("当前壹键通启动程序为：" + packageList.get(position).getAppName());
                        saveLast(packageList.get(position).getPackageName() + "&&&&" + packageList.get(position).getAppName(), 3);
                    }
                });
            }
        });

        // Re-reads everything from the device: clears the cached sn and both version caches, shows
        // unknowns right away, then asks for a new sn. A press while progressVisible is set only
        // shows a wait toast.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceService != null && !progressVisible) {
                    snRequested = true;
                    Log.e(TAG, "tvRefresh: start to get sn");
                    progressVisible = true;
                    // Flags 1, 4 and 5 are the sn, dongle-version and rc-version files. Writing ""
                    // makes loadLast return empty, which counts as not cached everywhere.
                    saveLast("", 1);
                    saveLast("", 4);
                    saveLast("", 5);
                    sn = "";
                    dongleVersion = "0";
                    rcVersion = "0";
                    handler.removeMessages(1001);
                    // Sent without delay so the cleared values show before the device answers.
                    handler.sendEmptyMessage(1001);
                    voiceService.requestSnCode(new StatusCallback() {
                        @Override
                        public void onStatus(int code, String snCode) {
                            Log.e(TAG, "tvRefresh onUsbSnCode: " + code + "," + snCode);
                            // Only codes starting with R103 or r103 are accepted, and the first 13
                            // characters are kept. For example, "R103ABCDEFGHIJK" gives
                            // "R103ABCDEFGHI". Other replies leave sn empty and progressVisible
                            // set.
                            if (snCode != null && !snCode.isEmpty() && (snCode.startsWith("R103") || snCode.startsWith("r103"))) {
                                sn = snCode.substring(0, 13);
                                Log.e(TAG, "tvRefresh onUsbSnCode: " + sn);
                                saveLast(sn, 1);
                                fetchConfig();
                                fetchKeyValue();
                                fetchUpdate();
                                Log.i(TAG, "tvRefresh onUsbSnCode: start to get dongleversion");
                                // Asks for the dongle version first. Its reply starts the 1-second
                                // timer, which sees snRequested and then asks for the rc version.
                                voiceService.requestVersion(eventListener, 2);
                                snRequested = true;
                            }
                        }
                    });
                } else {
                    Log.i(TAG, "onClick: isProgressBarVisible =" + progressVisible);
                    handler.removeMessages(1005);
                    handler.sendEmptyMessage(1005);
                }
            }
        });

        // Tips panel state is read from the same preferences key the dismiss button writes.
        SharedPreferences preferences = getSharedPreferences("tips", Activity.MODE_PRIVATE);
        boolean hasshow = preferences.getBoolean("hasshow", false);
        if (!hasshow) {
            needTipsLayout.setVisibility(View.VISIBLE);
            needTipsButton.requestFocus();
        } else {
            needTipsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With a cached sn, the server fetches start at once. Without one, it asks a connected device
     * for the sn and sets progressVisible. A 10-second timer then clears the progress flag and, if
     * the sn is still empty, opens the manual sn screen with request code 2001.
     */
    private void initSn() {
        if (loadLast(1) == null || loadLast(1).isEmpty()) {
            snCached = false;
            progressVisible = true;
            // The device request and the timer run only when a device is listed.
            if (voiceService != null && voiceService.getDeviceList().size() > 0) {
                Log.e(TAG, "sendGet: start to getsn");
                FileUtils.appendLine(logPath,"sendGet: start to getsn");
                voiceService.requestSnCode(new StatusCallback() {
                    @Override
                    public void onStatus(int code, String snCode) {
                        Log.e(TAG, "onUsbSnCode: " + code + "," + snCode);
                        // Same sn rule as the refresh path: prefix R103 or r103, first 13
                        // characters kept.
                        if (snCode != null && !snCode.isEmpty() && (snCode.startsWith("R103") || snCode.startsWith("r103"))) {
                            sn = snCode.substring(0, 13);
                            Log.e(TAG, "onUsbSnCode: " + sn);
                            fetchConfig();
                            fetchKeyValue();
                            fetchUpdate();
                            saveLast(sn, 1);
                            // Queries only the versions not yet cached: dongle first, otherwise
                            // rc, otherwise the query sequence is done.
                            if (loadLast(4) == null || loadLast(4).isEmpty()) {
                                Log.i(TAG, "onUsbSnCode:hasSn = false start to get dongle version ");
                                voiceService.requestVersion(eventListener, 2);
                            } else if (loadLast(5) == null || loadLast(5).isEmpty()) {
                                Log.i(TAG, "onUsbSnCode: hasSn = false start to get rc version");
                                voiceService.requestVersion(eventListener, 1);
                            } else {
                                handler.removeMessages(1002);
                                handler.sendEmptyMessage(1002);
                            }
                        }
                    }
                });
                // The timer ends the progress state even if the device never answers. The manual
                // sn screen opens only when no sn arrived within the 10 seconds.
                Observable.timer(10L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        handler.removeMessages(1002);
                        handler.sendEmptyMessage(1002);
                        if (sn == null || sn.isEmpty()) {
                            Intent intent = new Intent(GuideActivity.this, GetSnActivity.class);
                            startActivityForResult(intent, 2001);
                        }
                    }
                });

            }

        } else {
            // Cached sn path: no device query runs here, so version values come from their cache
            // files in updateUI.
            snCached = true;
            sn = loadLast(1);
            Log.i(TAG, "last sn = " + sn);
            fetchConfig();
            fetchKeyValue();
            fetchUpdate();
        }
    }

    /**
     * Returns true whenever getActiveNetworkInfo is non-null, using the application context so it
     * can be static.
     */
    public static boolean isNetworkAvailable() {
        Context context = App.getInstance().getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取NetworkInfo对象
        return connectivityManager.getActiveNetworkInfo() != null;

    }

    /**
     * Overwrites one cache file chosen by flag: 0 config, 1 sn, 2 version, 3 chosen target, 4
     * dongle version, 5 rc version. Any other flag leaves the file null, so the write throws and
     * is caught and logged. Errors are never thrown to the caller.
     */
    private void saveLast(String s, int flag) {
        try {
            Log.i(TAG, "start to save last" + s);
            FileOutputStream fos;
            File fileToWrite = null;
            if (flag == 0) {
                fileToWrite = new File(lastConfigPath);
            } else if (flag == 1) {
                fileToWrite = new File(lastSnPath);
            } else if (flag == 2) {
                fileToWrite = new File(lastVersionPath);
            } else if (flag == 3) {
                fileToWrite = new File(chooseTargetPath);
            } else if (flag == 4) {
                fileToWrite = new File(dongleVersionPath);
            } else if (flag == 5) {
                fileToWrite = new File(rcVersionPath);
            }
            // FileOutputStream truncates, so each call replaces the whole file content.
            fos = new FileOutputStream(fileToWrite);
            fos.write(s.getBytes());
            fos.flush();
            fos.close();
            Log.i(TAG, "finished saving last");
        } catch (Exception e) {
            Log.e(TAG, "error occurred in saving, e=" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads the cache file chosen by flag, using the same flag-to-file table as saveLast. It
     * returns "" when the file doesn't exist and null when reading fails or the flag is outside 0
     * to 5, so callers check both null and empty.
     */
    private String loadLast(int flag) {
        try {
            Log.i(TAG, "start to load last " + flag);
            FileInputStream fis;
            File fileToRead = null;
            if (flag == 0) {
                fileToRead = new File(lastConfigPath);
            } else if (flag == 1) {
                fileToRead = new File(lastSnPath);
            } else if (flag == 2) {
                fileToRead = new File(lastVersionPath);
            } else if (flag == 3) {
                fileToRead = new File(chooseTargetPath);
            } else if (flag == 4) {
                fileToRead = new File(dongleVersionPath);
            } else if (flag == 5) {
                fileToRead = new File(rcVersionPath);
            }
            String s = "";
            if (fileToRead.exists()) {
                fis = new FileInputStream(fileToRead);
                // available() is used as the file size, and the whole file is read in one call and
                // decoded as UTF-8.
                byte[] input = new byte[fis.available()];
                fis.read(input);
                fis.close();
                String content = new String(input, "UTF-8");
                s = content;
                Log.i(TAG, "got last " + content);
            }
            return s;
        } catch (Exception e) {
            Log.e(TAG, "error occurred in loading, e=" + e.toString());
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Parses the cached config (flag 0) into the static lastConfigItem; that field, not the return
     * value, is what fetchConfig's error path reads.
     */
    private boolean loadLastConfig() {

        Log.i(TAG, "start to loadLastConfig " + System.currentTimeMillis());
        String lastConfig = loadLast(0);
        Log.i(TAG, "loadLastConfig:lastConfig =" + lastConfig);
        if (lastConfig == null || "".equals(lastConfig)) {
            Log.i(TAG, "lastConfig is null ");
            return false;
        }
        // Gson throws on malformed JSON, and this method does not catch it.
        lastConfigItem = gson.fromJson(lastConfig, ConfigItem.class);

        return false;
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending message and runnable, so delayed
     * updateUI or toasts don't run after destruction. The voice service is then released and the
     * field nulled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: !!!!!!!!!!!");
        if (handler!=null){
            handler.removeMessages(1000);
            handler.removeMessages(1001);
            handler.removeMessages(1002);
            handler.removeMessages(1003);
            handler.removeMessages(1004);
            handler.removeMessages(1005);
            handler.removeCallbacksAndMessages(null);
        }
        if (voiceService!=null){
            voiceService.release();
            voiceService = null;
        }
    }

    /**
     * Rebuilds the screen from configItem, the cache files and the version fields. It sets the
     * target text, channel, sn and three version lines, and shows the update button when any
     * component is behind and no query is in progress.
     */
    private void updateUI() {
        String targetChosed = "";
        if (loadLast(3) != null) {
            targetChosed = loadLast(3);
        }
        // A saved target is honoured only when the config's tobc is "0". Otherwise the target text
        // comes from the config's apkUpdate app name.
        if (configItem != null
                && configItem.getData() != null
                && configItem.getData().getTobc() != null
                && !configItem.getData().getTobc().isEmpty()
                && configItem.getData().getTobc().equals("0")
                && targetChosed != null
                && !targetChosed.isEmpty()
                && targetChosed.split("&&&&")[0] != null
                && !targetChosed.split("&&&&")[0].isEmpty()
                && targetChosed.split("&&&&")[1] != null
                && !targetChosed.split("&&&&")[1].isEmpty()
                ) {
            // If the saved package is no longer installed, the saved choice file is deleted and
            // the text falls back to the config's target.
            if (targetChosed.split("&&&&")[0].equals("HDMI")
                    || MainOneKeyActivity.isPackageInstalled(this, targetChosed.split("&&&&")[0])) {
                targetText.setText("当前壹键通启动程序为：" + targetChosed.split("&&&&")[1]);
            } else {
                FileUtils.deleteFile(chooseTargetPath);
                if (configItem != null && configItem.getData() != null && configItem.getData().getApkUpdate() != null && !configItem.getData().getApkUpdate().isEmpty() && MainOneKeyActivity.isJson(configItem.getData().getApkUpdate())) {
                    TargetUpdateBean bean = gson.fromJson(configItem.getData().getApkUpdate(), TargetUpdateBean.class);
                    targetText.setText("当前壹键通启动程序为：" + bean.getAppName());
                }
            }
        } else {
            if (configItem != null && configItem.getData() != null && configItem.getData().getApkUpdate() != null && !configItem.getData().getApkUpdate().isEmpty() && MainOneKeyActivity.isJson(configItem.getData().getApkUpdate())) {
                TargetUpdateBean bean = gson.fromJson(configItem.getData().getApkUpdate(), TargetUpdateBean.class);
                targetText.setText("当前壹键通启动程序为：" + bean.getAppName());
            }
        }

        // tobc "1" hides the chooser entry point.
        if (configItem != null
                && configItem.getData() != null
                && configItem.getData().getTobc() != null
                && !configItem.getData().getTobc().isEmpty()
                && configItem.getData().getTobc().equals("1")){
            chooseText.setVisibility(View.GONE);
        }
        if (configItem != null && configItem.getData() != null && configItem.getData().getChannelName() != null && !configItem.getData().getChannelName().isEmpty()) {
            channelText.setText("渠道信息：" + configItem.getData().getChannelName());
        }
        // The sn, dongle and rc values are refreshed from their cache files, so values written by
        // saveLast show even when the fields were reset.
        if (loadLast(1) != null && !loadLast(1).isEmpty()) {
            sn = loadLast(1);
            snText.setText("SN信息：" + sn);
        } else {
            snText.setText("SN信息：未知");
        }
        if (loadLast(4) != null && !loadLast(4).isEmpty()) {
            dongleVersion = loadLast(4);
        }
        if (loadLast(5) != null && !loadLast(5).isEmpty()) {
            rcVersion = loadLast(5);
        }
        // Each line shows "0" as unknown, e.g. dongleVersion "0" and latest "271" reads as current
        // unknown, latest 271.
        dongleVersionText.setText("当前USB电视棒固件版本为" + ("0".equals(dongleVersion) ? "未知" : dongleVersion) + "，最新版本为" + ("0".equals(dongleLatestVersion) ? "未知" : dongleLatestVersion) + "。");
        rcVersionText.setText("当前遥控器固件版本为" + ("0".equals(rcVersion) ? "未知" : rcVersion) + "，最新版本为" + ("0".equals(rcLatestVersion) ? "未知" : rcLatestVersion) + "。");
        launcherVersionText.setText("当前助手apk版本为" + AppInfoUtils.getVersionName(this) + "，最新版本为" + ("0".equals(apkLatestVersionName) ? "未知" : apkLatestVersionName) + "。");

        // When refresh holds focus, only the update button's visibility changes and focus is left
        // alone.
        if (!refreshText.hasFocus()) {
            Log.i(TAG, "updateUI apk: " + Integer.parseInt(apkLatestVersion) + "," + AppInfoUtils.getVersionCode(this) + "," + (Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(this)));
            Log.i(TAG, "updateUI dongle: " + Integer.parseInt(dongleLatestVersion) + "," + Integer.parseInt(dongleVersion) + "," + (!dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion)));
            Log.i(TAG, "updateUI rc: " + Integer.parseInt(rcLatestVersion) + "," + Integer.parseInt(rcVersion) + "," + (!rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion)));
            Log.i(TAG, "updateUI: progressBar.getVisibility()=" + (Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(this)
                    || (!dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion))
                    || (!rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion))) + "," + (!progressVisible));
            // An update is needed when apkLatestVersion is above the installed version code, or a
            // known dongle or rc version is below its latest. Example: dongle "118" with latest
            // "120" shows the button unless progressVisible is true.
            if ((Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(this)
                    || (!dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion))
                    || (!rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion))) && (!progressVisible)) {
                updateText.setVisibility(View.VISIBLE);
                // Focus is moved only when the tips panel is not covering the screen: to
                // chooseText if visible, otherwise to update or upload-log.
                if (needTipsLayout.getVisibility() != View.VISIBLE) {
                    if (chooseText.getVisibility() == View.VISIBLE) {
                        chooseText.requestFocus();
                    } else {
                        uploadLogText.clearFocus();
                        updateText.requestFocus();
                    }
                }
            } else {
                updateText.setVisibility(View.GONE);
                if (needTipsLayout.getVisibility() != View.VISIBLE) {
                    if (chooseText.getVisibility() == View.VISIBLE) {
                        chooseText.requestFocus();
                    } else {
                        uploadLogText.requestFocus();
                    }
                }
            }
        } else {
            Log.i(TAG, "updateUI1 apk: " + Integer.parseInt(apkLatestVersion) + "," + AppInfoUtils.getVersionCode(this) + "," + (Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(this)));
            Log.i(TAG, "updateUI1 dongle: " + Integer.parseInt(dongleLatestVersion) + "," + Integer.parseInt(dongleVersion) + "," + (!dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion)));
            Log.i(TAG, "updateUI1 rc: " + Integer.parseInt(rcLatestVersion) + "," + Integer.parseInt(rcVersion) + "," + (!rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion)));
            Log.i(TAG, "updateUI1: progressBar.getVisibility()=" + (Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(this)
                    || (!dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion))
                    || (!rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion))) + "," + (!progressVisible));
            if ((Integer.parseInt(apkLatestVersion) > AppInfoUtils.getVersionCode(this)
                    || (!dongleVersion.equals("0") && Integer.parseInt(dongleLatestVersion) > Integer.parseInt(dongleVersion))
                    || (!rcVersion.equals("0") && Integer.parseInt(rcLatestVersion) > Integer.parseInt(rcVersion))) && (!progressVisible)) {
                updateText.setVisibility(View.VISIBLE);
            } else {
                updateText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests the "config_page_image" key for this sn; the reply is parsed and message 1004 shows
     * its image.
     */
    private void fetchKeyValue() {
        Log.i(TAG, "start to get keyValue" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("keyName", "config_page_image");
        params.put("SnNumber", sn);
        // The reply updates keyValueBean and then only posts a message; the image is loaded in the
        // handler.
        HttpManager.getInstance().get(App.kGetKeyValue, params, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) throws IOException {
                final String s = response.body().string();
                Log.i(TAG, "received keyValue string=" + s + System.currentTimeMillis());
                keyValueBean = gson.fromJson(s, KeyValueBean.class);
                handler.removeMessages(1004);
                handler.sendEmptyMessage(1004);
            }

            @Override
            public void onError(IOException e) {
                Log.i(TAG, "get keyValue onFailure: " + e.getMessage());
            }
        });
    }

    /**
     * Fetches config for the current sn, caches the raw reply under flag 0 and takes the latest
     * dongle and rc versions and URLs from it. On network error it falls back to the cached
     * config; with none cached, the activity closes after 3 seconds.
     */
    private void fetchConfig() {
        Log.i(TAG, "start to get config " + System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        HttpManager.getInstance().get(App.kGetConfig, params, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) throws IOException {
                configJson = response.body().string();
                // The raw reply is cached before parsing, so a later error path can use it.
                saveLast(configJson, 0);
                Log.i(TAG, "received config string=" + configJson + System.currentTimeMillis());
                configItem = gson.fromJson(configJson, ConfigItem.class);

                // The 1006 toast fires when data is missing or when every one of dongler,
                // remoteControl, channelName, tobc, apkUpdate and ad is absent or empty.
                if ((configItem != null && configItem.getData() == null) || (configItem != null && configItem.getData() != null && configItem.getData().getDongler() == null && configItem.getData().getRemoteControl() == null && (configItem.getData().getChannelName() == null || configItem.getData().getChannelName().isEmpty()) && (configItem.getData().getTobc() == null || configItem.getData().getTobc().isEmpty()) && (configItem.getData().getApkUpdate() == null || configItem.getData().getApkUpdate().isEmpty()) && (configItem.getData().getAd() == null || configItem.getData().getAd().isEmpty()))) {
                    handler.removeMessages(1006);
                    handler.sendEmptyMessageDelayed(1006,100);
                }

                // A latest version is taken only when both its download URL and version code are
                // non-empty; otherwise the earlier values, "0" and "", remain.
                if (configItem != null && configItem.getData() != null && configItem.getData().getDongler() != null && configItem.getData().getDongler().getDownloadUrl() != null && !configItem.getData().getDongler().getDownloadUrl().isEmpty() && configItem.getData().getDongler().getVersionCode() != null && !configItem.getData().getDongler().getVersionCode().isEmpty()) {
                    dongleLatestVersion = configItem.getData().getDongler().getVersionCode();
                    dongleUrl = configItem.getData().getDongler().getDownloadUrl();
                }
                if (configItem != null && configItem.getData() != null && configItem.getData().getRemoteControl() != null && configItem.getData().getRemoteControl().getDownloadUrl() != null && !configItem.getData().getRemoteControl().getDownloadUrl().isEmpty() && configItem.getData().getRemoteControl().getVersionCode() != null && !configItem.getData().getRemoteControl().getVersionCode().isEmpty()) {
                    rcLatestVersion = configItem.getData().getRemoteControl().getVersionCode();
                    rcUrl = configItem.getData().getRemoteControl().getDownloadUrl();
                }
                // Refreshes even when the version fields didn't change, since configItem drives
                // the target, tobc and channel texts.
                handler.removeMessages(1001);
                handler.sendEmptyMessageDelayed(1001, 100);
            }

            @Override
            public void onError(IOException e) {
                Log.i(TAG, "get config onFailure: " + e.getMessage());
                // Sets the static lastConfigItem from the cache file, which may also hold a value
                // from an earlier instance.
                loadLastConfig();
                if (lastConfigItem != null) {
                    configItem = lastConfigItem;
                    if (configItem != null && configItem.getData() != null && configItem.getData().getDongler() != null && configItem.getData().getDongler().getDownloadUrl() != null && !configItem.getData().getDongler().getDownloadUrl().isEmpty() && configItem.getData().getDongler().getVersionCode() != null && !configItem.getData().getDongler().getVersionCode().isEmpty()) {
                        dongleLatestVersion = configItem.getData().getDongler().getVersionCode();
                        dongleUrl = configItem.getData().getDongler().getDownloadUrl();
                    }
                    if (configItem != null && configItem.getData() != null && configItem.getData().getRemoteControl() != null && configItem.getData().getRemoteControl().getDownloadUrl() != null && !configItem.getData().getRemoteControl().getDownloadUrl().isEmpty() && configItem.getData().getRemoteControl().getVersionCode() != null && !configItem.getData().getRemoteControl().getVersionCode().isEmpty()) {
                        rcLatestVersion = configItem.getData().getRemoteControl().getVersionCode();
                        rcUrl = configItem.getData().getRemoteControl().getDownloadUrl();
                    }
                    handler.removeMessages(1001);
                    handler.sendEmptyMessageDelayed(1001, 100);
                } else {
                    Log.i(TAG, "config failed,last config failed, nothing to do");
                    FileUtils.appendLine(logPath,"config failed,last config failed, nothing to do");
                    // With neither a fresh nor a cached config, the screen has nothing to show, so
                    // it closes after a 3-second delay on the main thread.
                    Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            GuideActivity.this.finish();
                        }
                    });

                }
            }
        });
        Log.i(TAG, "sendGet: " + snCached);
    }

    /**
     * Fetches app update info for the sn. The endpoint depends on whether getForegroundPackage
     * equals one package name. apkLatestVersion, its name and the URL are set only when both the
     * version code and apkUrl are non-empty.
     */
    private void fetchUpdate() {
        Log.i(TAG, "start to get update" + System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        HttpManager.getInstance().get("com.coocaa.data.channel".equals(getForegroundPackage()) ? App.kGetCWUpdate : App.kGetUpdate, params, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) throws IOException {
                String updateJson = response.body().string();
                Log.d(TAG, "received get update string= " + updateJson + "currentVersion=" + AppInfoUtils.getVersionCode(GuideActivity.this));
                updateBean = new Gson().fromJson(updateJson, CheckUpdateBean.class);
                if (updateBean.getData() != null && updateBean.getData().getVersionCode() != null && !updateBean.getData().getVersionCode().isEmpty()) {
                    if (updateBean.getData().apkUrl != null && !updateBean.getData().apkUrl.isEmpty()) {
                        apkLatestVersion = updateBean.getData().getVersionCode();
                        apkLatestVersionName = updateBean.getData().getVersionNumber();
                        apkUrl = updateBean.getData().apkUrl;
                        handler.removeMessages(1001);
                        handler.sendEmptyMessageDelayed(1001, 100);
                    }
                }
            }

            @Override
            public void onError(IOException e) {
                Log.i(TAG, "get update onFailure: " + e.getMessage());
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (chooseLayout.getVisibility() == View.VISIBLE) {
                    chooseLayout.setVisibility(View.GONE);
                    chooseText.setFocusable(true);
                    updateText.setFocusable(true);
                    uploadLogText.setFocusable(true);
                    refreshText.setFocusable(true);
                    chooseText.requestFocus();
                } else {
                    Log.i(TAG, "dispatchKeyEvent:KEYCODE_BACK ");
                    GuideActivity.this.finish();

                }
                // Returning true marks back as handled, so the default back behaviour doesn't also
                // run.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * After the manual sn screen (request 2001), reads the sn back from its cache file; the result
     * code is not checked, only whether the file now holds a value. It then runs the same fetches
     * and first missing version query as initSn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001 && loadLast(1) != null && !loadLast(1).isEmpty()) {
            sn = loadLast(1);
            Log.e(TAG, "onActivityResult: sn = " + sn);
            fetchConfig();
            fetchKeyValue();
            fetchUpdate();
            // Only one query starts here, dongle first. An rc query after a dongle reply comes
            // from the event listener's timer, because the rc version is not cached.
            if (voiceService != null && (loadLast(4) == null || loadLast(4).isEmpty())) {
                Log.i(TAG, "onUsbSnCode:hasSn = false start to get dongle version ");
                voiceService.requestVersion(eventListener, 2);

            } else if (voiceService != null && (loadLast(5) == null || loadLast(5).isEmpty())) {
                Log.i(TAG, "onUsbSnCode:hasSn = false start to get rc version ");

                voiceService.requestVersion(eventListener, 1);
            }
        }
    }

    /**
     * Loads the URL into the view with Glide, caching both source and transformed images on disk.
     * A null context loads nothing.
     */
    public static void loadImage(String url, Context context, ImageView imageView) {
        if (context != null) {
            Glide.with(context).load(url).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
        }
    }

    /**
     * Treats null, finishing or destroyed as dead. The isDestroyed check is guarded by API 17
     * (JELLY_BEAN_MR1), where that method first exists.
     */
    public static boolean isActivityDead(Activity activity) {
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Reads the hidden processState field by reflection and returns the first listed package of
     * the first foreground-importance process whose state is 2, or null if none matches. Any
     * exception switches to the catch branch's answer.
     */
    private String getForegroundPackage() {
        try {
            Field field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // getInt reads the field value from each process record; the same Field object
                    // is reused for every process.
                    int state = field.getInt(process);    // 获取属性值
                    if (state == 2) {    // 前台应用
                        String pkgname = process.pkgList[0];
                        Log.e("bbb", "pkgname=" + pkgname);
                        return pkgname;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // In the catch branch, API 29 (Q) and up use the top running task's package, and older
            // versions return this app's own package name.
            String pkg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? am.getRunningTasks(1).get(0).topActivity.getPackageName() : "assistant.otvcloud.com.virtuallauncher";
            Log.e("aaaa", "onCreate: " + pkg);
            return pkg;
        }

    }




}
