/*
 * Shows a child's profile together with a "don't pick" notice. The child's details are fetched
 * from the server by the id in the launching intent. The notice is then read from Firebase at
 * othernotifications/<parent id>/<value extra>, and its from, to and message texts are appended to
 * the screen. The server call runs in an AsyncTask behind a progress dialog, and the Firebase read
 * starts only after that call succeeds, so a failed child lookup also leaves the notice empty.
 * Both the back button and system back close this screen and open the notification list.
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
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import in.milanor.GetterSetter.GetSet_OtherNotification;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DontPick_ChildProfile extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dont_pick__child_profile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        ImageView backimageView = findViewById(R.id.backbutton);
        backimageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes this screen and starts a new notification list rather than returning to
                // an earlier one.
                finish();
                startActivity(new Intent(DontPick_ChildProfile.this, OtherNotificationList.class));
            }
        });

        // The child's id arrives under the "user_id" extra, while the parent's own id comes from
        // shared preferences under the same key.
        String child_id = getIntent().getStringExtra("user_id");
        // "value" is used as the notification's key under the parent's Firebase node.
        String value = getIntent().getStringExtra("value");
        String user_id = getSharedPreferences("detail_shared_prep", MODE_PRIVATE).getString("user_id", "");

        Log.d("dontpickactivity", child_id + value + user_id);

        // The single id is wrapped in a list to match the method's parameter.
        ArrayList<String> child_ids = new ArrayList<>();
        child_ids.add(child_id);

        _getReuestChildren(child_ids,user_id,value);
    }

    /**
     * timeStamp is the child key of the notice under othernotifications/<user_id> in Firebase.
     */
    public void _getReuestChildren(ArrayList<String> child_id,final String user_id,final String timeStamp)
    {
        class _getChildDet extends AsyncTask<String,Void,String>
        {

            APIHandler apiHandler=APIHandler.getInstance();
            ProgressDialog loading;
            String _child_id;
            String parent_id;
            /**
             * Filled on the background thread in doInBackground and read on the UI thread in
             * onPostExecute; AsyncTask runs the two in that order.
             */
            String school,child_name,child_image,father_name,child_school_address,contact_no;
            String from,to,message;
            String child_address;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // The dialog can be cancelled by the user and is dismissed in onPostExecute
                // whatever the outcome.
                loading = ProgressDialog.show(DontPick_ChildProfile.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {

                HashMap<String,String> entry = new HashMap<String,String>();
                entry.put("child_id",params[0]);

                String response = apiHandler.sendPostRequest("api.php?action=getChild",entry);

                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // A non-200 code shows a toast through runOnUiThread, since doInBackground
                    // does not run on the UI thread.
                    if(jsonRootObject.optInt("code")==200)
                    {
                        // getJSONArray throws when "result" is missing or not an array; the catch
                        // then returns "error" with no toast.
                        JSONArray jsonArray = jsonRootObject.getJSONArray("result");

                        // Only the first child of the result is shown
                        if(jsonArray.length()>0)
                        {
                            JSONObject jobj = jsonArray.getJSONObject(0);

                            _child_id = jobj.optString("child_id");
                            parent_id = String.valueOf(jobj.optString("parent_id"));

                            school = String.valueOf(jobj.optString("school_name"));

                            child_name=String.valueOf(jobj.optString("name"));

                            child_image=String.valueOf(jobj.optString("image"));

                            // opt plus String.valueOf gives the text "null" for a missing key,
                            // unlike optString above, which gives "".
                            father_name = String.valueOf(jobj.opt("father"));
                            contact_no=String.valueOf(jobj.opt("emergency_contact"));

                            return "done";
                        }

                        return "error";
                    }
                    else
                    {
                        DontPick_ChildProfile.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(DontPick_ChildProfile.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return "error";
                    }
                }
                catch (JSONException e)
                {
                    // Parse failures end silently; the progress dialog is still dismissed in
                    // onPostExecute.
                    return "error";
                }
            }
            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);

                loading.dismiss();

                switch (s)
                {
                    case "done" :

                        TextView child_name_TextView = findViewById(R.id.child_name_dont_pick_textview);
                        ImageView child_image_ImageView = findViewById(R.id.child_dont_pick_child_profile_imageview);

                        TextView school_name_TextView = findViewById(R.id.child_school_name_dont_pick_textview);

                        final TextView from_date_TextView = findViewById(R.id.from_date_address_dont_pick_textview);
                        final TextView to_date_TextView = findViewById(R.id.to_date_dont_pick_textview);
                        final TextView message_TextView = findViewById(R.id.message_dont_pick_textview);

                        TextView fathername_TextView = findViewById(R.id.childfatherinfo_dontpick);
                        TextView contact_no_TextView = findViewById(R.id.childcontactinfo_dontpick);

                        // append adds after whatever text the layout already holds, while setText
                        // below replaces it.
                        child_name_TextView.append(child_name);
                        school_name_TextView.append(school);
                        fathername_TextView.setText(father_name);
                        contact_no_TextView.setText(contact_no);


                        // optString gives "" rather than null for a missing image, so the empty
                        // check is what skips Picasso.
                        if (child_image != null && !child_image.isEmpty())
                        {
                            Picasso.with(DontPick_ChildProfile.this).load(child_image).into(child_image_ImageView);
                        }

                        // A one-time read of the notice node. Each child of it is mapped to
                        // GetSet_OtherNotification, and every entry's texts are appended, so
                        // several entries run together in the same three views. A cancelled read
                        // is ignored.
                        FirebaseDatabase.getInstance().getReference().child("othernotifications").child(user_id).child(timeStamp).addListenerForSingleValueEvent(new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot)
                            {
                                Log.d("dontpickactivity",String.valueOf(dataSnapshot));

                                if(dataSnapshot.exists())
                                {
                                    for (DataSnapshot snap : dataSnapshot.getChildren())
                                    {
                                        GetSet_OtherNotification getSet_otherNotification = snap.getValue(GetSet_OtherNotification.class);
                                        from = getSet_otherNotification.getFrom();
                                        to = getSet_otherNotification.getTo();
                                        message = getSet_otherNotification.getMessage();

                                        from_date_TextView.append(from);
                                        to_date_TextView.append(to);
                                        message_TextView.append(message);

                                        Log.d("dontpickactivity",from+" "+to+" "+message);
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError)
                            {

                            }
                        });

                        break;

                    // On "error" the views keep their layout text and no Firebase read is made.
                    case "error" : break;
                }
            }
        }
        _getChildDet ru = new _getChildDet();
        ru.execute(child_id.toString());

    }

    //On back press
    @Override
    public void onBackPressed()
    {
        // After the default back handling, opens the notification list, as the back button does.
        super.onBackPressed();
         finish();

        startActivity(new Intent(DontPick_ChildProfile.this, OtherNotificationList.class));
    }
}
