/*
 * Shows one child's status entries for a chosen day from the Firebase Realtime Database in a list.
 * onCreate loads today's entries, and each date picked in the dialog goes through updateLabel back
 * into showStatusView. showStatusView first detaches the previous day's listeners, then attaches a
 * listener on the day's check_status node, which in turn attaches the listener that reads
 * child_status entries into a list handed to ChildStatus_Adapter. The four Query and listener
 * fields carry the current attachment between calls and onDestroy. savedataintoserver posts the
 * day to a web API with Volley and reopens this screen with the returned times as extras.
 */
package in.milanor;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CustomAdapters.ChildStatus_Adapter;
import in.milanor.GetterSetter.GetSetForParentFirebase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusChildHistory extends AppCompatActivity {

    /**
     * Default log tag for this class; several calls log under their own literal tags instead.
     */
    String TAG = StatusChildHistory.class.getCanonicalName();
    ListView status_ListView;
    TextView viewhitory, calen;
    TextView checkLocationLog_TextView;
    ArrayList<String> location_Log;
    ImageView back;
    DatabaseReference showStatusFirebaseDB;
    Query statusQuery, checkStatusQuery;
    ValueEventListener statusListener, checkStatusListener;
    String parent_id, child_id, child_name, dateShowStatus;
    /**
     * Set from the day's check_status node by the flag listener in showStatusView; it keeps its
     * last value when that node is absent.
     */
    boolean notpickingfromschool = false;
    /**
     * Relative endpoint posted to by savedataintoserver.
     */
    private String getHistoryChild_URL = "api.php?action=getHistorychild";
    TextView historyview;
    Calendar myCalendar;
    /**
     * Holds the total number of status children for the day, counting filtered entries too.
     */
    int entryCount = 0;
    /**
     * Never assigned in this class, so onBackPressed forwards the text "null" through
     * String.valueOf.
     */
    String FLAG;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_child_history);

        // Status bar colouring uses Window calls that exist from API 21 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        child_name = getIntent().getStringExtra("child_name");
        child_id = getIntent().getStringExtra("child_id");

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Text-Regular.otf");

        showStatusFirebaseDB = FirebaseDatabase.getInstance().getReference();
        // Falls back to an empty id when no user is stored; it is sent as parent_id by
        // savedataintoserver.
        parent_id = getSharedPreferences("detail_shared_prep", MODE_PRIVATE).getString("user_id", "");
        status_ListView = findViewById(R.id.status_listView);
        location_Log = new ArrayList<>();
        back = findViewById(R.id.backbutton);


        viewhitory = findViewById(R.id.viewhistory);
        viewhitory.setTypeface(type);

        checkLocationLog_TextView = findViewById(R.id.checklocationlog_textview);
        checkLocationLog_TextView.setTypeface(type);

        calen = findViewById(R.id.textView28);
        calen.setTypeface(type);




        myCalendar = Calendar.getInstance();



        String date = String.valueOf(5);
        Log.d(TAG, String.valueOf(date));

        // Copies the picked day into myCalendar before updateLabel reads it, so the next dialog
        // opens on the same day.
        DatePickerDialog.OnDateSetListener fromdate = new DatePickerDialog.OnDateSetListener() {

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };


        calen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on myCalendar, which starts at the current time and then follows the last
                // picked day.
                DatePickerDialog datePickerDialog = new DatePickerDialog(StatusChildHistory.this, fromdate, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Caps the picker at the current moment so future days cannot be chosen.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                datePickerDialog.show();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent homeIntent = new Intent(StatusChildHistory.this, ParentHome.class);
                startActivity(homeIntent);
            }
        });
        // Uses the same eight-digit year, month, day form as updateLabel, because it becomes the
        // date segment of both Firebase paths; this call also sets the query fields that onDestroy
        // removes listeners from.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateStatusString = sdf.format(System.currentTimeMillis());

        showStatusView(dateStatusString);
    }

    /**
     * Shows the picked day as day-month-year but queries Firebase with year-month-day; both
     * formats use Locale.US so the digits stay ASCII and match the stored keys.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void updateLabel() {

        String myFormat = "dd-MM-yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        calen.setText(sdf.format(myCalendar.getTime()));
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Log.d(TAG, df.format(myCalendar.getTime()));

        dateShowStatus= df.format(myCalendar.getTime());
        showStatusView(dateShowStatus);

    }
    /**
     * Builds a new request queue for each call and posts parent_id, child_id and the given date as
     * form fields.
     */
    public void savedataintoserver(final String dateToSend) {

        RequestQueue rq = Volley.newRequestQueue(this);

        StringRequest sr = new StringRequest(Request.Method.POST, getHistoryChild_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    int statusCode = jsonRootObject.optInt("code");

                    // Only code 200 leads to reading result; any other code, or a missing code
                    // that optInt turns into 0, takes the error branch.
                    if (statusCode == 200) {

                        JSONObject jsonObject = jsonRootObject.getJSONObject("result");
                        // optString yields an empty string for a missing key, so absent times
                        // travel as empty extras.
                        String home_pickup_time = jsonObject.optString("home_pickup_time");
                        String home_drop_time = jsonObject.optString("home_drop_time");
                        String school_pickup_time = jsonObject.optString("school_pickup_time");
                        String school_drop_time = jsonObject.optString("school_drop_time");

                        Toast.makeText(StatusChildHistory.this, home_pickup_time + " " + home_drop_time + " " + school_pickup_time + " "+ school_drop_time, Toast.LENGTH_LONG).show();

                        // Both branches start a new instance of this screen, with value "1" on
                        // success and "0" otherwise.
                        Intent intent = new Intent(StatusChildHistory.this, StatusChildHistory.class);
                        intent.putExtra("child_id", child_id);
                        intent.putExtra("value", "1");
                        intent.putExtra("home_pickup_time", home_pickup_time);
                        intent.putExtra("home_drop_time", home_drop_time);
                        intent.putExtra("school_pickup_time", school_pickup_time);
                        intent.putExtra("school_drop_time", school_drop_time);
                        startActivity(intent);

                    } else {

                        Toast.makeText(StatusChildHistory.this, "Some error !!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(StatusChildHistory.this, StatusChildHistory.class);
                        intent.putExtra("child_id", child_id);
                        intent.putExtra("value", "0");
                        startActivity(intent);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> send = new HashMap<>();
                send.put("parent_id", parent_id);
                send.put("child_id", child_id);
                send.put("date", dateToSend);
                return send;
            }

        };

        // Twenty-second timeout with zero retries, so one attempt is made.
        sr.setRetryPolicy(new DefaultRetryPolicy(20000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        rq.add(sr);


    }


    @Override
    public void onBackPressed() {
        // The base call finishes this screen, and the home screen is then started with the stored
        // ids.
        super.onBackPressed();
        Intent homeIntent = new Intent(StatusChildHistory.this, ParentHome.class);
        homeIntent.putExtra("parent_id", String.valueOf(parent_id));
        homeIntent.putExtra("FLAG", String.valueOf(FLAG));
        startActivity(homeIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The chosen day's listeners would otherwise go on firing into this finished screen.
        statusQuery.removeEventListener(statusListener);
        checkStatusQuery.removeEventListener(checkStatusListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Takes seconds since the epoch, converts to milliseconds, adds the default zone's offset at
     * that instant, then formats the result; for example 60 becomes 60000 ms before the offset is
     * added. Any exception gives an empty string.
     */
    public String getDateCurrentTimeZone(long timestamp) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(timestamp * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            // Pattern pairs a 24-hour field with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm aa");
            Date currenTimeZone = calendar.getTime();
            Log.d(TAG, String.valueOf(sdf.format(currenTimeZone)));
            return String.valueOf(sdf.format(currenTimeZone));
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Each call replaces the previous day's attachment; the list empties at once and refills when
     * the listener delivers.
     */
    public void showStatusView(final String dateStatusString) {


        status_ListView.setAdapter(null);
        // Only the chosen day's listeners stay attached.
        if (statusQuery != null) {
            statusQuery.removeEventListener(statusListener);
            // The two queries are always set together below, so checking one covers both.
            checkStatusQuery.removeEventListener(checkStatusListener);
        }
        // A fresh list per day, captured by the status listener and cleared on each of its later
        // callbacks.
        final ArrayList<GetSetForParentFirebase> statusList = new ArrayList<>();

        // Path is child_status/<child_id>/<date>/status_of_child; each child under it is one
        // status entry.
        final Query query = showStatusFirebaseDB.child("child_status").child(child_id).child(dateStatusString).child("status_of_child");

        Log.d("StatusChildHistory", "showStatusView: child_id: "+child_id+" child_name: "+child_name+" dateStatusString: "+dateStatusString);

                                final ValueEventListener listener = new ValueEventListener() {
                                    @Override

                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        Log.d("StatusChildHistory", "showStatusView: dataSnapshot: "+dataSnapshot);

                                        // Hidden on each delivery; the TextView is passed to the
                                        // adapter with the list.
                                        checkLocationLog_TextView.setVisibility(View.GONE);

                                        if (dataSnapshot.exists()) {
                                            // The listener fires again on every change under the
                                            // path, so the old entries are dropped before the
                                            // snapshot is read again to avoid duplicates.
                                            if (statusList != null)
                                                if (statusList.size() > 0)
                                                    statusList.clear();

                                            Log.d("StatusChildHistory", "showStatusView "+ "dataSnapshot is exists");
                                            for (final DataSnapshot snap : dataSnapshot.getChildren()) {
                                                Log.d("StatusChildHistory", "showStatusView dataSnapshot snap: "+snap);
                                                // Assigned inside the loop but always the same
                                                // snapshot-wide count.
                                                entryCount = (int) dataSnapshot.getChildrenCount();

                                                GetSetForParentFirebase getSetForParentFirebase = new GetSetForParentFirebase();
                                                Log.d(TAG + snap.getKey(), String.valueOf(snap + String.valueOf(snap.getChildrenCount())));

                                                // Each entry must be a map whose fields are strings;
                                                // another shape throws ClassCastException, and an
                                                // entry without status throws at the
                                                // equalsIgnoreCase call.
                                                Object value = snap.getValue();

                                                String _timeStamp = (String) ((HashMap) value).get("timeStamp");
                                                String _status = (String) ((HashMap) value).get("status");

                                                String latitude = (String) ((HashMap) value).get("latitude");
                                                String longitude = (String) ((HashMap) value).get("longitude");


                                                Log.d("StatusChildHistory", "showStatusView  _status: "+_status+ " latitude: "+latitude+" longitude: "+longitude+" _timeStamp: "+_timeStamp);


                                                // Entries with this status, in any letter case, are
                                                // left out of the list but are still counted in entryCount.
                                                if (!_status.equalsIgnoreCase("on the way to pick child")) {

                                                    getSetForParentFirebase.setStatus(_status);
                                                    getSetForParentFirebase.setTimeStamp(_timeStamp);
                                                    getSetForParentFirebase.setLatitude(latitude);
                                                    getSetForParentFirebase.setLongitude(longitude);

                                                    statusList.add(getSetForParentFirebase);
                                                }
                                            }

                                            // A new adapter is built on every delivery, so the
                                            // list shows exactly the latest snapshot.
                                            ChildStatus_Adapter adapter = new ChildStatus_Adapter(StatusChildHistory.this, statusList, child_id, checkLocationLog_TextView);
                                            status_ListView.setAdapter(adapter);

                                            Log.d(TAG, "loop");

                                        } else {

                                            // No node for this day: the list is emptied and a
                                            // toast tells the user.
                                            status_ListView.setAdapter(null);
                                            Toast.makeText(StatusChildHistory.this, "No status exists for this date.", Toast.LENGTH_SHORT).show();
                                            checkLocationLog_TextView.setVisibility(View.GONE);
                                            Log.d(TAG, "No chldts Exists");
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                };


        // Kept in fields so the next call or onDestroy can detach this pair.
        statusQuery = query;
        statusListener = listener;
        // Read the pickup flag for the day first, then attach the status listener.
        checkStatusQuery = showStatusFirebaseDB.child("check_status").child(child_id).child(dateStatusString).child("status_of_child");
        // addValueEventListener returns the listener it was given, which is stored for later
        // removal.
        checkStatusListener = checkStatusQuery.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both branches attach the status listener, so the day's statuses load whether or
                // not the flag node exists. When the node is absent, notpickingfromschool keeps
                // its earlier value. This listener stays attached while the day is chosen, so each
                // later change to the flag node attaches the status listener again; its earlier
                // attachment goes first, so one removal when another day is chosen detaches it.
                query.removeEventListener(listener);
                if (dataSnapshot.exists()) {

                    // The flag node must be a map holding a string status; a missing status throws
                    // at the comparison below.
                    Object value = dataSnapshot.getValue();
                    String status = (String) ((HashMap) value).get("status");
                    Log.d("qazxswqazxsw", String.valueOf(status));

                    // Matched ignoring letter case.
                    if (status.equalsIgnoreCase("not Picking from school")) {

                        notpickingfromschool = true;

                    } else {
                        notpickingfromschool = false;
                    }
                    query.addValueEventListener(listener);

                } else {
                    query.addValueEventListener(listener);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
