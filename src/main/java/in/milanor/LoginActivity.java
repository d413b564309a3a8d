/*
 * Signs a user in against the app's backend, saves the returned profile in local databases and
 * opens the driver or parent home screen. onCreate sets up the form and refills remembered
 * credentials. The sign-in button checks the network and the input, then signin posts the
 * credentials on a background task, saves session data and branches on the returned "selection"
 * into getDriverDetails or getParentDetails. Each of those downloads details into a local helper,
 * then signs in to Firebase anonymously before navigating. onResume runs after onCreate and on
 * every return to the foreground: it skips the form when a Firebase user exists and the session
 * says logged in, and otherwise clears the stored role's data through logout_values.
 */
package in.milanor;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import in.milanor.CustomAdapters.DailogAdapter;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.Check_Update_GetterSetter;
import in.milanor.GetterSetter.SessionDetails_GetSet;
import in.milanor.Location_Package.GetCurrentLocation;
import in.milanor.SesionManager.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String SIREN_JSON_URL = "https://api.myjson.com/bins/kfba5";
    FirebaseAuth mAuth;
    /**
     * Shared by the background tasks and the Firebase callbacks, which read it as
     * LoginActivity.user_id. It is set from the login response in signin and from the session in
     * onResume.
     */
    public static String user_id = null;
    EditText login_email,login_pass;
    TextView Register,forgetpassword;
    CheckBox rem;
    Button btnSignIn;
    SessionManager sessionManager;
    /**
     * Created in signinuser.onPreExecute and closed only through dismiss_Dialog, which sets it
     * back to null.
     */
    ProgressDialog loading;
    /**
     * Role string from the login response. It decides the driver or parent branch and is passed to
     * DriverHome. onResume declares its own local selection instead of using this field.
     */
    String selection = null;
    String TAG = "LoginActivity->";

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The runtime check keeps the window calls below from running on releases older than
        // Lollipop, where setStatusBarColor does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The status bar colour only takes effect when the window draws the system bar
            // background and the translucent status flag is cleared, so both flags are set before
            // the colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.titlebar_color));
        }

        mAuth = FirebaseAuth.getInstance();
        sessionManager = new SessionManager(this);

        // One typeface is loaded from the assets once and applied to every text widget on the
        // form. The font file must exist at this asset path.
        Typeface type= Typeface.createFromAsset(getAssets(),"fonts/SF-UI-Text-Regular.otf");

        login_email = findViewById(R.id.signin_email);
        login_email.setTypeface(type);
        login_pass = findViewById(R.id.signin_pass);
        login_pass.setTypeface(type);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSignIn.setTypeface(type);
        rem = findViewById(R.id.checkBox);
        rem.setTypeface(type);

        // The saved username and password are restored only when the session reports no active
        // login and the remember-me flag is true. The checkbox is ticked again so the next sign-in
        // keeps saving them. When logged in, onResume routes away instead.
        Boolean savelogin = sessionManager.getUserLogginIn();
        if(!savelogin){
            boolean remember_Me = sessionManager.getLoginDetails();
            if(remember_Me){
                SessionDetails_GetSet user = sessionManager.getUserDetails();
                login_email.setText(user.getUsername());
                login_pass.setText(user.getPassword());
                rem.setChecked(true);
            }
        }

        forgetpassword = findViewById(R.id.forget_pass);
        forgetpassword.setTypeface(type);
        Register = findViewById(R.id.register);
        Register.setTypeface(type);

        Register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses a new SessionManager rather than the field. close_REquestPassword runs
                // before the network check, so it happens even offline, while logoutUser and the
                // dialog need a connection.
                SessionManager sessionManager = new SessionManager(LoginActivity.this);
                sessionManager.close_REquestPassword();
                ConnectivityManager Cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ninfo = Cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no network, so the null test
                // comes before isConnected.
                if(ninfo != null && ninfo.isConnected()) {
                    sessionManager.logoutUser();
                    DailogAdapter dailogAdapter = new DailogAdapter(LoginActivity.this);
                    dailogAdapter.showAlert();
                } else {
                    Toast.makeText(LoginActivity.this, "Network not available.", Toast.LENGTH_LONG).show();
                }
            }
        });

        forgetpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View forget) {
                SessionManager sessionManager = new SessionManager(LoginActivity.this);
                sessionManager.close_REquestPassword();
                ConnectivityManager Cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ninfo = Cm.getActiveNetworkInfo();
                if(ninfo != null && ninfo.isConnected()) {
                    sessionManager.logoutUser();
                    // The reset screen gets two string extras, "reset" and "activity" = "forgot".
                    // The session was logged out just before.
                    Intent k = new Intent(LoginActivity.this, EnterMobileNumber.class);
                    k.putExtra("reset", "reset");
                    k.putExtra("activity", "forgot");
                    startActivity(k);
                } else {
                    Toast.makeText(LoginActivity.this, "Network connection not available.", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Disabling first blocks double taps while a request runs. Every exit that starts
                // no request (empty fields, no network) enables the button again, and the failure
                // paths in the tasks do the same.
                btnSignIn.setEnabled(false);
                ConnectivityManager Cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ninfo = Cm.getActiveNetworkInfo();
                if(ninfo != null && ninfo.isConnected()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(login_email.getWindowToken(), 0);
                    // Values are trimmed, so input made only of spaces counts as empty. For
                    // example, "  " becomes "" and shows the empty-field toast.
                    final String password = login_pass.getText().toString().trim();
                    final String email = login_email.getText().toString().trim();

                    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                        btnSignIn.setEnabled(true);
                        Toast.makeText(LoginActivity.this, "Username or password can't be empty.", Toast.LENGTH_SHORT).show();
                    } else {
                        btnSignIn.setEnabled(false);
                        signin(email, password);
                    }
                } else {
                    btnSignIn.setEnabled(true);
                    Toast.makeText(LoginActivity.this, "Network connection not available.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Declares a local AsyncTask so the callbacks can reach the final email and password.
     * onPreExecute shows a blocking progress dialog, doInBackground posts both values to login.php
     * through the APIHandler singleton, and onPostExecute parses the reply on the main thread.
     */
    private void signin(final String email, final String password) {

        class signinuser extends AsyncTask<String,Void,String> {

            APIHandler api = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(LoginActivity.this, "Please wait", null, true, false);
                loading.setCancelable(false);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String,String> entry = new HashMap<>();
                entry.put("email", params[0]);
                entry.put("password", params[1]);

                return api.sendPostRequest("login.php", entry);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // code stays 0 when the reply cannot be parsed or has no "code" key, so both cases
                // take the error branch below.
                int code = 0;
                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(s);
                    code = jsonRootObject.optInt("code");
                } catch (JSONException e) {
                    Log.d("LoginActivity ", "JSONException e: " + e.getMessage());
                    e.printStackTrace();
                }

                if (code != 200) {
                    dismiss_Dialog();
                    btnSignIn.setEnabled(true);
                    String errorResult = "Error! Please try again later.";
                    // The default message is kept only when parsing failed. For a parsed reply
                    // that is not 200, the server's "result" string is shown instead, and
                    // optString gives "" if that key is missing.
                    if(jsonRootObject != null)
                        errorResult = jsonRootObject.optString("result");
                    Log.d("LoginActivity code: ", String.valueOf(code));
                    Toast.makeText(getApplicationContext(), errorResult, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        btnSignIn.setEnabled(false);
                        // The remember-me checkbox picks which session save is called. Both save
                        // the trimmed email and password.
                        if(rem.isChecked()){
                            sessionManager.saveLoginDetails_Rem_meChecked(email,password);
                        }else{
                            sessionManager.saveLoginDetails_WO_Rem_me(email,password);
                        }

                        // getJSONObject throws if "result" is missing or not an object. The catch
                        // then skips the rest of this block, and the routing below uses whatever
                        // user_id and selection held before.
                        JSONObject result = jsonRootObject.getJSONObject("result");
                        user_id = result.optString("user_id");

                        selection = result.optString("selection");
                        sessionManager.setUser_Id(user_id, selection);

                        // The app version is reported on its own thread. It writes versionName,
                        // versionCode and a timestamp in whole seconds under
                        // app_version_used_by_user/<user_id>. For example, 1234567 ms becomes 1234
                        // s.
                        Thread thread = new Thread(){
                            @Override
                            public void run(){
                                PackageManager manager = getPackageManager();
                                try {
                                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                                    String version = info.versionName;
                                    long verCode = info.versionCode;
                                    Long ts = System.currentTimeMillis()/1000;
                                    FirebaseDatabase.getInstance().getReference()
                                            .child("app_version_used_by_user")
                                            .child(user_id)
                                            .setValue(new Check_Update_GetterSetter(version, verCode, ts));
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // String.valueOf turns a null selection into "null". Any value other than
                    // "driver", in any case, takes the parent path.
                    if(String.valueOf(selection).equalsIgnoreCase("driver")){
                        getDriverDetails(user_id,email);
                    }else{
                        getParentDetails(user_id);
                    }
                }
            }
        }

        signinuser ru = new signinuser();
        ru.execute(email,password);
    }


    /**
     * The background task runs two posts in sequence, driver details and then driver groups. It
     * returns a tag string that onPostExecute switches on to choose the next screen.
     */
    private void getDriverDetails(final String user_id, final String email) {

        class getDriverDetailsAsyncTask extends AsyncTask<String,Void,String> {

            APIHandler api= APIHandler.getInstance();

            @Override
            protected String doInBackground(String... params) {

                // Shadows the outer user_id parameter with the same value passed to execute.
                String user_id = params[0];

                HashMap<String, String> postData = new HashMap<>();
                postData.put("driver_id", user_id);

                String response = api.sendPostRequest("api.php?action=getDriverDetails", postData);
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    int code = jsonRootObject.optInt("code");

                    if(code == 200){
                        JSONObject jsonObject = jsonRootObject.getJSONObject("result");
                        String drivername = jsonObject.optString("name");
                        String driverfather = jsonObject.optString("father_name");
                        String driverContactNo = jsonObject.optString("contact_number");
                        String driveraddress = jsonObject.optString("address");
                        String driverbloodgroup = jsonObject.optString("blood_group");
                        String driverdrivinglicence = jsonObject.optString("license_number");
                        String driveraadharno = jsonObject.optString("aadhar_number");
                        String driver_image_String = jsonObject.optString("image");
                        String regitrationNo = jsonObject.optString("registration_number");
                        String type_of_vehicle = jsonObject.optString("type_of_vehicle");
                        String ac_Avail = jsonObject.optString("ac_available");
                        String driver_id = jsonObject.optString("driver_id");

                        // optString turns a JSON null into the text "null", so both that and ""
                        // mean there is no image. When there is one, a file name is derived, the
                        // bitmap is downloaded and stored under that name, and the name is saved
                        // with the driver. Otherwise an empty name is saved.
                        if(!driver_image_String.isEmpty() && !driver_image_String.equals("null")){
                            String imageName = StoreAndFetchImageFromFile.getInstance(LoginActivity.this).imageName(driver_image_String);
                            Bitmap bmp = api.getBitmapFromURL(driver_image_String);

                            StoreAndFetchImageFromFile.getInstance(LoginActivity.this).storeimageIntoFile(bmp, imageName);
                            DriverDBHelper.getInstance(LoginActivity.this).adddriverinfo(drivername, driverfather, null, driverContactNo, driveraddress, driverbloodgroup, driverdrivinglicence, driveraadharno,driver_id, imageName, regitrationNo, type_of_vehicle, ac_Avail);
                        }else{
                            DriverDBHelper.getInstance(LoginActivity.this).adddriverinfo(drivername, driverfather, null, driverContactNo, driveraddress, driverbloodgroup, driverdrivinglicence, driveraadharno,driver_id, "", regitrationNo, type_of_vehicle, ac_Avail);
                        }

                    }else if(code == 409){
                        // Returning early skips the groups request. onPostExecute then sends the
                        // user to the registration screen. Any other code, or a parse failure,
                        // falls through to the groups request.
                        return "driver_register_incomplete";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HashMap<String, String> postData1 = new HashMap<>();
                postData1.put("user_id", user_id);

                response = api.sendPostRequest("api.php?action=getDriverGroups", postData1);

                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    int code = jsonRootObject.optInt("code");

                    if(code == 200) {
                        JSONArray Results = jsonRootObject.getJSONArray("result");

                        for (int i = 0; i < Results.length(); i++) {
                            JSONObject jobj = Results.getJSONObject(i);

                            // opt returns null for a missing key, and String.valueOf turns that
                            // into "null" before it is stored.
                            String school_name = String.valueOf(jobj.opt("school"));
                            String count = String.valueOf(jobj.opt("count"));
                            String _user_id = String.valueOf(jobj.opt("driver_id"));

                            DriverDBHelper.getInstance(LoginActivity.this).addSchoolName(_user_id, school_name, count);
                        }
                    }
                } catch(JSONException e){
                    e.printStackTrace();
                }

                // Returned whenever no 409 was seen, even if both requests failed to parse.
                return "driver_home";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // doInBackground only returns the two tags handled here. The incomplete case logs
                // out, closes this screen and opens registration with the id, and the email passed
                // as "phone". The home case first needs an anonymous Firebase sign-in.
                switch (result) {
                    case "driver_register_incomplete":
                        dismiss_Dialog();
                        sessionManager.logoutUser();
                        finish();
                        Intent i = new Intent(LoginActivity.this, DriverRegisterDetails.class);
                        i.putExtra("user_id", user_id);
                        i.putExtra("phone", email);
                        // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
                        // FLAG_ACTIVITY_NEW_TASK, so the new screen starts a fresh task with
                        // nothing behind it.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;
                    case "driver_home":
                        // The anonymous sign-in must succeed before the token write and
                        // navigation. onResume later treats a present Firebase user as the signal
                        // to skip this form.
                        mAuth.signInAnonymously()
                                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            dismiss_Dialog();
                                            // The messaging token is stored under
                                            // child_token/<user_id>/token, using the static
                                            // user_id set in signin.
                                            String tokenId = FirebaseInstanceId.getInstance().getToken();
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child("child_token")
                                                    .child(LoginActivity.user_id)
                                                    .child("token")
                                                    .setValue(tokenId);

                                            Intent i = new Intent(LoginActivity.this, DriverHome.class);
                                            i.putExtra("user_id", String.valueOf(user_id));
                                            i.putExtra("selection", String.valueOf(selection));
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                            finish();
                                        }else {
                                            // On failure the dialog closes and the button is
                                            // enabled again so the user can retry. The session
                                            // data saved in signin stays in place.
                                            dismiss_Dialog();
                                            Log.w("LoginActivity.this", "signInAnonymously:failure", task.getException());
                                            Toast.makeText(LoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                            btnSignIn.setEnabled(true);
                                        }
                                    }
                                });
                        break;
                    default:
                        dismiss_Dialog();
                        break;
                }
            }
        }
        getDriverDetailsAsyncTask ru = new getDriverDetailsAsyncTask();
        ru.execute(user_id);
    }

    /**
     * Runs two posts in sequence on a background task, parent details and then all children. Both
     * use the same parent_id map. It returns "parent_home" or "error".
     */
    public void getParentDetails(final String user_id){

        class getParentDetailsAsyncTask extends AsyncTask<String,Void,String> {

            APIHandler api=APIHandler.getInstance();

            @Override
            protected String doInBackground(String... params) {
                HashMap<String,String> entry = new HashMap<>();
                entry.put("parent_id",params[0]);

                String result = api.sendPostRequest("api.php?action=getparentdetails", entry);
                int code;
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    code = jsonRootObject.optInt("code");
                    if (code == 200) {
                        JSONObject jsonObject = jsonRootObject.getJSONObject("result");

                        String par_id = jsonObject.optString("Parent_id");
                        String name = jsonObject.optString("Name");
                        String address = jsonObject.optString("Address");
                        String Phone = jsonObject.optString("Phone");
                        String image = jsonObject.optString("Image");
                        String blood_group = jsonObject.optString("Other_contact");

                        // The parent row is added with an empty image, and the image URL is then
                        // stored by a separate update. The "Other_contact" value is passed in the
                        // position named blood_group.
                        ParentDBHelper.getInstance(LoginActivity.this).addparentinfo(par_id, name, null, Phone, address, blood_group,"");
                        ParentDBHelper.getInstance(LoginActivity.this).updateParentImage_url(par_id, image);
                    }else if (code == 409){
                        // A 409 still creates a parent row keyed by the login user_id, with empty
                        // fields. The children request below still runs.
                        ParentDBHelper.getInstance(LoginActivity.this).addparentinfo(user_id,"", null,"", "", "", "");
                    }
                } catch (JSONException e) {
                    // UI work must run on the main thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss_Dialog();
                            Toast.makeText(LoginActivity.this,"Some error occur. Please try again later.",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    // The runnable has already closed the dialog. When onPostExecute handles
                    // "error" it calls dismiss_Dialog again, which does nothing because loading is
                    // null by then.
                    return "error";
                }

                // Reuses the same map, so this request also sends parent_id.
                String resultChildList = api.sendPostRequest("api.php?action=getAllChildren", entry);

                try {
                    JSONObject jsonRootObject = new JSONObject(resultChildList);
                    code = jsonRootObject.optInt("code");

                    if(code == 200) {
                        JSONArray Results = jsonRootObject.getJSONArray("result");

                        for (int i = 0; i < Results.length(); i++) {
                            JSONObject jobj = Results.getJSONObject(i);

                            String child_id = String.valueOf(jobj.opt("Child_id"));
                            String child_name = String.valueOf(jobj.opt("Name"));
                            String child_image_url = String.valueOf(jobj.opt("Image"));
                            // The child's image is not downloaded here. The name stays empty and
                            // the URL is saved through updateChildImage_url below.
                            String imageName = "";
                            String father_name = String.valueOf(jobj.opt("Father"));
                            String mother_name = String.valueOf(jobj.opt("Mother"));
                            String home_address = String.valueOf(jobj.opt("Address"));
                            String emergency_contact = String.valueOf(jobj.opt("Emergency_contact"));
                            String blood_group = String.valueOf(jobj.opt("Blood_group"));
                            String school_name = String.valueOf(jobj.opt("School_name"));
                            String child_class = String.valueOf(jobj.opt("Class"));
                            String child_class_section = String.valueOf(jobj.opt("Section"));
                            String child_school_id = String.valueOf(jobj.opt("School_id"));
                            String child_roll_number = String.valueOf(jobj.opt("Roll_number"));

                            String school_address = String.valueOf(jobj.opt("School_address"));
                            String pick_address = String.valueOf(jobj.opt("Pick_point"));
                            String school_lat = String.valueOf(jobj.opt("Latitude_school_add"));
                            String school_long = String.valueOf(jobj.opt("Longtitude_school_add"));
                            String pick_lat = String.valueOf(jobj.opt("Latitude_pickup_point"));
                            String pick_long = String.valueOf(jobj.opt("Longtitude_pickup_point"));

                            String driver_id = jobj.optString("Driver_id");
                            String status = "";
                            // optString gives the text "null" for a JSON null, and such a child is
                            // stored with empty driver_id and status. For example, "Driver_id":
                            // "17" stores "17" with status "verified".
                            if(driver_id == null || driver_id.equals("null")){
                                driver_id = "";
                            }else{
                                status = "verified";
                            }
                            ParentDBHelper.getInstance(LoginActivity.this).addeditchilfinfo(user_id, child_id, child_name, null, father_name, mother_name, home_address, emergency_contact, blood_group, school_name, child_class, child_class_section, child_school_id, child_roll_number, school_address, pick_address, driver_id, school_lat, school_long, pick_lat, pick_long, imageName, status);
                            ParentDBHelper.getInstance(LoginActivity.this).updateChildImage_url(child_id, child_image_url);
                        }
                        // Both this return and the one after the try give "parent_home". Only a
                        // parse failure gives "error", so a non-200 children reply still opens the
                        // home screen.
                        return "parent_home";
                    }
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss_Dialog();
                            Toast.makeText(LoginActivity.this,"Some error occur. Please try again later.",Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                    return "error";
                }
                return "parent_home";
            }

            @Override
            protected void onPostExecute( String s) {
                super.onPostExecute(s);

                // Unlike the driver path, the token is written before the anonymous sign-in. A tag
                // other than these two, which doInBackground never returns, would leave the dialog
                // open.
                switch (s) {
                    case "parent_home":
                        String tokenId = FirebaseInstanceId.getInstance().getToken();
                        FirebaseDatabase.getInstance().getReference()
                                .child("child_token")
                                .child(LoginActivity.user_id)
                                .child("token")
                                .setValue(tokenId);

                        mAuth.signInAnonymously()
                                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            dismiss_Dialog();
                                            FirebaseUser user = mAuth.getCurrentUser();
                                            dismiss_Dialog();

                                            Intent intent = new Intent(getApplicationContext(), ParentHome.class);
                                            intent.putExtra("parent_id", String.valueOf(user_id));
                                            // Clearing the task with NEW_TASK also removes this
                                            // activity, so no finish call is needed after
                                            // startActivity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        } else {
                                            dismiss_Dialog();
                                            Log.w("LoginActivity.this", "signInAnonymously:failure", task.getException());
                                            // String.valueOf shows the exception's text, or "null"
                                            // if the task has none.
                                            Toast.makeText(LoginActivity.this, String.valueOf(task.getException()), Toast.LENGTH_SHORT).show();
                                            btnSignIn.setEnabled(true);
                                        }
                                    }
                                });
                        break;
                    case "error":
                        dismiss_Dialog();
                        break;
                }
            }
        }

        getParentDetailsAsyncTask ru = new getParentDetailsAsyncTask();
        ru.execute(user_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityManager Cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = Cm.getActiveNetworkInfo();
        if (ninfo != null && ninfo.isConnected()) {
            Boolean loggedIn = sessionManager.getUserLogginIn();
            String selection = sessionManager.getUserSelection();
            user_id = sessionManager.getUser_id();
            mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            // Without a Firebase user, the stored role's data is cleared through logout_values,
            // even if the session flag says logged in, so the form stays visible.
            if(currentUser == null){
                logout_values(selection);
            } else {
                final DatabaseReference addfbDb = FirebaseDatabase.getInstance().getReference();
                Thread thread = new Thread(){
                    @Override
                    public void run(){
                        PackageManager manager = getPackageManager();
                        try {
                            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                            String version = info.versionName;
                            long verCode = info.versionCode;
                            // The thread puts a new SessionManager in the field and reads the user
                            // id from it for the version record.
                            sessionManager = new SessionManager(LoginActivity.this);
                            String user_id = sessionManager.getUser_id();
                            Long ts = System.currentTimeMillis()/1000;
                            addfbDb.child("app_version_used_by_user")
                                    .child(user_id)
                                    .setValue(new Check_Update_GetterSetter(version, verCode, ts));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();

                // A role other than driver or parent, or a session that is not logged in, leaves
                // the user on the form.
                if (loggedIn && selection.equalsIgnoreCase("driver")) {
                    String tokenId = FirebaseInstanceId.getInstance().getToken();
                    addfbDb.child("child_token").child(user_id).child("token").setValue(tokenId);
                    Intent i = new Intent(LoginActivity.this, DriverHome.class);
                    i.putExtra("user_id", String.valueOf(user_id));
                    i.putExtra("selection", String.valueOf(selection));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                } else if (loggedIn && selection.equalsIgnoreCase("parent")) {
                    String tokenId = FirebaseInstanceId.getInstance().getToken();
                    addfbDb.child("child_token").child(user_id).child("token").setValue(tokenId);
                    String flag;
                    // The number of stored children picks the FLAG extra, "child" or "no_child",
                    // for ParentHome.
                    Cursor getChildCount = ParentDBHelper.getInstance(LoginActivity.this).getChildNames(user_id);
                    if (getChildCount.getCount() > 0) {
                        flag = "child";
                    } else {
                        flag = "no_child";
                    }
                    Intent i = new Intent(LoginActivity.this, ParentHome.class);
                    i.putExtra("parent_id", String.valueOf(user_id));
                    i.putExtra("FLAG",flag);
                    i.putExtra("user_id", String.valueOf(user_id));
                    i.putExtra("selection", String.valueOf(selection));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            }
        } else {
            Intent intent = new Intent(LoginActivity.this,Check_network_connection.class);
            startActivity(intent);
        }
    }

    /**
     * Cleanup depends on the role, and any other role does nothing. The Runnables run on
     * AsyncTask's shared serial executor, so they never run at the same time as each other.
     */
    private void logout_values(String selection){
        if(selection.equalsIgnoreCase("driver")){

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The driver path sets login_shared_pref to false in detail_shared_prep,
                    // cancels notification 10002, stops location updates and deletes the driver
                    // records. commit writes at once, which is fine off the main thread.
                    SharedPreferences preferences = getSharedPreferences("detail_shared_prep", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("login_shared_pref", false);
                    editor.commit();
                    NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nManager.cancel(10002);
                    GetCurrentLocation.getInstance(LoginActivity.this).stopLocationServices();
                    DriverDBHelper.getInstance(LoginActivity.this).deleteRecords();
                }
            });
        }else if(selection.equalsIgnoreCase("parent")){

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    SessionManager sessionManager = new SessionManager(LoginActivity.this);
                    sessionManager.logoutUser();
                    NotificationManager nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nManager.cancel(10002);
                    ParentDBHelper.getInstance(LoginActivity.this).deletechilddata();
                }
            });
            // The parent logout and child-data delete are done twice: once in the Runnable and
            // once here on the main thread.
            SessionManager sessionManager = new SessionManager(LoginActivity.this);
            sessionManager.logoutUser();
            ParentDBHelper.getInstance(LoginActivity.this).deletechilddata();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before super.onDestroy so its window is not left attached to a
        // destroyed activity.
        dismiss_Dialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Closes any open dialog, then finishes instead of calling super.
        dismiss_Dialog();
        finish();
    }

    private void dismiss_Dialog(){
        // Setting loading to null makes repeated calls do nothing, which matters because several
        // async paths call this one after another.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
