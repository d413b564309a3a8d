/*
 * Lets the user pick a school for a child and confirm it with a school code before moving on to
 * SchoolActivity. onCreate reads the child id from the intent and runs getSchoolDetail, which
 * fetches the child's candidate schools and fills the autocomplete list. Picking an entry in
 * onItemClick stores the school's id and name. The verify button then sends school id, code and
 * child id through getSchoolVerify. On a 200 reply, the school is written to ParentDBHelper and
 * the next screen is started with the stored class, section and id. Both tasks share the loading
 * dialog field, which dismiss_Dialog clears.
 */
package in.milanor.Activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import in.milanor.APIHandler;
import in.milanor.Adapter.CustomSchoolAdapter;
import in.milanor.CutomClasses.CustomAutoCompleteTextView;
import in.milanor.CutomClasses.ModifyActionBar;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.CategoryUtility;
import in.milanor.R;
import in.milanor.ViewScreenFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolVerification extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    ProgressDialog loading;
    CustomAutoCompleteTextView schoolNameSearch;
    EditText schoolcode;
    Button verifyschool;
    /**
     * Carries the picked school name (temp_school) from onItemClick into the verify task, which
     * writes it to the database and the next intent; after success it also receives class, section
     * and id read back from the database.
     */
    CategoryUtility categoryUtility;
    /**
     * Filled once by getSchoolDetail's onPostExecute and handed to the adapter, so suggestions
     * only come from the schools the server returned for this child.
     */
    ArrayList<CategoryUtility> listSchool = null;
    String selectedSchoolName;
    /**
     * Set only in onItemClick; until a school is picked it stays null and onClick passes it on
     * unchanged.
     */
    String selectedSchoolId;
    String childId;
    /**
     * Written on the background thread of both tasks; each onPostExecute works from its own
     * parameter rather than this field.
     */
    String result;
    String schoolName;
    String schoolcodeInput;
    /**
     * Non-null only while the what's-new fragment is shown, which lets onBackPressed close it
     * instead of leaving the screen.
     */
    ViewScreenFragment viewScreenFragment = null;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_verification);
        // Must run before the listener and adapter calls below, which use the views it looks up.
        init();
        categoryUtility = new CategoryUtility();
        listSchool = new ArrayList<CategoryUtility>();
        listSchool.clear();
        // Used only as the action bar title here; the name sent on after verification comes from
        // the picked suggestion instead.
        schoolName = getIntent().getStringExtra("school_name");
        // Sent with both the school-list request and the verify request, and used as the key for
        // the database updates.
        childId = getIntent().getStringExtra("child_id");
        final ActionBar abar = getSupportActionBar();
        LayoutInflater layoutInflater = getLayoutInflater();
        final View viewActionBar = layoutInflater.inflate(R.layout.actionbar, null);
        ModifyActionBar.getInstance();
        ModifyActionBar.modifyActionBar(abar, viewActionBar, schoolName, window, SchoolVerification.this);
        // Runs asynchronously; the adapter is attached later in onPostExecute, so suggestions
        // appear only after the server replies.
        getSchoolDetail(childId);
        // Suggestions start after a single typed character.
        schoolNameSearch.setThreshold(1);
        schoolNameSearch.setDropDownVerticalOffset(1);
        schoolNameSearch.setMovementMethod(new ScrollingMovementMethod());
        schoolNameSearch.setOnItemClickListener(this);
        verifyschool.setOnClickListener(this);
    }


    public void init() {
        schoolNameSearch = findViewById(R.id.school_name_input);
        schoolcode = findViewById(R.id.school_code);
        verifyschool = findViewById(R.id.school_verify);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //******************************Whats new screen************************************************//
        ImageView IV_whatsnew = findViewById(R.id.iv_whatsnew);

        // Reattached on every resume; each click adds a new fragment and only the newest is kept
        // in viewScreenFragment for onBackPressed to remove.
        IV_whatsnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                viewScreenFragment = new ViewScreenFragment();
                fragmentTransaction.add(R.id.fragment_container, viewScreenFragment);
                fragmentTransaction.commit();
            }
        });


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items come from CustomSchoolAdapter, which wraps listSchool, so each entry is a
        // CategoryUtility built from the server reply.
        CategoryUtility cardUtility = (CategoryUtility) parent.getItemAtPosition(position);
        selectedSchoolName = cardUtility.getSchool_name();
        categoryUtility.setTemp_school(selectedSchoolName);
        selectedSchoolId = cardUtility.getSchoolid();
        Log.d(selectedSchoolId, "school_id");
        // Locks the field once a school is picked. A refused school code enables it again, so
        // another school can be picked.
        schoolNameSearch.setEnabled(false);
        schoolNameSearch.setFocusableInTouchMode(true);
        schoolNameSearch.setFocusable(true);


    }

    @Override
    public void onClick(View v) {
        // Trimmed so spaces typed around the code are not sent to the server.
        schoolcodeInput = schoolcode.getText().toString().trim();
        Log.d(childId, "childID");
        Log.d(selectedSchoolId, "selected_school_id");
        getSchoolVerify(selectedSchoolId, schoolcodeInput, childId);
    }

    private void getSchoolDetail(final String childId) {

        class SendDeviceDetails extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled by the user; it stays until dismiss_Dialog runs
                // in onPostExecute or onDestroy.
                loading = ProgressDialog.show(SchoolVerification.this, "Please Wait", null, true, false);
            }

            @Override
            protected String doInBackground(String... params) {


                HashMap<String, String> postData = new HashMap<>();
                postData.put("child_id", params[0]);
                // The raw reply goes back to onPostExecute as a string; all parsing happens on the
                // UI thread.
                result = apiHandler.sendPostRequest(APIHandler.School_information_URL, postData);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    dismiss_Dialog();
                    // Expects an object with a "result" array; a reply that is not such JSON
                    // throws, and the catch skips the adapter, leaving the field with no
                    // suggestions.
                    JSONObject obj = new JSONObject(result);
                    JSONArray jsonRootArray = obj.getJSONArray("result");
                    for (int j = 0; j < jsonRootArray.length(); j++) {

                        CategoryUtility categoryUtility = new CategoryUtility();
                        JSONObject jobj = jsonRootArray.getJSONObject(j);

                        Log.d("ValueAtschoolChild", String.valueOf(jobj));

                        // optString returns an empty string when a key is absent, so an item
                        // missing fields still becomes a list entry.
                        String schoolName = jobj.optString("school_name");
                        String schoolAddress = jobj.optString("school_address");
                        String schoolId = jobj.optString("school_id");
                        Log.d(schoolName, "school name");
                        Log.d(schoolAddress, "school address");
                        categoryUtility.setSchool_name(schoolName);
                        categoryUtility.setSchool_address(schoolAddress);
                        categoryUtility.setSchoolid(schoolId);
                        listSchool.add(categoryUtility);

                    }

                    CustomSchoolAdapter adapter = new CustomSchoolAdapter(SchoolVerification.this, listSchool);
                    schoolNameSearch.setAdapter(adapter);
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Example: after typing "ab" with no matching school, no dropdown is
                            // showing, so the toast appears and the field is enabled for another
                            // try; a single character never triggers this.
                            if (s.length() >= 2) {
                                if (!schoolNameSearch.isPopupShowing()) {
                                    Toast.makeText(getApplicationContext(), "No school found", Toast.LENGTH_SHORT).show();
                                    schoolNameSearch.setEnabled(true);

                                }
                            }
                        }
                    };
                    // Added only after a successful parse, so the "No school found" check is
                    // active only once the list is loaded.
                    schoolNameSearch.addTextChangedListener(watcher);
                } catch (JSONException ignored) {
                }
                Log.e("TAG", result);

            }


        }
        SendDeviceDetails senddevice = new SendDeviceDetails();
        senddevice.execute(childId);
    }

    private void getSchoolVerify(final String selected_school_id, final String schoolcode, final String childId) {
        class SendDeviceDetails extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(SchoolVerification.this, "Please Wait", null, true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                String s = "";
                // Starts at 0 so a reply that cannot be parsed, or has no "code", ends as
                // "failed".
                int code = 0;
                String school_id_get = null;

                HashMap<String,String> postData  = new HashMap<>();
                postData.put("school_id",params[0]);
                postData.put("school_code",params[1]);
                postData.put("child_id",params[2]);
                result = apiHandler.sendPostRequest(APIHandler.SchoolVerify_URL,postData);
                Log.d(APIHandler.SchoolVerify_URL,"verify_url");
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    code = jsonRootObject.optInt("code");
                    // On success the server's "result" value is the school id that gets saved for
                    // the child.
                    school_id_get = jsonRootObject.optString("result");

                } catch (JSONException e) {
                }
                // Only code 200 counts as success; any other value, including a failed parse,
                // returns "failed".
                if (code == 200) {
                    // Database updates run on the background thread before onPostExecute, so the
                    // cursor read there already sees the new school id and name.
                    ParentDBHelper.getInstance(SchoolVerification.this).update_School_ID(childId, school_id_get);
                    ParentDBHelper.getInstance(SchoolVerification.this).update_School_name(childId, categoryUtility.getTemp_school());
                    return "success";

                } else {
                    s = "failed";
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                dismiss_Dialog();
                // Only the exact string "success" from doInBackground leads to the next screen.
                if (result.equals("success")) {
                    Intent verificationIntent = new Intent(SchoolVerification.this, SchoolActivity.class);
                    // Reads back the row just updated so class and section, which this screen
                    // never asks for, can be passed on.
                    Cursor res = ParentDBHelper.getInstance(SchoolVerification.this).getSchoolInfo(childId);
                    if (res.getCount() != 0) {
                        // The break ends the loop after one pass, so only the first row is read.
                        while (res.moveToFirst()) {
                            String schoolId = res.getString(res.getColumnIndex("Schoolid"));
                            String Class = res.getString(res.getColumnIndex("Class"));
                            String section = res.getString(res.getColumnIndex("Section"));
                            categoryUtility.setChildClass(Class);
                            categoryUtility.setSection(section);
                            categoryUtility.setSchoolid(schoolId);

                            break;
                        }
                    }
                    // The school name comes from the picked suggestion (temp_school), while the id
                    // comes from the database row.
                    verificationIntent.putExtra("user_id", childId);
                    verificationIntent.putExtra("school_name", categoryUtility.getTemp_school());
                    Log.d(categoryUtility.getTemp_school(), "school_name verification");
                    verificationIntent.putExtra("school_section", categoryUtility.getSection());
                    verificationIntent.putExtra("school_class", categoryUtility.getChildClass());
                    verificationIntent.putExtra("school_id", categoryUtility.getSchoolid());
                    startActivity(verificationIntent);
                    // Closing this activity keeps back navigation from SchoolActivity from
                    // returning to the verification screen.
                    finish();
                } else {
                    Toast.makeText(SchoolVerification.this, "Wrong School code", Toast.LENGTH_SHORT).show();
                    // Re-enables the field that onItemClick locked, so a different school can be
                    // chosen.
                    schoolNameSearch.setEnabled(true);
                }
                Log.e("TAG2", result);

            }
        }
        SendDeviceDetails senddevice = new SendDeviceDetails();
        senddevice.execute(selected_school_id, schoolcode, childId);

    }

    /**
     * Nulling the field makes repeated calls harmless, since both onPostExecute and onDestroy call
     * it.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the what's-new fragment if one is open; only a second press leaves the
        // activity.
        if (viewScreenFragment != null) {
            getFragmentManager().beginTransaction().remove(viewScreenFragment).commit();
            viewScreenFragment = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so a task still running does not leave its dialog attached
        // to a finished activity.
        dismiss_Dialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow acts like the back key, so it also closes an open
            // what's-new fragment first.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
