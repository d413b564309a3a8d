/*
 * Binds each child in the supplied list to a row of the listadapternotification layout, showing
 * name, school address and OTP, and loading the picture with Picasso when its string is non-empty.
 * A private dialog helper reads the user id from the detail_shared_prep preferences, lists that
 * user's schools from DriverDBHelper through a GroupNotificationAdapter, and on a tap stores the
 * tapped school name against the child_id field with updateData. The child_id field is shared
 * between the two: getView overwrites it with each bound row's id, so the dialog uses the id left
 * by the most recent getView call.
 */
package in.milanor.CustomAdapters;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import in.milanor.DBHelper.DriverDBHelper;
import in.milanor.GetterSetter.GetSetSchool;
import in.milanor.GetterSetter.GetsetdriverChild;
import in.milanor.R;

import java.util.ArrayList;

public class Adapterfornotification extends BaseAdapter {
    Context context;
    ArrayList<GetsetdriverChild> MyList;
    String userid;
    ArrayList<GetSetSchool> list;
    GroupNotificationAdapter adapter;
    /**
     * child_id is rewritten by every getView call and read by calllist when a school is tapped.
     */
    String child_id,class_identifier;


    /**
     * Keeps the caller's list reference, so items the caller adds or removes show up at the next
     * getCount and getView.
     */
    public Adapterfornotification(Context context, ArrayList<GetsetdriverChild> Mylist) {

        this.context = context;
        this.MyList = Mylist;
    }

    /**
     * Every position has its own view type, so a recycled view is only ever handed back to the
     * position that first inflated it. The type count is at least one, as a list view refuses
     * none.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    /**
     * Returns the position itself, matching the one-type-per-position count above, so types run
     * from 0 to getCount()-1.
     */
    @Override
    public int getItemViewType(int position) {

        return position;
    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    /**
     * Returns the position boxed as an Integer, not the list element.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View Convertview, ViewGroup viewGroup) {
        final GetsetdriverChild child = MyList.get(position);

        // A null view means there is no recycled row to fill; since each position has its own
        // type, a non-null one was built for this same position.
        if (Convertview == null) {

            Convertview = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listadapternotification, null);

        }

        TextView childName = Convertview.findViewById(R.id.childnamenotificationdriver);
        childName.setText(child.getChildName());
        child_id = String.valueOf(child.getChild_id());


        TextView schoolAddress = Convertview.findViewById(R.id.childschoolnotificationdriver);
        schoolAddress.setText(child.getSchooladdress());

        TextView otp =Convertview.findViewById(R.id.requestidnotification);
        otp.setText(child.getOtp());

        ImageView imageView=Convertview.findViewById(R.id.imageView12);
        // getPic() must not be null here, as isEmpty is called on it directly; with an empty
        // string no load starts and the image view keeps what it already shows.
        if(!child.getPic().isEmpty()){
            Picasso
                    .with(context)
                    .load(String.valueOf(child.getPic()))
                    .error(R.drawable.person)
                    .into(imageView);
        }


        return Convertview;

    }

    /**
     * Shows the dialog only when the user has at least one school; with none, a toast appears and
     * no dialog is built up further.
     */
    private void calllist() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View groupview=((LayoutInflater)context. getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.custom2, null);
        alertDialog.setView(groupview);
        alertDialog.setTitle("List of Group");

        ListView lv = groupview.findViewById(R.id.listofschoolnotification);
        final Button create=groupview.findViewById(R.id.creategroupnotification);


        // A missing user_id gives an empty string, which is still passed to getSchoolNames.
        userid= context.getSharedPreferences("detail_shared_prep", Context.MODE_PRIVATE)
                .getString("user_id","");
        Log.d("useridsharedpref", String.valueOf(userid));
        final String user_id=String.valueOf(userid);
        Log.d("userid++++++++++", String.valueOf(userid));
        list = new ArrayList<GetSetSchool>();

        Cursor rest = DriverDBHelper.getInstance(context).getSchoolNames(String.valueOf(user_id));

        if (rest.getCount() == 0) {
            Toast.makeText(context, " no school available", Toast.LENGTH_LONG).show();
        }
        else {

            if (rest.moveToFirst()) {
                do {

                    GetSetSchool school = new GetSetSchool();

                    // Columns are read by index: 0 is the id, 1 the user id, 2 the school name.
                    school.setId(rest.getInt(0));
                    school.setUserid(rest.getString(1));
                    school.setSchoolName(rest.getString(2));
                    list.add(school);
                    Log.d("list of school", String.valueOf(school));

                    // A new adapter over the growing list is set on each pass, so after the last
                    // row the list view shows every school.
                    adapter = new GroupNotificationAdapter(context, list);
                    lv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                while (rest.moveToNext()) ;

            }



            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The group name is read back from the tapped row's TextView, so it is
                    // whatever text GroupNotificationAdapter put there.
                    TextView schoolName = view.findViewById(R.id.schoolnamenotification);
                    final String Group = schoolName.getText().toString();



                    // Uses the child_id field as it stands at tap time.
                    DriverDBHelper.getInstance(context).updateData(child_id,Group);

                    Toast.makeText(context,"Child added to"+Group,Toast.LENGTH_LONG).show();
                }
            });


            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });


            alertDialog.show();
        }

    }


}
