/*
 * Fetches one child's profile from the server and fills the profile screen with it. onCreate wraps
 * the "user_id" extra in a list and hands it to _getReuestChildren, which runs a local AsyncTask.
 * The task shows a progress dialog, and its background step posts the id to the getChild API
 * action and copies the fields of the returned "result" array into the task's own fields.
 * onPostExecute, back on the main thread, writes them into the views when the background step
 * reported "done". Both the on-screen back arrow and the system back key close this screen and
 * start DriverHome.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Show_Child_Details extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show__child__details);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //Set colour of title bar according to SDK version >= 21 ( Minimum required sdk to work )
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }


        String child_id = getIntent().getStringExtra("user_id");

        ArrayList<String> child_ids = new ArrayList<String>();

        child_ids.add(child_id);

        _getReuestChildren(child_ids);

        ImageView backImageView = findViewById(R.id.backbutton);
        backImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
                // finish only marks the activity to close once this handler returns, so the
                // following startActivity still runs and DriverHome opens in its place.
                startActivity(new Intent(Show_Child_Details.this,DriverHome.class));
            }});

    }


    /**
     * The task keeps the parsed values in its own fields, written by doInBackground and read by
     * onPostExecute; the framework runs those two in order, so no further locking is used.
     */
    public void _getReuestChildren(ArrayList<String> getAllChild) {
        class _getChildDet extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();
            String child_id;
            String school;
            String child_name;
            String child_address;
            String child_school_address;
            String child_image;
            String child_image_profile;
            String fathername;
            String contactno;


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cancelable and indeterminate; it is dismissed in onPostExecute whatever the
                // outcome.
                loading = ProgressDialog.show(Show_Child_Details.this, "Please Wait", null, true, true);
            }


            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", params[0]);
                String result = APIHandler.sendPostRequest("api.php?action=getChild", entry);

                String result_back = "error";

                try {
                    JSONObject jsonRootObject = new JSONObject(result);

                    //Get the instance of JSONArray that contains JSONObjects
                    JSONArray jsonRootArray = jsonRootObject.getJSONArray("result");

                    //Iterate the jsonArray and log the info of JSONObjects
                    jsonRootObject.optInt("code");
                    // Each element overwrites the same fields, so with several children only the
                    // last one's values reach the views.
                    for (int i = 0; i < jsonRootArray.length(); i++) {
                        JSONObject jobj = jsonRootArray.getJSONObject(i);

                        Log.d("ValueAtShowChildDetails", String.valueOf(jobj));

                        child_id = jobj.optString("child_id");
                        // optString gives an empty string for a missing key, so a present element
                        // never leaves these fields null.
                        school = String.valueOf(jobj.optString("school_name"));
                        child_name = String.valueOf(jobj.optString("name"));
                        child_address = String.valueOf(jobj.optString("pick_point"));
                        child_school_address = String.valueOf(jobj.optString("school_address"));
                        child_image = String.valueOf(jobj.optString("image"));
                        fathername = String.valueOf(jobj.optString("father"));
                        contactno = String.valueOf(jobj.optString("emergency_contact"));

                    }

                    // An empty array leaves the fields null, so the result stays "error".
                    if (jsonRootArray.length() > 0) result_back = "done";


                } catch (JSONException e) {
                }
                // A response that is not a JSON object, or that lacks a "result" array, throws
                // JSONException, which is ignored, so "error" is returned.
                return result_back;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                switch (s) {
                    case "done":

                        TextView child_name_profile = findViewById(R.id.child_name_profile_edittext);
                        TextView child_school_name = findViewById(R.id.child_school_name_edittext);
                        TextView child_address_profile = findViewById(R.id.child_address_edittext);
                        TextView child_schooladdress = findViewById(R.id.child_school_address_edittext);

                        ImageView child_image_profile = findViewById(R.id.child_imageview);

                        TextView fathername_Textview = findViewById(R.id.childfatherinfo_show_child_details);
                        TextView contactno_Textview = findViewById(R.id.childcontactinfo_show_child_details);


                        // append adds to whatever text the view already holds rather than
                        // replacing it, while the father and contact views below are overwritten
                        // with setText.
                        child_name_profile.append(child_name);
                        child_school_name.append(school);
                        child_address_profile.append(child_address);
                        child_schooladdress.append(child_school_address);
                        fathername_Textview.setText(fathername);
                        contactno_Textview.setText(contactno);

                        // Skips Picasso when the element had no "image" value, since optString
                        // turns that into an empty string.
                        if(child_image!=null && !child_image.isEmpty())
                        {
                        Picasso.with(Show_Child_Details.this).load(child_image)
                                .into(child_image_profile);
                        }

                        break;
                    // On "error" the views keep their layout contents and no message is shown.
                    default:
                        break;
                }
            }
        }

        _getChildDet ru = new _getChildDet();
        // String.valueOf on the list gives its toString form, so a single id "42" is sent to the
        // server as "[42]".
        ru.execute(String.valueOf(getAllChild));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity by default; the explicit finish and
        // the DriverHome launch replace the normal return to the previous screen.
        super.onBackPressed();
        finish();
        startActivity(new Intent(this, DriverHome.class));
    }


}
