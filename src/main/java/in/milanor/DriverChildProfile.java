/*
 * Shows one child's profile to a driver and lets the driver either remove the child or move it to
 * another group. onCreate starts a background fetch of the child's details by child_id and fills a
 * spinner with the driver's group names from the local database. A settings bottom sheet leads
 * either to a confirmation dialog that runs the removal task, or to the group spinner and a Done
 * button that runs the update task. The fetch fills child_name and parent_id, which the removal
 * path later reads for its message and notifications. Every task shares the single loading dialog
 * field, which dismiss_Dialog closes.
 */
package in.milanor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import in.milanor.CutomClasses.SendNotificationToServer;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.GetSet_OtherNotification;
import in.milanor.SesionManager.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverChildProfile extends AppCompatActivity {
    /**
     * Relative endpoint passed to APIHandler.sendPostRequest by sendgrouptoserver, which posts the
     * user_id and school fields to it.
     */
    public static final String Addgroup_URL = "gogo_app/drivergroups.php";
    /**
     * Read from the "child_id" extra in onCreate; it is the key of every server and Firebase call
     * made here.
     */
    String child_id;
    /**
     * Set from the "name" field by the profile fetch and used in the removal dialog and both
     * removal notifications, so it is null until that fetch completes.
     */
    String child_name;
    String school;
    String school_name;
    /**
     * Set by the profile fetch; it selects the Firebase notification and token nodes in the
     * removal path.
     */
    String parent_id;

    String user_id;
    Button save;
    ImageView back;

    /**
     * Action URLs relative to APIHandler: fetch the child, remove it from this driver, and change
     * its group.
     */
    private String Request_Parent_url = "api.php?action=getChild";
    private String deleteChildFromDriver = "api.php?action=deleteChildbyDriver";
    private String updateChildGroup = "api.php?action=driverupdatechild";

    Spinner child_group_name;

    /**
     * Each task stores its new progress dialog here in onPreExecute, so only the most recently
     * shown dialog is tracked for dismissal.
     */
    ProgressDialog loading;
    LinearLayout changegroupSpinnerLayout, donebutton_LinearLayout;
    Button cancel;
    /**
     * Text of the spinner's current choice. Done reads it as the target group, and it stays null
     * until the spinner reports a selection.
     */
    String selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_child_profile);
        // Window.setStatusBarColor exists only from API 21, so colouring the status bar is limited
        // to Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        SessionManager sessionManager = new SessionManager(this);
        user_id = sessionManager.getUser_id();
        Typeface MyFont = Typeface.createFromAsset(this.getAssets(), "fonts/SF-UI-Text-Regular.otf");
        changegroupSpinnerLayout = findViewById(R.id.changegroupspinner_layout);
        donebutton_LinearLayout = findViewById(R.id.donebutton_Layout);
        // The group spinner and the Done row stay hidden until the driver picks the change-group
        // action in the bottom sheet.
        changegroupSpinnerLayout.setVisibility(View.GONE);
        donebutton_LinearLayout.setVisibility(View.GONE);
        // The group the child is in now. Removal decreases this group's count, and a group change
        // passes it as the previous group.
        school_name = getIntent().getStringExtra("schoolname");

        child_group_name = findViewById(R.id.childgroupspinner);
        Log.d("schoo_nameatdriver", school_name);

        child_id = getIntent().getStringExtra("child_id");
        // The fetch method takes a list, so the single child id is wrapped in a one-element list.
        ArrayList<String> child_id_list = new ArrayList<String>();
        child_id_list.add(child_id);
        _getReuestChildren(child_id_list);
        back = findViewById(R.id.backbutton);
        save = findViewById(R.id.button4);
        Button settingButton = findViewById(R.id.settingbutton);

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final BottomSheetDialog bsm = new BottomSheetDialog(
                        DriverChildProfile.this);
                final View parentview = getLayoutInflater().inflate(
                        R.layout.bottomsheet, null);
                bsm.setContentView(parentview);
                // BottomSheetDialog wraps the inflated view in its own container, so the behavior
                // is taken from the view's parent and not from the view.
                BottomSheetBehavior bsb = BottomSheetBehavior
                        .from((View) parentview.getParent());
                // The 150dp peek height is converted to pixels for the screen density, for example
                // 300px at a density of 2.0.
                bsb.setPeekHeight((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 150, getResources()
                                .getDisplayMetrics()));
                bsm.show();
                Button removechildButton = parentview.findViewById(R.id.editchild);
                Button changegroupButton = parentview.findViewById(R.id.assigncabedit);
                // Done lives in the activity layout, not the sheet, so it stays usable after the
                // sheet is dismissed.
                final Button doneButton = findViewById(R.id.donebutton);
                cancel = parentview.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getParent();
                        // Cancel also hides the group-change controls in case an earlier
                        // change-group choice left them visible.
                        changegroupSpinnerLayout.setVisibility(View.GONE);
                        donebutton_LinearLayout.setVisibility(View.GONE);
                        bsm.dismiss();

                    }
                });
                removechildButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        changegroupSpinnerLayout.setVisibility(View.GONE);
                        donebutton_LinearLayout.setVisibility(View.GONE);
                        // Removal does not start here; it starts only when the driver presses ok
                        // in the confirmation dialog.
                        removeChild_Confirm_Box(child_id, school_name);
                        bsm.dismiss();

                    }
                });

                changegroupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changegroupSpinnerLayout.setVisibility(View.VISIBLE);
                        donebutton_LinearLayout.setVisibility(View.VISIBLE);

                        // setOnClickListener replaces any earlier listener, so choosing
                        // change-group several times still leaves one handler on Done.
                        doneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The spinner choice at the moment Done is pressed becomes the new
                                // group, and school_name from the intent is passed as the previous
                                // group.
                                String school_group = selectedItem;

                                updateChildDriver(child_id, school_group, school_name);
                            }
                        });
                        bsm.dismiss();
                    }
                });

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter is set before the listener. On a non-empty list the spinner reports its
        // first item once laid out, so selectedItem normally holds the first group even if the
        // driver never touches the spinner.
        loaddatatospinner();
        child_group_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = parent.getItemAtPosition(position).toString();
                Toast.makeText(DriverChildProfile.this, selectedItem, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(DriverChildProfile.this, "Choose a school_name or add a new school_name", Toast.LENGTH_LONG).show();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Builds the spinner list from the "school_group" column of the rows DriverDBHelper returns
     * for user_id, in cursor order. An empty cursor leaves the spinner empty.
     */
    private void loaddatatospinner() {
        Cursor data = DriverDBHelper.getInstance(this).getSchoolNames(user_id);
        ArrayList<String> lables = new ArrayList<String>();
        // A do-while reads a row before testing, so the count check keeps an empty cursor from
        // being read.
        if (data.getCount() != 0) {
            data.moveToFirst();
            do {
                String value = data.getString(data.getColumnIndex("school_group"));
                lables.add(value);
            } while (data.moveToNext());
        }
        // The same row layout is used for the closed spinner and for its drop-down entries.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.myspinner, lables);
        dataAdapter.setDropDownViewResource(R.layout.myspinner);

// attaching data adapter to spinner
        child_group_name.setAdapter(dataAdapter);
    }

    /**
     * Asks before removing. The message shows whatever child_name the fetch has set so far, ok
     * runs deleteChildDriver with the child and its current group, and cancel only closes the
     * dialog.
     */
    public void removeChild_Confirm_Box(final String child_id, final String now_school_name) {

        String title = "Delete child. ";
        String message = "Are you sure, you wnat to remove the child " + child_name + " ?";
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so it
        // closes only through ok or cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                        deleteChildDriver(child_id, now_school_name);
                        dialogInterface.dismiss();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fetches the child's details in the background and shows them. A local AsyncTask class parses
     * the response into activity and task fields, then fills the profile views on the UI thread.
     */
    public void _getReuestChildren(ArrayList<String> getAllChild) {

        class _getChildDet extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();
            TextView child_name_profile, child_school_name, child_address_profile, child_schooladdress, fathernameTextView, contact_no_TextView;
            ImageView child_image_profile;
            String child_school_address, child_address, child_image, fathername, contactno;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and cancelable, so the driver can dismiss the spinner with back
                // while the request runs.
                loading = ProgressDialog.show(DriverChildProfile.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                // Only the first execute argument is sent, under the "child_id" key.
                entry.put("child_id", params[0]);
                String result = apiHandler.sendPostRequest(Request_Parent_url, entry);
                // The result stays "error" unless the response parses and has a "result" array. It
                // becomes "done" even when that array is empty, in which case the fields keep
                // their earlier values.
                String s = "error";
                JSONObject jobj;
                JSONObject jsonRootObject;
                int code;
                try {
                    jsonRootObject = new JSONObject(result);
                    JSONArray jsonRootArray = jsonRootObject.getJSONArray("result");
                    code = jsonRootObject.optInt("code");
                    // Each array entry overwrites the same fields, so with several entries the
                    // last one is shown.
                    for (int i = 0; i < jsonRootArray.length(); i++) {

                        jobj = jsonRootArray.getJSONObject(i);
                        Log.d("ValueAtDriverChildProfile", String.valueOf(jobj));
                        String child = jobj.optString("child_id");

                        // optString yields "" for a missing key, so any parsed entry leaves these
                        // fields non-null.
                        parent_id = String.valueOf(jobj.optString("parent_id"));

                        school = String.valueOf(jobj.optString("school_name"));
                        child_name = String.valueOf(jobj.optString("name"));

                        child_address = String.valueOf(jobj.optString("pick_point"));
                        child_school_address = String.valueOf(jobj.optString("school_address"));
                        child_image = String.valueOf(jobj.optString("image"));
                        fathername = String.valueOf(jobj.optString("father"));
                        contactno = String.valueOf(jobj.optString("emergency_contact"));

                    }
                    s = "done";
                } catch (JSONException e) {
                }
                return s;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismiss_Dialog();
                child_name_profile = findViewById(R.id.child_name_profile);
                child_address_profile = findViewById(R.id.child_address);
                child_image_profile = findViewById(R.id.child_image);
                child_school_name = findViewById(R.id.child_school_name);
                child_schooladdress = findViewById(R.id.child_school_address);
                fathernameTextView = findViewById(R.id.childfatherinfo_driverchildprofile);
                contact_no_TextView = findViewById(R.id.childcontactinfo_driverchildprofile);
                // On "error" the views keep the text they have in the layout.
                switch (s) {
                    case "done":
                        // append keeps any label text already in these views, while father and
                        // contact use setText and replace theirs.
                        child_name_profile.append(child_name);
                        child_school_name.append(school);
                        child_address_profile.append(child_address);
                        child_schooladdress.append(child_school_address);
                        fathernameTextView.setText(fathername);
                        contact_no_TextView.setText(contactno);
                        // Picasso loads the URL asynchronously into the view; an empty or null
                        // path is skipped so no request is made for it.
                        if (child_image != null && !child_image.isEmpty()) {
                            //Load image from server into imageView using Picasso
                            Picasso.with(DriverChildProfile.this)
                                    .load(child_image).into(child_image_profile);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        _getChildDet ru = new _getChildDet();
        ru.execute(String.valueOf(getAllChild));

    }


    /**
     * Posts user_id and school to the group endpoint. The UI thread then parses a root object
     * whose "result" value holds a second object with user_id and school, and a parse failure
     * shows a toast.
     */
    private void sendgrouptoserver(final String user_id, final String school) {
        class AddGroupAsyncTask extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(DriverChildProfile.this, "Please Wait", null, true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismiss_Dialog();
                JSONObject jsonRootObject;
                String Result;
                JSONObject jsobj;
                String userid;
                String school;
                int code = 0;

                try {
                    jsonRootObject = new JSONObject(s);
                    code = jsonRootObject.optInt("code");
                    Result = String.valueOf(jsonRootObject.optString("result"));

                    Log.d("result: -> ", String.valueOf(Result));
                    // optString turns the "result" value into text, which is parsed again here, so
                    // either a nested object or a string containing JSON object text is accepted.
                    jsobj = new JSONObject(Result);
                    userid = String.valueOf(jsobj.optString("user_id"));
                    school = String.valueOf(jsobj.optString("school"));


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(DriverChildProfile.this, "Some error occur.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("user_id", params[0]);
                entry.put("school", params[1]);
                // The raw response is returned unparsed, and onPostExecute parses it on the UI
                // thread.
                return apiHandler.sendPostRequest(Addgroup_URL, entry);
            }
        }
        AddGroupAsyncTask ru = new AddGroupAsyncTask();
        ru.execute(user_id, school);
    }


    /**
     * Removes the child on the server. On "done" it lowers the group's local count, deletes the
     * child's Firebase nodes, records and pushes a notification to the parent, then reopens
     * DriverHome.
     */
    private void deleteChildDriver(final String child_id, final String now_school_name) {
        class deleteChild extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(DriverChildProfile.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", params[0]);

                String result = apiHandler.sendPostRequest(deleteChildFromDriver, entry);

                // The result stays "error" only if the response is not valid JSON and the catch
                // block runs.
                String s = "error";
                int code;
                JSONObject jsonRootObject;

                try {
                    jsonRootObject = new JSONObject(result);
                    code = jsonRootObject.optInt("code");

                    if (code == 200) {
                        s = "done";
                    } else {
                        s = "done";
                    }
                } catch (JSONException e) {
                    dismiss_Dialog();
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DriverChildProfile.this, "Some error occur.!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                return s;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                switch (s) {
                    case "done":
                        //delete count of school
                        Cursor del = DriverDBHelper.getInstance(DriverChildProfile.this).getSchoolCount(now_school_name);
                        if (del.getCount() > 0) {
                            del.moveToFirst();
                            int count = Integer.parseInt(del.getString(del.getColumnIndex("count"))) - 1;
                            DriverDBHelper.getInstance(DriverChildProfile.this).updateSchoolNameCount(now_school_name, String.valueOf(count));
                        }

                        final DatabaseReference fetchTokenFbdb = FirebaseDatabase.getInstance().getReference();
                        // Deletes driver_child/<user_id>/<child_id> and child_status/<child_id>,
                        // so the child leaves both this driver's list and its status node.
                        fetchTokenFbdb.child("driver_child").child(user_id).child(child_id).removeValue();
                        fetchTokenFbdb.child("child_status").child(child_id).removeValue();
                        // Seconds since the epoch become the key under
                        // othernotifications/<parent_id>. A second write for the same parent in
                        // the same second hits the same path and replaces the first.
                        Long tsLong = System.currentTimeMillis() / 1000;
                        String ts = tsLong.toString();

                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification("Driver removed the child " + child_name, "android.intent.action.LoginActivity", child_id);
                        // The stored entry carries the message, the intent action string and the
                        // child id.
                        fetchTokenFbdb.child("othernotifications").child(parent_id).child(ts).child("Driver delete").setValue(getSet_otherNotification);

                        //Read token from firebase to send notification
                        fetchTokenFbdb.child("child_token").child(parent_id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                                if (dataSnapshot.exists()) {
                                    Object value = dataSnapshot.getValue();
                                    //store token in string
                                    String token = (String) ((HashMap) value).get("token");
                                    new SendNotificationToServer.sendToServer("Driver has removed the " + child_name, token, "android.intent.action.LoginActivity").execute();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // The screen closes and DriverHome opens without waiting for the token
                        // read, whose listener runs later on its own.
                        dismiss_Dialog();
                        // The current screen is closed and the driver's one DriverHome (single
                        // task) comes back with the user id it expects.
                        finish();

                        Intent in1 = new Intent(DriverChildProfile.this, DriverHome.class);
                        in1.putExtra("user_id", String.valueOf(user_id));
                        startActivity(in1);

                        break;
                    default:
                        break;
                }
            }
        }
        deleteChild ru = new deleteChild();
        ru.execute(child_id);
    }

    /**
     * Moves the child to another group. On server code 200 it moves one unit of count from the
     * previous group to the new group in the local database, then reopens DriverHome.
     */
    private void updateChildDriver(final String child_id, final String now_school_name, final String pre_School_name) {
        class updateChild extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(DriverChildProfile.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", params[0]);
                // The "school" key carries the new group name chosen in the spinner.
                entry.put("school", params[1]);

                String result = apiHandler.sendPostRequest(updateChildGroup, entry);

                String s = "error";
                int code;
                JSONObject jsonRootObject;

                try {
                    jsonRootObject = new JSONObject(result);
                    code = jsonRootObject.optInt("code");

                    // The local counts change only when the server answers 200; any other code
                    // returns "error" and the screen stays open.
                    if (code == 200) {
                        //delete 1 count from pre_count id
                        Cursor pre_count = DriverDBHelper.getInstance(DriverChildProfile.this).getSchoolCount(pre_School_name);
                        if (pre_count.getCount() > 0) {
                            pre_count.moveToFirst();
                            // For example, a previous count of "3" becomes "2" and a new count of
                            // "4" becomes "5". Picking the current group lowers and then raises
                            // the same row, so it ends unchanged.
                            int con = Integer.parseInt(pre_count.getString(pre_count.getColumnIndex("count"))) - 1;
                            DriverDBHelper.getInstance(DriverChildProfile.this).updateSchoolNameCount(pre_School_name, String.valueOf(con));

                        }
                        // Each cursor is closed once its count has been read, before the next
                        // query is made.
                        pre_count.close();
                        //+ 1 count to new_count id
                        Cursor count = DriverDBHelper.getInstance(DriverChildProfile.this).getSchoolCount(now_school_name);
                        if (count.getCount() > 0) {
                            count.moveToFirst();
                            int con = Integer.parseInt(count.getString(count.getColumnIndex("count"))) + 1;
                            DriverDBHelper.getInstance(DriverChildProfile.this).updateSchoolNameCount(now_school_name, String.valueOf(con));
                        }
                        count.close();
                        s = "done";
                    } else {
                        s = "error";
                    }
                } catch (JSONException e) {
                    dismiss_Dialog();
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DriverChildProfile.this, "Some error occur.!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                return s;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Only "done" leaves the screen; on "error" the driver stays on the profile and
                // can try again.
                switch (s) {
                    case "done":
                        dismiss_Dialog();
                        finish();

                        Intent in1 = new Intent(DriverChildProfile.this, DriverHome.class);
                        in1.putExtra("user_id", String.valueOf(user_id));
                        startActivity(in1);
                        break;
                    case "error":
                        break;
                    default:
                        break;
                }
            }
        }
        updateChild ru = new updateChild();
        // The arguments follow the order doInBackground reads them: the child id as params[0] and
        // the new group as params[1].
        ru.execute(child_id, now_school_name);
    }

    @Override
    protected void onDestroy() {
        // Closes any progress dialog still open, because a dialog shown with this activity as its
        // context cannot outlive the activity's window.
        dismiss_Dialog();
        super.onDestroy();
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field stops a later call from
     * dismissing the same dialog again.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
