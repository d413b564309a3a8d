/*
 * Tracks the device's position for one driver through Google Play services and records each fix in
 * Firebase Realtime Database. getInstance keeps a single instance built from the first Activity it
 * is given. startServices stores the driver id and connects the client, and onConnected then
 * registers for updates if a location permission is held. Each onLocationChanged works out the
 * heading from the previous fix and writes latitude, longitude, heading, speed and clock time
 * under gogoapp_driver/driverId/yyyyMMdd/epochSeconds. getCurrentLatlng exposes the last
 * coordinates, and stopLocationServices disconnects the client.
 */
package in.milanor.Location_Package;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.FirebaseDatabase;

import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSetForParentFirebase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class GetCurrentLocation implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {
    /**
     * Shared single instance; once it is set, later getInstance calls return it and ignore the
     * Activity they pass.
     */
    private static GetCurrentLocation getCurrentLocation = null;
   private  LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    private String DriverId;
    /**
     * Last fix as decimal strings; null until the first onLocationChanged, and read by
     * getCurrentLatlng.
     */
    String latitude, longitude;
    private Activity mactivity;
    private LocationCallback mLocationCallback;
    public Context mcontext;
    /**
     * Coordinates of the fix before the current one, used as the starting point of the bearing.
     */
    String prevlat, prevlngt;

    private GetCurrentLocation(Activity activity) {
        Log.d("GetCurrentLoction ", "GetCurrentLocation Enter ");
        mactivity = activity;
        // With a null Activity neither the client nor the request is built, so startServices would
        // then fail on the null googleApiClient.
        if (activity != null) {
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            locationRequest = new LocationRequest();

            // A zero interval, fastest interval and displacement ask for fixes as often as the
            // provider delivers them, even when the device has not moved.
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setSmallestDisplacement(0);

            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    LocationRequest mLocationRequest = new LocationRequest();

    /**
     * The first call decides whether the client exists, so it must pass a non-null Activity.
     */
    public static GetCurrentLocation getInstance(Activity activity) {

        if (getCurrentLocation == null) {
            getCurrentLocation = new GetCurrentLocation(activity);
        }
        return getCurrentLocation;
    }

    /**
     * Must follow getInstance, and results arrive later through onConnected. Passing a new
     * Driverid changes where later fixes are written.
     */
    public void startServices(Context context, String Driverid) {
        mcontext = context;
        this.DriverId = Driverid;
        Log.d("GetCurrentLoction", "startServices Driverid: " + Driverid);
        googleApiClient.connect();
    }

    public void startLocationFetching() {
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("GetCurrentLoction ", "onConnected Enter ");
        requestLocationUpdates();

    }

    private void requestLocationUpdates() {
        // If neither fine nor coarse permission is granted, nothing is registered and no error is
        // raised. onLocationChanged then never runs until the client connects again with a
        // permission in place.
        if (ActivityCompat.checkSelfPermission(mactivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mactivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            Log.d("GetCurrentLoction ", "requestLocationUpdates locationRequest: " + locationRequest + " googleApiClient: " + googleApiClient);
        }
    }


    /**
     * Disconnecting the client ends the updates registered through it; a later startServices
     * reconnects, and onConnected registers again.
     */
    public void stopLocationServices() {
        googleApiClient.disconnect();
    }


    @Override
    public void onConnectionSuspended(int i) {

        Log.d("GetCurrentLoction ", "onConnectionSuspended i: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("GetCurrentLoction ", "connectionResult: " + connectionResult);
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d("picktracktr = ", (String.valueOf(location.getLatitude()) + String.valueOf(location.getLongitude())));
        if (location != null) {
            // Seconds since the epoch, used as the record key. Two fixes within the same second
            // share a key, so the later write replaces the earlier one.
            Long tsLong = System.currentTimeMillis() / 1000;
            final String ts = tsLong.toString();
            // On the first fix there is no earlier position, so the previous point is set equal to
            // the current one and the bearing below comes out as 0.
            if (latitude != null && !(latitude.isEmpty())) {
                prevlat = latitude;
                prevlngt = longitude;
            } else {
                prevlat = String.valueOf(location.getLatitude());
                prevlngt = String.valueOf(location.getLongitude());

            }
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
            Log.d("GetCurrentLoction", "onLocationChanged latitude1: " + latitude + " longitude1: " + longitude + " prevlat: " + prevlat + " prevlngt: " + prevlngt);


            // Speed in metres per second as reported by the provider; Location returns 0.0 when it
            // has none.
            String speed = String.valueOf(location.getSpeed());
            Location userLoc = new Location("current location");
            userLoc.setLongitude(Double.parseDouble(longitude));
            userLoc.setLatitude(Double.parseDouble(latitude));
            Location destinationLoc = new Location("previous location");
            destinationLoc.setLatitude(Double.parseDouble(prevlat));
            destinationLoc.setLongitude(Double.parseDouble(prevlngt));
            // From the previous fix toward this one; bearingTo returns -180..180; bring it into 0..360
            float bearing = destinationLoc.bearingTo(userLoc);
            // For example, a fix due west of the previous one gives -90, which is stored as 270.
            if (bearing < 0.0)
                bearing += 360;

            // Without a driver id the fix still updates latitude and longitude for
            // getCurrentLatlng, but nothing is written to Firebase.
            if (DriverId != null && !DriverId.isEmpty()) {
                Log.d("GetCurrentLoction ", "TimeZoneINLocation lat: " + latitude + " long: " + longitude);

                TimeZone tz = TimeZone.getDefault();
                Calendar calender = Calendar.getInstance();
                calender.setTimeZone(TimeZone.getTimeZone(tz.getID()));
                Log.d("GetCurrentLoction ", "TimeZoneINSpalash: " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID());
                // Uses the device's default time zone, and the fields are not zero-padded, so five
                // past nine and seven seconds in the morning becomes 9:5:7.
                String timeString = calender.get(Calendar.HOUR_OF_DAY) + ":" + calender.get(Calendar.MINUTE) + ":" + calender.get(Calendar.SECOND);
                Log.d("GetCurrentLoction ", "TimeZoneINLocation: "+ timeString);


                      Driver_LatLng_GetSetFirebase latLng = new Driver_LatLng_GetSetFirebase(latitude, longitude, String.valueOf(bearing), speed, timeString);

                // The date key is eight digits, year then month then day, in the same default time
                // zone, so the fixes of one local day group under one node.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String dateString = sdf.format(System.currentTimeMillis());
                FirebaseDatabase.getInstance().getReference().child("gogoapp_driver").child(DriverId).child(dateString).child(ts).setValue(latLng);

                Log.d("GetCurrentLoction ", "DriverId: " + DriverId);
                }
        }
    }




    /**
     * Returns a new object on each call holding the last coordinates, both null before the first
     * fix; context is only logged.
     */
    public GetSetForParentFirebase getCurrentLatlng(Context context) {
        Log.d("GetCurrentLoction", "GetSetForParentFirebase getCurrentLatlng latitude: " + latitude + " longitude: " + longitude);
        Log.d("GetCurrentLoction ", "GetSetForParentFirebase Context: " + context);
        GetSetForParentFirebase getSetForParentFirebase = new GetSetForParentFirebase();
        getSetForParentFirebase.setLatitude(latitude);
        getSetForParentFirebase.setLongitude(longitude);
        return getSetForParentFirebase;
    }


}
