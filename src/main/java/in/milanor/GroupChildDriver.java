/*
 * Shows the children of one driver group, named by the "school_name" extra, and tracks how far
 * each child is through today's trip. onCreate marks the group active in the local driver
 * database, and each onResume reads the driver's latest position for today from Firebase before
 * posting to the getGroupChildren API. For each returned child, a Firebase read of today's status
 * entries is mapped to a display status and a statusCount; it may write a first status entry and
 * notify the parent, and the list is shown only after every child's callback has arrived. Done,
 * back and the system back key close the screen only when no child has an odd statusCount, and two
 * dialogs delete or rename the group through the API and then the local database.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CustomAdapters.ChildDriverAdapter;
import in.milanor.CutomClasses.CapitalizeName;
import in.milanor.CutomClasses.DistanceSorted;
import in.milanor.CutomClasses.SendNotificationToGroup;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSet_OtherNotification;
import in.milanor.GetterSetter.GetsetdriverChild;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyList and childadapterdriver are written by the asynchronous list load and read by the Done and
 * back handlers. school_name is the group key for every local database and API call, and a
 * successful rename replaces it.
 */
public class GroupChildDriver extends AppCompatActivity {
    /**
     * Children in display order: the distance-sorted sortList first, then dontSortList, then
     * dontPickList. A new empty list is assigned each time an API response is parsed, so it stays
     * empty until the last child's status callback has arrived.
     */
    ArrayList<GetsetdriverChild> MyList;
    /**
     * Null until a full list has been built, and set back to null when a child row is opened. The
     * Done and back handlers treat null as nothing loaded and close without counting children
     * still on board.
     */
    ChildDriverAdapter childadapterdriver;
    TextView childnames, save;
    /**
     * _latitude and _longitude hold the driver's latest position for today as strings read from
     * Firebase; the distance sort parses them.
     */
    String school_name, _latitude, _longitude;
    ImageView back, removeGroup_Imageview, editGroupImageView;
    ListView childlistdriver;
    /**
     * True when this launch made the group active, false when it already was the active group.
     * Parents are told the driver is on the way only while this is true, so reopening an active
     * group sends no second notice.
     */
    Boolean active;
    /**
     * Read from the "detail_shared_prep" preferences in onCreate; it is the empty string when no
     * user is stored.
     */
    static String user_id;
    /**
     * Set from the first formatted_address returned to fetchAddressForApi.
     */
    String address;
    DatabaseReference statusFirebaseDB;
    /**
     * The blocking dialog of the list load; dismiss_Dialog clears it to null so it is dismissed at
     * most once.
     */
    ProgressDialog loadingProgress;

    /**
     * Wires the views, handlers and active-group state. The child list itself is loaded later,
     * from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_child_driver);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // school_name is used as the group key in the DB helper calls and the API requests below.
        school_name = getIntent().getStringExtra("school_name");
        user_id = getSharedPreferences("detail_shared_prep", MODE_PRIVATE).getString("user_id", "");
        statusFirebaseDB = FirebaseDatabase.getInstance().getReference();

        Log.d("schoolskivaluenext", String.valueOf(school_name));
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Text-Regular.otf");
        childnames = findViewById(R.id.textView23);
        save = findViewById(R.id.button4);
        removeGroup_Imageview = findViewById(R.id.removegroup_imageview);

        childnames.setTypeface(type);
        // Titles longer than 10 characters are cut to 10 and marked with an ellipsis. Example:
        // "Bus Group North" has 15 characters and shows as "Bus Group ...".
        if (school_name.length() > 10) {
            String upToNCharacters = school_name.substring(0, Math.min(school_name.length(), 10));
            childnames.setText(upToNCharacters + "...");
        } else {
            childnames.setText(school_name);
        }

        // The remove icon asks for confirmation first, and only OK goes on to deleteDriverGroup.
        removeGroup_Imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageOKCancel("Are you sure, you want to remove this group.?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteDriverGroup(user_id, school_name);
                    }
                });
            }
        });

        editGroupImageView = findViewById(R.id.edit_group_name_imageview);

        editGroupImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert();
            }
        });

        // Reads the stored count for this school and user from the first row. A count above zero
        // hides the remove icon and zero shows it; when there is no row, the layout's default
        // visibility stays.
        Cursor pre_count=DriverDBHelper.getInstance(GroupChildDriver.this).getSchoolCount(school_name,user_id);
        pre_count.moveToFirst();
        if(pre_count.getCount()>0){
            int con=Integer.parseInt(pre_count.getString(pre_count.getColumnIndex("count")));
            if(con>0){
                removeGroup_Imageview.setVisibility(View.GONE);
            }else{
                removeGroup_Imageview.setVisibility(View.VISIBLE);
            }
        }

        // Only the first row of fetchActiveGroup is examined. If it names this group, ignoring
        // case, active becomes false. Otherwise, or when no group is active, makethisGroupActive
        // is called for this group and active becomes true.
        Cursor groupName = DriverDBHelper.getInstance(GroupChildDriver.this).fetchActiveGroup();
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        if (groupName.getCount() > 0) { //some group is already active
            groupName.moveToFirst();
            String group = groupName.getString(groupName.getColumnIndex("group_name"));
            if (group.equalsIgnoreCase(school_name)) {
                Toast.makeText(GroupChildDriver.this, "This group is already active. Please click on Done button to close the group.", Toast.LENGTH_LONG).show();
                active = false;
            } else {
                DriverDBHelper.getInstance(GroupChildDriver.this).makethisGroupActive(school_name);
                Toast.makeText(GroupChildDriver.this, "Now this group is active. Please click on done button to close the group.", Toast.LENGTH_LONG).show();
                active = true;
            }
        } else {
            DriverDBHelper.getInstance(GroupChildDriver.this).makethisGroupActive(school_name);
            Toast.makeText(GroupChildDriver.this, "Now this group active. Please click on done button to close the group.", Toast.LENGTH_LONG).show();
            active = true;
        }

        back = findViewById(R.id.backbutton);
        // Done counts children whose statusCount is odd (1 for Picked from Home, 3 for Picked from
        // school) as still on board. It calls removeThisActiveGroup and finishes only when that
        // count is zero. Example: counts 0, 1, 2 and 3 give 2, and the toast reads "2 child remain
        // to drop.".
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int oddstatus = 0;
                // A null adapter means no full list is shown, so the group is closed without the
                // on-board check.
                if (childadapterdriver != null) {
                    for (int i = 0; i < MyList.size(); i++) {
                        int count = MyList.get(i).getStatusCount();
                        if (count % 2 == 1) oddstatus++;
                    }
                    if (oddstatus > 0) {
                        Toast.makeText(GroupChildDriver.this, oddstatus + " child remain to drop.", Toast.LENGTH_LONG).show();
                    } else {
                        DriverDBHelper.getInstance(GroupChildDriver.this).removeThisActiveGroup(school_name);
                        finish();
                    }
                } else {
                    DriverDBHelper.getInstance(GroupChildDriver.this).removeThisActiveGroup(school_name);
                    finish();
                }
            }
        });
        // Back runs the same on-board check but never calls removeThisActiveGroup. The group
        // therefore stays active, and the next launch finds it already active.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int oddstatus = 0;
                if (childadapterdriver != null) {
                    for (int i = 0; i < MyList.size(); i++) {
                        int count = MyList.get(i).getStatusCount();
                        if (count % 2 == 1) oddstatus++;
                    }
                    if (oddstatus > 0) {
                        Toast.makeText(GroupChildDriver.this, oddstatus + " child remain to drop.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupChildDriver.this, "You have to click on Done to close the group.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(GroupChildDriver.this, "You have to click on Done to close the group.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Attaches the row click handler each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        childlistdriver = findViewById(R.id.childgroupdriverlist);
        childlistdriver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared before the profile opens, so the Done and back handlers skip the drop
                // check until the list is rebuilt.
                childadapterdriver = null;
                GetsetdriverChild getsetdriverChild = MyList.get(position);
                Intent ink = new Intent(GroupChildDriver.this, DriverChildProfile.class);
                ink.putExtra("child_id", getsetdriverChild.getChild_id());
                ink.putExtra("schoolname", school_name);
                startActivity(ink);
            }
        });
    }

    /**
     * Runs on every return to the screen, including after a child profile closes, so statuses are
     * reloaded each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display on while this screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Today's date key in yyyyMMdd form, in the device's default time zone; the driver's
        // positions are stored under it.
        SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
        String dateStringForStatus = sdffro.format(System.currentTimeMillis());
        // orderByKey with limitToLast(1) returns only the entry with the greatest key under
        // today's node. The child list is requested only inside this callback, so with no driver
        // entry for today nothing is fetched and the list stays empty.
        statusFirebaseDB.child("gogoapp_driver").child(user_id).child(dateStringForStatus).orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.e("childadapter", "" + dataSnapshot + dataSnapshot.getChildrenCount());
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        Object value = postSnapshot.getValue();
                        // Each entry is read as a map holding latitude and longitude strings.
                        _latitude = (String) ((HashMap) value).get("latitude");
                        _longitude = (String) ((HashMap) value).get("longitude");
                        // At most one entry is returned, so the list is requested at most once per
                        // resume.
                        getchildvalue(school_name);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The parameter shadows the school_name field, and the nested task's callbacks capture it. It
     * is always called with the field's current value.
     */
    private void getchildvalue(final String school_name) {

        class GroupChildrenAsyncTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();
            /**
             * sortList holds children with status "" or "Picked from school" and is kept sorted by
             * distance. dontSortList takes any other status except "dont pick", which goes to
             * dontPickList.
             */
            ArrayList<GetsetdriverChild> sortList = new ArrayList<GetsetdriverChild>();
            ArrayList<GetsetdriverChild> dontSortList = new ArrayList<GetsetdriverChild>();
            ArrayList<GetsetdriverChild> dontPickList = new ArrayList<GetsetdriverChild>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog cannot be cancelled by the user; it is dismissed once all statuses
                // have arrived, or when no child is listed or the response fails to parse.
                loadingProgress = ProgressDialog.show(GroupChildDriver.this, "Please Wait", null, true, false);
            }


            /**
             * Posts user_id and school, in the order passed to execute; the raw response text is
             * handed to onPostExecute.
             */
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("user_id", params[0]);
                entry.put("school", params[1]);
                return apiHandler.sendPostRequest("api.php?action=getGroupChildren", entry);
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Seconds since the epoch, used as the key of any status entry written below, so
                // the newest entry sorts last by key.
                Long tsLong = System.currentTimeMillis() / 1000;
                final String ts = tsLong.toString();
                try {

                    JSONObject jsonRootObject = new JSONObject(s);
                    // Any code other than 200 yields an empty array, so numberOfItemsInResp is 0
                    // and no Firebase reads start.
                    int code = jsonRootObject.optInt("code");
                    JSONArray Results = code == 200 ? jsonRootObject.getJSONArray("result") : new JSONArray();
                    int numberOfItemsInResp = Results.length();
                    Log.d("tokenlisttodriver", String.valueOf(numberOfItemsInResp));
                    MyList = new ArrayList<GetsetdriverChild>();
                    final JSONArray tokerarray = new JSONArray();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    // The date key is fixed once per response, so every child of one load reads
                    // the same day's node.
                    String dateString = sdf.format(System.currentTimeMillis());
                    if (code == 200) {
                        for (int i = 0; i < numberOfItemsInResp; i++) {
                            JSONObject jobj = Results.getJSONObject(i);
                            final GetsetdriverChild d2 = new GetsetdriverChild();
                            final GetsetdriverChild stausGet = new GetsetdriverChild();
                            final String _child_id = jobj.optString("child_id");
                            final String par_id = jobj.optString("parent_id");
                            final String child_name = CapitalizeName.capitalize(String.valueOf(jobj.optString("child_name")));
                            final String school_name = String.valueOf(jobj.opt("school_name"));
                            // The parent's notice is keyed one second on for each child before it, so
                            // two children of one parent each keep their own.
                            final int notice = i;
                            // Shadows the activity's field with a fresh root reference.
                            final DatabaseReference statusFirebaseDB = FirebaseDatabase.getInstance().getReference();
                            // Reads all of today's status entries for this child, ordered by key;
                            // the callback runs once per child, in no guaranteed order.
                            statusFirebaseDB.child("child_status").child(_child_id).child(dateString)
                                    .child("status_of_child").orderByKey()
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Log.e("abcdefghijkl", dataSnapshot + String.valueOf(dataSnapshot.getChildrenCount()));
                                            String status = null;
                                            int statusCount = 0;
                                            if (dataSnapshot.exists()) {
                                                // After the loop, status holds the entry with the
                                                // greatest key, which is the latest status.
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    Object value = postSnapshot.getValue();
                                                    status = (String) ((HashMap) value).get("status"); }
                                                //the number of status entries tells the stage of the trip; the last entry is the current status
                                                if (dataSnapshot.getChildrenCount() == 1) {
                                                    if (status.equalsIgnoreCase("dont pick")) {
                                                        status = "dont pick";
                                                        statusCount = 0;
                                                    } else if (status.equalsIgnoreCase("On the way to pick child")) {
                                                        status = "on the way";
                                                        statusCount = 0;
                                                    }
                                                    stausGet.setStatus(status);
                                                    stausGet.setChild_id(_child_id);
                                                } else if (dataSnapshot.getChildrenCount() == 2) {
                                                    if (status.equalsIgnoreCase("not Picking from school")) {
                                                        stausGet.setStatus("");
                                                        status = "";
                                                        statusCount = 0;
                                                        SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
                                                        String dateStringForStatus = sdffro.format(System.currentTimeMillis());
                                                        Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase("On the way to pick child", ts);
                                                        statusFirebaseDB.child("child_status").child(_child_id).child(dateStringForStatus).child("status_of_child").child(ts).setValue(getset);
                                                    } else if (status.equalsIgnoreCase("picked from home")) { //if status is "Picked from Home"
                                                        status = "Picked from Home";
                                                        statusCount = 1;
                                                    } else if (status.equalsIgnoreCase("not Picking from home")) {
                                                        stausGet.setStatus("Dropped to school");
                                                        status = "Dropped to school";
                                                        statusCount = 2;
                                                    }
                                                    stausGet.setChild_id(_child_id);
                                                } else if (dataSnapshot.getChildrenCount() == 3) {
                                                    if (status.equalsIgnoreCase("Picked from home")) { //if status is "Picked from Home"
                                                        status = "Picked from Home";
                                                        stausGet.setStatus("Picked from home");
                                                        statusCount = 1;
                                                    } else if (status.equalsIgnoreCase("dropped to school")) { //if status is "Dropped to school"
                                                        stausGet.setStatus("Dropped to school");
                                                        status = "Dropped to school";
                                                        statusCount = 2;
                                                    } else if (status.equalsIgnoreCase("not Picking from school")) {
                                                        status = "on the way";
                                                        stausGet.setStatus(status);
                                                        statusCount = 0;
                                                    }
                                                    stausGet.setChild_id(_child_id);
                                                } else if (dataSnapshot.getChildrenCount() == 4) {
                                                    if (status.equalsIgnoreCase("dropped to home")) { //if status is "Dropped to Home"
                                                        stausGet.setStatus("Dropped to Home");
                                                        status = "Dropped to Home";
                                                        stausGet.setChild_id(_child_id);
                                                        statusCount = 4;
                                                    } else if (status.equalsIgnoreCase("Picked from school")) { //if status is "Picked from school"
                                                        stausGet.setStatus("Picked from school");
                                                        status = "Picked from school";
                                                        stausGet.setChild_id(_child_id);
                                                        statusCount = 3;
                                                    }
                                                } else if (dataSnapshot.getChildrenCount() >= 5) { //five or more entries are treated as "Dropped to Home"
                                                    stausGet.setStatus("Dropped to Home");
                                                    status = "Dropped to Home";
                                                    stausGet.setChild_id(_child_id);
                                                    statusCount = 4;
                                                }
                                            }
                                            else {
                                                SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
                                                String dateStringForStatus = sdffro.format(System.currentTimeMillis());
                                                Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase("On the way to pick child", ts);
                                                statusFirebaseDB.child("child_status").child(_child_id).child(dateStringForStatus).child("status_of_child").child(ts).setValue(getset);
                                                statusCount = 0;
                                                status = "";
                                                stausGet.setStatus("");
                                                stausGet.setChild_id(_child_id);
                                            }
                                            d2.setChild_id(String.valueOf(_child_id));
                                            d2.setParent_id(String.valueOf(par_id));
                                            d2.setChildName(child_name);
                                            d2.setStatusCount(statusCount);
                                            // jobj.opt returns null for a missing key, and
                                            // String.valueOf turns that into the text "null",
                                            // which the coordinate check below relies on.
                                            d2.setPic(String.valueOf(jobj.opt("image")));
                                            d2.setSchoolname(school_name);
                                            d2.setSchooladdress(String.valueOf(jobj.opt("school_address_String")));
                                            d2.setAddress(String.valueOf(jobj.opt("address")));
                                            String lat = String.valueOf(jobj.opt("Latitude_pickup_point"));
                                            String longtd = String.valueOf(jobj.opt("Longtitude_pickup_point"));
                                            d2.setLatitude(lat);
                                            d2.setLongitude(longtd);
                                            d2.setStatus(status);
                                            d2.setEta(String.valueOf(jobj.opt("eta")));
                                            // The parent is notified only when this launch opened
                                            // the group and the child has no progress yet, meaning
                                            // its status is "".
                                            if(active){
                                                if(status.equalsIgnoreCase("")) {
                                                    Long tsLong = System.currentTimeMillis() / 1000;
                                                    // The key is offset by the child's index. Example:
                                                    // at 1000 seconds, children 0 and 1 get keys "1000"
                                                    // and "1001".
                                                    String ts1 = String.valueOf(tsLong + notice);
                                            String action = "android.intent.action.TrackInformation";
                                            GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification("Driver is on the way to pick child "+ child_name +" of " + school_name + ". You can track him now. ", action, _child_id);
                                                    if(!status.equalsIgnoreCase("dont pick")) {
                                                        // Stores an in-app notice under the parent id and
                                                        // the ts1 key, in a "Group Opened" node.
                                                        statusFirebaseDB.child("othernotifications").child(par_id).child(ts1).child("Group Opened").setValue(getSet_otherNotification);

                                                        // Looks up the parent's stored token and sends the
                                                        // same text as a push message through
                                                        // SendNotificationToGroup; nothing is sent when no
                                                        // token is stored.
                                                        statusFirebaseDB.child("child_token").child(par_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                                                                if (dataSnapshot.exists()) {
                                                                    {
                                                                        Object value = dataSnapshot.getValue();
                                                                        String token = (String) ((HashMap) value).get("token");
                                                                        Log.d("tokenlisttodriver", "token found");
                                                                        String action = "android.intent.action.TrackInformation";
                                                                        String notifStatus = "Driver is on the way to pick child "+ child_name +" of " + school_name + ". You can track him now. ";
                                                                        new SendNotificationToGroup.sendToGroup(Html.fromHtml(notifStatus),token,action, _child_id).execute();
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            // Distance in kilometres from the pickup point to the
                                            // driver. A child whose pickup point has no
                                            // coordinates gets a fixed distance of 2.0.
                                            if (!lat.equalsIgnoreCase("null") && !longtd.equalsIgnoreCase("null")) {
                                                double di = distance(Double.parseDouble(lat), Double.parseDouble(longtd), Double.parseDouble(_latitude), Double.parseDouble(_longitude));
                                                d2.setDist(di);
                                            } else {
                                                d2.setDist(2.0);
                                            }

                                            Log.d("abcdefghi", d2.getStatus() + " " + d2.getChildName());

                                            // A child with no progress, or one picked from school,
                                            // still needs a stop, so it goes into the
                                            // distance-sorted bucket.
                                            if (status.equalsIgnoreCase("") || status.equalsIgnoreCase("Picked from school")) {
                                                sortList.add(d2);
                                            } else {
                                                if(status.equalsIgnoreCase("dont pick")){
                                                    dontPickList.add(d2);
                                                }else{
                                                    dontSortList.add(d2);
                                                }
                                            }

                                            // Re-sorted after every arrival, so the bucket is in
                                            // order whenever the last callback completes.
                                            if (sortList.size() > 0) {
                                                Collections.sort(sortList, new DistanceSorted());
                                            }
                                            // The list is published only when the three bucket
                                            // sizes add up to the number of children in the
                                            // response. Example: with 3 children, the first two
                                            // callbacks only fill buckets and the third builds the
                                            // adapter.
                                            if(dontSortList.size()+sortList.size()+dontPickList.size()==numberOfItemsInResp) {
                                                MyList.addAll(sortList);
                                                MyList.addAll(dontSortList);
                                                MyList.addAll(dontPickList);
                                                dismiss_Dialog();
                                                // The adapter receives the ordered list, the number
                                                // of children not marked "dont pick", and the user
                                                // id.
                                                childadapterdriver = new ChildDriverAdapter(GroupChildDriver.this, MyList, dontSortList.size() + sortList.size(), user_id);
                                                childlistdriver.setAdapter(childadapterdriver);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                        }
                    }
                    // A 409 response shows its result text, which is read as a string, in a toast.
                    if (code == 409) {
                        dismiss_Dialog();
                        Toast.makeText(GroupChildDriver.this, jsonRootObject.optString("result"), Toast.LENGTH_SHORT).show();
                    }
                    // Any other code with no items has no callbacks that could close the dialog,
                    // so it is closed here.
                    if (code != 409 && numberOfItemsInResp == 0) {
                        dismiss_Dialog();
                    }
                } catch (final JSONException e) {
                    dismiss_Dialog();
                    e.printStackTrace();
                }
            }
        }

        GroupChildrenAsyncTask ru = new GroupChildrenAsyncTask();
        ru.execute(user_id, school_name);
    }

    /**
     * Builds MyList from the local getChildInfo rows for this school, reading columns by position
     * (0, 1, 2, 3, 5 and 7). A toast is shown when there are no rows.
     */
    private void getdata() {
        GetsetdriverChild d;


        MyList = new ArrayList<GetsetdriverChild>();

        Cursor res = DriverDBHelper.getInstance(GroupChildDriver.this).getChildInfo(school_name);
        if (res.getCount() == 0) {
            Toast.makeText(this, "No child available", Toast.LENGTH_LONG).show();
        } else {
            if (res.moveToFirst()) {
                do {
                    d = new GetsetdriverChild();

                    d.setId(res.getInt(0));
                    d.setChild_id(res.getString(1));
                    d.setChildName(res.getString(2));
                    d.setPic(res.getString(3));
                    d.setSchoolname(res.getString(5));
                    d.setDistance(res.getString(7));

                    MyList.add(d);
                } while (res.moveToNext());
            }
        }

    }

    /**
     * Downloads the given URL in the background and stores the first result's formatted_address in
     * the address field. A toast is shown when the response cannot be read.
     */
    public void fetchAddressForApi(String url) {
        class FetchPathApi extends AsyncTask<String, Void, String> {
            String formattedAddress = "";

            @Override
            protected String doInBackground(String... url) {
                String data = "";

                try {
                    // A failed download is only logged, and data stays "", so the JSON parse below
                    // fails and the task reports "error".
                    data = downloadUrl(url[0]);
                    Log.d("BackgroundTaskdata", data.toString());
                } catch (Exception e) {
                    Log.d("Backgroundbcmc", e.toString());
                }
                String s = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // getJSONArray and getJSONObject(0) throw JSONException when "results" is
                    // missing or empty, and that case also ends in "error".
                    formattedAddress = jsonObject.getJSONArray("results").getJSONObject(0).optString("formatted_address");
                    address = formattedAddress;
                    Log.d("PickAddresssObject", String.valueOf(jsonObject));
                    s = "done";
                } catch (JSONException e) {
                    e.printStackTrace();
                    s = "error";
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                switch (result) {
                    case "done":
                        address = formattedAddress;
                        break;
                    case "error":
                        Toast.makeText(GroupChildDriver.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            /**
             * Joins the response lines without line breaks. An exception while reading is logged,
             * and whatever text was read up to that point is returned.
             */
            private String downloadUrl(String strUrl) throws IOException {
                String data = "";
                InputStream iStream = null;
                HttpURLConnection urlConnection = null;
                BufferedReader br = null;
                try {
                    URL url = new URL(strUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    iStream = urlConnection.getInputStream();
                    br = new BufferedReader(new InputStreamReader(iStream));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    data = sb.toString();
                    Log.d("downloadUrl", data.toString());
                    br.close();
                } catch (Exception e) {
                    Log.d("Exception", e.toString());
                } finally {
                    iStream.close();
                    urlConnection.disconnect();
                }
                return data;
            }
        }
        FetchPathApi ru = new FetchPathApi();
        ru.execute(url);
    }

    /**
     * The system back key follows the same rules as the on-screen back icon: it never calls
     * removeThisActiveGroup and is blocked while any child is on board.
     */
    @Override
    public void onBackPressed() {
        int oddstatus = 0;
        if (childadapterdriver != null) {
            for (int i = 0; i < MyList.size(); i++) {
                int count = MyList.get(i).getStatusCount();
                if (count % 2 == 1) oddstatus++;
            }
            if (oddstatus > 0) {
                Toast.makeText(GroupChildDriver.this, oddstatus + " child remain to drop.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(GroupChildDriver.this, "You have to click on Done to close the group.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            Toast.makeText(GroupChildDriver.this, "You have to click on Done to close the group.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines, returned in kilometres. The angle in
     * degrees times 60 gives nautical miles, 1.1515 converts to statute miles and 1.609344 to
     * kilometres. Example: two points one degree of latitude apart give about 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515 * 1.609344;
        return dist;
    }

    /*:: This function converts decimal degrees to radians						 :*/
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /*:: This function converts radians to decimal degrees						 :*/
    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Posts the driver id and group name to deletegroup. Only a response with status true removes
     * the group from the local database, clears it as the active group and closes the screen.
     */
    private void deleteDriverGroup(final String user_id, final String group_name) {
        class DeleteDriverGroupAsyncTask extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The user can cancel this dialog, but the request still runs and its result is
                // still applied.
                loading = ProgressDialog.show(GroupChildDriver.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                String uname = params[0];
                HashMap<String, String> postData = new HashMap<>();
                postData.put("driver_id", params[0]);
                postData.put("school_name", params[1]);
                String response = apiHandler.sendPostRequest("api.php?action=deletegroup", postData);
                String s;
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // optBoolean returns false when status is missing, so such a response counts
                    // as an error.
                    boolean status = jsonRootObject.optBoolean("status");
                    if (status) {
                        s = "done";
                    } else {
                        int code = jsonRootObject.optInt("code");
                        s = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    s = "error";
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                switch (result) {
                    case "done":
                        loading.dismiss();
                        // The local delete uses the activity's school_name field rather than the
                        // group_name argument; the remove icon passes that same field, so both
                        // hold the same value.
                        DriverDBHelper.getInstance(GroupChildDriver.this).deleteSchoolGroup(user_id, school_name);
                        DriverDBHelper.getInstance(GroupChildDriver.this).removeThisActiveGroup(school_name);
                        GroupChildDriver.this.finish();
                        break;
                    case "error":
                        loading.dismiss();
                        Toast.makeText(GroupChildDriver.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        DeleteDriverGroupAsyncTask ru = new DeleteDriverGroupAsyncTask();
        ru.execute(user_id, group_name);
    }

    /**
     * Confirmation dialog titled "Delete Group". Only OK runs okListener; Cancel just closes it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Group")
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * The same two-button dialog, titled "Change Group Name".
     */
    private void changeGroupName(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setTitle("Change Group Name")
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Rename dialog prefilled with the current name. The new name is checked against this user's
     * stored school names before the rename request is sent.
     */
    public void showAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.edit_group_name_layout, null);
        alertDialog.setView(dialogView);
        TextView done_button = dialogView.findViewById(R.id.edit_group_done_button);
        TextView cancel_button = dialogView.findViewById(R.id.edit_group_cancel_button);
        final EditText newGrooupName = dialogView.findViewById(R.id.new_group_name_edittext);
        newGrooupName.setText(school_name);

        // The dialog is shown before the button handlers are attached; the handlers only run on
        // later clicks.
        final AlertDialog show = alertDialog.show();

        // Collects column 2 of each of the user's schools in lower case, so the duplicate check
        // ignores case.
        Cursor res = DriverDBHelper.getInstance(GroupChildDriver.this).getSchoolNames(user_id);
        final ArrayList<String> school_names = new ArrayList<>();
        if (res.getCount() != 0) {
            if (res.moveToFirst()) {
                do {
                    String schul_name = res.getString(2);
                    school_names.add(schul_name.toLowerCase());
                } while (res.moveToNext());
            }
        }

        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, duplicate, then shorter than 5 characters, all after
                // trimming. Example: "Abc" is not a duplicate but fails the length rule.
                String group_name = newGrooupName.getText().toString().trim();
                if (TextUtils.isEmpty(group_name)) {
                    Toast.makeText(GroupChildDriver.this, "Group name can't be empty", Toast.LENGTH_LONG).show();
                } else if (school_names.contains(group_name.toLowerCase())) {
                    Toast.makeText(GroupChildDriver.this, "Similar School already exists.", Toast.LENGTH_LONG).show();
                } else if (group_name.length() < 5) {
                    Toast.makeText(GroupChildDriver.this, "School name shouldn't be lesser than 5 letters.", Toast.LENGTH_LONG).show();
                } else {
                    // The current school_name is sent as the old name. The dialog closes right
                    // away, and the result arrives through the async task.
                    changeGroupName(user_id, school_name, group_name);
                    show.dismiss();
                }
            }
        });


        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.dismiss();
            }
        });

        alertDialog.create();
    }

    /**
     * Posts the driver id and the old and new names to the rename URL. Only status true updates
     * the local database, the title and school_name.
     */
    public void changeGroupName(final String driver_id, final String old_name, final String new_name) {
        class ChangeGroupNameAsyncTask extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(GroupChildDriver.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("driver_id", params[0]);
                postData.put("old_name", params[1]);
                postData.put("new_name", params[2]);
                String response = apiHandler.sendPostRequest(apiHandler.change_group_name_url, postData);
                String s;
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    boolean status = jsonRootObject.optBoolean("status");
                    if (status) {
                        s = "done";
                    } else {
                        int code = jsonRootObject.optInt("code");
                        s = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    s = "error";
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                switch (result) {
                    case "done":
                        loading.dismiss();
                        DriverDBHelper.getInstance(GroupChildDriver.this).changeGroupName(user_id, old_name, new_name);
                        // The title is cut the same way as in onCreate: more than 10 characters
                        // become the first 10 followed by "...".
                        if(new_name.length()>10) {
                            String upToNCharacters = new_name.substring(0, Math.min(new_name.length(), 10));
                            childnames.setText(upToNCharacters + "...");
                        }else{
                            childnames.setText(new_name);
                        }
                        // Later Done, delete and list loads use the new name.
                        school_name = new_name;
                        break;
                    case "error":
                        loading.dismiss();
                        Toast.makeText(GroupChildDriver.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        ChangeGroupNameAsyncTask ru = new ChangeGroupNameAsyncTask();
        ru.execute(driver_id, old_name, new_name);
    }

    /**
     * Dismisses the list-load dialog first so that it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        dismiss_Dialog();
        super.onDestroy();
    }

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    private void dismiss_Dialog() {
        if (loadingProgress != null) {
            loadingProgress.dismiss();
            loadingProgress = null;
        }
    }
}
