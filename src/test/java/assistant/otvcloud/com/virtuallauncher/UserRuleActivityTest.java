/*
 * Drives UserRuleActivity, which shows a policy page in a WebView and records agreement in shared
 * preferences. Each test opens it with an "intent" extra naming its caller. Agreeing stores
 * hasagree=1 and starts the next screen for that caller, while refusing only finishes. The Backend
 * rule serves files from its data directory, so the page test copies the policy file there and
 * fetches whatever URL the WebView last loaded.
 */
package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class UserRuleActivityTest {

    /**
     * Builds the activity and takes it through setup to the resumed state, with the source extra
     * set as a caller would set it.
     */
    private UserRuleActivity open(String source) {
        Intent intent = new Intent(App.getInstance(), UserRuleActivity.class).putExtra("intent", source);
        return Robolectric.buildActivity(UserRuleActivity.class, intent).setup().get();
    }

    /**
     * The default of 0 makes an untouched preference read as not agreed.
     */
    private int hasAgree() {
        return App.getInstance().getSharedPreferences("wnuserrule", Context.MODE_PRIVATE).getInt("hasagree", 0);
    }

    @Rule
    public Backend backend = new Backend();

    @Test
    public void thePolicyPageIsServed() throws IOException {
        byte[] page = Files.readAllBytes(new File("stubs/server/data/user/privacyPolicyV1.html").toPath());
        Backend.write(new File(backend.data, "user"), "privacyPolicyV1.html", page);

        WebView web = open("mainactivity").findViewById(R.id.web);

        // The WebView shadow only records the URL, so the test fetches it over HTTP itself. This
        // ties the address the activity loads to the exact bytes Backend serves.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute();
        assertEquals(200, response.code());
        assertArrayEquals(page, response.body().bytes());
    }

    @Test
    public void agreeStoresItAndGoesOnByTheSource() {
        UserRuleActivity fromSettings = open("permissionactivity");
        fromSettings.findViewById(R.id.tvAgree).performClick();
        assertEquals(1, hasAgree());
        assertEquals(".GuideActivity", MainActivityTest.nextStarted(fromSettings));
        assertTrue(fromSettings.isFinishing());

        // A second instance opened from "mainactivity" shows the same button leading to a
        // different screen, chosen by the source extra.
        UserRuleActivity fromKey = open("mainactivity");
        fromKey.findViewById(R.id.tvAgree).performClick();
        assertEquals(".MainOneKeyActivity", MainActivityTest.nextStarted(fromKey));
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        UserRuleActivity activity = open("mainactivity");

        activity.findViewById(R.id.tvUnAgree).performClick();

        assertTrue(activity.isFinishing());
        // Refusing must start nothing and leave the stored flag at 0.
        assertNull(MainActivityTest.nextStarted(activity));
        assertEquals(0, hasAgree());
    }
}
