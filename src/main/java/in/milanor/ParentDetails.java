/*
 * Loads the parent's row once in onCreate, fills the text fields and preselects the blood group,
 * then waits on two flows. The photo flow runs from a source dialog, which records a choice in
 * start_Intent, to a gallery or camera activity, then to the cropper; only the cropper's result
 * sets selectedimagepath. The Save flow reads the fields and the spinner, checks them, writes the
 * row, and stores the photo only when a cropped path exists and decodes. Nothing reaches the
 * database before Save, so backing out discards a new picture as well as edited text.
 */
package in.milanor;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;

import in.milanor.CutomClasses.CropImageActivity;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;

import java.util.Arrays;

/**
 * Edit form for the signed-in parent's profile, the counterpart of DriverEditProfile. Fields come
 * from the local Parent_Info row; Save writes them back with updateParentData and a new photo as
 * "<parent_id>.png", then returns to ParentProfile, which reloads in onStart.
 */
public class ParentDetails extends AppCompatActivity {
    EditText etname, etcontact, etaddress;
    Spinner etbloodgroup;
    ImageView parentimage;
    String parent_id;
    /**
     * Path of the last cropped picture. It stays null until a crop succeeds, and Save stores a
     * photo only while it is set.
     */
    String selectedimagepath;
    /**
     * Holds the stored group while the form loads, for the spinner preselection, and is replaced
     * by the spinner's current item when Save runs.
     */
    String selected_blood_group;
    /**
     * 0 means no choice, 1 gallery, 2 camera. The radio buttons set it and the Ok button reads it.
     */
    int start_Intent = 0;
    /**
     * Request codes that onActivityResult compares against to tell a gallery result from a camera
     * result.
     */
    int PICK_FROM_GALLERY = 102;
    int CAPTUE_IMAGE_USING_CAMERA = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_details);

        // setStatusBarColor only exists from API 21, and the translucent flag must be cleared for
        // the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // Falls back to an empty string when no user is saved. The same id keys the database row
        // and forms the photo's file name on Save.
        parent_id = getSharedPreferences("detail_shared_prep", MODE_PRIVATE).getString("user_id", "");

        etname = findViewById(R.id.parentnameedit);
        etcontact = findViewById(R.id.parentcontactedit);
        etaddress = findViewById(R.id.parentaddressedit);
        etbloodgroup = findViewById(R.id.parentbloodgroupedit);
        parentimage = findViewById(R.id.parentimageedit);

        Cursor data = ParentDBHelper.getInstance(this).getparentinfo(parent_id);
        // Only the first row is read. With no row, the fields stay empty and the spinner falls
        // back to the first group.
        if (data.moveToFirst()) {
            etname.append(String.valueOf(data.getString(data.getColumnIndex("Name"))));
            etcontact.append(String.valueOf(data.getString(data.getColumnIndex("Contact"))));
            etaddress.append(String.valueOf(data.getString(data.getColumnIndex("Address"))));
            selected_blood_group = data.getString(data.getColumnIndex("bloodgroup"));
            String imageName = data.getString(data.getColumnIndex("ImageName"));
            // The column can hold null, an empty string or the literal text "null", and all three
            // mean no stored photo.
            if (imageName != null && !imageName.isEmpty() && !imageName.equals("null")) {
                Bitmap b = StoreAndFetchImageFromFile.getInstance(this).loadImagefromStorageWithCompresion(imageName);
                // A file that is missing or cannot be decoded gives null, and the layout's default
                // picture then stays.
                if (b != null)
                    parentimage.setImageBitmap(b);
            }
        }
        // The cursor is closed here, so every value needed later must be copied out above.
        data.close();

        // This order fixes the spinner positions that indexOf maps the stored group onto; for
        // example, "O+" sits at index 4.
        String[] bloodgroupstatus = {"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.myspinner, bloodgroupstatus);
        adapter.setDropDownViewResource(R.layout.myspinner);
        etbloodgroup.setAdapter(adapter);
        // indexOf gives -1 for a value not in the list, which leaves the first group selected.
        etbloodgroup.setSelection(Math.max(0, Arrays.asList(bloodgroupstatus).indexOf(selected_blood_group)));

        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.floatingActionButtoneditparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. The radio buttons only record a choice, and
                // nothing starts until Ok is pressed.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ParentDetails.this);
                View pictureView = getLayoutInflater().inflate(R.layout.takepic, null);
                alertDialog.setView(pictureView);
                alertDialog.setTitle("Select Picture");
                RadioButton gallery = pictureView.findViewById(R.id.gallery);
                RadioButton camera = pictureView.findViewById(R.id.camera);
                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        start_Intent = 1;
                    }
                });
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        start_Intent = 2;
                    }
                });
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (start_Intent == 1) {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // resolveActivity returns null when no installed app can handle the
                            // intent, so the toast replaces a launch that would throw
                            // ActivityNotFoundException.
                            if (pickIntent.resolveActivity(getPackageManager()) != null)
                                startActivityForResult(pickIntent, PICK_FROM_GALLERY);
                            else
                                Toast.makeText(ParentDetails.this, "No application found to pick images.", Toast.LENGTH_LONG).show();
                        } else if (start_Intent == 2) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (cameraIntent.resolveActivity(getPackageManager()) != null)
                                startActivityForResult(cameraIntent, CAPTUE_IMAGE_USING_CAMERA);
                            else
                                Toast.makeText(ParentDetails.this, "No application found for Camera.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ParentDetails.this, "Please select an option.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the choice, so reopening the dialog and pressing Ok at
                        // once asks the user to choose again.
                        start_Intent = 0;
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        });

        // Save: name, address and a 10-character contact are required; the photo is optional.
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etname.getText().toString().trim();
                String contact_number = etcontact.getText().toString().trim();
                String address = etaddress.getText().toString().trim();
                selected_blood_group = (String) etbloodgroup.getSelectedItem();
                // Checks run in order, so an empty name or address is reported before the contact
                // length. The length is counted after trimming, so "9876543210" passes while
                // "+919876543210", at 13 characters, is rejected.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
                    Toast.makeText(ParentDetails.this, "All fields are required.", Toast.LENGTH_SHORT).show();
                } else if (contact_number.length() != 10) {
                    Toast.makeText(ParentDetails.this, "Invalid contact no.", Toast.LENGTH_SHORT).show();
                } else {
                    ParentDBHelper.getInstance(ParentDetails.this).updateParentData(parent_id, name, null, contact_number, address, selected_blood_group);
                    // The photo is decoded from the cropped file only when a crop happened; a null
                    // bitmap skips both the file write and the image column update.
                    Bitmap bmp = selectedimagepath == null ? null : BitmapFactory.decodeFile(selectedimagepath);
                    if (bmp != null) {
                        // The file name comes from the id, so parent "42" gets "42.png", and the
                        // next line points the row at that name.
                        StoreAndFetchImageFromFile.getInstance(ParentDetails.this).storeimageIntoFile(bmp, parent_id + ".png");
                        ParentDBHelper.getInstance(ParentDetails.this).updateParentImage(parent_id, parent_id + ".png");
                    }
                    Toast.makeText(ParentDetails.this, "Profile updated.", Toast.LENGTH_SHORT).show();
                    // finish returns to the screen below, which reloads the stored data itself.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture, or one with no data, falls through without touching the
        // picture.
        if (resultCode == RESULT_OK && data != null) {
            // A picked or captured picture goes through the cropper; the cropped file is saved.
            if (requestCode == PICK_FROM_GALLERY) {
                CropImageActivity.startCropImageActivity(data.getData(), this);
            }
            if (requestCode == CAPTUE_IMAGE_USING_CAMERA) {
                // With no output URI given, the camera returns only a small thumbnail bitmap in
                // the "data" extra. It is written to external storage under a fixed name so that
                // the cropper can receive a Uri.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(bitmap, "154789632");
                Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");
                CropImageActivity.startCropImageActivity(imageUri, this);
            }
            // The cropper reports back under its own request code, so this check is independent of
            // the two above.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (result != null) {
                    // Only the path is kept and a preview shown; the picture is written on Save.
                    selectedimagepath = result.getUri().getPath();
                    parentimage.setImageURI(result.getUri());
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // A crop error reaches this branch because its result code is not RESULT_OK, and the
            // error message is shown to the user.
            Toast.makeText(this, "Cropping failed: " + CropImage.getActivityResult(data).getError(), Toast.LENGTH_LONG).show();
        }
    }
}
