/*
 * Runs one download per screen. The URL, folder and package name come from the intent, and
 * HttpManager streams the reply while a progress callback reports the bytes read. The body is
 * written to the package name plus ".apk". OkHttp calls back on its own threads, so the progress
 * updates and the final step are both posted with runOnUiThread. The final step opens the
 * installer or shows a toast, then sets the result and closes.
 */
package assistant.otvcloud.com.virtuallauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import assistant.otvcloud.com.virtuallauncher.util.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Downloads the target app from extra "targetUrl" into extra "basePath" with a progress bar,
 * then opens the installer. Returns int extra "result": 1 when the installer was opened, 2 when
 * the download failed.
 */
public class DownloadActivity extends AppCompatActivity {
    private static String TAG = "DownloadActivity";
    private ProgressBar progressBar;
    private TextView percentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        progressBar = findViewById(R.id.pbDownload);
        percentText = findViewById(R.id.tvDownloadPercent);
        ((TextView) findViewById(R.id.tvDownloadName)).setText("正在下载" + getIntent().getStringExtra("targetName"));

        // A missing package name extra gives the file name "null.apk" through string
        // concatenation.
        final File apk = new File(getIntent().getStringExtra("basePath"),
                getIntent().getStringExtra("targetPackageName") + ".apk");
        HttpManager.getInstance().download(getIntent().getStringExtra("targetUrl"), new ProgressCallback() {
            @Override
            public void onProgress(long now, long max, final boolean done) {
                // max is the body's contentLength, which is -1 when the server sends no length, so
                // the bar then stays at 0. For example, 5,242,880 of 10,485,760 bytes gives 50.
                // The product now * 100 is a long, so large files do not overflow before the
                // division.
                final int percent = max > 0 ? (int) (now * 100 / max) : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(percent);
                        percentText.setText(percent + "%");
                    }
                });
            }
        }, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "download onFailure: " + e);
                finishWith(2);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx reply becomes an IOException, so it takes the same path as a
                    // broken stream: the partial file is deleted and result 2 is returned.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    InputStream is = response.body().byteStream();
                    FileOutputStream fos = new FileOutputStream(apk);
                    byte[] buffer = new byte[8192];
                    int len;
                    // Each read pulls through the progress-counting body, so this loop is what
                    // drives onProgress.
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    finishWith(1);
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + e);
                    apk.delete();
                    finishWith(2);
                } finally {
                    // Runs on success and failure alike, so the response is closed whatever
                    // happened.
                    response.close();
                }
            }

            // Runs on an OkHttp thread, and starting the installer, showing the toast and
            // finishing all go through the UI thread.
            private void finishWith(final int result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 1) {
                            install(apk);
                        } else {
                            Toast.makeText(DownloadActivity.this, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        // RESULT_OK is set for both outcomes; the caller tells them apart by the
                        // int extra.
                        setResult(RESULT_OK, new Intent().putExtra("result", result));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * From Android 7.0 the installer reads the file through the FileProvider.
     */
    private void install(File apk) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start in its own task, and the read grant lets it open a
        // content URI.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Below Android 7.0 a file URI is passed directly. From 7.0 on, FileProvider needs a
        // provider declared for the package name plus ".fileprovider", or getUriForFile throws.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk) : Uri.fromFile(apk);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(install);
    }
}
