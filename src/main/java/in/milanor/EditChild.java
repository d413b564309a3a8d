/*
 * Lets a parent edit or remove one child's record. The form is filled from the local database, or
 * from the saved Bundle when the activity is recreated. The name, the school and pick-up addresses
 * and their coordinates are copied into the Singleton_LatLong instance, and onResume reads them
 * back, so whatever the singleton holds when the screen returns is what gets shown and saved. A
 * photo from the gallery or camera goes through a crop step and ends up as a file path in
 * selectedimagepath. Saving checks the form, sends it with the Base64 image on a background task,
 * then updates the local database and image file and, for a linked driver, writes Firebase
 * notifications; deleting removes the child on the server, locally and in the driver's Firebase
 * nodes before returning to ParentHome.
 */
package in.milanor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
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
import com.google.firebase.database.ValueEventListener;
import com.theartofdev.edmodo.cropper.CropImage;

import in.milanor.CutomClasses.CropImageActivity;
import in.milanor.CutomClasses.SendNotificationToServer;
import in.milanor.CutomClasses.SendNotificationforDelete;
import in.milanor.CutomClasses.Singleton_LatLong;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.GetSet_OtherNotification;
import in.milanor.Location_Package.GetCurrentLocation;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps all form state in fields so that the picture dialog, the activity results,
 * the save task and onSaveInstanceState can all reach it.
 */
public class EditChild extends AppCompatActivity {
    /**
     * child_id comes from the "child_id" intent extra and is null if the extra is absent.
     * parent_id is set only inside the delete task, from shared preferences. driver_id counts as
     * "no driver linked" when it is null, empty or the text "null", and that test decides whether
     * Firebase is touched on save and delete.
     */
    String parent_id, child_id,driver_id="";
    TextView childnames,Pickpoint,schooladdress;
    EditText childfather,childmother,childaddress,childemergencycontact,schoolname,schoolid,roll;
    Spinner childbloodgroup,schoolclass,sections;
    ImageView childimage;
    /**
     * selectedimagepath is a file-system path that is decoded with BitmapFactory.decodeFile at
     * save time, and saving is refused while it is null or empty. classesname and sectionname hold
     * the spinner choices so that they survive recreation and choose the spinner indexes in
     * onResume.
     */
    String selected_BloodGroup = "",selectedimagepath,classesname,sectionname,school_address_String;
    /**
     * Progress dialog shown while a save or delete runs; dismiss_Dialog closes it and sets it back
     * to null.
     */
    ProgressDialog loading;
    /**
     * Relative endpoint handed to APIHandler.sendPostRequest.
     */
    public static final String EditChilddetails_URL = "api.php?action=childinfo";
    /**
     * Coordinates are kept as strings. onResume overwrites them from the singleton, they are sent
     * with a save, and they are stored locally after the server accepts it.
     */
    String school_latitde = "", school_longitude = "", pick_latitude = "", pick_longitude = "";
    /**
     * start_Intent is 0 for no choice, 1 for gallery and 2 for camera. Only the radio buttons set
     * it and only Cancel resets it to 0, so a choice made once stays in effect the next time the
     * dialog opens.
     */
    int start_Intent = 0;
    /**
     * The request codes tell the results apart in onActivityResult, which tests each code with its
     * own if, so they must differ from each other and from
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    int PICK_FROM_GALLERY = 102;
    int CAPTUE_IMAGE_USING_CAMERA = 103;
    int CROP_IMAGE_USING_DEFAULT_APPS = 105;

    /**
     * Binds the views, fills the form and installs the click and touch handlers. child_id must be
     * read before the database query that uses it; the spinners are not filled here but in
     * onResume.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_child);

        //change color of status bar on lollipop devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }

        Typeface.createFromAsset(getAssets(),"fonts/SF-UI-Text-Regular.otf");

        childnames = findViewById(R.id.textView23);
        child_id = getIntent().getStringExtra("child_id");
        childfather = findViewById(R.id.editchildfather);
        childimage = findViewById(R.id.editchilddetailsimage);
        childmother = findViewById(R.id.editchildmother);
        childaddress = findViewById(R.id.editchildaddress);
        childemergencycontact = findViewById(R.id.editchildemergencycontact);
        schoolname = findViewById(R.id.editschoolname);
        schoolid = findViewById(R.id.editschoolid);
        roll = findViewById(R.id.editschoolroll);
        schooladdress = findViewById(R.id.editschooladdress);
        Pickpoint = findViewById(R.id.pickpoint);
        schoolclass = findViewById(R.id.editschoolclass);
        sections = findViewById(R.id.editschoolsection);
        LinearLayout linearLayout = findViewById(R.id.edit_child_linr_layout);
        linearLayout.setVisibility(View.GONE);
        // A recreated activity takes its values from the saved Bundle instead of the database.
        if (savedInstanceState != null) {
            // The "imageUri" key holds a file path, not a URI, so it is decoded directly as a
            // file.
            selectedimagepath = savedInstanceState.getString("imageUri");
            if(selectedimagepath!=null && !selectedimagepath.isEmpty()){ //fetch image
                Log.d("selectedImage____", selectedimagepath);
                Bitmap myBitmap = BitmapFactory.decodeFile(selectedimagepath);
                childimage.setImageBitmap(myBitmap);
            }
            // Names longer than ten characters are cut to ten plus "...". For example, "Alexandra
            // Smith" (15 characters) becomes "Alexandra ...". The saved name is that shortened
            // text, so on restore "Alexandra ..." (13 characters) is cut again to the same ten
            // characters and looks the same.
            String name = savedInstanceState.getString("name");
            if(name.length()>10){
                String upToNCharacters = name.substring(0, Math.min(name.length(), 10));
                childnames.setText(upToNCharacters+"...");
            }else {
                childnames.setText(""+name);
            }
            // onSaveInstanceState does not call super, so the EditTexts keep no state of their
            // own, and appending onto the freshly inflated, empty fields is what puts the saved
            // text back.
            childfather.append(savedInstanceState.getString("father"));
            childmother.append(savedInstanceState.getString("mother"));
            childemergencycontact.append(savedInstanceState.getString("contact"));
            childaddress.append(savedInstanceState.getString("child_address"));
            schoolname.append(savedInstanceState.getString("schoolname"));
            // The class and section are only stored here; the spinners are built and set from
            // these values in onResume.
            classesname = savedInstanceState.getString("schoolclass");
            sectionname = savedInstanceState.getString("section");
            schoolid.append(savedInstanceState.getString("schoolid"));
            schooladdress.append(savedInstanceState.getString("school_address_String"));
            roll.append(savedInstanceState.getString("roll"));
            Pickpoint.append(savedInstanceState.getString("pickpoint"));
            // The restored coordinates are replaced by the singleton's values as soon as onResume
            // runs.
            school_latitde = savedInstanceState.getString("school_latitude");
            school_longitude = savedInstanceState.getString("school_longitude");
            pick_latitude = savedInstanceState.getString("pick_latitude");
            pick_longitude = savedInstanceState.getString("pick_longitude");
            selected_BloodGroup = savedInstanceState.getString("blood_group");
            driver_id = savedInstanceState.getString("driver_id");
        }else {
            // If the cursor has no rows, the form stays empty and the singleton keeps whatever it
            // held before, which onResume then shows.
            Cursor res = ParentDBHelper.getInstance(this).getchildinfo(child_id);
            if (res.getCount() != 0) {
                if (res.moveToFirst()) {
                    String name = res.getString(res.getColumnIndex("Name"));
                    if(name.length()>10){
                        String upToNCharacters = name.substring(0, Math.min(name.length(), 10));
                        childnames.setText(upToNCharacters+"...");
                    }else {
                        childnames.setText(""+name);
                    }
                    String fathersname = res.getString(res.getColumnIndex("Father"));
                    String mothersname = res.getString(res.getColumnIndex("Mother"));
                    String addresses = res.getString(res.getColumnIndex("Address"));
                    String emergency_contact = res.getString(res.getColumnIndex("Contact"));
                    selected_BloodGroup = res.getString(res.getColumnIndex("BloodGroup"));
                    String school_name = res.getString(res.getColumnIndex("SchoolName"));
                    classesname = res.getString(res.getColumnIndex("Class"));
                    sectionname = res.getString(res.getColumnIndex("Section"));
                    String school_id = res.getString(res.getColumnIndex("Schoolid"));
                    String roll_number = res.getString(res.getColumnIndex("Rollno"));
                    // The school address is appended here and then replaced by the singleton's
                    // value in onResume.
                    school_address_String = res.getString(res.getColumnIndex("Schooladdress"));
                    schooladdress.append(school_address_String+"");
                    String pick_point = res.getString(res.getColumnIndex("Pickup_point"));
                    driver_id = res.getString(res.getColumnIndex("Driver_id"));
                    String imageName = res.getString(res.getColumnIndex("ImageName"));
                    school_latitde = res.getString(res.getColumnIndex("school_address_latitude"));
                    school_longitude = res.getString(res.getColumnIndex("school_address_longitude"));
                    pick_latitude = res.getString(res.getColumnIndex("pick_address_latitude"));
                    pick_longitude = res.getString(res.getColumnIndex("pick_address_longitude"));

                    // Loading the singleton here is what lets onResume show these addresses. It
                    // also keeps the full name, which save and delete use instead of the shortened
                    // label.
                    Singleton_LatLong singleton_latLong = Singleton_LatLong.getInstance();
                    singleton_latLong.setName(name);
                    singleton_latLong.setSchool_address(school_address_String);
                    singleton_latLong.setSchool_latitude(school_latitde);
                    singleton_latLong.setSchool_longitude(school_longitude);
                    singleton_latLong.setPick_address(pick_point);
                    singleton_latLong.setPick_latitude(pick_latitude);
                    singleton_latLong.setPick_longitude(pick_longitude);

                    // A stored "null" text is treated like a missing image name.
                    if (imageName!=null && !imageName.isEmpty() && !imageName.equals("null")) { //fetch image
                        // When the stored image loads, its path is resolved through the image URI
                        // so that a save can decode it again. When it does not load, the path is
                        // null and a save is refused until a new photo is picked.
                        Bitmap bmp = StoreAndFetchImageFromFile.getInstance(this).loadImagefromStorageWithCompresion(imageName);
                        if (bmp != null) {
                            childimage.setImageBitmap(bmp);
                            Uri uriPath = StoreAndFetchImageFromFile.getInstance(this).getImageUri(imageName);
                            selectedimagepath = getPath(uriPath);
                        } else {
                            selectedimagepath = null;
                        }
                    }
                   if(name.length()>10){
                        String upToNCharacters = name.substring(0, Math.min(name.length(), 10));
                        childnames.setText(upToNCharacters+"...");
                    }else {
                        childnames.setText(""+name);
                    }
                    if (!fathersname.equals(null)) {
                        childfather.append("" + fathersname);
                    }
                    if (!mothersname.equals(null)) {
                        childmother.append("" + mothersname);
                    }
                    if (!childemergencycontact.equals(null)) {
                        childemergencycontact.append("" + emergency_contact);
                    }
                    if (!addresses.equals(null)) {
                        childaddress.append("" + addresses);
                    }
                    if (!school_name.equals(null)) {
                        schoolname.append("" + school_name);
                    }
                    if (!school_id.equals(null)) {
                        schoolid.append("" + school_id );
                    }
                    if (!roll_number.equals(null)) {
                        roll.append("" + roll_number);
                    }
                }
            }
        }
        // Location services are stopped by the back button here, after a successful save and in
        // onDestroy.
        GetCurrentLocation.getInstance(this).startServices(this, "");
        // Leaves without saving; location updates are stopped first.
        findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetCurrentLocation.getInstance(EditChild.this).stopLocationServices();
                EditChild.this.finish();
            }
        });

        // Opens a dialog with gallery and camera radio buttons. Tapping a radio button only
        // records the choice, and Ok acts on it.
        findViewById(R.id.floatingActionButtoneditchildparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(EditChild.this);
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

                // resolveActivity is checked before startActivityForResult so that a missing
                // handler app gives a toast rather than an ActivityNotFoundException.
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //if gallery option is choose
                        if (start_Intent == 1) {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            if (pickIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(pickIntent, PICK_FROM_GALLERY);
                            } else {
                                Toast.makeText(EditChild.this, "No application found to pick images.", Toast.LENGTH_LONG).show();
                            }
                        }else if(start_Intent == 2){ //if camera option is choose
                            // Without EXTRA_OUTPUT the camera app returns only a small thumbnail
                            // bitmap in the "data" extra, which the camera branch of
                            // onActivityResult reads.
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(cameraIntent, CAPTUE_IMAGE_USING_CAMERA);
                            }else {
                                Toast.makeText(EditChild.this, "No application found for Camera.", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(EditChild.this, "Please select an option.", Toast.LENGTH_SHORT).show();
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
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });


        // Reacts only to a finger lifted over the right-hand compound drawable, which is index 2
        // of getCompoundDrawables (left, top, right, bottom). For example, with getRight() at 1000
        // and a drawable 60 wide, a lift at raw x 940 or more opens SchoolTrack. Returning true
        // consumes that touch; every other touch returns false so normal handling continues.
        schooladdress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;
                if(schooladdress.getText().toString().equals(null)){

                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (schooladdress.getRight() - schooladdress.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        Click_Track();
                        return true;
                    }
                }
                return false;
            }
        });

        // Same right-drawable test as for the school address, but it opens PickTrack.
        Pickpoint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;
                if(Pickpoint.getText().toString().equals(null)){

                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (Pickpoint.getRight() - Pickpoint.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        Click_Pick();
                        return true;
                    }
                }
                return false;
            }
        });

    }


    /**
     * Runs after onCreate and again whenever the activity comes back to the front, so the
     * addresses picked on the track screens are read from the singleton here. The spinners and
     * their listeners are rebuilt on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Read once per resume and captured by the delete confirmation listener further down.
        String name = Singleton_LatLong.getInstance().getName();
        TextView driver_nametextview = findViewById(R.id.drivernametextview);
        // The driver's name is shown only when a driver is linked and ChildInformation.drivername
        // is non-empty; otherwise the text view keeps its layout text.
        if(driver_id==null||driver_id.isEmpty()||driver_id.equalsIgnoreCase("null")){

        }else if(ChildInformation.drivername != null && !ChildInformation.drivername.isEmpty()) driver_nametextview.setText(ChildInformation.drivername);

        // These lines overwrite whatever onCreate put into the address fields and coordinates, so
        // the singleton is the single source for them.
        schooladdress.setText(Singleton_LatLong.getInstance().getSchool_address());
        school_latitde= Singleton_LatLong.getInstance().getSchool_latitude();
        school_longitude=Singleton_LatLong.getInstance().getSchool_longitude();

        Pickpoint.setText(Singleton_LatLong.getInstance().getPick_address());
        pick_latitude= Singleton_LatLong.getInstance().getPick_latitude();
        pick_longitude = Singleton_LatLong.getInstance().getPick_longitude();

        childbloodgroup = findViewById(R.id.spinnereditchild);

        String[] class_List = new String[]{"Pre-Nursery","Nursery","LKG/Pre-Primary-1/Mont-1","UKG/Pre-Primary-2/Mont-2",
                "I","II","III","IV","V","VI","VII","VIII","IX","X","XI","XII",};

        ArrayAdapter<String> data_class_list_adapter = new ArrayAdapter<>(this,R.layout.myspinner,class_List);
        data_class_list_adapter.setDropDownViewResource(R.layout.myspinner);
        schoolclass.setAdapter(data_class_list_adapter);
        int index_class = Arrays.asList(class_List).indexOf(classesname);
        schoolclass.setSelection(index_class);

        try {
            // If reflection fails, the dropdown keeps its default height and nothing else changes.
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(schoolclass);
            // Set popupWindow height to 300px
            popupWindow.setHeight(300);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        // Keeps classesname in step with the spinner so that onSaveInstanceState saves the current
        // choice.
        schoolclass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                classesname = (String) schoolclass.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String[] section_list = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T",
                "U","V","W","X","Y","Z"};
        ArrayAdapter<String> data_section_list_adapter = new ArrayAdapter<>(this,R.layout.myspinner,section_list);
        data_section_list_adapter.setDropDownViewResource(R.layout.myspinner);
        sections.setAdapter(data_section_list_adapter);
        // Section letters map to index by alphabet position, so "C" gives 2. A null or unlisted
        // section gives -1.
        int index_section = Arrays.asList(section_list).indexOf(sectionname);
        sections.setSelection(index_section);

        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(sections);
            // Set popupWindow height to 300px
            popupWindow.setHeight(300);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        sections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                sectionname = (String) sections.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // For example, "O+" is at index 4 of this list.
        String[] list = new String[]{"A+","A-","B+","B-","O+","O-","AB+","AB-"};
        ArrayAdapter<String> data = new ArrayAdapter<>(this,R.layout.myspinner,list);
        data.setDropDownViewResource(R.layout.myspinner);
        childbloodgroup.setAdapter(data);
        // An empty blood group, or one not in the list, gives -1.
        int index_blood = Arrays.asList(list).indexOf(selected_BloodGroup);
        childbloodgroup.setSelection(index_blood);

        //spinner for blood group
        childbloodgroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selected_BloodGroup = (String) childbloodgroup.getSelectedItem();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The name passed on delete is the full name stored in onCreate, not the displayed text.
        final Button removeChildButton = findViewById(R.id.removechildbutton);
        // Asks for confirmation before deleting; nothing is sent if Cancel is pressed.
        removeChildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageOKCancel("Are you sure, you want to remove this child.?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The father's name is taken from the field as currently edited,
                                // not from the stored value, and goes into the driver's
                                // notification texts.
                                String fathername = childfather.getText().toString().trim();
                                deleteChildren(child_id,name,fathername);
                            }
                        });
            }
        });
    }

    //Simple message display
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // The Cancel button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(EditChild.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Returns to ParentHome with FLAG "CHILD". CLEAR_TOP reuses an existing ParentHome and closes
     * the activities above it. parent_id is set only by a delete, so otherwise String.valueOf
     * turns the null into the text "null".
     */
    public void Click_Back(View v){
        String FLAG = "CHILD";
        Intent intent = new Intent(EditChild.this,ParentHome.class);
        intent.putExtra("FLAG", String.valueOf(FLAG));
        intent.putExtra("parent_id",String.valueOf(parent_id));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Saving runs sendtoservereditchild, which checks the form before sending anything.
     */
    public void ClickSave(View v){
        sendtoservereditchild();
    }
    /**
     * The track screens are started without a result code; their choice reaches this screen
     * through the singleton, which onResume reads.
     */
    public void Click_Pick(){
        Intent pickIntent = new Intent(this,PickTrack.class);
        startActivity(pickIntent);
    }
    public void Click_Track(){
        Intent schoolIntent = new Intent(this, SchoolTrack.class);
        startActivity(schoolIntent);
    }

    /**
     * Gallery and camera results lead to a crop step, and the crop result sets the final path and
     * preview. On API 23 and above the crop library is used; below that the camera uses the system
     * crop intent, handled by the CROP_IMAGE_USING_DEFAULT_APPS branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves the previous image and path unchanged.
        if (resultCode == RESULT_OK) {

            if (data != null) {
                if (requestCode == PICK_FROM_GALLERY) { //gallery intent

                    Uri selectedImage = data.getData();
                    // This path is a provisional value from the MediaStore DATA column and is
                    // empty when the column cannot be read; the crop result replaces it.
                    selectedimagepath = getPathImage(selectedImage);
                    Bitmap bitmap = null;

                    String url = data.getData().toString();
                    //check if image is selected from google drive/google photos or other cloud
                    if (url.startsWith("content://com.google.android.apps.photos.content")) {
                        try {
                            InputStream is = getContentResolver().openInputStream(selectedImage);
                            if (is != null) {
                                Bitmap pictureBitmap = BitmapFactory.decodeStream(is);
                                StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(pictureBitmap, "154789632");
                                Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");
                                selectedimagepath = getPath(imageUri); //get path from where image is saved.
                                CropImageActivity.startCropImageActivity(imageUri,this); //start crop activity

                            }
                        } catch (FileNotFoundException e) {
                            Toast.makeText(this, "The selected image might be on cloud. No image found in device.", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    } else { //image is selected from device
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeFile(selectedImage.getPath());
                            }
                            if (bitmap != null) {
                                int height = bitmap.getHeight();
                                int width = bitmap.getWidth();
                                // This only shrinks the preview. For example, 1200x900 becomes
                                // 600x450. The halving happens once, so 2000x1600 becomes
                                // 1000x800.
                                if (height > 500 || width > 800) { //scale down bitmap if too large image given by user
                                    bitmap = Bitmap.createScaledBitmap(bitmap, width / 2, height / 2, true);
                                }
                                childimage.setImageBitmap(bitmap);
                            }
                            // The crop starts from the picked URI whether or not a preview bitmap
                            // could be decoded.
                            CropImageActivity.startCropImageActivity(selectedImage, this); //start Crop activity
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //camera Intent
                if (requestCode == CAPTUE_IMAGE_USING_CAMERA) {
                    try {
                        // get the captured image
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        StoreAndFetchImageFromFile.getInstance(this).saveImageToExternal(bitmap,"154789632"); //save image
                        Uri imageUri = StoreAndFetchImageFromFile.getInstance(this).getImageUriExternal("154789632");
                        selectedimagepath = getPath(imageUri);
                        Log.d("imagePathCamera", String.valueOf(imageUri));
                        Log.d("imagepathCamera", selectedimagepath);
                        childimage.setImageBitmap(BitmapFactory.decodeFile(selectedimagepath)); //set image to imageview
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                            performCrop(imageUri);
                        }else {
                            CropImageActivity.startCropImageActivity(imageUri,this); //start crop activity
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // With "return-data" set, the system crop returns the bitmap in the "data" extra.
                // It is written to a fixed file name, and that file's resolved path becomes the
                // image to upload.
                if (requestCode == CROP_IMAGE_USING_DEFAULT_APPS) {
                    // Get the bundle
                    Bundle extras = data.getExtras();
                    data.getData();
                    // Get the cropped image
                    if (extras != null) {
                        Bitmap thePic = extras.getParcelable("data");
                        childimage.setImageBitmap(thePic);
                        String imageName = "12458963.png";
                        StoreAndFetchImageFromFile.getInstance(this).storeimageIntoFile(thePic, imageName);
                        Uri uriPath = StoreAndFetchImageFromFile.getInstance(this).getImageUri(imageName);
                        selectedimagepath = getPath(uriPath);
                    }
                }
                //receive and use file after crop activity
                if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == RESULT_OK && result != null) {
                        Uri uriPath = result.getUri();
                        selectedimagepath = uriPath.getPath();
                        childimage.setImageURI(result.getUri());
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

    // to fetch the image from uri.
    public String getPath(Uri selectedimage) {
        // managedQuery gives a cursor whose lifecycle the activity manages. The path is the DATA
        // column of the first row; when the query returns no cursor, the URI's own path is used; a
        // null URI gives null.
        if (selectedimage != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(selectedimage, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else
                return selectedimage.getPath();
        }
        return null;
    }

    /**
     * Unlike getPath, this uses ContentResolver.query and closes the cursor itself. A null cursor,
     * an empty result or any other exception leaves the result as the empty string.
     */
    public String getPathImage(Uri uri) {

        String path = "";
        Cursor cursor = null;
        try{
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
        }catch (Exception e){
            // path stays empty
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    // use to get path of the image
    public String getRealPathFromURI(Uri uri) {
        // Same DATA-column lookup as getPath, but with no check for a null URI or cursor.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Returns a new bitmap rotated by angle degrees. createBitmap sizes the result to the rotated
     * bounds, so a 400x300 source rotated by 90 gives 300x400, and the filter flag smooths the
     * pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Reads the form, checks it and, if it passes, starts the upload. Every check must hold:
     * father, mother, home address, school name, both addresses and an image path must be
     * non-empty, and the contact must be exactly ten characters long. Class, section, school id
     * and roll number are not checked.
     */
    private void sendtoservereditchild() {
        // The full name stored in onCreate, not the displayed text, which is shortened with "...".
        String name = Singleton_LatLong.getInstance().getName();
        String father = childfather.getText().toString().trim();
        String mother = childmother.getText().toString().trim();
        String addresses = childaddress.getText().toString().trim();
        String emergency_contact = childemergencycontact.getText().toString().trim();
        // The blood group is taken from the spinner at save time rather than relying only on the
        // listener.
        selected_BloodGroup = (String) childbloodgroup.getSelectedItem();
        String school_name = schoolname.getText().toString().trim();
        String classes = (String) schoolclass.getSelectedItem();
        String section = (String) sections.getSelectedItem();
        String school_id = schoolid.getText().toString().trim();
        String roll_number = roll.getText().toString().trim();
        // The address views are filled by code rather than typed, so they are not trimmed; a
        // single space would still pass the empty check.
        String schooladd = schooladdress.getText().toString();
        String pickadd = Pickpoint.getText().toString();

        if (!TextUtils.isEmpty(father) && !TextUtils.isEmpty(mother) && !TextUtils.isEmpty(addresses) && !(emergency_contact.length() > 10) && !(emergency_contact.length() < 10) && !TextUtils.isEmpty(school_name) && !TextUtils.isEmpty(schooladd) && !TextUtils.isEmpty(pickadd) && selectedimagepath!=null && !selectedimagepath.isEmpty()) {
            // The dialog is shown before the image is decoded and encoded, which both happen on
            // the main thread; onPostExecute dismisses it.
            loading = ProgressDialog.show(this, "Please Wait", null, true, false);
            Bitmap bitmap = BitmapFactory.decodeFile(selectedimagepath);
            String encodedimage = getstringImage(bitmap);
            senddetails(name, child_id, father, mother, addresses, emergency_contact, selected_BloodGroup, school_name, classes, section, school_id, roll_number, schooladd, pickadd, encodedimage, school_latitde, school_longitude, pick_latitude, pick_longitude," ");
        }else {
            // Only the first failing check produces a toast, in the same order as the combined
            // condition. A contact of 11 characters such as "98765432101" gives "Invalid contact
            // no.", and the test counts characters only, so digits are not checked.
            if (TextUtils.isEmpty(father)) {
                Toast.makeText(this, "Enter Father name.", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mother)) {
                Toast.makeText(this, "Enter Mother name.", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(addresses)) {
                Toast.makeText(this, "Enter Home address.", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(emergency_contact)) {
                Toast.makeText(this, "Empty contact no Field.", Toast.LENGTH_SHORT).show();
            } else if ((emergency_contact.length() > 10) || (emergency_contact.length() < 10)) {
                Toast.makeText(this, "Invalid contact no.", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(school_name)) {
                Toast.makeText(this, "Please enter school name.", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(schooladd)) {
                Toast.makeText(this, "Please select School location", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(pickadd)) {
                Toast.makeText(this, "Please choose Pick up Point.", Toast.LENGTH_SHORT).show();
            } else if(TextUtils.isEmpty(selectedimagepath)){
                Toast.makeText(this,"Please select an image.",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes its arguments to the task as varargs, and doInBackground reads them back by position.
     * The order in execute must match the index used for each request key, or values land under
     * the wrong names.
     */
    private void senddetails(final String name, final String child_id, final String father, final String mother, final String addresses, final String emergency_contact, final String blood_group, final String school_name, final String classes, final String section, final String school_id, final String roll_number, final String school_address, final String pick_point, final String base64IImage , final String school_lat, final String school_long, final String pick_lat, final String pick_long, final String drop_point) {


        // The local task class uses the method's final parameters, such as name, child_id,
        // school_address and pick_point, for the change comparison and the notification text.
        class EditChildTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();


            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", params[0]);
                entry.put("name", params[1]);
                entry.put("father", params[2]);
                entry.put("mother", params[3]);
                entry.put("address", params[4]);
                entry.put("emergency_contact", params[5]);
                entry.put("blood_group", params[6]);
                entry.put("school_name", params[7]);
                entry.put("class", params[8]);
                entry.put("section", params[9]);
                entry.put("school_id", params[10]);
                entry.put("roll_number", params[11]);
                entry.put("school_address", params[12]);
                entry.put("pick_point", params[13]);
                entry.put("image", params[14]);
                entry.put("latitude_school_add", params[15]);
                entry.put("longtitude_school_add", params[16]);
                entry.put("latitude_pickup_point", params[17]);
                entry.put("longtitude_pickup_point", params[18]);

                // Runs on the background thread. Any failure to parse the reply as JSON is caught
                // and gives "error".
                String response = apiHandler.sendPostRequest(EditChilddetails_URL, entry);
                try{
                    JSONObject jsonRootObject = new JSONObject(response);
                    try {
                        Log.d("Result while","editing child "+ response);
                        int code = jsonRootObject.optInt("code");
                        Log.d("result: -> ", jsonRootObject.optString("result")+"");
                        // Only code 200 counts as success. Any other code, or a missing code that
                        // optInt reads as 0, returns "error" and leaves the local data as it was.
                        if (code == 200) {
                            JSONObject jsonObject = jsonRootObject.getJSONObject("result");
                            String image_Child = jsonObject.optString("Image");
                            // The stored addresses are read before updatechildinfo below
                            // overwrites them; in the other order old and new would always match
                            // and no driver would be told about a change.
                            Cursor location = ParentDBHelper.getInstance(EditChild.this).getSchoolAndPickAddress(child_id);
                            if (location.getCount() != 0) {
                                location.moveToFirst();
                                String school_add = location.getString(location.getColumnIndex("Schooladdress"));
                                String pick_add = location.getString(location.getColumnIndex("Pickup_point"));
                                Log.d("Mylocationedit", school_add + " " + pick_add);
                                // The comparison ignores case, so a change only in letter case
                                // sends no notification.
                                if(school_add.equalsIgnoreCase(school_address) && pick_add.equalsIgnoreCase(pick_point)){

                                }else {
                                    if(driver_id==null || driver_id.isEmpty()||driver_id.equalsIgnoreCase("null")){

                                    }else if(!school_add.equalsIgnoreCase(school_address) || !pick_add.equalsIgnoreCase(pick_point)){
                                        // For example, if only the pick-up changed the text reads
                                        // "<name> has updated its pick up location to <new pick
                                        // point>", and if both changed it continues " and School
                                        // location to <new school address>".
                                        StringBuilder notificationString = new StringBuilder();
                                        notificationString.append(name+" has updated its ");

                                        if (!pick_add.equalsIgnoreCase(pick_point)) {
                                            notificationString.append("pick up location to "+pick_point);
                                            if(!school_add.equalsIgnoreCase(school_address)){
                                                notificationString.append(" and ");
                                            }
                                        }
                                        if (!school_add.equalsIgnoreCase(school_address)) {
                                            notificationString.append("School location to " +school_address);
                                        }
                                        // The key is the time in whole seconds, so two edits
                                        // within the same second write to the same node.
                                        String ts = Long.valueOf(System.currentTimeMillis() / 1000).toString();
                                        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                                        GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(name+"'s details has been edited.","android.intent.action.show_child_profile",child_id);
                                        databaseReference.child("othernotifications").child(driver_id).child(ts).child("edit").setValue(getSet_otherNotification);
                                        // The token is read once, and Firebase calls the listener
                                        // later on the main thread, after doInBackground has
                                        // already returned. The push is sent from there even if
                                        // the activity has finished.
                                        databaseReference.child("child_token").child(driver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Log.d("datasnapshotatparenth", dataSnapshot+"");
                                                if (dataSnapshot.exists()) {
                                                    Object value = dataSnapshot.getValue();
                                                    // Assumes the token node is a map with a "token"
                                                    // entry.
                                                    String token = ((HashMap<String, String>)value).get("token");
                                                    Log.d("datasnapshotatparenth", token);
                                                    String notification = notificationString+"";
                                                    new SendNotificationforDelete.sendNotification(notification,token,"android.intent.action.show_child_profile",child_id).execute();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    }
                                }
                            }
                            // The selected image is decoded again and stored as child_id plus
                            // ".png", and that file name is recorded for the child. The image URL
                            // from the server is stored separately through updateChildImage_url.
                            Bitmap bmp1 = BitmapFactory.decodeFile(selectedimagepath);
                            ParentDBHelper.getInstance(EditChild.this).updatechildinfo(child_id, name, null, father, mother, addresses, emergency_contact, selected_BloodGroup, school_name, classes, section, school_id, roll_number, school_address, pick_point, school_latitde, school_longitude, pick_latitude, pick_longitude);
                            ParentDBHelper.getInstance(EditChild.this).updateChildImage_url(child_id, image_Child);
                            StoreAndFetchImageFromFile.getInstance(EditChild.this).storeimageIntoFile(bmp1, child_id+".png");
                            ParentDBHelper.getInstance(EditChild.this).updatechild_Image(child_id,child_id+".png");
                            return "done";
                        } else return "error";

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "error";
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    return "error";
                }

            }

            /**
             * Runs on the main thread. The dialog is closed first; on success location updates
             * stop and the screen closes, and on failure the form stays open for another try.
             */
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dismiss_Dialog();
                switch (result) {
                    case "done": //finish activity
                        GetCurrentLocation.getInstance(EditChild.this).stopLocationServices();
                        EditChild.this.finish();
                        break;
                    case "error":
                        Toast.makeText(EditChild.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                    case "app_moved":
                        Toast.makeText(EditChild.this, "Because you moved the application in background.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

        EditChildTask task = new EditChildTask();
        task.execute(child_id, name, father, mother, addresses, emergency_contact, blood_group, school_name, classes, section, school_id, roll_number, school_address, pick_point, base64IImage, school_lat, school_long, pick_lat, pick_long,drop_point);
    }


    //download image using volley and store it for the child
    private void setdatatodatabase(final String image_String) {
        // Downloads the image at the given URL with Volley. Max width and height of 0 ask Volley
        // not to scale it. The bitmap is stored under a name derived from the URL, the child's
        // record points to it, and the activity finishes only if that database update reports
        // success. Each call builds a new request queue.
        ImageRequest imgRequest = new ImageRequest(image_String, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                String imageName = StoreAndFetchImageFromFile.getInstance(EditChild.this).imageName(image_String);
                StoreAndFetchImageFromFile.getInstance(EditChild.this).storeimageIntoFile(response, imageName);
                if (ParentDBHelper.getInstance(EditChild.this).updatechild_Image(child_id, imageName)) {
                    EditChild.this.finish();
                } else {
                    Toast.makeText(EditChild.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EditChild.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(imgRequest);

    }


    /**
     * super.onBackPressed already finishes the activity; location updates are stopped in
     * onDestroy.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Saved the activity state , in case of process destruction
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The keys match the reads in onCreate. The name saved is the shortened label text, and
        // the address texts are saved as displayed, although onResume replaces them from the
        // singleton.
        outState.putString("imageUri", selectedimagepath);
        outState.putString("name",childnames.getText().toString());
        outState.putString("father", childfather.getText().toString());
        outState.putString("mother", childmother.getText().toString());
        outState.putString("contact", childemergencycontact.getText().toString());
        outState.putString("child_address", childaddress.getText().toString());
        outState.putString("schoolname", schoolname.getText().toString());
        outState.putString("schoolclass", classesname);
        outState.putString("section", sectionname);
        outState.putString("schoolid", schoolid.getText().toString());
        outState.putString("school_address_String", schooladdress.getText().toString());
        outState.putString("roll", roll.getText().toString());
        outState.putString("pickpoint", Pickpoint.getText().toString());
        outState.putString("school_latitude",school_latitde);
        outState.putString("school_longitude",school_longitude);
        outState.putString("pick_latitude",pick_latitude);
        outState.putString("pick_longitude",pick_longitude);
        outState.putString("blood_group",selected_BloodGroup);
        outState.putString("driver_id",driver_id);
    }

    /**
     * Starts the generic system crop action; it is used only below API 23 after a camera capture.
     * The result arrives in the CROP_IMAGE_USING_DEFAULT_APPS branch of onActivityResult, and a
     * device with no crop handler shows a toast.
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
            Toast toast = Toast
                    .makeText(this, "This device doesn't support the crop action!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //delete children permanently
    private void deleteChildren(final String del_child_id, final String name, final String fathername) {

        // Only the child id is sent to the server. After a 200 reply the child is removed locally
        // and, for a linked driver, the driver's Firebase nodes are updated. Both the success and
        // the failure of the local removal return "done", so either way the screen goes back home.
        class DeleteChildTask extends AsyncTask<String, Void, String> {
            APIHandler apiHandler = APIHandler.getInstance();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work, so the dialog is up before
                // the request starts.
                loading = ProgressDialog.show(EditChild.this, "Please Wait", null, true, false);
            }


            @Override
            protected String doInBackground(String... params) {

                HashMap<String, String> entry = new HashMap<>();
                entry.put("child_id", params[0]);
                String response = apiHandler.sendPostRequest("api.php?action=deleteChildbyParent", entry);
                JSONObject jsonRootObject = null;
                    try {
                        jsonRootObject = new JSONObject(response);
                        Log.d("Result while","editing child "+ response);
                        int code = jsonRootObject.optInt("code");
                        Log.d("result: -> ", jsonRootObject.optString("result")+"");
                        if (code == 200) {
                            boolean status = ParentDBHelper.getInstance(EditChild.this).removeChild(child_id);
                            if (status) {
                                // parent_id is loaded here because onPostExecute needs it for the
                                // child count and for the ParentHome intent.
                                SharedPreferences sharedPreferences = getSharedPreferences("detail_shared_prep", MODE_PRIVATE);
                                parent_id= sharedPreferences.getString("user_id", "");
                                if(driver_id==null || driver_id.isEmpty()||driver_id.equalsIgnoreCase("null")){

                                }else  {
                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                                    final JSONObject finalJsonRootObject = jsonRootObject;
                                    // Reads the driver's link to this child once. Notifications
                                    // are written only when its status is "approved", and the link
                                    // is removed in every case.
                                    databaseReference.child("driver_child").child(driver_id).child(child_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            HashMap map = (HashMap) dataSnapshot.getValue();
                                            // No node is left when the driver has already removed
                                            // the child.
                                            String status = map == null ? null : (String) map.get("status");

                                            if ("approved".equals(status)) {
                                                JSONObject jsonObject = finalJsonRootObject.optJSONObject("result");
                                                String school_name = jsonObject.optString("School");
                                                // Seconds since the epoch used as the notification
                                                // key, as in the edit flow.
                                                Long tsLong = System.currentTimeMillis() / 1000;
                                                String ts = tsLong.toString();
                                                String action = "android.intent.action.LoginActivity";
                                                GetSet_OtherNotification getSet_otherNotification = new GetSet_OtherNotification(name + " is deleted by " + fathername, action, school_name, child_id);
                                                databaseReference.child("othernotifications").child(driver_id).child(ts).child("Child Deleted").setValue(getSet_otherNotification);
                                                // Records "remove" under the driver id and school
                                                // name taken from the server's reply.
                                                databaseReference.child("child_delete_by_parent").child(driver_id).child(school_name).child("value").setValue("remove");
                                                databaseReference.child("child_token").child(driver_id).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        Log.d("datasnapshotatparenth", dataSnapshot + "");
                                                        if (dataSnapshot.exists()) {
                                                            Object value = dataSnapshot.getValue();
                                                            String token = ((HashMap<String, String>) value).get("token");
                                                            Log.d("datasnapshotatparenth", token);
                                                            String action = "android.intent.action.LoginActivity";
                                                            // For example, the push reads "<name> is deleted
                                                            // from <school> by <father>". The link is removed
                                                            // here as well, and Firebase treats removing an
                                                            // already-removed node as doing nothing.
                                                            new SendNotificationToServer.sendToServer(name + " is deleted from " + school_name + " by " + fathername, token, action).execute();
                                                            databaseReference.child("driver_child").child(driver_id).child(child_id).removeValue();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });
                                            }
                                            // Removed only once read, so the read above still sees
                                            // the child's link.
                                            databaseReference.child("driver_child").child(driver_id).child(child_id).removeValue();
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                    // This removal is issued right after the read listener is
                                    // registered and does not wait for its callback.
                                    databaseReference.child("child_status").child(child_id).removeValue();
                                }
                                return "done";
                            } else return "done";
                        }
                        else return "error";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "error";
                    }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                switch (result) {
                    // The child count after removal picks the flag: "child" if the parent still
                    // has children, else "no_child". finish is called before startActivity, and
                    // the activity context still starts ParentHome with CLEAR_TOP.
                    case "done":
                        String flag;
                        Cursor getChildCount = ParentDBHelper.getInstance(EditChild.this).getChildNames(parent_id);
                        if (getChildCount.getCount() > 0) {
                            flag = "child";
                        } else flag = "no_child";
                        dismiss_Dialog();
                        EditChild.this.finish(); //finish current activity
                        Intent homeIntent = new Intent(EditChild.this, ParentHome.class); //start parent home
                        homeIntent.putExtra("FLAG", String.valueOf(flag));
                        homeIntent.putExtra("parent_id", String.valueOf(parent_id));
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        EditChild.this.startActivity(homeIntent);
                        break;
                    case "error":
                        dismiss_Dialog();
                        Toast.makeText(EditChild.this, "Some error occur.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
        DeleteChildTask task = new DeleteChildTask();
        task.execute(del_child_id);
    }

    //dismiss any open dialog before the activity is destroyed
    @Override
    protected void onDestroy() {
        // Closing the progress dialog here keeps it from outliving its window; location updates
        // are stopped on every exit path that reaches onDestroy.
        dismiss_Dialog();
        GetCurrentLocation.getInstance(this).stopLocationServices();
        super.onDestroy();
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line breaks
     * every 76 output characters, and every 3 input bytes become 4 characters. A null bitmap gives
     * the empty string.
     */
    public String getstringImage(Bitmap bmp) {
        String encodedimage = "";
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] imagedata = baos.toByteArray();
            encodedimage = Base64.encodeToString(imagedata, Base64.DEFAULT);
        }
        return encodedimage;
    }

    /**
     * Setting the field to null makes a second call do nothing, so the save task, the delete task
     * and onDestroy can all call it.
     */
    private void dismiss_Dialog() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
