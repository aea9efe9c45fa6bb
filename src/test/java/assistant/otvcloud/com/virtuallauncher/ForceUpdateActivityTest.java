/*
 * Runs the forced-update screen for the remote firmware and the app apk, both fetched from the
 * Backend rule's server. A FakeDongle receives the firmware chunks. Each part's outcome is then
 * checked in the server's reports.log as a "/report/update" line, where type=3 marks the remote,
 * type=1 marks the app, and status=0 or status=1 marks success or failure. The tests wait for the
 * screen to finish before reading the reports, and then wait again because the reports arrive
 * asynchronously.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.NanoAppSet.FakeDongle;
import com.android.NanoAppSet.UpgradeTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {
    private static final String SN = "R103000000001";

    @Rule
    public Backend backend = new Backend();

    /**
     * Takes the extras as alternating key and value strings, so ("rcUrl", url, "rcVersion", "261")
     * adds two extras. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private ForceUpdateActivity start(String... extras) {
        Intent intent = new Intent(App.getInstance(), ForceUpdateActivity.class)
                .putExtra("sn", SN).putExtra("basePath", App.basePath + "/yfyOkHttp");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void remoteFirmwareIsDownloadedUpgradedAndReported() throws IOException {
        // Attaches the fake dongle before the screen starts, so the screen finds it when it begins
        // the remote upgrade.
        FakeDongle dongle = FakeDongle.attach("Voice Remote", "0A0B", true);
        // The firmware is built with version 0x0105, which is 261 in decimal, matching the
        // rcVersion extra that is expected back as version_number=261.
        backend.file("remote.bin", UpgradeTest.remoteFirmware(0x0105));

        ForceUpdateActivity activity = start("rcUrl", backend.url("remote.bin"), "rcVersion", "261");

        Waits.until(activity::isFinishing, 60000);
        // The count of BLE chunks the dongle received shows that the whole image went through the
        // upgrade path, not just that the screen finished.
        assertEquals(64, dongle.bleChunks.size());
        Waits.until(() -> backend.reports().contains("/report/update"), 5000);
        String report = backend.reports();
        assertTrue(report, report.contains("type=3") && report.contains("version_number=261") && report.contains("status=0"));
    }

    @Test
    public void partsThatCannotBeDownloadedAreReportedFailed() throws IOException {
        // Binding to port 0 takes a free port. The socket closes when the try block ends, so a
        // connection to that port is refused and the remote download fails without a wait.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        ForceUpdateActivity activity = start("rcUrl", "http://localhost:" + closedPort + "/remote.bin", "rcVersion", "261",
                "appUrl", backend.url("missing.apk"), "appVersion", "2");

        Waits.until(activity::isFinishing, 10000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Splitting on "/report/update" gives three pieces once there are two update reports: one
        // for the remote and one for the app.
        Waits.until(() -> backend.reports().split("/report/update").length == 3, 5000);
        // Every line in the log must be a failed update of one of the two parts, so a success
        // report for either part fails the test.
        for (String report : backend.reports().split("\n")) {
            assertTrue(report, report.contains("status=1") && (report.contains("type=3") || report.contains("type=1")));
        }
    }

    @Test
    public void appIsDownloadedAndInstalled() throws IOException {
        backend.file("app.apk", "new app".getBytes());

        ForceUpdateActivity activity = start("appUrl", backend.url("app.apk"), "appVersion", "2");

        Waits.until(activity::isFinishing, 10000);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's path ends with the URL's file name "app.apk". The download screen,
        // by contrast, names its file after the package.
        assertTrue(install.getData().getPath().endsWith("/app.apk"));
        Waits.until(() -> backend.reports().contains("type=1"), 5000);
    }
}
