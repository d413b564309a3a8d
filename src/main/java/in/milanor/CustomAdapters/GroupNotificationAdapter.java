/*
 * Shows one row per school, inflating the notification row layout and setting only its school-name
 * text.
 */
package in.milanor.CustomAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.milanor.GetterSetter.GetSetSchool;
import in.milanor.R;

import java.util.ArrayList;

public class GroupNotificationAdapter extends BaseAdapter {
    Context context;
    ArrayList<GetSetSchool> MyList;

    public GroupNotificationAdapter(Context context, ArrayList<GetSetSchool> items) {
        this.context = context;
        this.MyList = items;

    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the GetSetSchool; getView reads the entry itself from MyList.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View Convertview, ViewGroup viewGroup) {
        GetSetSchool schools = MyList.get(i);
        // Recycled rows are reused, and the name view is found again on each bind because no
        // holder is kept.
        if (Convertview == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Convertview = inflater.inflate(R.layout.listviewschoolnotification, null);
        }

        TextView schoolName = Convertview.findViewById(R.id.schoolnamenotification);

        schoolName.setText(schools.getSchoolName());

        return Convertview;
    }
}
