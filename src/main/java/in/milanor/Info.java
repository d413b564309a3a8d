/*
 * Fills the info screen from the package manager, taking the label from the application info and
 * the version name from the package's own PackageInfo; the back button then acts like the system
 * back key.
 */
package in.milanor;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Info screen opened from both drawers: shows the app's name and its installed version.
 */
public class Info extends AppCompatActivity {
    ImageView back;
    TextView app_name_TV, version_TV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        back = findViewById(R.id.backbutton);
        app_name_TV = findViewById(R.id.info_app_name);
        version_TV = findViewById(R.id.info_version);

        PackageManager pm = getPackageManager();
        app_name_TV.setText(pm.getApplicationLabel(getApplicationInfo()));
        // Looking up the app's own package name is not expected to fail; if it does, only the
        // trace is logged and the version text keeps the layout's default.
        try {
            version_TV.setText(pm.getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onBackPressed instead of finish keeps this button in step with the
                // hardware back key.
                onBackPressed();
            }
        });
    }
}
