/*
 * Shows a parent's list of children, one row each, with live school-run status for every child
 * whose status is "verified". getView fills a row from its GetsetChild and then attaches a chain
 * of Firebase listeners. The check_status node decides whether to attach the child_status
 * listener. That listener moves the row through the day's steps and points the ETA listener, on
 * the driver's latest location, at a destination. Each row's Holder keeps a Runnable that detaches
 * its listeners, so rebinding a row or calling removeListeners stops stale callbacks. Taps open
 * other screens, and a successful Picasso download is saved to a file and recorded in
 * ParentDBHelper.
 */
package in.milanor.CustomAdapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.milanor.Activity.SchoolActivity;
import in.milanor.Activity.SchoolVerification;
import in.milanor.ChildInformation;
import in.milanor.CutomClasses.Fetch_GoogleDistanceUrl;
import in.milanor.CutomClasses.StoreAndFetchImageFromFile;
import in.milanor.DBHelper.ParentDBHelper;
import in.milanor.GetterSetter.GetsetChild;
import in.milanor.R;
import in.milanor.SearchDriver;
import in.milanor.StatusChildHistory;
import in.milanor.TrackInformation;
import in.milanor.VerifyDriver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Adapter whose rows each own their Firebase listeners; view types are per position, so a row view
 * is never reused for a different child.
 */
public class ChildListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, start activities from taps, show toasts and reach ParentDBHelper and
     * the image file store.
     */
    Context context;

    /**
     * The backing list, held by reference; getCount and getView read it directly, so the list must
     * not shrink between a count and the binds that follow it.
     */
    ArrayList<GetsetChild> MyList;

    /** Every row view's Holder, for removeListeners. */
    ArrayList<Holder> holders = new ArrayList<>();

    /**
     * Keeps the caller's list instead of a copy, so changes the caller makes appear on the next
     * bind.
     */
    public ChildListAdapter(Context context, ArrayList<GetsetChild> arrayList) {
        this.context = context;
        this.MyList = arrayList;
    }

    public int getCount() {
        return MyList.size();
    }

    /**
     * Returns the position itself, not the GetsetChild; getView reads MyList directly and never
     * calls this.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a recycled convertView only comes back for the same
     * position. The Holder state and listeners therefore stay with one child. Values run from 0 to
     * getCount() - 1, which stays inside getViewTypeCount(). The type count is at least one, as a
     * list view refuses none.
     */
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Must return at least as many types as the largest position plus one, since getItemViewType
     * returns the position; for three children this gives 3 and types 0, 1 and 2.
     */
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    /**
     * Binds one row in fixed steps: find or build the Holder, set image, name and school, pick
     * which widgets show, build the three listeners, detach the previous bind's listeners, then
     * attach the new ones for verified children and set the tap handlers. Callbacks capture
     * currentHolder and child, so they write into this row only.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GetsetChild child = MyList.get(position);
        final Holder currentHolder;
        // A null convertView means a fresh row, so its widgets are looked up once and cached in a
        // new Holder stored as the view's tag.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.childdetailslist, null);
            currentHolder = new Holder();
            currentHolder.status = convertView.findViewById(R.id.driverstatus);
            currentHolder.childstatus = convertView.findViewById(R.id.childstatus);
            currentHolder.eta = convertView.findViewById(R.id.eta);
            currentHolder.statuscolor = convertView.findViewById(R.id.statuscolor);
            currentHolder.imageView = convertView.findViewById(R.id.childimagelist);
            currentHolder.redmarker = convertView.findViewById(R.id.redmarker);
            currentHolder.assigndriver = convertView.findViewById(R.id.assigndriver);
            currentHolder.statusrelative = convertView.findViewById(R.id.statusrelative);
            currentHolder.progressBar = convertView.findViewById(R.id.progressstatus);
            currentHolder.child_name=convertView.findViewById(R.id.childname_list);
            currentHolder.childschoolname_textview=convertView.findViewById(R.id.schoolname_child);
            convertView.setTag(currentHolder);
            // Recording each new Holder lets removeListeners reach every row that was ever built,
            // not just those on screen.
            holders.add(currentHolder);
        } else {
            // A recycled view for this position already carries its Holder, including the detach
            // Runnable from its last bind.
            currentHolder = (Holder) convertView.getTag();
        }
        final String child_id = child.getChild_id();

        // Today's date as yyyyMMdd keys every per-day node read below, so a bind after midnight
        // reads the new day's data.
        SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
        String dateStringForStatus = sdffro.format(System.currentTimeMillis());
        final DatabaseReference mDatabaseref = FirebaseDatabase.getInstance().getReference();

        final String imageName = child.getImageName();

        // A locally stored image wins over the URL; the literal text "null" is treated like no
        // name. If the file cannot be decoded, the ImageView keeps whatever it showed before.
        if (imageName != null && !imageName.isEmpty() && !imageName.equals("null")) {
            Bitmap b = StoreAndFetchImageFromFile.getInstance(context).compressedBitmap(imageName);
            if (b != null) {
                currentHolder.imageView.setImageBitmap(b);
            }
        } else {
            // With no local file, a non-empty URL is loaded twice: once into the ImageView with a
            // placeholder, and once into a Target that saves it to a file.
            if (child.getImage_url()!=null && !child.getImage_url().isEmpty()) {

                Picasso.with(context).load(child.getImage_url()).placeholder(R.drawable.childerror).into(currentHolder.imageView);
                // Once the download lands, picassoImageTarget saves the file name into
                // ParentDBHelper, so later binds take the local file branch above.
                Picasso.with(context).load(child.getImage_url()).into(picassoImageTarget(context, child.getImage_url(), child_id));
            } else {
                Picasso.with(context).load(R.drawable.childerror).into(currentHolder.imageView);
            }
        }
        currentHolder.child_name.setText(child.getChildName());
        final String school_name=child.getSchoolname();
        final String school_id=child.getSchoolid();
        Log.d(school_id,"school_id_milanor");
        // A school name counts as missing when null, empty, a single space or the text "null", in
        // any case.
        if(school_name!=null && !school_name.equalsIgnoreCase("null") &&!school_name.isEmpty() && !school_name.equalsIgnoreCase(" ")){
          // Names over ten characters are cut to ten and given "..."; for example "Greenwood High"
          // (14 characters) shows as "Greenwood ...".
          if(school_name.length()>10){
              String upToNCharacters = school_name.substring(0, Math.min(school_name.length(), 10));
              currentHolder.childschoolname_textview.setText(upToNCharacters+"...");
          }
          else{
              currentHolder.childschoolname_textview.setText(school_name);
          }
        }
        else{
            currentHolder.childschoolname_textview.setVisibility(View.GONE);
        }


        // Tapping the school name opens the school screen when the child has a usable school id,
        // and otherwise opens the school verification screen.
        currentHolder.childschoolname_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(school_id,"school_id_1");

                // An id is usable unless it is null, empty, a single space, "0" or the text
                // "null"; only then does SchoolActivity get the id, name, class and section.
                if(school_id!=null && !school_id.equalsIgnoreCase("null") &&!school_id.isEmpty() && !school_id.equalsIgnoreCase(" ")&& !school_id.equalsIgnoreCase("0")){

                    Log.d(school_name,"school_name");
                    Log.d("child_id", child.getChild_id());
                Intent schoolIntent=new Intent(context, SchoolActivity.class);
                schoolIntent.putExtra("school_id",school_id);
                schoolIntent.putExtra("school_name",child.getSchoolname());
                schoolIntent.putExtra("user_id",child.getChild_id());
                schoolIntent.putExtra("school_class",child.getSchoolclass());
                schoolIntent.putExtra("school_section",child.getSection());
                context.startActivity(schoolIntent);
            }
            else{
                    // Without a usable id only the school name and child id are passed, for the
                    // verification screen.
                    Intent schoolVerification=new Intent(context, SchoolVerification.class);
                    Log.d("child_id", child.getChild_id());
                    schoolVerification.putExtra("school_name",child.getSchoolname());
                    schoolVerification.putExtra("child_id", child.getChild_id());
                    context.startActivity(  schoolVerification);
                }
            }
        });
        // Children not "verified" show only the assign-driver button; verified children show the
        // status block, which the listeners below fill in. The Firebase listeners are attached
        // only for verified children.
        if (!child.getStatus().equalsIgnoreCase("verified")) {
            currentHolder.assigndriver.setVisibility(View.VISIBLE);
            currentHolder.statusrelative.setVisibility(View.INVISIBLE);
            currentHolder.redmarker.setVisibility(View.INVISIBLE);
            currentHolder.statuscolor.setVisibility(View.INVISIBLE);
            currentHolder.eta.setVisibility(View.INVISIBLE);
            currentHolder.status.setVisibility(View.INVISIBLE);
            currentHolder.childstatus.setVisibility(View.INVISIBLE);
            currentHolder.progressBar.setVisibility(View.INVISIBLE);
        } else {
            currentHolder.assigndriver.setVisibility(View.INVISIBLE);
            currentHolder.statusrelative.setVisibility(View.VISIBLE);
            currentHolder.redmarker.setVisibility(View.VISIBLE);
            currentHolder.statuscolor.setVisibility(View.VISIBLE);
            currentHolder.eta.setVisibility(View.VISIBLE);
            currentHolder.status.setVisibility(View.VISIBLE);
            currentHolder.childstatus.setVisibility(View.VISIBLE);
            currentHolder.progressBar.setVisibility(View.VISIBLE);
        }


        // Reads the driver's latest location and either greys the status icon when it is stale or
        // asks the distance service for an ETA to the destination that statusListener stored in
        // the Holder.
        final ValueEventListener etaListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                {

                    String key="";
                    String _latitude = "0.0";
                    String _longitude = "0.0";
                    String time = "";
                    String driver_speed="";
                    // With limitToLast(1) there is at most one entry, so the loop leaves key,
                    // position, speed and time from the newest location; key is its time in epoch
                    // seconds.
                    for (DataSnapshot snap : dataSnapshot.getChildren()) {

                        key = snap.getKey();
                        HashMap value = (HashMap) snap.getValue();

                        _latitude = (String) value.get("latitude");
                        _longitude = (String) value.get("longitude");
                        driver_speed = (String) value.get("driver_speed");

                        time = (String) value.get("time");

                    }
                    // Both sides are epoch seconds; for example a key of 1000000 read at 1000900
                    // gives a difference of 900, which is over 600, so the icon turns silver and
                    // no ETA is requested.
                    Long tsLong = System.currentTimeMillis()/1000;
                    String ts = tsLong.toString();
                    int difference = Integer.parseInt(ts) - Integer.parseInt(key) ;

                    Log.d("childlistAdapter", String.valueOf(difference)+" "+key);
                    // last driver location is older than ten minutes
                    if (difference > 600) {
                        Log.d("tracebjbkjkj", "cmlkhkc");
                        currentHolder.statuscolor.setImageResource(R.drawable.statussilver);
                    } else {
                        // Origin is the driver's reported position and destination is the Holder's
                        // latitude and longitude, which statusListener must set before it attaches
                        // this listener.
                        String url_forGoogleAPI = call_GoogleApi(Double.parseDouble(_latitude), Double.parseDouble(_longitude),
                                Double.parseDouble(currentHolder.latitude), Double.parseDouble(currentHolder.longitude));
                        // FetchUrl receives the eta TextView and writes the result there itself;
                        // the location time and child id go with it.
                        new Fetch_GoogleDistanceUrl.FetchUrl(time, context, child_id, currentHolder.eta).execute(url_forGoogleAPI);
                    }

                } else {
                    // No location for the driver today means the driver has not started, so the
                    // row resets to silver, that message and zero progress.
                    currentHolder.statuscolor.setImageResource(R.drawable.statussilver);
                    currentHolder.childstatus.setText("Driver not started.");
                    currentHolder.progressBar.setProgress(0);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };


        // The driver's location entries for today, ordered by key with only the newest kept;
        // etaListener is attached and detached on this query.
        final Query queryStatus = mDatabaseref.child("gogoapp_driver").child(child.getDriver_id()).child(dateStringForStatus).orderByKey().limitToLast(1); // last added object of child node

        // Turns today's status history for the child into the row's display. The number of entries
        // picks the stage, and the newest entry's status picks the branch within it. Each tracking
        // branch sets the Holder's destination before attaching etaListener, and each stopping
        // branch detaches it.
        final ValueEventListener statusListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot shot) {

                if (shot.exists()) {

                    String status = null;
                    // Walks every entry in key order, so status and timeStamp end up holding the
                    // newest entry.
                    for (final DataSnapshot dsshot : shot.getChildren()) {

                        currentHolder.timeStamp = dsshot.getKey();
                        HashMap value = (HashMap) dsshot.getValue();
                        status = (String) value.get("status");
                    }
                    // The entry count is the day's stage: one status means the morning pickup has
                    // begun, two means the child is on the way to school or that leg was skipped,
                    // and so on up to five for the drop at home.
                    switch ((int) shot.getChildrenCount()) {
                        case 0:
                            currentHolder.statusCount = 0;
                            currentHolder.childstatus.setText("On the way to pick child");
                            currentHolder.latitude = child.getSchool_addressLatitude();
                            currentHolder.longitude = child.getSchool_addressLongitude();
                            queryStatus.addValueEventListener(etaListener);
                            currentHolder.progressBar.setProgress(0);
                            currentHolder.redmarker.setVisibility(View.VISIBLE);
                            break;

                        case 1:
                            // Either opt-out ends tracking for the day: the status block stays
                            // visible without ETA, marker or progress, and the icon is set to red.
                            if (status.equalsIgnoreCase("Dont Pick") || status.equalsIgnoreCase("Not Coming for Pick and Drop")) {

                                currentHolder.assigndriver.setVisibility(View.INVISIBLE);
                                currentHolder.statusrelative.setVisibility(View.VISIBLE);
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.statuscolor.setVisibility(View.INVISIBLE);
                                currentHolder.eta.setVisibility(View.INVISIBLE);
                                currentHolder.status.setVisibility(View.VISIBLE);
                                currentHolder.childstatus.setVisibility(View.VISIBLE);
                                currentHolder.progressBar.setVisibility(View.INVISIBLE);
                                queryStatus.removeEventListener(etaListener);
                                currentHolder.statuscolor.setImageResource(R.drawable.red);
                                if (status.equalsIgnoreCase("Dont pick")) {
                                    currentHolder.childstatus.setText("Dont pick request activated Today.");
                                } else {
                                    currentHolder.childstatus.setText("Driver will not come today.");
                                }

                            } else {
                                // The only other single status tracked is heading to the pickup
                                // address, with zero progress and a green icon; statusCount 0 is
                                // later passed to TrackInformation.
                                if (status.equalsIgnoreCase("on the way to pick child")) {
                                    currentHolder.childstatus.setText("On the way to pick child");
                                    currentHolder.redmarker.setVisibility(View.VISIBLE);
                                    currentHolder.eta.setVisibility(View.VISIBLE);
                                    currentHolder.progressBar.setProgress(0);
                                    currentHolder.latitude = child.getPick_addressLatitude();
                                    currentHolder.longitude = child.getPick_addressLongitude();
                                    queryStatus.addValueEventListener(etaListener);
                                    currentHolder.statuscolor.setImageResource(R.drawable.statusgreen);
                                    currentHolder.statusCount = 0;
                                }
                            }
                            break;

                        case 2:

                            // The home pickup was skipped, so tracking stops with progress at 50
                            // and statusCount 2.
                            if (status.equalsIgnoreCase("not Picking from home")) {
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.eta.setVisibility(View.INVISIBLE);
                                currentHolder.childstatus.setText("Driver will not pick the child from Home.");
                                queryStatus.removeEventListener(etaListener);
                                currentHolder.eta.setText("ETA : ");

                                currentHolder.statuscolor.setImageResource(R.drawable.red);
                                currentHolder.progressBar.setProgress(50);
                                currentHolder.statusCount = 2;
                                queryStatus.removeEventListener(etaListener);
                            }

                            // The school pickup was skipped, so the row shows the driver as not
                            // started and clears the ETA.
                            if (status.equalsIgnoreCase("not Picking from school")) {
                                currentHolder.statusCount=0;
                                currentHolder.childstatus.setText("Driver not  started.");
                                currentHolder.eta.setVisibility(View.INVISIBLE);
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.progressBar.setProgress(0);
                                queryStatus.removeEventListener(etaListener);
                                currentHolder.statuscolor.setImageResource(R.drawable.statussilver);
                                queryStatus.removeEventListener(etaListener);
                            }

                            // The child is aboard on the way to school: the destination becomes
                            // the school address, progress is 25 and the ETA resumes.
                            if (status.equalsIgnoreCase("picked from home")) {

                                currentHolder.childstatus.setText("Traveling to School");
                                currentHolder.latitude = child.getSchool_addressLatitude();
                                currentHolder.longitude = child.getSchool_addressLongitude();

                                queryStatus.addValueEventListener(etaListener);
                                currentHolder.eta.setVisibility(View.VISIBLE);
                                currentHolder.redmarker.setVisibility(View.VISIBLE);
                                currentHolder.progressBar.setProgress(25);
                                currentHolder.statuscolor.setImageResource(R.drawable.statusgreen);
                            }
                            break;

                        case 3:

                            // When check_status said the school pickup is skipped, the third entry
                            // is treated as the start of the next pickup trip toward the pickup
                            // address, with statusCount 1.
                            if (currentHolder.ignoreStatus) {
                                currentHolder.statusCount = 1;
                                currentHolder.childstatus.setText("On the way to pick child");
                                currentHolder.statuscolor.setImageResource(R.drawable.statusgreen);
                                currentHolder.progressBar.setProgress(0);
                                currentHolder.latitude = child.getPick_addressLatitude();
                                currentHolder.longitude = child.getPick_addressLongitude();
                                queryStatus.addValueEventListener(etaListener);
                                currentHolder.redmarker.setVisibility(View.VISIBLE);
                                currentHolder.eta.setVisibility(View.VISIBLE);
                            } else if (status.equalsIgnoreCase("Picked from school")) {
                                currentHolder.childstatus.setText("Picked from School");
                                currentHolder.statuscolor.setImageResource(R.drawable.statusgreen);
                                currentHolder.progressBar.setProgress(75);
                                currentHolder.latitude = child.getPick_addressLatitude();
                                currentHolder.longitude = child.getPick_addressLongitude();
                                currentHolder.redmarker.setVisibility(View.VISIBLE);
                                currentHolder.eta.setVisibility(View.VISIBLE);
                                queryStatus.addValueEventListener(etaListener);
                            } else if (status.equalsIgnoreCase("Dropped to school")) {
                                currentHolder.childstatus.setText("Dropped to School");
                                currentHolder.statuscolor.setImageResource(R.drawable.red);
                                currentHolder.progressBar.setProgress(50);
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.eta.setVisibility(View.INVISIBLE);
                                queryStatus.removeEventListener(etaListener);
                            }
                            break;

                        case 4:

                            // Four entries cover the afternoon: heading home tracks toward the
                            // pickup address, and "dropped to home" ends the day at 100.
                            if (status.equalsIgnoreCase("picked from school")) {
                                currentHolder.childstatus.setText("Picked from School");
                                currentHolder.statuscolor.setImageResource(R.drawable.statusgreen);
                                currentHolder.progressBar.setProgress(75);
                                currentHolder.latitude = child.getPick_addressLatitude();
                                currentHolder.longitude = child.getPick_addressLongitude();
                                queryStatus.addValueEventListener(etaListener);
                                currentHolder.eta.setVisibility(View.VISIBLE);
                                currentHolder.redmarker.setVisibility(View.VISIBLE);
                            } else if (status.equalsIgnoreCase("dropped to home")) {
                                currentHolder.statuscolor.setImageResource(R.drawable.red);


                                queryStatus.removeEventListener(etaListener);
                                currentHolder.eta.setText("ETA : ");
                                currentHolder.progressBar.setProgress(100);
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.childstatus.setText("Dropped to Home");
                                currentHolder.eta.setVisibility(View.INVISIBLE);

                            }
                            //if parent ignores status from school
                            else {
                                // Only when the school pickup is skipped does a fourth entry of
                                // another status mean travelling to school, with the destination
                                // set to the school address.
                                if (currentHolder.ignoreStatus) {
                                    currentHolder.statusCount = 1;
                                    currentHolder.childstatus.setText("Travelling to School");
                                    currentHolder.statuscolor.setImageResource(R.drawable.statusgreen);
                                    currentHolder.progressBar.setProgress(25);
                                    currentHolder.latitude = child.getSchool_addressLatitude();
                                    currentHolder.longitude = child.getSchool_addressLongitude();
                                    queryStatus.addValueEventListener(etaListener);
                                    currentHolder.eta.setVisibility(View.VISIBLE);
                                    currentHolder.redmarker.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case 5:


                            // Five entries, or a skipped school pickup, end the day: red icon,
                            // progress 100 and no ETA.
                            if (status.equalsIgnoreCase("dropped to home")) {
                                currentHolder.statuscolor.setImageResource(R.drawable.red);

                                queryStatus.removeEventListener(etaListener);
                                currentHolder.eta.setText("ETA : ");
                                currentHolder.progressBar.setProgress(100);
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.childstatus.setText("Dropped to Home");
                                currentHolder.eta.setVisibility(View.INVISIBLE);
                                queryStatus.removeEventListener(etaListener);
                            } else {
                                if (currentHolder.ignoreStatus) {
                                    currentHolder.statuscolor.setImageResource(R.drawable.red);

                                    queryStatus.removeEventListener(etaListener);
                                    currentHolder.eta.setText("ETA : ");
                                    currentHolder.progressBar.setProgress(100);
                                    currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                    currentHolder.childstatus.setText("Driver will not pick the child from school.");
                                    queryStatus.removeEventListener(etaListener);
                                    currentHolder.eta.setVisibility(View.INVISIBLE);
                                }
                            }

                            break;

                    }
                } else {

                    // No status entry today. The driver-child link decides what to show. This
                    // listener stays attached, until the row's next bind, and re-runs on every
                    // change to the link.
                    currentHolder.linkListener = mDatabaseref.child("driver_child").child(child.getDriver_id()).child(child_id).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A link record exists once the parent has requested this driver; its
                            // status decides whether the driver has approved the child.
                            if (dataSnapshot.exists()) {
                                String result = (String) ((HashMap) dataSnapshot.getValue()).get("status");
                                if (!result.equals("approved")) {
                                    currentHolder.eta.setText("ETA: ");
                                    currentHolder.statuscolor.setVisibility(View.INVISIBLE);
                                    currentHolder.childstatus.setText("Driver hasn't approved yet.");
                                }
                            else {

                                    currentHolder.statuscolor.setImageResource(R.drawable.statussilver);
                                    currentHolder.childstatus.setText("Driver not started.");
                                    currentHolder.progressBar.setProgress(0);
                                    queryStatus.removeEventListener(etaListener);

                                }
                            } else {

                                // With no link the local record's driver fields are reset and the
                                // row returns to the assign-driver state, even though the child
                                // was "verified".
                                ParentDBHelper.getInstance(context).updateDriver(child.getChild_id(), "", "none");
                                currentHolder.assigndriver.setVisibility(View.VISIBLE);
                                currentHolder.statusrelative.setVisibility(View.INVISIBLE);
                                currentHolder.redmarker.setVisibility(View.INVISIBLE);
                                currentHolder.statuscolor.setVisibility(View.INVISIBLE);
                                currentHolder.eta.setVisibility(View.INVISIBLE);
                                currentHolder.status.setVisibility(View.INVISIBLE);
                                currentHolder.childstatus.setVisibility(View.INVISIBLE);
                                currentHolder.progressBar.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };


        // The row view keeps the listeners of its last bind only, so those of its previous bind go.
        if (currentHolder.removeListeners != null) {
            currentHolder.removeListeners.run();
        }

        // Only verified children get live listeners and a detach Runnable; other rows keep
        // whatever Runnable an earlier bind left.
        if (child.getStatus().equalsIgnoreCase("verified")) {
            final Query query = mDatabaseref.child("child_status").child(child_id).child(dateStringForStatus).child("status_of_child");
            final Query checkQuery = mDatabaseref.child("check_status").child(child_id).child(dateStringForStatus).child("status_of_child");
            // check_status holds today's opt-out request, if any, and decides whether
            // statusListener is attached at all. Statuses other than the four handled below attach
            // nothing.
            final ValueEventListener checkListener = checkQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        HashMap value = (HashMap) dataSnapshot.getValue();

                        String status = (String) value.get("status");
                        Log.d("qazxswqazxsw", String.valueOf(dataSnapshot));
                        // ignoreStatus is read by statusListener only in cases 3, 4 and 5, so it
                        // must match today's request before those callbacks arrive; Firebase runs
                        // callbacks on the main thread after this one returns.
                        if (status.equalsIgnoreCase("not Picking from home")) {
                            query.addValueEventListener(statusListener);
                            currentHolder.ignoreStatus = false;
                        } else if (status.equalsIgnoreCase("not Picking from school")) {
                            // A skipped school pickup changes how the third and later entries are
                            // read; see the ignoreStatus branches in statusListener.
                            currentHolder.ignoreStatus = true;
                            query.addValueEventListener(statusListener);
                        } else if (status.equalsIgnoreCase("Not Coming for Pick and Drop")) {
                            currentHolder.ignoreStatus = false;
                            currentHolder.assigndriver.setVisibility(View.INVISIBLE);
                            currentHolder.statusrelative.setVisibility(View.VISIBLE);
                            currentHolder.redmarker.setVisibility(View.INVISIBLE);
                            currentHolder.statuscolor.setVisibility(View.INVISIBLE);
                            currentHolder.eta.setVisibility(View.INVISIBLE);
                            currentHolder.status.setVisibility(View.VISIBLE);
                            currentHolder.childstatus.setVisibility(View.VISIBLE);
                            currentHolder.progressBar.setVisibility(View.INVISIBLE);
                            currentHolder.childstatus.setText("Driver will not come today.");
                            query.removeEventListener(statusListener);

                        } else if (status.equalsIgnoreCase("dont pick")) {
                            // A "dont pick" request hides the tracking widgets and shows a fixed
                            // message in place of live status.
                            currentHolder.assigndriver.setVisibility(View.INVISIBLE);
                            currentHolder.statusrelative.setVisibility(View.VISIBLE);
                            currentHolder.redmarker.setVisibility(View.INVISIBLE);
                            currentHolder.statuscolor.setVisibility(View.INVISIBLE);
                            currentHolder.eta.setVisibility(View.INVISIBLE);
                            currentHolder.status.setVisibility(View.VISIBLE);
                            currentHolder.childstatus.setVisibility(View.VISIBLE);
                            currentHolder.progressBar.setVisibility(View.INVISIBLE);
                            currentHolder.childstatus.setText("Dont pick request activated Today.");
                            query.removeEventListener(statusListener);
                        }

                    } else {
                        // No opt-out today, so the live status is followed as normal.
                        query.addValueEventListener(statusListener);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            // Captures this bind's queries and listener objects so the next bind, or
            // removeListeners, can detach exactly these. linkListener is read when the Runnable
            // runs, so a link listener added later is also removed.
            currentHolder.removeListeners = new Runnable() {
                @Override
                public void run() {
                    checkQuery.removeEventListener(checkListener);
                    query.removeEventListener(statusListener);
                    queryStatus.removeEventListener(etaListener);
                    if (currentHolder.linkListener != null) {
                        mDatabaseref.child("driver_child").child(child.getDriver_id()).child(child_id).removeEventListener(currentHolder.linkListener);
                    }
                }
            };


        }

        // The assign button needs both school and pickup addresses; with both present it reads the
        // driver link once to choose between searching for a driver and entering the OTP.
        currentHolder.assigndriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (child.getSchooladdress().equals("") || child.getPickAddress().equals("")) {
                    Toast.makeText(context, "Please fill child details to assign a cab driver.", Toast.LENGTH_LONG).show();
                } else {
                    FirebaseDatabase.getInstance().getReference().child("driver_child").child(child.getDriver_id()).child(child_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // Only a "pending" link leads anywhere; a link with any other
                                // status makes the tap do nothing.
                                if (((HashMap) dataSnapshot.getValue()).get("status").equals("pending")) {
                                    String time_request = (String) ((HashMap) dataSnapshot.getValue()).get("date_added");
                                    Long tsLong = System.currentTimeMillis() / 1000;

                                    // pending OTP requests expire after one hour
                                    if (dateConversion(time_request, tsLong) > 3600) {
                                        // An expired request clears the local driver fields before
                                        // the search screen opens. dateConversion returns 0 when
                                        // date_added cannot be parsed, so such a request counts as
                                        // fresh and goes to VerifyDriver.
                                        ParentDBHelper.getInstance(context).updateDriver(child_id, "", "");
                                        Toast.makeText(context, "Your last OTP request has been expired. Please request again.", Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent(context, SearchDriver.class);
                                        intent.putExtra("child_id", String.valueOf(child_id));
                                        context.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(context, VerifyDriver.class);
                                        intent.putExtra("child_id", String.valueOf(child_id));
                                        intent.putExtra("driver_id", child.getDriver_id());
                                        context.startActivity(intent);
                                    }
                                }
                            } else {
                                // No link at all means no driver was ever requested, so the search
                                // screen opens straight away.
                                Intent intent = new Intent(context, SearchDriver.class);
                                intent.putExtra("child_id", String.valueOf(child_id));
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

        });


        // The marker opens live tracking only when the driver link is "approved" or "none"; any
        // other status shows a not-approved message, and a missing link does nothing.
        currentHolder.redmarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                sdf.format(System.currentTimeMillis());

                FirebaseDatabase.getInstance().getReference().child("driver_child").child(child.getDriver_id()).child(child_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {
                            String result = (String) ((HashMap) dataSnapshot.getValue()).get("status");
                            // For example, a link still "pending" lands here and only updates the
                            // row text with a toast.
                            if (!result.equals("approved") && !result.equals("none")) {
                                currentHolder.eta.setText("ETA: ");
                                currentHolder.childstatus.setText("Driver hasn't approved the child yet.");
                                Toast.makeText(context, "Driver hasn't approved the child yet.", Toast.LENGTH_LONG).show();
                            } else {
                                SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
                                String dateStringForStatus = sdffro.format(System.currentTimeMillis());
                                // Built the same way as queryStatus in the bind, so etaListener is
                                // detached from the driver location query before the tracking
                                // screen opens.
                                final Query queryStatus = mDatabaseref.child("gogoapp_driver").child(child.getDriver_id()).child(dateStringForStatus).orderByKey().limitToLast(1); // last added object of child node

                                queryStatus.removeEventListener(etaListener);
                                Intent i = new Intent(context, TrackInformation.class);
                                // statusCount tells TrackInformation which stage statusListener
                                // last set for this row.
                                i.putExtra("statusCount", currentHolder.statusCount);
                                i.putExtra("user_id", String.valueOf(child_id));
                                i.putExtra("child_name", child.getChildName());
                                i.putExtra("driver_id", child.getDriver_id());
                                context.startActivity(i);

                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }
        });

        // Tapping the status block stops the row's ETA updates and opens today's status history,
        // with "value" set to "0".
        currentHolder.statusrelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SimpleDateFormat sdffro = new SimpleDateFormat("yyyyMMdd");
                String dateStringForStatus = sdffro.format(System.currentTimeMillis());
                final Query queryStatus = mDatabaseref.child("gogoapp_driver").child(child.getDriver_id()).child(dateStringForStatus).orderByKey().limitToLast(1); // last added object of child node

                queryStatus.removeEventListener(etaListener);

                Intent historyIntent = new Intent(context, StatusChildHistory.class);
                historyIntent.putExtra("child_id", String.valueOf(child_id));
                historyIntent.putExtra("child_name", child.getChildName());
                historyIntent.putExtra("value", "0");
                context.startActivity(historyIntent);
            }
        });
        // The photo and the name both open the child's profile with the child and driver ids.
        currentHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ChildInformation.class);
                profileIntent.putExtra("child_id", String.valueOf(child_id));
                profileIntent.putExtra("driver_id", child.getDriver_id());
                context.startActivity(profileIntent);
            }

        });

       currentHolder.child_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent profileIntent = new Intent(context, ChildInformation.class);
               profileIntent.putExtra("child_id", String.valueOf(child_id));
               profileIntent.putExtra("driver_id", child.getDriver_id());
               context.startActivity(profileIntent);

            }
        });
        // The same view is returned whether new or recycled; its tag still holds the Holder.
        return convertView;
    }


    /**
     * Removes the Firebase listeners of every row. ParentHome calls it when it pauses; the adapter
     * it sets when it resumes attaches its own.
     */
    public void removeListeners() {
        // Runs each Runnable without clearing it, so a later rebind may run it again; removing a
        // listener that is no longer attached has no effect in Firebase.
        for (Holder holder : holders) {
            if (holder.removeListeners != null) {
                holder.removeListeners.run();
            }
        }
    }


    /**
     * Per-row cache of widgets plus the state the row's listeners share between callbacks.
     */
    public static class Holder {
        private TextView status;
        private TextView viewprofile;
        private TextView childstatus;
        public TextView eta;
        private ImageView imageView;
        private ImageView statuscolor;
        private ImageView redmarker;
        private ImageView assigndriver;
        private RelativeLayout statusrelative;
        private TextView child_name;
        TextView childschoolname_textview;
        /**
         * Destination for etaListener as text, parsed with Double.parseDouble when the ETA is
         * requested; statusListener sets it from the child's school or pickup coordinates.
         */
        String latitude;
        String longitude;
        /**
         * Stage code set by statusListener (0, 1 or 2) and sent to TrackInformation when the
         * marker is tapped.
         */
        int statusCount;
        /**
         * Key of the newest status entry, set by statusListener.
         */
        String timeStamp;
        ProgressBar progressBar;
        /**
         * True when today's check_status says the school pickup is skipped; it changes how
         * statusListener reads three or more entries.
         */
        boolean ignoreStatus = false;
        /** Removes the Firebase listeners that the row's last bind attached. */
        Runnable removeListeners;
        /**
         * The driver_child listener added when no status exists today; kept so the Runnable can
         * detach it.
         */
        ValueEventListener linkListener;
    }

    /**
     * Builds a Distance Matrix request for one origin and one destination; for example (12.5,
     * 77.6) to (12.9, 77.5) gives "origins=12.5,77.6&destinations=12.9,77.5&" before the key. The
     * base address can be overridden by the system property "milanor.google.url".
     */
    public String call_GoogleApi(Double ori_Lat, Double ori_long, Double dest_lat, Double dest_long) {
        // Origin of route
        String str_origin = "origins=" + ori_Lat + "," + ori_long;
        // Destination of route
        String str_dest = "destinations=" + dest_lat + "," + dest_long;
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&";
        // Building the url to the web service
        String url = System.getProperty("milanor.google.url", "https://maps.googleapis.com/") + "maps/api/distancematrix/json?units=metric&" + parameters + "key=YOUR_GOOGLE_API_KEY";
        // Logs only the coordinate part of the request, not the key.
        Log.d("URL: ", parameters);
        return url;
    }

    /**
     * Returns how many seconds have passed since previousDate, parsed as a 12-hour time with AM/PM
     * in the device's time zone. For example, a request made 4000 seconds ago gives 4000, which
     * the assign-driver check treats as expired.
     */
    public int dateConversion(String previousDate, long currentTime) {
        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
        long timeInMilliseconds = 0;
        Date mDate;
        int result = 0;
        try {
            mDate = sdfdate.parse(previousDate);
            long timeInMilliseconds1 = mDate.getTime();
            timeInMilliseconds = timeInMilliseconds1 / 1000;
            long diff = currentTime - timeInMilliseconds;
            result = (int) diff;

        } catch (ParseException e) {
            // A parse failure is only logged, and result stays 0, which callers read as no time
            // having passed.
            e.printStackTrace();
        }

        // The difference is cast from long to int, which holds intervals of up to about 68 years.
        return result;
    }

    /**
     * Gives Picasso a Target that stores the downloaded bitmap as this child's image file;
     * imageName is used only in the log.
     */
    private Target picassoImageTarget(final Context context, final String imageName, final String child_id) {
        Log.d("picassoImageTarget", " picassoImageTarget");
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // File writing and the database update run on a new thread, off the main thread
                // that Picasso delivers the bitmap on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("downloadimage", imageName);
                        // The file is named by child id, so a new download for the same child
                        // replaces the old file, and updatechild_Image records that name for the
                        // local-file branch in getView.
                        String fileName = child_id + ".png";
                        StoreAndFetchImageFromFile.getInstance(context).storeimageIntoFile(bitmap, fileName);
                        ParentDBHelper.getInstance(context).updatechild_Image(child_id, fileName);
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

}
