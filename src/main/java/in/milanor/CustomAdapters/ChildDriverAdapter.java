/*
 * Shows a driver's children as rows with a status button and moves each child through a fixed trip
 * sequence on tap: Click If Picked, Picked from home, Dropped to school, Picked from school,
 * Dropped to home. Each step records a timestamped status with the last known network location
 * under child_status, updates the local status in DriverDBHelper, posts a parent message under
 * othernotifications, raises the child's status count, moves the row to index sortCount-1, then
 * reads the parent's token and sends a push notification. sortCount and unsorted are static, so
 * every instance shares them and each four-argument constructor resets them. Helpers for posting a
 * status to the server, geocoding an address, testing a date range and measuring great-circle
 * distance sit alongside.
 */
package in.milanor.CustomAdapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import in.milanor.APIHandler;
import in.milanor.CutomClasses.SendNotificationforDelete;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSet_OtherNotification;
import in.milanor.GetterSetter.GetsetdriverChild;
import in.milanor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildDriverAdapter extends BaseAdapter {
    String TAG = "ChildDriverAdapter";
    Context context;
    ArrayList<GetsetdriverChild> MyList;
    /**
     * Relative action path that sendtoserver posts to through APIHandler.
     */
    public static final String status_URL = "api.php?action=childStatus";
    /**
     * address is filled by the fetchAddressForApi task; status holds the status chosen by the
     * latest tap and is read after the step branches.
     */
    String address,status;
    /**
     * Static, so shared by all instances: a tapped child is reinserted at index sortCount-1, which
     * needs sortCount between 1 and the list size, as ArrayList.add rejects other indices.
     */
    public static int sortCount;
    String driver_id;
    /**
     * Per-tap flag, true only when the tap took one of the four advancing steps.
     */
    boolean sendNotification= false;
    /**
     * Static count of taps since the last four-argument construction; every tap adds one,
     * including taps that change nothing.
     */
    public static int unsorted;


    public ChildDriverAdapter() {

    }

    /**
     * Overwrites the static sortCount and zeroes unsorted, so the newest adapter's count applies
     * to every instance.
     */
    public ChildDriverAdapter(Context context, ArrayList<GetsetdriverChild> Mylist,int count,String driver_id) {
        this.context = context;
        this.MyList = Mylist;
        this.sortCount = count;
        this.driver_id = driver_id;
        unsorted= 0;

    }

    /**
     * One view type per position, so a row view is recycled only for the same position. At least
     * one, as a list view refuses none.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    /**
     * Returns the position itself, matching the per-position type count above.
     */
    @Override
    public int getItemViewType(int position) {

        return position;
    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    /**
     * Returns the position boxed as an Integer, not the child.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View Convertview, ViewGroup viewGroup) {
        final GetsetdriverChild child = MyList.get(position);
        final String child_id = String.valueOf(child.getChild_id());
        // status_child must be non-null, as equalsIgnoreCase is called on it; an unrecognised
        // status leaves the button as the layout built it.
        final String status_child = child.getStatus();


        // A row view last bound to another child (the rows move after each tap) is not reused, as
        // the branches below leave its text, colour and enabled state as that child had them.
        if (Convertview == null || Convertview.getTag() != child) {

            Convertview = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.childgrouplist, null);
            Convertview.setTag(child);

        }

        TextView childName = Convertview.findViewById(R.id.childgroupname);
        childName.setText(child.getChildName());

        TextView schoolName = Convertview.findViewById(R.id.childgroupschool);
        schoolName.setText(child.getSchoolname());

        final Button statusvalue = Convertview.findViewById(R.id.status);

        Log.d("mnopqrstv",status_child+" "+ child_id);

        // Sets the button from the stored status. "dont pick" disables it. No branch sets "Click
        // If Picked", the text the click handler treats as the first step: a new row has it from
        // the layout.
        if(status_child.equalsIgnoreCase("dont pick")){
            statusvalue.setClickable(false);
            statusvalue.setEnabled(false);
            statusvalue.setText("Dont Pick");

        }
        else if(status_child.equalsIgnoreCase("Picked from home")){
            statusvalue.setText("Picked from home");
            statusvalue.setBackgroundColor(Color.GREEN);

        }
        else if(status_child.equalsIgnoreCase("Dropped to school")){
            statusvalue.setText("Dropped to school");
            statusvalue.setBackgroundColor(Color.RED);

        }
        else if(status_child.equalsIgnoreCase("Picked from school")){
            statusvalue.setText("Picked from school");
            statusvalue.setBackgroundColor(Color.GREEN);

        }
        else if(status_child.equalsIgnoreCase("Dropped to home")){
            statusvalue.setText("Dropped to home");
            statusvalue.setBackgroundColor(Color.RED);

        }

        // Day key in yyyyMMdd form, taken when the row is bound rather than when it is tapped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final String dateString = sdf.format(System.currentTimeMillis());
        final DatabaseReference storeStatusFirebaseDB = FirebaseDatabase.getInstance().getReference();

        statusvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Counts every tap, including taps on a child already dropped to home.
                unsorted++;
                sendNotification = false;

                Log.d("clickedazxswq", String.valueOf(unsorted));

                // The button's current text, not the stored status, picks the step; since it is
                // read once and no branch changes it, at most one of the branches below matches
                // per tap.
                String statusdriver = statusvalue.getText().toString();
                Log.d("BUTTONKIVALUE", String.valueOf(statusdriver));

                // Seconds since the epoch, used as the key for both Firebase writes of this tap
                // and stored in the status record.
                Long tsLong = System.currentTimeMillis() / 1000;

                String ts = tsLong.toString();


                final String name = child.getName();
                final String parent_id = child.getParent_id();

                // Fetch FCM Token from Firebase DB
                DatabaseReference fetchTokenFbdb = FirebaseDatabase.getInstance().getReference();


                String latitude = null;
                String longitude = null;
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Without either location permission nothing below runs: no status change, no
                // writes and no toast.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    if (locationManager != null) {
                        // Only the network provider's cached fix is used; with none, latitude and
                        // longitude stay null and are passed on as null.
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            latitude = String.valueOf(location.getLatitude());
                            longitude = String.valueOf(location.getLongitude());
                            Log.d(TAG, "statusvalue latitude2: " + latitude + " longitude2: " + longitude);
                        }
                    } else {
                        Log.d(TAG, "locationManager is null");
                    }
                    Log.d(TAG, "statusvalue latitude3: " + latitude + " longitude3: " + longitude);


                    // Action string stored with each othernotifications entry; the push
                    // notification below uses a different action.
                    final String action = "android.intent.action.showlocationlink";

                    // Each advancing branch does the same work with a different next status: a
                    // record at child_status/child/day/status_of_child/ts, the local status
                    // update, a message at othernotifications/parent/ts/Status, the status count
                    // raised by one, and the flag set.
                    if (statusdriver.equalsIgnoreCase("Click If Picked")) {
                        status = "Picked from home";

                        Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase(status, ts, latitude, longitude);


                        storeStatusFirebaseDB.child("child_status")
                                .child(child_id)
                                .child(dateString)
                                .child("status_of_child")
                                .child(ts)
                                .setValue(getset);

                        DriverDBHelper.getInstance(context).updateChildStatus(child_id, "Picked from home");

                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(name + " has been " + status, action, child_id);

                        storeStatusFirebaseDB.child("othernotifications")
                                .child(parent_id)
                                .child(ts)
                                .child("Status")
                                .setValue(getSet_otherNotification);

                        int statuscount = child.getStatusCount();
                        statuscount = statuscount + 1;

                        child.setStatusCount(statuscount);
                        sendNotification = true;
                    }

                    // These ifs are not chained with else, but statusdriver does not change
                    // between them, so a tap advances at most one step.
                    if (statusdriver.equalsIgnoreCase("Picked from home")) {
                        status = "Dropped to school";

                        Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase(status, ts, latitude, longitude);

                        storeStatusFirebaseDB.child("child_status")
                                .child(child_id)
                                .child(dateString)
                                .child("status_of_child")
                                .child(ts)
                                .setValue(getset);

                        DriverDBHelper.getInstance(context).updateChildStatus(child_id, "Dropped to school");

                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(name + " has been " + status, action, child_id);

                        storeStatusFirebaseDB.child("othernotifications")
                                .child(parent_id)
                                .child(ts)
                                .child("Status")
                                .setValue(getSet_otherNotification);

                        int statuscount = child.getStatusCount();
                        statuscount = statuscount + 1;

                        child.setStatusCount(statuscount);
                        sendNotification = true;
                    }

                    if (statusdriver.equalsIgnoreCase("Dropped to school")) {
                        status = "Picked from school";

                        Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase(status, ts, latitude, longitude);

                        storeStatusFirebaseDB.child("child_status")
                                .child(child_id)
                                .child(dateString)
                                .child("status_of_child")
                                .child(ts)
                                .setValue(getset);

                        DriverDBHelper.getInstance(context).updateChildStatus(child_id, "Picked from school");

                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(name + " has been " + status, action, child_id);

                        storeStatusFirebaseDB.child("othernotifications")
                                .child(parent_id)
                                .child(ts)
                                .child("Status")
                                .setValue(getSet_otherNotification);

                        int statuscount = child.getStatusCount();
                        statuscount = statuscount + 1;

                        child.setStatusCount(statuscount);

                        sendNotification = true;
                    }

                    if (statusdriver.equalsIgnoreCase("Picked from school")) {
                        status = "Dropped to home";

                        Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase(status, ts, latitude, longitude);

                        storeStatusFirebaseDB.child("child_status")
                                .child(child_id)
                                .child(dateString)
                                .child("status_of_child")
                                .child(ts)
                                .setValue(getset);

                        DriverDBHelper.getInstance(context).updateChildStatus(child_id, "Dropped to home");

                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(name + " has been " + status, action, child_id);

                        storeStatusFirebaseDB.child("othernotifications")
                                .child(parent_id)
                                .child(ts)
                                .child("Status")
                                .setValue(getSet_otherNotification);

                        int statuscount = child.getStatusCount();
                        statuscount = statuscount + 1;
                        child.setStatusCount(statuscount);

                        sendNotification = true;
                    }

                    // Last step: nothing is written, a toast is shown and the flag stays false, so
                    // the row neither moves nor notifies.
                    if (statusdriver.equalsIgnoreCase("Dropped to home")) {
                        status = "Dropped to home";
                        Toast.makeText(context, "Already Dropped to home.", Toast.LENGTH_SHORT).show();
                        sendNotification = false;

                    }

                    // Cleared at each tap and set only by the step branches above.
                    if(sendNotification) {
                        // Updating the model status makes the next getView draw the new text,
                        // which the next tap reads as the step to take.
                        child.setStatus(status);
                        GetsetdriverChild tapped = MyList.get(position);
                        // Moves the tapped child to index sortCount-1. With sortCount 3 and the
                        // child A at 0, rows A, B, C, D become B, C, A, D: removal leaves B, C, D,
                        // and adding at 2 puts A before D.
                        MyList.remove(position);
                        MyList.add(sortCount-1, tapped);

                        // Redraws the list; the tag check in getView rebuilds any row view now
                        // holding a different child.
                        notifyDataSetChanged();
                        // The field changes with the next tap, which may come before the token.
                        final String newStatus = status;
                        // Reads child_token/parent_id once; the snapshot is expected to hold a map
                        // with a string under token, which is sent with the new status and child
                        // id.
                        fetchTokenFbdb.child("child_token").child(parent_id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                                if (dataSnapshot.exists()) {
                                    Object value = dataSnapshot.getValue();

                                    String token = (String) ((HashMap) value).get("token");
                                    Log.d("datasnapshotatparenth", token);


                                    String action = "android.intent.action.TrackInformation";

                                    // notify the parent about the new status
                                    new SendNotificationforDelete.sendNotification(name + " has been " + newStatus, token, action, child_id).execute();
                                }
                            }

                            // A cancelled read sends no notification.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                }
            }
        });


        // Loads the picture only when it is non-null and non-empty and the address is not the text
        // "null"; getAddress must then be non-null, as equals is called on it.
        ImageView imageView = Convertview.findViewById(R.id.childgroupimage);
        if (child.getPic() != null) {
            if (!child.getPic().isEmpty()) {
                if (!child.getAddress().equals("null")) {
                    Picasso
                            .with(context)
                            .load(String.valueOf(child.getPic()))
                            .error(R.drawable.person)
                            .into(imageView);
                }
            }
        }

        return Convertview;

    }

    /**
     * Posts child_id and status to status_URL on a background thread. The reply's code and result
     * are read in onPostExecute; any code other than 200 shows the result as a toast, and a reply
     * that is not JSON leaves code at 0 and Result null, so that branch is taken too.
     */
    private void sendtoserver(String child_id, final String status) {

        class SendStatus extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                int code= 0;
                String Result = null;
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    code =jsonRootObject.optInt("code");
                    Result  = String.valueOf(jsonRootObject.optString("result"));
                    Log.d("result: -> ",String.valueOf(Result));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(code!=200){
                    Toast.makeText(context,Result,Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id",params[0]);
                entry.put("status",params[1]);

                Log.d("statuskivalue", String.valueOf(status));

                return apiHandler.sendPostRequest(status_URL,entry);
            }
        }
        SendStatus sendStatus = new SendStatus();
        sendStatus.execute(child_id,status);
    }

    /**
     * Inclusive at both ends: true when testDate equals fromDate or toDate, or lies between them.
     */
    public boolean isWithRange(Date testDate, Date fromDate, Date toDate) {
        return (testDate.after(fromDate) || testDate.equals(fromDate)) && (testDate.before(toDate) || testDate.equals(toDate));
    }


    /**
     * Downloads the given URL in the background and takes formatted_address from the first element
     * of its results array. A failed download leaves data empty, so the JSON parse fails; a
     * missing or empty results array also throws, and either case ends in the error toast.
     */
    public void fetchAddressForApi(String uri) {
        class FetchPathApi extends AsyncTask<String, Void, String> {
            String formattedAddress = "";

            @Override
            protected String doInBackground(String... url) {

                String data = "";
                try {
                    data = downloadUrl(url[0]);

                    Log.d("BackgroundTaskdata", data);
                } catch (Exception e) {

                    Log.d("Backgroundbcmc", e.toString());
                }

                String s;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    formattedAddress = jsonObject.getJSONArray("results").getJSONObject(0).optString("formatted_address");
                    // address is set here on the background thread and again in onPostExecute with
                    // the same value.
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
                // The result is only ever "done" or "error", so the default branch is not reached
                // from doInBackground.
                switch (result) {
                    case "done":
                        address = formattedAddress;
                        break;
                    case "error":
                        Toast.makeText(context, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

            /**
             * A method to download json data from url
             */
            private String downloadUrl(String strUrl) throws IOException {
                // Response lines are joined with no separator between them. An exception before
                // the whole body is read is logged, and data is returned still empty.
                String data = "";
                InputStream iStream = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(strUrl);

                    // Creating an http connection to communcate with url
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Connecting to url
                    urlConnection.connect();

                    // Reading data from url
                    iStream = urlConnection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(iStream));


                    StringBuffer sb = new StringBuffer();

                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    data = sb.toString();

                    Log.d("downloadUrl", data);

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
        FetchPathApi fetchTask = new FetchPathApi();
        fetchTask.execute(uri);
    }

    /**
     * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
     * 1.1515 statute miles, then times 1.609344 kilometres. Two points one degree of latitude
     * apart on one meridian give an angle of 1 degree and 60 × 1.1515 × 1.609344 ≈ 111.2 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        // For identical points rounding can push this cosine slightly above 1, and Math.acos then
        // returns NaN.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        return (dist);
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

}
