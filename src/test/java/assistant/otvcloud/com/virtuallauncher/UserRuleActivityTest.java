package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRuleActivityTest {

    private UserRuleActivity open(String source) {
        Intent intent = new Intent(App.getInstance(), UserRuleActivity.class).putExtra("intent", source);
        return Robolectric.buildActivity(UserRuleActivity.class, intent).setup().get();
    }

    private int hasAgree() {
        return App.getInstance().getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).getInt("hasagree", 0);
    }

    @Test
    public void agreeStoresItAndGoesOnByTheSource() {
        UserRuleActivity fromSettings = open("permissionactivity");
        fromSettings.findViewById(R.id.tvAgree).performClick();
        assertEquals(1, hasAgree());
        assertEquals(".GuideActivity", MainActivityTest.nextStarted(fromSettings));
        assertTrue(fromSettings.isFinishing());

        UserRuleActivity fromKey = open("mainactivity");
        fromKey.findViewById(R.id.tvAgree).performClick();
        assertEquals(".MainOneKeyActivity", MainActivityTest.nextStarted(fromKey));
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        UserRuleActivity activity = open("mainactivity");

        activity.findViewById(R.id.tvUnAgree).performClick();

        assertTrue(activity.isFinishing());
        assertNull(MainActivityTest.nextStarted(activity));
        assertEquals(0, hasAgree());
    }
}
