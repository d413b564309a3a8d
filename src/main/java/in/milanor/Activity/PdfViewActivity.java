/*
 * Downloads a PDF with the download helper in AttachmentActivity on a background task. It then
 * renders the pages on the UI thread with PdfRenderer into ImageViews appended to the pdfPages
 * layout. onCreate reads the extras and makes the folder before starting DownloadPdf, which reads
 * myDir and title. A null file leads to a toast, and a page count of zero from showPages leads to
 * the file's name and size in pdfInfo.
 */
package in.milanor.Activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.R;

import java.io.File;

/**
 * Shows a PDF attachment. The file at the "url" extra is downloaded into the external "school"
 * directory under its name ("url_title"); each page is rendered into an ImageView. When no page
 * can be rendered, the file's name and size are shown instead.
 */
public class PdfViewActivity extends AppCompatActivity {
    LinearLayout pdfPages;
    TextView pdfTitle, pdfInfo;
    ProgressBar progressBar;
    String url, title, type, urlType;
    File myDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);
        init();
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("url_title");
        type = getIntent().getStringExtra("type");
        urlType = getIntent().getStringExtra("url_type");
        pdfTitle.setText(title);
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        myDir = new File(Environment.getExternalStorageDirectory().getPath() + "/school");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        Log.d(type + " " + urlType, "attachment_type");
        new DownloadPdf().execute(url);
    }

    public void init() {
        pdfPages = findViewById(R.id.pdf_pages);
        pdfTitle = findViewById(R.id.pdf_title);
        pdfInfo = findViewById(R.id.pdf_info);
        progressBar = findViewById(R.id.pdf_progress);
    }

    /**
     * Renders every page of the file into its own ImageView. Returns the number of pages shown,
     * 0 when the file cannot be rendered.
     */
    private int showPages(File file) {
        int shown = 0;
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);
            // Pages are opened one at a time, and each is closed before the next, because
            // PdfRenderer allows only one open page.
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The bitmap takes the page's size in points, e.g. a 612 by 792 page gives a 612
                // by 792 bitmap at 4 bytes per pixel.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // The bitmap is filled white first because render draws over it, and areas the
                // page leaves transparent would otherwise not look like paper.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView pageView = new ImageView(this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                // Views are added as each page finishes. A failure on page 3 therefore leaves
                // pages 1 and 2 on screen and returns 2.
                pdfPages.addView(pageView);
                shown++;
            }
            renderer.close();
        } catch (Exception e) {
            Log.e("PdfViewActivity", "Unable to render " + e);
        }
        return shown;
    }

    class DownloadPdf extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... Url) {
            return AttachmentActivity.download(Url[0], myDir, title);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            progressBar.setVisibility(View.GONE);
            if (file == null) {
                Toast.makeText(PdfViewActivity.this, "Unable to open the attachment.", Toast.LENGTH_SHORT).show();
            } else if (showPages(file) == 0) {
                // Reached when a file was saved but no page rendered. pdfInfo is made visible only
                // in this case.
                pdfInfo.setText(file.getName() + "\n" + file.length() + " bytes");
                pdfInfo.setVisibility(View.VISIBLE);
            }
        }
    }
}
