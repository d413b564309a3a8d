/*
 * Lets a user set a new password for the email passed in the launching intent. The reset button
 * checks that both fields are non-empty after trimming and that they match; resetpass then posts
 * the email and the new password to resetpassword.php in the background. A 200 code updates
 * SessionManager's stored credentials when its change-password flag is set, closes this screen and
 * opens LoginActivity; any other code shows the server's result text.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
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

import in.milanor.SesionManager.SessionManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPass extends AppCompatActivity {

    EditText retypepass;
    EditText Newpass;
    Button reset;
    ImageView back;

    /**
     * Replaced in onCreate by the "email" intent extra, which is null when the launcher supplied
     * none.
     */
    String email = " ";

    /**
     * Relative path handed to APIHandler.sendPostRequest.
     */
    public final String Reset_URL = "resetpassword.php";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        retypepass = findViewById(R.id.et_retypepass);
        Newpass = findViewById(R.id.et_newpassreset);
        reset = findViewById(R.id.bt_resetpass);

        // The email is read once here; the click listener below sends this value.
        email = getIntent().getStringExtra("email");

        back = findViewById(R.id.backbutton);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset(email);
            }
        });
    }

    /**
     * Trimming means spaces alone count as empty, so "  " fails the empty check; only an exact
     * match after trimming goes on, and the trimmed value is what gets sent.
     */
    private void reset(String email) {

        String newpass = Newpass.getText().toString().trim();

        String retypedpass = retypepass.getText().toString().trim();

        if (TextUtils.isEmpty(retypedpass) || TextUtils.isEmpty(newpass))
            Toast.makeText(ResetPass.this, "Password can't be empty.", Toast.LENGTH_SHORT).show();

        else {

            if (newpass.equals(retypedpass)) {
                resetpass(email, newpass);
            } else {
                Toast.makeText(ResetPass.this, "Password doesn't match.", Toast.LENGTH_SHORT).show();
            }


        }
    }

    private void resetpass(final String email, final String newpass) {


        // params[0] is the email and params[1] the new password, in the order given to execute
        // below.
        class Resetuser extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(ResetPass.this, "Please wait...", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("email", params[0]);
                entry.put("newpass", params[1]);

                return apiHandler.sendPostRequest(Reset_URL, entry);
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();

                // code starts at 0, so a response that fails to parse is treated as a failure,
                // with Result left null.
                int code = 0;
                String Result = null;

                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    code = jsonRootObject.optInt("code");
                    Result = jsonRootObject.optString("result");
                    Log.d("result: -> ", String.valueOf(Result));



                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (code != 200) {

                    Toast.makeText(getApplicationContext(), Result, Toast.LENGTH_LONG).show();
                } else {
                    SessionManager sessionManager = new SessionManager(ResetPass.this);
                    // Saved credentials are updated only when the session's change-password flag
                    // is set.
                    if(sessionManager.fetch_ChangePassword()){
                        sessionManager.clost_ChnagePassword(email,newpass);
                    }
                    finish();
                    Toast.makeText(getApplicationContext(), "Reset successful.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    // If LoginActivity is already in the task, CLEAR_TOP removes the activities
                    // above it and brings it forward instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            }
        }


        Resetuser ru = new Resetuser();
        ru.execute(email, newpass);
    }
}
