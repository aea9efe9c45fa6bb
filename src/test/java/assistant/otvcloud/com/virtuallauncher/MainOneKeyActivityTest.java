/*
 * Covers the one-key screen, which reads the cached SN, fetches that SN's config from the Backend
 * rule, and acts on it. It may launch the target app, download a missing one, play a downloaded ad
 * first, fall back to the last saved config, or close with a toast. A launch is reported as
 * "/report/use" and "/report/collect" in the server's reports.log. Most tests first move the clock
 * past the reboot window, because a target whose rebootStart is "0" is not launched right after
 * boot. Started intents are collected by polling the screen's shadow.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.android.NanoAppSet.FakeDongle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainOneKeyActivityTest {
    private static final String SN = "R103000000001";

    @Rule
    public Backend backend = new Backend();

    @Before
    public void savedSn() throws IOException {
        Fixtures.cache("lastsn.json", SN);
    }

    /**
     * Writes a config whose target may start after reboot ("1") and then moves the clock past the
     * reboot window. Tests testing the reboot case call the four-argument form, which leaves the
     * clock alone.
     */
    private void config(String packageName, String tobc, String ad) throws IOException {
        config(packageName, tobc, ad, "1");
        Fixtures.pastRebootWindow();
    }

    private void config(String packageName, String tobc, String ad, String rebootStart) throws IOException {
        // The target is a JSON object encoded inside the apkUpdate string, hence the escaped
        // quotes. Its apkUrl points at files/target.apk on the running server.
        String target = "{\\\"packageName\\\":\\\"" + packageName + "\\\",\\\"appName\\\":\\\"Target TV\\\","
                + "\\\"apkUrl\\\":\\\"${server}/files/target.apk\\\",\\\"rebootStart\\\":\\\"" + rebootStart + "\\\"}";
        backend.put(SN, "config.json", "{\"apkUpdate\":\"" + target + "\",\"tobc\":\"" + tobc + "\",\"ad\":\"" + ad + "\"}");
    }

    private MainOneKeyActivity start() {
        return Robolectric.buildActivity(MainOneKeyActivity.class).setup().get();
    }

    /** Waits for the next activity that the screen starts. */
    private Intent started(Activity activity) {
        // A one-element array lets the lambda store the intent it found. The loop consumes intents
        // in order and fails after 10 s if none is started.
        Intent[] next = new Intent[1];
        Waits.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    @Test
    public void launchesTheConfiguredTargetAndReportsIt() throws IOException {
        Fixtures.installApp("com.example.tv", "Target TV");
        config("com.example.tv", "1", "");

        MainOneKeyActivity activity = start();

        assertEquals("com.example.tv", started(activity).getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        Waits.until(() -> backend.reports().contains("/report/use"), 5000);
        Waits.until(() -> backend.reports().contains("/report/collect"), 5000);
        // Both reports carry the SN read from lastsn.json, and the SN stays cached after the
        // launch.
        assertTrue(backend.reports().contains("sn=" + SN));
        assertEquals(SN, Fixtures.cached("lastsn.json"));
    }

    @Test
    public void savedChoiceWinsWhenTobcIsZero() throws IOException {
        Fixtures.installApp("com.example.tv", "Target TV");
        Fixtures.installApp("com.example.chosen", "Chosen");
        Fixtures.cache("choosetarget.json", "com.example.chosen&&&&Chosen");
        config("com.example.tv", "0", "");

        assertEquals("com.example.chosen", started(start()).getComponent().getPackageName());
    }

    @Test
    public void missingTargetIsDownloaded() throws IOException {
        config("com.example.missing", "1", "");

        MainOneKeyActivity activity = start();

        Intent download = started(activity);
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(backend.url("target.apk"), download.getStringExtra("targetUrl"));
        assertEquals("Target TV", download.getStringExtra("targetName"));
        assertEquals("com.example.missing", download.getStringExtra("targetPackageName"));
        assertEquals(App.basePath + "/yfyOkHttp", download.getStringExtra("basePath"));
        // The screen stays open while the download runs, so it can act on the DownloadActivity
        // result.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachPressLaunchesOnceAndShowsTheSavedLoadingImage() throws Exception {
        Fixtures.installApp("com.example.tv", "Target TV");
        config("com.example.tv", "1", "");
        // A 3×2 PNG, so the width seen on the second start can only come from this saved file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        backend.file("loading.png", png.toByteArray());
        backend.put(SN, "keyvalue-load_image.json", "{\"KEYVALUE\":\"${server}/files/loading.png\"}");

        MainOneKeyActivity first = start();
        assertEquals("com.example.tv", started(first).getComponent().getPackageName());
        File saved = new File(App.basePath + "/yfyOkHttp/loading.png");
        // The first launch does not wait for the image. The file is complete once its length
        // equals the PNG's byte count.
        Waits.until(() -> saved.length() == png.size(), 5000);

        MainOneKeyActivity second = start();
        assertEquals("com.example.tv", started(second).getComponent().getPackageName());
        Drawable shown = ((ImageView) second.findViewById(R.id.ivGif)).getDrawable();
        assertEquals(3, ((BitmapDrawable) shown).getBitmap().getWidth());
        // Waits 3 s so that any repeated launch would have been started. Neither screen may start
        // a second activity, and exactly two use and two collect reports are logged, one of each
        // per start.
        Waits.pass(3000);
        assertNull(shadowOf(first).getNextStartedActivity());
        assertNull(shadowOf(second).getNextStartedActivity());
        // The count of pieces minus one is the number of occurrences, here 2.
        assertEquals(2, backend.reports().split("/report/use").length - 1);
        assertEquals(2, backend.reports().split("/report/collect").length - 1);
    }

    @Test
    public void downloadedAdPlaysBeforeTheTarget() throws IOException {
        Fixtures.installApp("com.example.tv", "Target TV");
        backend.file("ad.mp4", "video".getBytes());
        config("com.example.tv", "1", backend.url("ad.mp4"));

        // The first start downloads the ad; it launches the target, or plays the ad if the
        // download was the quicker.
        started(start());
        File ad = new File(App.basePath + "/yfyOkHttp/ad.mp4");
        // "video" is 5 bytes, so the file is complete once its length is 5.
        Waits.until(() -> ad.length() == 5, 5000);

        MainOneKeyActivity activity = start();
        Intent play = started(activity);
        assertEquals(AdVideoView.class.getName(), play.getComponent().getClassName());
        assertEquals(ad.getPath(), play.getStringExtra("path"));

        // Runs the ad screen from the very intent the one-key screen sent. Calling the completion
        // listener stands for the video reaching its end.
        ActivityController<AdVideoView> adScreen = Robolectric.buildActivity(AdVideoView.class, play).setup();
        ShadowVideoView video = shadowOf((VideoView) adScreen.get().findViewById(R.id.videoView));
        assertEquals(ad.getPath(), video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        Intent result = shadowOf(adScreen.get()).getResultIntent();
        assertEquals("completed", result.getStringExtra("result"));
        // The ad screen's result is fed back to the one-key screen, which then launches the
        // target.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, result);

        assertEquals("com.example.tv", started(activity).getComponent().getPackageName());
    }

    @Test
    public void hdmiTargetReachesTheHiddenDescriptorAndOnlyReports() throws IOException {
        // With brand Hisense and the package "hdmi", the screen reports the use but starts no
        // activity or service and sends no broadcast.
        ShadowBuild.setBrand("Hisense");
        config("hdmi", "1", "");

        MainOneKeyActivity activity = start();

        Waits.until(activity::isFinishing, 10000);
        Waits.until(() -> backend.reports().contains("/report/use") && backend.reports().contains("/report/collect"), 5000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void configWithoutDataLaunchesNothingAndDoesNotCrash() throws Exception {
        // The server replies with the JSON literal null as the config.
        backend.put(SN, "config.json", "null");
        Fixtures.pastRebootWindow();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions from posted tasks on the test thread are collected instead of ending the
        // test, so the assertion can show them all.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));

        MainOneKeyActivity activity = start();
        Waits.pass(3000);

        // The handler is reset before asserting, so a failure here cannot leak into later tests on
        // this thread.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whenTheFetchFailsTheSavedConfigIsLaunched() throws IOException {
        FakeDongle.attach("Voice Remote", "0A0B", true);
        Fixtures.installApp("com.example.tv", "Target TV");
        // The saved config uses the full reply form with statusCode and data. No config.json is
        // served for this SN, so the fetch fails and this copy is used.
        Fixtures.cache("lastConfig.json", "{\"statusCode\":\"200\",\"data\":{\"tobc\":\"1\","
                + "\"apkUpdate\":\"{\\\"packageName\\\":\\\"com.example.tv\\\"}\"}}");
        Fixtures.pastRebootWindow();

        assertEquals("com.example.tv", started(start()).getComponent().getPackageName());
    }

    @Test
    public void withoutNetworkItShowsTheToastAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen report no connection. Idling the looper runs the
        // posted toast and finish.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainOneKeyActivity activity = start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("网络开小差了，请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightAfterARebootTargetsThatMayNotStartAreLeftAlone() throws IOException {
        Fixtures.installApp("com.example.tv", "Target TV");
        // rebootStart "0" without pastRebootWindow leaves the clock inside the reboot window, so
        // the target is not launched and the loading image stays hidden.
        config("com.example.tv", "1", "", "0");

        MainOneKeyActivity activity = start();

        Waits.until(activity::isFinishing, 10000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.ivGif).getVisibility());
    }

    @Test
    public void withoutConfigAndDongleItAsksForTheDongleAndCloses() {
        // Neither a config for the SN nor a saved config nor a dongle exists. The 20 s wait allows
        // the screen's retries before it gives up with the toast.
        Fixtures.pastRebootWindow();

        MainOneKeyActivity activity = start();

        Waits.until(activity::isFinishing, 20000);
        assertEquals("请插入USB电视棒后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
