/*
 * Lets a user write a message that is posted to the server's sendmail action, with a phone number
 * field shown when no user id is stored. The save button checks the trimmed message before
 * sendSuggestion runs an AsyncTask that posts in the background and reduces the reply to "done" or
 * "error". The shared loading field links the dialog shown in onPreExecute to dismiss_Dialog,
 * which onPostExecute calls before showing the outcome and, on success, closing the screen.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

public class Suggestion extends AppCompatActivity {
    Button save_Suggestion_Button;
    EditText message_EditText,et_number;
    String user_id,phone_number;
    ImageView back;
    ProgressDialog loading;
    String FLAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        message_EditText = findViewById(R.id.editText2);
        save_Suggestion_Button = findViewById(R.id.button3);
        et_number = findViewById(R.id.et_number);
        // Kept but not read elsewhere in this class.
        FLAG = getIntent().getStringExtra("FLAG");
        back = findViewById(R.id.backbutton);

        // A non-empty title extra replaces the heading text; otherwise the layout's text stays.
        String title = getIntent().getStringExtra("title");
        if (title != null && !title.isEmpty())
            setTitleText(title);

        SharedPreferences sp = getSharedPreferences("detail_shared_prep", Context.MODE_PRIVATE);
        user_id = sp.getString("user_id", "");

        // The phone field appears when the stored id is empty or the text "null"; it is always
        // read and sent, shown or not.
        if(user_id.equals("null")||user_id.isEmpty()||user_id==null)
        {
            et_number.setVisibility(View.VISIBLE);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        save_Suggestion_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message_String = message_EditText.getText().toString().trim();
                phone_number = et_number.getText().toString().trim();
                // Length is counted after trimming: a 14-character message gets the too-short
                // toast, a 15-character one is sent.
                if (!message_String.isEmpty() && message_String != null) {
                    if (message_String.length() < 15) {
                        Toast.makeText(Suggestion.this, "Message is too short.", Toast.LENGTH_SHORT).show();
                    } else {
                        sendSuggestion(user_id, message_String,phone_number);
                    }
                } else {
                    Toast.makeText(Suggestion.this, "Empty message.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void sendSuggestion(String user_id, String message,String phone_number) {

        class SendSuggestion extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and cancelable; cancelling only hides the dialog while the request
                // keeps running.
                loading = ProgressDialog.show(Suggestion.this, "Please Wait", null, true, true);

            }

            @Override
            protected String doInBackground(String... params) {
                // Form keys expected by the sendmail action; params follow the order passed to
                // execute.
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("user_id", params[0]);
                hm.put("emailbody", params[1]);
                hm.put("phone", params[2]);

                String result = APIHandler.sendPostRequest("api.php?action=sendmail", hm);

                // Stays "error" when the reply is not JSON or its code is not 200.
                String result_status = "error";

                try {

                    JSONObject jsonRootObject = new JSONObject(result);
                    int statusCode = jsonRootObject.optInt("code");
                    if (statusCode == 200) {

                        result_status = "done";

                    } else {

                        result_status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result_status;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                dismiss_Dialog();
                // doInBackground returns only these two strings, so one case always matches.
                switch (s) {
                    case "done":
                        Toast.makeText(Suggestion.this, "Mail has been sent. ", Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    case "error":
                        Toast.makeText(Suggestion.this, "Some error occur.", Toast.LENGTH_LONG).show();
                        break;

                }

            }
        }

        SendSuggestion ru = new SendSuggestion();
        ru.execute(user_id, message,phone_number);
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    private void setTitleText(String title) {
        TextView title_Tv = findViewById(R.id.suggestion_tv);
        title_Tv.setText(title);
    }
}
