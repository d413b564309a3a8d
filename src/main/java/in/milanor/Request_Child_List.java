/*
 * Shows a driver the children whose requests are marked verified under that driver's node in the
 * Firebase driver_child table, and lets the driver pick one to add to a group. onCreate reads the
 * driver id from shared preferences and listens to a Firebase query. Each update fills two
 * parallel lists: the child keys and their date_added values. _getReuestChildren then posts the
 * keys to the getChild API, and parseJsonData turns the returned rows into MyList, finds each
 * row's date by its child key, and binds the rows to the list view. onResume makes a row tap pass
 * the selected MyList entry to AddChildToGroup.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CustomAdapters.Adapterfornotification;
import in.milanor.GetterSetter.GetsetdriverChild;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request_Child_List extends AppCompatActivity {


    /**
     * Receives an Adapterfornotification built over MyList once the server rows are parsed.
     */
    ListView listnotify;

    /**
     * Holds the logged-in driver's id, read from the "user_id" key of detail_shared_prep in
     * onCreate; it names the Firebase node queried and is the user_id sent by getRequestForDriver.
     */
    String driver_id ="";

    /**
     * Endpoint path passed to APIHandler.sendPostRequest by getRequestForDriver.
     */
    private String Request_Add_Url = "api.php?action=getnotifications";

    /**
     * Holds the same getChild action as Request_Parent_url; _getChildDetails posts a parent_id
     * here, while _getReuestChildren posts child_id to Request_Parent_url.
     */
    private String Request_Child_url = "api.php?action=getChild";

    private String Request_Parent_url = "api.php?action=getChild";

    /**
     * Rows backing the list view, rebuilt from each successful server response; onItemClick
     * indexes it by the tapped position, so it must be the same list the current adapter was built
     * over.
     */
    ArrayList<GetsetdriverChild> MyList ;

    /**
     * Firebase keys of verified children in snapshot order; it runs parallel to requestDate, so
     * index i of both lists describes the same child, and both are replaced together on each
     * onDataChange.
     */
    ArrayList<String> requestChild_id;

    ArrayList<String> requestDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationlist);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#18668d")));
        getSupportActionBar().setTitle("Child Request");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        listnotify = findViewById(R.id.listviewnotification);

        SharedPreferences sps = getSharedPreferences("detail_shared_prep", Context.MODE_PRIVATE);
        driver_id = sps.getString("user_id","");

        DatabaseReference mdb =  FirebaseDatabase.getInstance().getReference();

        // Returns only the children whose status field equals "verified"; orderByChild must come
        // before equalTo for the filter to apply.
        Query quer = mdb.child("driver_child").child(driver_id).orderByChild("status").equalTo("verified");

        // A value listener fires again on every change to the query result, so the lists and the
        // server fetch are rebuilt each time the data changes.
        quer.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counts the children visited, so the server request is sent only once the loop
                // has gone over all of them.
                int x = 0;
                // When no verified child exists, nothing is fetched and the list view keeps
                // whatever it last showed.
                if(dataSnapshot.exists()){
                    requestChild_id = new ArrayList<>();
                    requestDate = new ArrayList<>();
                    for(DataSnapshot snap : dataSnapshot.getChildren()){

                        Log.d("datasnapshot",""+snap + dataSnapshot.getChildrenCount());

                        Object value = snap.getValue();

                        // Each child's value must be a map for this cast to work; a child stored
                        // as a plain value throws ClassCastException, and a missing date_added
                        // gives null.
                        String date_added  = (String) ((HashMap) value).get("date_added");

                        String key = snap.getKey();

                        requestChild_id.add(key);

                        requestDate.add(date_added);

                        x++;
                    }

                    if (x == dataSnapshot.getChildrenCount()){
                        // For example, three verified children give x == 3 == getChildrenCount(),
                        // so all three keys go out in one request.
                        _getReuestChildren(requestChild_id);
                    }
                }

            }

            // Query failures are ignored and the list stays as it was.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }



    @Override
    protected void onResume() {
        super.onResume();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set again on each resume, replacing the previous listener.
        listnotify.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position matches MyList because parseJsonData built the adapter over this same
                // list.
                GetsetdriverChild getset = MyList.get(position);

                // Finishing first removes this screen from the back stack, so backing out of
                // AddChildToGroup does not return here.
                finish();

                Intent intent = new Intent(Request_Child_List.this, AddChildToGroup.class);

                intent.putExtra("image", getset.getPic());
                intent.putExtra("child_id", getset.getChild_id());
                intent.putExtra("name", getset.getChildName());
                intent.putExtra("school_name", getset.getSchool_name());
                intent.putExtra("school_address_String", getset.getSchooladdress());
                intent.putExtra("home_address", getset.getAddress());
                intent.putExtra("father_name", getset.getFathername());
                intent.putExtra("contact_no", getset.getContactNo());
                intent.putExtra("parent_id", getset.getParent_id());

                startActivity(intent);
            }

        });
    }

    /**
     * Sends all keys in one background POST as the child_id field, using the ArrayList's toString
     * form, so keys a and b are sent as "[a, b]". On code 200 the result array goes to
     * parseJsonData; other codes and malformed JSON leave the list unchanged.
     */
    public void _getReuestChildren(final ArrayList<String> getAllChild) {



        class _getChildDet extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();

                entry.put("child_id", params[0]);

                return apiHandler.sendPostRequest(Request_Parent_url, entry);
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.d("Dataforall", s);


                try {
                    JSONObject jsonRootObject = new JSONObject(s);

                    // optInt gives 0 when "code" is missing, so such a response counts as non-200
                    // and is skipped.
                    int StatusCode = jsonRootObject.optInt("code");

                    if (StatusCode == 200) {

                        // Throws JSONException, caught below, if "result" is missing or is not an
                        // array.
                        JSONArray jsonArray = jsonRootObject.getJSONArray("result");

                        parseJsonData(jsonArray);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        _getChildDet ru = new _getChildDet();
        ru.execute(String.valueOf(getAllChild));
    }


    /**
     * Posts the given key as parent_id to the getChild action in the background; onPostExecute
     * only calls super, so the response is not read.
     */
    public void _getChildDetails(String key) {



        class _getChildDet extends AsyncTask<String, Void, String> {

            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();

                entry.put("parent_id", params[0]);

                return apiHandler.sendPostRequest(Request_Child_url, entry);
            }
        }
        _getChildDet ru = new _getChildDet();
        ru.execute(key);
    }



    /**
     * Loads the driver's notifications while a progress dialog shows, then builds MyList from the
     * rows; requestChild_id and requestDate must already be filled by the Firebase listener,
     * because each row's date is looked up there.
     */
    private void getRequestForDriver() {
        class DriverRequestsAsyncTask extends AsyncTask<String, Void, String> {

            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The trailing true, true make the dialog indeterminate and cancelable by the
                // user.
                loading = ProgressDialog.show(Request_Child_List.this, "Please Wait", null, true, true);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();

                entry.put("user_id", params[0]);



                return apiHandler.sendPostRequest(Request_Add_Url, entry);
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();

                try {
                    JSONObject jsonRootObject = new JSONObject(s);

                    MyList = new ArrayList<>();

                    int StatusCode = jsonRootObject.optInt("code");

                    if (StatusCode == 200) {

                        JSONArray jsonArray = jsonRootObject.getJSONArray("result");


                        for(int x=0;x<jsonArray.length();x++)
                        {

                            JSONObject jobj = jsonArray.getJSONObject(x);

                            Log.d("ValueAtRequestChildList", String.valueOf(jobj));
                            String _child_id = jobj.optString("child_id");

                            // Each returned child_id must be one of the Firebase keys; otherwise
                            // indexOf gives -1 and requestDate.get throws.
                            int index_value = requestChild_id.indexOf(_child_id);

                            GetsetdriverChild getet = new GetsetdriverChild();

                            // Here the Firebase date is stored with setDate_added, and the school
                            // address comes from the school_address_String key.
                            String _date_added = requestDate.get(index_value);
                            String _child_name = String.valueOf(jobj.optString("name"));
                            String _picture = String.valueOf(jobj.optString("image"));
                            String _home_address =  String.valueOf(jobj.optString("address"));
                            String _school_address =  String.valueOf(jobj.optString("school_address_String"));
                            String _school_name =  String.valueOf(jobj.optString("school_name"));
                            String _pick_point = String.valueOf(jobj.optString("pick_point"));
                            String _father_name = String.valueOf(jobj.optString("father"));
                            String _contact_no = String.valueOf(jobj.optString("emergency_contact"));
                            String parent_id = jobj.optString("parent_id");


                            getet.setChild_id(String.valueOf(_child_id));
                            getet.setChildName(_child_name);
                            getet.setSchoolname(_school_name);
                            getet.setSchooladdress(_school_address);
                            getet.setAddress(_home_address);
                            getet.setPic(_picture);
                            getet.setPickAddress(_pick_point);
                            getet.setDate_added(_date_added);
                            getet.setFathername(_father_name);
                            getet.setContactNo(_contact_no);


                            MyList.add(getet);
                        }

                        Adapterfornotification childadapterdriver = new Adapterfornotification(Request_Child_List.this,MyList);

                        listnotify.setAdapter(childadapterdriver);
                    } else if (StatusCode == 409) {


                        Toast.makeText(Request_Child_List.this, "No Request.", Toast.LENGTH_SHORT).show();
                    }

                    else {

                        Toast.makeText(Request_Child_List.this, "Something go wrong", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }


        DriverRequestsAsyncTask ru = new DriverRequestsAsyncTask();
        // driver_id becomes params[0], which is sent as user_id.
        ru.execute(driver_id);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        boolean handled;
        // The home case answers the up arrow enabled in onCreate by closing the screen; all other
        // items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Rebuilds MyList from the getChild result rows; throws JSONException when an element is not
     * an object. Each row's child_id is looked up in requestChild_id to fetch its date from
     * requestDate, which is then stored with setOtp. For example, if requestChild_id is [c1, c2]
     * and a row has child_id c2, index 1 gives requestDate.get(1).
     */
    private void parseJsonData(JSONArray jsonRootArray) throws JSONException {

        MyList = new ArrayList<>();

        for(int i=0;i<jsonRootArray.length();i++)
        {

            JSONObject jobj = jsonRootArray.getJSONObject(i);

            Log.d("ValueAtRequestChildList", String.valueOf(jobj));
            String _child_id = jobj.optString("child_id");

            // A child_id missing from the Firebase keys gives -1, and requestDate.get then throws
            // IndexOutOfBoundsException.
            int index_value = requestChild_id.indexOf(_child_id);

            GetsetdriverChild getet = new GetsetdriverChild();

            String _date_added = requestDate.get(index_value);
            String _child_name = String.valueOf(jobj.optString("name"));
            String _picture = String.valueOf(jobj.optString("image"));
            String _home_address =  String.valueOf(jobj.optString("address"));
            String _school_address =  String.valueOf(jobj.optString("school_address"));
            String _school_name =  String.valueOf(jobj.optString("school_name"));
            String _father_name = String.valueOf(jobj.optString("father"));
            String _contact_no = String.valueOf(jobj.optString("emergency_contact"));
            String parent_id = jobj.optString("parent_id");

            Log.d("ValueAt = " + String.valueOf(i), _date_added + " " + _child_id + " " + _child_name);
            getet.setChild_id(String.valueOf(_child_id));
            getet.setChildName(_child_name);
            getet.setSchoolname(_school_name);
            getet.setSchooladdress(_school_address);
            getet.setAddress(_home_address);
            getet.setPic(_picture);
            getet.setOtp(_date_added);
            getet.setFathername(_father_name);
            getet.setContactNo(_contact_no);
            getet.setParent_id(parent_id);


            MyList.add(getet);


            // A new adapter over MyList is set on every pass, so after the last pass the list view
            // shows all the rows.
            Adapterfornotification childadapterdriver = new Adapterfornotification(this,MyList);

            listnotify.setAdapter(childadapterdriver);

        }
    }
}
