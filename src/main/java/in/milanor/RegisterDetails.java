/*
 * Reads the role and the verified number from the intent extras, checks the name and password on
 * the form, and posts the four values through APIHandler from a background task. The reply's JSON
 * code decides the outcome: 200 finishes this screen and restarts the app's task at LoginActivity,
 * and anything else shows the server's result text or a generic message. The progress dialog is
 * shared through the loading field, so both the task and onDestroy can dismiss it.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account form after the OTP check: name and password for the verified number, stored on the
 * server for the chosen role (parent or driver), then the user goes on to login.
 */
public class RegisterDetails extends AppCompatActivity {

    /**
     * Endpoint path passed to APIHandler.sendPostRequest.
     */
    public final String register_URL = "register.php";
    EditText etname, etpassword, etconfirm;
    Button register;
    ProgressDialog loading;
    /**
     * Both are replaced by the intent extras in onCreate and become null when an extra is missing.
     */
    String selection = "", email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_details);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        // The role chosen in DailogAdapter and the number verified by Verify_OTP.
        selection = getIntent().getStringExtra("selection");
        email = getIntent().getStringExtra("email");

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Text-Regular.otf");

        TextView title = findViewById(R.id.register_title);
        title.setTypeface(type);
        // A missing extra becomes the text "null", which is not "driver", so the parent title
        // shows. The match ignores case, so "Driver" also gives the driver title.
        title.setText(String.valueOf(selection).equalsIgnoreCase("driver") ? "Register as driver" : "Register as parent");

        TextView phone = findViewById(R.id.register_phone);
        phone.setTypeface(type);
        phone.setText(email);

        etname = findViewById(R.id.register_name);
        etname.setTypeface(type);
        etpassword = findViewById(R.id.register_password);
        etpassword.setTypeface(type);
        etconfirm = findViewById(R.id.register_confirm);
        etconfirm.setTypeface(type);

        register = findViewById(R.id.bt_register);
        register.setTypeface(type);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is trimmed too, so leading and trailing spaces are dropped before
                // the comparison and before sending.
                String name = etname.getText().toString().trim();
                String password = etpassword.getText().toString().trim();
                String confirm = etconfirm.getText().toString().trim();
                // An empty confirm field with a filled password fails the match check that
                // follows, not this one.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    Toast.makeText(RegisterDetails.this, "Name and password can't be empty.", Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirm)) {
                    Toast.makeText(RegisterDetails.this, "Password doesn't match.", Toast.LENGTH_SHORT).show();
                } else {
                    senddetails(email, password, name, selection);
                }
            }
        });
    }

    private void senddetails(String email, String password, String name, String selection) {

        class RegisterUser extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and not cancelable, so the form is blocked until the
                // reply arrives.
                loading = ProgressDialog.show(RegisterDetails.this, "Please Wait", null, true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                // Keys are read by position, so this order must match the arguments passed to
                // execute below.
                entry.put("email", params[0]);
                entry.put("password", params[1]);
                entry.put("name", params[2]);
                entry.put("selection", params[3]);
                return apiHandler.sendPostRequest(register_URL, entry);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is closed before parsing, so it goes away on both success and
                // failure.
                dismiss_Dialog();

                int code = 0;
                String Result = null;
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // A reply that cannot be parsed, or one with no code, leaves code at 0 and
                    // takes the error branch.
                    code = jsonRootObject.optInt("code");
                    Result = jsonRootObject.optString("result");
                    Log.d("resultregister: -> ", String.valueOf(Result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (code != 200) {
                    // optString returns an empty string for a missing result, which is replaced by
                    // the generic message.
                    if (Result == null || Result.length() == 0)
                        Result = "Error! Please try again later.";
                    Toast.makeText(getApplicationContext(), Result, Toast.LENGTH_LONG).show();
                } else {
                    // CLEAR_TASK together with NEW_TASK removes the earlier sign-up screens, so
                    // back from login does not return here.
                    finish();
                    Toast.makeText(getApplicationContext(), "Account created successfully. Please login to continue.", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(RegisterDetails.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        }

        RegisterUser ru = new RegisterUser();
        ru.execute(email, password, name, selection);
    }

    @Override
    protected void onDestroy() {
        // This closes the dialog if the screen goes away while a request is pending, so it is not
        // left attached to a destroyed window.
        dismiss_Dialog();
        super.onDestroy();
    }

    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            // Clearing the reference makes a second call do nothing, since both onPostExecute and
            // onDestroy call this method.
            loading = null;
        }
    }
}
