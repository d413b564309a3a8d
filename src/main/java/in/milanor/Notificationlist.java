/*
 * Lists child requests kept in the local driver database and shows how many there are in the
 * action bar badge. The rows are loaded first, then the school groups for the given user id are
 * read. A row click is wired only when at least one school group exists, and it opens the
 * add-to-group screen for the tapped row's request id. sendrequestcode posts a request id to the
 * API and shows the server's result text when the response code is not 200. Leaving the screen
 * starts the driver home screen and passes along the user id and the count.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.CustomAdapters.Adapterfornotification;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.GetsetdriverChild;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Notificationlist extends AppCompatActivity {
    ListView listnotify;
    ArrayList<GetsetdriverChild> MyList;
    ArrayList<String> schools;
    Adapterfornotification childadapterdriver;
    /**
     * Relative action path for the request-id post; the rest of the address is handled by the API
     * handler.
     */
    public static final String requestdelet_URL = "api.php?action=getChild";
    /**
     * count is held as text and starts at "0", which is what the badge and the home screen get
     * when there are no rows.
     */
    String user_id = "", schoolname, request_id = "", driver_id = "", count = "0";
    Cursor school = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificationlist);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#18668d")));
        getSupportActionBar().setTitle("Child Request");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        listnotify = findViewById(R.id.listviewnotification);
        // The user id comes from the launching intent and is used for the school lookup and for
        // navigation back.
        user_id = getIntent().getStringExtra("user_id");
        driver_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_id", " ");

        getnotificationdata();
        schools = new ArrayList<>();

        // Looks up school groups for the user id; the count check below decides whether rows
        // become clickable.
        school = (DriverDBHelper.getInstance(this)).getSchoolNames(user_id);
        if(school.getCount() > 0){
            if (school.moveToFirst()) {
                do {
                    // Each cursor row adds one school_group value, so duplicates in the table
                    // appear twice here.
                    schools.add(school.getString(school.getColumnIndex("school_group")));
                    Log.d("schoolvalue", String.valueOf(schools));
                } while (school.moveToNext());
            }

            listnotify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {

                    // The request id is read from the clicked row's view, not from MyList.
                    TextView requestIdView = arg1.findViewById(R.id.requestidnotification);
                    String request_id = requestIdView.getText().toString();
                    Intent p = new Intent(Notificationlist.this, AddChildToGroup.class);
                    p.putExtra("request_id", String.valueOf(request_id));
                    startActivity(p);
                }
            });
        }
    }

    /**
     * Sends the request code once for each school group equal to schoolname. For example, groups
     * ["A", "B"] with schoolname "B" produce one send. A null schoolname is compared as the text
     * "null".
     */
    private void getvalue() {

        for (Integer i = 0; i < schools.size(); i++) {
            if (!String.valueOf(schoolname).equals(String.valueOf(schools.get(i)))) {
                Log.d("schools", String.valueOf(schools.get(i)));
                Integer k = schools.size() - 1;
                Log.d("valueof i && k", i + " " + k);
                if (i.intValue() == k.intValue()) {
                }
            } else {
                sendrequestcode(request_id);
            }
        }
    }

    private void sendrequestcode(final String request_id) {
        class RequestCodeAsyncTask extends AsyncTask<String, Void, String> {
            ProgressDialog loading;
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is cancelable, and it is dismissed when the response arrives.
                loading = ProgressDialog.show(Notificationlist.this, "Please Wait", null, true, true);

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                int code = 0;
                String Result = null;

                try {
                    JSONObject jsonRootObject = new JSONObject(s);
                    // An absent or non-numeric code reads as 0.
                    code = jsonRootObject.optInt("code");
                    Result = String.valueOf(jsonRootObject.optString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The server's result text is shown only for non-200 codes, including the 0 left
                // behind when parsing fails.
                if (code != 200) {
                    Toast.makeText(Notificationlist.this, Result, Toast.LENGTH_LONG).show();
                }


            }


            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("request_id", params[0]);

                Log.d("requestcode>>>>>", String.valueOf(request_id));
                return apiHandler.sendPostRequest(requestdelet_URL, entry);
            }
        }

        RequestCodeAsyncTask ru = new RequestCodeAsyncTask();
        ru.execute(request_id);
    }

    private void getnotificationdata() {
        // MyList is reset before reading, so each call reflects the current table contents.
        MyList = new ArrayList<GetsetdriverChild>();

        Cursor res = DriverDBHelper.getInstance(this).getnotification();
        // When the table is empty this returns before count is set, so the menu badge keeps
        // "0".
        if (res.getCount() == 0) {
            return;
        }
        if (res.moveToFirst()) {
            do {
                GetsetdriverChild d = new GetsetdriverChild();
                // Cursor columns are read by position: 0 id, 1 request id, 3 child name, 4
                // picture, 6 school name.
                d.setId(res.getInt(0));
                d.setRequestid(res.getString(1));
                d.setChildName(res.getString(3));
                d.setPic(res.getString(4));
                d.setSchoolname(res.getString(6));
                MyList.add(d);
                Log.d("listofchild", String.valueOf(res.getString(3)));
                // The adapter is rebuilt and attached for each row, and the one built after the
                // last row holds the complete list.
                childadapterdriver = new Adapterfornotification(Notificationlist.this, MyList);
                listnotify.setAdapter(childadapterdriver);
                childadapterdriver.notifyDataSetChanged();
            } while (res.moveToNext());
        }
        // Three rows give a count of "3".
        count = String.valueOf(MyList.size());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request, menu);
        MenuItem menuItem = menu.findItem(R.id.pendingrequest);
        RelativeLayout actionView = (RelativeLayout) menuItem.getActionView();
        TextView tv = actionView.findViewById(R.id.txtCount);
        // The badge shows whatever count holds when the menu is built, and onCreate has already
        // set it by then.
        tv.setText(String.valueOf(count));
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, DriverHome.class);
                // CLEAR_TOP brings an existing home screen to the front and removes the screens
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("user_id", String.valueOf(user_id));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished here; the home screen is started
        // on top of it with the count.
        Intent h = new Intent(Notificationlist.this, DriverHome.class);
        h.putExtra("user_id", String.valueOf(user_id));
        h.putExtra("count", String.valueOf(count));
        startActivity(h);


    }
}
