/*
 * Lets a driver report that the children of one school group will not be picked up on a chosen
 * date, and tells each child's parent. The date picker fills the shared calendar and the
 * status_time key. The group spinner is loaded from the local database, and Done checks the form
 * and asks for confirmation before starting the background request. That task fetches the group's
 * children from the server. For each child it reads and writes Firebase Realtime Database nodes,
 * stores a notification under the parent, and pushes a message to the parent's stored token. A
 * date must be picked before Done, because status_time keys every Firebase write.
 */
package in.milanor;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CutomClasses.CustomSpinner;
import in.milanor.CutomClasses.SendNotificationforDelete;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSet_OtherNotification;
import in.milanor.SesionManager.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Not_Coming_Request_Activity extends AppCompatActivity {

    /**
     * Each up/down arrow pair is swapped by its spinner's open and close events, so only one arrow
     * of a pair shows at a time.
     */
    ImageView uparrow_status, downarrow_status, uparrow_schoolname, downarrow_schoolname;
    CustomSpinner school_group_spinner, not_coming_status;
    ProgressDialog loading;
    TextView not_coming_date_TextView, calender_icon_TextView;
    Calendar myCalendar;
    /**
     * status_time holds the picked date as yyyyMMdd and is set only by updateLabel. It is the
     * per-day key under every child's Firebase status nodes.
     */
    String selected_status, user_id, status_time;
    /**
     * Shared by all Firebase callbacks of a request. Both branches of the status check set it to
     * true, so the parent notification step runs for every child read.
     */
    boolean sendstatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not__coming__request_);
        // setStatusBarColor exists only from API 21. The system-bar flag must be set and the
        // translucent flag cleared for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        findViewById(R.id.backbutton_not_coming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        uparrow_status = findViewById(R.id.uparrow_status);
        downarrow_status = findViewById(R.id.droparrow_status);

        uparrow_schoolname = findViewById(R.id.uparrow_schoolname);
        downarrow_schoolname = findViewById(R.id.droparrow_schoolname);
        SessionManager sessionManager = new SessionManager(this);
        user_id = sessionManager.getUser_id();

        myCalendar = Calendar.getInstance();
        // One listener serves both the date text and the calendar icon, so either one updates the
        // same calendar and label.
        final DatePickerDialog.OnDateSetListener fromdate = new DatePickerDialog.OnDateSetListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker reports a zero-based month, the same base as Calendar.MONTH, so it is
                // stored unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel();
            }
        };

        not_coming_date_TextView = findViewById(R.id.not_coming_date);
        not_coming_date_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the calendar's current value, so reopening it shows the last
                // chosen date.
                DatePickerDialog datePickerDialog = new DatePickerDialog(Not_Coming_Request_Activity.this, fromdate, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // The minimum is ten seconds before now, so days before today cannot be chosen.
                datePickerDialog.getDatePicker().setMinDate(new Date().getTime() - 10000);
                datePickerDialog.show();
            }
        });

        calender_icon_TextView = findViewById(R.id.calen_icon_not_coming);
        calender_icon_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(Not_Coming_Request_Activity.this, fromdate, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // This picker's minimum is one second after the current time, unlike the one
                // opened from the date text.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() + 1000);
                datePickerDialog.show();
            }
        });

        findViewById(R.id.done_button_not_coming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText message_not_coming = findViewById(R.id.not_coming_message);
                final String message = message_not_coming.getText().toString().trim();

                final String date_not_coming = not_coming_date_TextView.getText().toString().trim();
                // not_coming_status is assigned further down in onCreate. That is fine because
                // this click handler only runs after onCreate has finished.
                selected_status = (String) not_coming_status.getSelectedItem();

                final String group_name = (String) school_group_spinner.getSelectedItem();

                // The checks run in order and only the first failing one shows a toast. The reason
                // must be longer than 10 characters after trimming, so a 10-character reason is
                // rejected.
                if (message.length() > 10 && !date_not_coming.isEmpty() && selected_status != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Not_Coming_Request_Activity.this);
                    alertDialog.setTitle("Not coming Request");
                    alertDialog.setMessage("Are you sure you wont attend child of group " + group_name + " on " + date_not_coming + " because of the reason " + message);

                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed reason goes in as selected_reason and reason_message is
                            // empty. The picked date goes in in its dd-MM-yyyy label form.
                            getChildInSchool(group_name, user_id, selected_status, message, "", date_not_coming);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel rebuilds the group spinner from the database, which resets
                            // its selection to the first group.
                            loaddatatospinner();
                        }
                    });

                    alertDialog.show();

                } else if (message.length() <= 10) {
                    Toast.makeText(Not_Coming_Request_Activity.this, "Reason must not be lesser than 10 words", Toast.LENGTH_LONG).show();
                } else if (date_not_coming.isEmpty()) {
                    Toast.makeText(Not_Coming_Request_Activity.this, "Please enter date of when you are not attending childs.", Toast.LENGTH_LONG).show();
                } else if (selected_status == null) {
                    Toast.makeText(Not_Coming_Request_Activity.this, "Please select the case.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // These exact strings become the status value that doInBackground compares, ignoring case,
        // to choose which Firebase keys to write. They are also used as a key under
        // othernotifications.
        String[] list = {"Not Picking from Home", "Not Picking from School", "Not Coming for Pick and Drop"};
        not_coming_status = findViewById(R.id.not_coming_spinner);
        // The same row layout is used for the closed spinner and its dropdown rows.
        ArrayAdapter<String> data = new ArrayAdapter<String>(this, R.layout.dontpick_spinner, list);
        data.setDropDownViewResource(R.layout.dontpick_spinner);
        not_coming_status.setAdapter(data);
        not_coming_status.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                uparrow_status.setVisibility(View.VISIBLE);
                downarrow_status.setVisibility(View.GONE);

            }

            @Override
            public void onSpinnerClosed() {
                uparrow_status.setVisibility(View.GONE);
                downarrow_status.setVisibility(View.VISIBLE);
            }
        });
        school_group_spinner = findViewById(R.id.school_group_spinner);
        school_group_spinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                uparrow_schoolname.setVisibility(View.VISIBLE);
                downarrow_schoolname.setVisibility(View.GONE);
            }

            @Override
            public void onSpinnerClosed() {
                uparrow_schoolname.setVisibility(View.GONE);
                downarrow_schoolname.setVisibility(View.VISIBLE);
            }
        });
        // Must run after school_group_spinner is assigned above, because it sets that spinner's
        // adapter.
        loaddatatospinner();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the same finish-on-click handler again each time the activity resumes.
        findViewById(R.id.backbutton_not_coming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void loaddatatospinner() {
        // Each cursor row has a school_group and a count column. Only groups whose count parses to
        // more than zero are listed. An empty cursor gives an empty spinner, so getSelectedItem
        // later returns null.
        Cursor data = DriverDBHelper.getInstance(Not_Coming_Request_Activity.this).getSchoolNames(user_id);
        ArrayList<String> lables = new ArrayList<String>();
        if (data.getCount() != 0) {
            data.moveToFirst();
            do {
                // count is read as a string and parsed. A non-numeric value throws
                // NumberFormatException here.
                if (Integer.parseInt(data.getString(data.getColumnIndex("count"))) > 0) {
                    lables.add(data.getString(data.getColumnIndex("school_group")));
                }
            } while (data.moveToNext());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dontpick_spinner, lables);
        dataAdapter.setDropDownViewResource(R.layout.dontpick_spinner);
        // attaching data adapter to spinner
        school_group_spinner.setAdapter(dataAdapter);
    }

    /**
     * Both texts come from the same calendar. The dd-MM-yyyy label is shown to the user and parsed
     * again by addDayForNotComingRequestToSchool, while the yyyyMMdd form keys the Firebase nodes.
     */
    private void updateLabel() {
        String myFormat = "dd-MM-yyyy";
        String firebaseformat = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

        not_coming_date_TextView.setText(sdf.format(myCalendar.getTime()));
        SimpleDateFormat sdf1 = new SimpleDateFormat(firebaseformat, Locale.getDefault());
        status_time = sdf1.format(myCalendar.getTime());
    }

    /**
     * Parameter user_id shadows the field of the same name. The task reads it and school_name
     * through execute's params rather than directly.
     */
    private void getChildInSchool(final String school_name, final String user_id, final String status, final String selected_reason, final String reason_message, final String date) {
        class NotComingRequestAsyncTask extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Indeterminate and cancelable, so the back key can dismiss the dialog while the
                // task keeps running.
                loading = ProgressDialog.show(Not_Coming_Request_Activity.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry;
                String response;
                entry = new HashMap<String, String>();
                // params[0] and params[1] follow the order of the execute call at the bottom of
                // this method.
                entry.put("user_id", params[0]);
                entry.put("school", params[1]);
                // The reply is expected to be JSON with a numeric code and, on 200, a result array
                // of objects with child_id, parent_id and child_name.
                response = apiHandler.sendPostRequest("api.php?action=getGroupChildren", entry);

                final DatabaseReference storeStatusFirebaseDB = FirebaseDatabase.getInstance().getReference();
                try {
                    // A reply that is not valid JSON throws JSONException, which the catch below
                    // turns into "error".
                    final JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code");
                    // Both timestamps are taken once per request in epoch seconds, so every child
                    // in the group gets the same status keys. For example, ts 1700000000 gives ts2
                    // 1700000010.
                    final Long tsLong = (System.currentTimeMillis() / 1000);
                    final String ts = tsLong.toString();
                    Long tsLong1 = (System.currentTimeMillis() / 1000) + 10;
                    final String ts2 = tsLong1.toString();
                    if (code == 200) {
                        JSONArray Results = jsonObject.getJSONArray("result");
                        for (int i = 0; i < Results.length(); i++) {
                            // get JSON object at index i
                            JSONObject jobj = Results.getJSONObject(i);
                            Log.d("qazxswqaz", String.valueOf(jobj));
                            // optString returns an empty string for a missing field, so a missing
                            // child_id still builds a Firebase path.
                            final String _child_id = (jobj.optString("child_id"));
                            final String parent_id = (jobj.optString("parent_id"));
                            final String _child_name = String.valueOf(jobj.optString("child_name"));
                            // The same status-and-timestamp object is written to every node for
                            // this child.
                            final Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase(status, ts);
                            // The parent's entry is keyed one second on for each child before it,
                            // so two children of one parent each keep their own entry.
                            final String notification_ts = String.valueOf(tsLong + i);

                            // A single read, so the setValue calls below do not run the callback
                            // again and each parent is notified once.
                            storeStatusFirebaseDB.child("check_status").child(_child_id).child(status_time).child("status_of_child").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // An existing check_status entry means this child already has
                                    // a status for the day. In that case nothing is written, but
                                    // the parent is still notified.
                                    if (dataSnapshot.exists()) {
                                        sendstatus = true;
                                    } else {
                                        sendstatus = true;
                                        // Pick and drop writes one child_status entry keyed ts.
                                        // The check_status node is overwritten with the same
                                        // object.
                                        if (status.equalsIgnoreCase("Not Coming for Pick and Drop")) {
                                            storeStatusFirebaseDB.child("child_status").child(_child_id).child(status_time).child("status_of_child").child(ts).setValue(getset);
                                            storeStatusFirebaseDB.child("check_status").child(_child_id).child(status_time).child("status_of_child").setValue(getset);
                                        } else if (status.equalsIgnoreCase("Not Picking from School")) {
                                            // Entries are keyed by the epoch seconds two days
                                            // after the picked date, plus that value plus 10. For
                                            // example, fts 1700000000 gives a second key of
                                            // 1700000010.
                                            final String fts = addDayForNotComingRequestToSchool(date);
                                            Long fts2 = Long.parseLong(fts) + 10;
                                            storeStatusFirebaseDB.child("check_status").child(_child_id).child(status_time).child("status_of_child").setValue(getset);
                                            storeStatusFirebaseDB.child("child_status").child(_child_id).child(status_time).child("status_of_child").child(fts).setValue(getset);
                                            storeStatusFirebaseDB.child("child_status").child(_child_id).child(status_time).child("status_of_child").child(String.valueOf(fts2)).setValue(getset);
                                        } else {
                                            // Any other status, which in practice is "Not Picking
                                            // from Home", writes two child_status entries keyed ts
                                            // and ts2.
                                            storeStatusFirebaseDB.child("check_status").child(_child_id).child(status_time).child("status_of_child").setValue(getset);
                                            storeStatusFirebaseDB.child("child_status").child(_child_id).child(status_time).child("status_of_child").child(ts).setValue(getset);
                                            storeStatusFirebaseDB.child("child_status").child(_child_id).child(status_time).child("status_of_child").child(ts2).setValue(getset);
                                        }
                                    }
                                    if (sendstatus == true) {
                                        // Starts with a space followed by the child's name. The
                                        // stored notification holds this text, an empty action and
                                        // the sender's user_id.
                                        String message = " " + _child_name + " on " + date + " because of the reason " + selected_reason;
                                        String action = "";

                                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(message, action, user_id);
                                        // Stored under parent id, notification_ts, then status.
                                        storeStatusFirebaseDB.child("othernotifications").child(parent_id).child(notification_ts).child(status).setValue(getSet_otherNotification);

                                        // Reads the parent's token node once. Nothing is sent when
                                        // the node is absent or the read is cancelled.
                                        storeStatusFirebaseDB.child("child_token").child(parent_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                                                if (dataSnapshot.exists()) {
                                                    Object value = dataSnapshot.getValue();
                                                    // Expects the node to be a map holding a string
                                                    // under "token". Any other shape fails on the casts
                                                    // here.
                                                    String token = (String) ((HashMap) value).get("token");
                                                    Log.d("datasnapshotatparenth", token);

                                                    String action = "android.intent.action.othernotificationList";
                                                    String _status;
                                                    // The comparisons ignore case, so they match the
                                                    // spinner strings despite the different capitals.
                                                    // Anything not matched is treated as pick and drop.
                                                    if (status.equalsIgnoreCase("not Picking from home")) {
                                                        _status = "not pick the child " + _child_name + " from home";
                                                    } else if (status.equalsIgnoreCase("not Picking from school")) {
                                                        _status = "not pick the child " + _child_name + " from school";
                                                    } else {
                                                        _status = "not come to pick and drop the child " + _child_name + " from school and home";
                                                    }
                                                    // One push per child, so a parent with two children
                                                    // in the group gets two pushes.
                                                    new SendNotificationforDelete.sendNotification("Driver will " + _status + " on " + date + " because of the reason: " + selected_reason, token, action,
                                                            _child_id).execute();
                                                }


                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                        // Returned as soon as all listeners are registered, without waiting for
                        // their Firebase callbacks.
                        return "done";
                    } else if (code == 409) {
                        return "error";
                    } else {
                        return "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // loading is set in onPreExecute, so it is null here only when onDestroy has
                // already dismissed and cleared it.
                if (loading != null) {
                    loading.dismiss();
                }
                // Only "done" closes the screen. On "error" the activity stays open so the form
                // can be sent again.
                switch (s) {
                    case "done":
                        Toast.makeText(Not_Coming_Request_Activity.this, "Notification has been send to all the " +
                                "parents of concerned child of the group.", Toast.LENGTH_LONG).show();
                        // Closes the screen right after the toast, while Firebase callbacks from
                        // this request may still be pending.
                        finish();
                        break;
                    case "exists":
                        Toast.makeText(Not_Coming_Request_Activity.this, "Value exists.", Toast.LENGTH_LONG).show();
                        break;
                    case "error":
                        Toast.makeText(Not_Coming_Request_Activity.this, "Some error occur.", Toast.LENGTH_LONG).show();
                        break;
                }

            }
        }
        NotComingRequestAsyncTask ru = new NotComingRequestAsyncTask();
        // Starts the task with the user id first and the school second, matching how
        // doInBackground reads params.
        ru.execute(user_id, school_name);

    }

    /**
     * Parses a dd-MM-yyyy date at local midnight, adds two days and returns the result as epoch
     * seconds.
     */
    public String addDayForNotComingRequestToSchool(String stat_date) {
        // Uses the default locale and time zone, so the result depends on the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        try {
            // If parsing fails, the calendar keeps the current time, and the result becomes two
            // days from now.
            c.setTime(sdf.parse(stat_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DAY_OF_MONTH, 2);  // two days after the not coming date
        // Two days add 172800 seconds, unless a clock change falls in between.
        long output = (c.getTimeInMillis() / 1000L);
        Log.d("Request_Activity_sam", String.valueOf(output));
        return String.valueOf(output);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops the dialog from outliving its window. Setting the field to null
        // makes onPostExecute skip its own dismiss.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
