/*
 * Home screen for one child's school: shows a fixed grid of eleven categories and opens
 * CategoryActivity for the tapped one. onCreate first reads the child's class, section and school
 * id from the local parent database through fetchChildInforation, then builds the grid. This order
 * means those fields are set before any tap forwards them. The category names, numeric ids and
 * icons sit in three parallel arrays indexed by grid position.
 */
package in.milanor.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import in.milanor.Adapter.CustomCategoryAdapter;
import in.milanor.CutomClasses.ModifyActionBar;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.ParentHome;
import in.milanor.R;

public class SchoolActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    GridView gridView;
    /**
     * Index i of this array, categoryId and imageIDs describes the same tile. For example,
     * position 1 is "Home Work" with id 2 and the homework icon, so the three arrays must keep the
     * same length and order.
     */
    private String[] categoryName = {"Attendance", "Home Work", "Class Work", "Time Table",  "Syllabus","Activity",  "Circular","Library", "Annual Planner", "Parent Handbook","Message"};
    /**
     * These ids are forwarded as the category_id extra, which CategoryActivity parses as an
     * integer and posts to the server.
     */
    private Integer[] categoryId = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,11};
    private Integer[] imageIDs = {
            R.drawable.attendance2,
            R.drawable.homework,
            R.drawable.classwork,
            R.drawable.timetable,
            R.drawable.syllabus,
            R.drawable.activites2,
            R.drawable.circular,
            R.drawable.liabrary,
            R.drawable.annualplannernew,
            R.drawable.parenthandbook,
            R.drawable.message
    };

    String schoolId,schoolName,childId,schoolClass,section;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school);
        init();
        schoolName=getIntent().getStringExtra("school_name");
        childId=getIntent().getStringExtra("user_id");
        fetchChildInforation(childId);
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);
        ModifyActionBar modifyActionBar=ModifyActionBar.getInstance();
        modifyActionBar.modifyActionBar(abar,viewActionBar,schoolName,w,SchoolActivity.this);
        CustomCategoryAdapter adapter=new CustomCategoryAdapter(this,R.layout.custom_category_view,categoryName,imageIDs);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }
    public void init() {
        gridView=findViewById(R.id.homeList);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Closes this screen and opens ParentHome explicitly rather than returning through
                // the back stack.
                finish();
                Intent ChildIntent=new Intent(SchoolActivity.this, ParentHome.class);
                startActivity(ChildIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent descriptionIntent=new Intent(SchoolActivity.this,CategoryActivity.class);
        // The position indexes the arrays directly, which relies on the adapter showing tiles in
        // array order.
        descriptionIntent.putExtra("category_id", String.valueOf(categoryId[position]));
        descriptionIntent.putExtra("school_id",schoolId);
        descriptionIntent.putExtra("student_class",schoolClass);
        descriptionIntent.putExtra("student_section",section);
        descriptionIntent.putExtra("Activity", String.valueOf(categoryName[position]));
        startActivity(descriptionIntent);

    }
    /**
     * Reads only the first row of the cursor returned for this child id. When no row matches,
     * class, section and school id stay null and are forwarded as null extras.
     */
    private void fetchChildInforation(String child_id) {

        ParentDBHelper parentDBHelper=ParentDBHelper.getInstance(this);
        Cursor res =parentDBHelper.getchildinfo(child_id);
        if (res.getCount() != 0) {
            if (res.moveToFirst()) {
                // These column names must match the ones used by the table ParentDBHelper queries.
                schoolClass=res.getString(res.getColumnIndex("Class"));
                section=res.getString(res.getColumnIndex("Section"));
                schoolId=res.getString(res.getColumnIndex("Schoolid"));

            }
        }

    }
}
