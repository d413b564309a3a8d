/*
 * Lets a driver edit their profile. The form is filled from the saved instance state or from the
 * local driver row, and a photo is picked from the gallery or camera and passed through a cropper.
 * Saving validates the fields, updates the local row, then posts everything with a Base64 photo to
 * the server. On a 200 reply the shown photo is cached, approved children are read from Firebase,
 * and fetchParentId asks the server for their parents and notifies them. selectedimagepath links
 * these steps: picker and crop results rewrite it and saving requires it, while the shared loading
 * dialog is closed by whichever callback ends the chain, or by onDestroy.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.theartofdev.edmodo.cropper.CropImage;

import in.milanor.CutomClasses.CropImageActivity;
import in.milanor.CutomClasses.SendNotificationforDelete;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.GetSet_OtherNotification;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverEditProfile extends AppCompatActivity {
    TextView childnames;
    EditText etname, etfathername, etaddress, etcontact, etlicence, etaadhar, etRegistrationNo, etTypeofVehicle;
    Spinner etbloodgroup, etAcAvailable;
    ImageView driverimage;
    RadioGroup radiogroup;
    /**
     * Read from shared preferences in onCreate; it keys the local driver row, the server post, the
     * Firebase paths and the cached photo file name user_id + ".png".
     */
    String user_id;
    /**
     * Local file path of the photo to upload; null or empty blocks saving. onCreate fills it from
     * the saved state or the stored image, and onActivityResult replaces it after gallery, camera
     * or crop results.
     */
    String selectedimagepath;
    /**
     * Picture source chosen in the dialog: 0 none, 1 gallery, 2 camera. Cancel resets it to 0 but
     * Ok leaves it as is, so a reopened dialog still acts on the earlier choice until a new one is
     * tapped.
     */
    int start_Intent = 0;
    /**
     * Relative endpoint handed to APIHandler by fetchParentId.
     */
    private String Request_Parent_url = "api.php?action=getChild";
    /**
     * Shared progress dialog opened by the upload task's onPreExecute; every closer checks for
     * null and clears it, so a second close does nothing.
     */
    ProgressDialog loading;
    /**
     * Request codes that onActivityResult uses to tell gallery, camera and system crop results
     * apart.
     */
    int PICK_FROM_GALLERY = 102;
    int CAPTUE_IMAGE_USING_CAMERA = 103;
    int CROP_IMAGE_USING_DEFAULT_APPS = 105;
    /**
     * Current spinner values, set from the stored row (the blood group also from saved state) and
     * then kept in step by the listeners added in onResume; both are sent on save.
     */
    String selected_blood_group;
    String selected_Ac_Avail;
    char space = ' ';
    FloatingActionButton takepic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_edit_profile);

        // Colours the status bar; the flag pair lets the window draw its own bar background, which
        // setStatusBarColor needs, and these calls exist only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }
        // An absent user_id reads as the empty string, not null.
        SharedPreferences sharedpreferences = getSharedPreferences("detail_shared_prep", Context.MODE_PRIVATE);
        user_id = sharedpreferences.getString("user_id", "");

        // One typeface is loaded from assets and applied to the text fields; the spinners keep
        // their layout font.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Text-Regular.otf");
        childnames = findViewById(R.id.textView23);
        childnames.setTypeface(type);
        etname = findViewById(R.id.etname);
        etname.setTypeface(type);
        etfathername = findViewById(R.id.etfather);
        etfathername.setTypeface(type);
        etaddress = findViewById(R.id.etaddress);
        etaddress.setTypeface(type);
        etbloodgroup = findViewById(R.id.etbloodgroup);
        etcontact = findViewById(R.id.etcontact);
        etcontact.setTypeface(type);
        etlicence = findViewById(R.id.etlicence);
        etlicence.setTypeface(type);

        etaadhar = findViewById(R.id.etaadhar);
        etaadhar.setTypeface(type);
        etRegistrationNo = findViewById(R.id.etregistrationno);
        etRegistrationNo.setTypeface(type);
        etTypeofVehicle = findViewById(R.id.ettype_of_veh);
        etTypeofVehicle.setTypeface(type);
        etAcAvailable = findViewById(R.id.etac_avai);

        etaadhar = findViewById(R.id.etaadhar);
        etaadhar.setTypeface(type);


        driverimage = findViewById(R.id.driverimageedit);

        takepic = findViewById(R.id.floatingActionButtoneditdriver);
        // Opens a dialog with two radio buttons; tapping one only records the choice in
        // start_Intent, and the Ok button then launches the matching activity.
        takepic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DriverEditProfile.this);
                View dialogView = getLayoutInflater().inflate(R.layout.takepic, null);
                alertDialog.setView(dialogView);
                alertDialog.setTitle("Select Picture");
                RadioButton gallery = dialogView.findViewById(R.id.gallery);
                RadioButton camera = dialogView.findViewById(R.id.camera);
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

                        // Each launch happens only if some app can handle the intent, since
                        // resolveActivity returning null means startActivityForResult would throw
                        // ActivityNotFoundException.
                        if (start_Intent == 1) {

                            Intent m = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            if (m.resolveActivity(getPackageManager()) != null)
                                startActivityForResult(m, PICK_FROM_GALLERY);

                            else {
                                Toast.makeText(DriverEditProfile.this, "No application found to pick images.", Toast.LENGTH_LONG).show();
                            }
                        } else if (start_Intent == 2) {
                            Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (in1.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(in1, CAPTUE_IMAGE_USING_CAMERA);
                            } else {
                                Toast.makeText(DriverEditProfile.this, "No application found for Camera.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(DriverEditProfile.this, "Please select an option.", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start_Intent = 0;
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        });


        // After a recreation the typed values come from the bundle written by onSaveInstanceState,
        // so the keys here must match those written there; the local table is read only on a fresh
        // start.
        if (savedInstanceState != null) {
            selectedimagepath = savedInstanceState.getString("imageUri");
            if (selectedimagepath != null && !selectedimagepath.isEmpty()) {
                // The preview is decoded straight from the file path kept in the bundle.
                Bitmap myBitmap = BitmapFactory.decodeFile(selectedimagepath);
                driverimage.setImageBitmap(myBitmap);
            }
            etname.append(savedInstanceState.getString("name"));
            etfathername.append(savedInstanceState.getString("father"));
            etaddress.append(savedInstanceState.getString("child_address"));
            etcontact.append(savedInstanceState.getString("contact_number"));
            etlicence.append(savedInstanceState.getString("licence"));
            etaadhar.append(savedInstanceState.getString("adhar_number"));
            selected_blood_group = savedInstanceState.getString("blood_group");
            etRegistrationNo.setText(savedInstanceState.getString("registrartion_no"));
            etTypeofVehicle.setText(savedInstanceState.getString("vehicle_no"));

        } else {
            // Fresh start: the form is filled from the driver's local row; an empty cursor leaves
            // the form blank and selectedimagepath null, so a photo must be picked before saving.
            DriverDBHelper driverDBHelper = DriverDBHelper.getInstance(this);
            Cursor data = driverDBHelper.getdriverinfo(user_id);
            if (data.getCount() == 0 || !data.moveToFirst()) {

            } else {
                String names = data.getString(data.getColumnIndex("Name"));
                Log.d("namekivalue", String.valueOf(names));
                String fathername = data.getString(data.getColumnIndex("Fathername"));
                String addressparent = data.getString(data.getColumnIndex("Address"));
                String Contact = data.getString(data.getColumnIndex("Contact"));
                String licence = data.getString(data.getColumnIndex("Licenceno"));
                String aadhars = data.getString(data.getColumnIndex("Aadharno"));
                selected_blood_group = data.getString(data.getColumnIndex("bloodgroup"));
                String registrationno = data.getString(data.getColumnIndex("registration_number"));
                String type_of_vehicle = data.getString(data.getColumnIndex("type_of_vehicle"));
                selected_Ac_Avail = data.getString(data.getColumnIndex("ac_available"));
                etname.append(String.valueOf(names));
                etfathername.append(String.valueOf(fathername));
                etaddress.append(String.valueOf(addressparent));
                etaadhar.setText(aadhars);
                etlicence.append(String.valueOf(licence));
                etcontact.append(String.valueOf(Contact));
                etRegistrationNo.setText(registrationno);
                etTypeofVehicle.setText(type_of_vehicle);

                String imageName = data.getString(data.getColumnIndex("ImageName"));
                // The stored name may be the text "null", which counts as no image.
                if ((imageName != null) && !(imageName.isEmpty()) && !(imageName.equals("null"))) {

                    // When the stored photo loads, its path becomes the upload source, so the
                    // driver can save without picking a new photo; if it fails to load, saving
                    // needs a new picture.
                    Bitmap bmp = StoreAndFetchImageFromFile.getInstance(this).loadImagefromStorageWithCompresion(imageName);
                    if (bmp != null) {
                        driverimage.setImageBitmap(bmp);
                        Uri uriPath = StoreAndFetchImageFromFile.getInstance(this).getImageUri(imageName);
                        selectedimagepath = getPath(uriPath);
                    } else {
                        selectedimagepath = null;
                    }
                }
            }
        }


        // Save handler: all text fields must be filled, a photo path set, the contact exactly 10
        // characters (the <= 10 and >= 10 pair) and the aadhar field at least 12 characters.
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final String name = etname.getText().toString().trim();
                final String father_name = etfathername.getText().toString().trim();
                final String address = etaddress.getText().toString().trim();
                final String contact_number = etcontact.getText().toString().trim();
                final String license_number = etlicence.getText().toString().trim();
                final String aadhar_number = etaadhar.getText().toString().trim();
                final String RegisteredNo = etRegistrationNo.getText().toString().trim();
                final String VehicleType = etTypeofVehicle.getText().toString().trim();

                // The contact check looks only at length after trimming the ends, e.g. "98765
                // 4321" is 10 characters and passes, while "12345" fails.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(father_name)
                        && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(license_number) && selectedimagepath != null && !selectedimagepath.isEmpty() && contact_number.length() <= 10 &&
                        contact_number.length() >= 10 && !TextUtils.isEmpty(RegisteredNo) && !TextUtils.isEmpty(VehicleType) && aadhar_number.length() >= 12) {

                    // The local row is updated before the upload, so it keeps the edits even if
                    // the server call then fails.
                    DriverDBHelper driverDBHelper = DriverDBHelper.getInstance(DriverEditProfile.this);

                    driverDBHelper.updateDriverInfo(name, father_name, null, contact_number, address, selected_blood_group, license_number, aadhar_number, user_id, RegisteredNo, VehicleType, selected_Ac_Avail);
                    // The photo is read back from its path and sent as Base64 JPEG text; if
                    // decoding gives null, getstringImage sends an empty string.
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedimagepath);
                    String encodedImage = getstringImage(bitmap);
                    sendtoservereditdriver(user_id, name, father_name, address, contact_number, selected_blood_group, license_number, aadhar_number, encodedImage, RegisteredNo, VehicleType, selected_Ac_Avail);

                } else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(father_name)
                        && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(license_number) && !TextUtils.isEmpty(RegisteredNo) && !TextUtils.isEmpty(VehicleType) && !TextUtils.isEmpty(aadhar_number)) {
                    // Reached with all fields but contact filled while the first test failed, so
                    // one of three checks failed; they run image, contact, then aadhar, e.g. a
                    // missing photo shows "Please select an Image." even if the contact is also
                    // wrong.
                    if (selectedimagepath != null && !selectedimagepath.isEmpty()) {
                        if (contact_number.length() <= 10 && contact_number.length() >= 10) {
                            if (aadhar_number.length() < 12) {
                                Toast.makeText(DriverEditProfile.this, "Invalid Aadhar no.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(DriverEditProfile.this, "Invalid contact no.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DriverEditProfile.this, "Please select an Image.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any empty field other than contact lands here; an empty contact falls
                    // through to the contact check above instead.
                    Toast.makeText(DriverEditProfile.this, "All fields are required.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The back button closes this screen and opens the profile screen for the same driver id
        // rather than simply returning.
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DriverEditProfile.this.finish();
                Intent o = new Intent(DriverEditProfile.this, DriverProfile.class);
                o.putExtra("driver_id", String.valueOf(user_id));
                startActivity(o);
            }
        });


    }


    /**
     * Encodes the bitmap as full-quality JPEG, then as Base64 with the DEFAULT flag, which breaks
     * the text into lines; a null bitmap gives the empty string.
     */
    public String getstringImage(Bitmap bmp) {
        String encodedimage = "";
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            encodedimage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
        return encodedimage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinners are filled on each resume, after onCreate has set the stored values, so the
        // stored blood group and AC choice can be preselected.
        String[] bloodgroupstatus = {"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-"};

        ArrayAdapter<String> data = new ArrayAdapter<String>(this, R.layout.myspinner, bloodgroupstatus);
        data.setDropDownViewResource(R.layout.myspinner);
        etbloodgroup.setAdapter(data);
        List<String> termsList = Arrays.asList(bloodgroupstatus);
        // indexOf gives -1 when the stored value is null or not one of the eight strings.
        int index = termsList.indexOf(selected_blood_group);
        etbloodgroup.setSelection(index);


        etbloodgroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Each case maps a position back to the array order above, e.g. position 6 gives
                // "AB+"; other positions leave the value unchanged.
                switch (position) {
                    case 0:
                        selected_blood_group = "A+";
                        break;
                    case 1:
                        selected_blood_group = "A-";
                        break;
                    case 2:
                        selected_blood_group = "B+";
                        break;
                    case 3:
                        selected_blood_group = "B-";
                        break;
                    case 4:
                        selected_blood_group = "O+";
                        break;
                    case 5:
                        selected_blood_group = "O-";
                        break;
                    case 6:
                        selected_blood_group = "AB+";
                        break;
                    case 7:
                        selected_blood_group = "AB-";
                        break;

                }

                Log.d("On clisked ", selected_blood_group);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The AC spinner follows the same pattern with two values: position 0 is "Yes" and 1 is
        // "No".
        String[] acAvailStatus = {"Yes", "No"};
        ArrayAdapter<String> acAvailSpinner = new ArrayAdapter<String>(this, R.layout.myspinner, acAvailStatus);
        acAvailSpinner.setDropDownViewResource(R.layout.myspinner);
        etAcAvailable.setAdapter(acAvailSpinner);
        List<String> acList = Arrays.asList(acAvailStatus);
        int index_ac_avai = acList.indexOf(selected_Ac_Avail);
        etAcAvailable.setSelection(index_ac_avai);

        etAcAvailable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        selected_Ac_Avail = "Yes";
                        break;
                    case 1:
                        selected_Ac_Avail = "No";
                        break;
                }

                Log.d("On clisked ", selected_blood_group);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Resolves a content URI to a file path through the MediaStore DATA column using the
     * activity-managed managedQuery; getColumnIndexOrThrow throws if that column is absent, and a
     * null URI gives null.
     */
    public String getPath(Uri selectedimage) {
        String picturePath = null;
        String[] filePathColumn;
        Cursor cursor;

        if (selectedimage != null) {
            filePathColumn = new String[]{MediaStore.Images.Media.DATA};
            cursor = managedQuery(selectedimage, filePathColumn, null, null, null);

            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                cursor.moveToFirst();
                Log.v("String path", cursor.getString(column_index));
                picturePath = cursor.getString(column_index);

            } else {
                picturePath = selectedimage.getPath();
            }
        }

        return picturePath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        InputStream is = null;
        // Nothing runs unless the result is RESULT_OK with data; the request-code branches below
        // are separate ifs that rewrite selectedimagepath.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == PICK_FROM_GALLERY) {
                Uri selectedImage = data.getData();
                // Path from the DATA column, or "" when the provider gives none; the branches
                // below may replace it.
                selectedimagepath = getPathImage(selectedImage);
                // Google Photos content has no local file path, so the picture is copied to external storage first
                if (data.getData().toString().startsWith("content://com.google.android.apps.photos.content")) {
                    Bitmap pictureBitmap = null;

                    try {
                        is = getContentResolver().openInputStream(selectedImage);
                        if (is != null) {
                            // The stream is decoded and saved through StoreAndFetchImageFromFile
                            // under a fixed name, and the URI for that same name is then fetched
                            // for getPath and the cropper.
                            pictureBitmap = BitmapFactory.decodeStream(is);
                            StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(pictureBitmap, "154789632");
                            Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");

                            selectedimagepath = getPath(imageUri);

                            CropImageActivity.startCropImageActivity(imageUri, DriverEditProfile.this);


                        }
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, "No image or Corrupt image found.", Toast.LENGTH_SHORT).show();

                        e.printStackTrace();
                    }


                } else {
                    // Other sources: the bitmap is loaded only for the preview; a failed
                    // MediaStore load throws and is caught below, so the decodeFile fallback
                    // covers only a null return.
                    Bitmap bitmap;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(selectedImage.getPath());
                        }

                        if (bitmap != null) {
                            int height = bitmap.getHeight();
                            int width = bitmap.getWidth();
                            // Large previews are halved once: 1200x900 exceeds both limits and
                            // becomes 600x450, and 1000x400 fails only the width limit and becomes
                            // 500x200.
                            if (height > 500 || width > 800) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, width / 2, height / 2,
                                        true);
                            }
                            driverimage.setImageBitmap(bitmap);
                        }
                        // The cropper gets the original URI, not the scaled preview; its result
                        // later replaces selectedimagepath.
                        CropImageActivity.startCropImageActivity(selectedImage, DriverEditProfile.this);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

            }
            if (requestCode == CAPTUE_IMAGE_USING_CAMERA) {
                try {
                    // With no output URI in the capture intent, the camera app returns a small
                    // bitmap in the "data" extra; it is saved under the same fixed name used for
                    // gallery copies.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(bitmap, "154789632");
                    Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");
                    selectedimagepath = getPath(imageUri);
                    Log.d("imagePathCamera", String.valueOf(imageUri));

                    Log.d("imagepathCamera", selectedimagepath);

                    driverimage.setImageBitmap(BitmapFactory.decodeFile(selectedimagepath));
                    // Below Android M the crop intent from performCrop is used, whose result
                    // returns under CROP_IMAGE_USING_DEFAULT_APPS; from M on, the library cropper
                    // is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        performCrop(imageUri);
                    } else {
                        CropImageActivity.startCropImageActivity(imageUri, DriverEditProfile.this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == CROP_IMAGE_USING_DEFAULT_APPS) {
                // The crop app returns the bitmap itself in the "data" extra, as asked by
                // return-data in performCrop; it is shown and saved under the fixed name, and its
                // path becomes the upload source.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap thePic = extras.getParcelable("data");
                    driverimage.setImageBitmap(thePic);
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(bitmap, "154789632");
                    Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");
                    selectedimagepath = getPath(imageUri);

                }
            }

            // Library cropper result: the cropped file's URI path becomes the upload source and
            // the preview is loaded from that URI.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == RESULT_OK && result != null) {
                    selectedimagepath = result.getUri().getPath();

                    driverimage.setImageURI(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
            }


        }
    }

    /**
     * Posts the edited profile through APIHandler on a background thread and handles the reply on
     * the main thread; the values passed to execute must stay in the order doInBackground reads
     * them, so a new field means changing both lists together.
     */
    private void sendtoservereditdriver(final String user_id, final String name, final String father_name, final String address, final String contact_number, final String blood_group, final String license_number, final String aadhar_number, final String driverImage, final String RegisteredNo, final String VehicleType, final String AcAvail) {

        class StoreDriverDetailsAsyncTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Non-cancelable dialog with no message; it stays open through the Firebase read
                // and the parent lookup until a later callback closes it.
                loading = ProgressDialog.show(DriverEditProfile.this, "Please Wait", null, true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("user_id", params[0]);
                entry.put("name", params[1]);
                entry.put("father_name", params[2]);
                entry.put("address", params[3]);
                entry.put("contact_number", params[4]);
                entry.put("blood_group", params[5]);
                entry.put("license_number", params[6]);
                entry.put("aadhar_number", params[7]);
                entry.put("image", params[8]);
                entry.put("registration_number", params[9]);
                entry.put("type_of_vehicle", params[10]);
                entry.put("ac_available", params[11]);
                return apiHandler.sendPostRequest("api.php?action=storeDriverDetails", entry);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                String Result = null;
                try {
                    JSONObject jsonRootObject = new JSONObject(s);

                    // The code is read as an int, 0 when the reply has no numeric code. On 200
                    // "result" is an object; otherwise its text is shown to the user.
                    int Code_Fetched_From_Server = jsonRootObject.optInt("code");
                    Result = String.valueOf(jsonRootObject.optString("result"));
                    Log.d("result:123 -> ", String.valueOf(Result));

                    if (Code_Fetched_From_Server != 200) {
                        if (loading != null) {
                            loading.dismiss();
                            loading = null;
                        }

                        Toast.makeText(DriverEditProfile.this, Result, Toast.LENGTH_LONG).show();
                    } else if (Code_Fetched_From_Server == 200) {
                        // A 200 reply whose result is not an object throws here and ends in the
                        // catch, which closes the dialog.
                        JSONObject jobject = jsonRootObject.getJSONObject("result");
                        String image = jobject.optString("Image");
                        // When the server reports an image, the bitmap currently shown is cached
                        // as user_id + ".png" and that name is written to the local row.
                        if (image != null && !image.isEmpty() && !(image.equalsIgnoreCase("null"))) {
                            Log.d("imageAtdriver", String.valueOf(image));
                            Bitmap bmp = ((BitmapDrawable) driverimage.getDrawable()).getBitmap();
                            StoreAndFetchImageFromFile.getInstance(DriverEditProfile.this).storeimageIntoFile(bmp, user_id + ".png");
                            DriverDBHelper driverDBHelper = DriverDBHelper.getInstance(DriverEditProfile.this);

                            driverDBHelper.updateDriverImage(user_id, user_id + ".png");
                        }
                        final ArrayList<String> child_idList = new ArrayList<>();
                        // Reads once the children under driver_child/<user_id> whose status is
                        // "approved"; their keys are the child ids passed on to fetchParentId.
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                        Query query = ref.child("driver_child")
                                .child(user_id).orderByChild("status").equalTo("approved");
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    Log.d("DriverEditProfile", String.valueOf(dataSnapshot));
                                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                                        String key = snap.getKey();
                                        Log.d("DriverEditProfile", key);
                                        child_idList.add(key);
                                    }
                                    // With children, fetchParentId takes over and its
                                    // onPostExecute closes the dialog and navigates; without them
                                    // this callback does both here.
                                    if (child_idList.size() > 0) {
                                        fetchParentId(child_idList);
                                    } else {
                                        if (loading != null) {
                                            loading.dismiss();
                                            loading = null;
                                        }
                                        DriverEditProfile.this.finish();
                                        Intent in1 = new Intent(DriverEditProfile.this, DriverProfile.class);
                                        in1.putExtra("driver_id", String.valueOf(user_id));
                                        DriverEditProfile.this.startActivity(in1);
                                    }
                                }
                                else {
                                    if (loading != null) {
                                        loading.dismiss();
                                        loading = null;
                                    }
                                    DriverEditProfile.this.finish();
                                    Intent in1 = new Intent(DriverEditProfile.this, DriverProfile.class);
                                    in1.putExtra("driver_id", String.valueOf(user_id));
                                    DriverEditProfile.this.startActivity(in1);
                                }


                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // Read failure takes the same close-and-open-profile exit as when
                                // no children exist.
                                dismiss_Dialog();
                                DriverEditProfile.this.finish();
                                Intent in1 = new Intent(DriverEditProfile.this, DriverProfile.class);
                                in1.putExtra("driver_id", String.valueOf(user_id));
                                DriverEditProfile.this.startActivity(in1);
                            }
                        });

                    }
                } catch (JSONException e) {
                    // Invalid JSON in the reply, or a 200 reply without an object result, ends
                    // here; the screen stays open so the driver can try again.
                    e.printStackTrace();
                    dismiss_Dialog();
                    Toast.makeText(DriverEditProfile.this, "Error! Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        }

        StoreDriverDetailsAsyncTask ru = new StoreDriverDetailsAsyncTask();

        //executing the async task

        ru.execute(user_id, name, father_name, address, contact_number, blood_group, license_number, aadhar_number, driverImage, RegisteredNo, VehicleType, AcAvail);


    }


    /**
     * Downloads an image with Volley, stores it under the name StoreAndFetchImageFromFile derives
     * from the URL and records that name in the local row. Only if the update reports success does
     * it replace this screen with a new profile screen. Width and height 0 tell Volley not to
     * scale, and a download error does nothing.
     */
    private void setdatatodatabase(final String imageUrl) {
        ImageRequest imgRequest = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        String imageName = StoreAndFetchImageFromFile.getInstance(DriverEditProfile.this).imageName(imageUrl);
                        StoreAndFetchImageFromFile.getInstance(DriverEditProfile.this).storeimageIntoFile(response, imageName);

                        boolean isInserted = (DriverDBHelper.getInstance(DriverEditProfile.this)).updateDriverImage(user_id, imageName);
                        if (isInserted) {
                            DriverEditProfile.this.finish();
                            Intent in1 = new Intent(DriverEditProfile.this, DriverProfile.class);
                            in1.putExtra("driver_id", String.valueOf(user_id));
                            // If a profile screen is already in the task, CLEAR_TOP closes the
                            // activities above it and delivers the intent there instead of
                            // stacking another copy.
                            in1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            DriverEditProfile.this.startActivity(in1);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // A new request queue is created on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(imgRequest);
    }

    /**
     * Asks the server for the parents of the given children and notifies each parent once, by
     * writing a record under othernotifications and, when a token is stored under child_token,
     * sending a push. doInBackground returns "done" or "error", which onPostExecute turns into a
     * toast and a move to the profile screen.
     */
    private void fetchParentId(final ArrayList<String> child_idList) {
        class fetchparent extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();
            ArrayList<String> parent_idList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", params[0]);
                // A non-200 code or unparsable JSON gives "error"; a 200 reply gives "done" even
                // when no parent was notified, e.g. for an empty result array.
                String result = apiHandler.sendPostRequest(Request_Parent_url, entry);
                JSONArray jsonRootArray = null;
                JSONObject jobj = null;
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    int Code_Fetched_From_Server = jsonRootObject.optInt("code");

                    parent_idList = new ArrayList<>();

                    if (Code_Fetched_From_Server == 200) {

                        jsonRootArray = jsonRootObject.getJSONArray("result");
                        for (int i = 0; i < jsonRootArray.length(); i++) {

                            jobj = jsonRootArray.getJSONObject(i);
                            Log.d("ValueAtDriverEditProfile", String.valueOf(jobj));
                            final String parent_id = String.valueOf(jobj.optString("parent_id"));
                            String child_id = String.valueOf(jobj.optString("child_id"));
                            // parseBoolean is true only for the text "true" in any case; a missing
                            // field reads as "" and so as false. Such a parent is skipped without
                            // being recorded, so a later row for the same parent with exists true
                            // can still notify it.
                            Boolean exists = Boolean.parseBoolean(jobj.optString("exists"));
                            if (!parent_idList.contains(parent_id)) {
                                DatabaseReference fetchTokenFbdb = FirebaseDatabase.getInstance().getReference();
                                // Seconds since the epoch, used as the key under
                                // othernotifications/<parent_id>.
                                Long tsLong = System.currentTimeMillis() / 1000;
                                String ts = tsLong.toString();
                                final GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification("Driver has edited his details."
                                        , "android.intent.action.showdriverprofileonnotification", user_id);

                                if (exists) {
                                    // Noted here, as the token's answer comes only after the loop,
                                    // so a parent of two children is told once.
                                    parent_idList.add(parent_id);
                                    fetchTokenFbdb.child("othernotifications").child(parent_id).child(ts).child("Driver Edit").setValue(getSet_otherNotification);
                                    fetchTokenFbdb.child("child_token").child(parent_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Log.d("datasnapshotsam", String.valueOf(dataSnapshot));
                                            if (dataSnapshot.exists()) {
                                                Object value = dataSnapshot.getValue();
                                                // The token node is read as a map and its "token"
                                                // entry as a String; an empty or absent token skips
                                                // the push, but the othernotifications record above
                                                // is already written.
                                                String token = (String) ((HashMap) value).get("token");
                                                if (!(token == null) && !(token.isEmpty())) {
                                                    new SendNotificationforDelete.sendNotification("Driver has changed his Details.", token, "android.intent.action.showdriverprofileonnotification", user_id).execute();

                                                }
                                            }
                                            return;
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });


                                }
                            }
                        }
                    } else {
                        return "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }
                return "done";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // loading was created in sendtoservereditdriver's onPreExecute, and this task only
                // starts from that chain; onDestroy may have dismissed and cleared it since.
                dismiss_Dialog();
                // Both outcomes leave this screen for the profile screen; only the toast differs.
                switch (s) {
                    case "done":
                        Toast.makeText(DriverEditProfile.this, "Notification sent to all Parent.", Toast.LENGTH_LONG).show();
                        DriverEditProfile.this.finish();
                        Intent in1 = new Intent(DriverEditProfile.this, DriverProfile.class);
                        in1.putExtra("driver_id", String.valueOf(user_id));
                        in1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        DriverEditProfile.this.startActivity(in1);
                        break;
                    case "error":
                        Toast.makeText(DriverEditProfile.this, "Some error occue in sending notification.", Toast.LENGTH_LONG).show();
                        DriverEditProfile.this.finish();
                        Intent i = new Intent(DriverEditProfile.this, DriverProfile.class);
                        i.putExtra("driver_id", String.valueOf(user_id));
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        DriverEditProfile.this.startActivity(i);
                        break;
                }

            }
        }
        fetchparent ru = new fetchparent();

        //executing the async task

        ru.execute(String.valueOf(child_idList));


    }

    /**
     * The keys written here are the ones onCreate reads after recreation; of the spinner values,
     * only the blood group is kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle b) {
        // Stores null when no photo is set, and onCreate then skips the preview.
        b.putString("imageUri", selectedimagepath);
        b.putString("name", etname.getText().toString().trim());
        b.putString("father", etfathername.getText().toString().trim());
        b.putString("child_address", etaddress.getText().toString().trim());
        b.putString("contact_number", etcontact.getText().toString().trim());
        b.putString("licence", etlicence.getText().toString().trim());
        b.putString("adhar_number", etaadhar.getText().toString().trim());
        b.putString("blood_group", selected_blood_group);
        b.putString("registrartion_no", etRegistrationNo.getText().toString().trim());
        b.putString("vehicle_no", etTypeofVehicle.getText().toString().trim());

    }


    /**
     * Starts the crop intent action used below Android M; "return-data" asks for the cropped
     * bitmap in the result extras, read under CROP_IMAGE_USING_DEFAULT_APPS. Without a handling
     * app the launch throws and a toast appears instead.
     */
    private void performCrop(Uri picUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", "true");

            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, CROP_IMAGE_USING_DEFAULT_APPS);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "This device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the activity goes away so it does not outlive its window; a
        // callback arriving later finds loading null.
        dismiss_Dialog();
        super.onDestroy();
    }

    /**
     * The null check plus reset makes repeated calls harmless.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Looks up the DATA column of the first row through the content resolver. It gives "" when the
     * cursor is empty, when it is null (the NullPointerException is caught) or when the query
     * throws, and the cursor is closed in finally.
     */
    public String getPathImage(Uri uri) {
        String s;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                s = cursor.getString(column_index);
            } else {
                s = "";
            }
        } catch (Exception e) {
            s = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return s;
    }
}
