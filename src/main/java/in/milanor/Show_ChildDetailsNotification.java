/*
 * Displays a child's details that arrive as intent extras, plus how long ago the entry was added.
 * onCreate colours the status bar on API 21 and above, copies six string extras into text views,
 * and loads the optional image URL with Picasso. It then reads the current time in seconds and
 * passes it, with the "date_added" string, to dateConversion. That method parses the string,
 * converts it to seconds and writes the label built by dateformat into the time view.
 * Clicking_back_Button finishes the activity.
 */
package in.milanor;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Show_ChildDetailsNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show__child_details_notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //Set colour of title bar according to SDK version >= 21 ( Minimum required sdk to work )
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        //TextViews
        TextView child_name_TextView = findViewById(R.id.childnameaddchildtv);
        TextView school_address_TextView = findViewById(R.id.addchildschoolnametv);
        TextView school_name_TextView = findViewById(R.id.addchildschooladdresstv);
        TextView pick_address_TextView = findViewById(R.id.addpickaddresstv);

        //ImageView
        ImageView child_ImageView = findViewById(R.id.notificationchildimage);

        TextView father_name_TextView = findViewById(R.id.childfatherinfo_notificationdata);
        TextView contactNo_TextView = findViewById(R.id.childcontactinfo_notificationdata);


        ImageView backButton = findViewById(R.id.notificationbackbutton);



        child_name_TextView.setText(getIntent().getStringExtra("name_notific"));
        school_address_TextView.setText(getIntent().getStringExtra("school_address_notific"));
        school_name_TextView.setText(getIntent().getStringExtra("school_name_notific"));
        pick_address_TextView.setText(getIntent().getStringExtra("pick_address_notific"));

        father_name_TextView.setText(getIntent().getStringExtra("father_notific"));
        contactNo_TextView.setText(getIntent().getStringExtra("contact_address_notific"));

        String previousdate = getIntent().getStringExtra("date_added");
        Log.d("date_added", previousdate);

        //Date and time
        Long tsLong = System.currentTimeMillis() / 1000;

        dateConversion(previousdate,tsLong);

        String image = getIntent().getStringExtra("image_notific");

        if(image!=null && !image.isEmpty())
        {
        Picasso.with(this).load(image)
                .into(child_ImageView);
        }

    }

    public void dateConversion(String previousDate, long currentTime) {

        //Input currentTime is longint
        long date_added = 0;

        // Expects a date, a 12-hour clock time and an AM/PM marker, parsed with the device's
        // default locale and time zone. A string that does not match raises ParseException, which
        // is printed below and leaves the time view unchanged.
        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
        Date mDate;

        try {

            TextView showDate = findViewById(R.id.timenOtificationtextview);

            mDate = sdfdate.parse(previousDate);
            // Milliseconds since the epoch divided by 1000, truncating, so the value lines up with
            // the seconds passed in as currentTime.
            date_added = (mDate.getTime() / 1000);

            System.out.println("date_added " + previousDate + " in milli :: " + date_added);
            System.out.println("current time in mili :: " + currentTime);
            showDate.setText(dateformat(date_added, currentTime));

            System.out.println("difference is " + dateformat(date_added, currentTime));

            System.out.println("differene is " + DateUtils.getRelativeTimeSpanString(date_added, currentTime, DateUtils.DAY_IN_MILLIS));

        } catch (ParseException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Both arguments are in seconds and date2 is the later one. Limits are inclusive: 60 gives "60
     * sec ago.", 90 gives "1min ago.", 7200 gives "2 hrs ago.", 100000 falls in the second day and
     * gives "yesterday.", and 259200 gives "3 days ago.". A negative difference from a future date
     * lands in the first branch, e.g. "-5 sec ago.".
     */
    public String dateformat(long date1, long date2) {

        String result;
        long resultdte = date2 - date1;
        if (resultdte <= 60) {
            result = resultdte + " sec ago.";
        } else if (resultdte <= 3600) {
            result = resultdte / 60 + "min ago.";
        } else if (resultdte <= 86400) {
            result = resultdte / 3600 + " hrs ago.";
        } else if (resultdte <= 172800) {
            result = "yesterday.";
        } else
            result = resultdte / 86400 + " days ago.";

        return result;
    }

    public void Clicking_back_Button(View v) {
        finish();
    }
}
