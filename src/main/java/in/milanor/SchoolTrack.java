/*
 * Lets the user choose a school location on a Google map and passes the choice on through the
 * shared Singleton_LatLong. onCreate sets up Places and asks for the map asynchronously. When
 * location permission is granted, onMapReady either shows the school already stored in the
 * singleton or centres on the device location and reverse-geocodes it through fetchAddressForApi.
 * findPlace opens the Places autocomplete screen, and onActivityResult moves the marker to the
 * chosen place. Both paths update full_Address, school_latitude and school_longitude.
 * Click_done_Button copies those three values back into the singleton and closes the screen, while
 * back closes it without saving.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import in.milanor.CutomClasses.Singleton_LatLong;
import in.milanor.GetterSetter.GetSetForParentFirebase;
import in.milanor.Location_Package.GetCurrentLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolTrack extends FragmentActivity implements OnMapReadyCallback  {
String TAG = "SchoolTrack";
/**
 * The pending selection. It starts empty and is overwritten by onMapReady from the singleton
 * (possibly with null), by an autocomplete result, or by the reverse-geocode task, then saved by
 * Click_done_Button.
 */
String full_Address ="";
/**
 * Coordinates are kept as text, such as "12.97", because the singleton stores strings; onMapReady
 * turns them back into doubles with Double.parseDouble.
 */
String school_latitude="";
String school_longitude="";
/**
 * Stays null until onMapReady runs, and both onMapReady and onActivityResult draw on it.
 */
private GoogleMap mMap;
 Button save;
Button atvPlaces,_done;
ImageView back;
String child_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_track);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.titlebar_color));
        }

        // Initialize the SDK
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
            Log.d("Tag1", "Places. get Initialized");
        }
        atvPlaces = findViewById(R.id.atv);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Triggers onMapReady later on the main thread with the map instance.
        mapFragment.getMapAsync(this);

        _done = findViewById(R.id.done_trackButton);

        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler. Request code 1 must match the check in
     * onActivityResult.
     */
    public void findPlace(View view) {

        // onActivityResult reads only the name, address and LatLng from this field list.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.LAT_LNG,
                Place.Field.OPENING_HOURS,
                Place.Field.PHONE_NUMBER,
                Place.Field.PHOTO_METADATAS,
                Place.Field.PLUS_CODE,
                Place.Field.PRICE_LEVEL,
                Place.Field.RATING,
                Place.Field.VIEWPORT,
                Place.Field.WEBSITE_URI);

        Log.d("Tag1", " placeFields: " + placeFields);

        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, placeFields).build(this);
        startActivityForResult(intent, 1);
        Log.d("Tag1", " intent: " + intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from findPlace is handled. A cancelled autocomplete matches neither
        // branch, so the earlier selection is kept.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                Log.d(TAG, "Place: " + place.getAddress() + place.getPhoneNumber());
                LatLng latLng = place.getLatLng();
                Log.d(TAG + String.valueOf(latLng.latitude), " " + String.valueOf(latLng.longitude));
                String place_name = place.getName();
                String school_address = place.getAddress();
                atvPlaces.setText(place_name + " " + school_address);

                // Clearing first keeps at most one marker, the chosen school, on the map.
                mMap.clear();
                MarkerOptions op = new MarkerOptions();
                op.position(latLng);
                op.title(place.getName());
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                mMap.addMarker(op);

                // This second animation, at zoom 15, overrides the pan started just above, so the
                // camera ends centred and zoomed on the place.
                CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(latLng.latitude, latLng.longitude)).zoom(15).build();
                CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
                mMap.animateCamera(camUpd);
                // The same "name address" text shown in atvPlaces is what gets saved as the school
                // address.
                full_Address = place_name + " " + school_address;
                school_latitude = String.valueOf(latLng.latitude);
                school_longitude = String.valueOf(latLng.longitude);

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // On an autocomplete error the status is only logged, and the selection is left
                // unchanged.
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.d("Tag", String.valueOf(status.getStatusMessage()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key skips Click_done_Button, so any new selection is discarded.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Either fine or coarse permission is enough. With neither, no marker, prefill or tap
        // listener is set up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mMap.setMyLocationEnabled(true);
            Singleton_LatLong singleton_latLong = Singleton_LatLong.getInstance();
            full_Address = singleton_latLong.getSchool_address();
            school_latitude = singleton_latLong.getSchool_latitude();
            school_longitude = singleton_latLong.getSchool_longitude();
            // The literal text "null" is also treated as no address, besides null and empty.
            if (full_Address != null && !full_Address.isEmpty() && !full_Address.equals("null")) {
                atvPlaces.setText(full_Address);
                Log.d("fulladdress= ", full_Address);
                // The stored address is shown even when coordinates are missing; the marker and
                // camera need both coordinates to be non-empty.
                if (school_latitude != null && !school_latitude.isEmpty() && school_longitude != null && !school_longitude.isEmpty()) {
                    LatLng latLng = new LatLng(Double.parseDouble(school_latitude), Double.parseDouble(school_longitude));
                    MarkerOptions op = new MarkerOptions();
                    op.position(latLng);
                    mMap.clear();

                    mMap.addMarker(op);

                    CameraPosition camPos = new CameraPosition.Builder().target(new LatLng(Double.parseDouble(school_latitude), Double.parseDouble(school_longitude))).zoom(15).build();
                    CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
                    mMap.animateCamera(camUpd);
                }

                Log.d("latitude= " + school_latitude, " & longitude= " + school_longitude);
            } else {
                Log.d("pickTracktrck", "it is working");
                // Used only when no school is stored yet. The device's latitude and longitude come
                // back as strings and are checked below.
                GetSetForParentFirebase current = GetCurrentLocation.getInstance(this).getCurrentLatlng(this);
                Log.d("pickTrack", "it is working");
                String lati = current.getLatitude();
                String lngi = current.getLongitude();

                // If either coordinate is null or empty, the user gets a toast and nothing is
                // geocoded or saved.
                if (lati != null && !lati.isEmpty() && lngi != null && !lngi.isEmpty()) {
                    Double lat = Double.parseDouble(lati);
                    Double lng = Double.parseDouble(lngi);
                    LatLng loc = new LatLng(lat, lng);
                    Log.d("pickTrack", "it is working");
                    Log.d("pickTrack", lat.toString() + " " + lng.toString());
                    mMap.addMarker(new MarkerOptions().position(loc).title
                            ("Current Location"));

                    CameraPosition camPos = new CameraPosition.Builder().
                            target(new LatLng(lat, lng)).zoom(15).build();
                    CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
                    mMap.animateCamera(camUpd);

                    // The base URL can be overridden by a system property. For example, lat 12.9
                    // and lng 77.6 give
                    // "maps/api/geocode/json?latlng=12.9,77.6&sensor=true&key=..." after that
                    // base.
                    String url = System.getProperty("milanor.google.url", "https://maps.googleapis.com/") + "maps/api/geocode/json?latlng=" + lat +
                            "," + lng + "&sensor=true&key=" + getString(R.string.googleMapAPIKey);

                    // Runs in the background. full_Address and the text field are filled in only
                    // once the reply arrives, while the coordinates below are set immediately.
                    fetchAddressForApi(url);

                    school_latitude = lat.toString();
                    school_longitude = lng.toString();

                } else {

                    Toast.makeText(this, "Location is disabled by user.", Toast.LENGTH_SHORT).show();

                }
            }
            // Tapping the map does not move the selection; only the search in findPlace can change
            // it.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Toast.makeText(SchoolTrack.this, "You can only select your school by searching. ", Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Whatever the three fields hold at this moment is written to the singleton, including values
     * still awaiting the reverse geocode.
     */
    public void Click_done_Button(View v) {
        Singleton_LatLong.getInstance().setSchool_address(full_Address);
        Singleton_LatLong.getInstance().setSchool_latitude(school_latitude);
        Singleton_LatLong.getInstance().setSchool_longitude(school_longitude);
        finish();
    }

    /**
     * Downloads the geocode JSON off the main thread, stores the first result's formatted_address
     * into full_Address and shows it in atvPlaces.
     */
    public void fetchAddressForApi(String url) {

        class FetchAddressApi extends AsyncTask<String, Void, String> {
            /**
             * Written in doInBackground and read in onPostExecute, which the AsyncTask runs on the
             * main thread after the background step.
             */
            String formattedAddress = "";

            @Override
            protected String doInBackground(String... url) {
                String data = "";
                //Make Http call using Url
                try {
                    // If the download fails, data stays "", the JSONObject constructor below
                    // throws JSONException, and the task ends as "error".
                    data = downloadUrl(url[0]);
                    Log.d("BackgroundTaskdata", data.toString());
                } catch (Exception e) {
                    Log.d("Backgroundbcmc", e.toString());
                }

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    // Only the first result is used. An empty "results" array throws
                    // JSONException, which gives "error" and the toast.
                    JSONObject addressObject = jsonArray.getJSONObject(0);

                    // optString yields "" when the key is missing, so a result without an address
                    // blanks the field instead of failing.
                    formattedAddress = addressObject.optString("formatted_address");
                    Log.d("PickAddresssObject", String.valueOf(jsonObject));
                    full_Address = formattedAddress;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }
                return "done";
            }

            @Override
            protected void onPostExecute(String result) {
                // "done" and "error" are the only values doInBackground returns.
                switch (result) {
                    case "done": {
                        atvPlaces.setText(formattedAddress);
                        break;
                    }
                    case "error": {
                        Toast.makeText(SchoolTrack.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }
            }

            /**
             * Reads the whole response into one string, joining lines without separators, which
             * does not affect JSON parsing. Exceptions inside the try are logged, and the partial
             * or empty data is returned.
             */
            private String downloadUrl(String strUrl) throws IOException {
                String data = "";
                InputStream iStream = null;
                HttpURLConnection urlConnection = null;

                try {
                    //to connect to url
                    URL url = new URL(strUrl);
                    //open connection
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    iStream = urlConnection.getInputStream();
                    //get input
                    BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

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
                    // Runs whether or not the read succeeded.
                    iStream.close();
                    urlConnection.disconnect();
                }
                return data;
            }
        }
        // A new task is built for each call because an AsyncTask instance can execute only once.
        FetchAddressApi ru = new FetchAddressApi();
        ru.execute(url);
    }
}
