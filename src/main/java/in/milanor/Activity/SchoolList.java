/*
 * Lists the schools the server returns for a child and opens SchoolVerification for the chosen
 * one. onCreate titles a custom action bar with the incoming school name, starts an AsyncTask that
 * posts the child id, and registers the click listener. The task's onPostExecute later fills
 * listSchool and sets the adapter on the UI thread. The progress dialog lives in the loading field
 * and is dismissed when the reply is handled.
 */
package in.milanor.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import in.milanor.APIHandler;
import in.milanor.Adapter.CustomSchoolAdapter;
import in.milanor.GetterSetter.CategoryUtility;
import in.milanor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolList extends AppCompatActivity {
    ListView schoolListview;
    /**
     * Filled from the reply in server order and handed to the adapter.
     */
    ArrayList<CategoryUtility> listSchool;
    /**
     * Also holds the raw reply, written from the worker thread in doInBackground.
     */
    public String result;
    Intent school_intent;
    ProgressDialog loading;
    String schoolName,childId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list);
        schoolListview=findViewById(R.id.school_listview);
        school_intent=getIntent();
        schoolName=school_intent.getStringExtra("school_name");
        childId=school_intent.getStringExtra("child_id");

        // Upper-cases only the first character, so "abc school" becomes "Abc school"; the rest
        // stays as received.
        String output = schoolName.substring(0, 1).toUpperCase() + schoolName.substring(1);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.titlebar_color));
        }
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textviewTitle = viewActionBar.findViewById(R.id.action_bar_title);
        // Titles longer than 10 characters are cut to their first 10 and followed by "...", so a
        // 15-character name shows as 13 characters. Names of 10 characters or fewer show whole.
        if(output.length()>10){
            String upToNCharacters = output.substring(0, Math.min(output.length(), 10));
            textviewTitle.setText(upToNCharacters+"...");
        }else {
            textviewTitle.setText(output);
        }
        // The inflated layout replaces the default title, and the up arrow uses the custom
        // backward-arrow drawable.
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setHomeButtonEnabled(true);
        abar.setHomeAsUpIndicator(R.drawable.backwardarrow);
        listSchool=new ArrayList<>();
        listSchool.clear();
        // The listener below is attached right after the request starts, but rows exist only once
        // onPostExecute sets the adapter.
        getSchoolDetail(childId);
        schoolListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryUtility cardUtility=(CategoryUtility)parent.getItemAtPosition(position);
                String selectedSchoolName=cardUtility.getSchool_name();
                Intent schoolVerificaationIntent=new Intent(SchoolList.this,SchoolVerification.class);
                // schoolName here is the field read from the intent, not the per-row name. The
                // tapped row's name goes in selected_school together with that row's school_id.
                schoolVerificaationIntent.putExtra("school_name",schoolName);
                schoolVerificaationIntent.putExtra("school_id",cardUtility.getSchoolid());
                schoolVerificaationIntent.putExtra("child_id",childId);
                schoolVerificaationIntent.putExtra("selected_school",selectedSchoolName);
                startActivity(schoolVerificaationIntent);
            }
        });
    }

    private void getSchoolDetail(String childId) {
        class SendDeviceDetails extends AsyncTask<String, Void, String> {
            APIHandler apiHandler=APIHandler.getInstance();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // This dialog is cancelable, so the user can close it with back while the request
                // runs.
                loading = ProgressDialog.show(SchoolList.this, "Please Wait", null, true, true);
            }
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("child_id", params[0]);
                // Posts a single form field, child_id, to the school-information endpoint.
                result = APIHandler.sendPostRequest(apiHandler.School_information_URL, postData);
                return result;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // Dismissing first closes the dialog even when the reply fails to parse.
                    loading.dismiss();
                    // Expects an object whose "result" array holds one object per school. A
                    // non-JSON reply or a missing key throws JSONException, which skips building
                    // the list.
                    JSONArray jsonRootArray = new JSONObject(result).getJSONArray("result");
                    for (int j = 0; j < jsonRootArray.length(); j++) {
                        CategoryUtility categoryUtility = new CategoryUtility();
                        JSONObject jobj = jsonRootArray.getJSONObject(j);
                        Log.d("ValueAtschoolChild", String.valueOf(jobj));
                        // This local shadows the schoolName field only inside the loop, so the
                        // field keeps the intent's value.
                        String schoolName = jobj.optString("school_name");
                        String school_address = jobj.optString("school_address");
                        Log.d(schoolName, "school name");
                        Log.d(school_address, "school address");
                        categoryUtility.setSchool_name(schoolName);
                        categoryUtility.setSchool_address(school_address);
                        // optString gives an empty string when school_id is absent, and that is
                        // the value the click handler forwards.
                        categoryUtility.setSchoolid(jobj.optString("school_id"));
                        listSchool.add(categoryUtility);
                    }
                    schoolListview.setAdapter(new CustomSchoolAdapter(SchoolList.this, listSchool));
                } catch (JSONException ignored) {

                }
                Log.e("TAG", result);

            }

        }
        SendDeviceDetails senddevice = new SendDeviceDetails();
        senddevice.execute(childId);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply finishes, returning to whichever screen started this list.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
