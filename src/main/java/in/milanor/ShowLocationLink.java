/*
 * Shows where a child was at one recorded moment, both as a map marker and as a street address.
 * onCreate reads the child id and a timestamp in seconds from the intent, starts a server lookup
 * for the child's name and requests the map. Only when the map is ready does onMapReady attach a
 * Firebase listener to the status node for that child, day and timestamp. Each time that node
 * delivers coordinates, the map is cleared and re-marked, and a separate task reverse-geocodes the
 * point into the address text. The name lookup, the listener and the geocode task run
 * independently, and each writes only its own views.
 */
package in.milanor;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.database.ValueEventListener;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowLocationLink extends FragmentActivity implements OnMapReadyCallback {


    TextView showlocationLink_TextView;

    String TAG = ShowLocationLink.class.getCanonicalName();

    private GoogleMap mMap;

    /**
     * lat and longit hold the strings read from the snapshot; timestamp is used both to build the
     * day key and as the leaf key of the Firebase path.
     */
    String lat, longit, child_id, timestamp;

    /**
     * Shown only while a reverse-geocode request is running.
     */
    ProgressBar progressBar;

    /**
     * Written by the name task on its background thread and read in that task's onPostExecute.
     */
    String childname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location_link);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }


        showlocationLink_TextView = findViewById(R.id.locationlink_textview);

        progressBar = findViewById(R.id.progress_bar_locationlink);
        progressBar.setVisibility(View.GONE);

        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The child id arrives under the extra key user_id, and the timestamp under value.
        child_id = getIntent().getStringExtra("user_id");
        timestamp = getIntent().getStringExtra("value");


        // The single id is wrapped in a list; callApiForName sends the list's text form.
        ArrayList<String> id = new ArrayList<>();
        id.add(child_id);
        callApiForName(id);

        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on the main thread once the map is usable, so mMap is set before
        // the listener that draws on it is attached.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;


        DatabaseReference fetchValue = FirebaseDatabase.getInstance().getReference();

        // The same seconds timestamp yields the day segment of the path; for example, 86400 gives
        // 19700102 when the device zone is UTC.
        String dateStringForStatus = getDateCurrentTimeZone(timestamp);
        Log.d("FirebaseData12", "dateStringForStatus :" + dateStringForStatus);
        Log.d("FirebaseData12", "timestamp :" + timestamp);
        Log.d("FirebaseData12", "child_id :" + child_id);
        // addValueEventListener fires once with the current data and again on each later change to
        // this node, so every update repeats the geocode and redraws the marker.
        fetchValue.child("child_status").child(child_id).child(dateStringForStatus).child("status_of_child").child(timestamp)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.d(TAG, String.valueOf(dataSnapshot));
                        Log.d("SNapshot", String.valueOf(dataSnapshot));

                        // When no node exists at this path, only a toast is shown and the map
                        // stays as it was.
                        if (dataSnapshot.exists()) {
                            Object value = dataSnapshot.getValue();
                            // The node is read as a map whose latitude and longitude entries are
                            // strings.
                            lat = (String) ((HashMap) value).get("latitude");
                            longit = (String) ((HashMap) value).get("longitude");

                            Log.d("FirebaseData12", "starting lat_102 :" + lat + " long: " + longit + " value: " + value);

                            // An empty or missing coordinate is only logged, leaving the map and
                            // the address unchanged.
                            if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(longit)) {
                                Log.d("FirebaseData12", "under_else lat_102 :" + lat + " long: " + longit + " value: " + value);
                            } else {
                                Log.d("FirebaseData12", "under_if lat_102 :" + lat + " long: " + longit + " value: " + value);

                                // The base address can be replaced through the milanor.google.url
                                // system property and otherwise defaults to the Maps API host. The
                                // coordinates pass through Double.parseDouble, so the query
                                // carries Java's double text form of each value.
                                String url = System.getProperty("milanor.google.url", "https://maps.googleapis.com/") + "maps/api/geocode/json?latlng=" + Double.parseDouble(lat) + "," + Double.parseDouble(longit) + "&sensor=true&key="
                                        + getString(R.string.googleMapAPIKey);
                                // log the request without the API key
                                Log.d("FirebaseData12", "url_102 :" + url.substring(0, url.indexOf("&key=")));

                                // The geocode runs on its own task, so the marker below is drawn
                                // without waiting for the address.
                                fetchAddressForApi(url);


                                // Add a marker at the child's location and move the camera.
                                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(longit));
                                MarkerOptions op = new MarkerOptions();
                                op.position(latLng);



                                // Clearing first keeps a single marker on the map however many
                                // updates arrive.
                                mMap.clear();
                                mMap.addMarker(op);
                                // Zoom 15 gives a street-level view centred on the marker.
                                CameraPosition camPos = new CameraPosition.Builder()
                                        .target(latLng)   //Centers the camera in the position marker
                                        .zoom(15)         //Sets the zoom
                                        .build();        //Creates a CameraPosition from the builder
                                CameraUpdate camUpd =
                                        CameraUpdateFactory.newCameraPosition(camPos);
                                mMap.animateCamera(camUpd);

                            }

                        } else {
                            Toast.makeText(ShowLocationLink.this, "Some error occur while fetching location."
                                    , Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("DatabaseError", String.valueOf(databaseError));
                    }
                });
    }

    /**
     * Reverse-geocodes the given request address on a new task and writes the first result's
     * formatted address into the address view; on failure the view is left as it was.
     */
    public void fetchAddressForApi(String url) {
        class FetchAddressApi extends AsyncTask<String, Void, String> {
            String pick_Address, formattedAddress = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... url) {

                // Stays empty if the download throws, and parsing an empty string then throws
                // JSONException, which gives "error".
                String data = "";

                try {
                    data = downloadUrl(url[0]);
                    Log.d("BackgroundTaskdata", data.toString());
                } catch (Exception e) {
                    Log.d("Background", e.toString());
                }
                String s = "error";

                try {

                    JSONObject jsonObject = new JSONObject(data);

                    // Only the first result is used. A missing results array or an empty one
                    // throws and gives "error", while a missing formatted_address yields an empty
                    // string.
                    formattedAddress =

                            jsonObject.getJSONArray("results").getJSONObject(0).optString("formatted_address");
                    pick_Address = formattedAddress;

                    Log.d("PickAddresssObject", String.valueOf(jsonObject));

                    s = "done";

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return s;
            }

            @Override

            protected void onPostExecute(String result) {

                // Hidden on both outcomes, before the result is examined.
                progressBar.setVisibility(View.GONE);
                switch (result) {
                    case "done":

                        showlocationLink_TextView.setText(formattedAddress);
                        break;
                    case "error":


                        break;
                }
            }

            /**
             * Returns the whole response body, or an empty string if opening or reading the
             * connection throws, since those exceptions are caught and logged here.
             */
            private String downloadUrl(String strUrl) throws IOException {

                String data = "";
                InputStream iStream = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(strUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();

                    iStream = urlConnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    // readLine drops line breaks, so the lines are joined without separators; the
                    // JSON parse does not depend on them.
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

        FetchAddressApi ru = new FetchAddressApi();
        ru.execute(url);

    }


    /**
     * Turns a Unix time in seconds into a yyyyMMdd day string in the device's default time zone;
     * when the text is null or not a number, the caught exception leaves an empty string.
     */
    public String getDateCurrentTimeZone(String timestamp) {
        String date = "";
        try {
            Calendar calendar = Calendar.getInstance();
            // Seconds times 1000 gives the milliseconds that Calendar expects.
            calendar.setTimeInMillis(Long.parseLong(timestamp) * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date currenTimeZone = calendar.getTime();
            date = sdf.format(currenTimeZone);
        } catch (Exception e) {
        }
        return date;
    }


    /**
     * Looks up the child's name on the server and shows it, shortened if long, in the name view.
     */
    private void callApiForName(final ArrayList<String> child_ids) {
        class FetchName extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> entry = new HashMap<>();
                // params[0] is the list's string form, as built in the execute call below.
                entry.put("child_id", params[0]);

                String result = apiHandler.sendPostRequest(APIHandler.Request_Parent_url, entry);
                String s = "error";

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    int code = jsonRootObject.optInt("code");

                    if (code == 200) {

                        JSONArray jsonArray = jsonRootObject.getJSONArray("result");
                        // Each entry overwrites childname, so the last entry's name is the one
                        // shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jobj = jsonArray.getJSONObject(i);
                            childname = String.valueOf(jobj.optString("name"));

                        }
                        // "done" is set only for code 200 with a name. Any other code, or an empty
                        // result, returns "error" and leaves the name view unchanged.
                        s = childname != null ? "done" : "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    s = "error";


                }

                return s;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                switch (s) {
                    case "done":
                        TextView childname_Textview = findViewById(R.id.childname_locationlink_textview);
                        // Names longer than 10 characters are cut to their first 10 plus an
                        // ellipsis; for example, a 14-character name shows 10 characters followed
                        // by "...".
                        if (childname.length() > 10) {
                            String upToNCharacters = childname.substring(0, Math.min(childname.length(), 10));
                            childname_Textview.setText(upToNCharacters + "...");
                        } else {
                            childname_Textview.setText(String.valueOf(childname));
                        }
                        break;
                    case "error":

                        break;
                }
            }
        }
        FetchName ru = new FetchName();
        // String.valueOf on the list gives its bracketed text form, so a list holding 42 is sent
        // as [42].
        ru.execute(String.valueOf(child_ids));


    }
}
