/*
 * Drives the download screen end to end against the Backend rule's HTTP server. Each test starts
 * the screen with an intent naming a URL, a display name, a package name and a base folder. It
 * then waits for the screen to finish on its own and checks three things: the file it left under
 * the base folder, the installer intent it started, and the integer "result" extra it returned. A
 * served file yields result 1 and an install request. An unserved file yields result 2 and no
 * started activity.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    @Rule
    public Backend backend = new Backend();

    /**
     * Builds the screen with setup(), which runs it through create, start and resume. It then
     * blocks until the screen calls finish, since the download completes asynchronously. The 10 s
     * limit caps how long a hung download can stall the test.
     */
    private DownloadActivity download(String url) {
        Intent intent = new Intent(App.getInstance(), DownloadActivity.class)
                .putExtra("targetUrl", url)
                .putExtra("targetName", "Target TV")
                .putExtra("targetPackageName", "com.example.tv")
                .putExtra("basePath", App.basePath);
        // The basePath extra is App.basePath itself, not its yfyOkHttp subfolder, so the saved apk
        // is looked for directly under App.basePath.
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        Waits.until(activity::isFinishing, 10000);
        return activity;
    }

    @Test
    public void downloadsTheTargetAndOpensTheInstaller() throws IOException {
        backend.file("target.apk", "apk bytes".getBytes());

        DownloadActivity activity = download(backend.url("target.apk"));

        // The file name comes from the targetPackageName extra plus ".apk", not from the URL's
        // "target.apk".
        File apk = new File(App.basePath, "com.example.tv.apk");
        assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is handed a content URI from the app's file provider rather than a raw
        // file path, so its authority is the thing checked here.
        assertEquals("assistant.otvcloud.com.virtuallauncher.fileprovider", install.getData().getAuthority());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void failedDownloadReturnsItsResult() {
        // Nothing is put under files/missing.apk, so the server has no such file and the download
        // fails. The screen must still finish, or the wait in download() times out.
        DownloadActivity activity = download(backend.url("missing.apk"));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("result", 0));
    }
}
