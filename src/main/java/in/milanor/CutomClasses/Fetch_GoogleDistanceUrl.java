package in.milanor.CutomClasses;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Fetch_GoogleDistanceUrl {

    /**
     * Downloads a Distance Matrix reply for the URL given to execute and writes the travel time of
     * its first element into the eta view, with the time of the driver's fix it was computed from,
     * e.g. "ETA : 12 mins (as of 9:5:3)". A failed download or an element without a route leaves
     * the view at "ETA : ".
     */
    public static class FetchUrl extends AsyncTask<String, Void, String> {
        String time;
        String child_id;
        TextView eta;

        public FetchUrl(String time, Context ctx, String child_id, TextView eta) {
            this.time = time;
            this.child_id = child_id;
            this.eta = eta;
        }

        @Override
        protected String doInBackground(String... url) {
            String data = downloadUrl(url[0]);
            try {
                JSONObject element = new JSONObject(data).getJSONArray("rows").getJSONObject(0)
                        .getJSONArray("elements").getJSONObject(0);
                if (!element.optString("status").equals("OK")) {
                    Log.d("Fetch_GoogleDistanceUrl", child_id + " no route: " + element.optString("status"));
                    return null;
                }
                return element.getJSONObject("duration").getString("text");
            } catch (JSONException e) {
                Log.d("Fetch_GoogleDistanceUrl", child_id + " " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String duration) {
            if (duration != null) {
                eta.setText("ETA : " + duration + " (as of " + time + ")");
            } else {
                eta.setText("ETA : ");
            }
        }

        /**
         * Returns the body with line breaks dropped, or "" when the request fails.
         */
        private String downloadUrl(String strUrl) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
                InputStream iStream = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return sb.toString();
        }
    }
}
