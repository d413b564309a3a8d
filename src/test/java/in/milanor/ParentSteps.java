package in.milanor;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.HashMap;

import org.json.JSONObject;

/** Steps of a parent's jobs: children on the server, rows, the map. */
final class ParentSteps {

    private ParentSteps() {
    }

    /** A child of the parent on the server, with the given child fields; gives its child_id. */
    static String addChild(String parentId, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        all[0] = "child_id";
        all[1] = "new";
        all[2] = "parent_id";
        all[3] = parentId;
        System.arraycopy(fields, 0, all, 4, fields.length);
        return new JSONObject(AppTest.post("api.php?action=childinfo", all)).getJSONObject("result").getString("child_id");
    }

    /** The first child's row of the parent's list. */
    static View firstChildRow(ParentHome home) {
        ListView list = home.findViewById(R.id.listviewchild_parent);
        AppTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    /** Writes a value at a path of the Firebase stand-in tree. */
    static void firebaseSet(Object value, String... path) {
        AppTest.ref(path).setValue(value);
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
        AppTest.waitFor(() -> map[0] != null);
        return map[0];
    }
}
