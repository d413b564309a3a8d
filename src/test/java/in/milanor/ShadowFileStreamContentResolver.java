package in.milanor;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test support: a file's image (ImageView.setImageURI after a crop) is read as a stream, as Robolectric's
 * legacy ImageDecoder can (it has no file-descriptor reader on SDK 35, and closing one needs java.io opened).
 */
@Implements(ContentResolver.class)
public class ShadowFileStreamContentResolver extends ShadowContentResolver {

    @RealObject
    private ContentResolver resolver;

    @Implementation
    protected AssetFileDescriptor openAssetFileDescriptor(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            throw new FileNotFoundException("read as a stream: " + uri);
        }
        return Shadow.directlyOn(resolver, ContentResolver.class, "openAssetFileDescriptor",
                ClassParameter.from(Uri.class, uri), ClassParameter.from(String.class, mode),
                ClassParameter.from(CancellationSignal.class, signal));
    }
}
