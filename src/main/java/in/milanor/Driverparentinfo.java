/*
 * Shows a driver's details passed in by intent extras and lets the parent ask that driver to be
 * added for a child. On confirm, it saves the driver and child ids locally and marks the local
 * driver link as pending. It writes a pending request with a fresh six-digit OTP to Firebase under
 * driver_child/<driver>/<child>. It then reads the driver's token to send a notification carrying
 * the OTP, and opens VerifyDriver with the ids and that OTP. The loading dialog field is shared
 * between the background request task and the activity's lifecycle methods, which dismiss it.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import in.milanor.CutomClasses.SendNotificationToGroup;
import in.milanor.CutomClasses.SendNotificationToServer;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.GetSetForParentFirebase;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that both displays driver data and starts the parent-side driver confirmation; the ids it
 * holds are the Firebase keys for the request.
 */
public class Driverparentinfo extends AppCompatActivity {


    /**
     * Filled from the "driver_id" extra in onCreate and used as the first key under driver_child
     * and child_token.
     */
    String driver_id;
    /**
     * Assigned only inside the confirmation task's result handling; forwarded to VerifyDriver as
     * the "sid" extra.
     */
    String sid;
    /**
     * Read from the private "detail_shared_prep" file, not the default preferences written on
     * confirm; it defaults to a single space when no user id is stored.
     */
    String parent_id;
    /**
     * Progress dialog created by the background task; dismiss_Dialog nulls it, so calling dismiss
     * twice is harmless.
     */
    ProgressDialog loading;
    String child_id;
    /**
     * Relative endpoint path handed to APIHandler.sendPostRequest together with the form fields.
     */
    public static final String driverinfourl = "api.php?action=confirmDriver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driverparentinfo);

        // setStatusBarColor exists only from API 21; the translucent flag must be cleared and the
        // system-bar-background flag set, or the color is not drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        // Parent id comes from the login preferences file, separate from the default preferences
        // used by the confirm button.
        SharedPreferences set = getSharedPreferences("detail_shared_prep", MODE_PRIVATE);
        parent_id = set.getString("user_id", " ");


        // Any extra the caller did not put arrives as null here.
        child_id = getIntent().getStringExtra("child_id");
        String drivername = getIntent().getStringExtra("drivername");
        String driverfather = getIntent().getStringExtra("driverfather");
        String driveraddress = getIntent().getStringExtra("driveraddress");
        String driverbloodgroup = getIntent().getStringExtra("driverbloodgroup");
        String driverdrivinglicence = getIntent().getStringExtra("driverdrivinglicence");
        String driveraadharno = getIntent().getStringExtra("driveraadharno");
        String email = getIntent().getStringExtra("email");
        String driver_image = getIntent().getStringExtra("driver_image");
        String regitrationNo = getIntent().getStringExtra("registration_number");
        String type_of_vehicle = getIntent().getStringExtra("type_of_vehicle");
        String ac_Avail = getIntent().getStringExtra("ac_available");

        driver_id = getIntent().getStringExtra("driver_id");





        TextView tvname = findViewById(R.id.driver_name);
        TextView tvfather = findViewById(R.id.driverfather);
        TextView tvaddress = findViewById(R.id.driveraddress);
        TextView tvbloodgroup = findViewById(R.id.driverbloodgroup);
        TextView tvdrivinglicence = findViewById(R.id.driverdrivinglicence);
        TextView tvaadhar = findViewById(R.id.driveraadhar);
        ImageView driverimage =findViewById(R.id.imageView9);

        TextView titlebarText = findViewById(R.id.textView23);

        TextView type_if_veh_textView = findViewById(R.id.et_type_of_veg_verify_textView);
        TextView acAvailable_textView = findViewById(R.id.et_ac_avail_verify_textView);
        TextView registered_Vehicle_No_TextViw = findViewById(R.id.etregistration_verify_textView);

        // append keeps the label text already in the layout; String.valueOf turns a missing extra
        // into the literal text "null" rather than throwing.
        tvname.append(String.valueOf(drivername));
        tvfather.append(String.valueOf(driverfather));
        tvaddress.append(String.valueOf(driveraddress));
        tvbloodgroup.append(String.valueOf(driverbloodgroup));
        tvdrivinglicence.append(String.valueOf(driverdrivinglicence));
        tvaadhar.append(String.valueOf(driveraadharno));
        type_if_veh_textView.append(String.valueOf(type_of_vehicle));
        acAvailable_textView.append(String.valueOf(ac_Avail));
        registered_Vehicle_No_TextViw.append(String.valueOf(regitrationNo));

        titlebarText.setText("Driver Details");

        // The photo is loaded only for a non-empty URL; Picasso fetches it off the main thread and
        // sets it on the view when done.
        if (driver_image != null && !driver_image.isEmpty()) {
            Picasso.with(this)
                    .load(driver_image)
                   .into(driverimage);
        }





        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Confirm flow: save ids, mark local row pending, write the Firebase request, notify the
        // driver, then open VerifyDriver.
        findViewById(R.id.button4_driverinof).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Default shared preferences, not "detail_shared_prep"; commit writes
                // synchronously, so the ids are stored before the following steps run.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Driverparentinfo.this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("driver_id",String.valueOf(driver_id));
                editor.putString("child_id",String.valueOf(child_id));
                Log.d("sendchildname",String.valueOf(driver_id));
                editor.commit();

                // Local parent database links this child to the driver with status "pending"
                // before any server round trip.
                ParentDBHelper.getInstance(Driverparentinfo.this).updateDriver(child_id,driver_id,"pending");

                // hh is the 12-hour clock, so the aa marker is what tells morning from afternoon
                // in the stored request date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
                final String dateString = sdf.format(System.currentTimeMillis());
                Log.d("dateStringInparet",dateString);

                // nextInt(900000) gives 0 to 899999; adding 100000 yields 100000 to 999999, so the
                // OTP is always six digits (a draw of 0 gives 100000, a draw of 899999 gives
                // 999999).
                Random rnd = new SecureRandom();
                final long otp = 100000 + rnd.nextInt(900000);

                // The same OTP value is reused in the Firebase request, the notification text and
                // the VerifyDriver extra, so all three agree.
                final DatabaseReference driverChildFirebaseDB = FirebaseDatabase.getInstance().getReference();

                // One-shot read of any existing request for this driver and child; the callback
                // runs later, after VerifyDriver has already been started.
                driverChildFirebaseDB.child("driver_child").child(driver_id).child(child_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        Log.d("childadapter","request "+dataSnapshot);
                        if(dataSnapshot.exists()){
                            Object value =   dataSnapshot.getValue();
                            String result = (String)((HashMap) value).get("status");
                            // An existing request is replaced only while its status is "none" or
                            // "pending"; any other status is left as is and no new request is
                            // written.
                            if(result.equalsIgnoreCase("none")||result.equalsIgnoreCase("pending")){
                                // Old node is removed, then a new pending request with the new
                                // date and OTP is set in its place.
                                driverChildFirebaseDB.child("driver_child").child(driver_id).child(child_id).removeValue();
                                GetSetForParentFirebase getSetForParentFirebase = new GetSetForParentFirebase(dateString,"pending",String.valueOf(otp),"none");
                                driverChildFirebaseDB.child("driver_child").child(driver_id).child(child_id).setValue(getSetForParentFirebase);
                            }

                        }else {
                            GetSetForParentFirebase getSetForParentFirebase = new GetSetForParentFirebase(dateString,"pending",String.valueOf(otp),"none");
                            driverChildFirebaseDB.child("driver_child").child(driver_id).child(child_id).setValue(getSetForParentFirebase);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Looks up the driver's token stored under child_token/<driver_id>; nothing is
                // sent if that node does not exist.
                FirebaseDatabase.getInstance().getReference().child("child_token").child(driver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                        if (dataSnapshot.exists()) {
                            Object value = dataSnapshot.getValue();


                            // Child name and father are taken from the local parent database for
                            // the message text; with no local row, no notification goes out.
                            Cursor res = ParentDBHelper.getInstance(Driverparentinfo.this).getchildinfo(child_id);


                            if (res.getCount() == 0) {

                            } else if (res.moveToFirst()) {

                                String child_name = res.getString(res.getColumnIndex("Name"));
                                String parent_name = res.getString(res.getColumnIndex("Father"));

                                // Token is read from the snapshot's map only after the local row
                                // is found.
                                String token = (String) ((HashMap) value).get("token");
                                Log.d("datasnapshotatparenth", token);
                                String action = "android.intent.action.NotificationData";

                                // Message is HTML, the parent name in bold, and includes the OTP
                                // the driver must give to the parent; the driver id is passed
                                // along with the token and action.
                                new SendNotificationToGroup.sendToGroup(Html.fromHtml("<b>" + parent_name + "</b>" + " has requested to add you as driver for child " + child_name + ". " + "You need to provide this OTP " + otp + " to parent."), token, action, driver_id).execute();

                            }

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // Started right away without waiting for either Firebase callback, carrying the
                // same OTP that was written to Firebase.
                Intent in1 = new Intent(Driverparentinfo.this, VerifyDriver.class);
                in1.putExtra("sid", String.valueOf(sid));
                Log.d("sessionid->>>>>..", String.valueOf(sid));
                in1.putExtra("child_id",String.valueOf(child_id));
                in1.putExtra("driver_id",String.valueOf(driver_id));
                in1.putExtra("parent_id",String.valueOf(parent_id));
                in1.putExtra("otp",String.valueOf(otp));
                startActivity(in1);


            }
        });


    }



    private void getdatadriver() {

        Cursor data=ParentDBHelper.getInstance(this).getdriverinfo(child_id);
        if(data.getCount()==0) {


            Toast.makeText(Driverparentinfo.this,"NO Driver Assigned",Toast.LENGTH_SHORT).show();

        }else {
           String  name = String.valueOf(data.getString(data.getColumnIndex("Name")));
            Log.d("appendvalue",name);
            String  father = (data.getString(data.getColumnIndex("Father")));
            String  address = (data.getString(data.getColumnIndex("Address")));
            String  contact = (data.getString(data.getColumnIndex("Contact")));
            String  licenceNo=(data.getString(data.getColumnIndex("Licenceno")));
            String  bloodGroup=(data.getString(data.getColumnIndex("bloodgroup")));
            String  aadharNo=(data.getString(data.getColumnIndex("Aadharno")));
            String  registrationNo=(data.getString(data.getColumnIndex("registration_number")));
            String  typeOfVehicle=(data.getString(data.getColumnIndex("type_of_vehicle")));
            String  acAvailable=(data.getString(data.getColumnIndex("ac_available")));


        }
    }








    /**
     * Posts email, driver id and child id to the confirmDriver endpoint on a background thread,
     * then on success writes a fresh pending request and notifies the driver.
     */
    private void sendotpdriverconfirmation(final String emailld, final  String did, final  String cid) {
        class ConfirmDriverAsyncTask extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Indeterminate and cancelable dialog, kept in the shared field so onDestroy can
                // dismiss it.
                loading = ProgressDialog.show(Driverparentinfo.this, "Please Wait",null, true, true);


            }
            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> entry = new HashMap<>();

                // Keys read params in the order passed to execute: email, driver id, child id.
                entry.put("email", params[0]);
                entry.put("driver_id",params[1]);
                entry.put("child_id", params[2]);


                // Runs on the background thread; the returned string is handed to onPostExecute on
                // the main thread.
                return apiHandler.sendPostRequest(driverinfourl, entry);

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                dismiss_Dialog();
                String s1 = "Error while registering ok";

                int code = 0;
                String Result = null;

                try {
                    JSONObject jsonRootObject = new JSONObject(s1);



                    code = jsonRootObject.optInt("code");
                    Result =String.valueOf(jsonRootObject.optString("result"));

                    Log.d("serverdatadriver:> ", String.valueOf(Result));

                    JSONObject j = new JSONObject(Result);
                    sid=String.valueOf(j.optString("session_id"));

                    Log.d("sessionid-----....", String.valueOf(sid));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                 if(code!=200){
                     Toast.makeText(Driverparentinfo.this, Result, Toast.LENGTH_LONG).show();
                }else
                if (code == 200) {

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
                    final String dateString = sdf.format(System.currentTimeMillis());
                    Log.d("dateStringInparet",dateString);





                    // Same six-digit range as the confirm button: 100000 plus 0 to 899999.
                    Random rnd = new SecureRandom();
                    final long otp = 100000 + rnd.nextInt(900000);
                    // Unix time in seconds, e.g. 1500000000123 ms becomes "1500000000".
                    String ts = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                    GetSetForParentFirebase getSetForParentFirebase = new GetSetForParentFirebase(dateString,"pending",String.valueOf(otp),"none");

                    final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                    final DatabaseReference requestfirebaseDM = firebaseDatabase.getReference();
                    // The object is written first because setValue replaces the whole node; the
                    // timestamp is added as a child afterwards so it is not wiped.
                    requestfirebaseDM.child("driver_child").child(did).child(cid).setValue(getSetForParentFirebase);
                    requestfirebaseDM.child("driver_child").child(did).child(cid).child("timestamp").setValue(ts);


                    // for sending notification

                    requestfirebaseDM.child("child_token").child(did).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                            if (dataSnapshot.exists()) {
                                Object value = dataSnapshot.getValue();
                                String token = (String) ((HashMap) value).get("token");
                                Log.d("datasnapshotatparenth", token);
                                String action = "android.intent.action.NotificationData";
                                // Sends the OTP to the driver's token through
                                // SendNotificationToServer, without the driver id used by the
                                // group variant.
                                new SendNotificationToServer.sendToServer("New child requested with Otp = "+otp, token, action).execute();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });






                    // sending to next screen


                    Intent in1 = new Intent(Driverparentinfo.this, VerifyDriver.class);
                    in1.putExtra("sid", String.valueOf(sid));
                    Log.d("sessionid->>>>>..", String.valueOf(sid));
                    in1.putExtra("child_id",String.valueOf(cid));
                    in1.putExtra("driver_id",String.valueOf(did));
                    in1.putExtra("parent_id",String.valueOf(parent_id));
                    in1.putExtra("otp",String.valueOf(otp));
                    startActivity(in1);


                }


                }

        }




        ConfirmDriverAsyncTask ru = new ConfirmDriverAsyncTask();
        ru.execute(emailld,did,cid);
    }



    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving its window.
        dismiss_Dialog();
        super.onDestroy();

    }



    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    }
