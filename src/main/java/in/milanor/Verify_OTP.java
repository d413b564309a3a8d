/*
 * Checks a one-time code for a session id with otp.php and routes the user to the next step.
 * onCreate reads sid, selection and reset from the intent, sets the title from reset and starts a
 * ten-minute countdown that locks the code field when it ends. The confirm button passes the typed
 * code to save, whose background task posts sid and otp. On code 200, the email from the result
 * object goes to ResetPass when a reset extra was supplied, otherwise to RegisterDetails along
 * with selection. The shared loading dialog is closed by the task and by onPause and onDestroy.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Verify_OTP extends AppCompatActivity  {

    TextView stopwatch_TextView;
    Button confirm;
    String sid="",selection="";
    public final String otp_URL ="otp.php";
    ProgressDialog loading;
    EditText  entered_otp;
    Handler handler;
    long MillisecondTime, StartTime, TimeBuff, UpdateTime = 0L , timeElapsed = 600L;
    int Seconds, Minutes, MilliSeconds ;
    ImageView back;
    /**
     * Null when the intent has no reset extra; its presence, not its text, picks the ResetPass
     * route after a correct code.
     */
    String reset = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify__otp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(this.getResources().getColor(R.color.titlebar_color));
        }
        handler = new Handler();
        stopwatch_TextView =findViewById(R.id.showtimewatch_textview);
        confirm =findViewById(R.id.bt_confirm);
        entered_otp =findViewById(R.id.et_confirm_otp);
        selection = getIntent().getStringExtra("selection");
        sid=getIntent().getStringExtra("sid");
        back=findViewById(R.id.backbuttonverifyOtp);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        reset=getIntent().getStringExtra("reset");
        TextView titleTextView = findViewById(R.id.textView23);
        // Only the text "reset", in any letter case, changes the title to the password wording.
        if(reset!=null && reset.equalsIgnoreCase("reset")){
            titleTextView.setText("Change Password");
        }else{
            titleTextView.setText("OTP");
        }
        // 600000 ms is ten minutes, ticking each second. At 125400 ms left, 125 s gives min 2 and
        // sec 5, shown as "02:05".
        new CountDownTimer(600000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                int timepending = (int) (millisUntilFinished / 1000);
                int min = timepending / 60;
                int sec = timepending % 60;
                stopwatch_TextView.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));

            }
            @Override
            public void onFinish() {
                // Only the field is disabled; its text stays, and the confirm button still submits
                // it.
                entered_otp.setEnabled(false);
                stopwatch_TextView.setText("Time Out!");
            }

        }.start();
        Log.d("SID;-",sid);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View otp_confirm) {
                enter_otp(sid);

            }
        });

        TextView problem =findViewById(R.id.problem);
        problem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The OTP screen is closed before Suggestion opens, so going back from feedback
                // does not return here.
                finish();
                Intent m=new Intent(Verify_OTP.this,Suggestion.class);
                m.putExtra("title","Feedback");
                startActivity(m);
            }
        });
    }


    private void enter_otp(String sid) {

        String otp=entered_otp.getText().toString().trim();

        // Only emptiness is checked; a non-empty code of any length is sent.
        if (TextUtils.isEmpty(otp)) {
            Toast.makeText(this, "Please enter received otp.", Toast.LENGTH_SHORT).show();
            return;
        }
        save(sid,otp);}


    private void save(final String sid, final String otp)

    {

        class Otp_user extends AsyncTask<String,Void,String> {
            APIHandler otpregister = APIHandler.getInstance();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is not cancelable, so the user waits until the response arrives or
                // the screen pauses.
                loading = ProgressDialog.show(Verify_OTP.this, "Please Wait", null,true,false);
            }

            @Override
            protected String doInBackground(String... params) {

                HashMap<String,String> sending=new HashMap<>();
                sending.put("sid",params[0]);
                sending.put("otp", params[1]);
                // The raw response body is handed to onPostExecute unparsed.
                return otpregister.sendPostRequest(otp_URL, sending);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismiss_Dialog();
                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    int code = jsonRootObject.optInt("code");
                    if (code == 200) {
                        // getJSONObject throws when result is missing or not an object. The catch
                        // below then only logs, and the user stays on this screen.
                        JSONObject result = jsonRootObject.getJSONObject("result");
                        String email = result.optString("email");
                        // String.valueOf returns the same instance only for a non-null reset
                        if(reset==String.valueOf(reset)) {
                            Log.d("reset_ver", String.valueOf(reset));
                            // finish comes first, but the new activity still starts, since finish
                            // only marks this one to close.
                            Verify_OTP.this.finish();
                            Intent j = new Intent(Verify_OTP.this, ResetPass.class);
                            j.putExtra("email", email);
                            startActivity(j);
                        }else {
                            Verify_OTP.this.finish();
                            Intent i = new Intent(Verify_OTP.this, RegisterDetails.class);
                            i.putExtra("selection",String.valueOf(selection));
                            i.putExtra("email", email);
                            startActivity(i);
                        }
                    } else {
                        // 409 is the server's mismatch answer. Every other non-200 code, including
                        // 0 from a body without a code field, gets the generic message.
                        if (code == 409) {
                            Toast.makeText(Verify_OTP.this, "Conflict. OTP does not match. ", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Verify_OTP.this, "Some error occur.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Otp_user request=new Otp_user();
        request.execute(sid,otp);
    }

    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    @Override
    protected void onPause() {
        // Dismissing on pause leaves the request running; its onPostExecute then finds the field
        // null and skips the dismiss.
        dismiss_Dialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismiss_Dialog();
        super.onDestroy();
    }
}
