/*
 * Runs the parent's side of the app: dashboard rows with live status, progress, light and ETA,
 * adding, editing and removing a child, the child and driver profiles, the parent's own profile,
 * and place search on the map screens. family and travellingToSchool build a parent, an approved
 * driver and a child through the server and Firebase. status and fix write the child's day and the
 * driver's position, which the dashboard follows. Location comes from a simulated GPS: device
 * grants permission and enables the provider before every test, and standAt and pickHere move the
 * device so the map screens resolve an address. Results are read back from the server's child
 * list, the parent's SQLite tables, Firebase and the server log.
 */
package in.milanor;

import static in.milanor.ParentSteps.addChild;
import static in.milanor.ParentSteps.firebaseSet;
import static in.milanor.ParentSteps.firstChildRow;
import static in.milanor.ParentSteps.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import in.milanor.CutomClasses.Singleton_LatLong;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.Location_Package.GetCurrentLocation;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The parent's dashboard, children and profile, from the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileStreamContentResolver.class)
public class ParentJobsTest extends AppTest {

    /**
     * These are the child's stored school and pick-up coordinates; travellingToSchool places the
     * driver relative to SCHOOL_LAT.
     */
    private static final String SCHOOL_LAT = "13.3100", SCHOOL_LNG = "77.3100";
    private static final String PICK_LAT = "13.3300", PICK_LNG = "77.3300";
    /** Where the device stands when the parent picks new addresses on the map. */
    private static final String NEW_SCHOOL_LAT = "13.4100", NEW_SCHOOL_LNG = "77.4100";
    /**
     * pickHere waits on the first four characters, "13.4", which sets these points apart from the
     * stored 13.3 pairs.
     */
    private static final String NEW_PICK_LAT = "13.4300", NEW_PICK_LNG = "77.4300";

    /**
     * These are filled by family or by the test itself, then read by openEdit, status, children
     * and the assertions.
     */
    private String parentPhone, parentId, driverId, childId;

    @Before
    public void device() throws Exception {
        // The permissions are granted before every test, so screens that request location run
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With GPS enabled, the positions simulated in standAt reach the app's location listeners.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // ---- the jobs

    @Test
    public void dashboardShowsEachChildsLiveStatusAndEtaAndOpensTheProfile() throws Exception {
        travellingToSchool();
        ParentHome home = logIn(parentPhone, "pw1234", false, ParentHome.class);

        View row = firstChildRow(home);
        assertEquals("Ravi", shown(row, R.id.childname_list));
        // A school name longer than ten characters shows its first ten characters followed by
        // "...".
        assertEquals("Green Vall...", shown(row, R.id.schoolname_child));
        // 5 km at 30 km/h gives 10 mins; the test waits because the ETA arrives after the row is
        // drawn.
        waitFor(() -> shown(row, R.id.eta).equals("ETA : 10 mins (as of 8:0:0)"));
        assertEquals("Traveling to School", shown(row, R.id.childstatus));
        // Progress and the green light follow the latest status, "Picked from home", with a driver
        // position a minute old.
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.progressstatus)).getProgress());
        assertEquals(R.drawable.statusgreen, light(row));

        TextView name = home.findViewById(R.id.profilename);
        assertEquals("Test parent", name.getText().toString());
        ((View) name.getParent()).performClick();
        assertEquals("Test parent", text(open(ParentProfile.class), R.id.parentnameprofile));
    }

    @Test
    public void plusAddsAChildOnTheServerInSqliteAndOnTheDashboard() throws Exception {
        parentPhone = newPhone();
        parentId = signUp(parentPhone, "parent");
        ParentHome home = logIn(parentPhone, "pw1234", false, ParentHome.class);
        shadowOf(home).clickMenuItem(R.id.plus);
        // The plus menu item starts ChildDetails; the form is built from that started intent as a
        // controller, so pickHere can pause and resume it.
        ActivityController<ChildDetails> form = Robolectric.buildActivity(ChildDetails.class, nextStarted()).setup();
        ChildDetails add = form.get();
        type(add, R.id.addchildname, "Asha");
        type(add, R.id.addchildfather, "Mohan");
        type(add, R.id.addchildmother, "Lata");
        type(add, R.id.addchildaddress, "4 Lake View");
        type(add, R.id.addchildemergencycontact, "9811122233");
        type(add, R.id.addschoolname, "Hill School");
        // pickHere returns the address text that the map screen handed back.
        String school = pickHere(form, R.id.addschooladdress, NEW_SCHOOL_LAT, NEW_SCHOOL_LNG, SchoolTrack.class);
        String pick = pickHere(form, R.id.addpickpoint, NEW_PICK_LAT, NEW_PICK_LNG, PickTrack.class);
        click(add, "Save");

        // The new child is the first row of the dashboard reopened after Save.
        assertEquals("Asha", shown(firstChildRow(open(ParentHome.class)), R.id.childname_list));
        JSONObject saved = children().getJSONObject(0);
        assertEquals("Asha", saved.getString("Name"));
        assertEquals(school, saved.getString("School_address"));
        // The pick-up longitude sent is the device's position when the pick-up point was chosen,
        // NEW_PICK_LNG.
        assertEquals(77.43, Double.parseDouble(saved.getString("Longtitude_pickup_point")), 1e-9);
        Cursor row = ParentDBHelper.getInstance(add).getchildinfo(saved.getString("Child_id"));
        assertTrue(row.moveToFirst());
        assertEquals(pick, row.getString(row.getColumnIndex("Pickup_point")));
        // The SQLite row is tied to the logged-in parent.
        assertEquals(parentId, row.getString(row.getColumnIndex("parent_id")));
    }

    @Test
    public void childInformationShowsTheLinkedDriversName() throws Exception {
        family("Ravi", true);
        firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class)).findViewById(R.id.childname_list).performClick();
        ChildInformation info = open(ChildInformation.class);
        assertEquals("Mohan", text(info, R.id.childfatherinfo));
        // The driver's name comes from the storeDriverDetails call in family and arrives after the
        // screen opens.
        waitFor(() -> text(info, R.id.childriverinfo).equals("Suresh"));
    }

    /** A linked driver who has stored no details yet: the profile's wait ends, its fields stay empty. */
    @Test
    public void driverProfileOfADriverWithoutDetailsEndsItsWait() throws Exception {
        parentPhone = newPhone();
        String child = addChild(signUp(parentPhone, "parent"), "name", "Ravi", "school_address", "MG Road", "pick_point", "12 Park Street");
        // This driver signs up but never calls storeDriverDetails.
        String driver = signUp(newPhone(), "driver");
        post("api.php?action=updateChildDriver", "child_id", child, "driver_id", driver);
        firebaseSet(map("status", "approved", "date_added", "2024-01-01 08:00:00 AM", "otp", "123456"), "driver_child", driver, child);
        firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class)).findViewById(R.id.childname_list).performClick();
        // The driver block on the child's information screen opens the driver's profile.
        open(ChildInformation.class).findViewById(R.id.child_info_reltve_layout).performClick();
        ShowDriverProfileOnNotification profile = open(ShowDriverProfileOnNotification.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(profile, R.id.driver_name_edit));
    }

    @Test
    public void editChildSavesCroppedPhotoAndAddressesAndNotifiesTheDriver() throws Exception {
        // The addresses are left empty, so only the map picks below fill them.
        family("Ravindranath", false);
        ActivityController<EditChild> form = openEdit();
        EditChild edit = form.get();
        // photo supplies an image through the floating button, and Save uploads it with the rest.
        photo(edit, R.id.floatingActionButtoneditchildparent);
        String school = pickHere(form, R.id.editschooladdress, NEW_SCHOOL_LAT, NEW_SCHOOL_LNG, SchoolTrack.class);
        String pick = pickHere(form, R.id.pickpoint, NEW_PICK_LAT, NEW_PICK_LNG, PickTrack.class);
        click(edit, "Save");
        waitFor(edit::isFinishing);

        JSONObject saved = children().getJSONObject(0);
        assertEquals("Ravindranath", saved.getString("Name"));
        assertEquals(school, saved.getString("School_address"));
        // The uploaded image is named after the child id, as is ImageName in SQLite below.
        assertTrue(saved.getString("Image").endsWith("/gogo_app/images/child_" + childId + ".png"));
        Cursor row = ParentDBHelper.getInstance(edit).getchildinfo(childId);
        assertTrue(row.moveToFirst());
        assertEquals(pick, row.getString(row.getColumnIndex("Pickup_point")));
        assertEquals(childId + ".png", row.getString(row.getColumnIndex("ImageName")));
        Map<String, Map<String, Object>> notes = (Map) firebase("othernotifications", driverId);
        // The driver's inbox entries are keyed by timestamp and then by title; the one entry's
        // "edit" title holds the message.
        assertEquals("Ravindranath's details has been edited.",
                ((Map) notes.values().iterator().next().get("edit")).get("message"));
        // The push text names both new addresses exactly as they read after pickHere.
        waitFor(() -> server.log().contains("push to driver-token: Ravindranath has updated its pick up location to "
                + pick + " and School location to " + school + " [android.intent.action.show_child_profile]"));
    }

    @Test
    public void removeChildClearsItsFirebaseLinksAndNotifiesTheDriver() throws Exception {
        family("Ishaan Hegde", true); // shown shortened as "Ishaan Heg..."
        long now = System.currentTimeMillis() / 1000;
        // The child_status entry for today gives the removal a status record to clear.
        status(now, "on the way to pick child");
        EditChild edit = openEdit().get();
        edit.findViewById(R.id.removechildbutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        open(ParentHome.class);
        assertEquals(0, children().length());
        assertFalse(ParentDBHelper.getInstance(edit).getchildinfo(childId).moveToFirst());
        assertNull(firebase("driver_child", driverId, childId));
        assertNull(firebase("child_status", childId));
        // The driver is told through child_delete_by_parent, keyed by the child's school name.
        assertEquals("remove", firebase("child_delete_by_parent", driverId, "Green Valley School", "value"));
        Map<String, Map<String, Object>> notes = (Map) firebase("othernotifications", driverId);
        // The inbox message names the father, Mohan, as the one who deleted the child.
        assertEquals("Ishaan Hegde is deleted by Mohan", ((Map) notes.values().iterator().next().get("Child Deleted")).get("message"));
        waitFor(() -> server.log().contains("push to driver-token: Ishaan Hegde is deleted from Green Valley School by Mohan"));
    }

    /** Removed by the driver while the parent has the form open, the child is still removed by the parent. */
    @Test
    public void removeChildTheDriverAlreadyDroppedGoesHome() throws Exception {
        family("Ravi", true);
        EditChild edit = openEdit().get();
        // Server and Firebase both drop the link before the parent confirms, as the driver's own
        // removal would.
        post("api.php?action=deleteChildbyDriver", "child_id", childId);
        ref("driver_child", driverId, childId).removeValue();
        edit.findViewById(R.id.removechildbutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        open(ParentHome.class);
        assertEquals(0, children().length());
        assertFalse(ParentDBHelper.getInstance(edit).getchildinfo(childId).moveToFirst());
    }

    /** After a rotation a save keeps the blood group and still tells the driver of the new pick-up point. */
    @Test
    public void editChildAfterARotationKeepsTheBloodGroupAndNotifiesTheDriver() throws Exception {
        family("Ravi", false);
        // recreate rebuilds EditChild as a rotation does, and the rebuilt instance must still save
        // blood group B+.
        ActivityController<EditChild> form = openEdit().recreate();
        photo(form.get(), R.id.floatingActionButtoneditchildparent);
        pickHere(form, R.id.editschooladdress, NEW_SCHOOL_LAT, NEW_SCHOOL_LNG, SchoolTrack.class);
        String pick = pickHere(form, R.id.pickpoint, NEW_PICK_LAT, NEW_PICK_LNG, PickTrack.class);
        click(form.get(), "Save");
        // form.get() is called each time because recreate swaps the activity instance.
        waitFor(form.get()::isFinishing);

        assertEquals("B+", children().getJSONObject(0).getString("Blood_group"));
        waitFor(() -> server.log().contains("push to driver-token: Ravi has updated its pick up location to " + pick));
    }

    /** Left by the back key, the form stops the location updates it started. */
    @Test
    public void editChildLeftByBackStopsItsLocationUpdates() throws Exception {
        family("Ravi", true);
        ActivityController<EditChild> form = openEdit();
        form.get().onBackPressed();
        // After onBackPressed, the rest of the lifecycle is driven by hand.
        form.pause().stop().destroy();
        standAt(NEW_PICK_LAT, NEW_PICK_LNG);
        // A location report after the form is gone must not reach GetCurrentLocation; a null
        // latitude shows that no listener recorded it.
        assertNull(GetCurrentLocation.getInstance(null).getCurrentLatlng(null).getLatitude());
    }

    @Test
    public void parentEditsTheProfileWithAPhotoAndTheProfileShowsIt() throws Exception {
        parentPhone = newPhone();
        parentId = signUp(parentPhone, "parent");
        ParentHome home = logIn(parentPhone, "pw1234", false, ParentHome.class);
        ((View) home.findViewById(R.id.profilename).getParent()).performClick();
        ActivityController<ParentProfile> profile = Robolectric.buildActivity(ParentProfile.class, nextStarted()).setup();
        profile.get().findViewById(R.id.button4).performClick();
        ParentDetails details = open(ParentDetails.class);
        assertEquals("Test parent", text(details, R.id.parentnameedit));
        photo(details, R.id.floatingActionButtoneditparent);
        type(details, R.id.parentnameedit, "Kavita Rao");
        type(details, R.id.parentcontactedit, "9800011122");
        type(details, R.id.parentaddressedit, "7 Hill Road");
        details.findViewById(R.id.button4).performClick();
        assertTrue(details.isFinishing());

        // Returning to the same profile instance, restart must re-read the edited details.
        profile.pause().stop().restart();
        assertEquals("Kavita Rao", text(profile.get(), R.id.parentnameprofile));
        assertEquals("9800011122", text(profile.get(), R.id.parentcontact));
        assertEquals("7 Hill Road", text(profile.get(), R.id.parentaddress));
        Cursor row = ParentDBHelper.getInstance(details).getparentinfo(parentId);
        assertTrue(row.moveToFirst());
        // The parent's image is stored under the parent id.
        assertEquals(parentId + ".png", row.getString(row.getColumnIndex("ImageName")));
    }

    // ---- the rules they rest on

    @Test
    public void placeSearchPutsAKnownPlaceOnTheMap_anUnknownPlaceChangesNothing() throws Exception {
        family("Ravi", true);
        // Another parent's child at Lotus Hill School supplies a known place with its own address
        // and coordinates.
        addChild(signUp(newPhone(), "parent"), "name", "Meena", "school_name", "Lotus Hill School", "school_address", "Lotus Road",
                "latitude_school_add", "13.61", "longtitude_school_add", "77.61");
        ActivityController<EditChild> form = openEdit();
        TextView field = form.get().findViewById(R.id.editschooladdress);
        // A touch one pixel inside the field's right edge lands on its map icon.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        SchoolTrack map = open(SchoolTrack.class);
        TextView atv = map.findViewById(R.id.atv);
        // The map starts at the child's stored school address, MG Road.
        waitFor(() -> atv.getText().toString().equals("MG Road"));

        search(map, "Nowhere Street");
        // A search with no known place leaves the field as it was.
        assertEquals("MG Road", atv.getText().toString());

        search(map, "Lotus Hill");
        assertEquals("Lotus Hill Lotus Road", atv.getText().toString());
        map.findViewById(R.id.done_trackButton).performClick();
        // Pause and resume let the form pick up the address the map handed back.
        form.pause().resume();
        assertEquals("Lotus Hill Lotus Road", field.getText().toString());
        // The school latitude shared through Singleton_LatLong is the found place's, 13.61.
        assertEquals("13.61", Singleton_LatLong.getInstance().getSchool_latitude());
    }


    /** A driver fix older than ten minutes turns the light silver and asks for no ETA. */
    @Test
    public void staleDriverFixTurnsTheLightSilverWithoutEta() throws Exception {
        family("Ravi", true);
        long now = System.currentTimeMillis() / 1000;
        // The status was written a minute ago, so only the driver's position is stale.
        status(now - 60, "on the way to pick child");
        // The driver's position is 900 s old, which is 15 minutes and past the ten-minute limit.
        fix(driverId, today(), now - 900, PICK_LAT, PICK_LNG);
        View row = firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class));
        // The status is shown capitalised, with progress 0 and the silver light.
        assertRow(row, "On the way to pick child", 0, R.drawable.statussilver);
        assertFalse(shown(row, R.id.eta).contains("min"));
    }

    /** Once the row's marker opens the tracking screen, the row asks for no more ETAs. */
    @Test
    public void rowAsksForNoEtaOnceItsMarkerOpensTracking() throws Exception {
        long now = travellingToSchool();
        View row = firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class));
        waitFor(() -> shown(row, R.id.eta).equals("ETA : 10 mins (as of 8:0:0)"));

        row.findViewById(R.id.redmarker).performClick();
        assertEquals(TrackInformation.class.getName(), nextStarted().getComponent().getClassName());
        // The driver moves 0.0225 degrees south of the school, 2.5 km, which would read 5 mins if
        // the row still asked.
        fix(driverId, today(), now, String.valueOf(Double.parseDouble(SCHOOL_LAT) - 0.0225), SCHOOL_LNG);
        idleTwoSeconds(); // time for an ETA to come back
        assertEquals("ETA : 10 mins (as of 8:0:0)", shown(row, R.id.eta));
    }

    /** Back on the dashboard the rows it shows now follow the driver; those it showed before no longer do. */
    @Test
    public void rowsLeftBehindWhenTheDashboardReturnsAskForNoEta() throws Exception {
        long now = travellingToSchool();
        logIn(parentPhone, "pw1234", false, ParentHome.class);
        // A second dashboard is built directly, after logIn has already opened one.
        ActivityController<ParentHome> dashboard = Robolectric.buildActivity(ParentHome.class).setup();
        View before = firstChildRow(dashboard.get());
        waitFor(() -> shown(before, R.id.eta).equals("ETA : 10 mins (as of 8:0:0)"));

        // pause and resume rebuild the rows, so firstChildRow afterwards returns a new view.
        dashboard.pause().resume();
        fix(driverId, today(), now, String.valueOf(Double.parseDouble(SCHOOL_LAT) - 0.0225), SCHOOL_LNG);
        View after = firstChildRow(dashboard.get());
        waitFor(() -> shown(after, R.id.eta).equals("ETA : 5 mins (as of 8:0:0)"));
        // The row from before the resume keeps its old 10-minute ETA.
        assertEquals("ETA : 10 mins (as of 8:0:0)", shown(before, R.id.eta));
    }

    /** A day cancelled by the parent or the driver shows its message, with no progress. */
    @Test
    public void cancelledDayShowsItsMessageWithoutProgress() throws Exception {
        family("Ravi", true);
        View row = firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class));
        // check_status, separate from child_status, holds a cancellation for the whole day.
        firebaseSet(map("status", "dont pick"), "check_status", childId, today(), "status_of_child");
        waitFor(() -> shown(row, R.id.childstatus).equals("Dont pick request activated Today."));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.progressstatus).getVisibility());
        // The driver's cancellation text replaces the parent's in the same row.
        firebaseSet(map("status", "Not Coming for Pick and Drop"), "check_status", childId, today(), "status_of_child");
        waitFor(() -> shown(row, R.id.childstatus).equals("Driver will not come today."));
    }

    /** The add-child form names the first missing or wrong field and sends nothing. */
    @Test
    public void addChildFormNamesTheFirstMissingField() throws Exception {
        // Built without a sign-in; parent_id "1" only fills the extra the form reads.
        ChildDetails add = Robolectric.buildActivity(ChildDetails.class, new Intent().putExtra("parent_id", "1")).setup().get();
        click(add, "Save");
        assertEquals("Enter child name.", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.addchildname, R.id.addchildfather, R.id.addchildmother, R.id.addchildaddress}) {
            // The four name and address fields get one character each, so the contact number is
            // the first check to fail.
            type(add, id, "x");
        }
        // Five digits are too few for a contact number.
        type(add, R.id.addchildemergencycontact, "98111");
        click(add, "Save");
        assertEquals("Invalid contact no.", ShadowToast.getTextOfLatestToast());
        // No dialog ever appeared, because the form stopped at its checks.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers

    /**
     * Ravi picked up from home a while ago, and his driver 5 km south of the school a minute ago:
     * 0.045 degrees, 10 minutes at the stand-in's 30 km/h. Gives now, in seconds.
     */
    private long travellingToSchool() throws Exception {
        family("Ravi", true);
        long now = System.currentTimeMillis() / 1000;
        status(now - 300, "on the way to pick child");
        // Of the two statuses, the later one, "Picked from home" at now - 120, is current.
        status(now - 120, "Picked from home");
        // 0.045 degrees of latitude is about 5 km at roughly 111 km per degree, and 10 minutes at
        // 30 km/h; the position is a minute old, inside the ten-minute limit.
        fix(driverId, today(), now - 60, String.valueOf(Double.parseDouble(SCHOOL_LAT) - 0.045), SCHOOL_LNG);
        return now;
    }

    /** A parent with child (school Green Valley School) linked to the approved driver Suresh, who has a push token. */
    private void family(String name, boolean addresses) throws Exception {
        parentPhone = newPhone();
        parentId = signUp(parentPhone, "parent");
        driverId = signUp(newPhone(), "driver");
        // storeDriverDetails gives the driver the name Suresh, which the child's information
        // screen shows.
        post("api.php?action=storeDriverDetails", "user_id", driverId, "name", "Suresh", "contact_number", "9877700011");
        // With addresses false only the address texts are blank; the coordinates stay set either
        // way.
        childId = addChild(parentId, "name", name, "father", "Mohan", "mother", "Lata", "address", "12 Park Street",
                "emergency_contact", "9811122233", "blood_group", "B+", "school_name", "Green Valley School",
                "class", "V", "section", "A",
                "school_address", addresses ? "MG Road" : "", "pick_point", addresses ? "12 Park Street" : "",
                "latitude_school_add", SCHOOL_LAT, "longtitude_school_add", SCHOOL_LNG,
                "latitude_pickup_point", PICK_LAT, "longtitude_pickup_point", PICK_LNG);
        post("api.php?action=updateChildDriver", "child_id", childId, "driver_id", driverId);
        // An approved driver_child record links the driver, with its date in the 12-hour format.
        firebaseSet(map("status", "approved", "date_added", "2024-01-01 08:00:00 AM", "otp", "123456"),
                "driver_child", driverId, childId);
        // This is the token that the edit and removal pushes go to, "driver-token".
        firebaseSet(map("token", "driver-token"), "child_token", driverId);
    }

    private ActivityController<EditChild> openEdit() {
        // Reaches EditChild through the child's information screen and returns its controller, so
        // callers can pause, resume or recreate it.
        firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class)).findViewById(R.id.childname_list).performClick();
        open(ChildInformation.class).findViewById(R.id.button4).performClick();
        return Robolectric.buildActivity(EditChild.class, nextStarted()).setup();
    }

    /** Taps the map screen's search field, types text in the place search it opens and hands its answer back. */
    private static void search(Activity map, String text) {
        map.findViewById(R.id.atv).performClick();
        // The place search is started for a result; its intent is kept both to build
        // AutocompleteActivity and to return the result against.
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
        // The search screen's first content group holds the text field at index 0 and the search
        // button at index 1.
        ViewGroup box = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) box.getChildAt(0)).setText(text);
        box.getChildAt(1).performClick();
        waitFor(places::isFinishing);
        // Passes the search screen's result code and intent back to the map screen.
        shadowOf(map).receiveResult(intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    /** Taps the address field's map icon with the device at lat,lng; the map screen's Done hands its address back. */
    private String pickHere(ActivityController<? extends Activity> form, int field, String lat, String lng,
                            Class<? extends Activity> screen) {
        standAt(lat, lng);
        TextView view = form.get().findViewById(field);
        // EditChild opens the map on a touch of the field's right-hand icon, ChildDetails on a click
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getRight() - 1, 1, 0));
        // Both the touch and the click are sent, because the two forms open the map differently.
        view.performClick();
        Activity map = open(screen);
        TextView atv = map.findViewById(R.id.atv);
        // Waits until the field shows the latitude's first four characters, "13.4" for the new
        // points, before pressing Done.
        waitFor(() -> atv.getText().toString().startsWith(lat.substring(0, 4)));
        map.findViewById(R.id.done_trackButton).performClick();
        assertTrue(map.isFinishing());
        // Pause and resume let the form read back the picked address before the comparison.
        form.pause().resume();
        assertEquals(atv.getText().toString(), view.getText().toString());
        return atv.getText().toString();
    }

    /** The device reports a fix at lat,lng. */
    private static void standAt(String lat, String lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(lat));
        here.setLongitude(Double.parseDouble(lng));
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(here);
        // Idling the main looper delivers the simulated location to the registered listeners.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private JSONArray children() throws Exception {
        JSONObject reply = new JSONObject(post("api.php?action=getAllChildren", "parent_id", parentId));
        // A reply without "result" means no children and is returned as an empty array.
        return reply.optJSONArray("result") == null ? new JSONArray() : reply.getJSONArray("result");
    }

    private void assertRow(View row, String status, int progress, int light) {
        // The status is waited for, and progress and light are then read at once.
        waitFor(() -> shown(row, R.id.childstatus).equals(status));
        assertEquals(progress, ((ProgressBar) row.findViewById(R.id.progressstatus)).getProgress());
        assertEquals(light, light(row));
    }

    private static int light(View row) {
        // The light is identified by the drawable resource its image was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.statuscolor)).getDrawable()).getCreatedFromResId();
    }

    private void status(long ts, String status) {
        // Each status is stored under its own timestamp key for today's date, with the pick-up
        // coordinates.
        firebaseSet(map("status", status, "timeStamp", String.valueOf(ts), "latitude", PICK_LAT, "longitude", PICK_LNG),
                "child_status", childId, today(), "status_of_child", String.valueOf(ts));
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }
}
