/*
 * Shows one driver's record in a screen of text views and an image. onCreate binds the views,
 * onStart reads the driver id from the launching intent, and each onResume starts a background
 * POST for that id. Because onStart runs before onResume, the id is set before the request goes
 * out. The JSON reply is parsed on the main thread in onPostExecute, which fills the views when
 * the reply's code is 200 and shows a toast for any other code.
 */
package in.milanor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowDriverDetails extends AppCompatActivity {


    TextView nameDriver, father_nameDriver,
            addressDriver,
            driving_licenceDriver,
            aadharDriver,
            bloodgroupDriver,contactNoDriverDriver;
    ImageView driver_image;;
    ImageView backButton;

    /**
     * Both ids come from intent extras in onStart; a missing extra leaves the field null, and that
     * null is what the request is built with.
     */
    String driver_id, child_id;

    /**
     * Relative action path handed to APIHandler.sendPostRequest along with the driver_id form
     * field.
     */
    private static final String driverdetailURL = "api.php?action=getDriverDetails";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_driver_details);
//        initialization Textview

        nameDriver = findViewById(R.id.driver_nameTextView);
        driver_image = findViewById(R.id.profileDriverImageView);

        father_nameDriver = findViewById(R.id.driverfatherTextView);
        addressDriver = findViewById(R.id.driveraddressTextView);
        bloodgroupDriver = findViewById(R.id.driverbloodgroupTextView);
        driving_licenceDriver = findViewById(R.id.driverdrivinglicenceTextView);
        aadharDriver = findViewById(R.id.driveraadharTextView);
        backButton = findViewById(R.id.backbuttonDriver);

    }

    @Override
    protected void onStart() {
        super.onStart();
        driver_id = getIntent().getStringExtra("driver_id");
        child_id = getIntent().getStringExtra("child_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one fetches the record
        // again and overwrites the shown values.
        calldriverdetailfromserver(driver_id);

    }




    //            fetch driver details from server

    private void calldriverdetailfromserver(String driver_id) {

        // doInBackground makes the network call off the main thread, and onPostExecute receives
        // its return value on the main thread, where views may be touched.
        class FetchDriverDetails extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // optInt yields 0 when "code" is absent or not numeric, which falls through to
                    // the toast branch.
                    int code=jsonRootObject.optInt("code");
                    if (code==200)
                    {

                        // optJSONObject returns null when "result" is missing or not an object.
                        JSONObject j=jsonRootObject.optJSONObject("result");
                        // optString returns an empty string for a missing key, so an absent field
                        // shows as a blank view instead of failing.
                        String drivername=String.valueOf(j.optString("name"));

                        Log.d("nameofdriver", String.valueOf(drivername));
                        String driverfather=String.valueOf(j.optString("father_name"));
                        String driverContactNo=String.valueOf(j.optString("contact_number"));
                        String driveraddress=String.valueOf(j.optString("address"));
                        String driverbloodgroup=String.valueOf(j.optString("blood_group"));
                        String driverdrivinglicence=String.valueOf(j.optString("license_number"));
                        String driveraadharno=String.valueOf(j.optString("aadhar_number"));
                        String driver_image_String=String.valueOf(j.optString("image"));


                        // setText replaces the text each view holds, so a fetch on a later resume
                        // shows each value once.
                        nameDriver.setText(drivername);
                        Log.d("textviewappendvalue", String.valueOf(drivername));
                        father_nameDriver.setText(driverfather);
                        addressDriver.setText(driveraddress);
                        bloodgroupDriver.setText(driverbloodgroup);
                        driving_licenceDriver.setText(driverdrivinglicence);
                        aadharDriver.setText(driveraadharno);
                        if (contactNoDriverDriver != null) {
                            contactNoDriverDriver.setText(driverContactNo);
                        }

//                        Picaso

                        if (!driver_image_String.isEmpty()&&driver_image_String!=null&&!driver_image_String.equals("null")) {
                            Picasso.with(ShowDriverDetails.this).load(driver_image_String).into(driver_image);
                        }


                    }
                    else
                    {
                        Toast.makeText(ShowDriverDetails.this, "Sone error occue.!", Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged, and the views keep whatever
                    // they showed before.
                    e.printStackTrace();

                }

            }

            @Override
            protected String doInBackground(String... params) {


                HashMap<String, String> entry = new HashMap<>();
                // params[0] is the driver_id handed to execute below.
                entry.put("driver_id", (params[0]));


                return apiHandler.sendPostRequest(driverdetailURL, entry);
            }

        }

        FetchDriverDetails ru = new FetchDriverDetails();
        ru.execute(driver_id);

    }

}
