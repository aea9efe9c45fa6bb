/*
 * Obtains a 12-digit serial number, either typed in or returned by the server after its QR code is
 * scanned, then saves it to lastsn.json and hands it back as the "result" extra with RESULT_OK.
 * onCreate makes a random uuid and calls fetchEwm, which gets a code URL for that uuid, draws it
 * with createQrBitmap and queues two handler messages: 1000 shows the bitmap and 1001 starts
 * fetchQueryResult. fetchQueryResult polls every 3000 ms. A 300-second countdown kept in
 * disposable ends the code: it stops polling and shows the expiry layout. A non-null disposable is
 * the shared sign that polling may go on. Center or Enter on the expired screen asks for a fresh
 * code.
 */
package assistant.otvcloud.com.virtuallauncher;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import assistant.otvcloud.com.virtuallauncher.bean.EwmBean;
import assistant.otvcloud.com.virtuallauncher.bean.EwmResultBean;
import assistant.otvcloud.com.virtuallauncher.util.HttpManager;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Response;

public class GetSnActivity extends AppCompatActivity {
    private static String TAG = "GetSnActivity";

    private ImageView qrImageView;
    private LinearLayout expireLayout;
    private EditText snInput;
    private Button confirmButton;

    private EwmBean ewmBean;
    private EwmResultBean ewmResultBean;

    private String uuid;
    private Bitmap qrBitmap;

    /**
     * Holds the expiry countdown. Every poll callback checks it for null before queuing the next
     * poll, and each path that ends the code (result found, expiry, destroy) disposes it and sets
     * it to null.
     */
    private CompositeDisposable disposable;

    /**
     * Both paths are filled in onCreate from App's basePath, and saveLastSn relies on them being
     * set first.
     */
    public String lastSnFilePath = "";
    public String cacheDir = "";

    public boolean active=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_sn);

        qrImageView = findViewById(R.id.ivCode);
        expireLayout = findViewById(R.id.llCodeExpire);
        snInput = findViewById(R.id.et_sn);
        confirmButton = findViewById(R.id.tv_sure);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (length, then pattern, then field rules), so the
                // substring and parseInt calls below only ever see 12-character strings that
                // matched the pattern.
                if (snInput.getText().toString().length() != 12) {
                    Toast.makeText(getApplicationContext(), "输入的SN号位数不正确，请确认后重新输入", Toast.LENGTH_SHORT).show();
                } else {
                    Pattern pattern = Pattern.compile("-?[0-9]+(\\\\.[0-9]+)?");
                    // The current time feeds the last field rule. The SN must start with 1, and
                    // digits 5–6 must be a month from 1 to 12. Digits 3–6, read as YYMM and
                    // prefixed with "20", must not exceed now's year*100 plus the 1-based month.
                    // Calendar.MONTH counts from 0, hence the +1, so December gives year*100+12.
                    Calendar now = Calendar.getInstance();
                    if (!pattern.matcher(snInput.getText().toString()).matches()) {
                        Toast.makeText(getApplicationContext(), "输入的SN号格式不正确，请确认后重新输入", Toast.LENGTH_SHORT).show();
                    } else if (!String.valueOf(snInput.getText().toString().charAt(0)).equals("1")
                            || Integer.parseInt(snInput.getText().toString().substring(5,7)) > 12
                            || Integer.parseInt(snInput.getText().toString().substring(5,7)) < 1
                            || Integer.parseInt("20"+snInput.getText().toString().substring(3,7)) > now.get(Calendar.YEAR) * 100 +  now.get(Calendar.MONTH) + 1) {
                        Toast.makeText(getApplicationContext(), "输入的SN号格式不正确，请确认后重新输入", Toast.LENGTH_SHORT).show();
                    } else {
                        // A manual entry leaves by the same route as a scanned result: persist,
                        // return as "result", close.
                        saveLastSn(snInput.getText().toString());
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("result", snInput.getText().toString());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });
        // Both views start unfocusable so remote-control focus stays off them. A DPAD_DOWN press
        // in dispatchKeyEvent makes them focusable again.
        snInput.clearFocus();
        snInput.setFocusable(false);
        snInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmButton.clearFocus();
        confirmButton.setFocusable(false);

        // One uuid per screen ties the code request to every result poll. Refreshing an expired
        // code reuses it.
        uuid = UUID.randomUUID().toString();

        cacheDir = App.getInstance().basePath + "/yfyOkHttp";
        lastSnFilePath = cacheDir + "/lastsn.json";

        // The folder must exist before saveLastSn opens lastsn.json for writing.
        File folder = new File(cacheDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        fetchEwm();
    }

    /**
     * Only a response with statusCode "200" and a non-empty data URL draws a code and starts
     * polling. Any other body, or an IOException, leaves the screen as it was with no poll queued.
     */
    private void fetchEwm() {
        Log.i(TAG, "start to get ewm" + System.currentTimeMillis());

        Map<String, String> parameters = new HashMap<>();
        parameters.put("uuid", uuid);
        HttpManager.getInstance().get(App.getEwm, parameters, new HttpManager.HttpCallback() {

            @Override
            public void onSuccess(Response response)  throws IOException {
                String content = response.body().string();
                Log.i(TAG, "received get ewm result= " + content);
                Gson gson = new Gson();
                ewmBean = gson.fromJson(content, EwmBean.class);
                if (ewmBean != null
                        && ewmBean.getStatusCode().equals("200")
                        && ewmBean.getData() != null
                        && ewmBean.getData().getUrl() != null
                        && !ewmBean.getData().getUrl().isEmpty()) {
                    // QRCodeWriter fits the symbol to 276x276, but the margin is then cropped off,
                    // so the bitmap is at most 276 pixels wide.
                    qrBitmap = createQrBitmap(ewmBean.getData().getUrl(), 276, 276);
                    // Removing before sending keeps only one pending display and one pending poll
                    // when a code is refreshed. The code shows after 100 ms and the first poll
                    // runs after 3000 ms.
                    handler.removeMessages(1000);
                    handler.sendEmptyMessageDelayed(1000, 100);
                    handler.removeMessages(1001);
                    handler.sendEmptyMessageDelayed(1001, 3000);
                    // The old countdown is dropped before a new one starts, so each code gets a
                    // full 300 seconds and an earlier timer cannot expire it.
                    if (disposable != null) {
                        disposable.dispose();
                        disposable.clear();
                        disposable = null;
                    }
                    disposable = new CompositeDisposable();
                    disposable.add(createCountdown());
                }
            }

            @Override
            public void onError(IOException e) {
                Log.e(TAG, "get ewm onFailure: " + e.toString());
                e.printStackTrace();
            }
        });
    }

    /**
     * Polling is a chain: each request queues the next one from its own callback through message
     * 1001, and stops once disposable is null.
     */
    private void fetchQueryResult() {
        Log.i(TAG, "start to get query result" + System.currentTimeMillis());

        Map<String, String> parameters = new HashMap<>();
        parameters.put("uuid", uuid);
        HttpManager.getInstance().get(App.getEwmResult, parameters, new HttpManager.HttpCallback() {
            @Override
            public void onError(IOException e) {
                // A failed request polls again in 3000 ms, while the code has not expired and the
                // screen is not destroyed.
                Log.e(TAG, "get query result onFailure: " + e.toString());
                e.printStackTrace();
                if (disposable != null) {
                    handler.sendEmptyMessageDelayed(1001, 3000);
                }
            }

            @Override
            public void onSuccess(Response response) throws IOException {
                String content = response.body().string();
                Log.i(TAG, "received get query result=" + content);
                Gson gson = new Gson();
                ewmResultBean = gson.fromJson(content, EwmResultBean.class);
                // Only statusCode "200" with status "1" and a non-empty sn ends polling. Anything
                // else polls again in 3000 ms, unless the code expired or the screen was destroyed
                // meanwhile; both clear disposable.
                if (ewmResultBean != null
                        && ewmResultBean.getStatusCode().equals("200")
                        && ewmResultBean.getData() != null
                        && ewmResultBean.getData().getStatus() != null
                        && ewmResultBean.getData().getStatus().equals("1")
                        && ewmResultBean.getData().getSn() != null
                        && !ewmResultBean.getData().getSn().isEmpty()) {
                    Log.i(TAG, "onResponse: " + ewmResultBean.getData().getSn());
                    saveLastSn(ewmResultBean.getData().getSn());
                    // The pending poll and the countdown are cancelled before finish, so neither
                    // fires on the closing screen.
                    handler.removeMessages(1001);
                    if (disposable != null) {
                        disposable.dispose();
                        disposable.clear();
                        disposable = null;
                    }

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result", ewmResultBean.getData().getSn());
                    setResult(RESULT_OK, resultIntent);
                    finish();

                } else if (disposable != null) {
                    handler.sendEmptyMessageDelayed(1001, 3000);
                }
            }
        });
    }

    /**
     * Encodes content as a UTF-8 QR code with error-correction level H and a 1-module margin,
     * crops to the symbol, and paints set modules black and the rest white in an ARGB_8888 bitmap.
     * Any exception while encoding or drawing returns null.
     */
    public static Bitmap createQrBitmap(String content, int widthPix, int heightPix) {
        try {
            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");// 设置字符编码
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hst.put(EncodeHintType.MARGIN, 1);

            BitMatrix innerBitMatrix = new com.google.zxing.qrcode.QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, widthPix, heightPix, hst);
            innerBitMatrix = cropToContent(innerBitMatrix);
            // 生成位图数组
            int gapWidth = innerBitMatrix.getWidth();
            int gapHeight = innerBitMatrix.getHeight();
            int[] pixels = new int[gapWidth * gapHeight];
            // Pixels go row by row at index y*width+x, matching the stride gapWidth passed to
            // setPixels.
            for (int y = 0; y < gapHeight; y++) {
                for (int x = 0; x < gapWidth; x++) {
                    // 获取位图像素值（判断像素是否该为指定颜色）
                    if (innerBitMatrix.get(x, y)) {
                        pixels[y * gapWidth + x] = 0xff000000;
                    } else {
                        pixels[y * gapWidth + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片
            Bitmap bitmap = Bitmap.createBitmap(gapWidth,gapHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, gapWidth, 0, 0, gapWidth,gapHeight);
            return bitmap;
        } catch (Exception e) {
            // 二维码图片生成失败
            return null;
        }
    }

    /**
     * Copies the smallest rectangle holding every set bit into a new matrix anchored at (0,0).
     * getEnclosingRectangle gives {left, top, width, height}, so {4, 4, 268, 268} yields a 268x268
     * matrix whose (0,0) was (4,4) in the original. When no bit is set the rectangle is null and
     * the resulting exception ends in createQrBitmap's catch.
     */
    private static BitMatrix cropToContent(BitMatrix original) {
        int[] rect = original.getEnclosingRectangle();
        int left = rect[0];
        int top = rect[1];
        int width = rect[2];
        int height = rect[3];
        BitMatrix matrix = new BitMatrix(width, height);
        matrix.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (original.get(left + x, top + y)) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }

    /**
     * Built during activity construction, so it runs on the main looper. Message 1000 swaps the
     * expiry notice for the new bitmap, and 1001 sends one result poll.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                expireLayout.setVisibility(View.GONE);
                qrImageView.setImageBitmap(qrBitmap);
            } else
            if (msg.what == 1001) {
                fetchQueryResult();
            }
        }
    };

    @Override
    protected void onDestroy() {
        handler.removeMessages(1000);
        handler.removeMessages(10001);
        // Clearing every queued message stops display updates and the poll chain. Nulling
        // disposable below also stops any in-flight poll callback from queuing another.
        handler.removeCallbacksAndMessages(null);

        if (disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }

        super.onDestroy();
    }

    /**
     * Fires once after 300 seconds and is observed on the main thread because it changes views. It
     * cancels the pending poll, shows the expiry notice and clears disposable, so an answer still
     * in flight queues no further poll.
     */
    private Disposable createCountdown() {
        return Observable.timer(300L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        handler.removeMessages(1001);
                        expireLayout.setVisibility(View.VISIBLE);
                        if (disposable != null) {
                            disposable.dispose();
                            disposable.clear();
                            disposable = null;
                        }
                    }
                });
    }

    /**
     * Center or Enter only acts while the expiry notice is visible, and then requests a new code.
     * DPAD_DOWN opens focus to the input and the button. Every event still goes on to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (expireLayout.getVisibility() == View.VISIBLE) {
                fetchEwm();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            snInput.setFocusable(true);
            snInput.setFocusableInTouchMode(true);
            snInput.requestFocus();
            confirmButton.setFocusable(true);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Overwrites lastsn.json with the SN's bytes in the platform default charset. Errors are only
     * logged, so the SN is still returned to the caller even if saving fails.
     */
    private void saveLastSn(String sn) {
        try {
            Log.i(TAG, "start to save last");
            File lastSnFile =  new File(lastSnFilePath);
            FileOutputStream fileOutputStream = new FileOutputStream(lastSnFile);
            fileOutputStream.write(sn.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            Log.i(TAG, "finished saving last");
        } catch (Exception e) {
            Log.e(TAG, "error occurred in saving, e=" + e.toString());
            e.printStackTrace();
        }
    }

}
