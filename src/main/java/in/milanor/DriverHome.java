/*
 * Runs the driver's dashboard screen: a list of school groups read from the local DriverDBHelper
 * store, a navigation drawer, and live counts of the driver's child links in Firebase. Tapping a
 * group opens GroupChildDriver, but only after Firebase shows a location record for today and no
 * other group is active. Each location fix broadcast by LocationMonitoringService is written under
 * gogoapp_driver/user_id/date/seconds, with a bearing computed from the previous fix held in
 * fields. onStart starts that service or asks for location settings first. The logout flag, set on
 * sign-out, decides how onDestroy shuts the service down. Every path is keyed by user_id, which is
 * read from shared preferences in onCreate.
 */
package in.milanor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import de.hdodenhof.circleimageview.CircleImageView;

import in.milanor.CustomAdapters.School_Adapter;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSetSchool;
import in.milanor.Location_Package.LocationMonitoringService;
import in.milanor.SesionManager.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverHome extends AppCompatActivity {
    /**
     * user_id stays "" until onCreate reads it from "detail_shared_prep". Every Firebase path,
     * local query and server request in this activity is built from it.
     */
    String TAG = "DriverHome", user_id = "";
    ListView Lv_school;
    /**
     * Rebuilt by getData each time the list is refreshed. It holds lowercased school names so the
     * add-group dialog can reject duplicates without regard to case.
     */
    ArrayList<String> school_names;
    ActionBarDrawerToggle actiontoggle;
    /**
     * Set to this instance in onCreate. Because it is static, code outside the activity can reach
     * the current dashboard.
     */
    public static Activity activity;
    /**
     * Root reference assigned in onCreate. The pending and verified count listeners hang off it.
     */
    static DatabaseReference firebaseDB;
    View driverheader;
    /**
     * Scroll state of the school list, saved in onPause and restored in onResume. Being static, it
     * survives the activity being recreated.
     */
    static Parcelable state;
    /**
     * latitude and longitude keep the last fix pushed to Firebase as strings. prevlat and prevlngt
     * keep the fix before it, and addLocationOnFireBase uses that one as the start point of the
     * bearing.
     */
    String latitude,longitude,prevlat,prevlngt;
    Location location;
    BroadcastReceiver locationReceiver;
    LocationMonitoringService locationMonitoringService;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Keeps startLocationService from starting the service twice. Only a confirmed logout resets
     * it.
     */
    private boolean mAlreadyStartedService = false;
    /**
     * Set to true only in the logout confirmation. onDestroy reads it to choose between
     * removeNotification and cancelling the notification and stopping the service.
     */
    private boolean logout = false;

    /**
     * Finds the toolbar child whose text matches the current title, stretches it to full width and
     * centres its text. The 60 right margin is in pixels and offsets the space taken by the drawer
     * icon on the left. If no view matches, nothing changes, so call this after the title is set,
     * as onCreate does.
     */
    public static void centerToolbarTitle(@NonNull final Toolbar toolbar) {
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        toolbar.findViewsWithText(outViews, title, View.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            // Only the first match is used, and it is cast to TextView on the assumption that the
            // title view is the one found.
            final TextView titleView = (TextView) outViews.get(0);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleView.getLayoutParams();
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0,0,60,0);
            toolbar.requestLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ret_it_out);
        activity = this;
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the theme's
        // status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent flag must be cleared, and the system-bar drawing flag set, for the
            // colour set next to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // This instance is kept so onDestroy can call removeNotification on it after a logout.
        locationMonitoringService = new LocationMonitoringService(this);
        // The receiver is registered early in onCreate, so fixes broadcast once the service starts
        // in onStart already have a listener.
        getBroadCastLocation();
        Lv_school = findViewById(R.id.grouplist);
        SharedPreferences sp = this.getSharedPreferences("detail_shared_prep",
                Activity.MODE_PRIVATE);
        // A missing preference leaves user_id empty. addLocationOnFireBase then skips writing, but
        // the other paths still use the empty id.
        user_id = sp.getString("user_id", "");
        Log.d("User",user_id);

        // Row taps decide between the add-group dialog and opening a group. Opening a group
        // depends on two checks: today's location data exists in Firebase, and the locally active
        // group, if there is one, is the tapped group.
        Lv_school.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, final View view, int position, long id) {
                // The date key has eight digits (year, month, day) in the default time zone. It
                // matches the key addLocationOnFireBase writes under, so this looks at today's
                // location records.
                SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
                final String dateStringForStatus = sdffro.format(System.currentTimeMillis());
                // The last row of the list opens the add-group dialog, and every other row is a
                // school group.
                if (position == Lv_school.getCount() - 1) {
                    opendailog();
                } else {
                    DatabaseReference dontpickFirebaseDB = FirebaseDatabase.getInstance().getReference();
                   DatabaseReference dontpickFirebaseRefDB = dontpickFirebaseDB.child("gogoapp_driver").child(user_id).child(dateStringForStatus);
                    Log.d("dateStringForStatus", dateStringForStatus);
                    // Only the newest child under today's key is fetched, and it is used only to
                    // test that one exists. No record means the service has not yet pushed a fix
                    // today, so the driver is asked to wait instead of opening the group.
                    dontpickFirebaseRefDB.orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                Log.d("bjhgkjgkjgjy", String.valueOf(dataSnapshot));
                                // The school name is read from the tapped row's TextView, not from
                                // the list data.
                                TextView LargeText = view.findViewById(R.id.schoolname_listitem);
                                String school_name = LargeText.getText().toString();
                                Log.d("school_namevalue+++", String.valueOf(school_name));
                                // A count of zero means no group is active, so whichever group was
                                // tapped may be opened.
                                long coutn = DriverDBHelper.getInstance(DriverHome.this).isAnyActiveGroupExists();
                                if (coutn == 0) {
                                    Log.d("ActiveNogroup = ", "0");
                                    Intent i = new Intent(DriverHome.this, GroupChildDriver.class);
                                    i.putExtra("school_name", String.valueOf(school_name));
                                    i.putExtra("user_id", String.valueOf(user_id));
                                    startActivity(i);
                                } else {
                                    Log.d("ActiveNogroup = ", String.valueOf(coutn));
                                    // When a group is active, only that group may be reopened.
                                    // Names are compared ignoring case, so "Green School" matches
                                    // "green school". Any other tap shows a toast that names the
                                    // active group.
                                    Cursor groupName = DriverDBHelper.getInstance(DriverHome.this).fetchActiveGroup();
                                    groupName.moveToFirst();
                                    String group = groupName.getString(groupName.getColumnIndex("group_name"));
                                    if (group.equalsIgnoreCase(school_name)) {
                                        Intent i = new Intent(DriverHome.this, GroupChildDriver.class);
                                        i.putExtra("school_name", String.valueOf(school_name));
                                        i.putExtra("user_id", String.valueOf(user_id));
                                        startActivity(i);
                                    } else {
                                        Toast.makeText(DriverHome.this, group + " is already active. Please click on Done to close the group.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }else{
                                Toast.makeText(DriverHome.this, "Please wait for few seconds.", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        });

        firebaseDB = FirebaseDatabase.getInstance().getReference();
        final Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawerlayout = findViewById(R.id.driverdrawer_layout);
        // The toggle ties the drawer to the toolbar's home icon. onPostCreate syncs its state once
        // the activity is restored.
        actiontoggle = new ActionBarDrawerToggle(this, drawerlayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerlayout.addDrawerListener(actiontoggle);
        getSupportActionBar().setTitle("Dashboard");
        // Runs after setTitle("Dashboard") so the title view exists and can be found by its text.
        centerToolbarTitle(toolbar);
        NavigationView Navigationview = findViewById(R.id.drivernavigationview);
        // Header view 0 is the profile area filled in by onResume. Tapping it opens DriverProfile
        // for this driver.
        driverheader = Navigationview.getHeaderView(0);
        driverheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent t = new Intent(DriverHome.this, DriverProfile.class);
                t.putExtra("driver_id", String.valueOf(user_id));
                startActivity(t);
            }
        });
        // Each of these menu items has a TextView action view that serves as a count badge. The
        // listeners below put the count of pending entries in count_Notification and the count of
        // verified entries in count_PendingRequest.
        TextView count_PendingRequest = (TextView) MenuItemCompat.getActionView(Navigationview.getMenu().findItem(R.id.pendingrequest));
        count_PendingRequest.setTypeface(null, Typeface.BOLD);
        count_PendingRequest.setGravity(Gravity.CENTER_VERTICAL);
        count_PendingRequest.setTextColor(Color.WHITE);
        TextView count_Notification = (TextView) MenuItemCompat.getActionView(Navigationview.getMenu().findItem(R.id.notification));
        count_Notification.setTypeface(null, Typeface.BOLD);
        count_Notification.setGravity(Gravity.CENTER_VERTICAL);
        count_Notification.setTextColor(Color.WHITE);
        // Each drawer item starts its own screen. Info, pending request, notification and other
        // notification screens get user_id as an extra, while the rest are started without it.
        // Returning true for every id marks the tapped item as selected.
        Navigationview.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    // Home is this screen, so it only closes the drawer.
                    case R.id.home:
                        item.setChecked(true);
                        drawerlayout.closeDrawers();
                        break;
                    case R.id.info:
                        Intent h = new Intent(DriverHome.this, Info.class);
                        h.putExtra("user_id", String.valueOf(user_id));
                        startActivity(h);
                        break;
                    case R.id.pendingrequest:
                        Intent m = new Intent(DriverHome.this, Request_Child_List.class);
                        m.putExtra("user_id", String.valueOf(user_id));
                        startActivity(m);
                        break;
                    case R.id.notification:
                        Intent q = new Intent(DriverHome.this, NotificationData.class);
                        q.putExtra("user_id", String.valueOf(user_id));
                        startActivity(q);
                        break;
                    case R.id.other_notification:
                        Intent otheIntent = new Intent(DriverHome.this,OtherNotificationList.class);
                        otheIntent.putExtra("user_id",String.valueOf(user_id));
                        startActivity(otheIntent);
                        break;
                    case R.id.not_coming_request:
                        startActivity(new Intent(DriverHome.this,Not_Coming_Request_Activity.class));
                        break;
                    case R.id.suggestion_drivermenu:
                        item.setChecked(true);
                        Intent suggIntent = new Intent(DriverHome.this, Suggestion.class);
                        suggIntent.putExtra("title", "Suggestion");
                        startActivity(suggIntent);
                        break;
                    case R.id.setting:
                        Intent n = new Intent(DriverHome.this, Setting.class);
                        startActivity(n);
                        break;
                        case R.id.menu_tutorial:
                        item.setChecked(true);
                        startActivity(new Intent(DriverHome.this, App_Tutorial_Activity.class));
                        break;
                    // Sign-out does not happen at once. logout() shows a confirmation dialog
                    // first.
                    case R.id.signout:
                       logout();
                        break;
                }
                return true;
            }
        });

        // This listener stays attached and fires on every change under driver_child/user_id. The
        // badge shows how many children have status "pending", for example "2" when two match.
        firebaseDB.child("driver_child").child(user_id).orderByChild("status").equalTo("pending").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG + " verified : ", "" + dataSnapshot + dataSnapshot.getChildrenCount());
                count_Notification.setText(String.valueOf(dataSnapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Same query with status "verified". Its count goes to the pendingrequest item's badge.
        firebaseDB.child("driver_child").child(user_id).orderByChild("status").equalTo("verified").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG + " verified : ", "" + dataSnapshot + dataSnapshot.getChildrenCount());
                count_PendingRequest.setText(String.valueOf(dataSnapshot.getChildrenCount()));

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void getBroadCastLocation() {
        // Each fix broadcast by LocationMonitoringService is pushed to Firebase. Broadcasts
        // without a location extra are ignored. onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The key "extra_location" has to be the one the service uses when it puts
                        // the Location into the broadcast, or every fix arrives as null.
                        location = intent.getParcelableExtra("extra_location");
                        Log.d("DemoLoc1: ", String.valueOf(location));
                        Log.d("userId01: ", user_id);
                        if (location != null) {
                            addLocationOnFireBase(location);
                        }
                    }
                }, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_BROADCAST)
        );
    }

    /**
     * The receiver is dropped before either branch runs. After a logout only the service's own
     * notification is removed, because logout already stopped the service. Otherwise notification
     * 10002 is cancelled and the service is stopped, so it does not outlive this screen.
     */
    @Override
    protected void onDestroy() {  //Isse location aana band ho rahi h
        super.onDestroy();
        Log.d("userId", "onDestroy123");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        if(logout){
            locationMonitoringService.removeNotification();
        }else{
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(10002);
            Intent i = new Intent(DriverHome.this, LocationMonitoringService.class);
            stopService(i);
        }
    }

    /**
     * Builds one Firebase record per fix: latitude, longitude, bearing, speed and a wall-clock
     * time string. The record is keyed by the date and by epoch seconds. Two fixes in the same
     * second share a key, and the later setValue replaces the earlier one.
     */
    private void addLocationOnFireBase(Location location) {
        // Seconds since the epoch, for example 1234567890 ms becomes "1234567".
        Long tsLong = System.currentTimeMillis() / 1000;
        String ts = tsLong.toString();
        // On the first fix no earlier latitude is stored, so the previous point is set to the
        // current one and the fix is measured against itself.
        if (latitude != null && !latitude.isEmpty()) {
            prevlat = latitude;
            prevlngt = longitude;
        }else{
            prevlat = String.valueOf(location.getLatitude());
            prevlngt = String.valueOf(location.getLongitude());
        }
        // The new fix becomes the stored one, which the next call will use as its previous point.
        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        // Location.getSpeed is in metres per second and gives 0.0 when the fix has no speed.
        String speed = String.valueOf(location.getSpeed());
        Location userLoc=new Location("current location");
        userLoc.setLongitude(Double.parseDouble(longitude));
        userLoc.setLatitude(Double.parseDouble(latitude));
        Location destinationLoc=new Location("previous location");
        destinationLoc.setLatitude(Double.parseDouble(prevlat));
        destinationLoc.setLongitude(Double.parseDouble(prevlngt));
        Log.d("DemoLOcation", String.valueOf(location));
        // The bearing runs from the previous fix toward the new one. bearingTo returns -180..180,
        // and this is shifted to 0..360; for example, -90 becomes 270.
        float bearing = destinationLoc.bearingTo(userLoc);
        if(bearing < 0)
        {
            bearing +=360;

        }

        // Writing is skipped while user_id is empty, which keeps records out of a path with no
        // driver key.
        if (!user_id.isEmpty() && user_id != null) {
            Log.d("TimeZoneINLocation", latitude + " " + longitude);
            // The time string uses the default zone and unpadded fields, so 09:05:07 is written as
            // "9:5:7".
            TimeZone tz = TimeZone.getDefault();
            Calendar calender = Calendar.getInstance();
            calender.setTimeZone(TimeZone.getTimeZone(tz.getID()));
            Log.d("TimeZoneINSpalash", tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID());
            String timeString = calender.get(Calendar.HOUR_OF_DAY) + ":" + calender.get(Calendar.MINUTE) + ":" + calender.get(Calendar.SECOND);
            Log.d("TimeZoneINLocation", timeString);
            Driver_LatLng_GetSetFirebase getsetFirebase = new Driver_LatLng_GetSetFirebase(latitude,
                    longitude, String.valueOf(bearing), speed,timeString);
            // The date key uses the same yyyyMMdd pattern that the row-tap check reads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String dateString = sdf.format(System.currentTimeMillis());
            // The record ends up at gogoapp_driver/user_id/yyyyMMdd/seconds, the path the row-tap
            // listener checks with limitToLast(1).
            FirebaseDatabase.getInstance().getReference().child("gogoapp_driver").child(user_id).child(dateString).child(ts).setValue(getsetFirebase);
            Log.d("getcurrentloction1: ", user_id);
        }
    }

    /**
     * From Android O, a service started from an app in the background must be started as a
     * foreground service, hence startForegroundService there and startService below it. The flag
     * makes repeat calls from onStart, the settings callback and onActivityResult do nothing.
     */
    private void startLocationService() {
        if (!mAlreadyStartedService) {
            Intent intent =new Intent(this, LocationMonitoringService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else {
                startService(intent);
            }
            mAlreadyStartedService = true;
        }
    }

    /**
     * Posts driver_id to getDriverDetails on a background thread. The reply is then parsed on the
     * main thread.
     */
    private void callfromserverdriverinfo(String user_id) {
        class DriverDetailsAsyncTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                int code = 0;
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // A missing or non-numeric "code" reads as 0.
                    code = jsonRootObject.optInt("code");
                    // optString gives "" when "result" is missing. new JSONObject("") then throws,
                    // and the catch below only prints the stack trace.
                    String Result = String.valueOf(jsonRootObject.optString("result"));
                    Log.d("serverdatadriver:> ", String.valueOf(Result));
                    JSONObject jsonobj = new JSONObject(Result);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // params[0] is the user_id passed to execute, and it is the only field in the POST
                // body.
                HashMap<String, String> entry = new HashMap<>();
                entry.put("driver_id", params[0]);
                return apiHandler.sendPostRequest("api.php?action=getDriverDetails",entry);
            }
        }
        DriverDetailsAsyncTask ru = new DriverDetailsAsyncTask();
        ru.execute(user_id);
    }

    /**
     * Fetches the driver's notifications. When the reply code is 200, each entry of the "result"
     * array is written to the local store through DriverDBHelper.
     */
    private void notifydriver(String user_id) {
        class NotificationsAsyncTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("user_id", params[0]);
                return apiHandler.sendPostRequest("api.php?action=getnotifications",entry);
            }
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                JSONArray Results = null;
                String name,request_id,school_name,child_id,address,school_address,image;
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // A missing or non-numeric code reads as 0, so nothing is stored.
                    int code = jsonRootObject.optInt("code");
                    Log.d("result: -> ", String.valueOf(Results));
                    if (code == 200) {
                        try {
                            // getJSONArray throws if "result" is missing or not an array. The
                            // inner catch then ends the loop without storing anything.
                            Results = jsonRootObject.getJSONArray("result");
                            for (int i = 0; i < Results.length(); i++) {
                                JSONObject jobj = Results.getJSONObject(i);
                                // opt returns null for a missing key, and String.valueOf turns
                                // that into the text "null". optString on the lines below gives ""
                                // instead.
                                request_id = String.valueOf(jobj.opt("request_id"));
                                child_id = String.valueOf(jobj.opt("child_id"));
                                name = String.valueOf(jobj.optString("child_name"));
                                school_name = String.valueOf(jobj.optString("school_name"));
                                address = String.valueOf(jobj.optString("address"));
                                school_address = String.valueOf(jobj.optString("school_address_String"));
                               image = String.valueOf(jobj.optString("image"));
                                // deletedata runs inside the loop, once before each addchildValues
                                // call, not once before the loop.
                                DriverDBHelper.getInstance(DriverHome.this).deletedata();
                                DriverDBHelper.getInstance(DriverHome.this).addchildValues(String.valueOf(request_id), String.valueOf(child_id),
                                        String.valueOf(name), image, address, String.valueOf(school_name), String.valueOf(school_address));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        NotificationsAsyncTask ru = new NotificationsAsyncTask();
        ru.execute(user_id);
    }

    /**
     * Asks for confirmation. On "Yes" it clears the session, cancels notification 10002, signs out
     * of Firebase, stops the location service, removes the stored token and local records, then
     * opens LoginActivity in a fresh task.
     */
    private void logout() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Are you sure you want to logout?");
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SessionManager sessionManager = new SessionManager(DriverHome.this);
                        sessionManager.logoutUser();
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(10002);
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        auth.signOut();
                        Intent i1 = new Intent(DriverHome.this, LocationMonitoringService.class);
                        stopService(i1);
                        // logout is set before finish(), so onDestroy takes the removeNotification
                        // branch instead of stopping the service again.
                        mAlreadyStartedService = false;
                        logout = true;
                        // Undoes the keep-screen-on flag that onResume adds.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Removes the node onStart wrote under child_token/user_id. It runs while
                        // user_id still holds the signed-in driver's id.
                        FirebaseDatabase.getInstance().getReference().child("child_token").child(user_id).removeValue();
                        DriverDBHelper.getInstance(DriverHome.this).deleteRecords();
                        Toast.makeText(DriverHome.this, "Logged out successfully.", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(DriverHome.this, LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // the login screen cannot return to this dashboard.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                });
        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after the activity state is restored, so it matches whether the
        // drawer is open.
        actiontoggle.syncState();
    }

    /**
     * The status picks the screen a tap opens: "pending" opens NotificationData and "verified"
     * opens Request_Child_List. Any other status leaves the content intent null, so tapping does
     * nothing. Notification id 1000 is shared with showNotificationDontPick, so either one
     * replaces the other.
     */
    public void showNotification(String title, String text, String status) {
        PendingIntent contentIntent = null;
        if (status.equals("pending")) {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NotificationData.class), 0);
        }
        if (status.equals("verified")) {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Request_Child_List.class), 0);
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.addgroup)
                .setContentTitle(title).setContentText(text).setAutoCancel(true).setVibrate(new long[]{1000});
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        notification.setContentIntent(contentIntent);
        mNotificationManager.notify(1000, notification.build());
        notification.build().flags |= Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * Same id 1000 as showNotification, so it replaces that notification. Without setAutoCancel,
     * it stays in the shade after being tapped.
     */
    public void showNotificationDontPick(String title, String text) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Request_Child_List.class), 0);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.addgroup)
                .setContentTitle(title).setContentText(text).setVibrate(new long[]{1000});
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        notification.setContentIntent(contentIntent);
        mNotificationManager.notify(1000, notification.build());
    }

    /**
     * Every start rewrites the messaging token under child_token/user_id/token. Before a token
     * exists getToken returns null, and setValue(null) deletes that node. If neither the GPS nor
     * the network provider is on, the settings dialog is shown. Otherwise the location service
     * starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final String tokenId = FirebaseInstanceId.getInstance().getToken();
        FirebaseDatabase.getInstance().getReference().child("child_token").child(user_id).child("token").setValue(tokenId);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Exceptions are swallowed, so both flags stay false and the settings request is shown,
        // the same as when location is off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {

        }
        if (!gps_enabled && !network_enabled) {
            displayLocationSettingsRequest(DriverHome.this);
        }else{
            startLocationService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on while the dashboard is in front. The flag is cleared at logout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CircleImageView profileimage = driverheader.findViewById(R.id.profileimagedriver);
        TextView profilename = driverheader.findViewById(R.id.profilenamedriver);
        Cursor driverdata = DriverDBHelper.getInstance(this).getdriverinfo(user_id);
        // The driver's name and stored image file fill the drawer header only when a local row
        // exists for user_id.
        if (driverdata.getCount() != 0) {
            // moveToFirst positions the cursor on the first row, which the getString and getBlob
            // reads below depend on.
            if (driverdata.moveToFirst()) {

            }
            String name = driverdata.getString(driverdata.getColumnIndex("Name"));
            byte[] Image = driverdata.getBlob(driverdata.getColumnIndex("Image"));
            profilename.setText(String.valueOf(name));
            String imageName = driverdata.getString(driverdata.getColumnIndex("ImageName"));
            // The stored name may be the literal text "null" as well as null or empty. All three
            // skip image loading and keep the header's default image.
            if (imageName != null && !imageName.isEmpty() && !imageName.equals("null")) {
                Bitmap b = StoreAndFetchImageFromFile.getInstance(this).loadImagefromStorageWithCompresion(imageName);
                if (b != null) {
                    profileimage.setImageBitmap(b);
                }
            }
        }

        // Refreshes the list from local data before the Firebase check below, which may change
        // counts and refresh it again.
        getData();

        DatabaseReference updateDriverIdFbdb = FirebaseDatabase.getInstance().getReference();
        // Reads a one-time snapshot of child_delete_by_parent/user_id. Each key is a group name
        // with a local row. Its local count goes down by one, for example "3" becomes "2", and the
        // key is then removed from Firebase so the same deletion is not applied on the next
        // resume. Keys with no local row stay in Firebase.
        updateDriverIdFbdb.child("child_delete_by_parent").child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    Log.d("data_deleted",String.valueOf(dataSnapshot));
                    for(DataSnapshot snap:dataSnapshot.getChildren()){
                        String key = snap.getKey();
                        Cursor count = DriverDBHelper.getInstance(DriverHome.this).getSchoolCount(key);
                        if(count.getCount() > 0){
                            count.moveToFirst();
                            String con1 = count.getString(count.getColumnIndex("count"));
                            // parseInt throws NumberFormatException if the stored count is not
                            // numeric. Nothing here catches it.
                            int con = Integer.parseInt(con1);
                            con = con-1;
                            DriverDBHelper.getInstance(DriverHome.this).updateSchoolNameCount(key,String.valueOf(con));
                            updateDriverIdFbdb.child("child_delete_by_parent").child(user_id).child(key).removeValue();
                        }
                        // Runs once for every key, including keys that were left unchanged.
                        getData();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        // The state is restored after getData has set the adapter, so the saved position applies
        // to the new list.
        if (state != null) {
            Log.d(TAG, "trying to restore listview state..");
            Lv_school.onRestoreInstanceState(state);
        }
    }

    /**
     * Unlike the id-1000 notifications, the caller chooses the id, so several removal notices can
     * be shown at the same time.
     */
    public void removedChildNotification(int Notification_id) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Request_Child_List.class), 0);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.addgroup)
                .setContentTitle("Child Removed").setContentText("Child has been removed by parent").setVibrate(new long[]{1000});
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        notification.setContentIntent(contentIntent);
        mNotificationManager.notify(Notification_id, notification.build());
    }

    /**
     * Loads the driver's groups from getDriverGroups. On code 200 it replaces the local group
     * table with the reply, and then the list is always rebuilt from local data. The progress
     * dialog is cancelable, but cancelling it does not stop the task.
     */
    private void getgroup(String user_id) {
        class usergroup extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(DriverHome.this, "Please Wait", null, true, true);
            }

            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                int code = 0;
                ArrayList<String> schoolname = new ArrayList<>();
                ArrayList<String> noofchild = new ArrayList<>();
                ArrayList<String> userdriverid = new ArrayList<>();
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // code is set before getJSONArray runs. A reply with code 200 but no result
                    // array throws after that, so code stays 200, the lists stay empty, and the
                    // branch below deletes the local groups and adds none.
                    code = jsonRootObject.optInt("code");
                    JSONArray Results = jsonRootObject.getJSONArray("result");
                    if (code == 200) {
                        for (int i = 0; i < Results.length(); i++) {
                            JSONObject jobj = Results.getJSONObject(i);
                            schoolname.add(String.valueOf(jobj.opt("school")));
                            noofchild.add(String.valueOf(jobj.opt("count")));
                            Log.d("valueOfcount", String.valueOf(noofchild));
                            userdriverid.add(String.valueOf(jobj.opt("driver_id")));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On failure the local table is left as it is and only displayed again.
                if (code != 200) {
                    getData();
                } else {
                    // The server list replaces the local one and is not merged with it.
                    DriverDBHelper.getInstance(DriverHome.this).deletegroup();
                    for (int j = 0; j < userdriverid.size(); j++) {
                        // The three lists are filled in step from the same JSON object, so index j
                        // refers to the same group in each.
                        DriverDBHelper.getInstance(DriverHome.this).addSchoolName(userdriverid.get(j), schoolname.get(j), noofchild.get(j));
                    }
                    getData();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("user_id", params[0]);
                return apiHandler.sendPostRequest("api.php?action=getDriverGroups",entry);
            }
        }
        usergroup ru = new usergroup();
        ru.execute(user_id);
    }

    /**
     * Builds the list from local rows using column positions 0 to 3 (id, user id, school name,
     * count) and rebuilds school_names along the way. An adapter is set even when there are no
     * rows, so the list is never left with a stale adapter.
     */
    private void getData() {
        ArrayList<GetSetSchool> list = new ArrayList<>();
        school_names = new ArrayList<String>();
        Cursor res = DriverDBHelper.getInstance(this).getSchoolNames(user_id);
        Log.d("listofschool", String.valueOf(res));
        if (res.getCount() == 0) {
            School_Adapter adapter = new School_Adapter(this, list, user_id);
            Lv_school.setAdapter(adapter);
        } else {
            if (res.moveToFirst()) {
                do {
                    GetSetSchool d1 = new GetSetSchool();
                    d1.setId(res.getInt(0));
                    d1.setUserid(res.getString(1));
                    d1.setSchoolName(res.getString(2));
                    d1.setCount(res.getString(3));
                    list.add(d1);
                    String schul_name = res.getString(2);
                    // Names are stored lowercased so the add-group check is case-insensitive, for
                    // example "Green School" blocks "green school".
                    school_names.add(schul_name.toLowerCase());
                    Log.d("list of school", String.valueOf(d1));
                } while (res.moveToNext());
            }
            School_Adapter adapter = new School_Adapter(this, list, user_id);
            Lv_school.setAdapter(adapter);
        }
    }

    /**
     * Validates the typed name before sending it. It is trimmed, must not be empty, must have at
     * least 5 characters, and must not match an existing group ignoring case. For example "  Abc "
     * trims to "Abc" and is rejected for length. Only a name that passes every check goes to
     * sendgrouptoserver.
     */
    private void opendailog() {
        View dialogView = getLayoutInflater().inflate(R.layout.add_group, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(dialogView);
        final EditText schoolgroup = dialogView.findViewById(R.id.groupname);
        alertDialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String school = schoolgroup.getText().toString().trim();
                if (TextUtils.isEmpty(school)) {
                    Toast.makeText(DriverHome.this, " School name can't empty.", Toast.LENGTH_SHORT).show();
                } else if (school.length() < 5) {
                    Toast.makeText(DriverHome.this, "School name shouldn't be lesser than 5 letters.", Toast.LENGTH_SHORT).show();
                } else if (school_names.contains(school.toLowerCase())) {
                    Toast.makeText(DriverHome.this, "Same Schoool name is already present.", Toast.LENGTH_LONG).show();
                } else {
                    sendgrouptoserver(user_id, school);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved into the static field so onResume can restore the scroll position, even on a new
        // instance.
        state = Lv_school.onSaveInstanceState();
    }

    /**
     * Posts user_id and school to drivergroups.php. A reply with code 200 carries a JSON string in
     * "result". Its user_id and school, the values echoed by the server rather than the typed
     * ones, are stored locally with a count of "0", and the list is refreshed. Any other code
     * shows the result text as a toast.
     */
    private void sendgrouptoserver(String user_id, String school) {
        class AddGroupAsyncTask extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(DriverHome.this, "Please Wait", null, true, true);
            }

            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                // A null or empty reply, for example when the request fails, gets the generic
                // error toast instead of JSON parsing.
                if (s != null && !s.isEmpty()) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(s);
                        int code = jsonRootObject.optInt("code");
                        String Result = String.valueOf(jsonRootObject.optString("result"));
                        Log.d("result: -> ", String.valueOf(Result));
                        if (code == 200) {
                            // The user_id and school declared below are local to this block and
                            // hide the method's parameters.
                            JSONObject jsobj = new JSONObject(Result);
                            String user_id = String.valueOf(jsobj.optString("user_id"));
                            String school = String.valueOf(jsobj.optString("school"));
                            DriverDBHelper.getInstance(DriverHome.this).addSchoolName(user_id, school, "0");
                            getData();
                        }
                        if (code != 200) {
                            Toast.makeText(DriverHome.this, Result, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(DriverHome.this, "Some error occur. Please try again later.!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("user_id", params[0]);
                entry.put("school", params[1]);
                return apiHandler.sendPostRequest("drivergroups.php",entry);
            }
        }
        AddGroupAsyncTask ru = new AddGroupAsyncTask();
        ru.execute(user_id, school);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Asks Play services whether the default LocationRequest can be met, and shows the system
     * dialog to turn location on when it can be fixed. setAlwaysShow(true) shows that dialog
     * without a "never" option.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build();
        // connect() is asynchronous. The settings check below is still handed the client right
        // away, and its callback runs once the result is ready.
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");
                        // The service is started even before the user answers. On RESULT_OK,
                        // startLocationService runs again but its flag prevents a second start.
                        startLocationService();
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(DriverHome.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are inadequate, and cannot be fixed here. Dialog
                        // not created.
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Only the settings dialog's result is handled. Accepting starts the service, which the flag
     * keeps from starting twice. Declining sends the task to the background and finishes the
     * activity, and since logout is false, onDestroy then stops the service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        startLocationService();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        moveTaskToBack(true);
                        finish();
                        break;
                }
                break;
        }
    }

}
