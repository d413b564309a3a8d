/*
 * Shows one driver's profile screen. onCreate takes the driver id from the launching intent, reads
 * that driver's row from DriverDBHelper, writes the values into the text views and loads a stored
 * photo through StoreAndFetchImageFromFile. The edit and back buttons and a confirm dialog lead to
 * the edit screen, closing the screen, and the change-password flow. A server path posts the id in
 * a background task, shows the returned details and writes them back to the local row. When the
 * response has an image URL, that write waits for a Volley download, and the download callback
 * reads values from activity fields the task set earlier.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.SesionManager.SessionManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the view references and the string fields that carry a server response from the task's
 * onPostExecute into the Volley image callback.
 */
public class DriverProfile extends AppCompatActivity {
    TextView name;
    TextView father_name;
    TextView address;
    TextView contactNoDriver;
    TextView bloodgroup;
    TextView driving_licence;
    TextView childnames;
    TextView aadhar;
    ImageView driver_image;
    AlertDialog alertDialog;
    Button edit;
    ImageView back;
    String user_id, driver_id, drivername, driverfather, driverContactNo, driveraddress, driverbloodgroup, driverdrivinglicence, driveraadharno, driver_image_String;
    /**
     * A relative endpoint with its action in the query, passed to APIHandler.sendPostRequest along
     * with a driver_id form value.
     */
    public static final String driverdetailURL = "api.php?action=getDriverDetails";
    TextView type_if_veh_textView,acAvailable_textView,registered_Vehicle_No_TextViw;
    String regitrationNo,type_of_vehicle,ac_Avail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverview_profile);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clear FLAG_TRANSLUCENT_STATUS
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // If the intent has no extra, driver_id is null, and String.valueOf turns it into the text
        // "null", so the lookup below then searches for that string.
        driver_id = getIntent().getStringExtra("driver_id");
        user_id = String.valueOf(driver_id);

        name = findViewById(R.id.driver_name);
        driver_image = findViewById(R.id.imageView9);
        father_name = findViewById(R.id.driverfather);
        address = findViewById(R.id.driveraddress);
        bloodgroup = findViewById(R.id.driverbloodgroup);
        driving_licence = findViewById(R.id.driverdrivinglicence);
        aadhar = findViewById(R.id.driveraadhar);

        contactNoDriver = findViewById(R.id.drivermobileno);
        type_if_veh_textView = findViewById(R.id.et_type_of_veg_text);
        acAvailable_textView = findViewById(R.id.et_ac_avail_text);
        registered_Vehicle_No_TextViw = findViewById(R.id.etregistration_text);

        edit = findViewById(R.id.button4);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editIntent = new Intent(DriverProfile.this, DriverEditProfile.class);
                // CLEAR_TOP removes activities above an existing edit screen in the task. The id
                // travels under the key "user_id", not "driver_id".
                editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                editIntent.putExtra("user_id", String.valueOf(driver_id));
                startActivity(editIntent);
            }


        });

            back = findViewById(R.id.backbutton);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();

                }
            });

            // The lookup is keyed by the id string, and only the first row is read, so duplicate
            // rows for one id are ignored.
            Cursor data = DriverDBHelper.getInstance(this).getdriverinfo(user_id);
            if(data.getCount()!= 0)
            {
                if(data.moveToFirst()){
                    String names = data.getString(data.getColumnIndex("Name"));
                    String fathername = data.getString(data.getColumnIndex("Fathername"));
                    String addressparent = data.getString(data.getColumnIndex("Address"));
                    String Contact = data.getString(data.getColumnIndex("Contact"));
                    String licence = data.getString(data.getColumnIndex("Licenceno"));
                    String aadhars = data.getString(data.getColumnIndex("Aadharno"));
                    String bloodgroupparent = data.getString(data.getColumnIndex("bloodgroup"));
                    String registrationno = data.getString(data.getColumnIndex("registration_number"));
                    String type_of_vehicle = data.getString(data.getColumnIndex("type_of_vehicle"));
                    String ac_available = data.getString(data.getColumnIndex("ac_available"));


                    // append keeps any text the view already holds and adds the value after it,
                    // while the three vehicle views below are replaced with setText.
                    // String.valueOf on a null column shows the text "null".
                    contactNoDriver.append(Contact);
                    name.append(String.valueOf(names));
                    father_name.append(String.valueOf(fathername));
                    address.append(String.valueOf(addressparent));
                    bloodgroup.append(String.valueOf(bloodgroupparent));
                    driving_licence.append(String.valueOf(licence));
                    type_if_veh_textView.setText(type_of_vehicle);
                    acAvailable_textView.setText(ac_available);
                    registered_Vehicle_No_TextViw.setText(registrationno);

                    // group the Aadhaar number in blocks of four digits
                    StringBuilder s = new StringBuilder(aadhars);
                    // For "123456789012", a space goes in at 4, giving "1234 56789012". The next
                    // one goes in at 9, giving "1234 5678 9012". The loop then stops because 14 is
                    // not below the new length of 14. Each step of 5 skips the four digits plus
                    // the space just added. A null column would throw here.
                    for (int i = 4; i < s.length(); i += 5) {
                        s.insert(i, " ");
                    }
                    aadhar.setText(s.toString());



                    // The three checks skip a null column, an empty name and a literal "null"
                    // string, so only a real file name reaches the storage helper.
                    String imageName = data.getString(data.getColumnIndex("ImageName"));

                    if (imageName != null && !imageName.isEmpty() && !imageName.equals("null")) {
                        // The returned instance is discarded, and the static load call follows, so
                        // only the side effects of getInstance matter here.
                        StoreAndFetchImageFromFile.getInstance(this);
                        Bitmap b = StoreAndFetchImageFromFile.loadImagefromStorageWithCompresion(imageName);
                        // A null bitmap leaves whatever image the layout gives the view.
                        if(b != null)
                            driver_image.setImageBitmap(b);
                    }

                }
            }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Stops the display from sleeping while this window is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Button button = findViewById(R.id.changepassword_button);

    }
    /**
     * Public and taking a View, so it fits the signature of a click handler; it only opens the
     * confirmation dialog.
     */
    public void  changePassword_ClickDriver(View view){
        changePassword_Dialog();
       
    }
    private void changePassword_Dialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialogBuilder.setTitle("Change Password");

        // Setting Dialog Message
        alertDialogBuilder.setMessage("Are you sure you want to change your password ?");


        // On "Yes", SessionManager.changePassword runs first, then EnterMobileNumber starts with
        // the "activity" extra set to "change_password" to tag this launch.
        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                SessionManager sessionManager = new SessionManager(DriverProfile.this);
                sessionManager.changePassword();


                Intent changePassword = new Intent(DriverProfile.this,EnterMobileNumber.class);
                changePassword.putExtra("activity", "change_password");
                startActivity(changePassword);
            }
        });

        // Setting Negative "NO" Button
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // alertDialog is assigned before show(), so it is set by the time this button can
                // be pressed.
                alertDialog.dismiss();

            }
        });

        // Showing Alert Message
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    //-----------------------------------------------------server  Calling------------------------------------------------------------------------

        private void calldriverdetailfromserver(String driver_id){
            // doInBackground runs the POST off the main thread, and onPostExecute then runs on the
            // main thread, which is why it can touch the views.
            class DriverDetailsAsyncTask extends AsyncTask<String, Void, String>{
                ProgressDialog loading;
                APIHandler apiHandler = APIHandler.getInstance();



                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    // Starting at 0 means a JSONException, a missing code or any other value falls
                    // through to the error toast below.
                    int code = 0;
                    try {
                        JSONObject jsonRootObject = new JSONObject(s);
                        Log.d("Result123 = ", "string 123 " + s);

                        // optInt matches the status code as the number 200 whether the server
                        // sends it quoted or not; a missing one reads as 0.
                        code = jsonRootObject.optInt("code");
                        if (code == 200) {
                            JSONObject j = jsonRootObject.optJSONObject("result");

                            // optString gives "" for a missing key and the text "null" for a JSON
                            // null, which is why the image check later also rejects "null";
                            // String.valueOf adds nothing here.
                            drivername =String.valueOf(j.optString("name"));
                            Log.d("nameofdriver", String.valueOf(drivername));
                            driverfather =String.valueOf(j.optString("father_name"));
                            driverContactNo =String.valueOf(j.optString("contact_number"));
                            driveraddress =String.valueOf(j.optString("address"));
                            driverbloodgroup =String.valueOf(j.optString("blood_group"));
                            driverdrivinglicence =String.valueOf(j.optString("license_number"));
                            driveraadharno =String.valueOf(j.optString("aadhar_number"));
                            driver_image_String =String.valueOf(j.optString("image"));
                             regitrationNo=String.valueOf(j.optString("registration_number"));
                             type_of_vehicle=String.valueOf(j.optString("type_of_vehicle"));
                             ac_Avail=String.valueOf(j.optString("ac_available"));


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                    // The views are filled only for code 200, reusing the fields just parsed.
                    if(code == 200){
                        name.append(String.valueOf(drivername));
                        Log.d("textviewappendvalue", String.valueOf(name));
                        father_name.append(String.valueOf(driverfather));
                        address.append(String.valueOf(driveraddress));
                        bloodgroup.append(String.valueOf(driverbloodgroup));
                        driving_licence.append(String.valueOf(driverdrivinglicence));
                        // The number is appended as received, without the four-digit grouping that
                        // onCreate applies.
                        aadhar.append(String.valueOf(driveraadharno));


                       // With an image URL, the local row is updated only after the image download
                       // succeeds, inside _saveDriverDetails. Without one, the row is updated at
                       // once with a null image.
                       if(!driver_image_String.isEmpty() && driver_image_String != null && !driver_image_String.equals("null")) {
                            // Picasso only shows the image; _saveDriverDetails downloads the same
                            // URL again through Volley so that it can be stored.
                            Picasso.with(DriverProfile.this).load(driver_image_String).into(driver_image);
                            _saveDriverDetails(drivername,driverfather,driver_image_String,driverContactNo,driveraddress,driverbloodgroup,driverdrivinglicence,driveraadharno);
                        }else{
                           // Here driver_id is the enclosing method's parameter, not the activity
                           // field, while regitrationNo, type_of_vehicle and ac_Avail are the
                           // fields set above.
                           DriverDBHelper.getInstance(DriverProfile.this).updateDriverInfo(drivername, driverfather, null, driverContactNo,
                                   driveraddress, driverbloodgroup, driverdrivinglicence,  driveraadharno,driver_id,regitrationNo,type_of_vehicle,ac_Avail);
                        }
                    }
                    else {
                        Toast.makeText(DriverProfile.this, "Some error occur.", Toast.LENGTH_LONG).show();
                    }


                }

                @Override
                protected String doInBackground(String... params) {
                    HashMap<String, String> data = new HashMap<String, String>();

                    // params[0] is the single id passed to execute.
                    data.put("driver_id", params[0]);

                    return apiHandler.sendPostRequest(driverdetailURL,data);
                }
            }

            DriverDetailsAsyncTask ru = new DriverDetailsAsyncTask();
            // execute hands driver_id to doInBackground as params[0].
            ru.execute(driver_id);
        }

    //--------------------------------------Fetch Image --------------------------------------------------------------------------------------------------------
    private void _saveDriverDetails(final String drivername, final String driverfather, String driver_image_String, final String driverContactNo, final String driveraddress, final String driverbloodgroup, final String driverdrivinglicence, final String driveraadharno){
        // With width and height both 0, Volley decodes the bitmap at full size, so CENTER_INSIDE
        // has no effect on scaling.
        ImageRequest imgRequest = new ImageRequest(driver_image_String,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                        // The bitmap is compressed to JPEG at quality 50, and those bytes are what
                        // the local row stores.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        response.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        byte[] image_bye = stream.toByteArray();
                        // driver_id, regitrationNo, type_of_vehicle and ac_Avail here are activity
                        // fields read when the response arrives, not when the request was made;
                        // only the other values come from the parameters.
                        DriverDBHelper.getInstance(DriverProfile.this).updateDriverInfo(drivername, driverfather, image_bye, driverContactNo,
                                driveraddress, driverbloodgroup, driverdrivinglicence,  driveraadharno,driver_id,regitrationNo,type_of_vehicle,ac_Avail);


                    }
                },
                0, // Image width
                0, // Image height
                ImageView.ScaleType.CENTER_INSIDE, // Image scale type
                Bitmap.Config.ARGB_8888, //Image decode configuration
                new Response.ErrorListener() { // Error listener
                    // On failure nothing is written, so the local row keeps its previous values.
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        // Each call builds a new request queue bound to this activity's context.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(imgRequest);
    }
}
