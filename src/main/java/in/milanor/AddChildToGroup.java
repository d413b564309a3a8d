/*
 * Lets a driver approve a pending child request into one of the driver's groups. onCreate shows
 * the child details passed in the launching intent and calls loaddatatospinner, which rebuilds the
 * group spinner from the local database and adds a trailing "Create Group" entry. Choosing that
 * entry opens a dialog, and a valid name goes to sendgrouptoserver; a 200 reply stores the group
 * locally with count "0" and reloads the spinner. The confirm button runs savedata, which works
 * out the new member count, and then sendrequestcode posts the approval. The lists lables,
 * school_group_check and count_group are rebuilt together and share indices, and loading holds
 * whichever progress dialog is showing.
 */
package in.milanor;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddChildToGroup extends AppCompatActivity
{
    TextView childname,childschool,childschooladdress;
    Button confirmchild;
    ImageView childimage;
    TextView contact_No_TextView;
    TextView fathernameTextView;
    ImageView back;

    /**
     * Endpoint path that sendrequestcode posts to, with child_id, school and driver_id fields.
     */
    final public static String requestdelet_URL="api.php?action=respondrequest";

    Spinner childgroup;
    String child_id;

    /**
     * Group names in spinner order, with "Create Group" appended last. An index found here is used
     * to read the matching entry in count_group.
     */
    ArrayList<String> lables;
    /**
     * Endpoint path that sendgrouptoserver posts to, with user_id and school fields.
     */
    public static final String Addgroup_URL="drivergroups.php";
    /**
     * Progress dialog of the request in flight. dismiss_Dialog closes it and sets it back to null.
     */
    ProgressDialog loading;
    /**
     * Lower-cased copies of the group names, so a new name that differs only in case is refused:
     * "Morning Bus" matches a stored "morning bus".
     */
    ArrayList<String> school_group_check;
    /**
     * Member count of each group as a string, at the same index as its name in lables.
     */
    ArrayList<String> count_group;

    String user_id;
    public Location TODO=null;
    String school_name;
    String image=null;

    String school;

    String count=null;
    /**
     * Selected group's member count plus one. savedata sets it, and sendrequestcode writes it
     * locally only after a 200 reply.
     */
    String count1;
    /**
     * Parent id from the intent. It picks the Firebase child_token entry and the
     * othernotifications path for the parent.
     */
    String parent_id;
    /**
     * Home address from the intent, stored with the child in the local database after approval.
     */
    String address ;
    String pic;
    String name;
    String request_id;

    public final String Notification_URL="api.php?action=getnotifications";
    Location location;

    /**
     * Registers the spinner listener before loaddatatospinner sets the adapter, so the listener
     * also sees the selection made when the list first loads.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_child_to_group);
        // The system-bar flag must be set and the translucent-status flag cleared for
        // setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        request_id=getIntent().getStringExtra("request_id");


        SharedPreferences prefpuser = getSharedPreferences("detail_shared_prep", MODE_PRIVATE);
        // Driver id, or "" when none is stored. It is used in every local query and server post on
        // this screen.
        user_id=prefpuser.getString("user_id","");


        childname=findViewById(R.id.childnameaddchild);
        childimage=findViewById(R.id.imageView6) ;
        childschool=findViewById(R.id.addchildschoolname);
        childschooladdress=findViewById(R.id.addchildschooladdress);
        childgroup=findViewById(R.id.spinnerchildgroup);
        confirmchild=findViewById(R.id.button4);
        fathernameTextView=findViewById(R.id.childfatherinfo_addchildtogroup);
        contact_No_TextView =findViewById(R.id.childcontactinfo_addchildtogroup);

        back = findViewById(R.id.backbutton);

       // Back finishes this screen and opens Request_Child_List with the driver id, rather than
       // relying on the back stack.
       back.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View view)
           {
               finish();

               Intent home=new Intent(AddChildToGroup.this,Request_Child_List.class);
               home.putExtra("user_id",String.valueOf(user_id));
               startActivity(home);

           }
       });


        parent_id=getIntent().getStringExtra("parent_id");
        child_id=getIntent().getStringExtra("child_id");

        // append keeps any text the layout already puts in these views. sendrequestcode later
        // reads the combined text back from the views and stores it.
        childname.append(getIntent().getStringExtra("name"));
        childschool.append(getIntent().getStringExtra("school_name"));
        childschooladdress.append(getIntent().getStringExtra("school_address_String"));
        fathernameTextView.setText(getIntent().getStringExtra("father_name"));
        contact_No_TextView.setText(getIntent().getStringExtra("contact_no"));


        address =getIntent().getStringExtra("home_address");


        String pict=getIntent().getStringExtra("image");
        Log.d("ADdchildtogroup",String.valueOf(pict));

       // The image loads only for a non-empty URL; otherwise the layout's default image stays.
       if(pict!=null&&!pict.isEmpty())
       {
           Picasso.with(this)
                   .load(pict)
                   .into(childimage);
       }

        // Only the "Create Group" entry triggers an action; picking an existing group does nothing
        // until confirm.
        childgroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (adapterView.getItemAtPosition(i).toString().equals("Create Group")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddChildToGroup.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View convertView = inflater.inflate(R.layout.add_group, null);
                    alertDialog.setView(convertView);
                    alertDialog.setTitle("Add Group");


                    final EditText schoolgroup = convertView.findViewById(R.id.groupname);

                    alertDialog.setPositiveButton("Add",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    school = schoolgroup.getText().toString().trim();
                                    // Checks run in this order: empty, duplicate (compared in
                                    // lower case), then fewer than 5 characters. Each refusal
                                    // reloads the spinner.
                                    if (TextUtils.isEmpty(String.valueOf(school))) {

                                        Toast.makeText(AddChildToGroup.this,"Group name can't be empty.",Toast.LENGTH_SHORT).show();

                                        // Reloading rebuilds the adapter and reselects the last
                                        // stored group, which moves the spinner off "Create
                                        // Group".
                                        loaddatatospinner();
                                    } else if (school_group_check.contains(school.toLowerCase())) {
                                        Toast.makeText(AddChildToGroup.this,"Same school_name already exist.",Toast.LENGTH_SHORT).show();
                                        loaddatatospinner();
                                    }
                                    else if(school.length()<5)
                                    {
                                        Toast.makeText(AddChildToGroup.this,"School name shouldn't be lesser than 5 letters.",Toast.LENGTH_SHORT).show();
                                        loaddatatospinner();

                                    }
                                    else {

                                        // The name is stored locally and the spinner reloaded only
                                        // after the server replies with code 200.
                                        sendgrouptoserver(user_id,school);

                                    }
                                }
                            });

                    alertDialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel also reloads, so the spinner does not stay on "Create
                                    // Group".
                                    loaddatatospinner();
                                }
                            });
                    alertDialog.show();
                }
            }
            @Override
            public void onNothingSelected (AdapterView < ? > adapterView){


               Toast.makeText(AddChildToGroup.this, "Choose a school_name or add a new school_name", Toast.LENGTH_LONG).show();


            }
        });


        confirmchild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Confirm is refused while "Create Group" is selected, so savedata always receives
                // a real group name.
                if(String.valueOf(childgroup.getSelectedItem()).equalsIgnoreCase("Create Group"))
                {
                    Toast.makeText(AddChildToGroup.this,"Either create new group or select existing group.",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    savedata();
                }

            }
        });


        loaddatatospinner();

    }


    /**
     * Rebuilds all three parallel lists from getSchoolNames for this driver, reading the
     * school_group and count columns of each row. With rows A (count 3) and B (count 0), lables
     * becomes [A, B, Create Group], count_group becomes [3, 0] and school_group_check becomes [a,
     * b].
     */
    private void loaddatatospinner()
    {

        Cursor data= DriverDBHelper.getInstance(AddChildToGroup.this).getSchoolNames(user_id);
         lables = new ArrayList<String>();

        count_group=new ArrayList<>();

        school_group_check = new ArrayList<String>();

        // An empty cursor leaves the lists empty, so the spinner shows only "Create Group".
        if(data.getCount()!=0)
        {
            data.moveToFirst();
            do {
                String school_name = data.getString(data.getColumnIndex("school_group"));
                lables.add(school_name);
                school_group_check.add(school_name.toLowerCase());
                count_group.add(data.getString(data.getColumnIndex("count")));
                Log.d("schoolvaluegroup",String.valueOf(count_group));

            } while (data.moveToNext());

        }
        ArrayAdapter<String> dataAdapter;
        dataAdapter = new ArrayAdapter<String>(this,R.layout.myspinner,lables);
        dataAdapter.setDropDownViewResource(R.layout.myspinner);
        // The entry is added after the adapter is built, but the adapter holds this same list
        // object, so it still appears.
        lables.add(lables.size(), "Create Group");
        childgroup.setAdapter(dataAdapter);
        // Preselect the last stored group, just before the "Create Group" entry
        childgroup.setSelection(lables.size() - 2);
    }


    /**
     * Finds the selected group's index in lables and reads the count at that index in count_group.
     * A stored "3" gives count1 "4". The server request follows; the new count is not written
     * until it succeeds.
     */
    private void savedata()
    {


        Log.d("name>>",String.valueOf(name));

        String school_group = String.valueOf(childgroup.getSelectedItem());

        int position=lables.indexOf(school_group);
        String locatcount = count_group.get(position);

        count1 = String.valueOf(Integer.parseInt(locatcount) + 1);


        Log.d("addchildtogroup", count1);
        sendrequestcode(user_id,school_group,child_id);
    }


    /**
     * Sends the driver's approval of the child into the chosen group. On code 200 it writes
     * Firebase, stores the child in the group locally, updates the group count, notifies the
     * parent and leaves for DriverHome.
     */
    private void sendrequestcode(final String user_id, final String school_group, final String child_id)
    {
        // execute passes the child id, group name and driver id, and doInBackground reads them in
        // that order as params[0..2].
        class AddChildAsyncTask extends AsyncTask<String, Void, String>
        {
            APIHandler apiHandler=APIHandler.getInstance();

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                loading = ProgressDialog.show(AddChildToGroup.this, "Please Wait",null,true,true);
            }

            @Override
            protected String doInBackground(String... params)
            {

                HashMap<String, String> entry = new HashMap<>();

                entry.put("child_id",params[0]);
                entry.put("school",params[1]);
                entry.put("driver_id",params[2]);


                return apiHandler.sendPostRequest(requestdelet_URL, entry);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is dismissed before parsing, so it closes on the success and error
                // paths alike.
                dismiss_Dialog();
                int code;

                try {
                    // A reply that is not valid JSON throws JSONException, which the catch below
                    // turns into an error toast.
                    JSONObject jsonRootObject = new JSONObject(s);

                    // optInt returns 0 when "code" is missing, which leads to the error branch.
                    code = jsonRootObject.optInt("code");

                    String result=String.valueOf(jsonRootObject.optString("result"));

                    if(code==200)
                    {

                        // On code 200 "result" must be a JSON object; otherwise getJSONObject
                        // throws and the catch shows the error toast.
                        JSONObject jsobj = jsonRootObject.getJSONObject("result");
                        String timestamp = jsobj.optString("Time");



                        final DatabaseReference dbRefchild = FirebaseDatabase.getInstance().getReference();


                        // hh with aa gives the hour in 12-hour form followed by an AM/PM marker.
                        // The string is stored as date_approved.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
                        String dateString = sdf.format(System.currentTimeMillis());


                        Log.d("dateStringInparet",dateString);
                        // The three values are written with separate setValue calls under
                        // driver_child/driver id/child id.
                        dbRefchild.child("driver_child").child(user_id).child(child_id).child("status").setValue("approved");
                        dbRefchild.child("driver_child").child(user_id).child(child_id).child("date_approved").setValue(dateString);
                        dbRefchild.child("driver_child").child(user_id).child(child_id).child("group_name").setValue(school_group);


                        // The child is saved locally only once the server has accepted it.
                        DriverDBHelper.getInstance(AddChildToGroup.this).addchildInfo(String.valueOf(child_id ), childname.getText().toString(), pic, address, childschool.getText().toString(), childschooladdress.getText().toString(),school_group);
                        DriverDBHelper.getInstance(AddChildToGroup.this).insert_children(child_id,childname.getText().toString(),"nothin");
                        // Saves the incremented count that savedata computed for this group.
                        DriverDBHelper.getInstance(AddChildToGroup.this).updateSchoolNameCount(school_group,count1);

                        // The read is asynchronous, so its callback can run after finish() below.
                        // It uses only the captured ids and the text of the views.
                        dbRefchild.child("child_token").child(parent_id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Log.d("datasnapshotatparenth",String.valueOf(dataSnapshot));
                                // If the parent has no token entry, neither the push nor the
                                // stored notification is sent.
                                if (dataSnapshot.exists()) {


                                    Object object = dataSnapshot.getValue();
                                    // The snapshot value is read as a map, and its "token" key is
                                    // the parent's device token for the push.
                                    String token_id = (String) ((HashMap) object).get("token");

                                    new SendNotificationToServer.sendToServer(childname.getText().toString()+" has been added in the group by driver.",token_id,"android.intent.action.LoginActivity").execute();

                                    // Stored notifications for the parent are keyed by whole
                                    // seconds since the epoch.
                                    Long tsLong = System.currentTimeMillis()/1000;
                                    String ts = tsLong.toString();

                                    GetSet_OtherNotification otherNotification=new GetSet_OtherNotification(childname.getText().toString()+" has been added in the group by driver",
                                            "android.intent.action.LoginActivity",child_id);
                                    //Send notification to fire base
                                    dbRefchild.child("othernotifications").child(parent_id).child(ts).child("Child added by driver in group").setValue(otherNotification);

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });


                        Toast.makeText(AddChildToGroup.this," Child added to "+school_group,Toast.LENGTH_LONG).show();

                        // Once approved, this screen closes and DriverHome opens with the driver
                        // id.
                        finish();

                        Intent home=new Intent(AddChildToGroup.this,DriverHome.class);
                        home.putExtra("user_id",String.valueOf(user_id));
                        startActivity(home);


                    }
                    else
                    {
                        // Any code other than 200 counts as a failure: nothing is written and the
                        // screen stays open.
                        Toast.makeText(AddChildToGroup.this,"Some error occur.",Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddChildToGroup.this, "Some error occur.",Toast.LENGTH_LONG).show();

                }



            }


        }
        AddChildAsyncTask ru= new AddChildAsyncTask();
        ru.execute(child_id,
                school_group,
                user_id
                );


    }




    /**
     * Posts a new group name for this driver. On code 200 the user_id and school sent back in the
     * result are stored locally with count "0" and the spinner reloads; any other code shows an
     * error toast.
     */
    private void sendgrouptoserver(final String user_id, final String school)
    {
        class AddGroupAsyncTask extends AsyncTask<String, Void, String>
        {
            APIHandler apiHandler=APIHandler.getInstance();

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                loading = ProgressDialog.show(AddChildToGroup.this, "Please Wait",null,true,true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismiss_Dialog();
                // Defaults keep the values defined when parsing throws; code then stays 0 and the
                // error branch runs.
                int code = 0;
                String user_id = "";
                String school = "";


                try {
                    JSONObject jsonRootObject = new JSONObject(s);

                    code = jsonRootObject.optInt("code");

                    String Result = String.valueOf(jsonRootObject.optString("result"));
                    Log.d("result: -> ", String.valueOf(Result));


                    // "result" is read as a string and parsed again, so a JSON object and a string
                    // holding encoded JSON both parse here.
                    JSONObject jsobj = new JSONObject(Result);


                    user_id = String.valueOf(jsobj.optString("user_id"));
                    school = String.valueOf(jsobj.optString("school"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddChildToGroup.this, "Some error occur.",Toast.LENGTH_SHORT).show();

                }
                // Checked outside the try, so a parse error before "code" is read leaves code at 0
                // and shows a second error toast.
                if(code==200)
                {
                    DriverDBHelper.getInstance(AddChildToGroup.this).addSchoolName(user_id,school,"0");
                    loaddatatospinner();

                }
                else
                {
                    Toast.makeText(AddChildToGroup.this,"Some error occur.",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();

                entry.put("user_id",params[0]);
                entry.put("school",params[1]);

                return apiHandler.sendPostRequest(Addgroup_URL, entry);
            }


        }
        AddGroupAsyncTask ru= new AddGroupAsyncTask();
        ru.execute(user_id,school);


    }


    /**
     * The null check makes extra calls harmless. Clearing the field lets the next request's dialog
     * take its place.
     */
    private void dismiss_Dialog(){

        if(loading!=null) {
            loading.dismiss();
            loading=null;
        }

    }
}
