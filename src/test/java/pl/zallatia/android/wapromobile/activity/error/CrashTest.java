/*
 * Sends an exception from a fresh thread through the default handling and checks what it leaves
 * behind. A security manager turns System.exit into ExitRefused so the JVM survives, and the
 * thread group's latch records that exit was reached. Afterwards both started screens and the
 * crash log must hold the exception's message.
 */
package pl.zallatia.android.wapromobile.activity.error;

import static org.junit.Assert.assertTrue;

import ZallaTia.Common.Exception.ActivityCrashScreen;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.errorhandle.CrashReportSender;

/** An exception nobody catches goes through the app's registered handler: crash log, error and crash screens, then the app ends itself. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    /** Thrown instead of ending the test JVM when the handler calls System.exit. */
    static class ExitRefused extends SecurityException {
    }

    /**
     * Matches the text as a substring of any TextView, so a message inside a longer line still
     * counts.
     */
    private static boolean shows(Activity activity, String text) {
        for (TextView view : UserSteps.views(activity, TextView.class))
            if (view.getText().toString().contains(text))
                return true;
        return false;
    }

    @Test
    public void uncaughtExceptionReachesTheCrashScreenAndTheLog() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        CountDownLatch exit = new CountDownLatch(1);
        // A thread with no handler of its own reports to its group: an ExitRefused opens the
        // latch, and anything else goes on to the parent groups and the default handler.
        ThreadGroup screen = new ThreadGroup("ekran") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (e instanceof ExitRefused)
                    exit.countDown();
                else
                    super.uncaughtException(t, e);
            }
        };
        // The empty permission checks let everything but exit through, including the reset to null
        // in the finally block, which would otherwise be refused.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkPermission(Permission p, Object context) {
            }

            public void checkExit(int status) {
                throw new ExitRefused();
            }
        });
        try {
            Thread worker = new Thread(screen, () -> {
                throw new IllegalStateException("Awaria ekranu testowa");
            });
            worker.start();
            worker.join();
            assertTrue("the handler does not end the app", exit.await(30, TimeUnit.SECONDS));
        } finally {
            System.setSecurityManager(null);
        }
        Map<String, Intent> started = new HashMap<>();
        // Keyed by class name, so the two started screens may come in either order.
        for (int i = 0; i < 2; i++) {
            Intent next = UserSteps.nextStarted(dashboard);
            started.put(next.getComponent().getClassName(), next);
        }
        assertTrue(shows(UserSteps.open(started.get(ActivityCrashScreen.class.getName())), "Awaria ekranu testowa"));
        assertTrue(shows(UserSteps.open(started.get(ErrorActivity.class.getName())), "Awaria ekranu testowa"));
        // The log lines hold a key and a value split by a tab.
        String log = new String(Files.readAllBytes(CrashReportSender.getCrashReportFile(dashboard.getExternalFilesDir(null).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("EXCEPTION_CLASS\tjava.lang.IllegalStateException"));
        assertTrue(log.contains("Awaria ekranu testowa"));
    }
}
