package assistant.otvcloud.com.virtuallauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Lets the app's threads run while the main looper's clock follows the real one.
 */
public class Waits {

    public static void until(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in " + timeoutMillis + " ms");
                }
                pass(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sleeps, then runs what the main looper has due by then. */
    public static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
