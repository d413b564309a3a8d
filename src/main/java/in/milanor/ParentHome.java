/*
 * Runs the parent's dashboard: a navigation drawer whose header shows the parent's name and photo,
 * and a list of the parent's children read from the local ParentDBHelper database. The parent id
 * is read from SessionManager in onCreate, and every later database query and Firebase path is
 * keyed by it. onStart writes the device's messaging token to Firebase, and onResume rebuilds the
 * header, sets FLAG and refills the child list. onPause saves the list's scroll position and
 * detaches the row listeners so the next onResume can restore both. Drawer items open other
 * screens, some passing FLAG along, and sign-out tears down session, remote token, local data and
 * stored images.
 */
package in.milanor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import in.milanor.CustomAdapters.ChildListAdapter;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.GetsetChild;
import in.milanor.SesionManager.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ParentHome extends AppCompatActivity {
    ListView Lv_child_parent;
    View header;
    /**
     * Stays an empty string until onCreate reads the session; it is then reused unchanged as the
     * Firebase child key and as the filter for every ParentDBHelper query in this screen.
     */
    String parent_id = "";
    /**
     * Holds the list's scroll state saved in onPause; it is null on the first resume, so nothing
     * is restored until the activity has paused once.
     */
    Parcelable state;
    /**
     * Null until the first onResume, then "child" or "no_child" depending on whether the parent
     * has any child rows; the drawer handlers send it on as a string extra, so it always reflects
     * the most recent resume.
     */
    String FLAG;
    //Tag used for logging
    String TAG = "ParentHomeActivity";
    SessionManager sessionManager;
    /**
     * Kept as a field because onPostCreate must call syncState on the same toggle that was
     * attached to the drawer here.
     */
    ActionBarDrawerToggle actiontogglebutton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parentprofile);
        // setStatusBarColor exists only from API 21; the bar-background flag must be on and the
        // translucent flag off, or the colour is not drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS FLAG:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }


        sessionManager = new SessionManager(ParentHome.this);
        // Read once per activity instance; onStart, onResume, the drawer handlers and logout all
        // reuse this value rather than asking the session again.
        parent_id = sessionManager.getUser_id();




        Toolbar toolbarparent = findViewById(R.id.navigation_toolbar_parent);
        setSupportActionBar(toolbarparent);
        final DrawerLayout drawerLayoutparent = findViewById(R.id.parentdrawer_layout);
        // Links the toolbar's drawer icon to the drawer layout; the two strings are the open and
        // close accessibility descriptions.
        actiontogglebutton = new ActionBarDrawerToggle(ParentHome.this, drawerLayoutparent, toolbarparent, R.string.drawer_open_parent, R.string.drawer_close_parent);
        drawerLayoutparent.setDrawerListener(actiontogglebutton);
        getSupportActionBar().setTitle("Dashboard");
        // Must run after setTitle, because centerToolbarTitle locates the title view by searching
        // the toolbar for the current title text.
        centerToolbarTitle(toolbarparent);


        final NavigationView navigationview = findViewById(R.id.parent_navigationview);
        // The header is stored so onResume can fill in the name and photo and attach its click
        // handler on every resume.
        header = navigationview.getHeaderView(0);
        Lv_child_parent = findViewById(R.id.listviewchild_parent);


        // Every case marks the tapped item checked; only Home closes the drawer, the others start
        // their screens with the drawer left as it is. Returning true shows the item as selected.
        navigationview.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.home:
                        item.setChecked(true);
                        drawerLayoutparent.closeDrawers();
                        break;

                    case R.id.menu_tutorial:
                        item.setChecked(true);
                        Intent tutorialIntent = new Intent(ParentHome.this, App_Tutorial_Activity.class);
                        startActivity(tutorialIntent);
                        break;
                    case R.id.signout:
                        item.setChecked(true);
                        logout();
                        break;
                    // Both values are sent as strings; DontPick_Request receives the parent id and
                    // the current child/no_child flag.
                    case R.id.donypick:
                        item.setChecked(true);
                        Intent dontPickIntent = new Intent(ParentHome.this, DontPick_Request.class);
                        dontPickIntent.putExtra("parent_id", String.valueOf(parent_id));
                        dontPickIntent.putExtra("FLAG", String.valueOf(FLAG));
                        startActivity(dontPickIntent);
                        break;
                    case R.id.notification_parent_menuItem:
                        item.setChecked(true);
                        Intent notification = new Intent(ParentHome.this, OtherNotificationList.class);
                        startActivity(notification);
                        break;

                    case R.id.Payment:
                        item.setChecked(true);
                        Intent i = new Intent(ParentHome.this,Payment.class);
                        i.putExtra("FLAG",String.valueOf(FLAG));
                        // NEW_TASK with CLEAR_TOP means that if a Payment screen is already in the
                        // task, the screens above it are removed instead of stacking another one.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        break;

                    case R.id.Suggestion:
                        item.setChecked(true);
                        Intent suggestionIntent = new Intent(ParentHome.this,Suggestion.class);
                        suggestionIntent.putExtra("title","Suggestion");
                        startActivity(suggestionIntent);
                        break;

                    case R.id.Settings:
                        item.setChecked(true);
                        Intent settingIntent = new Intent(ParentHome.this,Setting.class);
                        startActivity(settingIntent);
                        break;

                    case R.id.Info:
                        item.setChecked(true);
                        Intent infoIntent = new Intent(ParentHome.this,Info.class);
                        infoIntent.putExtra("FLAG",String.valueOf(FLAG));
                        infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(infoIntent);
                        break;

                }
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the stored token is refreshed whenever the screen becomes
        // visible; if no token is available yet, getToken returns null and setValue(null) removes
        // the token value in Firebase.
        String tokenId = FirebaseInstanceId.getInstance().getToken();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        databaseReference.child("child_token").child(parent_id).child("token").setValue(tokenId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Fetching parent details from DB
        Cursor parentdata = ParentDBHelper.getInstance(this).getparentinfo(parent_id);
        // The header is filled only when a parent row exists; with no row, the name and image keep
        // their layout defaults.
        if (parentdata.getCount() != 0) {
            if (parentdata.moveToFirst()) {

                CircleImageView profileimage = header.findViewById(R.id.profileimage);
                TextView profilename = header.findViewById(R.id.profilename);
                String name = parentdata.getString(parentdata.getColumnIndex("Name"));
                Log.d("nameofparent", String.valueOf(name));
                profilename.setText(String.valueOf(name));
                final String image_url = parentdata.getString(parentdata.getColumnIndex("image_url"));
                String imageName = parentdata.getString(parentdata.getColumnIndex("ImageName"));


                //if image name is not null
                if (imageName != null && !(imageName.isEmpty()) && !imageName.equals("null")) {
                    StoreAndFetchImageFromFile.getInstance(ParentHome.this);
                    Bitmap b = StoreAndFetchImageFromFile.compressedBitmap(imageName);
                    if (b != null)
                        profileimage.setImageBitmap(b);
                } else if (!(image_url == null || image_url.isEmpty())) {
                    // The first load shows the picture straight away with a placeholder; the
                    // second passes the bitmap to a Target that saves it to a file and records the
                    // file name, so the next resume takes the local-file branch instead of
                    // downloading again.
                    Picasso.with(this).load(image_url).placeholder(R.drawable.childerror).into(profileimage);
                    Picasso.with(this).load(image_url).into(picassoParentImageTarget(ParentHome.this, image_url, parent_id));
                } else
                    Picasso.with(this).load(R.drawable.childerror).into(profileimage);
            }
        }
        // Closed on every path, including when the cursor is empty.
        parentdata.close();

        // Set again on each resume; the new listener replaces the previous one, so only one
        // profile screen is opened per tap.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(ParentHome.this, ParentProfile.class);
                startActivity(profileIntent);
            }
        });
        ImageView noContactImage = findViewById(R.id.no_contacts_image);
        TextView noContactsText = findViewById(R.id.no_contacts_text);

        //if there is no child present display error message
        Cursor getChildCount = ParentDBHelper.getInstance(ParentHome.this).getChildNames(parent_id);
        if (getChildCount.getCount() > 0) {
            FLAG = "child";
        } else {
            FLAG = "no_child";
        }
        if (FLAG.equals("no_child")) {
            noContactImage.setVisibility(View.VISIBLE);
            noContactsText.setVisibility(View.VISIBLE);
            Lv_child_parent.setVisibility(View.INVISIBLE);
        } else {
            noContactImage.setVisibility(View.INVISIBLE);
            noContactsText.setVisibility(View.INVISIBLE);
            Lv_child_parent.setVisibility(View.VISIBLE);
        }
        // The adapter must be set before the saved state is restored, so the scroll position
        // applies to the freshly built rows.
        getdata();
        if (state != null) {
            Log.d(TAG, "trying to restore listview state..");
            Lv_child_parent.onRestoreInstanceState(state);
        }
    }

    /**
     * Turns each child row of this parent into a GetsetChild and shows them through a new
     * ChildListAdapter. The adapter is replaced only when the query returns at least one row.
     */
    private void getdata() {
        ArrayList<GetsetChild> MyList = new ArrayList<>();
        Cursor res = ParentDBHelper.getInstance(ParentHome.this).getAllChildInfo(parent_id);
        if (res.getCount() != 0) {
            if (res.moveToFirst()) {
                do {
                    Log.d("parentdbhelper", String.valueOf(res.getCount()));
                    GetsetChild d1 = new GetsetChild();
                    // Columns 0 and 2 are read by position, so they depend on the table's column
                    // order; the other fields are looked up by column name.
                    d1.setId(res.getInt(0));
                    d1.setChild_id(res.getString(2));
                    d1.setChildName(res.getString(res.getColumnIndex("Name")));
                    d1.setPic(res.getBlob(res.getColumnIndex("Image")));
                    d1.setDriver_id(res.getString(res.getColumnIndex("Driver_id")));
                    d1.setSchoolname(res.getString(res.getColumnIndex("SchoolName")));
                    d1.setSchooladdress(res.getString(res.getColumnIndex("Schooladdress")));
                    d1.setPickAddress(res.getString(res.getColumnIndex("Pickup_point")));
                    d1.setSchool_addressLatitude(res.getString(res.getColumnIndex("school_address_latitude")));
                    d1.setSchool_addressLongitude(res.getString(res.getColumnIndex("school_address_longitude")));
                    d1.setPick_addressLatitude(res.getString(res.getColumnIndex("pick_address_latitude")));
                    d1.setPick_addressLongitude(res.getString(res.getColumnIndex("pick_address_longitude")));
                    d1.setImageName(res.getString(res.getColumnIndex("ImageName")));
                    d1.setStatus(res.getString(res.getColumnIndex("status")));
                    d1.setImage_url(res.getString(res.getColumnIndex("image_url")));
                    d1.setSchoolid(res.getString(res.getColumnIndex("Schoolid")));
                    d1.setSchoolclass(res.getString(res.getColumnIndex("Class")));
                    d1.setSection(res.getString(res.getColumnIndex("Section")));
                    MyList.add(d1);
                    Log.d("listofchild", String.valueOf(res.getString(res.getColumnIndex("Name"))));
                } while (res.moveToNext());
            }
            ChildListAdapter childadapterparent = new ChildListAdapter(ParentHome.this, MyList);
            Lv_child_parent.setAdapter(childadapterparent);
            res.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "saving listview state @ onPause");
        // The scroll state is taken before the listeners are removed, and onResume restores it
        // after the new adapter is set.
        state = Lv_child_parent.onSaveInstanceState();
        // The rows stop listening to Firebase; the adapter that onResume sets listens again.
        if (Lv_child_parent.getAdapter() != null) {
            ((ChildListAdapter) Lv_child_parent.getAdapter()).removeListeners();
        }
    }


    //logout operation on button click
    private void logout() {
        // Asks for confirmation first; "No" only closes the dialog and leaves the session
        // untouched.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Are you sure you want to logout?");
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Teardown runs in this order: clear the session, delete the whole
                        // child_token/<parent_id> node, delete local child data, sign out of
                        // Firebase, and delete the stored image folder.
                        SessionManager sessionManager = new SessionManager(ParentHome.this);
                        sessionManager.logoutUser();

                        //Removing the device token entry from Firebase
                        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
                        databaseReference.child("child_token").child(parent_id).removeValue();

                        ParentDBHelper.getInstance(ParentHome.this).deletechilddata();
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        auth.signOut();
                        StoreAndFetchImageFromFile del=StoreAndFetchImageFromFile.getInstance(getApplicationContext());
                        del.deleteFolder();
                        Intent i = new Intent(ParentHome.this, LoginActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing Back on the
                        // login screen cannot return to the signed-in screens; finish also ends
                        // this instance.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                });

        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity state is restored so the drawer icon matches whether the
        // drawer is open or closed.
        actiontogglebutton.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the add-child (plus) action handled below.
        getMenuInflater().inflate(R.menu.addchildparent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.plus:
                // This activity finishes before ChildDetails opens, so pressing Back in
                // ChildDetails does not return to this instance.
                finish();
                Intent in1 = new Intent(this, ChildDetails.class);
                in1.putExtra("parent_id", String.valueOf(parent_id));
                Log.d("parent_idnextpage", String.valueOf(parent_id));
                startActivity(in1);
                break;
        }
        return true;
    }


    /**
     * The imageName parameter receives the download URL here and is only logged. The bitmap is
     * saved under <parent_id>.png, for example "p42.png", on a background thread so file I/O stays
     * off the main thread. That name is then written to the parent row. Failed loads are ignored,
     * so the header keeps whatever Picasso already showed.
     */
    private Target picassoParentImageTarget(final Context context, final String imageName, final String parent_id) {
        Log.d("picassoImageTarget", " picassoImageTarget");
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("oparentimage", imageName);
                        StoreAndFetchImageFromFile.getInstance(context);
                        StoreAndFetchImageFromFile.storeimageIntoFile(bitmap,parent_id+".png");
                        ParentDBHelper.getInstance(context).updateParentImage(parent_id, parent_id + ".png");
                    }
                }).start();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    /**
     * Finds the TextView whose text matches the toolbar's current title and stretches it to full
     * width with centred text; if no view matches, nothing changes. The right margin is in raw
     * pixels, not dp.
     */
    public static void centerToolbarTitle(@NonNull final Toolbar toolbar) {
        final CharSequence title = toolbar.getTitle();
        final ArrayList<View> outViews = new ArrayList<>(1);
        toolbar.findViewsWithText(outViews, title, TextView.FIND_VIEWS_WITH_TEXT);
        if (!outViews.isEmpty()) {
            final TextView titleView = (TextView) outViews.get(0);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            final Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleView.getLayoutParams();
            layoutParams.width = Toolbar.LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, 0, 60, 0);
            toolbar.requestLayout();
        }
    }


    /**
     * Shows the update snackbar first and then reads update_app_info/info_android once. The node
     * is read as a map; versionCode is cast to long because Firebase returns whole numbers as
     * Long.
     */
    private void showUpdateDialog() {
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        showSnackBar();
        mDatabase.child("update_app_info").child("info_android").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    String versioneName = (String) ((HashMap) value).get("versioneName");
                    long versionCode = (long) ((HashMap) value).get("versionCode");
                    boolean forceUpdate = (boolean) ((HashMap) value).get("forceUpdate");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * The snackbar is anchored to parenthome_linearlayout. Its action opens the app's store
     * listing through a market: URI and falls back to the store web page when no app can handle
     * that URI.
     */
    private void showSnackBar() {

        final Snackbar snackBar = Snackbar.make(findViewById(R.id.parenthome_linearlayout), "Update Available", Snackbar.LENGTH_LONG).setAction("Update", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = ParentHome.this.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        snackBar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
        snackBar.show();
    }
}
