// Stand-in for Android Image Cropper's crop screen: shows the image; "Crop" writes it in the asked format and quality to a cache file.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * No aspect ratio or size is asked for, so the crop is the whole image. Answers RESULT_OK with the
 * file's Uri, CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error when the image cannot be read or
 * written, RESULT_CANCELED on back.
 */
public class CropImageActivity extends Activity {

    private Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in);
            if (image == null) {
                throw new IOException("Not an image: " + source);
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        layout.addView(crop);
        ImageView view = new ImageView(this);
        view.setImageBitmap(image);
        layout.addView(view);
        setContentView(layout);
    }

    private void crop() {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(getIntent().getStringExtra(CropImage.EXTRA_FORMAT));
        int quality = getIntent().getIntExtra(CropImage.EXTRA_QUALITY, 90);
        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        try {
            File out = File.createTempFile("cropped", ext, getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                if (!image.compress(format, quality, os)) {
                    throw new IOException("Could not write " + out);
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
            finish();
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
