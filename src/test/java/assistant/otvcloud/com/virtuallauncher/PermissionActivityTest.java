/*
 * Checks PermissionActivity's two exits. With storage already granted, a first start hands off to
 * UserRuleActivity, tagged with its source, and closes. Once the rules are agreed, a granted
 * permission result moves on to the guide screen. The MainActivityTest helpers set up that state
 * before each activity is built.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void firstStartOpensTheRulesForTheSettings() {
        MainActivityTest.grantStorage();

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserRuleActivity.class.getName(), next.getComponent().getClassName());
        // The "intent" extra names the caller, and UserRuleActivityTest shows that it decides
        // where agreeing leads.
        assertEquals("permissionactivity", next.getStringExtra("intent"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onceAgreedTheGrantLeadsToTheSettings() {
        MainActivityTest.agreeToTheRules();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        // Replays the activity's own request with each result set to 0, which is
        // PERMISSION_GRANTED, under request code 1001.
        activity.onRequestPermissionsResult(1001, asked, new int[] {0, 0});

        assertEquals(".GuideActivity", MainActivityTest.nextStarted(activity));
        assertTrue(activity.isFinishing());
    }
}
