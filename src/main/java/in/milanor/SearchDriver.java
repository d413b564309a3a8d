/*
 * Looks up a driver by mobile number on behalf of a child, then either opens Driverparentinfo with
 * the driver's details or offers to send the driver an invitation SMS. onCreate reads parent_id
 * from shared preferences and child_id from the launching intent. The search button goes through
 * senddriverinfo, which rejects an empty number, to senddriverno, whose task posts the phone to
 * the getDriver action. On code 200 the result's fields are copied into intent extras. Any other
 * code shows the result text, and code 409 also opens the invitation dialog. Confirming that
 * dialog reads the parent's name from ParentDBHelper and posts to the sendsms action.
 */
package in.milanor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import in.milanor.DBHelper.ParentDBHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDriver extends AppCompatActivity{
EditText mobilenumber;
/**
 * Shared by both background tasks. Each onPreExecute assigns a new dialog, and dismiss_Dialog
 * closes it and sets the field to null.
 */
ProgressDialog loading;
ImageView back;
Button search;
/**
 * These driver fields are filled from the getDriver reply and passed on unchanged as intent
 * extras.
 */
String drivername;
String driverfather;
String driveraddress;
String driverbloodgroup;
String driverdrivinglicence;
String driveraadharno;
String driver_id;
/**
 * Replaced in onCreate by getStringExtra, which returns null without the extra. String.valueOf
 * then sends the text "null" to Driverparentinfo.
 */
String child_id="";
String parent_id="";
String email,regitrationNo,image,type_of_vehicle,ac_Avail;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_detail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.titlebar_color));
        }

        SharedPreferences sharedPreferences = getSharedPreferences("detail_shared_prep", Context.MODE_PRIVATE);
        // Reads "user_id" from "detail_shared_prep", or "" when it was never stored. It is sent as
        // the parent id in both requests.
        parent_id = sharedPreferences.getString("user_id", "");

        child_id=getIntent().getStringExtra("child_id");
        Log.d("childkivalue", String.valueOf(child_id));
        mobilenumber=findViewById(R.id.drivernumber);
        search=findViewById(R.id.SEARCH);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                senddriverinfo();

            }
    });
        back=findViewById(R.id.backbutton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void senddriverinfo() {

        // Trimmed, so a number made only of spaces counts as empty and the request is never sent.
        final String phone = mobilenumber.getText().toString().trim();

        if (TextUtils.isEmpty(phone)){
            Toast.makeText(this,"Enter Mobile no.", Toast.LENGTH_LONG).show();}
        else{
            senddriverno(phone);
        }
    }

    private void senddriverno(final String phone) {

        class FindDriverTask extends AsyncTask<String,Void,String>
        {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and cancelable, so the user can dismiss it while the
                // request is still running.
                loading = ProgressDialog.show(SearchDriver.this,"Please Wait",null,true,true);
            }

            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> entry = new HashMap<String, String>();

                entry.put("phone",params[0]);


                // Blocks on the background thread and returns the raw reply text, which
                // onPostExecute parses.
                return this.apiHandler.sendPostRequest("api.php?action=getDriver", entry);

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Closed before parsing, so the dialog goes away even when the reply is not valid
                // JSON.
                dismiss_Dialog();

                try {
                    // If the reply is not JSON, the JSONException is only printed, and the user
                    // sees nothing more.
                    JSONObject jsonRootObject = new JSONObject(s);
                    // The code arrives as a string field and is read as an int here, 0 when missing.
                    int code=jsonRootObject.optInt("code");

                    String Result=String.valueOf(jsonRootObject.optString("result"));

                    Log.d("serverdatadriver:> ",String.valueOf(Result));

                    // result is parsed as an object only for code 200. Any other reply reaches the
                    // toast and the 409 invitation whatever its result holds.
                    JSONObject jobject =code == 200 ? new JSONObject(Result) : new JSONObject();

                    // optString returns "" for missing keys, so every extra below is a non-null
                    // string.
                    email=String.valueOf(jobject.optString("email"));

                    Log.d("valueofemailiddriver",String.valueOf(email));

                    driver_id= String.valueOf(jobject.optString("driver_id"));
                    drivername = String.valueOf(jobject.optString("name"));
                    // The key includes an apostrophe and must match the server's field name
                    // exactly.
                    driverfather= String.valueOf(jobject.optString("father's_name"));
                    driveraddress= String.valueOf(jobject.optString("address"));
                    driverbloodgroup= String.valueOf(jobject.optString("blood_group"));
                    driverdrivinglicence= String.valueOf(jobject.optString("license_number"));
                    driveraadharno= String.valueOf(jobject.optString("aadhaar_number"));
                    image= String.valueOf(jobject.optString("image"));
                    regitrationNo= String.valueOf(jobject.optString("registration_number"));
                    type_of_vehicle= String.valueOf(jobject.optString("type_of_vehicle"));
                    ac_Avail= String.valueOf(jobject.optString("ac_available"));

                    // The toast shows the server's result text for every non-200 code. Only 409
                    // leads on to the invitation dialog.
                    if (code!= 200) {
                        Toast.makeText(SearchDriver.this,Result.toString(), Toast.LENGTH_LONG).show();
                        if(code==409)
                        {
                            sendLinkToDriver(phone);
                        }
                    } else {

                        Intent in1=new Intent(SearchDriver.this,Driverparentinfo.class);

                        // An empty "value" extra goes with every launch of Driverparentinfo from
                        // this screen.
                        in1.putExtra("value","");
                        in1.putExtra("child_id",String.valueOf(child_id));
                        in1.putExtra("drivername",String.valueOf(drivername));
                        in1.putExtra("driverfather",String.valueOf(driverfather));
                        in1.putExtra("driveraddress",String.valueOf(driveraddress));
                        in1.putExtra("driverbloodgroup",String.valueOf(driverbloodgroup));
                        in1.putExtra("driverdrivinglicence",String.valueOf(driverdrivinglicence));
                        in1.putExtra("driveraadharno",String.valueOf(driveraadharno));
                        in1.putExtra("email",String.valueOf(email));
                        in1.putExtra("driver_id",String.valueOf(driver_id));
                        in1.putExtra("parent_id",String.valueOf(parent_id));
                        in1.putExtra("driver_image",String.valueOf(image));
                        in1.putExtra("registration_number",String.valueOf(regitrationNo));
                        in1.putExtra("type_of_vehicle",String.valueOf(type_of_vehicle));
                        in1.putExtra("ac_available",String.valueOf(ac_Avail));

                        startActivity(in1);

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }

        }

        FindDriverTask ru = new FindDriverTask();

        ru.execute(phone);

    }

    /**
     * Shows a dialog that cannot be dismissed by touching outside it. Cancel just closes it; OK
     * looks up the parent and sends the invitation.
     */
    public void sendLinkToDriver(final String phone){
        String title="Search Driver ";
        String message = "No Driver exists with "+phone + " phone No. Do you want to send him/her an invitation link.?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Looks up the parent row by parent_id. If none is found, no SMS is sent,
                        // but the dialog still closes.
                        Cursor res = ParentDBHelper.getInstance(SearchDriver.this).getparentinfo(parent_id);
                        if (res.getCount() != 0) {
                            if (res.moveToFirst()) {
                                String fathers = res.getString(res.getColumnIndex("Name"));
                                // Argument order must match params[0..2] in LinkToDriverAsyncTask:
                                // phone, parent name, user id.
                                sendAppLinkToDriver(phone,fathers,parent_id);
                            }
                        }
                        // Runs whether or not an invitation was sent.
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
        AlertDialog alert = builder.create();
        alert.show();

    }
    private void sendAppLinkToDriver(final String phone, final String parent,final String parent_id) {
        // Posts the driver's phone, the parent's name and the parent's id to the sendsms action
        // and reports the outcome.
        class LinkToDriverAsyncTask extends AsyncTask<String,Void,String>
        {
            APIHandler apiHandler = APIHandler.getInstance();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                loading = ProgressDialog.show(SearchDriver.this,"Please Wait",null,true,true);
            }

            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> entry = new HashMap<String, String>();

                // The positions in params come from the execute call at the end of
                // sendAppLinkToDriver.
                entry.put("ph_number",params[0]);
                entry.put("parent",params[1]);
                entry.put("user_id",params[2]);

                String result = this.apiHandler.sendPostRequest("api.php?action=sendsms", entry);

                try {
                    JSONObject response = new JSONObject(result);

                    // A missing code reads as 0. Only 200 counts as success; any other code or a
                    // parse failure returns "error".
                    int code = response.optInt("code");

                    if (code == 200) {
                        return "done";
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    return "error";
                }
                return "error";

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismiss_Dialog();
                switch (s){
                    case "done":
                        // On success the activity finishes, and the confirmation toast is then
                        // shown.
                        finish();
                        Toast.makeText(SearchDriver.this, "Link has been sent to driver.", Toast.LENGTH_LONG).show();
                        break;
                    case "error":
                        Toast.makeText(SearchDriver.this, "Some error occur..", Toast.LENGTH_LONG).show();
                        break;
                }
            }

        }
        LinkToDriverAsyncTask ru = new LinkToDriverAsyncTask();
        ru.execute(phone,parent,parent_id);
    }
    /**
     * Safe to call when no dialog is showing. Setting the field to null makes a repeated call do
     * nothing.
     */
    private void dismiss_Dialog()
    {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
