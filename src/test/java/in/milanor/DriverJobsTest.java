/*
 * Robolectric tests that drive the driver's screens through login, the group list, the per-child
 * step buttons, location sharing, the profile forms and the not-coming and don't-pick requests,
 * then check what reached the server, the Firebase database, the local group store, the toasts and
 * the push log. Most tests build their world with trip, which signs up a driver and one parent per
 * child and fills the two shared maps, so later steps can find whose inbox or push to check.
 * Screens are reached by clicks followed by open, and dialogs are answered through ok and
 * pickDate, which idle the main looper so the click handlers run before the next assertion.
 * Firebase data is read back through fixes, statuses, newest, note and notes, which copy entries
 * into a TreeMap so that the largest key counts as the newest.
 */
package in.milanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.Location_Package.LocationMonitoringService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The driver's jobs, each from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileStreamContentResolver.class)
public class DriverJobsTest extends AppTest {

    /**
     * The four labels the status button shows in turn, in the order the aTrip test taps through
     * them; the test expects each tap to write one more status and one more parent note.
     */
    private static final String[] STEPS = {"Picked from home", "Dropped to school", "Picked from school", "Dropped to home"};

    /**
     * Child id to its parent's user id, filled by trip for each child it creates, so tests can
     * open the right parent's inbox.
     */
    private final Map<String, String> parentOf = new HashMap<>();
    /**
     * Child id to the phone its parent signed up with, used to log in as that parent.
     */
    private final Map<String, String> phoneOf = new HashMap<>();

    // ---- the jobs

    @Test
    public void homeListsTheGroupsWithCountsAndBadges_addsRenamesAndDeletesAGroup() throws Exception {
        // The driver gets one group, Morning Van, holding Ravi; the second group, Spare Van, is
        // added straight on the server and stays empty.
        String phone = newPhone();
        String driver = trip(phone, "Morning Van", "Ravi", "12.91", "77.61")[0];
        post("drivergroups.php", "user_id", driver, "school", "Spare Van");
        // A pending child entry for the driver, which the notification badge below is expected to
        // count as 1 while the pending-request badge stays 0.
        ref("driver_child", driver, "900", "status").setValue("pending");

        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        ListView groups = home.findViewById(R.id.grouplist);
        assertEquals("Morning Van", text(row(groups, 0), R.id.schoolname_listitem));
        assertEquals("Children: 1", text(row(groups, 0), R.id.noofchild));
        assertEquals("Spare Van", text(row(groups, 1), R.id.schoolname_listitem));
        NavigationView drawer = home.findViewById(R.id.drivernavigationview);
        Menu menu = drawer.getMenu();
        // The badges fill in asynchronously, so the check waits until both counters show their
        // values instead of reading them once.
        waitFor(() -> "1".equals(((TextView) menu.findItem(R.id.notification).getActionView()).getText().toString())
                && "0".equals(((TextView) menu.findItem(R.id.pendingrequest).getActionView()).getText().toString()));
        drawer.getHeaderView(0).performClick();
        assertEquals(driver, open(DriverProfile.class).getIntent().getStringExtra("driver_id"));

        // With two groups the adapter holds three rows, so index 2 is the extra row that opens the
        // add dialog.
        tap(groups, 2); // the last row adds a group
        Dialog add = alert();
        ((TextView) add.findViewById(R.id.groupname)).setText("Evening Van");
        ((android.support.v7.app.AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three groups plus the add row make four adapter entries once the new group is in the
        // list.
        waitFor(() -> groups.getAdapter().getCount() == 4);
        assertEquals("Evening Van", text(row(groups, 2), R.id.schoolname_listitem));
        assertTrue(post("api.php?action=getDriverGroups", "user_id", driver).contains("Evening Van"));

        // Gives the driver a position for today before a group is opened.
        fix(driver, today(), System.currentTimeMillis() / 1000, "12.90", "77.60");
        tap(groups, 1);
        GroupChildDriver spare = open(GroupChildDriver.class);
        // Spare Van has no children, so opening it shows this toast.
        waitFor(() -> "No child in this group.".equals(ShadowToast.getTextOfLatestToast()));
        spare.findViewById(R.id.edit_group_name_imageview).performClick();
        Dialog rename = alert();
        ((TextView) rename.findViewById(R.id.new_group_name_edittext)).setText("Noon Van");
        rename.findViewById(R.id.edit_group_done_button).performClick();
        waitFor(() -> "Noon Van".equals(text(spare, R.id.textView23)));
        // The local store keeps the renamed group in its old place: Spare Van became Noon Van
        // between Morning Van and Evening Van.
        assertEquals("[Morning Van, Noon Van, Evening Van]", localGroups(driver).keySet().toString());
        spare.findViewById(R.id.removegroup_imageview).performClick();
        // Confirms the removal dialog; the screen then finishes, and the group is gone both from
        // the server's list and from the local store.
        ok();
        waitFor(spare::isFinishing);
        String left = post("api.php?action=getDriverGroups", "user_id", driver);
        assertFalse(left.contains("Noon Van") || left.contains("Spare Van"));
        assertEquals("[Morning Van, Evening Van]", localGroups(driver).keySet().toString());
        // Opening and removing an empty group leaves no group marked active in the local store.
        assertEquals(0, DriverDBHelper.getInstance(app()).isAnyActiveGroupExists());
    }

    /**
     * Starting the driver's home starts the location service; each fix then becomes an entry under
     * the driver's day in gogoapp_driver, and after the service is destroyed no further entry is
     * added.
     */
    @Test
    public void homeStartsLocationSharingAndEachFixIsWrittenWithItsDirection() throws Exception {
        grantLocation();
        String phone = newPhone();
        String driver = driver(phone);
        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        // The home screen is expected to have started exactly this service; the same intent is
        // used to build and start it by hand so its location callbacks run in the test.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LocationMonitoringService.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<LocationMonitoringService> service =
                Robolectric.buildService(LocationMonitoringService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        fix(LocationManager.GPS_PROVIDER, 12.9100, 77.6000, 4f);
        Thread.sleep(1100); // fixes are keyed by the second
        // Moving from latitude 12.91 to 12.90 at the same longitude is due south, so the bearing
        // written below is 180.0; the speed 6f is stored as "6.0".
        fix(LocationManager.GPS_PROVIDER, 12.9000, 77.6000, 6f); // due south
        Map<String, Map<?, ?>> day = fixes(driver, 2);
        // fixes returns a TreeMap, so lastKey is the largest key, taken as the newest fix.
        Map<?, ?> last = day.get(((TreeMap<String, Map<?, ?>>) day).lastKey());
        assertEquals("12.9", last.get("latitude"));
        assertEquals("77.6", last.get("longitude"));
        assertEquals("180.0", last.get("directionTowards"));
        assertEquals("6.0", last.get("driver_speed"));
        // The time field must be three colon-separated groups of one or two digits, hour, minute
        // and second.
        assertTrue(String.valueOf(last.get("time")).matches("\\d{1,2}:\\d{1,2}:\\d{1,2}"));

        home.recreate(); // the phone turns: the new screen takes the fixes over
        Thread.sleep(1100);
        int[] changes = new int[1];
        // Firebase calls onDataChange once with the current day when the listener is added, so the
        // count starts at 1 before the new fix.
        ref("gogoapp_driver", driver, today()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                changes[0]++;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        fix(LocationManager.GPS_PROVIDER, 12.8900, 77.6000, 6f);
        // 2 means the fix after recreate was written exactly once; a second copy from the old
        // screen would make it 3.
        assertEquals(2, changes[0]); // the day as it stood, then the new fix written once

        service.destroy();
        Thread.sleep(1100);
        fix(LocationManager.GPS_PROVIDER, 12.8800, 77.6000, 6f);
        // Three fixes were stored while the service ran; the fourth, sent after destroy, must not
        // appear.
        assertEquals(3, fixes(driver, 3).size()); // no updates once the service is gone
    }

    /**
     * Ravi's pick-up point is 0.01 away in both latitude and longitude from the driver's position,
     * Asha's 0.09 and 0.10, so Ravi must be listed first.
     */
    @Test
    public void aTripOpensTheGroupNearestFirstAndStepsAChildFromHomeToSchoolAndBack() throws Exception {
        grantLocation();
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Asha", "12.99", "77.70", "Ravi", "12.91", "77.61");
        String asha = ids[1], ravi = ids[2];
        fix(ids[0], today(), System.currentTimeMillis() / 1000, "12.90", "77.60");
        GroupChildDriver group = openFirstGroup(phone);
        ArrayList<View> remove = new ArrayList<>();
        // Searching the whole window by text catches both the icon's description and a visible
        // label.
        group.getWindow().getDecorView().findViewsWithText(remove, "Remove group", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(remove.isEmpty()); // a group with children has no remove icon, nor its label
        ListView children = group.findViewById(R.id.childgroupdriverlist);
        assertEquals("Ravi", text(row(children, 0), R.id.childgroupname));
        assertEquals("Asha", text(row(children, 1), R.id.childgroupname));
        // Opening the group sends every child's parent an on-the-way push; with tokens "p-<child>"
        // each push line names the child.
        logged("push to p-" + asha + ": (Driver is on the way to pick child Asha of Green School)");
        logged("push to p-" + ravi + ": (Driver is on the way to pick child Ravi of Green School)");
        // The Group Opened note in the parent's inbox carries the child's id as its user_id.
        assertEquals(ravi, note(parentOf.get(ravi), "Group Opened").get("user_id"));

        // Each pass taps once, and the button, the newest Firebase status, the parent's note and
        // the push must all show the same step.
        for (String step : STEPS) {
            Thread.sleep(1100); // each step is keyed by its second
            status(children, "Ravi").performClick();
            assertEquals(step, status(children, "Ravi").getText().toString());
            assertEquals(step, newest(statuses(ravi)).get("status"));
            assertEquals("Ravi has been " + step, note(parentOf.get(ravi), "Status").get("message"));
            logged("push to p-" + ravi + ": (Ravi has been " + step + ") \\[android.intent.action.TrackInformation\\]");
        }
        assertEquals(5, statuses(ravi).size()); // "on the way" and the four steps
        status(children, "Ravi").performClick();
        // After Dropped to home a further tap is refused with a toast and writes no sixth status.
        assertEquals("Already Dropped to home.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, statuses(ravi).size());

        // Done finishes the screen here because Ravi has been dropped, and the local store then
        // holds no active group.
        group.findViewById(R.id.button4).performClick();
        assertTrue(group.isFinishing());
        assertEquals(0, DriverDBHelper.getInstance(app()).isAnyActiveGroupExists());
    }

    /**
     * Ravi is moved to the driver's Evening Van from his profile, then Asha is removed; the home
     * screen is expected to come back as the same instance, still sharing location.
     */
    @Test
    public void aChildIsMovedToAnotherGroupAndAnotherIsRemovedFromItsProfile_theSharingHomeComesBack() throws Exception {
        grantLocation();
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Asha", "12.99", "77.70", "Ravi", "12.91", "77.61");
        String driver = ids[0], asha = ids[1], ravi = ids[2];
        post("drivergroups.php", "user_id", driver, "school", "Evening Van");
        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        // The service is started by hand from the intent the home screen launched, so fixes are
        // stored while the child screens are open.
        Robolectric.buildService(LocationMonitoringService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        fix(LocationManager.GPS_PROVIDER, 12.9100, 77.6000, 4f);
        tap((ListView) home.findViewById(R.id.grouplist), 0);
        GroupChildDriver group = open(GroupChildDriver.class);
        ListView children = group.findViewById(R.id.childgroupdriverlist);

        DriverChildProfile profile = profile(children, "Ravi");
        ShadowDialog.getLatestDialog().findViewById(R.id.assigncabedit).performClick();
        Spinner groups = profile.findViewById(R.id.childgroupspinner);
        // Evening Van is the second entry of the group spinner; choosing it shows its name as a
        // toast.
        groups.setSelection(1);
        waitFor(() -> "Evening Van".equals(ShadowToast.getTextOfLatestToast()));
        profile.findViewById(R.id.donebutton).performClick();
        assertSame(home, open(DriverHome.class));
        Thread.sleep(1100); // fixes are keyed by the second
        // A fix written after returning home proves location sharing went on through the profile
        // screens.
        fix(LocationManager.GPS_PROVIDER, 12.9000, 77.6000, 6f); // due south
        Map<String, Map<?, ?>> day = fixes(driver, 2);
        assertEquals("180.0", day.get(((TreeMap<String, Map<?, ?>>) day).lastKey()).get("directionTowards"));
        assertTrue(post("api.php?action=getGroupChildren", "user_id", driver, "school", "Evening Van").contains(ravi));
        // Each group now holds one child: Asha stayed in Morning Van and Ravi moved.
        assertEquals("{Morning Van=1, Evening Van=1}", localGroups(driver).toString());

        profile(children, "Asha");
        ShadowDialog.getLatestDialog().findViewById(R.id.editchild).performClick();
        // Confirms the removal; the driver's Firebase entry for Asha is then gone, her parent gets
        // a note and a push, and Morning Van's local count drops to 0.
        ok();
        assertSame(home, open(DriverHome.class));
        // No stopped service means removing a child did not end location sharing.
        assertNull(shadowOf(app()).getNextStoppedService()); // sharing goes on
        logged("(child " + asha + ") removed by driver " + driver);
        assertNull(firebase("driver_child", driver, asha));
        assertEquals("Driver removed the child Asha", note(parentOf.get(asha), "Driver delete").get("message"));
        logged("push to p-" + asha + ": (Driver has removed the Asha) \\[android.intent.action.LoginActivity\\]");
        assertEquals("{Morning Van=0, Evening Van=1}", localGroups(driver).toString());
        group.findViewById(R.id.button4).performClick();
    }

    /**
     * A driver who signed up but has no details yet lands on the details form; after saving, the
     * login screen shows a toast and the server and profile show the new details.
     */
    @Test
    public void aNewDriverFillsInTheDetailsWithAPhotoAndSeesThemInTheProfile() throws Exception {
        String phone = newPhone();
        String driver = signUp(phone, "driver");
        DriverRegisterDetails form = logIn(phone, "pw1234", false, DriverRegisterDetails.class);
        // The form comes prefilled with the phone the driver signed up with.
        assertEquals(phone, text(form, R.id.etcontact));
        type(form, R.id.etname, "Kumar");
        type(form, R.id.etfather, "Raj");
        type(form, R.id.etaddress, "MG Road");
        type(form, R.id.etlicence, "KA01");
        type(form, R.id.etaadhar, "123412341234");
        type(form, R.id.et_registeredno_Register, "KA01AB1234");
        type(form, R.id.et_vehicle_type_register, "Van");
        photo(form, R.id.floatingActionButtoneditdriver);
        form.findViewById(R.id.button4).performClick();
        open(LoginActivity.class);
        assertEquals("Account created successfully. Please login to continue.", ShadowToast.getTextOfLatestToast());
        String stored = post("api.php?action=getDriverDetails", "driver_id", driver);
        assertEquals("Kumar", result(stored, "name"));
        assertEquals("123412341234", result(stored, "aadhar_number"));
        // The server stores the uploaded photo under a file name ending in .jpg.
        assertTrue(result(stored, "image").endsWith(".jpg"));

        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        ((NavigationView) home.findViewById(R.id.drivernavigationview)).getHeaderView(0).performClick();
        DriverProfile profile = open(DriverProfile.class);
        assertEquals("Kumar", text(profile, R.id.driver_name));
        // The profile shows the twelve stored digits in groups of four: 123412341234 becomes 1234
        // 1234 1234.
        assertEquals("1234 1234 1234", text(profile, R.id.driveraadhar));
        assertEquals("KA01AB1234", text(profile, R.id.etregistration_text));
    }

    /**
     * Ravi and his sister Meena share one parent, so one profile edit must give that parent one
     * push, even though the screen is recreated while the save is held.
     */
    @Test
    public void anEditedProfileIsStoredAndTheParentsOfApprovedChildrenAreTold_evenWhenThePhoneTurnsMeanwhile() throws Exception {
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Ravi", "12.91", "77.61");
        sister(ids); // Ravi's sister Meena
        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        ((NavigationView) home.findViewById(R.id.drivernavigationview)).getHeaderView(0).performClick();
        open(DriverProfile.class).findViewById(R.id.button4).performClick();
        DriverEditProfile edit = open(DriverEditProfile.class);
        assertEquals("Kumar", text(edit, R.id.etname));
        type(edit, R.id.etname, "Kumar S");
        photo(edit, R.id.floatingActionButtoneditdriver);
        // The latch is released only after recreate, so the save started by the click is still
        // pending while the screen is rebuilt.
        CountDownLatch hold = holdTasks();
        edit.findViewById(R.id.button4).performClick();
        edit.recreate();
        hold.countDown();

        DriverProfile profile = open(DriverProfile.class);
        assertEquals("Kumar S", text(profile, R.id.driver_name));
        assertEquals("Kumar S", result(post("api.php?action=getDriverDetails", "driver_id", ids[0]), "name"));
        assertEquals("Notification sent to all Parent.", ShadowToast.getTextOfLatestToast());
        assertEquals(ids[0], note(parentOf.get(ids[1]), "Driver Edit").get("user_id"));
        logged("push to p-" + ids[1] + ": (Driver has changed his Details\\.) \\[android.intent.action.showdriverprofileonnotification\\]");
        idleTwoSeconds(); // time for a second push to turn up
        // split with limit -1 keeps trailing pieces, so the piece count minus one is the number of
        // matches: a log with one such push splits into 2 pieces, giving 1.
        assertEquals(1, server.log().split("push to p-" + ids[1] + ": Driver has changed", -1).length - 1); // once for both children
    }

    /**
     * Asha and Meena share a parent and Ravi has his own; marking tomorrow as not coming must
     * write one status per child and send each parent one push, across a recreate.
     */
    @Test
    public void notComingMarksTheDayForTheGroupAndTellsEachParentOnce_evenWhenThePhoneTurnsMeanwhile() throws Exception {
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Asha", "12.99", "77.70", "Ravi", "12.91", "77.61");
        sister(ids); // Asha's sister Meena
        DriverHome home = logIn(phone, "pw1234", false, DriverHome.class);
        drawer(home, R.id.drivernavigationview, R.id.not_coming_request);
        Not_Coming_Request_Activity form = open(Not_Coming_Request_Activity.class);
        assertEquals("Message for the parents", ((TextView) form.findViewById(R.id.not_coming_message)).getHint().toString());
        ((Spinner) form.findViewById(R.id.not_coming_spinner)).setSelection(2);
        // The group spinner starts on the driver's only group.
        assertEquals("Morning Van", ((Spinner) form.findViewById(R.id.school_group_spinner)).getSelectedItem());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(form, R.id.not_coming_date, tomorrow);
        type(form, R.id.not_coming_message, "The van is at the garage");
        form.findViewById(R.id.done_button_not_coming).performClick();
        // The latch is taken after Done and released after recreate, so whatever the confirmation
        // starts is held while the screen is rebuilt.
        CountDownLatch hold = holdTasks();
        ok();
        form.recreate();
        hold.countDown();
        waitFor(form::isFinishing);

        // Firebase keys the day as year, month and day digits, while notes and pushes show it as
        // day-month-year; both are built from the same tomorrow.
        String day = new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime());
        String date = new SimpleDateFormat("dd-MM-yyyy").format(tomorrow.getTime());
        // ids[1] is Asha and ids[2] is Ravi, so both children of the group are checked.
        for (int i = 1; i <= 2; i++) {
            assertEquals("Not Coming for Pick and Drop", firebase("check_status", ids[i], day, "status_of_child", "status"));
            // Exactly one status entry for the day shows the recreate did not write a second one.
            assertEquals(1, ((Map<?, ?>) firebase("child_status", ids[i], day, "status_of_child")).size());
            assertTrue(note(parentOf.get(ids[i]), "Not Coming for Pick and Drop").get("message").toString().endsWith(
                    " on " + date + " because of the reason The van is at the garage"));
            logged("push to p-" + ids[i] + ": (Driver will not come to pick and drop the child .+ on " + date + ")");
        }
        // Asha's parent gets two inbox entries, one for Asha and one for Meena, though only one
        // push.
        assertEquals(2, notes(parentOf.get(ids[1]), "Not Coming for Pick and Drop")); // Asha's entry and Meena's
        idleTwoSeconds(); // time for a second push to turn up
        // Ravi's parent must see the push once even after waiting for a late duplicate.
        assertEquals(1, server.log().split("push to p-" + ids[2] + ": Driver will not come", -1).length - 1);
    }

    @Test
    public void parentAsksNotToPickTheChildAndTheDriverSeesTheRequest() throws Exception {
        String driverPhone = newPhone();
        String[] ids = trip(driverPhone, "Morning Van", "Ravi", "12.91", "77.61");
        String driver = ids[0], ravi = ids[1];
        // Gives the driver a token, so the parent's request can be pushed to "d-<driver>".
        ref("child_token", driver, "token").setValue("d-" + driver);
        ParentHome parentHome = logIn(phoneOf.get(ravi), "pw1234", false, ParentHome.class);
        drawer(parentHome, R.id.parent_navigationview, R.id.donypick);
        DontPick_Request form = open(DontPick_Request.class);
        assertEquals("Ravi", ((Spinner) form.findViewById(R.id.dont_pick_child_spinner)).getSelectedItem());
        Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(form, R.id.dont_pick_from_date, today);
        pickDate(form, R.id.dont_pick_to_date, tomorrow);
        type(form, R.id.dont_pick_message, "Ravi has a fever");
        form.findViewById(R.id.done_button_dont_pick).performClick();
        ok();
        assertTrue(form.isFinishing());
        // The request covers today and tomorrow, and each day gets its own dont pick status.
        for (Calendar day : new Calendar[]{today, tomorrow}) {
            String key = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
            assertEquals("dont pick", firebase("check_status", ravi, key, "status_of_child", "status"));
            assertEquals("dont pick", newest((Map<?, ?>) firebase("child_status", ravi, key, "status_of_child")).get("status"));
        }
        String from = new SimpleDateFormat("dd-MM-yyyy").format(today.getTime());
        String to = new SimpleDateFormat("dd-MM-yyyy").format(tomorrow.getTime());
        Map<?, ?> request = note(driver, "Dont Pick");
        // Joining the four fields into one string lets one assertion compare them all and show
        // every field on failure.
        assertEquals(from + "|" + to + "|Ravi has a fever|" + ravi, request.get("from") + "|" + request.get("to")
                + "|" + request.get("message") + "|" + request.get("user_id"));
        logged("push to d-" + driver + ": (Parent has asked not to pick Ravi from " + from + " to " + to + ")");

        // The parent signs out through the drawer and confirms; the login screen starts before the
        // driver logs in on the same device.
        drawer(parentHome, R.id.parent_navigationview, R.id.signout);
        ok();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        DriverHome home = logIn(driverPhone, "pw1234", false, DriverHome.class);
        drawer(home, R.id.drivernavigationview, R.id.other_notification);
        tap((ListView) open(OtherNotificationList.class).findViewById(R.id.otherootification_listview), 0);
        Intent fired = nextStarted();
        // The fired intent is resolved through the package manager, so the check holds whether it
        // names the screen by class or by action.
        assertEquals(DontPick_ChildProfile.class.getName(), app().getPackageManager().resolveActivity(fired, 0).activityInfo.name);
        DontPick_ChildProfile shown = Robolectric.buildActivity(DontPick_ChildProfile.class, fired).setup().get();
        // The request loads asynchronously, so the test waits for the message before reading the
        // other fields.
        waitFor(() -> text(shown, R.id.message_dont_pick_textview).endsWith("Ravi has a fever"));
        assertEquals("Name: Ravi", text(shown, R.id.child_name_dont_pick_textview));
        assertEquals("From: " + from, text(shown, R.id.from_date_address_dont_pick_textview));
        assertEquals("To: " + to, text(shown, R.id.to_date_dont_pick_textview));

        fix(driver, today(), System.currentTimeMillis() / 1000, "12.90", "77.60");
        tap((ListView) home.findViewById(R.id.grouplist), 0);
        GroupChildDriver group = open(GroupChildDriver.class);
        Button button = status(group.findViewById(R.id.childgroupdriverlist), "Ravi");
        // A child with a dont pick status for today gets a disabled button with this label.
        assertEquals("Dont Pick", button.getText().toString());
        assertFalse(button.isEnabled());
        // Opening the group sends no Group Opened note to Ravi's parent, since Ravi is not to be
        // picked.
        assertNull(note(parentOf.get(ravi), "Group Opened"));
        group.findViewById(R.id.button4).performClick();
    }

    // ---- the rules

    @Test
    public void doneIsRefusedWhileAChildIsPickedUpAndNotDropped_evenWhenTheScreenIsOpenedAgain() throws Exception {
        grantLocation();
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Ravi", "12.91", "77.61");
        fix(ids[0], today(), System.currentTimeMillis() / 1000, "12.90", "77.60");
        GroupChildDriver group = openFirstGroup(phone);
        Thread.sleep(1100);
        status(group.findViewById(R.id.childgroupdriverlist), "Ravi").performClick();
        group.findViewById(R.id.button4).performClick();
        // The count in the toast is the number of children picked up and not yet dropped; here
        // only Ravi.
        assertEquals("1 child remain to drop.", ShadowToast.getTextOfLatestToast());
        // Back is refused as well, so the screen stays open.
        group.findViewById(R.id.backbutton).performClick();
        assertFalse(group.isFinishing());

        // A fresh screen built from the same intent must restore Ravi's step instead of starting
        // over.
        GroupChildDriver again = Robolectric.buildActivity(GroupChildDriver.class, group.getIntent()).setup().get();
        ListView children = again.findViewById(R.id.childgroupdriverlist);
        assertEquals("Picked from home", status(children, "Ravi").getText().toString());
        again.findViewById(R.id.button4).performClick();
        assertFalse(again.isFinishing());
        Thread.sleep(1100);
        status(children, "Ravi").performClick();
        // The next tap moves Ravi one step on, after which Done is accepted.
        assertEquals("Dropped to school", newest(statuses(ids[1])).get("status"));
        again.findViewById(R.id.button4).performClick();
        assertTrue(again.isFinishing());
        assertEquals(0, DriverDBHelper.getInstance(app()).isAnyActiveGroupExists());
    }

    /**
     * After the list is re-sorted by a tap, each row's button must show its own child's step, and
     * each push must name the child whose button was tapped.
     */
    @Test
    public void aRowMovedUpAfterATapShowsItsOwnChildsStep_andEachParentIsToldTheirOwnChildsStep() throws Exception {
        grantLocation();
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Asha", "12.99", "77.70", "Ravi", "12.91", "77.61");
        String asha = ids[1], ravi = ids[2];
        fix(ids[0], today(), System.currentTimeMillis() / 1000, "12.90", "77.60");
        GroupChildDriver group = openFirstGroup(phone);
        Thread.sleep(1100);
        // Asha is tapped first, although Ravi is nearer, so she is picked up first.
        status(group.findViewById(R.id.childgroupdriverlist), "Asha").performClick();
        logged("push to p-" + asha + ": (Asha has been Picked from home)");

        // opened again: Asha (picked up) comes first, then Ravi (on the way)
        GroupChildDriver again = Robolectric.buildActivity(GroupChildDriver.class, group.getIntent()).setup().get();
        ListView children = again.findViewById(R.id.childgroupdriverlist);
        row(children, 1);
        // populateItems lays the adapter's rows out as children of the list, so getChildAt can be
        // used.
        shadowOf(children).populateItems();
        assertEquals("Asha", text(children.getChildAt(0), R.id.childgroupname));
        Thread.sleep(1100);
        children.getChildAt(0).findViewById(R.id.status).performClick(); // Asha moves below Ravi
        shadowOf(children).populateItems(); // the list lays out again; Asha's parent's token is still being read
        Button first = children.getChildAt(0).findViewById(R.id.status);
        assertEquals("Ravi", text(children.getChildAt(0), R.id.childgroupname));
        // The button now in the first row belongs to Ravi and shows his first step, not Asha's.
        assertEquals("Click If Picked", first.getText().toString());
        first.performClick();
        logged("push to p-" + asha + ": (Asha has been Dropped to school)");
        // The two pushes go to different parents, each naming only their own child's new step.
        logged("push to p-" + ravi + ": (Ravi has been Picked from home)");
        assertEquals("Picked from home", newest(statuses(ravi)).get("status"));
    }

    /**
     * Asha and Meena share one parent, who must get an on-the-way push and a Group Opened note for
     * each child.
     */
    @Test
    public void openingTheGroupTellsAParentOfTwoChildrenOfEachChild() throws Exception {
        grantLocation();
        String phone = newPhone();
        String[] ids = trip(phone, "Morning Van", "Asha", "12.99", "77.70");
        sister(ids); // Asha's sister Meena
        fix(ids[0], today(), System.currentTimeMillis() / 1000, "12.90", "77.60");
        openFirstGroup(phone);
        logged("push to p-" + ids[1] + ": (Driver is on the way to pick child Asha)");
        logged("push to p-" + ids[1] + ": (Driver is on the way to pick child Meena)");
        assertEquals(2, notes(parentOf.get(ids[1]), "Group Opened"));
    }

    /**
     * The request screen closes at once when started with the no_child flag, and a too short
     * reason is refused without writing any status.
     */
    @Test
    public void dontPickIsRefusedWithoutAChildOrWithAShortReason() throws Exception {
        DontPick_Request none = Robolectric.buildActivity(DontPick_Request.class, new Intent(app(), DontPick_Request.class)
                .putExtra("parent_id", "1").putExtra("FLAG", "no_child")).setup().get();
        assertTrue(none.isFinishing());
        assertEquals("Please add a child first.", ShadowToast.getTextOfLatestToast());

        String ravi = trip(newPhone(), "Morning Van", "Ravi", "12.91", "77.61")[1];
        ParentHome parentHome = logIn(phoneOf.get(ravi), "pw1234", false, ParentHome.class);
        drawer(parentHome, R.id.parent_navigationview, R.id.donypick);
        DontPick_Request form = open(DontPick_Request.class);
        pickDate(form, R.id.dont_pick_from_date, Calendar.getInstance());
        pickDate(form, R.id.dont_pick_to_date, Calendar.getInstance());
        type(form, R.id.dont_pick_message, "Fever");
        form.findViewById(R.id.done_button_dont_pick).performClick();
        // "Fever" is refused with this toast, while the longer reason in the earlier test passes.
        assertEquals("Reason must not be lesser than 10 words", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Nothing at all is written under the child's check_status.
        assertNull(firebase("check_status", ravi));
    }

    // ---- helpers

    /**
     * A driver with details and one group on the server holding the named children (name, pick-up
     * latitude, longitude), each with its own parent; the children are approved in Firebase and each
     * parent's device has the token "p-<child>". Gives the driver's id, then the children's.
     */
    private String[] trip(String driverPhone, String group, String... kids) throws Exception {
        // One id for the driver and one per three arguments: two children given as six strings
        // make three ids.
        String[] ids = new String[1 + kids.length / 3];
        ids[0] = driver(driverPhone);
        post("drivergroups.php", "user_id", ids[0], "school", group);
        for (int i = 0; i < kids.length; i += 3) {
            String parentPhone = newPhone();
            String parent = signUp(parentPhone, "parent");
            // Creating a child with child_id "new" makes the server assign an id, read from the
            // child_id field of the reply.
            String child = result(post("api.php?action=childinfo", "child_id", "new", "parent_id", parent,
                    "name", kids[i], "father", "Test parent", "emergency_contact", "9000000000", "address", "12 Lake View",
                    "school_name", "Green School", "school_address", "MG Road", "pick_point", "12 Lake View",
                    "latitude_pickup_point", kids[i + 1], "longtitude_pickup_point", kids[i + 2]), "child_id");
            // Assigns the child to the driver and accepts it into the group on the server;
            // Firebase then marks the driver's entry approved.
            post("api.php?action=updateChildDriver", "child_id", child, "driver_id", ids[0]);
            post("api.php?action=respondrequest", "child_id", child, "school", group, "driver_id", ids[0]);
            ref("driver_child", ids[0], child, "status").setValue("approved");
            // The token holds the child's id, so every push line in the log names the child it was
            // meant for.
            ref("child_token", parent, "token").setValue("p-" + child);
            parentOf.put(child, parent);
            phoneOf.put(child, parentPhone);
            // The child from arguments i to i+2 goes to ids[1 + i / 3]: i = 3 fills ids[2].
            ids[1 + i / 3] = child;
        }
        return ids;
    }

    /**
     * Logs in and opens the first row of the group list, which the tests rely on being the trip's
     * group.
     */
    private GroupChildDriver openFirstGroup(String driverPhone) {
        DriverHome home = logIn(driverPhone, "pw1234", false, DriverHome.class);
        tap((ListView) home.findViewById(R.id.grouplist), 0);
        return open(GroupChildDriver.class);
    }

    /** Taps the child's row and opens the bottom sheet of its profile. */
    private static DriverChildProfile profile(ListView children, String name) {
        // The row is tapped by the child's name, not by position, since the list orders children
        // by distance and step.
        tap(children, index(children, name));
        DriverChildProfile profile = open(DriverChildProfile.class);
        // The profile loads its data asynchronously, so the test waits until the name shows before
        // opening the sheet.
        waitFor(() -> text(profile, R.id.child_name_profile).endsWith(name));
        profile.findViewById(R.id.settingbutton).performClick();
        return profile;
    }

    /**
     * Returns the adapter position of the row showing the name; a name not listed fails the test
     * with an AssertionError.
     */
    private static int index(ListView children, String name) {
        row(children, 0);
        for (int i = 0; i < children.getAdapter().getCount(); i++) {
            if (name.equals(text(row(children, i), R.id.childgroupname))) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The status button of the child's row as the list draws it now. */
    private static Button status(ListView children, String name) {
        // The row is read afresh on each call, so callers see the button after the list re-sorts.
        return row(children, index(children, name)).findViewById(R.id.status);
    }

    private static void grantLocation() {
        // Both location permissions are granted to the application before a screen that shares
        // location is started.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A fix as the device's location provider reports it, after the services' update interval. */
    private static void fix(String provider, double lat, double lng, float speed) {
        // Advancing the looper clock by 21 seconds first lets any pending timed work run before
        // the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        Location location = new Location(provider);
        // The fix carries the current elapsed-realtime and wall-clock times, so it is not treated
        // as stale.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with the location manager;
        // the idle after it lets their callbacks run.
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today's fixes of the driver, by key, once there are at least n. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<?, ?>> fixes(String driver, int n) {
        // Fixes are stored under a day key of year, month and day digits.
        String today = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
        // A one-element array lets the lambda hand the map it read back out.
        Map<String, Map<?, ?>>[] day = new Map[1];
        waitFor(() -> {
            Object value = firebase("gogoapp_driver", driver, today);
            // A missing day counts as zero fixes; copying into a TreeMap sorts the keys, so
            // callers can take lastKey as the newest.
            day[0] = value == null ? new TreeMap<>() : new TreeMap<>((Map<String, Map<?, ?>>) value);
            return day[0].size() >= n;
        });
        return day[0];
    }

    private static Map<?, ?> statuses(String child) {
        // Today's status entries of the child, or null when none have been written.
        return (Map<?, ?>) firebase("child_status", child, new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()), "status_of_child");
    }

    private static Map<?, ?> newest(Map<?, ?> entries) {
        // The largest key is taken as the newest entry; the map must not be empty, or lastEntry
        // gives null.
        return (Map<?, ?>) new TreeMap<>(entries).lastEntry().getValue();
    }

    /** The newest inbox entry of the user under the title, or null. */
    private static Map<?, ?> note(String user, String title) {
        // A user with no inbox yields null.
        Map<?, ?> all = (Map<?, ?>) firebase("othernotifications", user);
        Map<?, ?> found = null;
        // Entries are walked in key order and each match replaces the last, so the match with the
        // largest key wins.
        for (Object entry : all == null ? new TreeMap<>().values() : new TreeMap<>(all).values()) {
            if (((Map<?, ?>) entry).get(title) != null) {
                found = (Map<?, ?>) ((Map<?, ?>) entry).get(title);
            }
        }
        return found;
    }

    /** How many of the user's inbox entries hold one with this title. */
    private static int notes(String user, String title) {
        int count = 0;
        // The user must already have an inbox, or the cast value is null and the loop fails.
        for (Object entry : ((Map<?, ?>) firebase("othernotifications", user)).values()) {
            // Each entry counts at most once, however many notes under that title it holds.
            count += ((Map<?, ?>) entry).containsKey(title) ? 1 : 0;
        }
        return count;
    }

    /** Meena, a sister of the trip's first child, in the driver's Morning Van and approved. */
    private void sister(String[] ids) throws Exception {
        // Meena belongs to the same parent as the trip's first child, so pushes for both go to one
        // token.
        String meena = ParentSteps.addChild(parentOf.get(ids[1]), "name", "Meena");
        post("api.php?action=updateChildDriver", "child_id", meena, "driver_id", ids[0]);
        post("api.php?action=respondrequest", "child_id", meena, "school", "Morning Van", "driver_id", ids[0]);
        ref("driver_child", ids[0], meena, "status").setValue("approved");
    }

    /** The driver's groups in the local store with their counts. */
    private static Map<String, String> localGroups(String driver) {
        // A LinkedHashMap keeps the cursor's row order, so tests can compare the keys' order by
        // string.
        Map<String, String> groups = new java.util.LinkedHashMap<>();
        Cursor c = DriverDBHelper.getInstance(app()).getSchoolNames(driver);
        while (c.moveToNext()) {
            groups.put(c.getString(c.getColumnIndex("school_group")), c.getString(c.getColumnIndex("count")));
        }
        // The cursor is closed once all rows are read.
        c.close();
        return groups;
    }

    /**
     * Presses the positive button of the latest dialog, whether it is a platform or a support
     * AlertDialog, then idles the looper so the click's work runs.
     */
    private static void ok() {
        Dialog d = alert();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calendar months start at 0, as updateDate expects, so the month is passed through unchanged.
     */
    private static void pickDate(Activity screen, int field, Calendar day) {
        screen.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The day is set on the dialog before OK is pressed, so the screen's date listener
        // receives it.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

