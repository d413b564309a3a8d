/*
 * Startup screen that turns on crash reporting, colours the status bar and makes sure five runtime
 * permissions are granted before moving on to LoginActivity. If they are all granted, or the
 * device is below API 23, the Task thread waits about 2.5 s and then opens LoginActivity.
 * Otherwise the missing permissions are requested with code 0, and onRequestPermissionsResult
 * either opens LoginActivity at once or shows a dialog offering to ask again or leave. The class
 * also holds a Siren version check whose listener callbacks resume the same Task flow, and an
 * AsyncTask that downloads a list of user ids and pushes a registration reminder to each id's
 * stored token.
 */
package in.milanor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.Jalvibex;
import com.eggheadgames.siren.ISirenListener;
import com.eggheadgames.siren.Siren;
import com.eggheadgames.siren.SirenAlertType;
import com.eggheadgames.siren.SirenVersionCheckType;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.milanor.CutomClasses.SendNotificationToServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splashscreen extends AppCompatActivity {

    String TAG = Splashscreen.class.getCanonicalName();
    private static final String SIREN_JSON_URL = "https://versions.example/versionMeta.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        HashMap<String,Object> options= new HashMap<String,Object>();
        options.put("ShakeToTrigger", false);
        options.put("CrashReport", true);
        options.put("NotificationBarTrigger", false);
        options.put("VideoEnabled", false);
        // The options switch the shake trigger, notification-bar trigger and video off and leave
        // only crash reporting on; this runs first in onCreate, before the permission flow starts.
        Jalvibex.launch(getApplication(), "YOUR_JALVIBEX_APP_TOKEN", options);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("Milanor_app", "SDK_CHECK" + " : " + String.valueOf(Build.VERSION.SDK_INT));
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //Set colour of title bar according to SDK version >= 21 ( Minimum required sdk to work )
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        // Three outcomes: everything granted starts the delayed hand-off, API below 23 starts it
        // regardless, and otherwise the request is made and navigation waits for
        // onRequestPermissionsResult, since no Task is started on that path.
        if (checkAllPermissionGranted()){
            Log.d("Milanor_app", "checkAllPermissionGranted" + String.valueOf(checkAllPermissionGranted()));
            new Thread(new Task()).start();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("Milanor_app", "SDK_LESS" + String.valueOf(Build.VERSION.SDK_INT));
            new Thread(new Task()).start();
        } else {
            Log.d("Milanor_app", "ELSE " + String.valueOf(Build.VERSION.SDK_INT));
            // The boolean result is ignored here; because this branch runs only when some
            // permission is missing, the call always issues a request.
            checkAndRequestPermissions();
        }
    }

    /**
     * Collects only the permissions still missing and requests them together under code 0, which
     * onRequestPermissionsResult handles. Returns true without requesting when nothing is missing,
     * in which case no result callback follows.
     */
    private boolean checkAndRequestPermissions() {
        int permissionCAMERA = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int locationPermission_Fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission_Coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (locationPermission_Fine != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (locationPermission_Coarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),  0);
            return false;
        }
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("RequestCode_1: ", String.valueOf(requestCode));
        // Only request code 0, the one used by checkAndRequestPermissions, is handled; any other
        // code is ignored.
        switch (requestCode) {
            case 0:
                {
                // Re-checks all five permissions instead of reading grantResults, so denying any
                // single one counts as a failure and brings up the dialog.
                if (!checkAllPermissionGranted()) {

                    showMessageOKCancel("You need to allow access to the permissions",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On API 23 and above the missing permissions are requested
                                    // again, and this method runs once more with the new answers.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        checkAndRequestPermissions();
                                }
                            },new DialogInterface.OnCancelListener(){
								@Override
                                public void onCancel(DialogInterface dialog){
                                    // Sends the task to the background and then closes the splash,
                                    // so the app leaves without reaching LoginActivity.
                                    moveTaskToBack(true);
                                    finish();

                                }
								});

                    return;
                } else{
                    Log.d("RequestCode_2: ", String.valueOf(requestCode));
                    // With everything granted the login screen opens at once, without Task's
                    // delay.
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

                break;
                }
        }

    }

    /**
     * The Cancel button closes the dialog and passes it to cancellistener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancellistener)
    {
        // The cancel listener runs only from the Cancel button. It is not registered with
        // setOnCancelListener, so dismissing the dialog any other way calls neither listener and
        // leaves the splash open.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancellistener.onCancel(dialog);
                    }
                }).create().show();
    }

    private boolean checkAllPermissionGranted()
    {
        int permissionCAMERA = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int locationPermission_Fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission_Coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Logs the raw check codes, where 0 is PackageManager.PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED; the result is true only when all five are granted.
        Log.d("Permissions :", "storagePermission: " + storagePermission + " permissionCAMERA: " + permissionCAMERA + " writeStorage:" + writeStorage + " locationPermission_Fine: " + locationPermission_Fine + " locationPermission_Coarse: " + locationPermission_Coarse);
        return storagePermission == PackageManager.PERMISSION_GRANTED &&
        permissionCAMERA == PackageManager.PERMISSION_GRANTED &&
        writeStorage == PackageManager.PERMISSION_GRANTED &&
        locationPermission_Fine == PackageManager.PERMISSION_GRANTED &&
        locationPermission_Coarse ==PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on a plain thread. Values 0 to 50 give 51 sleeps of 50 ms, about 2.55 s, before
     * LoginActivity starts and the splash is finished. An interrupt is printed and the count goes
     * on.
     */
    public class Task implements Runnable {
        @Override
        public void run() {
            for (int i = 0;i <= 50;i++){
                try{

                    Thread.sleep(50);
                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
                // The hand-off happens inside the loop on its last pass, from this background
                // thread rather than the main thread.
                if (i==50){
                       Intent intent = new Intent(Splashscreen.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }


      /**
       * Opens a connection, reads the whole body line by line and returns it. Any exception while
       * connecting or reading is logged and an empty string returned; only closing the stream in
       * finally can throw IOException to the caller.
       */
      private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            while( ( line = br.readLine())  != null){
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // separators.
                sb.append(line);
            }

            data = sb.toString();

            Log.d("downloadUrl", data);

            br.close();

        }catch(Exception e){
            Log.d("Exception", e.toString());
        }finally{
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Sending notification.
     */

    public class SendCompleteRegistrationAsyncTask extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... strings) {
            try {
                String data = downloadUrl("https://dev.example/gogo_app/userinfo.php");
                // downloadUrl returns an empty string, not null, on failure; that string makes the
                // JSONObject constructor throw, and the outer catch swallows it.
                if (data != null) {
                    JSONObject jsonObject = new JSONObject(data);
                    // Continues only when the response has status 1 and a "user_id" array of
                    // integers.
                    if (jsonObject.getInt("status") == 1) {
                        JSONArray userid_Array = jsonObject.getJSONArray("user_id");
                        for (int  i = 0; i<userid_Array.length(); i++) {
                            int user_id = userid_Array.getInt(i);
                            // One read of child_token/<id> per user. The listener runs later,
                            // possibly after doInBackground has already returned, so the catch
                            // below does not cover it.
                            FirebaseDatabase.getInstance().getReference().child("child_token").child(String.valueOf(user_id)).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Log.d("datasnapshotatparenth", String.valueOf(dataSnapshot));
                                    if (dataSnapshot.exists()) {

                                        String title = "Please complete your registration, profile and child profile for better experience: Team Kidtrack";

                                        Object value = dataSnapshot.getValue();
                                        // Assumes the node's value is a map holding a "token"
                                        // string; a node of another shape would make this cast
                                        // throw inside the callback.
                                        String token = (String) ((HashMap<String, Object>) value).get("token");

                                        String activity = "android.intent.action.LoginActivity";

                                        // Pushes the reminder title to that device token together
                                        // with the action string.
                                        new SendNotificationToServer.sendToServer(title,token,activity).execute();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e) {

            }
            // Any exception in the download or parsing is discarded; the return is null because
            // the Void result type carries nothing.
            return null;
        }
    }

    /**
     * Callbacks that end the check without a forced update (skip, cancel, detection without alert,
     * no update, dialog already shown) start Task, so the splash continues to LoginActivity after
     * its delay. onError only logs, so nothing moves on after an error. closeDialogAndProceed
     * opens LoginActivity at once without finishing the splash.
     */
    ISirenListener sirenListener =    new ISirenListener() {
        @Override
        public void onShowUpdateDialog() {
            Log.d("SIREN", "onShowUpdateDialog");
            Log.d(TAG, "onShowUpdateDialog");
        }
        @Override
        public void onLaunchGooglePlay() {
            Log.d("SIREN","onLaunchGooglePlay");
            Log.d(TAG, "onLaunchGooglePlay");
        }
        @Override
        public void onSkipVersion() {
            Log.d("SIREN","onSkipVersion");
            Log.d(TAG, "onSkipVersion");
            new Thread(new Task()).start();
        }
        @Override
        public void onCancel() {
            Log.d("SIREN","onCancel");
            Log.d(TAG, "onCancel");
            new Thread(new Task()).start();
        }
        @Override
        public void onDetectNewVersionWithoutAlert(String message) {
            Log.d("SIREN","onDetectNewVersionWithoutAlert: "+message);
            Log.d(TAG, "onDetectNewVersionWithoutAlert: " + message);
            new Thread(new Task()).start();
        }
        @Override
        public void onError(Exception e) {
            Log.d("SIREN","onError :"+e.getMessage());
            Log.d(TAG, "onError");
            e.printStackTrace();
        }

        @Override
        public void closeDialogAndProceed() {
            Log.d("SIREN","closeDialogAndProceed:");
            startActivity(new Intent(Splashscreen.this, LoginActivity.class));
        }

        @Override
        public void onNoUpdateDetect() {
            Log.d("SIREN", "already updated :");
            Log.d(TAG, "already updated.");
            new Thread(new Task()).start();
        }

        @Override
        public void alreadyShowDialog() {
            Log.d("SIREN" , "alreadyShowDialog : ");
            new Thread(new Task()).start();
        }
    };
static boolean calledAlready = false;


	/**
	 * Registers the listener on the Siren singleton and checks right away against the version
	 * JSON. A major release forces the update dialog, a minor one offers it as optional, and patch
	 * or revision releases show no alert.
	 */
	public void checkCurrentAppVersion() {
		Siren siren = Siren.getInstance(getApplicationContext());
		Log.d("sirenListener",String.valueOf(sirenListener));
		siren.setSirenListener(sirenListener);
		siren.setMajorUpdateAlertType(SirenAlertType.FORCE);
		siren.setMinorUpdateAlertType(SirenAlertType.OPTION);
		siren.setPatchUpdateAlertType(SirenAlertType.NONE);
		siren.setRevisionUpdateAlertType(SirenAlertType.NONE);

        siren.checkVersion(this,
                SirenVersionCheckType.IMMEDIATELY, SIREN_JSON_URL);
	}


}
