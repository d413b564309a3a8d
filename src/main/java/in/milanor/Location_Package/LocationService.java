/*
 * A started Android service that records the device's position to Firebase Realtime Database.
 * onCreate registers an orientation-sensor listener that keeps the latest compass heading in a
 * field. It then asks the GPS or network provider for updates and posts a notification that opens
 * LoginActivity. Each fix is written under gogoapp_driver, then user_id, then a yyyyMMdd date key,
 * then an epoch-seconds key, together with heading, speed and local time. onStartCommand supplies
 * user_id from the start intent, and onDestroy detaches both listeners.
 */
package in.milanor.Location_Package;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSetForParentFirebase;
import in.milanor.LoginActivity;
import in.milanor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LocationService extends Service {

    String driver_key;
    public final String Location_URL = "storelocation.php";
    String longitude, latitude;
    String SHARED_PREF_NAME = null;

    /**
     * Fixed notification id, so each post from onCreate replaces the same notification rather than
     * adding another.
     */
    private int NOTIFICATION = 10002;
    NotificationManager mNotificationManager;
    Runnable runcode;

    double speed = 0;
    // compass heading from the orientation sensor
    float directionHeadingTowards;
    android.location.LocationListener listener;
    LocationListener locationListener = null;
    SensorEventListener headingListener;

    String user_id = null;
    NotificationCompat.Builder notification;

    Location TODO = null;
    LocationManager locationmanager = null;

    public LocationService() {
        user_id = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding fails with this exception, so the service can only be driven through start
        // intents.
        throw new UnsupportedOperationException("Not yet implemented");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //getting the user from previous intent
        user_id = intent.getStringExtra("user_id");
        Log.d("servicedriver_id;---->>",String.valueOf(user_id));

        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // there is no restart without the user_id extra.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        headingListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // For the orientation sensor, values[0] is the azimuth in degrees, from 0 to 359.
                directionHeadingTowards = sensorEvent.values[0];
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
        // The heading field is only kept current while this registration lasts; onDestroy removes
        // it.
        mSensorManager.registerListener(headingListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);

        //getting the Location Manager from the location service
        locationmanager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        locationmanager.getBestProvider(crit, false);

        //getting changed location
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.d("LocationService", "onLocationChanged: " + location);

                //initialising with the values obtained from the location
                if (location != null) {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    // getSpeed is in metres per second; this local string shadows the double field
                    // of the same name.
                    String speed = String.valueOf(location.getSpeed());
                    String.valueOf(location.getBearing());
                    // Reads the heading field as it is at the time of the fix; the field holds 0.0
                    // until the orientation sensor reports.
                    String directionHead = String.valueOf(directionHeadingTowards);

                    //Toast for displaying speed
                    Toast.makeText(getApplicationContext(), "Location Changed : Speed :"+speed, Toast.LENGTH_LONG).show();

                    //toast fot lat,lng
                    Toast.makeText(getApplicationContext(),latitude + "  "+longitude,Toast.LENGTH_SHORT).show();


                    //getting current timestamp
                    Long tsLong = System.currentTimeMillis()/1000;
                    // The key is in whole seconds, so 1700000000123 ms gives "1700000000". Two
                    // fixes within the same second share a key, and the later setValue replaces
                    // the earlier one.
                    String ts = tsLong.toString();

                    TimeZone tz = TimeZone.getDefault();
                    Calendar calender = Calendar.getInstance();
                    calender.setTimeZone(TimeZone.getTimeZone(tz.getID()));
                    Log.d("TimeZoneINSpalash", tz.getDisplayName(false, TimeZone.SHORT)+ " Timezon id :: " +tz.getID());
                    // The fields are not zero-padded, so 9 h 5 min 7 s is stored as "9:5:7" and
                    // does not sort as text.
                    String time1 = calender.get(Calendar.HOUR_OF_DAY) + ":" + calender.get(Calendar.MINUTE)+":"+calender.get(Calendar.SECOND);
                    Log.d("TimeZoneINLocation", time1);

                    //Location Object to pass to firebase
                    Driver_LatLng_GetSetFirebase getsetFirebase = new Driver_LatLng_GetSetFirebase(latitude, longitude, directionHead, speed, time1);

                    //getting the current date
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    // Gives an eight-digit date key in the default time zone, so fixes are grouped
                    // per local calendar day below the user node.
                    String currentDateandTime = sdf.format(Long.valueOf(System.currentTimeMillis()));

                    //pushing the value to firebase
                    FirebaseDatabase.getInstance().getReference().child("gogoapp_driver").child(user_id).child(currentDateandTime).child(ts).setValue(getsetFirebase);


                    // Runs after the write has been handed to Firebase; setValue completes
                    // asynchronously and its result is not observed here.
                    Toast.makeText(getApplicationContext(),"LocationService DriverId: "+user_id,Toast.LENGTH_SHORT).show();
                }

            }

            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            public void onProviderEnabled(String provider) {

            }

            public void onProviderDisabled(String provider) {

            }
        };

        // Either permission is enough to register for updates and post the notification. Without
        // both, onCreate only registers the sensor listener.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS needs the fine permission; without it, or on a device without GPS, the network
            // provider is asked.
            boolean gps = locationmanager.getAllProviders().contains("gps") &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // When neither provider exists, no updates are requested, but the notification is
            // still shown.
            if (locationmanager.getAllProviders().contains("network")|| gps) {
                // A minimum time of 0 ms and a distance of 0 m make the provider deliver every
                // fix, and each one triggers a database write and toasts.
                locationmanager.requestLocationUpdates(gps ? "gps" : "network", 0, 0.0f, locationListener);

            }

            //Notification Building
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.gogologo)
                    .setContentTitle("MilaNor")
                    .setContentText("Updating location...");

            //showing the notification
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(this, LoginActivity.class);
            // Request code 0 and no flags; tapping the notification starts LoginActivity.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 0, resultIntent, 0);

            mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notification.setContentIntent(resultPendingIntent);
            // The notification is posted with notify, not startForeground, so it does not make
            // this a foreground service.
            mNotificationManager.notify(NOTIFICATION, notification.build());
        }
    }

    // returns the last received location
    public GetSetForParentFirebase getCurrentLatlng() {
        // Copies the string coordinates of the most recent fix; both are null until
        // onLocationChanged has run once.
        GetSetForParentFirebase bean = new GetSetForParentFirebase();
        bean.setLatitude(latitude);
        bean.setLongitude(longitude);

        return bean;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Toast.makeText(getBaseContext(), "Logged Out Successfully.", Toast.LENGTH_LONG).show();
        // Detaching the location listener stops further writes to Firebase once the service is
        // gone.
        locationmanager.removeUpdates(locationListener);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(headingListener);
        stopSelf();
    }


}
