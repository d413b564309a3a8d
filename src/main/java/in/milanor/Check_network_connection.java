/*
 * Holds the user on a no-network screen until a connection exists. Retry checks the active network
 * and closes the screen once it is connected, or else shows a toast. Back sends the user to the
 * device home screen instead of leaving this screen.
 */
package in.milanor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Check_network_connection extends AppCompatActivity {


    boolean exit=false;

    Button retry_net_connect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_network_connection);


        retry_net_connect = findViewById(R.id.button_net_retry);

        retry_net_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ConnectivityManager conMng = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no default network, so the null
                // check comes before isConnected.
                NetworkInfo ninfo = conMng.getActiveNetworkInfo();

                if (ninfo != null && ninfo.isConnected())
                {
                   finish();
                }
                else
                {
                    Toast.makeText(Check_network_connection.this,"Network not available.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

     @Override
    public void onBackPressed() {
         Intent homeIntent = new Intent(Intent.ACTION_MAIN);
         homeIntent.addCategory(Intent.CATEGORY_HOME);
         homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(homeIntent);
     }
}
