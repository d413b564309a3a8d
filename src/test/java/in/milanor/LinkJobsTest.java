/*
 * Exercises linking a parent's child to a driver end to end: search by phone, the OTP request and
 * its verification, the driver's pending list, adding the child to a driver group, and Firebase
 * pushes and token refreshes. Records are set up through the server helpers and Firebase refs, and
 * the app is driven through its screens. Each outcome is read back from Firebase, the server log,
 * SQLite or the notification shown. requestDriver and searchDriverForNewChild build the shared
 * starting point for the OTP tests. service finds a messaging service the way the push library
 * does, through the manifest, and tapOfNotification checks a shown body and returns the intent its
 * tap sends.
 */
package in.milanor;

import static in.milanor.ParentSteps.addChild;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.milanor.CutomClasses.FireIDServic;
import in.milanor.CutomClasses.FireMsgService;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.GetSetForParentFirebase;
import in.milanor.SesionManager.SessionManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Parent and driver linked, each job from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest extends AppTest {

    // ---- the jobs

    @Test
    public void parentFindsADriverByPhone_anUnknownPhoneGetsAnInvitation() throws Exception {
        String driverPhone = newPhone();
        // driver registers a driver whose name and registration number the search result below
        // must show.
        driver(driverPhone);
        SearchDriver search = searchDriverForNewChild(newPhone());

        type(search, R.id.drivernumber, driverPhone);
        search.findViewById(R.id.SEARCH).performClick();
        // A known number opens Driverparentinfo with that driver's details.
        Driverparentinfo shown = open(Driverparentinfo.class);
        assertEquals("Kumar", text(shown, R.id.driver_name));
        assertEquals("KA01AB1234", text(shown, R.id.etregistration_verify_textView));

        String unknown = newPhone();
        type(search, R.id.drivernumber, unknown);
        search.findViewById(R.id.SEARCH).performClick();
        ((AlertDialog) alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An unknown number raises an invitation dialog, and confirming it sends an SMS; the
        // captured text is the parent's name.
        assertEquals("Test parent", logged("SMS to " + unknown + ": (.+) \\(user"));
        // The toast comes after the send, so the test waits for it rather than reading it at once.
        waitFor(() -> "Link has been sent to driver.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void parentRequestsTheDriverAndVerifiesTheOtpTheDriverWasSent() throws Exception {
        String[] ids = new String[3];
        // requestDriver fills ids in the order driver, parent, child.
        VerifyDriver verify = requestDriver(ids);
        String driver = ids[0], child = ids[2];
        assertEquals("pending", firebase("driver_child", driver, child, "status"));
        // The six-digit group captures the OTP from the push to the driver's token, whose action
        // names the driver's NotificationData screen.
        String otp = logged("push to driver-token: .*OTP (\\d{6}) .*\\[android.intent.action.NotificationData\\]");
        // The OTP in the push must be the one stored on the driver_child record.
        assertEquals(firebase("driver_child", driver, child, "otp"), otp);

        type(verify, R.id.getotp, otp);
        verify.findViewById(R.id.verify).performClick();
        ParentHome home = open(ParentHome.class);
        assertEquals("verified", firebase("driver_child", driver, child, "status"));
        // Each logged call waits for a matching line; this one proves the server recorded the
        // link.
        logged("(child " + child + " linked to driver " + driver + ")");
        logged("push to driver-token: (Ravi has been verified successfully).*\\[android.intent.action.Request_Child_List\\]");
        View row = row((ListView) home.findViewById(R.id.listviewchild_parent), 0);
        // Once the child is verified, the row hides its assign-driver icon and shows the status
        // block instead.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.assigndriver).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.statusrelative).getVisibility());
    }

    @Test
    public void driverSeesThePendingRequestWithItsOtpAndTheChildsDetails() throws Exception {
        String driverPhone = newPhone();
        String driver = driver(driverPhone);
        String child = addChild(signUp(newPhone(), "parent"), "name", "Ravi", "school_address", "MG Road", "pick_point", "12 Lake View");
        // This is two hours and one minute before now, in the 12-hour AM/PM format stored on the
        // record; the extra minute keeps the age above two hours, so the details screen reads "2
        // hrs ago.".
        String twoHoursAgo = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa")
                .format(System.currentTimeMillis() - 2 * 3600 * 1000 - 60000);
        // The constructor takes date added, status, OTP and group name; "none" stands for no group
        // yet.
        ref("driver_child", driver, child).setValue(new GetSetForParentFirebase(twoHoursAgo, "pending", "654321", "none"));

        DriverHome home = logIn(driverPhone, "pw1234", false, DriverHome.class);
        drawer(home, R.id.drivernavigationview, R.id.notification);
        NotificationData pending = open(NotificationData.class);
        ListView list = pending.findViewById(R.id.notificationdatalist);
        View row = row(list, 0);
        assertEquals("Ravi", text(row, R.id.childnamenotificationdriver));
        assertEquals("MG Road", text(row, R.id.childschoolnotificationdriver));
        // The row shows the stored OTP in its request-id field.
        assertEquals("654321", text(row, R.id.requestidnotification));

        tap(list, 0);
        Show_ChildDetailsNotification details = open(Show_ChildDetailsNotification.class);
        assertEquals("Ravi", text(details, R.id.childnameaddchildtv));
        assertEquals("12 Lake View", text(details, R.id.addpickaddresstv));
        assertEquals("2 hrs ago.", text(details, R.id.timenOtificationtextview));

        ref("driver_child", driver, child, "status").setValue("verified"); // none pending: the row goes
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());

        // The latch from holdTasks is held while the status goes to pending and back to verified,
        // so the details work for that short-lived request completes only after the request is no
        // longer pending.
        CountDownLatch hold = holdTasks();
        ref("driver_child", driver, child, "status").setValue("pending"); // asked again, and verified
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ref("driver_child", driver, child, "status").setValue("verified"); // before the details come
        hold.countDown();
        // Once the held work completes and an adapter is set, the late details must not bring the
        // row back.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getCount());

        ref("driver_child", driver, child, "status").setValue("pending");
        waitFor(() -> list.getCount() == 1);
        pending.recreate(); // the phone turns: the old screen stops following the requests
        ref("driver_child", driver, child, "status").setValue("verified");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // list still belongs to the instance that recreate replaced, and after the next status
        // change its adapter is left as it was.
        assertNotNull(list.getAdapter());
    }

    @Test
    public void driverAcceptsAVerifiedChildIntoAGroupAndTheParentIsNotified() throws Exception {
        String driverPhone = newPhone();
        String driver = driver(driverPhone);
        // The driver gets one group named Morning Van, so the spinner holds that group before its
        // "Create Group" entry.
        post("drivergroups.php", "user_id", driver, "school", "Morning Van");
        String parent = signUp(newPhone(), "parent");
        String child = addChild(parent, "name", "Ravi", "school_name", "Green School");
        post("api.php?action=updateChildDriver", "child_id", child, "driver_id", driver);
        // A verified request puts the child in the driver's Request_Child_List.
        ref("driver_child", driver, child).setValue(new GetSetForParentFirebase("2030-01-01 09:00:00 AM", "verified", "654321", "none"));
        // This is the parent's push token, which the "added in the group" push goes to.
        ref("child_token", parent, "token").setValue("parent-token");

        DriverHome home = logIn(driverPhone, "pw1234", false, DriverHome.class);
        drawer(home, R.id.drivernavigationview, R.id.pendingrequest);
        tap((ListView) open(Request_Child_List.class).findViewById(R.id.listviewnotification), 0);
        AddChildToGroup add = open(AddChildToGroup.class);
        assertEquals("Green School", text(add, R.id.addchildschoolname));
        Spinner spinner = add.findViewById(R.id.spinnerchildgroup);
        assertEquals("Morning Van", spinner.getSelectedItem());
        spinner.setSelection(1); // "Create Group"
        Dialog create = alert();
        ((TextView) create.findViewById(R.id.groupname)).setText("Van");
        ((android.support.v7.app.AlertDialog) create).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Van" has three letters, under the five the dialog requires, so it is refused with a
        // toast and the spinner falls back to the existing group.
        waitFor(() -> "School name shouldn't be lesser than 5 letters.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Morning Van", spinner.getSelectedItem());
        // button4 adds the child to the group still selected, Morning Van.
        add.findViewById(R.id.button4).performClick();

        open(DriverHome.class);
        logged("(child " + child + " added to group Morning Van of driver " + driver + ")");
        assertEquals("approved", firebase("driver_child", driver, child, "status"));
        assertEquals("Morning Van", firebase("driver_child", driver, child, "group_name"));
        // The driver's local database now counts one child in that group.
        Cursor groups = DriverDBHelper.getInstance(app()).getSchoolNames(driver);
        assertTrue(groups.moveToFirst());
        assertEquals("1", groups.getString(groups.getColumnIndex("count")));
        logged("push to parent-token: (Ravi has been added in the group by driver\\.) \\[android.intent.action.LoginActivity\\]");
        Map<?, ?> notes = (Map<?, ?>) firebase("othernotifications", parent);
        // Inbox entries are keyed first by timestamp and then by title; the only entry under the
        // parent is taken.
        Map<?, ?> note = (Map<?, ?>) ((Map<?, ?>) notes.values().iterator().next()).get("Child added by driver in group");
        assertEquals(child, note.get("user_id"));
        String approved = (String) firebase("driver_child", driver, child, "date_approved");
        // date_approved must lie within a minute of now, parsed with the same 12-hour pattern.
        assertTrue(Math.abs(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa").parse(approved).getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void aPushReachesFireMsgServiceAndItsTapOpensTheScreenItsActionNames() throws Exception {
        String child = addChild(signUp(newPhone(), "parent"), "name", "Ravi", "school_name", "Green School");
        Map<String, String> data = new HashMap<>();
        data.put("user_id", child);
        FirebaseMessagingService service = service("com.google.firebase.MESSAGING_EVENT");
        assertEquals(FireMsgService.class, service.getClass());
        // The third argument is the click action, which decides the screen that the notification's
        // tap opens.
        service.onMessageReceived(new RemoteMessage(data, "Ravi's pick-up point changed", "android.intent.action.show_child_profile"));

        Intent tap = tapOfNotification("Ravi's pick-up point changed");
        assertEquals(child, tap.getStringExtra("user_id"));
        // The tap intent carries the child id and resolves to Show_Child_Details through the
        // manifest.
        assertEquals(Show_Child_Details.class.getName(), app().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        Show_Child_Details screen = Robolectric.buildActivity(Show_Child_Details.class, tap).setup().get();
        // endsWith leaves room for any label the field shows before the name.
        waitFor(() -> text(screen, R.id.child_name_profile_edittext).endsWith("Ravi"));
        assertTrue(text(screen, R.id.child_school_name_edittext).endsWith("Green School"));

        post("api.php?action=deleteChildbyParent", "child_id", child); // a later tap finds no child
        Show_Child_Details gone = Robolectric.buildActivity(Show_Child_Details.class, tap).setup().get();
        // The loading dialog closing marks the end of the lookup; the name stays empty because the
        // child no longer exists.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(gone, R.id.child_name_profile_edittext));
    }

    @Test
    public void aDataOnlyPushShowsNothing_aSecondPushBeforeTheFirstIsTappedOpensWithItsOwnId() throws Exception {
        FirebaseMessagingService service = service("com.google.firebase.MESSAGING_EVENT");
        Map<String, String> first = new HashMap<>(), second = new HashMap<>();
        first.put("user_id", "11");
        second.put("user_id", "12");
        service.onMessageReceived(new RemoteMessage(first, "Asha's pick-up point changed", "android.intent.action.show_child_profile"));
        // The anonymous subclass returns no notification part, so the service posts nothing for
        // this message.
        service.onMessageReceived(new RemoteMessage(second, null, null) {
            @Override
            public RemoteMessage.Notification getNotification() {
                return null; // a push with a data payload only
            }
        });
        // The notification still shown is the first one, with user id 11.
        assertEquals("11", tapOfNotification("Asha's pick-up point changed").getStringExtra("user_id"));
        service.onMessageReceived(new RemoteMessage(second, "Ravi's pick-up point changed", "android.intent.action.show_child_profile"));
        // The second shown push brings its own intent with user id 12, not the first one's extras.
        assertEquals("12", tapOfNotification("Ravi's pick-up point changed").getStringExtra("user_id"));
    }

    @Test
    public void aNewTokenReachesFireIDServicAndGoesUnderChildToken() throws Exception {
        // The session's user id "77" is the key the new token must be stored under.
        new SessionManager(app()).setUser_Id("77", "parent");
        FirebaseMessagingService service = service("com.google.firebase.INSTANCE_ID_EVENT");
        assertEquals(FireIDServic.class, service.getClass());
        String token = FirebaseInstanceId.getInstance().getToken();
        service.onNewToken(token);
        // child_token/77/token holds the exact token passed to onNewToken.
        assertEquals(token, firebase("child_token", "77", "token"));
    }

    // ---- the rules

    @Test
    public void aWrongOtpIsRefused_aRequestOlderThanAnHourHasExpired() throws Exception {
        String[] ids = new String[3];
        VerifyDriver verify = requestDriver(ids);
        type(verify, R.id.getotp, "000000"); // the app's OTPs run from 100000 to 999999
        verify.findViewById(R.id.verify).performClick();
        waitFor(() -> "You entered wrong otp. Please check otp again.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused OTP starts no screen and leaves the request pending.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("pending", firebase("driver_child", ids[0], ids[2], "status"));

        // within the hour the parent's row goes back to the OTP screen; after it, to a new search
        ListView list = Robolectric.buildActivity(ParentHome.class).setup().get().findViewById(R.id.listviewchild_parent);
        // On a fresh dashboard the row's icon decides from the stored request; within the hour it
        // leads back to VerifyDriver.
        row(list, 0).findViewById(R.id.assigndriver).performClick();
        assertEquals(VerifyDriver.class.getName(), nextStarted().getComponent().getClassName());
        // Going back 3601 seconds puts the request one second past the hour.
        String anHourAgo = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa").format(System.currentTimeMillis() - 3601 * 1000);
        ref("driver_child", ids[0], ids[2], "date_added").setValue(anHourAgo);
        row(list, 0).findViewById(R.id.assigndriver).performClick();
        assertEquals(SearchDriver.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Your last OTP request has been expired. Please request again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOtpForARequestNoLongerStoredIsRefused() throws Exception {
        String[] ids = new String[3];
        VerifyDriver verify = requestDriver(ids);
        // The request is removed after VerifyDriver opened, so the typed OTP, here 123456, has
        // nothing to match.
        ref("driver_child", ids[0], ids[2]).removeValue();
        type(verify, R.id.getotp, "123456");
        verify.findViewById(R.id.verify).performClick();
        waitFor(() -> "You entered wrong otp. Please check otp again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aChildTheServerRefusesIsNotStoredInTheGroup() throws Exception {
        String driverPhone = newPhone();
        String driver = driver(driverPhone);
        post("drivergroups.php", "user_id", driver, "school", "Morning Van");
        String child = addChild(signUp(newPhone(), "parent"), "name", "Ravi", "school_name", "Green School");
        post("api.php?action=updateChildDriver", "child_id", child, "driver_id", driver);
        ref("driver_child", driver, child).setValue(new GetSetForParentFirebase("2030-01-01 09:00:00 AM", "verified", "654321", "none"));
        drawer(logIn(driverPhone, "pw1234", false, DriverHome.class), R.id.drivernavigationview, R.id.pendingrequest);
        tap((ListView) open(Request_Child_List.class).findViewById(R.id.listviewnotification), 0);
        AddChildToGroup add = open(AddChildToGroup.class);
        post("api.php?action=deleteChildbyParent", "child_id", child); // the parent removes the child meanwhile
        add.findViewById(R.id.button4).performClick();
        // The server refuses the add, and the toast is waited for because the call completes after
        // the click returns.
        waitFor(() -> "Some error occur.".equals(ShadowToast.getTextOfLatestToast()));
        // When the server refuses, no SQLite child profile is written.
        assertEquals(0, DriverDBHelper.getInstance(app()).getChildprofile(child).getCount());
    }

    @Test
    public void aPendingRequestWhoseChildIsGoneShowsNoRow() throws Exception {
        String driverPhone = newPhone();
        String driver = driver(driverPhone);
        String child = addChild(signUp(newPhone(), "parent"), "name", "Ravi");
        ref("driver_child", driver, child).setValue(new GetSetForParentFirebase("2030-01-01 09:00:00 AM", "pending", "654321", "none"));
        post("api.php?action=deleteChildbyParent", "child_id", child); // the request had expired, so it stayed

        DriverHome home = logIn(driverPhone, "pw1234", false, DriverHome.class);
        drawer(home, R.id.drivernavigationview, R.id.notification);
        ListView list = open(NotificationData.class).findViewById(R.id.notificationdatalist);
        // Waiting for an adapter makes the empty count reflect a finished load rather than a list
        // that is not yet filled.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aPushWithoutAnActionOpensTheInbox() throws Exception {
        // With no click action, the tap falls back to the inbox.
        service("com.google.firebase.MESSAGING_EVENT").onMessageReceived(new RemoteMessage(new HashMap<>(), "Driver will not come today.", null));
        Intent tap = tapOfNotification("Driver will not come today.");
        assertEquals(OtherNotificationList.class.getName(), app().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    // ---- helpers

    /** A parent with a child Ravi logs in and taps the child's assign-driver icon. */
    private SearchDriver searchDriverForNewChild(String parentPhone) throws Exception {
        addChild(signUp(parentPhone, "parent"), "name", "Ravi", "school_address", "MG Road", "pick_point", "12 Lake View");
        ParentHome home = logIn(parentPhone, "pw1234", false, ParentHome.class);
        // The assign-driver icon on the first child row opens SearchDriver.
        row((ListView) home.findViewById(R.id.listviewchild_parent), 0).findViewById(R.id.assigndriver).performClick();
        return open(SearchDriver.class);
    }

    /** The parent finds a driver (whose device has a token) and confirms; ids = driver, parent, child. */
    private VerifyDriver requestDriver(String[] ids) throws Exception {
        String driverPhone = newPhone();
        ids[0] = driver(driverPhone);
        ref("child_token", ids[0], "token").setValue("driver-token");
        SearchDriver search = searchDriverForNewChild(newPhone());
        // After the log-in the session holds the parent's id.
        ids[1] = new SessionManager(app()).getUser_id();
        type(search, R.id.drivernumber, driverPhone);
        search.findViewById(R.id.SEARCH).performClick();
        Driverparentinfo shown = open(Driverparentinfo.class);
        // The child id comes from the intent that opened Driverparentinfo.
        ids[2] = shown.getIntent().getStringExtra("child_id");
        // button4_driverinof confirms the request, which pushes the OTP to the driver and opens
        // VerifyDriver.
        shown.findViewById(R.id.button4_driverinof).performClick();
        return open(VerifyDriver.class);
    }

    /** The service the manifest registers for a Firebase event action, as the push library finds it. */
    private static FirebaseMessagingService service(String action) throws Exception {
        List<ResolveInfo> found = app().getPackageManager()
                .queryIntentServices(new Intent(action).setPackage(app().getPackageName()), 0);
        // Exactly one service must answer the action, the one the push library would pick.
        assertEquals(1, found.size());
        Class<? extends Service> cls = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        // create runs onCreate, so the service is ready for onMessageReceived or onNewToken.
        return (FirebaseMessagingService) Robolectric.buildService(cls).create().get();
    }

    /** The intent that a tap on the shown notification sends. */
    private static Intent tapOfNotification(String body) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push checked here is read from notification id 1410; after a second shown push
        // that id holds the second one.
        Notification shown = shadowOf(manager).getNotification(1410);
        assertEquals(body, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one wrapped in the notification's content PendingIntent, which a
        // tap would send.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }
}
