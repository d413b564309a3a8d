/*
 * Runs a parent's live-tracking and status-history screens end to end under Robolectric, against a
 * server and Firebase that family() sets up. Each test calls family() first, and it fills the id
 * fields that status() and the tests read, so it must run before either. status() writes events
 * under child_status, the child id, a yyyyMMdd day key from day() in the default time zone,
 * status_of_child and the event's seconds. Tests then open a screen from ParentHome or from a
 * built intent. They wait for the map camera, text views or list rows to reflect those events.
 */
package in.milanor;

import static in.milanor.ParentSteps.addChild;
import static in.milanor.ParentSteps.firebaseSet;
import static in.milanor.ParentSteps.firstChildRow;
import static in.milanor.ParentSteps.map;
import static in.milanor.ParentSteps.mapOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Live tracking and the status history, as a parent whose child has an approved driver. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest extends AppTest {

    /**
     * Coordinates kept as strings, the form status() stores them in; history rows for PICK
     * coordinates are expected to name the pick point and rows for SCHOOL ones the school address.
     */
    private static final String PICK_LAT = "12.9352", PICK_LNG = "77.6245";
    private static final String SCHOOL_LAT = "12.9716", SCHOOL_LNG = "77.5946";

    /**
     * Set by family() for the current test; null until it runs.
     */
    private String parentPhone, parentId, driverId, childId;

    // ---- the jobs

    @Test
    public void redMarkerFollowsTheDriverLiveWithTheChildsStatus() throws Exception {
        family();
        // Seconds since the epoch, the unit status() stores as timeStamp and as the event's key.
        long now = System.currentTimeMillis() / 1000;
        String today = day(now);
        // The status is two minutes old, and both it and the driver's fix fall under today's key.
        status(today, now - 120, "Picked from home", PICK_LAT, PICK_LNG);
        fix(driverId, today, now - 60, "12.9400", "77.6200");
        ParentHome home = logIn(parentPhone, "pw1234", false, ParentHome.class);

        firstChildRow(home).findViewById(R.id.redmarker).performClick();
        TrackInformation track = open(TrackInformation.class);
        assertEquals("Ravi", text(track, R.id.childname_track_textview));
        GoogleMap map = mapOf(track);
        // The camera reaching the fix's latitude shows the marker follows the driver; the status's
        // pick-up latitude would give 12.9352 instead.
        waitFor(() -> map.getCameraPosition().target.latitude == 12.94);
        assertEquals("Picked from home", text(track, R.id.childstatus_track_textview));

        // A newer fix and status are written while the screen is open, so the checks below prove
        // it follows later changes, not only the first read.
        fix(driverId, today, now, "12.9600", "77.6000");
        status(today, now, "Dropped to school", SCHOOL_LAT, SCHOOL_LNG);
        waitFor(() -> map.getCameraPosition().target.latitude == 12.96);
        assertEquals(77.60, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals("Dropped to school", text(track, R.id.childstatus_track_textview));
    }

    @Test
    public void statusHistoryListsAChosenDaysEventsAndOneOpensWhereItHappened() throws Exception {
        family();
        // Yesterday at hour 7 local time, minutes and seconds kept from now, so these events sit
        // under a different day key than anything written today.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 7);
        long seven = yesterday.getTimeInMillis() / 1000;
        String key = day(seven);
        status(key, seven, "on the way to pick child", PICK_LAT, PICK_LNG);
        status(key, seven + 600, "Picked from home", PICK_LAT, PICK_LNG);
        status(key, seven + 3000, "Dropped to school", SCHOOL_LAT, SCHOOL_LNG);
        ParentHome home = logIn(parentPhone, "pw1234", false, ParentHome.class);

        firstChildRow(home).findViewById(R.id.statusrelative).performClick();
        StatusChildHistory history = open(StatusChildHistory.class);
        history.findViewById(R.id.textView28).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as is the month DatePickerDialog.updateDate takes, so it
        // is passed unchanged.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListView list = history.findViewById(R.id.status_listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount()); // "on the way" is left out
        // A row's place text arrives after the row itself, so both rows are waited on before their
        // exact text is compared.
        waitFor(() -> rowText(list, 0).contains(" at ") && rowText(list, 1).contains(" at "));
        // Rows follow event time, 600 s then 3000 s after seven; clock() gives the 12-hour form,
        // e.g. 07:05 AM in an English locale.
        assertEquals("* Picked from home @" + clock(seven + 600) + " at 12 Park Street", rowText(list, 0));
        assertEquals("* Dropped to school @" + clock(seven + 3000) + " at MG Road", rowText(list, 1));
        long now = System.currentTimeMillis() / 1000;
        status(day(now), now, "Picked from home", PICK_LAT, PICK_LNG); // an event today leaves the chosen day's list
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first delivers any pending listener callbacks, so an unchanged count is a real
        // result and not a race.
        assertEquals(2, list.getAdapter().getCount());

        // The first row is the pick-up event, so the location screen it opens should centre on the
        // pick-up latitude.
        list.getChildAt(0).findViewById(R.id.status_child_textview).performClick();
        ShowLocationLink link = open(ShowLocationLink.class);
        waitFor(() -> text(link, R.id.locationlink_textview).equals("12 Park Street"));
        waitFor(() -> text(link, R.id.childname_locationlink_textview).equals("Ravi"));
        assertEquals(12.9352, mapOf(link).getCameraPosition().target.latitude, 1e-9);
    }

    // ---- the rules they rest on

    /** Once left, the history screen no longer follows the day's events. */
    @Test
    public void statusHistoryLeftStopsFollowingTheDay() throws Exception {
        family();
        long now = System.currentTimeMillis() / 1000;
        status(day(now), now - 60, "Picked from home", PICK_LAT, PICK_LNG);
        firstChildRow(logIn(parentPhone, "pw1234", false, ParentHome.class)).findViewById(R.id.statusrelative).performClick();
        // Built from the intent the status-area click started, through a controller so the test
        // can drive its teardown.
        ActivityController<StatusChildHistory> history = Robolectric.buildActivity(StatusChildHistory.class, nextStarted()).setup();
        ListView list = history.get().findViewById(R.id.status_listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Both the back press and the full pause, stop, destroy sequence run, so the screen has
        // been torn down completely before the new event is written.
        history.get().onBackPressed();
        history.pause().stop().destroy();
        // Same day key as the listed event; a listener still attached would raise the count to 2.
        status(day(now), now, "Dropped to school", SCHOOL_LAT, SCHOOL_LNG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Opened from a push, the screen has only the child id: the driver comes from the child's row. */
    @Test
    public void pushWithOnlyTheChildIdTracksTheDriverOfTheChildsRow() throws Exception {
        family();
        long now = System.currentTimeMillis() / 1000;
        fix(driverId, day(now), now, "12.9500", "77.6100");
        logIn(parentPhone, "pw1234", false, ParentHome.class); // fills the child rows

        // An implicit intent limited to the app's package, carrying only the child id and current
        // seconds, with no driver id.
        Intent push = new Intent("android.intent.action.TrackInformation")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("user_id", childId).putExtra("value", String.valueOf(now));
        TrackInformation track = Robolectric.buildActivity(TrackInformation.class, push).setup().get();
        assertEquals("Ravi", text(track, R.id.childname_track_textview));
        GoogleMap map = mapOf(track);
        // 12.95 is the driver's fix written above, so the driver was found through the child row
        // that the login filled.
        waitFor(() -> map.getCameraPosition().target.latitude == 12.95);
        assertEquals("Driver not started.", text(track, R.id.childstatus_track_textview)); // no status today
    }

    /** A status link for a child that the server no longer has still shows where, with no name. */
    @Test
    public void statusLinkOfAChildGoneFromTheServerShowsWhereWithoutAName() throws Exception {
        family();
        long now = System.currentTimeMillis() / 1000;
        status(day(now), now, "Picked from home", PICK_LAT, PICK_LNG);
        // Removes the child on the server only; its Firebase status stays, so the place can still
        // be shown.
        post("api.php?action=deleteChildbyParent", "child_id", childId);
        Intent push = new Intent("android.intent.action.showlocationlink")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("user_id", childId).putExtra("value", String.valueOf(now));
        ShowLocationLink link = Robolectric.buildActivity(ShowLocationLink.class, push).setup().get();
        // the name's request runs before the address's on the same serial executor, so it has answered
        waitFor(() -> !text(link, R.id.locationlink_textview).isEmpty());
        // With the child gone from the server, the name is expected to stay empty.
        assertEquals("", text(link, R.id.childname_locationlink_textview));
        assertEquals(12.9352, mapOf(link).getCameraPosition().target.latitude, 1e-9);
    }

    /** An event at either edge of a local day is found under that day's key, in a zone far from UTC. */
    @Test
    public void eventsAtTheEdgesOfALocalDayOpenUnderThatDay() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30, so 00:00:30 local on 10 March is 18:30:30 UTC on the 9th; a
        // UTC day key would file the first event under the wrong day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            family();
            Calendar start = Calendar.getInstance();
            // Calendar.set leaves milliseconds at their current value; the division by 1000 below
            // drops them.
            start.set(2024, Calendar.MARCH, 10, 0, 0, 30);
            long first = start.getTimeInMillis() / 1000;
            // 86,370 s after the first event; this one is 18:29:30 UTC, still the 10th.
            long last = first + 24 * 3600 - 60; // 23:59:30
            for (long ts : new long[]{first, last}) {
                // The day key is written literally, not through day(), so the screen's own day
                // calculation must give 20240310 for both edges.
                status("20240310", ts, "Picked from home", PICK_LAT, PICK_LNG);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowLocationLink.class)
                        .putExtra("user_id", childId).putExtra("value", String.valueOf(ts));
                ShowLocationLink link = Robolectric.buildActivity(ShowLocationLink.class, intent).setup().get();
                waitFor(() -> text(link, R.id.locationlink_textview).equals("12 Park Street"));
                assertNotEquals("Some error occur while fetching location.", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Restored in finally because the default zone is JVM-wide and would otherwise leak
            // into later tests.
            TimeZone.setDefault(saved);
        }
    }

    /** Held sideways, the phone shows only part of the day: a row scrolled into view shows where its event happened. */
    @Test
    @Config(qualifiers = "land")
    public void historyRowsScrolledIntoViewShowWhereTheirEventsHappened() throws Exception {
        family();
        long now = System.currentTimeMillis() / 1000;
        String[] steps = {"Picked from home", "Dropped to school", "Picked from school", "Dropped to home"};
        for (int i = 0; i < steps.length; i++) {
            // Four events ten minutes apart, starting an hour ago; i % 3 == 0 picks pick-up
            // coordinates for i = 0 and 3 and school ones for i = 1 and 2.
            status(day(now), now - 3600 + i * 600, steps[i], i % 3 == 0 ? PICK_LAT : SCHOOL_LAT, i % 3 == 0 ? PICK_LNG : SCHOOL_LNG);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusChildHistory.class)
                .putExtra("child_id", childId).putExtra("child_name", "Ravi");
        ListView list = Robolectric.buildActivity(StatusChildHistory.class, intent).setup().get().findViewById(R.id.status_listView);
        waitFor(() -> list.getChildCount() > 0 && rowsShowWhere(list));
        // In landscape, all four rows must not fit, or the scrolling below would test nothing.
        assertTrue(list.getLastVisiblePosition() < steps.length - 1);

        // Two row heights down should bring the fourth row into view, and rows brought in by
        // scrolling must then get their places too.
        list.scrollListBy(list.getChildAt(0).getHeight() * 2); // the last event scrolls into view
        assertEquals(steps.length - 1, list.getLastVisiblePosition());
        waitFor(() -> rowsShowWhere(list));
        // Four row heights up is more than was scrolled down, so the list stops at its top.
        list.scrollListBy(-list.getChildAt(0).getHeight() * 4); // and back to the first
        assertEquals(0, list.getFirstVisiblePosition());
        waitFor(() -> rowsShowWhere(list));
    }

    // ---- helpers

    /** Whether each row the list shows has its event's place. */
    private static boolean rowsShowWhere(ListView list) {
        // Gives true for a list with no children; the caller also requires getChildCount() > 0.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!rowText(list, i).contains(" at ")) {
                return false;
            }
        }
        return true;
    }

    /** A parent whose child Ravi has an approved driver, all on the server and in Firebase. */
    private void family() throws Exception {
        parentPhone = newPhone();
        parentId = signUp(parentPhone, "parent");
        driverId = signUp(newPhone(), "driver");
        childId = addChild(parentId, "name", "Ravi", "school_name", "Green Valley School",
                "school_address", "MG Road", "pick_point", "12 Park Street",
                "latitude_school_add", SCHOOL_LAT, "longtitude_school_add", SCHOOL_LNG,
                "latitude_pickup_point", PICK_LAT, "longtitude_pickup_point", PICK_LNG);
        // The driver is linked on the server, and the driver_child entry in Firebase marks the
        // link approved.
        post("api.php?action=updateChildDriver", "child_id", childId, "driver_id", driverId);
        firebaseSet(map("status", "approved", "date_added", "2024-01-01 08:00:00 AM", "otp", "123456"),
                "driver_child", driverId, childId);
    }

    /** A status event as the driver's status button writes it. */
    private void status(String day, long ts, String status, String lat, String lng) {
        // Each event is keyed by its seconds under its day, so two events in the same second
        // overwrite each other.
        firebaseSet(map("status", status, "timeStamp", String.valueOf(ts), "latitude", lat, "longitude", lng),
                "child_status", childId, day, "status_of_child", String.valueOf(ts));
    }

    /** The text of a row the list has laid out, "" before it has. */
    private static String rowText(ListView list, int position) {
        // getChildAt indexes the views laid out on screen, so position counts from the first
        // visible row, not from the adapter's start.
        View row = list.getChildAt(position);
        return row == null ? "" : ((TextView) row.findViewById(R.id.status_child_textview)).getText().toString();
    }

    private static String day(long seconds) {
        // Formats in the default time zone, so 00:00:30 local time on 10 March 2024 gives 20240310
        // whatever the UTC date; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(seconds * 1000);
    }

    private static String clock(long seconds) {
        // Uses the default locale and zone, so the AM/PM text follows the machine running the
        // tests.
        return new SimpleDateFormat("hh:mm aa", Locale.getDefault()).format(seconds * 1000);
    }
}
