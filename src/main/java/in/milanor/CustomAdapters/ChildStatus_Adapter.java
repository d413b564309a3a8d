/*
 * Fills a list with a child's status entries, turning three known status codes into readable
 * sentences and showing the rest as they are. When an entry has a latitude, getView starts a
 * background reverse-geocode request through fetchAddressForApi. On success the row is rewritten
 * as the status, the local time from getDateCurrentTimeZone and the address; on failure it shows
 * the status and time alone. The ViewHolder's item and flag tie each recycled row to the entry it
 * shows, so a late result for another entry is dropped and a reused row starts its own lookup.
 * Tapping a row with a location opens ShowLocationLink for this child and entry time; otherwise it
 * shows a toast.
 */
package in.milanor.CustomAdapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.milanor.GetterSetter.GetSetForParentFirebase;
import in.milanor.R;
import in.milanor.ShowLocationLink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildStatus_Adapter extends BaseAdapter{
    Context _context;
    ArrayList<GetSetForParentFirebase> statusList;
    String child_id;

    /**
     * A view owned by the caller; the adapter makes it visible each time it starts an address
     * lookup and never hides it.
     */
    TextView checkLocationLog_TextView;

    public ChildStatus_Adapter(Context cnxt, ArrayList<GetSetForParentFirebase> statusList, String child_id, TextView checkLocationLog_TextView) {
        this._context = cnxt;
        this.statusList = statusList;
        this.child_id = child_id;
        this.checkLocationLog_TextView = checkLocationLog_TextView;
    }

    @Override
    public int getCount() {
        return statusList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the entry, so callers of getItem get an Integer.
        return i;

    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GetSetForParentFirebase listItem = statusList.get(position);
        ViewHolder vh;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.showstatus_customlayout, null);
            vh = new ViewHolder();
            vh.childStatus_TextView = convertView.findViewById(R.id.status_child_textview);
            vh.statusProgressBar = convertView.findViewById(R.id.status_location_progressbar);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // A view that showed another entry shows this one from the start, its address looked up
        // afresh.
        if (vh.item != listItem) {
            vh.item = listItem;
            vh.flag = false;
        }
        // The font is read from the assets on every bind, including for recycled rows.
        Typeface type = Typeface.createFromAsset(_context.getAssets(), "fonts/SF-UI-Text-Regular.otf");
        vh.childStatus_TextView.setTypeface(type);
        String status = listItem.getStatus();
        // Codes are matched ignoring case, so "not picking from home" is rewritten too; any other
        // status is shown unchanged.
        if(status.equalsIgnoreCase("Not Picking from Home")){
            status = "Driver didn't picked the child from Home";
        }else if(status.equalsIgnoreCase("Not Picking from School")){
            status = "Driver didn't picked the child from School";
        }else if(status.equalsIgnoreCase("Not Coming for Pick and Drop")){
            status = "Driver didn't come to pick and drop the child.";
        }

        // The timestamp is text holding seconds since the epoch; it is parsed with Long.parseLong
        // only when the lookup finishes.
        final String time = listItem.getTimeStamp();
        final String latitude = listItem.getLatitude();
        final String longitude = listItem.getLongitude();

        // With the flag set the view already shows this entry's full text.
        if (!vh.flag) {
            vh.childStatus_TextView.setText(status);
        }
        final String finalStatus = status;
        // Longitude is parsed together with latitude, and both pass through Double, so the text is
        // normalised: latitude "12.50" and longitude "77.2500" give "latlng=12.5,77.25". The host
        // comes from the system property milanor.google.url and defaults to the Google Maps API
        // host.
        if(latitude != null && !vh.flag){
            String url = System.getProperty("milanor.google.url", "https://maps.googleapis.com/") + "maps/api/geocode/json?latlng=" + Double.parseDouble(latitude) + "," + Double.parseDouble(longitude) + "&sensor=true"+ "&key=" + _context.getString(R.string.googleMapAPIKey);
            Log.d("URL+", url);

            checkLocationLog_TextView.setVisibility(View.VISIBLE);

            // Until the result arrives the flag stays false, so if the list binds this row again
            // for the same entry, the text goes back to the plain status and a second request
            // starts.
            fetchAddressForApi(url, finalStatus, vh.childStatus_TextView, time, vh);
        }else if(latitude == null){
            vh.flag = true;
            vh.childStatus_TextView.setText(status);
        }

        // A new listener is set on each bind, so it uses the latitude and timestamp of the entry
        // now shown.
        vh.childStatus_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(latitude != null) {
                    Intent locationLink = new Intent(_context, ShowLocationLink.class);
                    // ShowLocationLink gets the adapter's child id and the entry's raw timestamp
                    // text, not the coordinates.
                    locationLink.putExtra("user_id", child_id);
                    locationLink.putExtra("value", time);
                    _context.startActivity(locationLink);
                }else{
                    Toast.makeText(_context, "Location Unavailable.", Toast.LENGTH_LONG).show();
                }
            }
        });

        return convertView;
    }

    /**
     * Runs the geocode request off the UI thread and shows the row's progress bar until it
     * finishes. It then rewrites the row, if it still shows the same entry, with the status, the
     * local time and, if the lookup succeeded, the address.
     */
    public void fetchAddressForApi(String url, final String status, final TextView tv, final String time, final ViewHolder holder) {
        // The entry is captured now so onPostExecute can tell whether the row still shows it.
        final GetSetForParentFirebase item = holder.item;
        class FetchPathApi extends AsyncTask<String, Void, String> {
            /**
             * Written on the background thread and read in onPostExecute; AsyncTask makes the
             * writes from doInBackground visible there. It stays empty when the result has no
             * formatted_address, since optString then returns "".
             */
            String formattedAddress = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                holder.statusProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... url) {
                String data = "";
                // Any download exception is swallowed and leaves data empty; new JSONObject("")
                // then throws, and the task reports "error".
                try {
                    data = downloadUrl(url[0]);
                    Log.d("BackgroundTaskdata", data);
                } catch (Exception e) {
                }

                try {
                    JSONObject addressObject = new JSONObject(data);
                    // A missing "results" key or an empty results array also throws JSONException,
                    // so only a response with at least one result counts as "done".
                    formattedAddress = addressObject.getJSONArray("results").getJSONObject(0).optString("formatted_address");
                    Log.d("PickAddresssObject", formattedAddress);
                    return "done";
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }
            }
            @Override
            protected void onPostExecute(String result) {
                holder.statusProgressBar.setVisibility(View.INVISIBLE);
                // By now the view may show another entry, whose text this one must not replace.
                if (holder.item != item) {
                    return;
                }
                switch (result)
                {
                    case "done":
                        // For time "1500000000" the text reads "* <status> @<hh:mm AM/PM> at
                        // <address>", with the time shown in the device's zone.
                        tv.setText("* " + status + " @" + getDateCurrentTimeZone(Long.parseLong(time)) + " at " + formattedAddress);
                        holder.flag = true;
                        break;
                    case "error":
                        tv.setText("* " + status + " @" + getDateCurrentTimeZone(Long.parseLong(time)));
                        // Clearing the flag lets the next bind of this entry try the lookup again.
                        holder.flag = false;
                        break;
                }
            }

            /**
             * Joins the response lines with no separator, which JSON parsing tolerates. An
             * exception while reading is logged, and data stays "" unless every line was read.
             */
            private String downloadUrl(String strUrl) throws IOException {
                String data = "";
                InputStream iStream = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(strUrl);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.connect();

                    iStream = urlConnection.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                    StringBuffer sb = new StringBuffer();

                    String line = "";
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    data = sb.toString();

                    Log.d("downloadUrl", data);

                    br.close();

                } catch (Exception e) {
                    Log.d("Exception", e.toString());
                } finally {
                    iStream.close();
                    urlConnection.disconnect();
                }
                return data;
            }
        }

        // An AsyncTask can run only once, so each lookup builds a new task.
        FetchPathApi fetchTask = new FetchPathApi();
        fetchTask.execute(url);
    }

    /**
     * Takes seconds since the epoch, multiplies them by 1000 for Date and formats the result as
     * "hh:mm aa" in the default locale and time zone; with a UTC zone and an English locale, 0
     * becomes "12:00 AM".
     */
    public String getDateCurrentTimeZone(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm aa", Locale.getDefault());
        Date currenTimeZone = new Date(timestamp * 1000);
        return sdf.format(currenTimeZone);
    }

    /**
     * Cached views for one row. item is the entry the row shows; flag marks that the row's text
     * for it needs no further address lookup.
     */
    private class ViewHolder{
        TextView childStatus_TextView;
        ProgressBar statusProgressBar;
        GetSetForParentFirebase item;
        boolean flag = false;
    }
}
