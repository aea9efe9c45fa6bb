/*
 * Checks the entry screen's gate, which runs the storage permission request, then the rules
 * agreement, and only then the one-key screen. Agreement is stored as hasagree=1 in the
 * "wnuserrule" preferences. Permission results are fed straight into onRequestPermissionsResult
 * with request code 1001. A granted result without agreement opens UserRuleActivity. With both in
 * place the screen goes on at once, and any denial or empty result closes it.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One grant for each of the two storage permissions the screen asks for, in the order they
     * were requested.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    /**
     * commit() writes synchronously, so the screen started afterwards reads the agreement.
     */
    static void agreeToTheRules() {
        App.getInstance().getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).edit().putInt("hasagree", 1).commit();
    }

    static void grantStorage() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The next activity started by activity, past the system's permission request. */
    static String nextStarted(Activity activity) {
        // Skips started intents that have no component, such as the system's permission request.
        // This returns the first intent that names an activity, or null when none was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void firstStartAsksForStorageThenOpensTheRules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        // Feeds the result as if the system answered with both permissions granted. The rules
        // screen is opened only because nothing was agreed yet.
        activity.onRequestPermissionsResult(1001, asked, GRANTED);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserRuleActivity.class.getName(), next.getComponent().getClassName());
        // The "intent" extra tells the rules screen it was opened from the main screen.
        assertEquals("mainactivity", next.getStringExtra("intent"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onceAgreedItGoesToTheOneKeyScreen() {
        agreeToTheRules();
        grantStorage();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With agreement and permissions already granted, no permission result is needed for the
        // screen to go on.
        assertEquals(".MainOneKeyActivity", nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialClosesAndAnEmptyResultShowsTheToast() {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single denial among the results is enough to close the screen, and no toast is shown.
        denied.onRequestPermissionsResult(1001, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertNull(nextStarted(denied));
        assertNull(ShadowToast.getLatestToast());

        MainActivity interrupted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty arrays, as after an interrupted request, also close the screen, but this case
        // shows a toast.
        interrupted.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
        assertNull(nextStarted(interrupted));
        assertEquals("权限获取失败，请重新进入", ShadowToast.getTextOfLatestToast());
    }
}
