/*
 * Collects a mobile number and asks the server at otp.php to send an OTP, then opens Verify_OTP.
 * The "activity" extra chooses the title: register, forgot password, or, when the session flags a
 * password change, a locked field pre-filled with the stored username. The number goes out on a
 * background task, with a "reset" field added whenever reset is non-null. A response code of 200
 * forwards the server's sid together with the selection and reset values; any other code shows the
 * server message. The loading dialog field is shared by the task, the back button and onDestroy.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.GetterSetter.SessionDetails_GetSet;
import in.milanor.SesionManager.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterMobileNumber extends AppCompatActivity {

    /**
     * Relative endpoint path passed to APIHandler.sendPostRequest.
     */
    public final String email_URL = "otp.php";
    Button verify;
    ProgressDialog loading;
    EditText email_id;
    ImageView back;
    /**
     * Copied from the "selection" extra and forwarded unchanged to Verify_OTP.
     */
    String selection = "";
    TextView titleName;

    /**
     * From the "reset" extra, or forced to "reset" in change-password mode; whenever it is
     * non-null, the request gains a reset field.
     */
    String reset;

    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        // One font asset is shared by the title, prompt, input and button.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Display-Semibold.otf");


        email_id = findViewById(R.id.et_email);
        titleName = findViewById(R.id.activity_function_textview);


        titleName.setTypeface(type);

        textView = findViewById(R.id.textView);
        textView.setTypeface(type);
        email_id.setTypeface(type);



        verify = findViewById(R.id.bt_verify);
        verify.setTypeface(type);


         String function = getIntent().getStringExtra("activity");
         reset = getIntent().getStringExtra("reset");


         // A missing, empty or literal "null" value falls through to the default Register setup.
         if (function!=null && !function.isEmpty() && !function.equalsIgnoreCase("null")) {
             email_id.setFocusable(true);
             email_id.setFocusableInTouchMode(true);
             email_id.setClickable(true);

             if(function.equalsIgnoreCase("register")){
                 titleName.setText("Register");
                 textView.setText("Enter your Mobile number");
             }else
             if(function.equalsIgnoreCase("forgot")){
                 titleName.setText("Forgot Password");
                 textView.setText("Enter your Mobile number");
             } else {

                 // Any other value consults the session; when no password change is flagged, the
                 // title and prompt keep their layout text.
                 SessionManager sessionManager = new SessionManager(this);

                 boolean changePassword = sessionManager.fetch_ChangePassword();

                 if (changePassword == true) {
                     textView.setText("");
                     titleName.setText("Change Password");
                     // Forcing reset here makes the server request carry the reset field even if
                     // the extra was absent.
                     reset = "reset";
                     SessionDetails_GetSet sessionDetails_getSet=sessionManager.getUserDetails();

                     String mobileno=sessionDetails_getSet.getUsername();
                     // Stored username is used as the mobile number and the field is locked so it
                     // cannot be edited.
                     email_id.setText(mobileno);
                     email_id.setFocusable(false);
                     email_id.setFocusableInTouchMode(false);
                     email_id.setClickable(false);



                 }
             }
         }else {
             textView.setText("Enter your Mobile number");
             titleName.setText("Register");
             email_id.setFocusable(true);
             email_id.setFocusableInTouchMode(true);
             email_id.setClickable(true);
         }



        back = findViewById(R.id.backbutton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    finish();

            }


        });
        // Read once at startup and only used when the OTP screen is launched.
        selection=getIntent().getStringExtra("selection");




    verify.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            get_info();
        }
    });


    }

        /**
         * Trims the input, checks its length, then starts the request with the current reset
         * value.
         */
        public void get_info(){
            // Send the mobile number to the server to request an OTP
            String  email = email_id.getText().toString().trim();
            // must be exactly 10 digits long
            if(email.length()>=10 && email.length()<=10)
            {
                register(email,reset);

            }else {
                Toast.makeText(this,"Invalid phone number.",Toast.LENGTH_SHORT).show();

            }


        }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private void register(final String email, final String reset) {
        class RegisterUserclass extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                loading = ProgressDialog.show(EnterMobileNumber.this, "Please Wait",null, true, true);


            }
            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> data = new HashMap<>();

               // reset is the final method argument, the same value as params[1]; when null, only
               // the number is sent.
               if( reset==null) {

                   data.put("email", params[0]);

               }else {

                   data.put("email", params[0]);
                   data.put("reset",params[1]);
               }
                return apiHandler.sendPostRequest(email_URL, data);

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                dismiss_Dialog();
                 int code = 0;
           String sid = null;
                String Result = null;
                   try {

                       // Result and code are read before getJSONObject; if "result" is a plain
                       // message string, the sid lookup throws, but code and Result are already
                       // set, so the error toast still shows the server text.
                       JSONObject jsonRootObject = new JSONObject(s);
                       Result = jsonRootObject.optString("result");
                       code = jsonRootObject.optInt("code");
                       sid = jsonRootObject.getJSONObject("result").optString("sid");
                       Log.d("sidid", String.valueOf("sid"));

                   } catch (JSONException e) {
                       e.printStackTrace();
                   }

                   if (code != 200) {
                       // optString returns an empty string when "result" is absent, so that case
                       // also gets the generic message.
                       if (Result == null || Result.length() == 0) {
                           Result = "Network error! Please try again later.";
                       }
                       Toast.makeText(getApplicationContext(), Result, Toast.LENGTH_LONG).show();
                   } else
                   if (code == 200) {

                       SessionManager sessionManager = new SessionManager(EnterMobileNumber.this);
                       boolean changePassword = sessionManager.fetch_ChangePassword();
                       if (changePassword == true) {
                           // finish does not return from this method; Verify_OTP is still started
                           // and this screen simply leaves the back stack.
                           finish();
                       }

                       Intent i = new Intent(getApplicationContext(), Verify_OTP.class);
                       i.putExtra("sid", String.valueOf(sid));
                       i.putExtra("selection", String.valueOf(selection));
                       i.putExtra("reset", reset);
                          startActivity(i);
                   }
            }



        }
        RegisterUserclass ru = new RegisterUserclass();
        ru.execute(email,reset);
    }


    @Override
    public void onBackPressed() {


        // Dialog is dismissed before the activity closes, since the task may still be running.
        dismiss_Dialog();
        super.onBackPressed();



    }

    @Override
    protected void onDestroy() {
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
