/*
 * Shows a text file fetched from the URL in the "url" extra, titled with "url_title", and lets the
 * user save it to external storage. onCreate asks for write permission, starts readtextfile to
 * load the text into textMsg, and prepares a "school" folder under external storage. The download
 * menu item runs DownloadFile, which streams the same URL into that folder under the title name
 * with a horizontal progress dialog. That dialog lives in mProgressDialog, which dismiss_Dialog
 * clears on pause and destroy, so tasks check it for null before use.
 */
package in.milanor.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.CutomClasses.ModifyActionBar;
import in.milanor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TextActivity extends AppCompatActivity {
    ProgressDialog mProgressDialog;
    TextView textMsg;
    TextView textPrompt;
    /**
     * Both the text loader and the download task read this same URL.
     */
    String txtURl;
    /**
     * Used as the action bar title and as the saved file's name, so it must be a plain file name.
     */
    String title;
    /**
     * Target folder for downloads; built from the external storage path in onCreate.
     */
    File myDir;
    String filepath;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        Window window = getWindow();
        init();
        txtURl = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("url_title");
        final ActionBar abar = getSupportActionBar();
        LayoutInflater layoutInflater = getLayoutInflater();
        final View viewActionBar = layoutInflater.inflate(R.layout.actionbar, null);
        ModifyActionBar.getInstance();
        ModifyActionBar.modifyActionBar(abar, viewActionBar, title, window, TextActivity.this);
        // Returns at once; on newer devices the grant arrives asynchronously, so the loading and
        // folder steps below run without waiting for it.
        haveStoragePermission();
        new readtextfile().execute(txtURl);
        filepath = Environment.getExternalStorageDirectory().getPath();
        Log.d(filepath,"path file");
        // mkdirs can fail here while permission is not yet granted, which is why DownloadFile
        // calls it again.
        myDir = new File(filepath + "/school");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }


    }

    public void init() {
        textMsg = findViewById(R.id.textmsg);

    }

    private void dismiss_Dialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onPause() {
        // Also clears the download dialog; the task keeps running and later checks for null before
        // touching it.
        dismiss_Dialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismiss_Dialog();
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download_icon:
                // Each tap starts a new download of the same URL into the same file name.
                new DownloadFile().execute(txtURl);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

        }
        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    public boolean haveStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission error", "You have permission");
                return true;
            } else {

                Log.e("Permission error", "You have asked for permission");
                // Request code 1 identifies this request; the user's answer is delivered
                // asynchronously.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;        //permission will be granted after user will approve
            }
        } else { //you dont need to worry about these stuff below api level 23
            // Below API 23 the permission is granted at install time, so no runtime check is
            // needed.
            Log.e("Permission error", "You already have the permission");
            return true;
        }
    }

    class DownloadFile extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(TextActivity.this);
            mProgressDialog.setMessage("Downloading, Please Wait!");
            mProgressDialog.setIndeterminate(false);
            // With a maximum of 100, the values sent from doInBackground are read as percentages.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A non-null result is the saved file's path; null means any step failed.
            Toast.makeText(TextActivity.this,s != null ? "file downloaded" : "Unable to download the file.",Toast.LENGTH_SHORT).show();
            // the dialog is cleared when the activity is paused
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... Url) {
            try {
                File target = new File(myDir, title);
                // Canonical paths resolve "..", so a title like "../x" points outside myDir and is
                // refused; the exception is caught below and the task returns null.
                if (!target.getCanonicalPath().startsWith(myDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + title);
                }
                URL url = new URL(Url[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // The total size is the divisor for the percentage below.
                int lenghtOfFile = conexion.getContentLength();

                // A second stream is opened from the URL for the actual bytes; the connection
                // above is used only for the length.
                InputStream is = url.openStream();
                // Made here too: in onCreate it fails while storage is not granted yet.
                myDir.mkdirs();
                OutputStream output = new FileOutputStream(target);

                byte data[] = new byte[1024];

                long total = 0;
                int count;

                // read returns -1 at end of stream; count can be below 1024 for the last chunk, so
                // only count bytes are written.
                while ((count = is.read(data)) != -1) {
                    total += count;
                    int progress_temp = (int) total * 100 / lenghtOfFile;
                    // Posts the same percentage 21 times (i from 0 to 100 in steps of 5) with 10
                    // ms sleeps, so every chunk takes at least about 210 ms.
                    for (int i = 0; i <= 100; i = i + 5) {

                        // Example: after 512 of 2048 bytes, 512 * 100 / 2048 gives 25 percent.
                        publishProgress((int) ((total * 100) / lenghtOfFile));

                        try {
                            Thread.sleep(10);

                        } catch (InterruptedException e) {
                            Log.d("Failure", "sleeping failure");

                        }
                    }
                    output.write(data, 0, count);
                }

                is.close();
                output.close();
                // The path is returned only after both streams close; onPostExecute uses it only
                // as a non-null success marker.
                return target.getPath();
            } catch (Exception e) {
                Log.e("ERROR DOWNLOADING", "Unable to download" + e.getMessage());
            }


            // Null tells onPostExecute that nothing was saved.
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(progress[0]);
            }
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Reads the whole response on a background thread, line breaks included.
     */
    public class readtextfile extends AsyncTask<String, Integer, String> {
        /**
         * A separate, plain dialog for loading the text, kept apart from the download dialog in
         * mProgressDialog.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            StringBuilder response = new StringBuilder();
            try {
                URL url = new URL(params[0]);
                BufferedReader in1 = new BufferedReader(new InputStreamReader(url.openStream()));
                int c;
                while ((c = in1.read()) != -1) {
                    response.append((char) c);
                }
                in1.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On a bad URL or read failure, whatever was read so far, possibly an empty string, is
            // still shown.
            return response.toString();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(TextActivity.this);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Closes both the shared download dialog and this task's own dialog.
            dismiss_Dialog();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.d("Response", "Response is " + result);
            // Shows the full text as read, line breaks included.
            textMsg.setText(result);
        }
    }
}
