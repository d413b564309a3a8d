package in.milanor;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Test support: Robolectric's legacy ImageDecoder shadow has no reader for a file descriptor on SDK 35,
 * so ImageView.setImageURI on a file (as after a crop) found no decoder; this reads the file as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, src);
    }
}
