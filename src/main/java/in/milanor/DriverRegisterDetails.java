/*
 * Activity that collects a driver's registration details and sends them to the server. A photo is
 * chosen from the gallery or camera, passed to a crop screen, and its file path is kept in
 * selectedimagepath by onActivityResult. The two spinner listeners keep the chosen blood group and
 * AC answer in fields. On save, the form is validated, the image file is turned into a Base64 JPEG
 * string, and senddetails posts everything on a background task. A 200 reply opens the login
 * screen in a fresh task; any other reply shows the server's message.
 */
package in.milanor;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;

import in.milanor.CutomClasses.CropImageActivity;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state is written by callbacks and read by the save handler, so a picture must be picked
 * and cropped before saving can succeed.
 */
public class DriverRegisterDetails extends AppCompatActivity {

    TextView childnames;
    EditText etname, etfathername, etaddress, etlicence, etaadhar, etcontact, etregisteredNo, etVehicleType;
    Spinner etbloodgroup, etAcAvailable;
    ImageView driverimage;
    /**
     * File path of the current picture, overwritten by whichever onActivityResult branch ran last;
     * it stays null until a picture is picked, and the save check rejects null or empty.
     */
    String selectedimagepath;
    /**
     * Picture source chosen in the dialog: 0 none, 1 gallery, 2 camera. Only Cancel resets it to
     * 0, so after Ok a later dialog reuses the last choice if neither button is tapped.
     */
    int start_Intent = 0;
    FloatingActionButton takepic;
    String user_id;
    /**
     * Progress dialog created in onPreExecute; kept here so onPostExecute and onDestroy can both
     * dismiss it.
     */
    ProgressDialog loading;
    /**
     * Both selections are null until the spinner listeners first fire.
     */
    String selected_blood_group;
    String selected_Ac_Avail;

    //Request codes
    int PICK_FROM_GALLERY = 102;
    /**
     * onActivityResult tells results apart only by these codes, so they must stay distinct from
     * each other and from the crop library's request code.
     */
    int CAPTUE_IMAGE_USING_CAMERA = 103;
    /**
     * Used only by performCrop, whose result is read from the "data" extra.
     */
    int CROP_IMAGE_USING_DEFAULT_APPS = 105;

    /**
     * Binds every field, applies one font, fills both spinners and wires the picture, save and
     * back buttons; nothing is sent until the save button passes validation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_register_details);


        //SET STATUS BAR COLOR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop; drawing system bar backgrounds must be
            // on and translucent status off, or the color is not shown.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }




        //GET USERID DRIVER
        user_id = getIntent().getStringExtra("user_id");

        //GET FONTS DRIVER
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Text-Regular.otf");

        //LABEL INIT DRIVER
        childnames = findViewById(R.id.textView23);
        childnames.setTypeface(type);

        //LABEL ETNAME DRIVER
        etname = findViewById(R.id.etname);
        etname.setTypeface(type);

        //LABEL ETFATHER NAME DRIVER
        etfathername = findViewById(R.id.etfather);
        etfathername.setTypeface(type);

        //LABEL ADDRESS DRIVER
        etaddress = findViewById(R.id.etaddress);
        etaddress.setTypeface(type);

        etcontact = findViewById(R.id.etcontact);
        etcontact.setTypeface(type);
        // The contact number comes from the "phone" extra and cannot be edited, so if that extra
        // is not exactly 10 characters, saving always ends with "Invalid contact no.".
        etcontact.setText(getIntent().getStringExtra("phone"));
        etcontact.setEnabled(false);

        //INIT SPINNER BLOOD GROUP
        etbloodgroup = findViewById(R.id.etbloodgroup);


        //LABEL ETLICENCE DRIVER
        etlicence = findViewById(R.id.etlicence);
        etlicence.setTypeface(type);

        //LABEL ADHAR NUMBER
        etaadhar = findViewById(R.id.etaadhar);
        etaadhar.setTypeface(type);

        //LABEL REG CAR NUM
        etregisteredNo = findViewById(R.id.et_registeredno_Register);
        etregisteredNo.setTypeface(type);

        //LABEL TYPE OF VEHICLE
        etVehicleType = findViewById(R.id.et_vehicle_type_register);
        etVehicleType.setTypeface(type);

        //LABEL AC AVAIL
       etAcAvailable = findViewById(R.id.et_acavail_register);
        //INIT IMAGEVIEW DRIVER
        driverimage = findViewById(R.id.driverimageedit);

        //INIT TAKE PHOTO BUTTON DRIVER
        takepic = findViewById(R.id.floatingActionButtoneditdriver);

        // Opens a chooser dialog; the two inner buttons only record a choice, and the Ok button
        // acts on it.
        takepic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Ask whether to use the camera or the gallery
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DriverRegisterDetails.this);
                // The inflated layout must contain views with ids gallery and camera, or the
                // listener setup below fails.
                View dialogView = getLayoutInflater().inflate(R.layout.takepic, null);
                alertDialog.setView(dialogView);
                alertDialog.setTitle("Take Picture");
                alertDialog.setMessage("Select camera or gallery to take pic");

                Button gallery = dialogView.findViewById(R.id.gallery);
                Button camera = dialogView.findViewById(R.id.camera);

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
                        // Example: tapping Camera sets start_Intent to 2, so Ok launches the
                        // capture intent; pressing Ok without tapping either button shows "Please
                        // select an option.".
                        if (start_Intent == 1) {
                            Intent m = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // resolveActivity checks that some app can take the intent, since
                            // starting one with no handler would throw ActivityNotFoundException.
                            if (m.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(m, PICK_FROM_GALLERY);
                            } else {
                                Toast.makeText(DriverRegisterDetails.this, "No application found to pick images.", Toast.LENGTH_LONG).show();
                            }
                        } else if (start_Intent == 2) {
                            // With no output URI given, the camera app returns a small bitmap in
                            // the "data" extra, which the capture branch of onActivityResult
                            // reads.
                            final Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (in1.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(in1, CAPTUE_IMAGE_USING_CAMERA);
                            } else {
                                Toast.makeText(DriverRegisterDetails.this, "No application found for Camera.", Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(DriverRegisterDetails.this, "Please select an option.", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the choice here means the next dialog starts with nothing
                        // selected.
                        start_Intent = 0;
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }
        });


        // The order of this array must match the switch in the listener below, which maps
        // positions back to these same strings.
        String list[] = {"A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-"};

        ArrayAdapter<String> data = new ArrayAdapter<String>(this, R.layout.myspinner, list);
        data.setDropDownViewResource(R.layout.myspinner);
        etbloodgroup.setAdapter(data);

        List<String> myList = Arrays.asList(list);
        // selected_blood_group is still null at this point, so indexOf returns -1.
        int index_blood = myList.indexOf(selected_blood_group);
        etbloodgroup.setSelection(index_blood);

        etbloodgroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is the index into list, e.g. position 6 gives "AB+"; positions 0 to 7
                // cover every entry.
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

        // Same pattern as the blood group spinner, with position 0 meaning "Yes" and 1 meaning
        // "No".
        String[] acList = {"Yes","No"};
        ArrayAdapter<String> acAvailSpinner = new ArrayAdapter<String>(this, R.layout.myspinner, acList);
        data.setDropDownViewResource(R.layout.myspinner);
        etAcAvailable.setAdapter(acAvailSpinner);

        List<String> acList2 = Arrays.asList(acList);
        int index_ac_avai = acList2.indexOf(selected_Ac_Avail);
        // selected_Ac_Avail is still null here, so this index is -1 as well.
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

        //INIT BUTTON SAVE DRIVER
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All text is trimmed first, so a field holding only spaces counts as empty.
                String name = etname.getText().toString().trim();
                String father = etfathername.getText().toString().trim();
                String address = etaddress.getText().toString().trim();
                String contact_no = etcontact.getText().toString().trim();
                String licence = etlicence.getText().toString().trim();
                String aadhar = etaadhar.getText().toString().trim();
                String registeredNo = etregisteredNo.getText().toString().trim();
                String  vehicleType = etVehicleType.getText().toString().trim();
                // Requiring the length to be both at most and at least 10 means exactly 10
                // characters; Aadhar needs 12 or more. Example: contact "98765" fails here and
                // falls through to the message branch. Blood group and AC choice are not checked.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(father) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(licence) && selectedimagepath != null && !selectedimagepath.isEmpty() && contact_no.length() <= 10 && contact_no.length() >= 10 && !TextUtils.isEmpty(registeredNo) && !TextUtils.isEmpty(vehicleType) && aadhar.length() >= 12) {

                    // If the file cannot be decoded, bitmap is null and getstringImage returns an
                    // empty string, which is still sent.
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedimagepath);
                    String encodedImage = getstringImage(bitmap);
                    senddetails(user_id, name, father, address, contact_no, selected_blood_group, licence, aadhar, encodedImage, registeredNo, vehicleType, selected_Ac_Avail);

                } else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(father) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(licence) && !TextUtils.isEmpty(registeredNo) && !TextUtils.isEmpty(vehicleType) && !TextUtils.isEmpty(aadhar)) {
                    if (selectedimagepath == null || selectedimagepath.isEmpty()) {
                        Toast.makeText(DriverRegisterDetails.this, "Please select an Image.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Contact is valid here, so a short Aadhar number is the remaining failure
                        // to report.
                        if (etcontact.getText().toString().length() <= 10 && etcontact.getText().toString().length() >= 10) {
                            if (aadhar.length() < 12) {
                                Toast.makeText(DriverRegisterDetails.this, "Invalid Aadhar no.", Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(DriverRegisterDetails.this, "Invalid contact no.", Toast.LENGTH_SHORT).show();

                    }
                } else
                    Toast.makeText(DriverRegisterDetails.this, "All fields are required.", Toast.LENGTH_SHORT).show();
            }
        });
        // This on-screen back button only shows a reminder and does not leave the screen.
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "Please complete registration to continue.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resolves a content URI to a file path through the DATA column; a null URI gives null, and a
     * null cursor falls back to the URI's own path part.
     */
    public String getPath(Uri selectedimage) {
        String path = null;
        if (selectedimage == null) {
            return null;
        }
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // managedQuery hands the cursor's lifecycle to the activity, which is why it is not closed
        // here.
        Cursor cursor = managedQuery(selectedimage, filePathColumn, null, null, null);
        if (cursor != null) {

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            Log.v("String path", path);
        } else
            path = selectedimage.getPath();
        return path;
    }

    /**
     * Every branch runs only for RESULT_OK with non-null data, so a cancelled pick or capture
     * leaves selectedimagepath unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == PICK_FROM_GALLERY) {
                Uri selectedImage = data.getData();
                // getPathImage gives "" when the path cannot be resolved; the crop result later
                // replaces this value.
                selectedimagepath = getPathImage(selectedImage);

                String url = data.getData().toString();
                Bitmap bitmap;

                //Google Photos content is copied to a local file before cropping
                if (url.startsWith("content://com.google.android.apps.photos.content")) {
                    try {
                        // The fixed file name means each copy overwrites the previous one; the
                        // default-crop branch writes to that same name.
                        InputStream is = getContentResolver().openInputStream(selectedImage);
                        if (is != null) {
                            Bitmap pictureBitmap = BitmapFactory.decodeStream(is);
                            StoreAndFetchImageFromFile.getInstance(this);
                            StoreAndFetchImageFromFile.saveImageToExternal(pictureBitmap, "154789632");
                            StoreAndFetchImageFromFile.getInstance(this);
                            Uri newuri = StoreAndFetchImageFromFile.getImageUriExternal("154789632");
                            selectedimagepath = getPath(newuri);
                            // The crop screen's result arrives under
                            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, where the cropped file's
                            // path replaces selectedimagepath.
                            CropImageActivity.startCropImageActivity(newuri, DriverRegisterDetails.this);

                        }
                    } catch (FileNotFoundException e) {
                        Toast.makeText(DriverRegisterDetails.this, "No image or Corrupt image found.", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {

                    try {
                        // If the resolver cannot load the image, decoding the URI's path part is
                        // tried as a second way to get a bitmap.
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(selectedImage.getPath());

                        }
                        if (bitmap != null) {
                            int h = bitmap.getHeight();
                            int w = bitmap.getWidth();
                            // The size is halved once, only for the preview. Example: 1000 wide by
                            // 600 high gives 500 by 300, and 400 by 600 gives 200 by 300. The file
                            // at selectedimagepath is what gets uploaded, not this bitmap.
                            if (h > 500 || w > 800) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, w / 2, h / 2, true);

                            }
                            driverimage.setImageBitmap(bitmap);


                        }
                        // Cropping starts even when no preview could be decoded; an exception from
                        // loading skips it.
                        CropImageActivity.startCropImageActivity(selectedImage, DriverRegisterDetails.this);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }

            if (requestCode == CAPTUE_IMAGE_USING_CAMERA) {
                try {
                    // A missing extras bundle throws here and is caught below, which skips storing
                    // and cropping.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                    StoreAndFetchImageFromFile.getInstance(this);
                    // The file name comes from the current date format, so each capture is stored
                    // as a new file.
                    String name = StoreAndFetchImageFromFile.currentDateFormat();

                    StoreAndFetchImageFromFile.getInstance(this);
                    StoreAndFetchImageFromFile.storeimageIntoFile(bitmap, name);

                    StoreAndFetchImageFromFile.getInstance(this);
                    Uri newuri = StoreAndFetchImageFromFile.getImageUri(name);

                    selectedimagepath = getPath(newuri);

                    String sel = getPath(newuri);
                    // The stored file is read back for the preview so it matches what will be
                    // cropped and uploaded.
                    bitmap = BitmapFactory.decodeFile(sel);
                    driverimage.setImageBitmap(bitmap);
                    CropImageActivity.startCropImageActivity(newuri, DriverRegisterDetails.this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Result of performCrop; return-data is set there, so the cropped bitmap arrives in
            // the "data" extra and is saved to the fixed external file.
            if (requestCode == CROP_IMAGE_USING_DEFAULT_APPS) {
                Bundle extras = data.getExtras();
                Bitmap selectedBitmap = null;
                if (extras != null) {
                    selectedBitmap = extras.getParcelable("data");
                    driverimage.setImageBitmap(selectedBitmap);
                    StoreAndFetchImageFromFile.getInstance(this);
                    StoreAndFetchImageFromFile.saveImageToExternal(selectedBitmap, "154789632");


                    StoreAndFetchImageFromFile.getInstance(this);
                    Uri newuri = StoreAndFetchImageFromFile.getImageUriExternal("154789632");
                    selectedimagepath = getPath(newuri);
                }
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK && result != null) {
                    Uri contentUri = result.getUri();
                    // The path part of the crop library's output URI is used as the file path that
                    // the save handler decodes.
                    selectedimagepath = contentUri.getPath();
                    driverimage.setImageURI(result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
            }


        }

    }

    /**
     * The twelve values are passed to execute in this order, and doInBackground reads them back by
     * index, so both lists must keep the same order.
     */
    private void senddetails(String user_id, String name, String fathersname, String address, String contact_number, String blood_group, String license_number, String aadhaar_number, String image, String RegisteredNo,String VehicleType,String AcAvail) {

        class StoreDriverDetailsAsyncTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Indeterminate and cancelable; cancelling hides the dialog but does not stop the
                // request.
                loading = ProgressDialog.show(DriverRegisterDetails.this, "Please Wait", null, true, true);

            }

            @Override
            protected String doInBackground(String... params) {

                // Keys are the field names the storeDriverDetails endpoint receives; params[0] to
                // params[11] follow the execute call in senddetails.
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

                // Runs off the main thread; the returned string is parsed in onPostExecute.
                return APIHandler.sendPostRequest("api.php?action=storeDriverDetails", entry);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                dismiss_Dialog();

                // Stays 0 if parsing fails, which sends control to the error branch below.
                int code = 0;
                String Result = null;
                try {
                    JSONObject jsonRootObject = new JSONObject(s);

                    // The server sends code as a string, which optInt reads as a number; when the
                    // JSON cannot be read or code is not a number, code is 0 and is handled as an
                    // error.
                    code = jsonRootObject.optInt("code");

                    // optString gives "" when "result" is absent, which the error branch replaces
                    // with a generic message.
                    Result = String.valueOf(jsonRootObject.optString("result"));
                    Log.d("resultdriver: -> ", String.valueOf(Result));

                    // code and Result are already set before this parse, so if "result" is not a
                    // JSON object the caught exception does not change the outcome.
                    JSONObject jsonResult = new JSONObject(Result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Any code other than 200, including 0 from an unreadable reply, shows the
                // server's message or the fallback text.
                if (code != 200) {
                    if (Result == null || Result.length() == 0)
                        Result = "Error! Please try again later.";
                    Toast.makeText(getApplicationContext(), Result, Toast.LENGTH_LONG).show();
                } else {
                    // CLEAR_TASK together with NEW_TASK empties the task before login opens, so
                    // back cannot return to registration.
                    finish();
                    Toast.makeText(getApplicationContext(), "Account created successfully. Please login to continue.", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(DriverRegisterDetails.this, LoginActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }

            }
        }

        StoreDriverDetailsAsyncTask ru = new StoreDriverDetailsAsyncTask();
        ru.execute(user_id, name, fathersname, address, contact_number, blood_group, license_number, aadhaar_number, image, RegisteredNo, VehicleType, AcAvail);
    }

    /**
     * Compresses at JPEG quality 100 and Base64-encodes the bytes; DEFAULT flags insert line
     * breaks, and every 3 input bytes become 4 characters. A null bitmap gives "".
     */
    public String getstringImage(Bitmap bmp) {
        String encodedimage = "";
        if(bmp!=null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imagebyte = baos.toByteArray();
            encodedimage = Base64.encodeToString(imagebyte, Base64.DEFAULT);
        }
        return encodedimage;
    }

    /**
     * Asks another app to crop the picture through an intent action that not every device handles;
     * a missing handler is caught and shown as a message.
     */
    private void performCrop(Uri picUri) {
        try {
            //Start Crop Activity
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, CROP_IMAGE_USING_DEFAULT_APPS);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "This device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the progress dialog's window from outliving the
        // activity if it closes mid-request.
        dismiss_Dialog();
        super.onDestroy();
    }

    /**
     * Nulling the field makes repeat calls harmless, since both onPostExecute and onDestroy call
     * this.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    /**
     * Unlike getPath, this has no fallback: no row, a null cursor or any exception all give "",
     * and the cursor is closed in finally.
     */
    public String getPathImage(Uri uri) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
