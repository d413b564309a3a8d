/*
 * Drives the account flows through real screens under Robolectric against AppTest's local server:
 * sign-up by OTP, parent and driver login, forgotten and changed password, logout, and no network.
 * It then checks what those flows leave in SQLite, SessionManager, the Firebase tree and the
 * server. The server keeps accounts for the whole JVM, so every test makes its own phone number
 * with newPhone. The helpers inherited from AppTest set the order of steps: a click starts a
 * screen, and open waits for that start, asserts the screen's class and builds it from the app's
 * own intent.
 */
package in.milanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;


import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.SesionManager.SessionManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileStreamContentResolver.class)
public class AccountJobsTest extends AppTest {

    /** The server lives for the whole JVM, so every test signs up its own numbers. */

    // ---- the jobs

    @Test
    public void signUpWithOtpStoresAnAccountThatLogsIn() throws Exception {
        // A fresh number, because an earlier test may already have registered the previous one.
        String phone = newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Register shows a chooser dialog, and item 0 is the parent choice, as the "parent"
        // selection checked on RegisterDetails below confirms.
        login.findViewById(R.id.register).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Parent

        EnterMobileNumber enter = open(EnterMobileNumber.class);
        type(enter, R.id.et_email, phone);
        enter.findViewById(R.id.bt_verify).performClick();

        Verify_OTP verify = open(Verify_OTP.class);
        // No SMS is sent in tests, so the code comes from the server's log.
        type(verify, R.id.et_confirm_otp, otpSentTo(phone));
        verify.findViewById(R.id.bt_confirm).performClick();

        RegisterDetails details = open(RegisterDetails.class);
        assertEquals("parent", details.getIntent().getStringExtra("selection"));
        type(details, R.id.register_name, "Asha Rao");
        type(details, R.id.register_password, "secret1");
        type(details, R.id.register_confirm, "secret1");
        details.findViewById(R.id.bt_register).performClick();
        // After registration the app must return to the login screen, and open fails if any other
        // screen starts.
        open(LoginActivity.class);

        logIn(phone, "secret1", false, ParentHome.class);
        // The session's user id is the key the parent row was stored under at login.
        Cursor parent = ParentDBHelper.getInstance(app()).getparentinfo(new SessionManager(app()).getUser_id());
        assertTrue(parent.moveToFirst());
        assertEquals("Asha Rao", parent.getString(parent.getColumnIndex("Name")));
        parent.close();
    }

    @Test
    public void parentLogsInToParentHomeWithChildrenInSqlite() throws Exception {
        String phone = newPhone();
        String uid = signUp(phone, "pw1234", "parent");
        // The child is created on the server only, so finding it in SQLite after login shows that
        // login copies the children down.
        post("api.php?action=childinfo", "child_id", "new", "parent_id", uid, "name", "Ravi", "school_name", "Green School");

        logIn(phone, "pw1234", false, ParentHome.class);
        Cursor children = ParentDBHelper.getInstance(app()).getChildNames(uid);
        assertTrue(children.moveToFirst());
        assertEquals("Ravi", children.getString(children.getColumnIndex("Name")));
        assertEquals(1, children.getCount());
        children.close();
        assertEquals("parent", new SessionManager(app()).getUserSelection());
    }

    @Test
    public void driverLogsInToDriverHomeWithDetailsInSqlite() throws Exception {
        String phone = newPhone();
        String uid = driver(phone);

        logIn(phone, "pw1234", false, DriverHome.class);
        // count closes the cursor after reading its size.
        assertEquals(1, count(DriverDBHelper.getInstance(app()).getdriverinfo(uid)));
    }

    @Test
    public void forgotPasswordSetsANewPassword() throws Exception {
        String phone = newPhone();
        signUp(phone, "old123", "parent");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The forgot-password link starts EnterMobileNumber, which resetPasswordThroughOtp expects
        // to be started already.
        login.findViewById(R.id.forget_pass).performClick();
        resetPasswordThroughOtp(phone, "new456");

        assertEquals("Reset successful.", ShadowToast.getTextOfLatestToast());
        // The server answers 409 for the old password and 200 for the new one, read from the code
        // field of login.php's reply.
        assertEquals(409, loginCode(phone, "old123"));
        assertEquals(200, loginCode(phone, "new456"));
    }

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        String phone = newPhone();
        signUp(phone, "old123", "parent");
        logIn(phone, "old123", true, ParentHome.class);
        // The method is called with a null view because the layout wires it by onClick; the
        // confirm dialog that follows leads on to EnterMobileNumber.
        Robolectric.buildActivity(ParentProfile.class).setup().get()
                .changePassword_ClickParent(null); // the button's android:onClick
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        resetPasswordThroughOtp(phone, "new456");

        assertEquals(409, loginCode(phone, "old123"));
        assertEquals(200, loginCode(phone, "new456"));
        // the remembered password follows the change
        assertEquals("new456", new SessionManager(app()).getUserDetails().getPassword());
    }

    @Test
    public void parentLogoutClearsSessionChildrenPhotosAndToken_rememberMeFillsTheForm() throws Exception {
        String phone = newPhone();
        String uid = signUp(phone, "pw1234", "parent");
        post("api.php?action=childinfo", "child_id", "new", "parent_id", uid, "name", "Ravi");
        // Remember me is on here so that the login form can be checked for the refilled fields
        // after logout.
        ParentHome home = logIn(phone, "pw1234", true, ParentHome.class);
        // A login with remember me must have written this device's token under the user id.
        assertNotNull(firebase("child_token", uid, "token"));
        ((View) home.findViewById(R.id.profilename).getParent()).performClick();
        Robolectric.buildActivity(ParentProfile.class, nextStarted()).setup().get().findViewById(R.id.button4).performClick();
        ParentDetails details = open(ParentDetails.class);
        // photo picks a generated PNG and crops it, so saving the details writes a picture file
        // for this uid.
        photo(details, R.id.floatingActionButtoneditparent);
        type(details, R.id.parentcontactedit, "9800011122");
        type(details, R.id.parentaddressedit, "7 Hill Road");
        details.findViewById(R.id.button4).performClick();
        // The picture is stored as <user_id>.png in the app's private "milanor" directory, and
        // logout must delete it.
        File photo = new File(app().getDir("milanor", Context.MODE_PRIVATE), uid + ".png");
        assertTrue(photo.exists());

        signOut(home, R.id.parent_navigationview);
        LoginActivity login = open(LoginActivity.class);

        assertLoggedOut(uid);
        assertEquals(0, count(ParentDBHelper.getInstance(app()).getChildNames(uid)));
        assertFalse(photo.exists());
        // Because remember me was on, the login screen is filled again with the phone and password
        // and the box is ticked.
        assertEquals(phone, text(login, R.id.signin_email));
        assertEquals("pw1234", text(login, R.id.signin_pass));
        assertTrue(((CheckBox) login.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void driverLogoutClearsSessionDetailsAndToken() throws Exception {
        String phone = newPhone();
        String uid = driver(phone);
        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        assertNotNull(firebase("child_token", uid, "token"));

        signOut(home, R.id.drivernavigationview);
        LoginActivity login = open(LoginActivity.class);

        assertLoggedOut(uid);
        assertEquals(0, count(DriverDBHelper.getInstance(app()).getdriverinfo(uid)));
        // Without remember me the password field stays empty after logout.
        assertEquals("", text(login, R.id.signin_pass));
    }

    @Test
    public void noNetworkSendsTheUserToCheckNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection, and LoginActivity then starts
        // Check_network_connection at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(Check_network_connection.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- the branches they rest on

    @Test
    public void wrongOtpIsRefused() throws Exception {
        String phone = newPhone();
        // The sid comes from calling otp.php directly, which skips EnterMobileNumber and builds
        // Verify_OTP with the extras that screen would pass.
        String sid = new JSONObject(post("otp.php", "email", phone)).getJSONObject("result").getString("sid");
        Intent intent = new Intent(app(), Verify_OTP.class).putExtra("sid", sid).putExtra("selection", "parent");
        Verify_OTP verify = Robolectric.buildActivity(Verify_OTP.class, intent).setup().get();
        String otp = otpSentTo(phone);
        // Whatever code was sent, the code typed differs from it: 111111 if the real one is
        // 000000, else 000000.
        type(verify, R.id.et_confirm_otp, otp.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.bt_confirm).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Conflict. OTP does not match. ", ShadowToast.getTextOfLatestToast());
        // A refused OTP must start no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        String phone = newPhone();
        signUp(phone, "pw1234", "parent");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.signin_email, phone);
        type(login, R.id.signin_pass, "wrong");
        login.findViewById(R.id.btnSignIn).performClick();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid mobile number or password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // After a refusal the sign-in button is enabled again and no login is stored in the
        // session.
        assertTrue(login.findViewById(R.id.btnSignIn).isEnabled());
        assertFalse(new SessionManager(app()).getUserLogginIn());
    }

    @Test
    public void driverWithoutDetailsIsSentToDriverRegisterDetails() throws Exception {
        String phone = newPhone();
        String uid = signUp(phone, "pw1234", "driver");

        // A driver with no stored details goes to DriverRegisterDetails, which receives the user
        // id and phone as extras.
        Intent next = logIn(phone, "pw1234", false, DriverRegisterDetails.class).getIntent();
        assertEquals(uid, next.getStringExtra("user_id"));
        assertEquals(phone, next.getStringExtra("phone"));
    }

    @Test
    public void restartWhileLoggedInGoesStraightToTheRightHome() throws Exception {
        String parent = newPhone();
        String driver = newPhone();
        String parentId = signUp(parent, "pw1234", "parent");
        post("api.php?action=childinfo", "child_id", "new", "parent_id", parentId, "name", "Ravi");
        driver(driver);

        logIn(parent, "pw1234", false, ParentHome.class);
        // With a login in the session, starting LoginActivity goes straight to the right home:
        // ParentHome with FLAG "child" for a parent.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent home = nextStarted();
        assertEquals(ParentHome.class.getName(), home.getComponent().getClassName());
        assertEquals("child", home.getStringExtra("FLAG"));

        // The parent's session is cleared first so that the second restart reflects only the
        // driver's login.
        new SessionManager(app()).logoutUser();
        logIn(driver, "pw1234", false, DriverHome.class);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(DriverHome.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- helpers

    private static int loginCode(String phone, String password) throws Exception {
        // Posts to login.php directly, so a password can be tried without going through the
        // screens.
        return new JSONObject(post("login.php", "email", phone, "password", password)).getInt("code");
    }

    /** The OTP that the server would have sent by SMS, read from its log. */
    private String otpSentTo(String phone) {
        // The loop keeps the last match, so a phone that was sent several codes, such as at
        // sign-up and then at reset, gets the newest one.
        Matcher m = Pattern.compile("OTP for " + phone + ": (\\d+)").matcher(server.log());
        String otp = null;
        while (m.find()) {
            otp = m.group(1);
        }
        // Fails the test if the server logged no code for this phone.
        assertNotNull("no OTP logged for " + phone, otp);
        return otp;
    }

    /** From an open EnterMobileNumber start on (forgot or change password) to the login screen. */
    private void resetPasswordThroughOtp(String phone, String newPassword) {
        // Needs EnterMobileNumber to have been started already; the steps end once the app has
        // returned to the login screen.
        EnterMobileNumber enter = open(EnterMobileNumber.class);
        type(enter, R.id.et_email, phone);
        enter.findViewById(R.id.bt_verify).performClick();
        Verify_OTP verify = open(Verify_OTP.class);
        type(verify, R.id.et_confirm_otp, otpSentTo(phone));
        verify.findViewById(R.id.bt_confirm).performClick();
        ResetPass reset = open(ResetPass.class);
        type(reset, R.id.et_newpassreset, newPassword);
        type(reset, R.id.et_retypepass, newPassword);
        reset.findViewById(R.id.bt_resetpass).performClick();
        open(LoginActivity.class);
    }

    /**
     * Taps the drawer's sign-out item and confirms the dialog that follows.
     */
    private void signOut(Activity home, int navigationViewId) {
        ((NavigationView) home.findViewById(navigationViewId)).getMenu().performIdentifierAction(R.id.signout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * After logout the session must be marked logged out with an empty user id, and the Firebase
     * token node for the uid must be gone.
     */
    private void assertLoggedOut(String uid) {
        SessionManager session = new SessionManager(app());
        assertFalse(session.getUserLogginIn());
        assertEquals("", session.getUser_id());
        assertNull(firebase("child_token", uid));
    }

    /**
     * Closes the cursor itself so callers can count in a single expression.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

}
