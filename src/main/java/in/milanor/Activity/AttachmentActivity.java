/*
 * Downloads an image attachment on a background task and shows it when done. onCreate reads the
 * intent extras and makes sure the folder exists before starting DownloadAttachment. The static
 * download helper is also used by PdfViewActivity. Back on the UI thread, the progress bar is
 * hidden and the saved file is decoded into the ImageView.
 */
package in.milanor.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows an image attachment. The file at the "url" extra is downloaded into the external "school"
 * directory under its name ("url_title") and shown in an ImageView.
 */
public class AttachmentActivity extends AppCompatActivity {
    ImageView attachmentImage;
    TextView attachmentTitle;
    ProgressBar progressBar;
    String url, title, type;
    File myDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        // Views must be bound here because title is put into attachmentTitle a few steps later.
        init();
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("url_title");
        type = getIntent().getStringExtra("type");
        attachmentTitle.setText(title);
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // If the folder cannot be made, download later fails and returns null, so the user sees
        // the failure toast.
        myDir = new File(Environment.getExternalStorageDirectory().getPath() + "/school");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        Log.d(String.valueOf(type), "attachment_type");
        // The task reads myDir and title from the activity, so both must be set before execute.
        new DownloadAttachment().execute(url);
    }

    public void init() {
        attachmentImage = findViewById(R.id.attachment_image);
        attachmentTitle = findViewById(R.id.attachment_title);
        progressBar = findViewById(R.id.attachment_progress);
    }

    /** Downloads url into dir under the last part of title; null when it fails. */
    static File download(String url, File dir, String title) {
        // Only the last part of the name is used, so the file stays in dir.
        File target = new File(dir, new File(title).getName());
        try {
            // FileOutputStream truncates, so a file of the same name already in dir is
            // overwritten.
            InputStream is = new URL(url).openStream();
            OutputStream output = new FileOutputStream(target);
            byte data[] = new byte[1024];
            int count;
            while ((count = is.read(data)) != -1) {
                output.write(data, 0, count);
            }
            is.close();
            output.close();
            return target;
        } catch (IOException e) {
            Log.e("ERROR DOWNLOADING", "Unable to download" + e.getMessage());
            return null;
        }
    }

    class DownloadAttachment extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... Url) {
            // Only the first URL passed to execute is used.
            return download(Url[0], myDir, title);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            progressBar.setVisibility(View.GONE);
            // decodeFile gives null for a file that is not an image. A failed download and a
            // non-image file therefore end in the same toast.
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                attachmentImage.setImageBitmap(bitmap);
            } else {
                Toast.makeText(AttachmentActivity.this, "Unable to open the attachment.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
