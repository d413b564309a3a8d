/*
 * Lets a parent confirm a driver for a child by typing the OTP stored in Firebase under
 * driver_child/{driver_id}/{child_id}. onCreate reads the ids from the launching intent and the
 * child's name from the local database. onResume wires the verify button, which reads that node
 * once and compares its otp field with the typed code. On a match, a background task posts the
 * link to the server; only when the server answers code 200 does it mark the Firebase node and the
 * local row verified, notify the driver's device and open ParentHome. matchfromserver is a
 * separate path that checks a session id and OTP against the server's verifyDriver action.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CutomClasses.SendNotificationToServer;
import in.milanor.DBHelper.ParentDBHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyDriver extends AppCompatActivity {
    public static final String confirmotpurl = "api.php?action=verifyDriver";
    /**
     * child_id, driver_id and parent_id come from the launching intent and are used as Firebase
     * path keys and request fields. child_name stays null when the local database has no row for
     * child_id, and then appears as "null" in the notification text.
     */
    String child_id="",driver_id="",parent_id="",child_name;

    /**
     * Held at activity level so onDestroy can dismiss a dialog that is still showing from the
     * update task.
     */
    ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_driver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(this.getResources().getColor(R.color.titlebar_color));
        }

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The parent_id intent extra read below is assigned over this value, so ParentHome
        // receives the extra rather than the stored user id.
        parent_id = prefs.getString("user_id", "");
        child_id = getIntent().getStringExtra("child_id");
        Log.d("child_id>>>>>",String.valueOf(child_id));
        driver_id = getIntent().getStringExtra("driver_id");
        Log.d("driver__id>>>>>",String.valueOf(driver_id));
        String sid = getIntent().getStringExtra("sid");
        Log.d("nextpageseessionid", String.valueOf(sid));
        parent_id = getIntent().getStringExtra("parent_id");
        Log.d("nextpageparentid", String.valueOf(parent_id));
        ParentDBHelper parentDBHelper = ParentDBHelper.getInstance(this);
        // Only the first matching row is read; with no row, child_name keeps its null default.
        Cursor res1 = parentDBHelper.getchildinfo(child_id);
        if (res1.getCount() != 0) {
            if (res1.moveToFirst()) {
                child_name = res1.getString(res1.getColumnIndex("Name"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set in onResume, so each resume replaces them with fresh ones; setting a
        // click listener again does not stack them.
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText getotp = findViewById(R.id.getotp);
                final String otp = getotp.getText().toString().trim();
                // Codes of six or more characters go to Firebase. An empty field and a short one
                // such as "12345" (length 5) get different messages in the branches below. Longer
                // codes are not rejected here; they pass on to the comparison.
                if(!TextUtils.isEmpty(otp)&&otp.length()>=6) {
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    DatabaseReference ref = database.getReference();
                    DatabaseReference requestfirebaseDM = ref.child("driver_child");
                    // This is a single read, not a live listener, so later changes to the node do
                    // not re-run this check.
                    requestfirebaseDM.child(driver_id).child(child_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            HashMap<String, String> map = (HashMap) dataSnapshot.getValue();
                            // With no request stored, no OTP matches.
                            String otp_Firebase = map == null ? null : map.get("otp");
                            Log.e("VerifyDriver", dataSnapshot + otp_Firebase);
                            // equalsIgnoreCase returns false for a null argument, so a node
                            // without an otp field falls through to the wrong-OTP message.
                            if (otp.equalsIgnoreCase(otp_Firebase)) {
                                // Declared locally so it can use the final otp and the activity's
                                // fields; one task is created and run per successful comparison.
                                class UpdateDriverAsyncTask extends AsyncTask<String, Void, String> {
                                    APIHandler api = APIHandler.getInstance();

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // The dialog is cancelable and stored in the activity
                                        // field, which dismiss_Dialog clears in onPostExecute and
                                        // onDestroy.
                                        loading = ProgressDialog.show(VerifyDriver.this, "Please Wait", null, true, true);
                                    }

                                    @Override
                                    protected String doInBackground(String... params) {
                                        HashMap<String, String> entry = new HashMap<>();
                                        entry.put("child_id", params[0]);
                                        entry.put("driver_id", params[1]);
                                        // params[0] and params[1] are child_id and driver_id, in
                                        // the order passed to execute below.
                                        String result = api.sendPostRequest("api.php?action=updateChildDriver", entry);
                                        JSONObject jsonRootObject = null;
                                        // code stays 0 when the response is not valid JSON or
                                        // lacks a code field, which returns "failed" and shows the
                                        // retry toast.
                                        int code = 0;
                                        try {
                                            jsonRootObject = new JSONObject(result);
                                            code = jsonRootObject.optInt("code");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Firebase and database writes happen only after the
                                        // server accepts the link, so a failed request leaves the
                                        // node unverified.
                                        if (code == 200) {
                                            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                                            DatabaseReference requestfirebaseDM = firebaseDatabase.getReference();
                                            // Writes back the typed code, which equals the stored
                                            // one apart from letter case, then sets status to
                                            // verified.
                                            requestfirebaseDM.child("driver_child").child(driver_id).child(child_id).child("otp").setValue(otp);
                                            requestfirebaseDM.child("driver_child").child(driver_id).child(child_id).child("status").setValue("verified");
                                            ParentDBHelper parentDBHelper = ParentDBHelper.getInstance(VerifyDriver.this);
                                            // Keeps the local copy of the child-driver link in
                                            // step with Firebase.
                                            parentDBHelper.updateDriver(child_id, driver_id, "verified");
                                            // This read completes asynchronously after
                                            // doInBackground has already returned "success", so
                                            // the notification may be sent after this activity has
                                            // finished; it needs only child_name and the token.
                                            requestfirebaseDM.child("child_token").child(driver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                                                    if (dataSnapshot.exists()) {
                                                        Object requestTokenObj = dataSnapshot.getValue();
                                                        // The token node is expected to be an object with a
                                                        // token field; that token, the message and an intent
                                                        // action are handed to SendNotificationToServer.
                                                        String getToken = (String) ((HashMap) requestTokenObj).get("token");
                                                        Log.d("datasnapshotatparenth", getToken);
                                                        String action = "android.intent.action.Request_Child_List";
                                                        SendNotificationToServer.sendToServer sendToServer = new SendNotificationToServer.sendToServer(child_name + " has been verified successfully, You may add him/her in School Group now.", getToken, action);
                                                        sendToServer.execute();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                            return "success";
                                        }
                                        return "failed";
                                    }

                                    @Override
                                    protected void onPostExecute(String s) {
                                        dismiss_Dialog();
                                        // On success the screen is replaced by ParentHome;
                                        // String.valueOf turns a null id into the text "null"
                                        // rather than leaving the extra out.
                                        if (s.equals("success")) {
                                            String FLAG = "child";
                                            Intent in1 = new Intent(VerifyDriver.this, ParentHome.class);
                                            in1.putExtra("child_id", String.valueOf(child_id));
                                            in1.putExtra("FLAG", String.valueOf(FLAG));
                                            in1.putExtra("parent_id", String.valueOf(parent_id));
                                            VerifyDriver.this.startActivity(in1);
                                            finish();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Error! Please try again later.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                UpdateDriverAsyncTask updateDriverAsyncTask = new UpdateDriverAsyncTask();
                                updateDriverAsyncTask.execute(child_id, driver_id);
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "You entered wrong otp. Please check otp again.", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }else  if(TextUtils.isEmpty(otp)) {
                        Toast.makeText(getApplicationContext(), "Field can't be left empty. Please enter otp",Toast.LENGTH_LONG).show();
                    }else{
                    Toast.makeText(getApplicationContext(),"OTP can't be less than 6 digits. ", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the window goes away keeps a showing dialog from outliving the
        // activity.
        dismiss_Dialog();
        super.onDestroy();
    }
    /**
     * Clearing the field after dismiss makes any later call do nothing.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Posts sid and otp to the verifyDriver action. On code 200 it closes this screen and opens
     * ParentHome with the same extras as the Firebase path; any other code shows the server's
     * result text.
     */
    private void matchfromserver(final String sid, final String otp){

        class VerifyOtpTask extends AsyncTask<String,Void,String> {
            APIHandler api = APIHandler.getInstance();
            /**
             * This dialog shadows the activity field, so dismiss_Dialog and onDestroy never touch
             * it. Only onPostExecute closes it, and the user cannot cancel it.
             */
            ProgressDialog loading;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(VerifyDriver.this, "Please Wait", null,true,false);
            }

            @Override
            protected String doInBackground(String... params) {

                HashMap<String,String> entry=new HashMap<>();
                entry.put("sid",params[0]);
                entry.put("otp", params[1]);
                String result=api.sendPostRequest(confirmotpurl,entry);
                Log.d(result,"Verify Tag");
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                JSONObject jsonRootObject = null;
                // A body that fails to parse leaves code at 0 and Result null, which takes the
                // error branch.
                int code=0;
                String Result=null;
                try {
                    jsonRootObject = new JSONObject(s);

                    code = jsonRootObject.optInt("code");
                    Result = String.valueOf(jsonRootObject.optString("result"));
                    Log.d("serverdatadriver:> ", String.valueOf(Result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(code!=200){
                    Toast.makeText(VerifyDriver.this, Result, Toast.LENGTH_LONG).show();
                }
                else{
                    // finish only schedules the close, so starting ParentHome after it still
                    // works.
                    finish();
                    String FLAG="child";
                    Intent in1 =  new Intent(VerifyDriver.this,ParentHome.class);
                    in1.putExtra("child_id", String.valueOf(child_id));
                    in1.putExtra("FLAG", String.valueOf(FLAG));
                    in1.putExtra("parent_id", String.valueOf(parent_id));
                    startActivity(in1);
                }


            }
        }
        VerifyOtpTask request=new VerifyOtpTask();
        request.execute(sid,otp);



    }

}
