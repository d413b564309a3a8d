/*
 * Holds one working pick-up point in three string fields and fills them from one of three sources:
 * a place search, the value already saved in Singleton_LatLong, or the device's position followed
 * by a reverse-geocode lookup. Each source redraws a single marker through showPoint, which needs
 * the map from onMapReady. Only Click_done_Button copies the working point back to the singleton,
 * so leaving with the back button keeps the earlier saved point. The address lookup runs on a
 * background task and can overwrite the address text after the marker is already shown.
 */
package in.milanor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import in.milanor.CutomClasses.Singleton_LatLong;
import in.milanor.GetterSetter.GetSetForParentFirebase;
import in.milanor.Location_Package.GetCurrentLocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Map picker for the pick-up point, the sibling of SchoolTrack: the point is found by search or
 * starts at the device's position, and Done writes it into Singleton_LatLong's pick_* values,
 * which EditChild and ChildDetails read on resume.
 */
public class PickTrack extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Working copy of the point. The coordinates are kept as strings because Singleton_LatLong
     * stores them that way, and all three start empty.
     */
    String full_Address = "";
    String pick_latitude = "";
    String pick_longitude = "";
    /**
     * Null until onMapReady runs; showPoint ignores calls made before then.
     */
    private GoogleMap mMap;
    Button atvPlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_track);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.titlebar_color));
        }

        // Places may be initialized only once per process, hence the guard when the screen is
        // opened again.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        }
        atvPlaces = findViewById(R.id.atv);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map loads asynchronously, and onMapReady is called once it is available.
        mapFragment.getMapAsync(this);

        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Wired from the layout's android:onClick; opens the place search.
     */
    public void findPlace(View view) {
        // LAT_LNG is needed for getLatLng in onActivityResult, and NAME and ADDRESS build the
        // shown address; fields that are not requested come back null.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                Place.Field.ADDRESS, Place.Field.LAT_LNG);
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, placeFields).build(this);
        // Request code 1 is the value onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or an error result leaves the current point unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            LatLng latLng = place.getLatLng();
            // The place name and its address are joined with a single space.
            full_Address = place.getName() + " " + place.getAddress();
            // String.valueOf gives the plain decimal form, so 12.5 becomes "12.5", which
            // parseDouble reads back.
            pick_latitude = String.valueOf(latLng.latitude);
            pick_longitude = String.valueOf(latLng.longitude);
            atvPlaces.setText(full_Address);
            showPoint(latLng, place.getName());
        }
    }

    private void showPoint(LatLng latLng, String title) {
        if (mMap == null) return;
        // clear removes the previous marker, so only the latest point is ever shown, at zoom 15.
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(latLng).title(title));
        CameraPosition camPos = new CameraPosition.Builder().target(latLng).zoom(15).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
    }

    /**
     * A saved pick-up point is shown as it is; without one, the device's position is taken and
     * its address looked up.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Either permission is enough. Without both, nothing is loaded and the fields stay empty
        // unless a search fills them, so Done would hand back empty strings.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            Singleton_LatLong singleton_latLong = Singleton_LatLong.getInstance();
            full_Address = singleton_latLong.getPick_address();
            pick_latitude = singleton_latLong.getPick_latitude();
            pick_longitude = singleton_latLong.getPick_longitude();
            // The literal "null" is treated like a missing address, so the device position is used
            // instead.
            if (full_Address != null && !full_Address.isEmpty() && !full_Address.equals("null")) {
                atvPlaces.setText(full_Address);
                // A saved address without both coordinates is shown as text only, with no marker.
                if (pick_latitude != null && !pick_latitude.isEmpty() && pick_longitude != null && !pick_longitude.isEmpty()) {
                    showPoint(new LatLng(Double.parseDouble(pick_latitude), Double.parseDouble(pick_longitude)), full_Address);
                }
            } else {
                // Gives the current position as strings; a null or empty value means none was
                // available.
                GetSetForParentFirebase current = GetCurrentLocation.getInstance(this).getCurrentLatlng(this);
                String lati = current.getLatitude();
                String lngi = current.getLongitude();
                if (lati != null && !lati.isEmpty() && lngi != null && !lngi.isEmpty()) {
                    showPoint(new LatLng(Double.parseDouble(lati), Double.parseDouble(lngi)), "Current Location");
                    pick_latitude = lati;
                    pick_longitude = lngi;
                    // The base URL can be replaced through the milanor.google.url system property;
                    // otherwise the public Google Maps host is used. The marker and coordinates
                    // are set before the address arrives.
                    fetchAddressForApi(System.getProperty("milanor.google.url", "https://maps.googleapis.com/")
                            + "maps/api/geocode/json?latlng=" + lati + "," + lngi + "&sensor=true&key=" + getString(R.string.googleMapAPIKey));
                } else {
                    Toast.makeText(this, "Location is disabled by user.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Wired from the layout's android:onClick; hands the chosen point back and closes.
     */
    public void Click_done_Button(View v) {
        // These three writes are the only place the chosen point leaves this screen.
        Singleton_LatLong.getInstance().setPick_address(full_Address);
        Singleton_LatLong.getInstance().setPick_latitude(pick_latitude);
        Singleton_LatLong.getInstance().setPick_longitude(pick_longitude);
        finish();
    }

    /**
     * Reverse-geocodes one URL and shows results[0].formatted_address as the pick-up address.
     */
    public void fetchAddressForApi(String url) {
        class FetchAddressApi extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... url) {
                StringBuilder sb = new StringBuilder();
                try {
                    // The whole body is read into one string; the lines are joined without
                    // separators, which JSON allows.
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url[0]).openConnection();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    urlConnection.disconnect();
                    // An empty results array makes getJSONObject(0) throw, and the catch turns
                    // that into null. A result with no formatted_address gives an empty string
                    // instead of null.
                    return new JSONObject(sb.toString()).getJSONArray("results").getJSONObject(0).optString("formatted_address");
                } catch (Exception e) {
                    // Any network, HTTP or JSON failure ends up here, and onPostExecute then shows
                    // the error toast.
                    Log.d("PickTrack", e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String address) {
                // On failure only the address text is left alone; the coordinates set before the
                // lookup stay in place.
                if (address != null) {
                    full_Address = address;
                    atvPlaces.setText(address);
                } else {
                    Toast.makeText(PickTrack.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        new FetchAddressApi().execute(url);
    }
}
