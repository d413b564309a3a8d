/*
 * Shows a driver's personal and vehicle details for a user id passed as an intent extra. onCreate
 * tints the status bar on newer platforms, starts the fetch and wires the back button to finish.
 * The background task posts the id, parses the reply into its own string fields and returns "done"
 * or "error". onPostExecute runs on the main thread after doInBackground returns, closes the
 * progress dialog and fills the views only on "done". The parsed fields are shared between the two
 * steps: doInBackground writes them and onPostExecute reads them.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowDriverProfileOnNotification extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_driver_profile_on_notification);


        // setStatusBarColor exists only from Lollipop on; the system-bar flag has to be set and
        // the translucent flag cleared for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // The extra named user_id is sent to the server as the driver_id field.
        String user_id = getIntent().getStringExtra("user_id");
        fetchDriverDetails(user_id);


        ImageView backButton = findViewById(R.id.backbutton_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

    }


    public void fetchDriverDetails(final String user_id) {

        // Local class capturing the final user_id; a fresh instance is created per call because an
        // AsyncTask instance can be executed only once.
        class FetchDriverDetails extends AsyncTask<String, Void, String> {
            ProgressDialog loading;

            APIHandler apiHandler = APIHandler.getInstance();

            String drivercontactNo, drivername, driverfather, driveraddress, driverbloodgroup, driverdrivinglicence, driveraadharno, driver_image_String,
                    driver_email, regitrationNo, type_of_vehicle, ac_Avail;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and cancelable, so the user can dismiss it with back; the task
                // keeps running, and onPostExecute still fills the views.
                loading = ProgressDialog.show(ShowDriverProfileOnNotification.this, "Please Wait", null, true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Dismissed before the switch, so it closes on both outcomes.
                loading.dismiss();
                switch (s) {
                    case "done":
                        TextView tvname = findViewById(R.id.driver_name_edit);
                        TextView tvcontact = findViewById(R.id.drivercontact_edit);
                        TextView tvaddress = findViewById(R.id.driveraddress_edit);
                        TextView tvbloodgroup = findViewById(R.id.driverbloodgroup_edit);
                        TextView tvdrivinglicence = findViewById(R.id.driverdrivinglicence_edit);
                        TextView tvaadhar = findViewById(R.id.driveraadhar_edit);
                        ImageView driverimage = findViewById(R.id.driverimageview__edit);
                        TextView type_if_veh_textView = findViewById(R.id.et_type_of_veg_notification_textview);
                        TextView acAvailable_textView = findViewById(R.id.et_ac_avail_notification_textview);
                        TextView registered_Vehicle_No_TextViw = findViewById(R.id.etregistration_notification_textview);

                        tvname.setText(drivername);
                        tvcontact.setText(drivercontactNo);
                        tvaddress.setText(driveraddress);
                        tvbloodgroup.setText(driverbloodgroup);
                        tvdrivinglicence.setText(driverdrivinglicence);
                        tvaadhar.setText(driveraadharno);
                        type_if_veh_textView.setText(type_of_vehicle);
                        acAvailable_textView.setText(ac_Avail);
                        registered_Vehicle_No_TextViw.setText(regitrationNo);


                        // display image with Picasso
                        if (driver_image_String != null && !driver_image_String.isEmpty()) {
                            Picasso.with(ShowDriverProfileOnNotification.this).load(driver_image_String).into(driverimage);
                        }

                        break;
                    // On "error" nothing is shown, and the views keep their layout defaults.
                    case "error":
                        break;
                }
            }

            @Override
            protected String doInBackground(String... params) {


                HashMap<String, String> postData = new HashMap<>();
                // Posts the captured user_id; the value passed to execute is not read.
                postData.put("driver_id", user_id);

                String response = apiHandler.sendPostRequest("api.php?action=getDriverDetails", postData);
                // Stays "error" unless every step in the try block completes.
                String s = "error";
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                 

                    // getJSONObject throws when "result" is missing or not an object, which leaves
                    // the outcome at "error".
                    JSONObject j = jsonRootObject.getJSONObject("result");

                    // optString gives an empty string for each missing key, so only a missing or
                    // malformed result object makes the parse fail.
                    drivername = String.valueOf(j.optString("name"));
                    drivercontactNo = String.valueOf(j.optString("contact_number"));
                    driveraddress = String.valueOf(j.optString("address"));
                    driverbloodgroup = String.valueOf(j.optString("blood_group"));
                    driverdrivinglicence = String.valueOf(j.optString("license_number"));
                    driveraadharno = String.valueOf(j.optString("aadhar_number"));
                    driver_image_String = String.valueOf(j.optString("image"));
                    driver_email = String.valueOf(j.optString("email"));
                    regitrationNo = String.valueOf(j.optString("registration_number"));
                    type_of_vehicle = String.valueOf(j.optString("type_of_vehicle"));
                    ac_Avail = String.valueOf(j.optString("ac_available"));
                    s = "done";
                } catch (JSONException e) {

                }

                return s;
            }

        }
        FetchDriverDetails ru = new FetchDriverDetails();
        ru.execute(user_id);


    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();


    }}
