package in.milanor.CutomClasses;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*

1)Below Function used to store an Image in the app's private folder on the device.
   storeimageIntoFile();
2)Below Function used to load an Image from that folder.
   loadImagefromStorage();
3)Below function is used to build the png file name of an Image from its url.
   imageName();
4)Below function ie used to get the Currents Date in particular format.
   public static String currentDateFormat ();

5)below function is used to delete folder that is used to store images.
    deleteFolder();
 */


public class StoreAndFetchImageFromFile {

    /**
     * Every getInstance call overwrites this context, and all static helpers below use it.
     * getInstance must run before any of them, or building the ContextWrapper fails.
     */
    static Context cntxt;
    static StoreAndFetchImageFromFile storeAndFetchImageFromFile = null;

    public static StoreAndFetchImageFromFile getInstance(Context context) {
        cntxt = context;
        if (storeAndFetchImageFromFile == null) {
            synchronized (context) {
                if (storeAndFetchImageFromFile == null)
                    storeAndFetchImageFromFile = new StoreAndFetchImageFromFile();
            }
        }
        return storeAndFetchImageFromFile;
    }


    //Function used to get current time in particular format.
    public static String currentDateFormat() {

        // date format//
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        // Format is eight date digits, then hour, minute and second on a 24-hour clock, joined by
        // underscores, in the default locale and time zone.
        return sdf.format(new Date());
    }


    // Use for getting Image URI of an image in the app's private folder.

    public static Uri getImageUri(String imageName) {

        ContextWrapper cw = new ContextWrapper(cntxt);
        // getDir creates this private directory if it does not exist yet.
        File directory = cw.getDir("milanor", Context.MODE_PRIVATE);
        File mypath = new File(directory, imageName);

        return Uri.fromFile(mypath);

    }


    //Function used to get name of image for storing it in file directory.

    public static String imageName(String url) {

        // Keeps the part after the last '/', or the whole string if there is none. Only text
        // before the first dot survives: "a/b/photo.v2.jpg" gives "photo.png", and ".jpg" gives
        // ".png".
        String filename = url.substring(url.lastIndexOf('/') + 1);
        String[] tmps = filename.split("[.]");
        return tmps[0] + ".png";
    }

    // Function used to store image into file directory.
    public static void storeimageIntoFile(Bitmap bmp, String imageName) {

        ContextWrapper cw = new ContextWrapper(cntxt);
        File directory = cw.getDir("milanor", Context.MODE_PRIVATE);
        File mypath = new File(directory, imageName);

        FileOutputStream fos = null;
        try {
            // A file with the same name is overwritten. Failures are only printed, so callers get
            // no signal.
            fos = new FileOutputStream(mypath);
// Use the compress method on the BitMap object to write image to the OutputStream
            bmp.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    // This function is used to delete the folder.
    public void deleteFolder() {
        ContextWrapper cw = new ContextWrapper(cntxt);
        File directory = cw.getDir("milanor", Context.MODE_PRIVATE);

        try {
            if (directory.exists()) {
                // A folder is deleted only once it is empty, so the stored images go first.
                for (File image : directory.listFiles()) {
                    image.delete();
                }
                Log.d("delete_Folder ?", String.valueOf(directory.delete()));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Function used to load Image from file directoty and return
    public static Bitmap loadImagefromStorage(String name) {
        ContextWrapper cw = new ContextWrapper(cntxt);
        File directory = cw.getDir("milanor", Context.MODE_PRIVATE);
        try {
            File f = new File(directory.getAbsolutePath(), name);
            // A missing file is caught and gives null. A file that is not an image also yields
            // null from decodeStream.
            return BitmapFactory.decodeStream(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // Function used to load Image from file directoty, halved in size if it is large, and return.
    public static Bitmap loadImagefromStorageWithCompresion(String name) {
        ContextWrapper cw = new ContextWrapper(cntxt);
        File directory = cw.getDir("milanor", Context.MODE_PRIVATE);
        Bitmap bit = null;

        try {
            File finput = new File(directory.getAbsolutePath(), name);
            Bitmap decoded = BitmapFactory.decodeStream(new FileInputStream(finput));
            bit = decoded;
            int height = decoded.getHeight();
            int width = decoded.getWidth();

            // Halves both sides once when the image is taller than 500 or wider than 800. For
            // example, 1000x600 becomes 500x300 and 1600x1200 becomes 800x600. An undecodable file
            // makes getHeight throw, which is caught and gives null.
            if (height > 500 || width > 800) {
                decoded = Bitmap.createScaledBitmap(decoded, width / 2, height / 2, true);

                bit = decoded;
            }

        } catch (Exception e) {
            e.printStackTrace();
            bit = null;
        }

        return bit;
    }



    //Function used to read the size of an image without loading it.
    private void getDropboxIMGSize(Uri dropbox) {

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions into outHeight and outWidth; no pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(dropbox.getPath()).getAbsolutePath(), bounds);
        final int h = bounds.outHeight;
        final int w = bounds.outWidth;
    }


    // Save Image on External drive

    public static void saveImageToExternal (Bitmap finalBitmap, String image_name){

        // Writes under the shared external storage root, not the private folder. Any existing file
        // named image_name + ".png" is deleted first.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/milanor");
        myDir.mkdirs();
        String fname = image_name + ".png";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Builds the same path saveImageToExternal writes to and creates the folder, but no file. The
     * Uri may point to nothing yet.
     */
    public static Uri getImageUriExternal (String image_name){

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/milanor");
        myDir.mkdirs();
        String fname = image_name + ".png";
        File file = new File (myDir, fname);

        return Uri.fromFile(file);
    }




    public static Bitmap compressedBitmap (String name) {

        ContextWrapper cw = new ContextWrapper(cntxt);
        File directory = cw.getDir("milanor", Context.MODE_PRIVATE);
        Bitmap bit = null;

        try {
            File actualImage = new File(directory.getAbsolutePath(), name);

             // Scales the stored file to fit within 100x100, PNG at quality 50. Any failure is
             // logged and gives null.
             bit = new Compressor(cntxt)
                    .setMaxWidth(100)
                    .setMaxHeight(100)
                    .setQuality(50)
                    .setCompressFormat(Bitmap.CompressFormat.PNG)
                    .compressToBitmap(actualImage);



        } catch (java.io.FileNotFoundException e1) {

            Log.d("FileException_e1: ", e1.getMessage());
            e1.printStackTrace();
        } catch (IOException e2) {
            Log.d("FileException_e2: ", e2.getMessage());
            e2.printStackTrace();
        } catch (Exception e3) {
            Log.d("FileException_e3: ", e3.getMessage());
            e3.printStackTrace();
        }


        return bit;
    }


    public static String getAttachmentType(String url) {

        // Returns the text after the last dot of the last path segment: "docs/report.pdf" gives
        // "pdf". A name without a dot is returned whole.
        String filename = url.substring(url.lastIndexOf('/') + 1);
        String[] tmps = filename.split("[.]");
        return tmps[tmps.length-1];
    }
}
