/*
 * Shows notifications, each row with a title, a message and a date-time built from the entry's
 * timestamp in seconds. A row's three text views are found once, when it is inflated, and kept in
 * a Holder set as the view's tag. Every bind rewrites all three texts. Per-position view types
 * keep each recycled row at the position it was made for.
 */
package in.milanor.CustomAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.milanor.GetterSetter.GetSet_OtherNotification;
import in.milanor.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OtherNotificationsList_Adapter extends BaseAdapter {
    Context context;
    ArrayList<GetSet_OtherNotification> MyList;

    public OtherNotificationsList_Adapter(Context context, ArrayList<GetSet_OtherNotification> items) {
        this.context = context;
        this.MyList = items;

    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position rather than the notification.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Each position is its own view type, and the type count follows the list size, at least one,
     * as a list view refuses none. A recycled view is only handed back to the position it was
     * built for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GetSet_OtherNotification notification = MyList.get(position);
        Holder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.othernotification_layout, null);
            holder = new Holder();
            holder.notificationMessage_TextView = convertView.findViewById(R.id.message_othernotification);
            holder.notificationTime_TextView = convertView.findViewById(R.id.time_othernotification);
            holder.notificationTitle_TextView = convertView.findViewById(R.id.title_othernotification);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.notificationMessage_TextView.setText(notification.getMessage());
        holder.notificationTitle_TextView.setText(notification.getTitle());
        // The timestamp text is parsed outside getDate's try, so non-numeric text throws here;
        // "1500000000" becomes 1500000000000 milliseconds.
        holder.notificationTime_TextView.setText(getDate(Long.parseLong(notification.getTimestamp())*1000));

        return convertView;
    }

    /**
     * Formats milliseconds as "dd-MM-yyyy hh:mm:ss aa" in the default locale and time zone, and
     * returns "" if formatting throws; with a UTC zone, 0 gives "01-01-1970 12:00:00 AM".
     */
    private String getDate(long timeStamp){
        String dateTime = "";

        try{
            DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa");
            Date netDate = (new Date(timeStamp));
            dateTime = sdf.format(netDate);
        }
        catch(Exception ex){
        }
        return dateTime;
    }


    /**
     * Caches a row's text views so a recycled row skips the findViewById lookups.
     */
    private static class Holder {
        private TextView notificationMessage_TextView;
        private TextView notificationTime_TextView;
        private TextView notificationTitle_TextView;
        private TextView notificationName_TextView;
        private TextView notificationFrom_TextView;
        private TextView notificationTo_TextView;
    }
}
