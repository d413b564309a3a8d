/*
 * Shows one child's stored profile, read from the local parent database using the child id passed
 * in the launching intent, and fetches the assigned driver's name from the server when a network
 * is connected. onCreate only records the id and wires the back button. onStart fills the views
 * and attaches the click handlers, so each return to this screen reloads the fields. Tapping the
 * driver row opens the driver's profile or a driver search. The edit button opens the edit screen,
 * but when an address is blank and no location provider is on, it first shows the location
 * settings dialog; the answer reaches onActivityResult, which opens the same edit screen on
 * consent.
 */
package in.milanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildInformation extends AppCompatActivity
{
    /**
     * Key for the local query and the extra passed to the edit and search screens; null after
     * onCreate if the launching intent carried no "child_id".
     */
    String child_id="";
    String TAG = ChildInformation.class.getSimpleName();
    /**
     * Written on the background thread by the driver lookup and read in onPostExecute; being
     * static, it is shared by every instance of this screen.
     */
    static String drivername;
    TextView driver;
    /**
     * Set in onStart from the cursor, with a NULL column turned into an empty string; it stays
     * null when the query returns no row.
     */
    String driver_id;
    /**
     * Set once the driver lookup has been asked again after a reply that was not JSON, so a server
     * that keeps answering that way is not asked without end.
     */
    boolean driverLookupRetried;
    /**
     * Request code handed to startResolutionForResult and matched in onActivityResult; the two
     * must stay equal or the settings answer is ignored.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_information);

        // Status bar colouring needs API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        child_id = getIntent().getStringExtra("child_id");
        ImageView back=findViewById(R.id.backbutton);

        //On back press
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The font is loaded from assets on every onStart and applied to each text field below.
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/SF-UI-Text-Regular.otf");

        TextView childname=findViewById(R.id.textView23);
        childname.setTypeface(type);

        ImageView childimage=findViewById(R.id.infochildimage);

        TextView father=findViewById(R.id.childfatherinfo);
        father.setTypeface(type);
        TextView mother=findViewById(R.id.childmotherinfo);
        mother.setTypeface(type);
        TextView contact=findViewById(R.id.childcontactinfo);
        contact.setTypeface(type);
        TextView address=findViewById(R.id.childaddressinfo);
        address.setTypeface(type);
        TextView bloodgroup=findViewById(R.id.childbloddgroupinfo);
        bloodgroup.setTypeface(type);
        TextView schoolname=findViewById(R.id.childschoolinfo);
        schoolname.setTypeface(type);
        TextView schoolclass=findViewById(R.id.childclassinfo);
        schoolclass.setTypeface(type);
        TextView section=findViewById(R.id.childsectioninfo);
        section.setTypeface(type);
        TextView schoolid=findViewById(R.id.childschoolidinfo);
        schoolid.setTypeface(type);
        TextView rollno=findViewById(R.id.childrollinfo);
        rollno.setTypeface(type);
        TextView pickpoint=findViewById(R.id.childpickupinfo);
        pickpoint.setTypeface(type);
        TextView schooladdress=findViewById(R.id.childschooladdressinfo);
        schooladdress.setTypeface(type);
        driver=findViewById(R.id.childriverinfo);
        driver.setTypeface(type);

        final RelativeLayout driverdetail=findViewById(R.id.child_info_reltve_layout);


        LinearLayout transport_linear_layout = findViewById(R.id.transpr_linearlout);
        // The transport section is hidden every time, whatever the child's data.
        transport_linear_layout.setVisibility(View.GONE);


        // Only the first row of this cursor is read; an empty result leaves the layout's default
        // texts and skips the image and driver lookup, but the click handlers below are still
        // attached.
        Cursor res = ParentDBHelper.getInstance(ChildInformation.this).getchildinfo( child_id);

        if(res.getCount()!=0 && res.moveToFirst())
            {
                    String name, fathers, mothers,addresschild,Contact,bloodgroupchild,SchoolName,Class,Section,Schoolid,Rollno,Schooladdress,Pickup_point,Driver_id, imageName;

                    name=res.getString(res.getColumnIndex("Name"));
                    fathers=res.getString(res.getColumnIndex("Father"));
                    mothers=res.getString(res.getColumnIndex("Mother"));
                    addresschild=res.getString(res.getColumnIndex("Address"));
                    Contact=res.getString(res.getColumnIndex("Contact"));
                    bloodgroupchild=res.getString(res.getColumnIndex("BloodGroup"));
                    SchoolName=res.getString(res.getColumnIndex("SchoolName"));
                    Class=res.getString(res.getColumnIndex("Class"));
                    Section=res.getString(res.getColumnIndex("Section"));
                    Schoolid=res.getString(res.getColumnIndex("Schoolid"));
                    Rollno=res.getString(res.getColumnIndex("Rollno"));
                    Schooladdress=res.getString(res.getColumnIndex("Schooladdress"));
                    Pickup_point=res.getString(res.getColumnIndex("Pickup_point"));
                    Driver_id=res.getString(res.getColumnIndex("Driver_id"));

                    imageName = res.getString(res.getColumnIndex("ImageName"));

                // String.valueOf on a null String column gives the text "null", so empty columns
                // show as that word.
                father.setText(String.valueOf(fathers));
                // Names longer than 10 characters are cut to their first 10 plus "...":
                // "Christopherson" (14) becomes "Christophe...", while a 10-character name is
                // shown whole.
                int maxLength = 10;

                if(name.length()>maxLength)
                {
                    String upToNCharacters = name.substring(0, Math.min(name.length(), maxLength));
                    childname.setText(upToNCharacters+"...");
                }
                else {
                    childname.setText(String.valueOf(name));
                }
                mother.setText(String.valueOf(mothers));
                contact.setText(String.valueOf(Contact));
                address.setText(String.valueOf(addresschild));
                bloodgroup.setText(String.valueOf(bloodgroupchild));
                schoolname.setText(String.valueOf(SchoolName));
                schoolclass.setText(String.valueOf(Class));
                section.setText(String.valueOf(Section));
                schoolid.setText(String.valueOf(Schoolid));
                schooladdress.setText(String.valueOf(Schooladdress));
                rollno.setText(String.valueOf(Rollno));
                pickpoint.setText(String.valueOf(Pickup_point));

                // A NULL column, a child with no driver, gives an empty id.
                driver_id=Driver_id == null ? "" : Driver_id;


                    // Skips a missing image name, an empty one and one stored as the literal text
                    // "null".
                    if(imageName != null && imageName.isEmpty()==false && imageName.equals("null") ==false)
                    {
                        StoreAndFetchImageFromFile storeAndFetchImageFromFile =
                                StoreAndFetchImageFromFile.getInstance(ChildInformation.this);

                        // A null bitmap, when the file cannot be loaded, keeps the layout's
                        // default picture.
                        Bitmap b = storeAndFetchImageFromFile.loadImagefromStorageWithCompresion(imageName);

                        if (b != null)
                        {
                            childimage.setImageBitmap(b);
                        }
                    }

                    // getActiveNetworkInfo returns null with no network; offline, only a toast is
                    // shown and the driver row keeps its layout text.
                    ConnectivityManager connmgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ninfo = connmgr.getActiveNetworkInfo();
                    if (ninfo != null && ninfo.isConnected())
                    {
                        // With no driver id the row is cleared, which sends a tap on the driver
                        // row into the search branch of the listener below.
                        if (driver_id.isEmpty() == false && driver_id != null)
                        {
                            calldriverdetailfromserver(driver_id);
                        } else
                            {
                                driver.setText("");
                            }
                    } else {

                        Toast.makeText(ChildInformation.this, "No internet connection", Toast.LENGTH_LONG).show();
                    }
            }

            // Non-empty driver text means a name was loaded, so the driver's profile opens.
            // Otherwise a filled school address is required: with a driver id the profile opens,
            // without one the driver search opens with the child and parent ids. A blank school
            // address only shows a toast.
            driverdetail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.d("childinfor", "button presed");
                    if (driver.getText().toString().isEmpty() == false && driver.getText().toString() != null)
                    {
                        if (driver_id.isEmpty() == false || driver_id != null)
                        {
                            Intent in = new Intent(ChildInformation.this, ShowDriverProfileOnNotification.class);
                            in.putExtra("user_id", String.valueOf(driver_id));
                            startActivity(in);
                        }
                    }
                    else
                    if (schooladdress.getText().toString().isEmpty() == false && schooladdress.getText().toString() != null)
                    {
                            // The parent id comes from the "detail_shared_prep" preferences,
                            // defaulting to a single space when nothing is stored.
                            String parent_id = getSharedPreferences("detail_shared_prep", MODE_PRIVATE).getString("user_id", " ");

                            if (driver_id.isEmpty() == false && driver_id != null)
                            {
                                Intent in = new Intent(ChildInformation.this, ShowDriverProfileOnNotification.class);
                                in.putExtra("user_id", String.valueOf(driver_id));
                                startActivity(in);
                            }
                            else {

                                Intent in = new Intent(ChildInformation.this, SearchDriver.class);
                                in.putExtra("child_id", String.valueOf(child_id));
                                in.putExtra("parent_id", String.valueOf(parent_id));
                                startActivity(in);
                            }
                        }
                        else
                        {
                            Toast.makeText(ChildInformation.this, "Please fill child details to assign a cab driver.", Toast.LENGTH_LONG).show();
                        }
                    }

            });

            // When both the school address and the pick-up point are filled, the edit screen opens
            // at once. If either is blank, a location provider must be on; when neither GPS nor
            // network location is enabled, the settings dialog is shown instead and the edit
            // screen opens from onActivityResult.
            findViewById(R.id.button4).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                   String school_addres = schooladdress.getText().toString().trim();
                   String pick_address = pickpoint.getText().toString().trim();
                    if (school_addres == null || school_addres.isEmpty() || pick_address.isEmpty() || pick_address == null)
                    {
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        boolean gps_enabled = false;
                        boolean network_enabled = false;

                        // Any exception from isProviderEnabled is swallowed and leaves that
                        // provider counted as disabled.
                        try {
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } catch(Exception ex) {}

                        try {
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch(Exception ex) {}


                        if( !(gps_enabled || network_enabled))
                        {
                            displayLocationSettingsRequest(ChildInformation.this);
                        }
                        else
                        {
                            // The "value" extra "10" is sent to EditChild from three places (here,
                            // the else branch and onActivityResult); keep them matching.
                            String x = "10";
                            Intent editIntent = new Intent(ChildInformation.this, EditChild.class);
                            editIntent.putExtra("child_id", String.valueOf(child_id));
                            editIntent.putExtra("value", x);
                            startActivity(editIntent);
                        }
                    }
                    else
                    {
                        String x = "10";
                        Intent editIntent = new Intent(ChildInformation.this, EditChild.class);
                        editIntent.putExtra("child_id", String.valueOf(child_id));
                        editIntent.putExtra("value", x);
                        startActivity(editIntent);
                    }

                }
            });

    }

    /**
     * Nothing is reloaded here; all screen data is filled in onStart.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //Function to call informationof driver from server
    private void calldriverdetailfromserver(String driver_id)
    {

        // Posts the driver id to getDriverDetails. On code 200 it reads the driver's name into
        // drivername and returns "done", which onPostExecute then writes into the driver row on
        // the UI thread.
        class FetchDriverName extends AsyncTask<String, Void, String>
        {
            APIHandler apiHandler = APIHandler.getInstance();

            //method are executed in background
            @Override
            protected String doInBackground(String... params)
            {
                HashMap<String,String> entry = new HashMap<String,String>();

                entry.put("driver_id",params[0]);

                // The reply is parsed as JSON; a reply that is not JSON lands in the catch block
                // below.
                String result = apiHandler.sendPostRequest("api.php?action=getDriverDetails", entry);

                try
                {
                    JSONObject jsonRootObject = new JSONObject(result);
                    // optInt gives 0 when "code" is absent, so a reply without a code counts as an
                    // error.
                    if (jsonRootObject.optInt("code") == 200)
                    {
                        // optString returns the text of "result" whether it holds a nested object
                        // or a JSON string, so both forms parse on the next line; a missing
                        // "result" gives "" and throws JSONException.
                        String Result = String.valueOf(jsonRootObject.optString("result"));

                        JSONObject json = new JSONObject(Result);
                        // A missing "name" gives an empty string, shown as a blank driver row.
                        drivername = String.valueOf(json.optString("name"));

                        return "done";
                    }
                    else
                        return "error";
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A failed parse starts one more lookup in a new task. The flag is not cleared
                    // anywhere in this class, so each instance of the screen retries once at most,
                    // even across later onStart calls.
                    if (!driverLookupRetried) {
                        driverLookupRetried = true;
                        calldriverdetailfromserver(driver_id);
                    }
                    return "error";
                }

            }

            //called when "cancel" is called
            @Override
            protected void onCancelled()
            {
                super.onCancelled();
            }

            //method are executed on post
            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);

                // "error" leaves the driver row as it was, empty or the layout text.
                switch (s)
                {
                    case "done" :

                        TextView driver = findViewById(R.id.childriverinfo);
                        driver.setText(String.valueOf(drivername));

                        break;

                    case "error" :

                        break;
                }
            }
        }

        FetchDriverName ru = new FetchDriverName();
        ru.execute(driver_id);
    }

    /**
     * Checks a default LocationRequest against the device's location settings through Play
     * services. The answer arrives asynchronously in the callback. SUCCESS only logs, so no edit
     * screen opens on that path. RESOLUTION_REQUIRED shows the system dialog, whose answer returns
     * through onActivityResult under REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE only
     * logs.
     */
    private void displayLocationSettingsRequest(Context context)
    {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult result)
            {
                final Status status = result.getStatus();

                switch (status.getStatusCode())
                {
                    case LocationSettingsStatusCodes.SUCCESS:

                        // All location settings are satisfied. The client can initialize location requests here.
                        Log.i(TAG, "All location settings are satisfied.");
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(ChildInformation.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Handles the resolution to the GPS settings dialog.
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the settings-dialog request code is handled; results for any other code are ignored
        // here.
        switch (requestCode)
        {
            case REQUEST_CHECK_SETTINGS:

                switch (resultCode)
                {
                    // Consent opens the edit screen with the same extras as the edit button.
                    case Activity.RESULT_OK:

                        // All required changes were successfully made
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        String x = "10";
                        Intent editIntent = new Intent(this, EditChild.class);
                        editIntent.putExtra("child_id", String.valueOf(child_id));
                        editIntent.putExtra("value", x);
                        startActivity(editIntent);
                        break;

                    // A refusal shows a toast and the edit screen does not open.
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        Toast.makeText(this, "Turn On your location for editing child's info.",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    //On back press
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

}
