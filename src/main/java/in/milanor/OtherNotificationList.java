/*
 * Shows the user's other notifications, read once from the othernotifications node under the
 * stored user id. The data is two levels deep: the outer keys are timestamps, and below each one
 * the keys are titles whose values map onto notification objects. The collected entries are sorted
 * with TimeStampSorted, reversed and shown in the list. Tapping an entry that has an action string
 * launches an intent with that action, carrying the entry's user id, timestamp and school name.
 */
package in.milanor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CustomAdapters.OtherNotificationsList_Adapter;
import in.milanor.CutomClasses.TimeStampSorted;
import in.milanor.GetterSetter.GetSet_OtherNotification;

import java.util.ArrayList;
import java.util.Collections;

public class OtherNotificationList extends AppCompatActivity {
    ListView Notification_ListView;
    /**
     * Filled by the single database read and also used by the click handler, so a list position
     * indexes this list.
     */
    ArrayList<GetSet_OtherNotification> dataArrayList;
    String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_notification_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        SharedPreferences sharedPreferences = getSharedPreferences("detail_shared_prep", MODE_PRIVATE);
        // Defaults to an empty string when no user id is stored.
        user_id = sharedPreferences.getString("user_id", "");
        Notification_ListView = findViewById(R.id.otherootification_listview);
        // In normal transcript mode the list scrolls to newly added rows only if the last row was
        // already visible.
        Notification_ListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        ImageView back = findViewById(R.id.othernotification_backbutton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dataArrayList = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child("othernotifications").child(user_id)
                .orderByKey()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.d("OtherNotificationList", "onDataChange dataSnapshot: " + dataSnapshot);
                        Log.d("OtherNotificationList", " user_id: " + user_id);
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                String timeStamp = snap.getKey();
                                for (DataSnapshot snap1 : snap.getChildren()) {
                                    String title = snap1.getKey();
                                    GetSet_OtherNotification notification = snap1.getValue(GetSet_OtherNotification.class);
                                    // The timestamp and title come from the snapshot keys rather
                                    // than the stored value, so they are set after mapping.
                                    notification.setTimestamp(timeStamp);
                                    notification.setTitle(title);
                                    Log.d("baldbald" + timeStamp, String.valueOf(snap1));
                                    dataArrayList.add(notification);
                                }
                            }
                            // Sorting with the comparator and then reversing shows the entries in
                            // the opposite of the comparator's order.
                            Collections.sort(dataArrayList, new TimeStampSorted());
                            Collections.reverse(dataArrayList);
                            OtherNotificationsList_Adapter otherNotificationsList_adapter =
                                    new OtherNotificationsList_Adapter(OtherNotificationList.this, dataArrayList);
                            // The adapter is attached only when data exists, so with no
                            // notifications the list stays without an adapter.
                            Notification_ListView.setAdapter(otherNotificationsList_adapter);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        Notification_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GetSet_OtherNotification getSet_otherNotification = dataArrayList.get(i);
                String child_id = getSet_otherNotification.getUser_id();
                String timestamp = getSet_otherNotification.getTimestamp();
                String school_name = getSet_otherNotification.getSchool_name();
                String action = getSet_otherNotification.getAction();
                Log.d("ActionValue", String.valueOf(action));
                // Entries with a null or empty action do nothing when tapped; any other action
                // string becomes an implicit intent, and the system picks the activity that
                // handles it.
                if (action != null && !(action.isEmpty())){
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.putExtra("user_id", child_id);
                    intent.putExtra("value", timestamp);
                    intent.putExtra("school_name", school_name);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on for as long as this window is showing, from the first resume
        // onwards.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
