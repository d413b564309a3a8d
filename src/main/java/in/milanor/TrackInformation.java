package in.milanor;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.milanor.DBHelper.ParentDBHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Follows a child's driver live on the map. The driver's newest fix of today is read from
 * gogoapp_driver/<driver_id>/<yyyyMMdd> (last key only) and the child's status from
 * child_status/<child_id>/<yyyyMMdd>/status_of_child. Opened from the child list with the driver
 * id, or from a push that gives only the child id ("user_id"); the driver and the name then come
 * from the child's local row.
 */
public class TrackInformation extends FragmentActivity implements OnMapReadyCallback {

    String TAG = TrackInformation.class.getCanonicalName();

    private GoogleMap mMap;

    TextView childname_TextView, childstatus_TextView;

    String child_id, child_name, driver_id, dateStringForStatus;

    /**
     * The stage the list row had reached when it opened this screen. The live status below is
     * what is shown.
     */
    int statusCount;

    DatabaseReference trackFirebaseDB;
    Query driverQuery, statusQuery;
    ValueEventListener driverListener, statusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_information);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        childname_TextView = findViewById(R.id.childname_track_textview);
        childstatus_TextView = findViewById(R.id.childstatus_track_textview);

        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        child_id = getIntent().getStringExtra("user_id");
        child_name = getIntent().getStringExtra("child_name");
        driver_id = getIntent().getStringExtra("driver_id");
        statusCount = getIntent().getIntExtra("statusCount", 0);

        // A push carries only the child id: its row holds the driver and the name.
        if (driver_id == null || child_name == null) {
            Cursor res = ParentDBHelper.getInstance(this).getchildinfo(child_id);
            if (res.moveToFirst()) {
                if (driver_id == null) {
                    driver_id = res.getString(res.getColumnIndex("Driver_id"));
                }
                if (child_name == null) {
                    child_name = res.getString(res.getColumnIndex("Name"));
                }
            }
            res.close();
        }
        childname_TextView.setText(child_name);
        Log.d(TAG, "child_id: " + child_id + " driver_id: " + driver_id + " statusCount: " + statusCount);

        // Today's key in the device zone, as the driver's phone writes it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        dateStringForStatus = sdf.format(System.currentTimeMillis());
        trackFirebaseDB = FirebaseDatabase.getInstance().getReference();

        // The newest entry's status is the child's status, as in the child list.
        statusQuery = trackFirebaseDB.child("child_status").child(child_id).child(dateStringForStatus).child("status_of_child");
        statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String status = null;
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        status = (String) ((HashMap) snap.getValue()).get("status");
                    }
                    childstatus_TextView.setText(status);
                } else {
                    childstatus_TextView.setText("Driver not started.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("DatabaseError", String.valueOf(databaseError));
            }
        };
        statusQuery.addValueEventListener(statusListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The driver's listener is attached in onMapReady, so mMap is set whenever it draws.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        driverQuery = trackFirebaseDB.child("gogoapp_driver").child(driver_id).child(dateStringForStatus).orderByKey().limitToLast(1);
        driverListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        HashMap value = (HashMap) snap.getValue();
                        String lat = (String) value.get("latitude");
                        String longit = (String) value.get("longitude");
                        Log.d(TAG, "fix " + snap.getKey() + ": " + lat + "," + longit);

                        // Each new fix replaces the marker and moves the camera to it.
                        LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(longit));
                        mMap.clear();
                        mMap.addMarker(new MarkerOptions().position(latLng).title(child_name));
                        CameraPosition camPos = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(15)
                                .build();
                        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
                        mMap.animateCamera(camUpd);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("DatabaseError", String.valueOf(databaseError));
            }
        };
        driverQuery.addValueEventListener(driverListener);
    }

    @Override
    protected void onDestroy() {
        statusQuery.removeEventListener(statusListener);
        if (driverQuery != null) {
            driverQuery.removeEventListener(driverListener);
        }
        super.onDestroy();
    }
}
