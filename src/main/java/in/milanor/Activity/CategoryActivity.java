/*
 * Fetches the notes for one category of a student's class and section from the server, lists them,
 * and opens DescriptionActivity for a tapped note. onCreate reads the category, class, section and
 * school extras sent by SchoolActivity, titles the action bar with the category name, and starts
 * an AsyncTask that posts those values to the note endpoint. The task's onPostExecute runs on the
 * UI thread, fills listCategory from the JSON reply and attaches the adapter, so taps reach
 * onItemClick only once rows exist. The progress dialog is shared through the loading field and
 * closed by dismiss_Dialog from the task, onPause and onDestroy.
 */
package in.milanor.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import in.milanor.APIHandler;
import in.milanor.Adapter.CustomDescriptionAdapter;
import in.milanor.CutomClasses.ModifyActionBar;
import in.milanor.GetterSetter.CategoryUtility;
import in.milanor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ListView descriptionListView;
    /**
     * Backing list for the adapter, filled in reply order inside onPostExecute.
     */
    List<CategoryUtility> listCategory;
    /**
     * Also holds the raw reply, written from the worker thread in doInBackground before it is
     * returned.
     */
    public String result;
    String categoryId,activity,studentClass,section,count,schoolId;
    ProgressDialog loading;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        Window w = getWindow();
        listCategory=new ArrayList<>();
        listCategory.clear();
        // init must follow setContentView, because it looks up the list view in the inflated
        // layout.
        init();

        activity=getIntent().getStringExtra("Activity");
        studentClass=getIntent().getStringExtra("student_class");
        section=getIntent().getStringExtra("student_section");
        schoolId=getIntent().getStringExtra("school_id");
        categoryId=getIntent().getStringExtra("category_id");

        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);
        ModifyActionBar modifyActionBar=ModifyActionBar.getInstance();
        modifyActionBar.modifyActionBar(abar,viewActionBar,activity,w,CategoryActivity.this);
        // categoryId arrives as a string such as "2", is parsed to 2 here and turned back into "2"
        // by String.valueOf before posting, so the extra must hold a decimal integer.
        getNoteMethod(Integer.parseInt(categoryId),studentClass,section,schoolId);
        descriptionListView.setOnItemClickListener(this);

    }

    void init(){
        descriptionListView= findViewById(R.id.description_listview);

    }




    /**
     * Runs the note request off the UI thread, passing four values to execute in the order
     * doInBackground reads them: category id, class, section, school id.
     */
    private void getNoteMethod(int category_id, String schoolclass, String section, String school_id ) {
        class SendDeviceDetails extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and not cancelable, so the user waits until the
                // reply is handled or the activity pauses.
                loading = ProgressDialog.show(CategoryActivity.this, "Please Wait", null, true, false);
            }
            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> postData = new HashMap<>();
                // These keys are the form field names posted to the note endpoint, and the params
                // indexes follow the execute call below.
                postData.put("category_id", params[0]);
                postData.put("class", params[1]);
                postData.put("section", params[2]);
                postData.put("school_id", params[3]);
                result = APIHandler.sendPostRequest(apiHandler.getNote_URL,postData);
                return result;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // The dialog is dismissed before parsing, so it also closes when the reply is
                    // not valid JSON.
                    dismiss_Dialog();
                    // The reply is expected to be an object whose "result" key holds an array of
                    // note objects. A missing key or a non-JSON reply throws JSONException, and
                    // the list then gets no adapter.
                    JSONArray jsonRootArray = new JSONObject(result).getJSONArray("result");
                    for (int j = 0; j < jsonRootArray.length(); j++) {
                        CategoryUtility categoryUtility = new CategoryUtility();
                        JSONObject jobj = jsonRootArray.getJSONObject(j);
                        Log.d("ValueAtschoolChild", String.valueOf(jobj));
                        // optString yields an empty string for absent keys, so every field read
                        // here is a non-null string.
                        String date = jobj.optString("valid_until");
                        String title = jobj.optString("title");
                        String description = jobj.optString("description");
                        String attachment = jobj.optString("attachment");
                        String note_id = jobj.optString("note_id");
                        // An unparsable valid_until, including an empty one, becomes null through
                        // formatdate.
                        String formatDate=formatdate(date);
                        categoryUtility.setWorkdate(formatDate);
                        categoryUtility.setTitle(title);
                        categoryUtility.setDescription(description);
                        categoryUtility.setNotication_id(note_id);
                        // The attachment value is kept as raw text and is only parsed as a JSON
                        // array in DescriptionActivity.
                        categoryUtility.setJson_array(attachment);
                        listCategory.add(categoryUtility);
                    }
                    CustomDescriptionAdapter adapter=new CustomDescriptionAdapter(CategoryActivity.this,R.layout.custom_category_list,listCategory);
                    descriptionListView.setAdapter(adapter);
                } catch (JSONException ignored) {

                }
                Log.e("TAG", result);

            }

        }
        SendDeviceDetails senddevice = new SendDeviceDetails();
        senddevice.execute(String.valueOf(category_id),schoolclass,section, school_id);
    }
    /**
     * Clearing the reference after dismissing makes later calls from onPostExecute, onPause or
     * onDestroy do nothing.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
    @Override

    protected void onPause() {
        // The dialog belongs to this activity's window, so it is closed whenever the activity
        // leaves the foreground.
        dismiss_Dialog();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
       dismiss_Dialog();
        super.onDestroy();
    }

    /**
     * Reformats a timestamp of the form year-month-day hours:minutes:seconds into day, short month
     * name, year and hours:minutes, with two spaces between date and time and two trailing spaces.
     * It returns null when the input does not match the input pattern. Both formats use the
     * device's default locale, so the month name follows that locale.
     */
    public String formatdate(String fdate){
        String datetime = null;
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy  HH:mm  ");
        Date convertedDate = null;
        try {
            convertedDate = inputFormat.parse(fdate);
            datetime = outputFormat.format(convertedDate);
        } catch (ParseException ignored) {

        }
        return datetime;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button and returns to the previous screen.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter returning the CategoryUtility objects from listCategory.
        CategoryUtility cardUtility =(CategoryUtility)parent.getItemAtPosition(position);
        String date=cardUtility.getWorkdate();
        String title=cardUtility.getTitle();
        String json_array=cardUtility.getJson_array();
        Log.d(json_array,"json_array");
        Log.d("number of file", String.valueOf(count));
        String description=cardUtility.getDescription();
        Intent descriptionIntent=new Intent(CategoryActivity.this,DescriptionActivity.class);
        // These extra keys must match the ones DescriptionActivity reads in its onCreate.
        descriptionIntent.putExtra("student_class",studentClass);
        descriptionIntent.putExtra("student_section",section);
        descriptionIntent.putExtra("number of file",count);
        descriptionIntent.putExtra("work_date",date);
        descriptionIntent.putExtra("title",title);
        descriptionIntent.putExtra("description",description);
        descriptionIntent.putExtra("attachment",json_array);
        startActivity(descriptionIntent);

    }
}
