/*
 * onCreate leaves with a toast when ParentHome flags no child. Otherwise it wires two date pickers
 * and fills the spinner through loadChildren, and the done button validates and confirms before
 * sendRequest writes to Firebase. The two Calendars are the shared state: the pickers set them and
 * sendRequest walks from one to the other, while the text views only gate validation. child_ids
 * and driver_ids must stay index-aligned with the spinner's names.
 */
package in.milanor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CutomClasses.CustomSpinner;
import in.milanor.CutomClasses.SendNotificationforDelete;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.Driver_LatLng_GetSetFirebase;
import in.milanor.GetterSetter.GetSet_OtherNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The parent's "don't pick my child" request, the counterpart of Not_Coming_Request_Activity. For
 * a child with a verified driver, each day from the first to the last picked date gets
 * check_status and child_status "dont pick"; the driver gets an othernotifications entry that opens
 * DontPick_ChildProfile, and a push.
 */
public class DontPick_Request extends AppCompatActivity {

    CustomSpinner child_spinner;
    TextView from_date_TextView, to_date_TextView;
    /**
     * Both start at the moment the screen opened. The pickers change only year, month and day, so
     * the time of day is kept from creation.
     */
    Calendar fromCalendar, toCalendar;
    /**
     * Comes from the intent extra; loadChildren uses it to query the local child table.
     */
    String parent_id;
    // Parallel to the spinner rows: the child and its driver.
    ArrayList<String> child_ids = new ArrayList<>();
    ArrayList<String> driver_ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dont_pick_request);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        findViewById(R.id.backbutton_dont_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        parent_id = getIntent().getStringExtra("parent_id");
        // ParentHome sends "no_child" when the parent has not added a child yet.
        if ("no_child".equals(getIntent().getStringExtra("FLAG"))) {
            Toast.makeText(this, "Please add a child first.", Toast.LENGTH_LONG).show();
            // finish() does not end onCreate, so the return stops the rest of the setup from
            // running.
            finish();
            return;
        }

        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();
        from_date_TextView = findViewById(R.id.dont_pick_from_date);
        to_date_TextView = findViewById(R.id.dont_pick_to_date);

        from_date_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(DontPick_Request.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        fromCalendar.set(year, monthOfYear, dayOfMonth);
                        from_date_TextView.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(fromCalendar.getTime()));
                        // The last day cannot come before the first, so a later first day clears it.
                        if (toCalendar.before(fromCalendar)) {
                            to_date_TextView.setText("");
                        }
                    }
                }, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH));
                // The minimum is 10 seconds before now, so past days are blocked while today stays
                // selectable.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 10000);
                datePickerDialog.show();
            }
        });

        to_date_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last-day picker opens on the first day and is bounded by it, so a first day
                // is needed before it can be shown.
                if (from_date_TextView.getText().toString().isEmpty()) {
                    Toast.makeText(DontPick_Request.this, "Please enter the first date.", Toast.LENGTH_LONG).show();
                    return;
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(DontPick_Request.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        toCalendar.set(year, monthOfYear, dayOfMonth);
                        to_date_TextView.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(toCalendar.getTime()));
                    }
                }, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH));
                // The bound is 10 seconds before fromCalendar's moment, so the last day may equal
                // the first day.
                datePickerDialog.getDatePicker().setMinDate(fromCalendar.getTimeInMillis() - 10000);
                datePickerDialog.show();
            }
        });

        child_spinner = findViewById(R.id.dont_pick_child_spinner);
        // Must run after child_spinner is found, because it sets the adapter on it.
        loadChildren();

        findViewById(R.id.done_button_dont_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = ((EditText) findViewById(R.id.dont_pick_message)).getText().toString().trim();
                final String from = from_date_TextView.getText().toString().trim();
                final String to = to_date_TextView.getText().toString().trim();
                // This is -1 when the adapter is empty, that is, when no child passed
                // loadChildren's filter.
                final int position = child_spinner.getSelectedItemPosition();

                if (position < 0) {
                    Toast.makeText(DontPick_Request.this, "No child has a driver yet.", Toast.LENGTH_LONG).show();
                } else if (from.isEmpty() || to.isEmpty()) {
                    Toast.makeText(DontPick_Request.this, "Please enter the dates when the child is not to be picked.", Toast.LENGTH_LONG).show();
                } else if (message.length() <= 10) {
                    Toast.makeText(DontPick_Request.this, "Reason must not be lesser than 10 words", Toast.LENGTH_LONG).show();
                } else {
                    // The spinner rows are child names, so the selected item is a String.
                    final String child_name = (String) child_spinner.getSelectedItem();
                    new AlertDialog.Builder(DontPick_Request.this)
                            .setTitle("Don't pick Request")
                            .setMessage("Are you sure the driver should not pick " + child_name + " from " + from + " to " + to + " because of the reason " + message)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // position was captured when done was tapped, so the ids match
                                    // the name shown in the dialog.
                                    sendRequest(child_ids.get(position), driver_ids.get(position), child_name, from, to, message);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            }
        });
    }

    /**
     * Lists the parent's children that have a verified driver.
     */
    private void loadChildren() {
        ArrayList<String> names = new ArrayList<>();
        Cursor res = ParentDBHelper.getInstance(this).getAllChildInfo(parent_id);
        // An empty cursor leaves names empty, and the spinner then has no rows.
        if (res.moveToFirst()) {
            do {
                String driver_id = res.getString(res.getColumnIndex("Driver_id"));
                // A row is kept only if its status is verified (in any case) and its Driver_id is
                // non-empty. The three lists grow together, so one index means one child.
                if ("verified".equalsIgnoreCase(res.getString(res.getColumnIndex("status"))) && driver_id != null && !driver_id.isEmpty()) {
                    names.add(res.getString(res.getColumnIndex("Name")));
                    child_ids.add(res.getString(res.getColumnIndex("child_id")));
                    driver_ids.add(driver_id);
                }
            } while (res.moveToNext());
        }
        res.close();
        // The same layout serves the closed spinner and its dropdown rows.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.dontpick_spinner, names);
        dataAdapter.setDropDownViewResource(R.layout.dontpick_spinner);
        child_spinner.setAdapter(dataAdapter);
    }

    /**
     * Marks every day of the range "dont pick" for the child, stores the request for the driver
     * and pushes it to the driver's device.
     */
    private void sendRequest(final String child_id, final String driver_id, final String child_name, String from, String to, String message) {
        final DatabaseReference firebaseDB = FirebaseDatabase.getInstance().getReference();
        // Epoch seconds. The same value keys the child_status entry and the othernotifications
        // entry, and it is passed with the status into getset.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        Driver_LatLng_GetSetFirebase getset = new Driver_LatLng_GetSetFirebase("dont pick", ts);

        // These keys are fixed-width digit strings, so text order matches day order, which the
        // stop test below relies on.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Cloned so that advancing the day leaves fromCalendar untouched for later picks.
        Calendar day = (Calendar) fromCalendar.clone();
        String lastDay = dayFormat.format(toCalendar.getTime());
        // Runs at least once and stops after writing the day equal to lastDay. For example, a
        // first day of the 30th and a last day of the 2nd of the next month writes keys for the
        // 30th, 31st, 1st and 2nd; Calendar.add carries the month over.
        while (true) {
            String dayKey = dayFormat.format(day.getTime());
            // check_status holds one value per day, which a later request overwrites. child_status
            // keeps each request under its own ts.
            firebaseDB.child("check_status").child(child_id).child(dayKey).child("status_of_child").setValue(getset);
            firebaseDB.child("child_status").child(child_id).child(dayKey).child("status_of_child").child(ts).setValue(getset);
            // If the last day were before the first, this is true on the first pass, so only the
            // first day is written.
            if (dayKey.compareTo(lastDay) >= 0) break;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The entry is stored under the driver. Its action opens DontPick_ChildProfile, and
        // user_id carries the child.
        GetSet_OtherNotification request = new GetSet_OtherNotification(message, "android.intent.action.dontpick_childprofile", child_id);
        request.setFrom(from);
        request.setTo(to);
        // Path order is receiver, then ts, then the title "Dont Pick", which is the layout readers
        // of GetSet_OtherNotification take the timestamp and title from.
        firebaseDB.child("othernotifications").child(driver_id).child(ts).child("Dont Pick").setValue(request);

        final String text = "Parent has asked not to pick " + child_name + " from " + from + " to " + to + " because of the reason: " + message;
        // The token is read once. A missing node means no push is sent, but the Firebase writes
        // above still stand.
        firebaseDB.child("child_token").child(driver_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d("dontpickrequest", String.valueOf(dataSnapshot));
                if (dataSnapshot.exists()) {
                    // The node is read as a map holding a token key. The push opens the driver's
                    // notice list and carries the child id as its user_id.
                    String token = (String) ((HashMap) dataSnapshot.getValue()).get("token");
                    new SendNotificationforDelete.sendNotification(text, token, "android.intent.action.othernotificationList", child_id).execute();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Shown, and the screen finished, without waiting for the Firebase writes or the token
        // read; those complete in the background.
        Toast.makeText(DontPick_Request.this, "Request has been sent to the driver.", Toast.LENGTH_LONG).show();
        finish();
    }
}
