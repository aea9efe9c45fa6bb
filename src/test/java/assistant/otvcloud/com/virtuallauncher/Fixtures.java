/*
 * Sets up device state for the screen tests through Robolectric shadows and the app's cache
 * folder. It installs launchable apps, reads and writes files under basePath/yfyOkHttp, advances
 * the main looper's clock, and reports this app's process as foreground. Each helper acts on
 * App.getInstance() and its system services. Tests call them before building a screen, so the
 * screen sees the state as soon as it starts.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

/**
 * The device state the screens start from.
 */
public class Fixtures {

    /** Installs an app with a launcher activity and the label. */
    public static void installApp(String packageName, String label) {
        // The PackageInfo alone only makes the package known to the package manager. The activity
        // plus the MAIN/LAUNCHER filter added below is what lets a query for launchable apps find
        // it, under the label set here.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(App.getInstance().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(App.getInstance().getPackageManager()).addActivityIfNotPresent(main);
        // Any exception from adding the filter is rethrown as an AssertionError. Callers therefore
        // need no throws clause, and a failure fails the test at once.
        try {
            shadowOf(App.getInstance().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a file of the app's cache folder (basePath/yfyOkHttp), e.g. lastsn.json. */
    public static void cache(String name, String content) throws IOException {
        // Backend.write creates yfyOkHttp first if it is missing, so this works on a fresh base
        // folder.
        Backend.write(new File(App.basePath, "yfyOkHttp"), name, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null for an absent file, unlike Backend's reads, which return an empty string. Tests
     * can therefore assert that a file was never written.
     */
    public static String cached(String name) throws IOException {
        File file = new File(App.basePath + "/yfyOkHttp", name);
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** More than 30 s since boot. */
    public static void pastRebootWindow() {
        // Moves the main looper's clock forward 31 s, so time-based checks in the screens see a
        // point more than 30 s past start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /** This app in the foreground, as the system reports it while its screen is shown. */
    public static void inForeground() {
        // Replaces the process list with exactly one entry: this app's package, marked
        // IMPORTANCE_FOREGROUND.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                App.getInstance().getPackageName(), 1, new String[] {App.getInstance().getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.processState = 2;
        ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }
}
