/*
 * Runs the app under Robolectric from Splashscreen with StartTest's permissions granted, follows
 * it to the login screen and prints the visible text of each screen. Each screen is built from the
 * intent the previous one started, found by polling with waitFor. If the phone system property is
 * set, it fills the login form, signs in and prints whichever screen the app starts next.
 */
package in.milanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: runs the app under Robolectric from Splashscreen with every
 * permission granted, follows it to the login screen and prints what each screen shows. With
 * -Dphone and -Dpassword it signs in and prints the home screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTest {

    @Test
    public void start() {
        // Permissions are granted up front so no permission prompt interrupts the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        System.out.println("server: " + System.getProperty("milanor.api.url"));
        Activity screen = Robolectric.buildActivity(Splashscreen.class).setup().get();
        print(screen);
        final Activity splash = screen;
        final Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The splash screen's next intent is used as given, assumed to lead to the login screen.
        screen = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
        print(screen);

        String phone = System.getProperty("phone");
        if (phone != null) {
            ((TextView) screen.findViewById(R.id.signin_email)).setText(phone);
            ((TextView) screen.findViewById(R.id.signin_pass)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btnSignIn).performClick();
            final Activity login = screen;
            waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
            // The next screen is not fixed, so its class is looked up from the name in the intent.
            print(Robolectric.buildActivity(classOf(next[0]), next[0]).setup().get());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, skipping invisible views together with everything inside
     * them. A TextView prints its text, or its hint when it is empty, and prints nothing if both
     * are empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
