/*
 * Drives Splashscreen under Robolectric in two cases. With every permission in PERMISSIONS
 * granted, it must start LoginActivity, finish itself and leave a login form whose fields all
 * show. With only ACCESS_FINE_LOCATION withheld, it must ask for that one permission. On denial it
 * shows a dialog instead of starting LoginActivity, and it finishes once the dialog's negative
 * button is pressed. Each test grants permissions on the application's shadow before setup(),
 * because the permission request is read right after setup() returns.
 */
package in.milanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jalvibex.library.JalvibexCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start: Splashscreen launches the library, passes the permission gate and opens the login form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /**
     * The five runtime permissions the splash gate is expected to check; granting all five lets it
     * pass with no request, which allGrantedOpensTheLoginForm relies on.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void allGrantedOpensTheLoginForm() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
        assertNotNull("the library's core is launched", JalvibexCore.getInstance());
        assertEquals(splash.getResources().getColor(R.color.titlebar_color), splash.getWindow().getStatusBarColor());

        final ShadowActivity shadow = shadowOf(splash);
        // A one-slot array lets the lambda below store the started intent, since a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
        // match is kept here for the assertion and for building LoginActivity.
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        waitFor(splash::isFinishing); // Back from the login form does not return to the splash

        // The login form is built from the very intent the splash started, so any extras it
        // carried reach LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
        for (int id : new int[]{R.id.signin_email, R.id.signin_pass, R.id.checkBox, R.id.btnSignIn, R.id.register, R.id.forget_pass}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }

    @Test
    public void oneDeniedIsRequestedAndTheDenialExplained() {
        Application app = RuntimeEnvironment.getApplication();
        // ACCESS_FINE_LOCATION is withheld on purpose, so it should be the only permission the
        // splash asks for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<Splashscreen> controller = Robolectric.buildActivity(Splashscreen.class).setup();
        Splashscreen splash = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestedPermissions.length);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Robolectric does not answer permission requests itself, so the denial is delivered by
        // calling the callback directly with the request's own code and permissions.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Drains every intent started so far; none may name LoginActivity, while intents without a
        // component are allowed.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(LoginActivity.class.getName()));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted on the main looper, so finishing has happened before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
