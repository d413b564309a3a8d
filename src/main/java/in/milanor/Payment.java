/*
 * Shows a subscription screen: a custom-font message taken from string resources and a button that
 * opens the subscription page through an ACTION_VIEW intent. FLAG comes from the launching intent
 * and the parent id from the detail_shared_prep preferences.
 */
package in.milanor;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Payment extends AppCompatActivity implements View.OnClickListener {
    ImageView back ;
    String parent_id;
    String FLAG;
    Button subscribeNowBtn;
    TextView tv;
    String subscriptionURL = "https://payments.example/l/subscription";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        subscribeNowBtn = findViewById(R.id.subscribe_now_btn);
        // The activity itself is the click listener; onClick dispatches on the view id.
        subscribeNowBtn.setOnClickListener(this);
        tv = findViewById(R.id.payment_textview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS FLAG:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // Set by the drawer in ParentHome; null if the screen was started without that extra.
        FLAG = getIntent().getStringExtra("FLAG");
        back = findViewById(R.id.backbutton);
        // Falls back to an empty string when no user_id is stored.
        parent_id = getSharedPreferences("detail_shared_prep",MODE_PRIVATE).getString("user_id","");
        Log.d("parent_id",String.valueOf(parent_id));

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The back icon behaves exactly like the system Back key.
               onBackPressed();
            }
        });
        // createFromAsset throws a RuntimeException if the font file is missing from assets.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Text-Regular.otf");
        // This is the same view as tv, looked up again.
        TextView payment_TextView = findViewById(R.id.payment_textview);
        payment_TextView.setTypeface(type);
        setText();
    }

    private void setText() {
        tv.setText(getResources().getString(R.string.title_payment_string));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the subscribe button is handled; any other view id falls through and does
            // nothing.
            case R.id.subscribe_now_btn:
                Uri uri = Uri.parse(subscriptionURL);
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent1);
                break;
        }

    }
}
