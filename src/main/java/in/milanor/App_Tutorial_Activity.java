/*
 * Shows the tutorials screen, with a custom action bar titled "Tutorials". Tapping the tutorial
 * text opens an external page, and the action bar home item closes the screen.
 */
package in.milanor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import in.milanor.CutomClasses.ModifyActionBar;

public class App_Tutorial_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app__tutorial_);

        //Modifying Action Bar
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);
        ModifyActionBar ma = ModifyActionBar.getInstance();
        ma.modifyActionBar(abar,viewActionBar,"Tutorials",getWindow(),App_Tutorial_Activity.this);

        TextView tutorial_link_TV=findViewById(R.id.tutorial_link);

        // LinkMovementMethod makes any link spans in the text respond to taps; the click listener
        // below also opens a fixed page.
        tutorial_link_TV.setMovementMethod(LinkMovementMethod.getInstance());

        tutorial_link_TV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An ACTION_VIEW intent with a web URI lets the system choose a browser to open
                // it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tutorials.example/channel"));
                startActivity(browserIntent);

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_value=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                ret_value = super.onOptionsItemSelected(item);
                break;
        }
        return ret_value;
    }
}
