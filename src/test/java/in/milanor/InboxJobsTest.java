/*
 * Drives the inbox, suggestion form, payment, tutorial, info and settings screens through
 * Robolectric, each job starting from a real sign-up and log-in through the server helpers AppTest
 * provides. Inbox entries are written straight into the Firebase tree by note and read back
 * through OtherNotificationList. A row tap is checked by the intent it starts and by the activity
 * the manifest resolves that intent to. Server side effects are read from server.log() and the
 * logged pattern helper, and toasts and started activities from Robolectric shadows.
 */
package in.milanor;

import static in.milanor.ParentSteps.addChild;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import in.milanor.Activity.SchoolVerification;
import in.milanor.GetterSetter.GetSet_OtherNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Inbox, suggestion, payment, tutorial, settings and info, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest extends AppTest {

    // ---- the jobs

    @Test
    public void parentInboxShowsNewestFirstAndATapFiresTheStoredAction() throws Exception {
        String phone = newPhone();
        String parent = signUp(phone, "parent");
        // The two entries are a hundred seconds apart, and the list puts the later timestamp,
        // 1700000200, at row 0, so "Ravi Picked from home" lands at row 1.
        note(parent, "1700000100", "Status", "Ravi Picked from home", "android.intent.action.showlocationlink", "5");
        note(parent, "1700000200", "Group Opened", "Driver has started the trip", "android.intent.action.TrackInformation", "5");

        ParentHome home = logIn(phone, "pw1234", false, ParentHome.class);
        drawer(home, R.id.parent_navigationview, R.id.notification_parent_menuItem);
        ListView inbox = open(OtherNotificationList.class).findViewById(R.id.otherootification_listview);
        assertEquals("Group Opened", text(row(inbox, 0), R.id.title_othernotification));
        assertEquals("Ravi Picked from home", text(row(inbox, 1), R.id.message_othernotification));

        // Tapping the older row starts an intent rebuilt from the stored entry: its action, the
        // stored child id as user_id and the entry's timestamp key as value.
        tap(inbox, 1);
        Intent fired = nextStarted();
        assertEquals("android.intent.action.showlocationlink", fired.getAction());
        assertEquals("5", fired.getStringExtra("user_id"));
        assertEquals("1700000100", fired.getStringExtra("value"));
        // Resolving through the package manager proves the manifest binds the stored action string
        // to ShowLocationLink, not only that the intent carries it.
        assertEquals(ShowLocationLink.class.getName(), app().getPackageManager().resolveActivity(fired, 0).activityInfo.name);
    }

    @Test
    public void suggestionGoesOutThroughSendmail() throws Exception {
        String phone = newPhone();
        String parent = signUp(phone, "parent");
        drawer(logIn(phone, "pw1234", false, ParentHome.class), R.id.parent_navigationview, R.id.Suggestion);
        Suggestion suggestion = open(Suggestion.class);
        assertEquals(View.GONE, suggestion.findViewById(R.id.et_number).getVisibility()); // signed in: no phone asked
        type(suggestion, R.id.editText2, "Please add a stop near the park.");
        suggestion.findViewById(R.id.button3).performClick();
        // The pattern's group is the mail body, and the log line must tie it to the signed-in
        // parent's id.
        assertEquals("Please add a stop near the park.", logged("mail from .* \\(user " + parent + "\\): (.+)"));
        // The toast is read only once the screen is finishing, so the check waits for the send to
        // complete.
        waitFor(suggestion::isFinishing);
        assertEquals("Mail has been sent. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentOpensItsLinkInTheBrowser() throws Exception {
        String phone = newPhone();
        signUp(phone, "parent");
        drawer(logIn(phone, "pw1234", false, ParentHome.class), R.id.parent_navigationview, R.id.Payment);
        open(Payment.class).findViewById(R.id.subscribe_now_btn).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The subscribe button hands the URL to whatever handles ACTION_VIEW rather than to an
        // in-app screen.
        assertEquals("https://payments.example/l/subscription", browser.getDataString());
    }

    @Test
    public void tutorialOpensTheChannel_whatsNewPagesThroughTheSchoolImages() throws Exception {
        String phone = newPhone();
        addChild(signUp(phone, "parent"), "name", "Ravi");
        ParentHome home = logIn(phone, "pw1234", false, ParentHome.class);
        drawer(home, R.id.parent_navigationview, R.id.menu_tutorial);
        open(App_Tutorial_Activity.class).findViewById(R.id.tutorial_link).performClick();
        assertEquals("https://tutorials.example/channel", nextStarted().getDataString());

        // home is still the dashboard under the tutorial screen, so its child row is used
        // directly; tapping the school name opens SchoolVerification.
        row((ListView) home.findViewById(R.id.listviewchild_parent), 0).findViewById(R.id.schoolname_child).performClick();
        SchoolVerification school = open(SchoolVerification.class);
        school.findViewById(R.id.iv_whatsnew).performClick();
        // Idling the main looper lets the pager opened by the what's-new tap fill before its
        // adapter and first page are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pages = school.findViewById(R.id.viewpager);
        assertEquals(6, pages.getAdapter().getCount());
        ImageView first = (ImageView) pages.getChildAt(0);
        // The first page's image is identified by the drawable resource it was created from.
        assertEquals(R.drawable.myschool_1, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void parentDrawerOpensInfoWithNameAndVersion_andSetting() throws Exception {
        String phone = newPhone();
        signUp(phone, "parent");
        ParentHome home = logIn(phone, "pw1234", false, ParentHome.class);
        drawer(home, R.id.parent_navigationview, R.id.Info);
        Info info = open(Info.class);
        assertEquals("MilaNor", text(info, R.id.info_app_name));
        assertEquals("1.0", text(info, R.id.info_version));
        info.findViewById(R.id.backbutton).performClick();
        // The back button finishes the screen itself, so isFinishing is already true right after
        // the click.
        assertTrue(info.isFinishing());

        // The drawer is opened again on the same dashboard, which stays alive under the finished
        // Info screen.
        drawer(home, R.id.parent_navigationview, R.id.Settings);
        Setting setting = open(Setting.class);
        setting.findViewById(R.id.backbutton).performClick();
        assertTrue(setting.isFinishing());
    }

    // ---- the rules

    @Test
    public void anInboxEntryWithNoActionOpensNothing() throws Exception {
        String phone = newPhone();
        String driver = driver(phone);
        // The empty action string is the case under test; the child id is still set, so only the
        // action differs from the parent test.
        note(driver, "1700000100", "Status", "first", "", "5");

        drawer(logIn(phone, "pw1234", false, DriverHome.class), R.id.drivernavigationview, R.id.other_notification);
        ListView inbox = open(OtherNotificationList.class).findViewById(R.id.otherootification_listview);
        tap(inbox, 0); // no action stored: nothing opens
        // Idling first ensures that any start posted by the tap would already have happened before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrShortSuggestionIsRefusedAndNotSent() {
        // Built directly with only a title extra and no sign-in, because both checks stop before
        // anything reaches the server.
        Suggestion suggestion = Robolectric.buildActivity(Suggestion.class,
                new Intent(app(), Suggestion.class).putExtra("title", "Suggestion")).setup().get();
        suggestion.findViewById(R.id.button3).performClick();
        assertEquals("Empty message.", ShadowToast.getTextOfLatestToast());
        // The trailing spaces do not carry "Too short." past the length check.
        type(suggestion, R.id.editText2, "Too short.    ");
        suggestion.findViewById(R.id.button3).performClick();
        assertEquals("Message is too short.", ShadowToast.getTextOfLatestToast());
        // Neither refusal leaves a trace in the server log.
        assertFalse(server.log().contains("Too short."));
    }

    // ---- helpers

    /** An inbox entry as the app's jobs store it: othernotifications/<user>/<epoch s>/<title>. */
    private static void note(String user, String ts, String title, String message, String action, String childId) {
        // GetSet_OtherNotification takes message, action and child id; the tap checks above read
        // the child id back as user_id and ts as value.
        ref("othernotifications", user, ts, title).setValue(new GetSet_OtherNotification(message, action, childId));
    }
}
