package in.milanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import standin.AppServer;

/**
 * Base of the app's job tests: one stand-in server for the JVM, and every outside host the app
 * calls pointed at it before any app class loads.
 */
public abstract class AppTest {

    protected static final AppServer server = AppServer.start(0);

    static {
        String base = "http://127.0.0.1:" + server.port() + "/";
        if (System.getProperty("milanor.api.url") == null) {
            System.setProperty("milanor.api.url", base + "gogo_app/");
            System.setProperty("milanor.google.url", base);
            System.setProperty("milanor.push.url", base + "fcm/send");
            System.setProperty("jalvibex.server", base);
        }
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 10 s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
