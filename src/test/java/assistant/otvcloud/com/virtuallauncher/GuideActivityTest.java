/*
 * Checks the guide screen, which shows the device's SN, channel, launch target and the dongle,
 * remote and app versions, and lets the user update parts, choose the target app, upload the log
 * and refresh from the dongle. Each test starts from the @Before state: this app in the
 * foreground, a cached SN, and a config and update reply for that SN served by the Backend rule. A
 * FakeDongle supplies the hardware side. Without one, the screen only shows a prompt. Results are
 * read from the screen's TextViews, the yfyOkHttp cache files and the server's log and report
 * files.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.NanoAppSet.FakeDongle;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private static final String SN = "R103000000001";

    @Rule
    public Backend backend = new Backend();

    @Before
    public void cachedSnAndConfig() throws IOException {
        Fixtures.inForeground();
        Fixtures.cache("lastsn.json", SN);
        backend.put(SN, "config.json", "{\"channelName\":\"Channel A\",\"tobc\":\"0\","
                + "\"apkUpdate\":\"{\\\"packageName\\\":\\\"com.example.tv\\\",\\\"appName\\\":\\\"Target TV\\\"}\","
                + "\"dongler\":{\"downloadUrl\":\"${server}/files/dongle.bin\",\"versionCode\":\"18\"},"
                + "\"remoteControl\":{\"downloadUrl\":\"${server}/files/remote.bin\",\"versionCode\":\"258\"}}");
        backend.put(SN, "update.json", "{\"versionCode\":\"2\",\"versionNumber\":\"1.1\",\"apkUrl\":\"${server}/files/app.apk\"}");
    }

    private GuideActivity start() {
        return Robolectric.buildActivity(GuideActivity.class).setup().get();
    }

    private static String text(GuideActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The versions the screen saved earlier, in its own files. */
    private static void cachedVersions(String dongle, String remote) throws IOException {
        Fixtures.cache("dongleversion.json", dongle);
        Fixtures.cache("rcversion.json", remote);
    }

    @Test
    public void showsTheDeviceAndOffersOnlyTheNewerParts() throws IOException {
        FakeDongle.attach("Voice Remote", "0A0B", true);
        cachedVersions("16", "258");

        GuideActivity activity = start();
        // The wait covers both replies, config and update, since they fill different rows and may
        // arrive in either order.
        Waits.until(() -> text(activity, R.id.tvDongleVersion).contains("最新版本为18")
                && text(activity, R.id.tvLauncherVersion).contains("1.1"), 10000);

        assertEquals("SN信息：" + SN, text(activity, R.id.tvSn));
        assertEquals("渠道信息：Channel A", text(activity, R.id.tvChannel));
        assertEquals("当前壹键通启动程序为：Target TV", text(activity, R.id.tvTarget));
        assertEquals("当前USB电视棒固件版本为16，最新版本为18。", text(activity, R.id.tvDongleVersion));
        assertEquals("当前遥控器固件版本为258，最新版本为258。", text(activity, R.id.tvRCVersion));
        assertEquals("当前助手apk版本为1.0，最新版本为1.1。", text(activity, R.id.tvLauncherVersion));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvUpdate).getVisibility());

        // The update intent carries only the parts that are behind. The dongle (16<18) and the app
        // (1.0<1.1) are included, while rcUrl is absent because the remote is at 258 already.
        activity.findViewById(R.id.tvUpdate).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(backend.url("app.apk"), update.getStringExtra("appUrl"));
        assertEquals("2", update.getStringExtra("appVersion"));
        assertEquals(backend.url("dongle.bin"), update.getStringExtra("dongleUrl"));
        assertEquals("18", update.getStringExtra("dongleVersion"));
        assertFalse(update.hasExtra("rcUrl"));
        assertEquals(SN, update.getStringExtra("sn"));
    }

    @Test
    public void updateIsFetchedWhenNoProcessIsReportedOnTop() {
        FakeDongle.attach("Voice Remote", "0A0B", true);
        // Replaces the foreground process from @Before with one cached background process. The
        // update reply must still be fetched when no process reports being on top.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("other", 2, new String[] {"other"});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(background));

        GuideActivity activity = start();

        Waits.until(() -> text(activity, R.id.tvLauncherVersion).contains("最新版本为1.1"), 10000);
    }

    /** The chooser's entry of the app name. */
    private static View entry(RecyclerView list, String name) {
        // Only rows that have been laid out have a view holder, so callers first wait for the last
        // needed position. A name with no row throws AssertionError.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) item.findViewById(R.id.tvAppName)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    private static boolean checked(RecyclerView list, String name) {
        return ((CheckBox) entry(list, name).findViewById(R.id.cbChecked)).isChecked();
    }

    @Test
    public void tipsThenTheChosenTargetIsSavedAndShown() throws IOException {
        FakeDongle.attach("Voice Remote", "0A0B", true);
        Fixtures.installApp("com.example.tv", "Target TV");
        Fixtures.installApp("com.example.other", "Other TV");
        GuideActivity activity = start();

        View tips = activity.findViewById(R.id.rlNeedTips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // Dismissing the tips also stores hasshow=true in the "tips" preferences, which is checked
        // below.
        activity.findViewById(R.id.btnNeedTips).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertTrue(activity.getSharedPreferences("tips", 0).getBoolean("hasshow", false));

        activity.findViewById(R.id.tvChoose).performClick();
        RecyclerView list = activity.findViewById(R.id.rvChooseList);
        // Three rows are expected: the fixed HDMI entry at position 0, then the two installed
        // apps.
        Waits.until(() -> list.findViewHolderForAdapterPosition(2) != null, 5000);
        assertEquals("HDMI", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvAppName)).getText());
        // Target TV starts checked because the config's apkUpdate names com.example.tv.
        assertTrue(checked(list, "Target TV"));
        assertFalse(checked(list, "Other TV"));
        entry(list, "Other TV").performClick();

        // The choice is saved as package name, "&&&&", then label. MainOneKeyActivityTest writes
        // the same form to choosetarget.json.
        assertEquals("com.example.other&&&&Other TV", Fixtures.cached("choosetarget.json"));
        assertEquals("当前壹键通启动程序为：Other TV", text(activity, R.id.tvTarget));
        assertEquals(View.GONE, activity.findViewById(R.id.rlChoose).getVisibility());
    }

    @Test
    public void uploadLogSendsWhatTheScreenLogged() throws IOException {
        FakeDongle.attach("Voice Remote", "0A0B", true);
        // Without a cached SN the screen logs a getsn request, which gives the log a known line to
        // look for after upload.
        new File(App.basePath + "/yfyOkHttp/lastsn.json").delete();
        GuideActivity activity = start();
        // String.valueOf turns a missing log.json, which cached() reports as null, into "null", so
        // the wait keeps polling instead of throwing.
        Waits.until(() -> String.valueOf(Fixtures.cached("log.json")).contains("sendGet: start to getsn"), 5000);

        activity.findViewById(R.id.tvUploadLog).performClick();

        Waits.until(() -> backend.logs().contains("sendGet: start to getsn\n"), 5000);
        assertEquals("上传成功。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReadsSnAndVersionsFromTheDongle() throws IOException {
        // The dongle reports its own SN and versions. remoteVersion 0x0105 is 261, which differs
        // from the cached 258, so the refreshed text proves the value came from the dongle.
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        dongle.sn = "R103123456789";
        dongle.version150 = "150UV0012";
        dongle.remoteVersion = 0x0105;
        cachedVersions("16", "258");
        GuideActivity activity = start();

        activity.findViewById(R.id.tvRefresh).performClick();

        // The remote row is the one awaited because it changes last. The SN and dongle rows are
        // then asserted directly.
        Waits.until(() -> text(activity, R.id.tvRCVersion).startsWith("当前遥控器固件版本为261"), 15000);
        assertEquals("SN信息：R103123456789", text(activity, R.id.tvSn));
        assertTrue(text(activity, R.id.tvDongleVersion).startsWith("当前USB电视棒固件版本为18，"));
        assertEquals("R103123456789", Fixtures.cached("lastsn.json"));
    }

    @Test
    public void withoutDongleOnlyThePromptIsLeft() {
        GuideActivity activity = start();

        // Without a dongle, the choose control is not focusable, and the prompt's button closes
        // the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlNeedDongle).getVisibility());
        assertFalse(activity.findViewById(R.id.tvChoose).isFocusable());
        activity.findViewById(R.id.btnNeedDongle).performClick();
        assertTrue(activity.isFinishing());
    }
}
