/*
 * Shows the signed-in parent's stored profile (name, photo, address, contact, blood group) from
 * ParentDBHelper, and offers editing and a password change. The parent id is read from the
 * detail_shared_prep preferences in onStart. The views are refilled on every start, so changes
 * made in ParentDetails show up when the user returns.
 */
package in.milanor;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.SesionManager.SessionManager;

public class ParentProfile extends AppCompatActivity {
    /**
     * Kept as a field so the "No" handler can dismiss the dialog built in changePassword_Dialog;
     * it is assigned before show.
     */
    AlertDialog alertDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parentview_profile);

        // The status-bar colour is applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS FLAG:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.titlebar_color));
        }


        Button edit = findViewById(R.id.button4);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen stays on the back stack, so onStart reloads the fields when the user
                // returns from editing.
                Intent editIntent = new Intent(ParentProfile.this,ParentDetails.class);
                startActivity(editIntent);

            }
        });
        ImageView back=findViewById(R.id.backbutton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView parent_name = findViewById(R.id.parentnameprofile);
        TextView phone = findViewById(R.id.parentcontact);
        ImageView parentimage = findViewById(R.id.imageView6);
        TextView address = findViewById(R.id.parentaddress);
        TextView bloodgroup = findViewById(R.id.parentbloodgroup);
        // If no user_id is stored, the query runs with an empty string as the parent id.
        String parent_id = getSharedPreferences("detail_shared_prep",MODE_PRIVATE).getString("user_id","");
        Cursor data = ParentDBHelper.getInstance(this).getparentinfo(parent_id);

        //if there is no information present
        if (data.getCount() == 0) {
            Toast.makeText(this, "No Information available.", Toast.LENGTH_SHORT).show();

        }
        else if(data.moveToFirst()) {
            String name = data.getString(data.getColumnIndex("Name"));
            parent_name.setText(String.valueOf(name));
            String imageName = data.getString(data.getColumnIndex("ImageName"));
            // Only a locally saved file is used; there is no download from image_url here, so
            // without a file the view keeps its layout image.
            if(imageName !=null && !imageName.isEmpty() && !imageName.equals("null")){
                StoreAndFetchImageFromFile.getInstance(ParentProfile.this);
                Bitmap b = StoreAndFetchImageFromFile.loadImagefromStorageWithCompresion(imageName);
                if(b!=null)
                    parentimage.setImageBitmap(b);
            }
            String addressparent = data.getString(data.getColumnIndex("Address"));
            // A null column reaches String.valueOf(Object) and is displayed as the text "null".
            address.setText(String.valueOf(addressparent));
            String Contact = data.getString(data.getColumnIndex("Contact"));
            phone.setText(String.valueOf(Contact));
            String bloodgroupparent = data.getString(data.getColumnIndex("bloodgroup"));
            bloodgroup.setText(String.valueOf(bloodgroupparent));
            Log.d("textviewappendvalue", String.valueOf(parent_name));
        }
        data.close();
    }

    // Displaying change password dialog
    public void changePassword_ClickParent(View view) {
        changePassword_Dialog();
    }

    private void changePassword_Dialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Change Password");
        alertDialogBuilder.setMessage("Are you sure you want to change your password ?");
        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {


                        SessionManager sessionManager = new SessionManager(ParentProfile.this);
                        // The session's password-change step runs before EnterMobileNumber opens;
                        // the "change_password" extra tells that screen which flow it is in, and
                        // this profile screen stays on the back stack.
                        sessionManager.changePassword();


                        //Calling Enter number activity, here "change_password" is given as a constant
                        //When we click yes, start enter number activity
                        Intent intent = new Intent(ParentProfile.this, EnterMobileNumber.class);
                        intent.putExtra("activity", "change_password");
                        startActivity(intent);

                    }
                });

        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Uses the stored dialog reference; the builder itself does not hold the
                        // dialog.
                        alertDialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Adds nothing to the default; Back simply finishes the screen.
        super.onBackPressed();
    }
}
