/*
 * Covers the SN screen's two ways of getting a serial number. In the first, the screen shows a QR
 * code, polls the server, and returns the SN once a phone opens the coded URL with an sn
 * parameter. In the second, the SN is typed in and checked for length and month. In both cases an
 * accepted SN becomes the "result" extra of a RESULT_OK finish and is saved to
 * yfyOkHttp/lastsn.json. The polling tests count the screen's log lines under the tag
 * "GetSnActivity" to see how many polls started and ended.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GetSnActivityTest {
    @Rule
    public Backend backend = new Backend();

    private GetSnActivity start() {
        return Robolectric.buildActivity(GetSnActivity.class).setup().get();
    }

    /** What the QR code on the screen says. */
    private static String scan(ImageView view) throws Exception {
        // Copies the ImageView's bitmap into an ARGB pixel array, which ZXing reads as luminance.
        // The drawable must be a BitmapDrawable, or the cast fails.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // PURE_BARCODE tells the reader that the image holds only an unrotated code, so it skips
        // locating the code within a larger scene.
        return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void qrCodeBoundByThePhoneReturnsItsSn() throws Exception {
        GetSnActivity activity = start();
        ImageView code = activity.findViewById(R.id.ivCode);
        Waits.until(() -> code.getDrawable() != null, 5000);

        // The scanned text already carries a query string, so the phone's sn is appended with "&".
        // A 200 reply means the server accepted the binding that the next poll will see.
        HttpURLConnection phone = (HttpURLConnection) new URL(scan(code) + "&sn=R103123456789").openConnection();
        assertEquals(200, phone.getResponseCode());

        Waits.until(activity::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("R103123456789", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("R103123456789", Fixtures.cached("lastsn.json"));
    }

    /**
     * Counts the screen's log messages starting with the given prefix. The tests use the count to
     * tell how many polls were sent and answered.
     */
    private static long logged(String start) {
        return ShadowLog.getLogsForTag("GetSnActivity").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    @Test
    public void pollingGoesOnAfterAFailedPoll() throws Exception {
        GetSnActivity activity = start();
        ImageView code = activity.findViewById(R.id.ivCode);
        Waits.until(() -> code.getDrawable() != null, 5000);

        // Stopping the server makes the next poll fail. The wait ends only once the screen has
        // logged that failure, which proves a failed poll really happened before the server comes
        // back.
        backend.pause();
        Waits.until(() -> logged("get query result onFailure") > 0, 10000);
        backend.resume();
        // After resume, a new server serves the same data folder, so the binding made now is what
        // the still-running polls must pick up.
        assertEquals(200, ((HttpURLConnection) new URL(scan(code) + "&sn=R103123456789").openConnection()).getResponseCode());

        Waits.until(activity::isFinishing, 10000);
        assertEquals("R103123456789", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aScreenDestroyedWhileAPollIsAnsweredPollsNoMore() throws Exception {
        // The controller is kept, not just the activity, so the test can take the screen through
        // pause, stop and destroy while a poll is open.
        ActivityController<GetSnActivity> screen = Robolectric.buildActivity(GetSnActivity.class).setup();
        ImageView code = screen.get().findViewById(R.id.ivCode);
        Waits.until(() -> code.getDrawable() != null, 5000);
        backend.pause();

        // The server of the poll, which answers only once the screen is gone.
        try (ServerSocket server = new ServerSocket(Uri.parse(App.getInstance().getString(R.string.server_url)).getPort())) {
            server.setSoTimeout(10000);
            // Advancing the main looper by 3 s lets the screen's delayed poll fire. accept() then
            // waits up to the 10 s socket timeout for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            try (Socket poll = server.accept()) {
                // The screen is destroyed before any reply is written, so the answer below reaches
                // a poll whose screen is gone.
                screen.pause().stop().destroy();
                String body = "{\"statusCode\":\"200\",\"data\":{\"status\":\"0\"}}";
                // The body is ASCII, so body.length() equals its byte count and the Content-Length
                // is exact. Status "0" is an answer without an SN.
                poll.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                Waits.until(() -> logged("received get query result") > 0, 5000);
                // Waits 4 s after the answer was received, giving a wrongly rescheduled poll time
                // to start before the count below is taken.
                Waits.pass(4000);
            }
        }
        backend.resume();

        // Only the poll answered above may ever have started. Any later start would mean polling
        // went on after the screen was destroyed.
        assertEquals(1, logged("start to get query result"));
    }

    /**
     * Fills the SN field and clicks the confirm view. The check runs synchronously in the click,
     * so the result or the toast is there on return.
     */
    private GetSnActivity type(String sn) {
        GetSnActivity activity = start();
        ((EditText) activity.findViewById(R.id.et_sn)).setText(sn);
        activity.findViewById(R.id.tv_sure).performClick();
        return activity;
    }

    @Test
    public void typedSnOfTheRightFormIsReturned() throws Exception {
        // Twelve digits, accepted as typed with no server call.
        GetSnActivity activity = type("100240100001");

        assertEquals("100240100001", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals("100240100001", Fixtures.cached("lastsn.json"));
    }

    @Test
    public void typedSnOfAWrongLengthOrAFutureMonthIsRefused() throws Exception {
        // Eleven digits, one short of the accepted form.
        GetSnActivity shortSn = type("10024010000");
        assertEquals("输入的SN号位数不正确，请确认后重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(shortSn.isFinishing());

        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // Builds "100", two year digits, two month digits and "00001": twelve digits shaped like
        // the accepted 100240100001. Only the month, one past the current one, makes it wrong.
        // Calendar.MONTH is zero-based, hence the +1.
        String future = String.format("100%02d%02d00001", next.get(Calendar.YEAR) % 100, next.get(Calendar.MONTH) + 1);
        GetSnActivity futureSn = type(future);
        assertEquals("输入的SN号格式不正确，请确认后重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(futureSn.isFinishing());
        // Neither refused SN may be saved.
        assertNull(Fixtures.cached("lastsn.json"));
    }
}
