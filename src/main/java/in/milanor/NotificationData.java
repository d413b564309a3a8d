/*
 * Shows a driver's pending child requests. A live database query on the driver_child node under
 * the stored user id picks the entries whose status is "pending" and collects their keys, dates
 * and otps. The keys are then posted to the API, and the list rows are built from the child
 * records it returns, joined with the stored date and otp. Tapping a row opens a detail screen
 * with that child's fields. The listener added in onCreate is removed in onDestroy, and MyList and
 * its adapter are only assigned once an API response has been parsed.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CustomAdapters.Adapterfornotification;
import in.milanor.GetterSetter.GetsetdriverChild;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData extends AppCompatActivity {
    ListView listNotification;
    String user_id;
    ProgressDialog progressBar;

    /**
     * Parallel lists: index i of each one refers to the same database entry, and parseJsonData
     * relies on that alignment when it looks up a child_id's date and otp.
     */
    ArrayList<String> pendingChild_id, pendingOtp, pendingDate;
    /**
     * Rows backing the list adapter, so a clicked position indexes straight into this list.
     */
    ArrayList<GetsetdriverChild> MyList;
    Adapterfornotification childadapterdriver;
    /**
     * The query and its listener are kept in fields so that onDestroy can detach exactly the
     * listener registered here.
     */
    Query pendingQuery;
    ValueEventListener pendingListener;
    String TAG = NotificationData.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        setContentView(R.layout.activity_notification_data);

        SharedPreferences sharedPreferences = getSharedPreferences("detail_shared_prep", MODE_PRIVATE);
        // Falls back to a single space when no id is stored, and the query path is built from it
        // either way.
        user_id = sharedPreferences.getString("user_id", " ");
        progressBar = new ProgressDialog(this);
        progressBar.setTitle("Please wait...");
        ImageView back = findViewById(R.id.backbutton);
        listNotification = findViewById(R.id.notificationdatalist);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // addValueEventListener stays registered until onDestroy, so onDataChange runs again on
        // every change to the pending entries, and each run rebuilds the id, otp and date lists
        // from scratch.
        pendingQuery = FirebaseDatabase.getInstance().getReference().child("driver_child").child(user_id).orderByChild("status").equalTo("pending");
        pendingListener = pendingQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A snapshot that exists holds one child for each matching entry, keyed by
                        // the child id.
                        if (dataSnapshot.exists()) {
                            pendingChild_id = new ArrayList<>();
                            pendingOtp = new ArrayList<>();
                            pendingDate = new ArrayList<>();
                            int x = 0;
                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                Log.d(TAG, "" + snap + dataSnapshot.getChildrenCount());
                                Object value = snap.getValue();
                                // get status
                                String status = (String) ((HashMap) value).get("status");
                                String date_added = (String) ((HashMap) value).get("date_added");
                                String otp = (String) ((HashMap) value).get("otp");
                                String key = (snap.getKey());
                                // The contains check keeps a key from being added twice, which
                                // keeps the three parallel lists the same length.
                                if (status.equalsIgnoreCase("pending") && !pendingChild_id.contains(key)) {
                                    pendingChild_id.add(key);
                                    pendingDate.add(date_added);
                                    pendingOtp.add(otp);
                                } else if ((!status.equalsIgnoreCase("pending") || !pendingChild_id.contains(key)) &&
                                        status.equalsIgnoreCase("verified")) {

                                    // This branch is reached only for a "verified" entry; it
                                    // removes any row whose numeric id matches the key, so a key
                                    // of "15" removes the row with id 15.
                                    for (int i = 0; i < MyList.size(); i++) {
                                        if (MyList.get(i).getId() == Integer.parseInt(key)) {
                                            MyList.remove(i);
                                            childadapterdriver.notifyDataSetChanged();
                                        }
                                    }
                                }
                                x++;
                            }
                            // x counts each child visited, so the request goes out once the loop
                            // has finished and at least one pending key was collected.
                            if (x == dataSnapshot.getChildrenCount() && pendingChild_id.size() > 0) {
                                _getReuestChildren(pendingChild_id);
                            }
                        } else {
                            // With no pending entries the lists are reset to empty, and so is
                            // the list on screen.
                            pendingChild_id = new ArrayList<>();
                            pendingOtp = new ArrayList<>();
                            pendingDate = new ArrayList<>();
                            listNotification.setAdapter(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again on every resume, replacing the previous one.
        listNotification.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                // Keeps the screen on while this window is showing, from the first tap onwards.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The position is used as an index into MyList, the same list the adapter was
                // built from.
                GetsetdriverChild getDetails = MyList.get(position);

                Intent notificIntent = new Intent(NotificationData.this, Show_ChildDetailsNotification.class);
                notificIntent.putExtra("image_notific", getDetails.getPic());
                notificIntent.putExtra("name_notific", getDetails.getChildName());
                notificIntent.putExtra("school_address_notific", getDetails.getSchooladdress());
                notificIntent.putExtra("school_name_notific", getDetails.getSchool_name());
                notificIntent.putExtra("pick_address_notific", getDetails.getPickAddress());
                notificIntent.putExtra("father_notific", getDetails.getFathername());
                notificIntent.putExtra("contact_address_notific", getDetails.getContactNo());
                Log.d(TAG, getDetails.getDate_added());
                notificIntent.putExtra("date_added", getDetails.getDate_added());
                startActivity(notificIntent);
            }
        });

    }

    /**
     * Sends the collected ids in one request; the response is handed to parseJsonData on the UI
     * thread.
     */
    public void _getReuestChildren(final ArrayList<String> getAllChild) {
        class _getChildDet extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                int code = 0;

                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // A missing or non-numeric code reads as 0, so only an explicit 200 leads to
                    // parsing.
                    code = jsonRootObject.optInt("code");

                    if (code == 200) {
                        // Throws if "result" is absent or is not an array, and that is caught
                        // below.
                        JSONArray jsonArray = jsonRootObject.getJSONArray("result");
                        parseJsonData(jsonArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                // The single parameter is the whole id list as text.
                entry.put("child_id", params[0]);
                return apiHandler.sendPostRequest(apiHandler.Request_Parent_url, entry);
            }
        }

        _getChildDet ru = new _getChildDet();
        // ArrayList's string form is what gets sent, so ids 12 and 15 go out as "[12, 15]".
        ru.execute(getAllChild + "");
    }

    /**
     * Replaces MyList and the adapter on every call, so the list shows only the children from the
     * latest response.
     */
    private void parseJsonData(JSONArray jsonRootArray) throws JSONException {
        MyList = new ArrayList<GetsetdriverChild>();
        for(int i = 0; i < jsonRootArray.length(); i++){

            JSONObject jobj = jsonRootArray.getJSONObject(i);
            Log.d(TAG, String.valueOf(jobj));
            String _child_id = jobj.optString("child_id");
            // The date and otp come from the database snapshot, matched by child_id. A child_id
            // no longer among the pending keys, as the entries changed while the request ran, is
            // left out.
            int index_value = pendingChild_id.indexOf(_child_id);
            if (index_value == -1) {
                continue;
            }
            GetsetdriverChild getet = new GetsetdriverChild();
            String _date_added = pendingDate.get(index_value);
            String otp = pendingOtp.get(index_value);
            String _child_name = String.valueOf(jobj.optString("name"));
            String _picture = String.valueOf(jobj.optString("image"));
            String _home_address = String.valueOf(jobj.optString("address"));
            String _school_address = String.valueOf(jobj.optString("school_address"));
            String _school_name = String.valueOf(jobj.optString("school_name"));
            String _pick_point = String.valueOf(jobj.optString("pick_point"));
            String _father_name = String.valueOf(jobj.optString("father"));
            String _contact_no = String.valueOf(jobj.optString("emergency_contact"));
            Log.d(TAG + String.valueOf(i), _date_added + " " + String.valueOf(_child_id) + " " + _child_name);
            getet.setChild_id(String.valueOf(_child_id));
            getet.setChildName(_child_name);
            getet.setSchoolname(_school_name);
            getet.setSchooladdress(_school_address);
            getet.setAddress(_home_address);
            getet.setPic(_picture);
            getet.setPickAddress(_pick_point);
            getet.setDate_added(_date_added);
            getet.setOtp(otp);
            getet.setFathername(_father_name);
            getet.setContactNo(_contact_no);
            MyList.add(getet);
        }
        // A new adapter is attached after the loop, so a response with no matching ids leaves an
        // empty list.
        childadapterdriver = new Adapterfornotification(this, MyList);
        listNotification.setAdapter(childadapterdriver);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the live query would keep calling back into a destroyed activity.
        pendingQuery.removeEventListener(pendingListener);
    }
}
