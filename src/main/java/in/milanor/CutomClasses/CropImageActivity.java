/*
 * Opens the cropper library's crop screen for one image, with guidelines and multi-touch on,
 * saving the result as PNG at quality 80.
 */
package in.milanor.CutomClasses;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class CropImageActivity {

    public static void startCropImageActivity(Uri imageUri, Context cntxt)
    {
        // cntxt must be an Activity or the cast in start fails, and the crop result returns to
        // that activity.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setOutputCompressQuality(80)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .start((Activity) cntxt);
    }

}
