/*
 * Shows one note's date, description, class and section from intent extras, puts its title in the
 * action bar, and lists its attachments in a grid. The attachment extra is parsed as a JSON array.
 * When parsing fails, the grid is hidden and a "No Attachment" label is shown instead.
 */
package in.milanor.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import in.milanor.Adapter.CustomAttachmentAdapter;
import in.milanor.CutomClasses.ModifyActionBar;
import in.milanor.R;

import org.json.JSONArray;
import org.json.JSONException;

public class DescriptionActivity extends AppCompatActivity {
    TextView dateInput,descriptionInput,studentClass,studentSection;
    GridView gridView;
    String workDate,workDescription,workTitle,workAttachment,student_class,student_section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);
        Window w = getWindow();
        // init looks up the views, so it must run after setContentView and before any setText
        // below.
        init();
        workDate=getIntent().getStringExtra("work_date");
        workDescription=getIntent().getStringExtra("description");
        workTitle=getIntent().getStringExtra("title");
        workAttachment=getIntent().getStringExtra("attachment");
        student_class=getIntent().getStringExtra("student_class");
        student_section=getIntent().getStringExtra("student_section");
        studentClass.setText(student_class);
        studentSection.setText(student_section);
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);
        ModifyActionBar modifyActionBar=ModifyActionBar.getInstance();
        modifyActionBar.modifyActionBar(abar,viewActionBar,workTitle,w,this);
        dateInput.setText(workDate);
        descriptionInput.setText(workDescription);
        // The value stays null if parsing throws, which selects the no-attachment branch. Text
        // such as "[]" parses, so it takes the grid branch with no items.
        JSONArray jsonArray=null;
        try {
            jsonArray=new JSONArray(workAttachment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonArray==null){
            TextView tv=findViewById(R.id.no_attachment);
            tv.setText("No Attachment");
            tv.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }else {
            // The adapter receives the parsed array directly, one grid cell per element.
            CustomAttachmentAdapter adapter = new CustomAttachmentAdapter(this,R.layout.custom_description_view,jsonArray);
            gridView.setAdapter(adapter);
        }

    }
    void init(){
        studentClass=findViewById(R.id.class_input);
        studentSection=findViewById(R.id.section_input);
        dateInput=findViewById(R.id.date_input);
        descriptionInput=findViewById(R.id.description_input);
        gridView=findViewById(R.id.attachment_grid);
        // Lets a long description scroll inside its TextView instead of being cut off.
        descriptionInput.setMovementMethod(new ScrollingMovementMethod());

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like back and returns to the note list.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
