/*
 * Collects a new child's details in a form, gets a photo through the gallery or camera followed by
 * a cropper, and saves through a background POST before returning home. onCreate fills the
 * spinners, starts location and wires the taps. onResume reloads the addresses each time a picker
 * screen returns, and onActivityResult runs the photo chain. ClickSave validates the form, and the
 * senddetails task sends it and stores the reply locally. The coordinate fields and
 * selectedimagepath are shared state, filled by these steps and read at save time. Location
 * services are stopped on both ways out, before openHome.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;

import in.milanor.CutomClasses.CropImageActivity;
import in.milanor.CutomClasses.Singleton_LatLong;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.Location_Package.GetCurrentLocation;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for adding a child, the counterpart of EditChild. The school address and the pick-up
 * point come from SchoolTrack and PickTrack through Singleton_LatLong. Saving posts the child to
 * api.php?action=childinfo with an empty child_id and the parent_id; the id the server gives
 * back keys the new row in ParentDBHelper. ParentHome finishes before starting this screen, so
 * both save and back open it again.
 */
public class ChildDetails extends AppCompatActivity {
    /**
     * Taken from the intent and handed back to ParentHome, so the home screen reopens for the same
     * parent.
     */
    String parent_id;
    EditText childname, childfather, childmother, childaddress, childemergencycontact, schoolname, schoolid, roll;
    TextView schooladdress, Pickpoint;
    Spinner childbloodgroup, schoolclass, sections;
    ImageView childimage;
    /**
     * Holds the path of the cropped photo. It stays null until a crop succeeds, and ClickSave
     * reads null as no photo.
     */
    String selectedimagepath;
    /**
     * These start empty, are refilled from Singleton_LatLong on each onResume, and are sent as
     * they are with the child.
     */
    String school_latitde = "", school_longitude = "", pick_latitude = "", pick_longitude = "";
    /**
     * Kept so that onPostExecute and onDestroy can dismiss the same dialog; it is null when no
     * dialog is showing.
     */
    ProgressDialog loading;
    public static final String AddChilddetails_URL = "api.php?action=childinfo";
    /**
     * 0 means no source chosen, 1 gallery, 2 camera; the radio buttons set it and the dialog's OK
     * button reads it.
     */
    int start_Intent = 0;
    /**
     * These request codes let onActivityResult tell the gallery and camera replies apart from each
     * other and from the cropper's code.
     */
    int PICK_FROM_GALLERY = 102;
    int CAPTUE_IMAGE_USING_CAMERA = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_details);

        // setStatusBarColor exists only from Lollipop on, so older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        parent_id = getIntent().getStringExtra("parent_id");
        // A new child starts with no addresses, so nothing left in the singleton by an earlier
        // child shows up here.
        if (savedInstanceState == null) {
            Singleton_LatLong.releaseInstance();
        }

        childname = findViewById(R.id.addchildname);
        childimage = findViewById(R.id.addchildimage);
        childfather = findViewById(R.id.addchildfather);
        childmother = findViewById(R.id.addchildmother);
        childaddress = findViewById(R.id.addchildaddress);
        childemergencycontact = findViewById(R.id.addchildemergencycontact);
        schoolname = findViewById(R.id.addschoolname);
        schoolid = findViewById(R.id.addschoolid);
        roll = findViewById(R.id.addschoolroll);
        schooladdress = findViewById(R.id.addschooladdress);
        Pickpoint = findViewById(R.id.addpickpoint);
        childbloodgroup = findViewById(R.id.addchildbloodgroup);
        schoolclass = findViewById(R.id.addschoolclass);
        sections = findViewById(R.id.addschoolsection);

        // The strings shown in the spinners are exactly what gets sent, since ClickSave reads
        // getSelectedItem.
        String[] list = new String[]{"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-"};
        String[] class_List = new String[]{"Pre-Nursery", "Nursery", "LKG/Pre-Primary-1/Mont-1", "UKG/Pre-Primary-2/Mont-2",
                "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII",};
        String[] section_list = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                "U", "V", "W", "X", "Y", "Z"};
        setSpinner(childbloodgroup, list);
        setSpinner(schoolclass, class_List);
        setSpinner(sections, section_list);

        // SchoolTrack needs a current fix when no school is chosen yet, as in EditChild.
        GetCurrentLocation.getInstance(this).startServices(this, "");

        // Routed through onBackPressed so the on-screen button also stops location and reopens
        // home.
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        schooladdress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChildDetails.this, SchoolTrack.class));
            }
        });
        Pickpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ChildDetails.this, PickTrack.class));
            }
        });

        findViewById(R.id.addchildphotobutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChildDetails.this);
                View pictureView = getLayoutInflater().inflate(R.layout.takepic, null);
                alertDialog.setView(pictureView);
                alertDialog.setTitle("select picture");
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
                // OK reads start_Intent as set by the radio buttons' clicks, not the checked state
                // of any button.
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (start_Intent == 1) {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // resolveActivity gives null when no installed app handles the intent;
                            // in that case startActivityForResult would throw.
                            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(pickIntent, PICK_FROM_GALLERY);
                            } else {
                                Toast.makeText(ChildDetails.this, "No application found to pick images.", Toast.LENGTH_LONG).show();
                            }
                        } else if (start_Intent == 2) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(cameraIntent, CAPTUE_IMAGE_USING_CAMERA);
                            } else {
                                Toast.makeText(ChildDetails.this, "No application found for Camera.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ChildDetails.this, "Please select an option.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the choice.
                        start_Intent = 0;
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        });
    }

    /**
     * Uses the same layout for the closed spinner and for its drop-down rows.
     */
    private void setSpinner(Spinner spinner, String[] values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.myspinner, values);
        adapter.setDropDownViewResource(R.layout.myspinner);
        spinner.setAdapter(adapter);
    }

    /**
     * SchoolTrack and PickTrack write into Singleton_LatLong while they are on top, so the
     * addresses and coordinates are read back here each time the form returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Singleton_LatLong singleton_latLong = Singleton_LatLong.getInstance();
        schooladdress.setText(singleton_latLong.getSchool_address());
        school_latitde = singleton_latLong.getSchool_latitude();
        school_longitude = singleton_latLong.getSchool_longitude();
        Pickpoint.setText(singleton_latLong.getPick_address());
        pick_latitude = singleton_latLong.getPick_latitude();
        pick_longitude = singleton_latLong.getPick_longitude();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture does not return RESULT_OK and is ignored, which keeps any
        // photo chosen earlier.
        if (resultCode == RESULT_OK && data != null) {
            // A picked or captured picture goes through the cropper; only the cropped file is
            // kept for the upload.
            if (requestCode == PICK_FROM_GALLERY) {
                CropImageActivity.startCropImageActivity(data.getData(), this);
            }
            if (requestCode == CAPTUE_IMAGE_USING_CAMERA) {
                // Without an output Uri, the camera app returns only a small thumbnail in the data
                // extra, and that thumbnail is what gets cropped.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                // The bitmap is saved and then fetched back under the same name so that the
                // cropper can be given a Uri.
                StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(bitmap, "154789632");
                Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");
                CropImageActivity.startCropImageActivity(imageUri, this);
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (result != null) {
                    // This path is later read as a file by BitmapFactory.decodeFile in ClickSave.
                    selectedimagepath = result.getUri().getPath();
                    childimage.setImageURI(result.getUri());
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Toast.makeText(this, "Cropping failed: " + CropImage.getActivityResult(data).getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wired from the layout's android:onClick. The same fields as EditChild are required, plus
     * the name; the photo may be left out.
     */
    public void ClickSave(View v) {
        // All fields are read once before validating, so the values checked are the values sent.
        String name = childname.getText().toString().trim();
        String father = childfather.getText().toString().trim();
        String mother = childmother.getText().toString().trim();
        String addresses = childaddress.getText().toString().trim();
        String emergency_contact = childemergencycontact.getText().toString().trim();
        // A spinner with a non-empty adapter always has a selection, so these three values are
        // never checked.
        String blood_group = (String) childbloodgroup.getSelectedItem();
        String school_name = schoolname.getText().toString().trim();
        String classes = (String) schoolclass.getSelectedItem();
        String section = (String) sections.getSelectedItem();
        String school_id = schoolid.getText().toString().trim();
        String roll_number = roll.getText().toString().trim();
        // The address text comes from the singleton, so empty text here means no location was
        // chosen.
        String schooladd = schooladdress.getText().toString();
        String pickadd = Pickpoint.getText().toString();

        // Checks run in form order, and only the first failing field is reported; nothing is sent
        // until all of them pass.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "Enter child name.", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(father)) {
            Toast.makeText(this, "Enter Father name.", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mother)) {
            Toast.makeText(this, "Enter Mother name.", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(addresses)) {
            Toast.makeText(this, "Enter Home address.", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(emergency_contact)) {
            Toast.makeText(this, "Empty contact no Field.", Toast.LENGTH_SHORT).show();
        } else if (emergency_contact.length() != 10) {
            Toast.makeText(this, "Invalid contact no.", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(school_name)) {
            Toast.makeText(this, "Please enter school name.", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(schooladd)) {
            Toast.makeText(this, "Please select School location", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pickadd)) {
            Toast.makeText(this, "Please choose Pick up Point.", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is not cancelable, so back cannot close it while the request runs. It is
            // dismissed in onPostExecute or onDestroy.
            loading = ProgressDialog.show(this, "Please Wait", null, true, false);
            // The photo is decoded on the UI thread from the cropped file. A failed decode gives
            // null, which is then sent as an empty image.
            Bitmap bitmap = selectedimagepath == null ? null : BitmapFactory.decodeFile(selectedimagepath);
            senddetails(bitmap, name, father, mother, addresses, emergency_contact, blood_group, school_name, classes, section, school_id, roll_number, schooladd, pickadd);
        }
    }

    /**
     * The varargs order must match the indices read below: params[0] is the name and params[12] is
     * the pick-up address, as ClickSave passes them.
     */
    private void senddetails(final Bitmap bitmap, final String... params) {

        // On code 200 the child is stored locally under the id the server gave it, with its photo
        // as "<child_id>.png"; status and driver stay empty until a driver is linked.
        class addchild extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected String doInBackground(String... params) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", "");
                entry.put("parent_id", parent_id);
                entry.put("name", params[0]);
                entry.put("father", params[1]);
                entry.put("mother", params[2]);
                entry.put("address", params[3]);
                entry.put("emergency_contact", params[4]);
                entry.put("blood_group", params[5]);
                entry.put("school_name", params[6]);
                entry.put("class", params[7]);
                entry.put("section", params[8]);
                entry.put("school_id", params[9]);
                entry.put("roll_number", params[10]);
                entry.put("school_address", params[11]);
                entry.put("pick_point", params[12]);
                entry.put("image", getstringImage(bitmap));
                // The coordinates are read from the fields when the task runs, so they are the
                // values onResume last set.
                entry.put("latitude_school_add", school_latitde);
                entry.put("longtitude_school_add", school_longitude);
                entry.put("latitude_pickup_point", pick_latitude);
                entry.put("longtitude_pickup_point", pick_longitude);

                // An I/O failure gives an empty string, which makes the JSONObject constructor
                // throw and the task return error.
                String result = apiHandler.sendPostRequest(AddChilddetails_URL, entry);
                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    Log.d("Result while", "adding child " + result);
                    // optInt gives 0 when code is missing or not a number, so such a reply counts
                    // as an error.
                    if (jsonRootObject.optInt("code") != 200) return "error";
                    // getJSONObject throws when result is missing, and the catch turns that into
                    // error as well.
                    JSONObject jsonObject = jsonRootObject.getJSONObject("result");
                    String child_id = jsonObject.optString("child_id");
                    // The name stays empty unless a photo was chosen, so the row records no image
                    // file in that case.
                    String imageName = "";
                    if (bitmap != null) {
                        imageName = child_id + ".png";
                        StoreAndFetchImageFromFile.getInstance(ChildDetails.this).storeimageIntoFile(bitmap, imageName);
                    }
                    // The arguments are positional and follow the same params order as the POST
                    // above; for example, params[4] is the emergency contact in both.
                    ParentDBHelper.getInstance(ChildDetails.this).addeditchilfinfo(parent_id, child_id, params[0], null, params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10], params[11], params[12], "", school_latitde, school_longitude, pick_latitude, pick_longitude, imageName, "");
                    // The server's Image value is kept beside the local file name; optString gives
                    // an empty string when it is missing.
                    ParentDBHelper.getInstance(ChildDetails.this).updateChildImage_url(child_id, jsonObject.optString("Image"));
                    return "done";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dismiss_Dialog();
                if (result.equals("done")) {
                    // Location stops only after a successful save. On error the form stays open
                    // and location updates keep running.
                    GetCurrentLocation.getInstance(ChildDetails.this).stopLocationServices();
                    openHome();
                } else {
                    // Any failure, whether network or server, shows this same message and leaves
                    // the filled form for another try.
                    Toast.makeText(ChildDetails.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        new addchild().execute(params);
    }

    @Override
    public void onBackPressed() {
        GetCurrentLocation.getInstance(this).stopLocationServices();
        openHome();
    }

    private void openHome() {
        Intent homeIntent = new Intent(ChildDetails.this, ParentHome.class);
        homeIntent.putExtra("parent_id", String.valueOf(parent_id));
        // With CLEAR_TOP, an existing ParentHome in the task has the screens above it removed
        // instead of a second copy being stacked.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        // Finishing after starting home means back from ParentHome does not return to this form.
        finish();
    }

    /**
     * Base64 of the picture as PNG, as EditChild sends it; no picture gives an empty string.
     */
    public String getstringImage(Bitmap bmp) {
        String encodedimage = "";
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Base64.DEFAULT inserts line breaks every 76 characters. URLEncoder in APIHandler
            // later escapes these breaks along with + and /.
            encodedimage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
        return encodedimage;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super so that a dialog still showing when the activity goes away does
        // not leak its window.
        dismiss_Dialog();
        super.onDestroy();
    }

    private void dismiss_Dialog() {
        // Null-guarded and then cleared, so calling this from both onPostExecute and onDestroy
        // does no harm.
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
