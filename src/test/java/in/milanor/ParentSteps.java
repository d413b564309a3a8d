package in.milanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of a parent's jobs for the tracking and school tests: accounts made on the server, login, screens. */
final class ParentSteps {

    private static final AtomicInteger numbers = new AtomicInteger();

    private ParentSteps() {
    }

    static String post(String endpoint, String... keysAndValues) {
        HashMap<String, String> fields = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return APIHandler.sendPostRequest(endpoint, fields);
    }

    static String newPhone() {
        return String.format("95%08d", numbers.incrementAndGet());
    }

    /** An account made on the server, as the sign-up job leaves it; gives its user_id. */
    static String signUp(String phone, String selection) throws Exception {
        JSONObject reply = new JSONObject(post("register.php", "email", phone, "password", "pw1234",
                "name", "Test " + selection, "selection", selection));
        return reply.getJSONObject("result").getString("user_id");
    }

    /** A child of the parent on the server, with the given child fields; gives its child_id. */
    static String addChild(String parentId, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        all[0] = "child_id";
        all[1] = "new";
        all[2] = "parent_id";
        all[3] = parentId;
        System.arraycopy(fields, 0, all, 4, fields.length);
        return new JSONObject(post("api.php?action=childinfo", all)).getJSONObject("result").getString("child_id");
    }

    /** Logs the parent in from the login screen and opens the ParentHome the app goes to. */
    static ParentHome logIn(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.signin_email, phone);
        type(login, R.id.signin_pass, "pw1234");
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(false);
        login.findViewById(R.id.btnSignIn).performClick();
        return open(ParentHome.class);
    }

    /** The first child's row of the parent's list. */
    static View firstChildRow(ParentHome home) {
        ListView list = home.findViewById(R.id.listviewchild_parent);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the app to start cls and opens it with the app's intent. */
    static <T extends Activity> T open(Class<T> cls) {
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Writes a value at a path of the Firebase stand-in tree. */
    static void firebaseSet(Object value, String... path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String key : path) {
            ref = ref.child(key);
        }
        ref.setValue(value);
    }

    static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The map stand-in of a screen's R.id.map fragment. */
    static GoogleMap mapOf(android.support.v4.app.FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        AppTest.waitFor(condition);
    }
}
