/*
 * Runs as a foreground service that watches the device location and hands each fix to the rest of
 * the app through a local broadcast. onCreate posts the ongoing notification that startForeground
 * needs, and onStartCommand builds and connects a Google API client. onConnected registers for
 * updates when a location permission is held, and onLocationChanged forwards each non-null fix to
 * sendMessageToUI. onDestroy disconnects the client. Receivers register with LocalBroadcastManager
 * for ACTION_LOCATION_BROADCAST and read the Location from EXTRA_LOCATION.
 */
package in.milanor.Location_Package;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import in.milanor.R;

public class LocationMonitoringService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    /**
     * The action string is built from the class name, so receivers must filter on exactly this
     * value.
     */
    public static final String ACTION_LOCATION_BROADCAST = LocationMonitoringService.class.getName() + "LocationBroadcast";
    /**
     * The broadcast sent by sendMessageToUI carries only EXTRA_LOCATION; these two keys are not
     * filled there.
     */
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_LOCATION = "extra_location";

    private static final String TAG = LocationMonitoringService.class.getSimpleName();
    /**
     * One request object is reused across start commands; each onStartCommand writes the same
     * settings into it before connecting.
     */
    LocationRequest mLocationRequest = new LocationRequest();
    private Context mContext;
    private Activity mactivity;
    GoogleApiClient mLocationClient;
    NotificationManager notificationManager;

    public LocationMonitoringService() {

    }

    /**
     * The system creates services through the no-argument constructor, so mactivity stays null in
     * that case and is set only when code builds the service itself; removeNotification2 relies on
     * it.
     */
    public LocationMonitoringService(Activity driverHome) {
        mactivity = driverHome;

    }

    private LocationCallback mLocationCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LocationMonitoringServc", "onStartCommand Enter");
        // Each start command builds and connects a new client, after disconnecting the one an
        // earlier start built. START_STICKY asks the system to restart the service after it is
        // killed, passing a null intent.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Asks for a fix about every 20 s, accepts them as often as every 10 s when available, and
        // skips fixes that moved less than 5 m.
        mLocationRequest.setInterval(20000);
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setSmallestDisplacement(5);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationClient.connect();

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.d("LocationMonitoringServc", "onConnected Enter");
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Registered once, through the client, so each fix is broadcast once and the updates
            // end when onDestroy disconnects it.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        Log.d("LocationMonitoringServc","onLocationChanged Enter");
        Log.d("LocationMonitoringServc","onLocationChanged location: "+location);
        if (location != null) {
            Log.d(TAG, "== location != null");
            // Notify anyone listening for broadcasts about the new location.
            sendMessageToUI(location);

        }
    }

    /**
     * LocalBroadcastManager delivers only inside this app's process, to receivers registered for
     * ACTION_LOCATION_BROADCAST. Location is Parcelable, so the whole object travels in the extra.
     */
    private void sendMessageToUI(Location location) {
        Log.d("LocationMonitoringServc","sendMessageToUI location: "+location);
        Log.d(TAG, "Sending info...");
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        Log.d("DemoLoc1", String.valueOf(location));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("LocationMonitoringServc","onCreate Enter");
        // Kept in a field so that removeNotification can cancel notifications later.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Below Android O, NotificationCompat ignores the channel id, so the empty string is
        // enough there; from O on it must name the channel created below.
        String NOTIFICATION_CHANNEL_ID = "";
        Notification notification;

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel(notificationManager);
        }
        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.gogologo1)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Id 101 names the foreground notification. Calling this in onCreate puts the service in
        // the foreground before onStartCommand connects the client.
        startForeground(101, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String NOTIFICATION_CHANNEL_ID = "my_service_channelid";
        String channelName = "searching location...";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * cancelAll removes every notification this app has posted, not only the service's own.
     * Nothing happens while the manager is null, that is, before onCreate has run.
     */
    public void removeNotification() {
        Log.d("LocationMonitoringServc","removeNotification Enter");

        Log.d(TAG, "notificationManager_1: " + notificationManager);
        if (notificationManager != null) {

            notificationManager.cancelAll();
        }
    }

    /**
     * Gets the manager from mactivity rather than using the field, so it needs the Activity
     * constructor. Cancelling 10002 and then all leaves no notification of this app posted.
     */
    public void removeNotification2() {
        Log.d(TAG, "notificationManager_2: " + this.notificationManager);
        NotificationManager notificationManager = (NotificationManager) mactivity.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(10002);
        notificationManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        Log.d("LocationMonitoringServc","onDestroy Enter");

        Log.d(TAG, "notificationManager_2: Destroy call");
        // mLocationClient is assigned only in onStartCommand, so the disconnect here relies on at
        // least one start command having run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLocationClient.disconnect();
        } else {
            mLocationClient.disconnect();
        }
    }

}
