/*
 * Runs a forced upgrade of up to three parts in a fixed order: remote-control firmware, then
 * dongle firmware, then the app, each given by a URL in the launching Intent's extras. onCreate
 * registers an OTA listener on the shared service, counts the non-empty URLs and downloads the
 * first part that is present. Each finished firmware download starts its OTA upgrade, and the
 * listener's success or error callback downloads the next present part, so a failed part does not
 * stop the chain. The app part ends by launching the package installer. One progress bar is
 * shared: each part owns 100 / downloadCount percent, which firmware splits into a download half
 * and an upgrade half. Each outcome is reported over HTTP when a serial number is supplied.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import assistant.otvcloud.com.virtuallauncher.util.HttpManager;

import com.android.NanoAppSet.Service.NanoVoiceService;
import com.android.NanoAppSet.ValueListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ForceUpdateActivity extends AppCompatActivity {
    private NanoVoiceService nanoVoiceService;

    private String appUrl = "";
    private String dongleUrl = "";
    private String rcUrl = "";
    private String appVersion = "";
    private String dongleVersion = "";
    private String rcVersion = "";
    private String sn = "";
    private String tag = "ForceUpdateActivity";
    /**
     * Guards set once a step has started, so repeated callbacks, or a success and an error for the
     * same part, cannot start the same download or upgrade twice.
     */
    private boolean dongleUpgradeStarted = false;
    private boolean remoteControlUpgradeStarted = false;
    private boolean dongleDownloadStarted = false;
    private boolean appDownloadStarted = false;
    /**
     * Local paths of the downloaded files. onResponse fills them in, and the done branch of the
     * progress callback reads them.
     */
    private String appPath = "";
    private String donglePath = "";
    private String remoteControlPath = "";
    private String basePath = "";
    /**
     * Number of non-empty URLs, from 0 to 3, and every progress formula divides 100 by it. With
     * all three parts present, each part owns 100 / 3 = 33 percent.
     */
    private int downloadCount = 0;
    private SeekBar progressBar;
    private TextView percentView;
    /**
     * Last overall percent, written by the download and OTA callbacks and read by updateHandler
     * when it refreshes the text.
     */
    private int progressPercent = 0;
    /**
     * Files under basePath that receive the dongle and remote-control version strings after a
     * successful upgrade.
     */
    public String dongleVersionFile = "";
    public String rcVersionFile = "";
    /**
     * Kept in a field so that a failed firmware download can reuse the OTA error path.
     */
    private ValueListener upgradeListener;
    /**
     * The handler is created with the activity, on its thread. Callbacks running on other threads
     * send message 1000 here, so that setText on percentView runs only on the thread that owns the
     * view.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1000: // 刷新百分比显示
                    percentView.setText(progressPercent+"%");
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        Log.e(tag, "onCreate: ");
        // The service comes from App.INSTANCE. The upgrade callback has to be set before any
        // download can finish and call startUpgrade.
        this.nanoVoiceService = App.INSTANCE.nanoVoiceService;

        this.nanoVoiceService.setUpgradeCallback(upgradeListener = new ValueListener() {
            @Override
            public void onUsbOtaStateChange(int deviceType, int state) {
                Log.i(tag, "onUsbOtaStateChange: deviceType = " + deviceType + ",state = " + state);
                // Remote-control upgrade (deviceType 1) reached state 10: record the version, move
                // the bar to the end of its share, then start the dongle download, else the app
                // download, else finish.
                if (deviceType == 1 && state == 10) {
                    reportUpdateStatus("3", rcVersion, "0");
                    Log.i(tag, "onUsbOtaStateChange: remoteControl升级成功");
                    saveVersionFile(rcVersion, 5);
                    // Example with three parts: 100 / 3 = 33, the end of the remote-control share.
                    progressPercent = 100 / downloadCount;
                    progressBar.setProgress(progressPercent);
                    // Removing any pending refresh before sending keeps at most one refresh
                    // queued. handleMessage reads progressPercent when it runs, so it shows the
                    // latest value.
                    updateHandler.removeMessages(1000);
                    updateHandler.sendEmptyMessage(1000);
                    if (dongleUrl != null && !dongleUrl.isEmpty()) {
                        // This flag stops a second callback from downloading the dongle firmware
                        // again.
                        if (!dongleDownloadStarted) {
                            Log.i(tag, "onUsbOtaStateChange: downloadUrl(dongleUrl, 1)" + "0");
                            downloadFile(dongleUrl, 1);

                            dongleDownloadStarted = true;
                        }
                    } else if (appUrl != null && !appUrl.isEmpty()) {
                        if (!appDownloadStarted) {
                            Log.i(tag, "onUsbOtaStateChange: downloadUrl(appUrl, 2)" + "1");
                            downloadFile(appUrl, 2);

                            appDownloadStarted = true;
                        }
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                } else if (deviceType == 2 && state == 10) {
                    reportUpdateStatus("2", dongleVersion, "0");
                    Log.i(tag, "onUsbOtaStateChange: dongle升级成功");
                    saveVersionFile(dongleVersion, 4);
                    if (rcUrl != null && !rcUrl.isEmpty()) {
                        // When a remote-control part came first, the dongle share ends at 100 /
                        // downloadCount * 2, e.g. 33 * 2 = 66 with three parts. Without it, the
                        // dongle share is the first one.
                        progressPercent = 100 / downloadCount * 2;
                    } else {
                        progressPercent = 100 / downloadCount;
                    }
                    progressBar.setProgress(progressPercent);
                    updateHandler.removeMessages(1000);
                    updateHandler.sendEmptyMessage(1000);
                    if (appUrl != null && !appUrl.isEmpty()) {
                        if (!appDownloadStarted) {
                            Log.i(tag, "onUsbOtaStateChange: downloadUrl(appUrl, 2)" + "2");
                            downloadFile(appUrl, 2);
                            appDownloadStarted = true;
                        }

                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
            }

            // The service calls this when an OTA upgrade fails, and downloadFile's onFailure calls
            // it for a failed firmware download. It mirrors onUsbOtaStateChange but reports status
            // 1 and writes no version file, and it checks only deviceType, so the next part still
            // runs.
            @Override
            public void onUsbOtaErrorInfo(int deviceType, int state, int errorCode, String message) {
                Log.i(tag, "onUsbOtaErrorInfo: " + " deviceType = " + deviceType + ",state = " + state + ",errorCode = " + errorCode + ",message = " + message);
                if (deviceType == 1) {
                    reportUpdateStatus("3", rcVersion, "1");
                    Log.i(tag, "onUsbOtaStateChange: remoteControl升级失败");
                    progressPercent = 100 / downloadCount;
                    progressBar.setProgress(progressPercent);
                    updateHandler.removeMessages(1000);
                    updateHandler.sendEmptyMessage(1000);
                    if (dongleUrl != null && !dongleUrl.isEmpty()) {
                        if (!dongleDownloadStarted) {
                            Log.i(tag, "onUsbOtaErrorInfo: downloadUrl(dongleUrl, 1)" + "3");
                            downloadFile(dongleUrl, 1);
                            dongleDownloadStarted = true;
                        }
                    } else if (appUrl != null && !appUrl.isEmpty()) {
                        if (!appDownloadStarted) {
                            Log.i(tag, "onUsbOtaErrorInfo: downloadUrl(appUrl, 2)" + "4");
                            downloadFile(appUrl, 2);
                            appDownloadStarted = true;
                        }

                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                } else if (deviceType == 2) {
                    reportUpdateStatus("2", dongleVersion, "1");
                    Log.i(tag, "onUsbOtaStateChange: dongle升级失败");
                    if (rcUrl != null && !rcUrl.isEmpty()) {
                        progressPercent = 100 / downloadCount * 2;
                    } else {
                        progressPercent = 100 / downloadCount;
                    }
                    progressBar.setProgress(progressPercent);
                    updateHandler.removeMessages(1000);
                    updateHandler.sendEmptyMessage(1000);
                    if (appUrl != null && !appUrl.isEmpty()) {
                        if (!appDownloadStarted) {
                            Log.i(tag, "onUsbOtaErrorInfo: downloadUrl(appUrl, 2)" + "5");
                            downloadFile(appUrl, 2);
                            appDownloadStarted = true;
                        }
                    } else {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
            }

            // Maps an OTA percent onto the second half of the device's share.
            @Override
            public void onUsbOtaProgress(int deviceType, float percent) {
                Log.i(tag, "onUsbOtaProgress: " + "deviceType = " + deviceType + ",percent = " + percent);
                if (deviceType == 1) {
                    // The upgrade half follows the download half. With three parts, 100 / 6 = 16,
                    // so an OTA percent of 50 gives 16 + 16 * 0.5 = 24.
                    progressPercent = (int) (100 / (downloadCount * 2) + 100 / (downloadCount * 2) * (percent / 100));
                    progressBar.setProgress(progressPercent);//升级进度显示在界面上
                    Log.e(tag, "onUsbOtaProgress: " + progressPercent);
                    updateHandler.removeMessages(1000);
                    updateHandler.sendEmptyMessage(1000);
                } else if (deviceType == 2) {
                    if (rcUrl != null && !rcUrl.isEmpty()) {
                        // A dongle upgrade after a remote-control part covers 33 + 16 + 16 * p /
                        // 100, i.e. 49 to 65 with three parts.
                        progressPercent = (int) (100 / downloadCount + 100 / (downloadCount * 2) + 100 / (downloadCount * 2) * (percent / 100));
                    } else {
                        progressPercent = (int) (100 / (downloadCount * 2) + 100 / (downloadCount * 2) * (percent / 100));
                    }
                    Log.e(tag, "onUsbOtaProgress: " + progressPercent);
                    progressBar.setProgress(progressPercent);//升级进度显示在界面上
                    updateHandler.removeMessages(1000);
                    updateHandler.sendEmptyMessage(1000);
                }
            }
        });
        // Every value comes from the Intent's extras, so the Intent must carry a Bundle. A missing
        // key yields null, which the URL checks below treat like an empty string.
        appUrl = getIntent().getExtras().getString("appUrl");
        dongleUrl = getIntent().getExtras().getString("dongleUrl");
        rcUrl = getIntent().getExtras().getString("rcUrl");
        appVersion = getIntent().getExtras().getString("appVersion");
        dongleVersion = getIntent().getExtras().getString("dongleVersion");
        rcVersion = getIntent().getExtras().getString("rcVersion");
        sn = getIntent().getExtras().getString("sn");
        basePath = getIntent().getExtras().getString("basePath");
        // The count has to be complete before any download starts, because all the progress
        // formulas divide by it.
        if (appUrl != null && !appUrl.isEmpty()) {
            downloadCount++;
        }
        if (dongleUrl != null && !dongleUrl.isEmpty()) {
            downloadCount++;
        }
        if (rcUrl != null && !rcUrl.isEmpty()) {
            downloadCount++;
        }
        Log.i(tag, "onCreate: downloadNum = " + downloadCount);
        progressBar = findViewById(R.id.dlProgressBar);//找到界面progressBar控制
        percentView = findViewById(R.id.dlPercent);
        // basePath must be set, because the version files, the download directory and every
        // downloaded file sit under it.
        dongleVersionFile = basePath + "/dongleversion.json";
        rcVersionFile = basePath + "/rcversion.json";
        File updateBaseDir = new File(basePath);
        if (!updateBaseDir.exists()) {
            updateBaseDir.mkdirs();
        }
        Toast.makeText(ForceUpdateActivity.this, "系统升级中，请勿离开此页面。", Toast.LENGTH_LONG).show();
        Log.i(tag, "onClick: ");
        // Start the chain at the first present part; the OTA callbacks start the later parts. With
        // no URL at all, nothing is downloaded.
        if (rcUrl != null && !rcUrl.isEmpty()) {
            Log.i(tag, "onCreate: downloadUrl(rcUrl,0)" + "6");
            downloadFile(rcUrl, 0);
        } else if (dongleUrl != null && !dongleUrl.isEmpty()) {
            Log.i(tag, "onCreate: downloadUrl(dongleUrl,1)" + "7");
            downloadFile(dongleUrl, 1);
        } else if (appUrl != null && !appUrl.isEmpty()) {
            Log.i(tag, "onCreate: downloadUrl(appUrl,2)" + "8");
            downloadFile(appUrl, 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(tag, "onPause: ");
        // Any pause finishes the activity, which is why the toast asks the user not to leave the
        // page.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(tag, "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(tag, "onDestroy: ");
        // Passing null clears every pending message and callback, so no refresh reaches the views
        // after destruction.
        if (updateHandler != null) {
            updateHandler.removeMessages(1000);
            updateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Downloads url on a new thread into basePath. type selects the part (0 remote control, 1
     * dongle, 2 app), which decides the progress formula, the path field that is filled in, and
     * the step taken once the download is done.
     */
    public void downloadFile(final String url, final int type) {
        Log.i(tag, "downloadUrl: url=" + url + ",type = " + type);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] urlParts = url.split("/");
                // The last path segment becomes the file name, so a URL ending in /fw/rc.bin is
                // saved as rc.bin.
                final String fileName = urlParts[urlParts.length - 1]; // 获取文件名字
                Log.i(tag, "fileName==" + fileName);
                HttpManager.getInstance().download(url, new ProgressCallback() {
                    @Override
                    public void onProgress(long currentBytes, long contentLength, boolean done) {
                        Log.i(tag, "type ==" + type + "currentBytes==" + currentBytes + "==contentLength==" + contentLength + "==done==" + done);
                        if (type == 0) {
                            // The remote-control download fills the first half of its share. With
                            // three parts, 50 percent downloaded gives 50 / 6 = 8, and done pins
                            // the value at 16.
                            progressPercent = (int) (currentBytes * 100 / contentLength) / (downloadCount * 2);
                            if (done) {
                                progressPercent = 100 / (downloadCount * 2);
                            }
                        } else if (type == 1) {
                            if (rcUrl != null && !rcUrl.isEmpty()) {
                                // After a remote-control share, the dongle download starts at 100
                                // / downloadCount. With three parts, done gives 16 + 33 = 49.
                                progressPercent = (int) (currentBytes * 100 / contentLength) / (downloadCount * 2) + 100 / downloadCount;
                                if (done) {
                                    progressPercent = 100 / (downloadCount * 2) + 100 / downloadCount;
                                }
                            } else {
                                progressPercent = (int) (currentBytes * 100 / contentLength) / (downloadCount * 2);
                                if (done) {
                                    progressPercent = 100 / (downloadCount * 2);
                                }
                            }
                        } else if (type == 2) {
                            if (rcUrl != null && !rcUrl.isEmpty()) {
                                if (dongleUrl != null && !dongleUrl.isEmpty()) {
                                    // The app download spans a whole share with no upgrade half
                                    // and starts after both firmware shares. With three parts, 50
                                    // percent gives 50 / 3 + 66 = 82, and done sets exactly 100.
                                    progressPercent = (int) (currentBytes * 100 / contentLength) / downloadCount + 100 / downloadCount * 2;
                                    if (done) {
                                        progressPercent = 100;
                                    }

                                } else {
                                    progressPercent = (int) (currentBytes * 100 / contentLength) / downloadCount + 100 / downloadCount;
                                    if (done) {
                                        progressPercent = 100;
                                    }
                                }
                            } else {
                                if (dongleUrl != null && !dongleUrl.isEmpty()) {
                                    progressPercent = (int) (currentBytes * 100 / contentLength) / downloadCount + 100 / downloadCount;
                                    if (done) {
                                        progressPercent = 100;
                                    }
                                } else {
                                    progressPercent = (int) (currentBytes * 100 / contentLength) / downloadCount;
                                    if (done) {
                                        progressPercent = 100;

                                    }
                                }
                            }
                        }
                        // The bar is set directly from this callback, while the text change goes
                        // through updateHandler.
                        progressBar.setProgress(progressPercent);
                        updateHandler.removeMessages(1000);
                        updateHandler.sendEmptyMessage(1000);
                        // On completion each part moves to its next step: firmware starts its OTA
                        // upgrade once, guarded by the started flags, and the app is installed.
                        if (done) {
                            if (type == 0) {
                                if (!remoteControlUpgradeStarted) {
                                    remoteControlUpgradeStarted = true;
                                    if (nanoVoiceService != null) {
                                        File file = new File(
                                                remoteControlPath);
                                        try {
                                            // Sets the directory to mode 755 and the file to mode
                                            // 644, so that processes other than this app can read
                                            // the file. If exec throws, the error is only logged
                                            // and the upgrade is started anyway.
                                            String command = "chmod 755 " + file.getParent();
                                            Runtime runtime = Runtime.getRuntime();
                                            runtime.exec(command);
                                            command = "chmod 644 " + file.getAbsolutePath();
                                            runtime = Runtime.getRuntime();
                                            runtime.exec(command);
                                        } catch (IOException e) {
                                            Log.e(tag, "cannot modify file mode for " + remoteControlPath);
                                        }
                                        Log.i(tag, "onProgress: nanoVoiceService.startUpgrade(1, remoteControlPath)");
                                        // The outcome of startUpgrade arrives later through
                                        // upgradeListener, which then starts the next part.
                                        nanoVoiceService.startUpgrade(1, remoteControlPath); // 启动 遥控 更新
                                        Log.e(tag, "onProgress2: " + remoteControlPath);
                                    }
                                }
                            } else if (type == 1) {
                                if (!dongleUpgradeStarted) {
                                    dongleUpgradeStarted = true;
                                    if (nanoVoiceService != null) {
                                        File file = new File(donglePath);
                                        try {
                                            String command = "chmod 755 " + file.getParent();
                                            Runtime runtime = Runtime.getRuntime();
                                            runtime.exec(command);
                                            command = "chmod 644 " + file.getAbsolutePath();
                                            runtime = Runtime.getRuntime();
                                            runtime.exec(command);
                                        } catch (IOException e) {
                                            Log.e(tag, "cannot modify file mode for " + donglePath);
                                        }
                                        Log.i(tag, "onProgress: nanoVoiceService.startUpgrade(2, donglePath)");
                                        nanoVoiceService.startUpgrade(2, donglePath); // 启动 dongle 更新
                                        Log.e(tag, "onProgress3: " + donglePath);
                                    }

                                }
                            } else if (type == 2) {
                                // The app has no OTA step; installApk launches the installer and
                                // finishes this activity.
                                installApk(appPath);
                            }
                        }
                    }
                }, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i(tag, "failed to download target package, e=" + e.toString());
                        e.printStackTrace();
                        // A firmware that cannot be downloaded fails like its upgrade, so the next
                        // part still follows; the app is reported failed.
                        if (type == 2) {
                            // A failed app download reports the app (type 1) with status 1 and
                            // closes the screen, since the app is the last part.
                            reportUpdateStatus("1", appVersion, "1");
                            if (!isFinishing()) {
                                finish();
                            }
                        } else {
                            // type + 1 turns the download type into the listener's deviceType (0
                            // becomes remote control 1, 1 becomes dongle 2). State 11 only shows
                            // up in that method's log line.
                            upgradeListener.onUsbOtaErrorInfo(type + 1, 11, 0, e.toString());
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An error reply is no firmware or app, so it fails like the network.
                        if (!response.isSuccessful()) {
                            // Closing the response releases its connection before the failure path
                            // runs.
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        if (response != null) {
                            int len = 0;
                            InputStream is = response.body().byteStream();
                            File outDir = new File(
                                    basePath);
                            if (!outDir.exists()) {
                                outDir.mkdirs();
                            }
                            File outFile = new File(
                                    basePath + "/" +
                                            fileName);
                            // Opening the stream truncates the file, so an existing file with the
                            // same name is overwritten.
                            FileOutputStream fos = new FileOutputStream(outFile);

                            // The done branch of the progress callback reads these fields to start
                            // the matching upgrade or install.
                            if (type == 0) {
                                remoteControlPath = basePath + File.separator + fileName;
                            } else if (type == 1) {
                                donglePath = basePath + File.separator + fileName;
                            } else if (type == 2) {
                                appPath = basePath + File.separator + fileName;
                            }
                            // Copies the body in 20 KB chunks until read returns -1 at the end of
                            // the stream.
                            final int bufferLength = 20 * 1024;
                            byte[] buf = new byte[bufferLength];
                            try {
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                fos.flush();
                            } catch (IOException e) {
                                // A download cut short leaves no partial file and fails like one
                                // that never started.
                                outFile.delete();
                                onFailure(call, e);
                            } finally {
                                // Both streams are closed whether the copy succeeds or fails.
                                fos.close();
                                is.close();
                            }
                        }

                    }
                });
            }
        }).start();


    }

    /**
     * 安装apk
     */
    public void installApk(String apkPath) {
        // The APK is made world-readable before the installer is launched, because the installer
        // runs outside this app and, below Android 7.0, opens the plain file URI.
        File file = new File(apkPath);
        Uri uri = Uri.fromFile(file);
        try {
            String command = "chmod 755 " + file.getParent();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
            command = "chmod 644 " + file.getAbsolutePath();
            runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            Log.e(tag, "cannot modify file mode for " + apkPath);
        }

        Intent install = new Intent(Intent.ACTION_VIEW);

        // 判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 7.0 及以上
            //先获取Uri对象
            Uri apkUri = FileProvider.getUriForFile(ForceUpdateActivity.this, getPackageName() + ".fileprovider", file);
            // From Android 7.0 a file URI in an Intent throws FileUriExposedException. The APK is
            // therefore shared as a content URI from a FileProvider whose authority is the package
            // name plus .fileprovider, and the installer gets a read grant.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //添加Uri和类型
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        // Once the installer is started, the guide screen and this screen are closed and the app
        // is reported with status 0. The report is sent without waiting for the install result.
        startActivity(install);//弹出安装UI的代码
        if (GuideActivity.instance != null) {
            GuideActivity.instance.finish();
        }
        reportUpdateStatus("1",appVersion,"0");
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Overwrites the version file for keyCode 4 (dongle) or 5 (remote control) with the version
     * string, encoded in the platform default charset. Any other keyCode leaves versionFile null,
     * and the resulting exception is caught and logged, just like a write error.
     */
    private void saveVersionFile(String fileContent, int keyCode) {
        try {
            Log.i(tag, "start to save last" + fileContent);
            File versionFile = null;
            if (keyCode == 4) {
                versionFile = new File(dongleVersionFile);
            } else if (keyCode == 5) {
                versionFile = new File(rcVersionFile);
            }
            FileOutputStream versionOutput = new FileOutputStream(versionFile);
            versionOutput.write(fileContent.getBytes());
            versionOutput.flush();
            versionOutput.close();
            Log.i(tag, "finished saving last");
        } catch (Exception e) {
            Log.e(tag, "error occurred in saving, e=" + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Sends a GET to App.kUpdateData with sn, part type, version and status. Nothing is sent when
     * sn is null or empty, and the reply is only logged, so reporting never alters the upgrade
     * chain.
     */
    private void reportUpdateStatus(String devicestype_no,String version_number,String status) {
        if (sn != null && !sn.isEmpty()) {
            Log.i(tag, "start to update data " + System.currentTimeMillis());
            Map<String, String> paramDataMap = new HashMap<String, String>();
            paramDataMap.put("sn", sn);
            //type:升级应用类型 1 应用 2 dongle 3 遥控器
            paramDataMap.put("type", devicestype_no);
            paramDataMap.put("version_number", version_number);
            //status:升级状态 0升级成功 1升级失败
            paramDataMap.put("status", status);
            HttpManager.getInstance().get(App.kUpdateData, paramDataMap, new HttpManager.HttpCallback() {
                @Override
                public void onSuccess(Response response) throws IOException {
                    String resultXml = response.body().string();

                    Log.e(tag, "received update data result=" + resultXml + System.currentTimeMillis());
                }

                @Override
                public void onError(IOException e) {
                    Log.e(tag, "update data onFailure: " + e.toString());
                    e.printStackTrace();
                }
            });
        }

    }
}
