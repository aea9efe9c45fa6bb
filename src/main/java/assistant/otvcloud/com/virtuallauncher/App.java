package assistant.otvcloud.com.virtuallauncher;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import assistant.otvcloud.com.virtuallauncher.util.HttpManager;

import com.android.NanoAppSet.Service.NanoVoiceService;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Response;

/**
 * Holds what the screens share: the storage base path, the backend's URLs and the one
 * NanoVoiceService that talks to the dongle.
 */
public class App extends Application {
    private static String TAG = "App";
    public static App INSTANCE;
    public static String basePath = "";

    public static String getEwm;
    public static String getEwmResult;
    public static String kGetConfig;
    public static String kGetKeyValue;
    public static String kGetUpdate;
    public static String kGetCWUpdate;
    public static String kUpdateData;
    public static String kDataCollect;
    public static String kUseData;
    public static String kOperationConfig;
    private static String kUploadLog;

    public NanoVoiceService nanoVoiceService;
    private HttpManager logClient;

    public static App getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        basePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        String server = getString(R.string.server_url);
        getEwm = server + "/ewm/get";
        getEwmResult = server + "/ewm/result";
        kGetConfig = server + "/config";
        kGetKeyValue = server + "/keyvalue";
        kGetUpdate = server + "/update";
        kGetCWUpdate = server + "/cwupdate";
        kUpdateData = server + "/report/update";
        kDataCollect = server + "/report/collect";
        kUseData = server + "/report/use";
        kOperationConfig = server + "/operation";
        kUploadLog = server + "/log";

        nanoVoiceService = new NanoVoiceService();
        nanoVoiceService.initialize(this);
    }

    /**
     * The hosted log service is not available here, so the log goes to the backend's log
     * endpoint, through the app's one HTTP client. This sets up that client once.
     */
    public void setupSLSClient() {
        if (logClient == null) {
            logClient = HttpManager.getInstance();
        }
    }

    /**
     * Sends the text under the topic on OkHttp's thread; a failure is only logged.
     */
    public void asyncUploadLog(String topic, String content) {
        logClient.post(kUploadLog, Collections.singletonMap("topic", topic), content, new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(Response response) {
                Log.i(TAG, "upload log result: " + response.code());
            }

            @Override
            public void onError(IOException e) {
                Log.e(TAG, "upload log onFailure: " + e);
            }
        });
    }
}
