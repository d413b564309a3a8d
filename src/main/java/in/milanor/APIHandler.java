/*
 * Sends form-encoded POST requests to the app's server and fetches images by URL, logging any I/O
 * failure and turning it into an empty reply or a null bitmap. The request paths are relative
 * api.php actions appended to BASE_URL. Callers get the reply body as a string and parse it
 * themselves. A shared instance is created on first request, though the POST helper and its
 * encoders are static.
 */
package in.milanor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class APIHandler {

    /** The app's server; the setting milanor.api.url points runs and tests at another one. */
    public static final String BASE_URL = System.getProperty("milanor.api.url", "https://dev.example/gogo_app/");

    /**
     * These paths are relative; sendPostRequest joins each one to BASE_URL, e.g. BASE_URL +
     * getNote_URL.
     */
    public static final String Request_Parent_url = "api.php?action=getChild";
    public static final String change_group_name_url = "api.php?action=changeGroupName";
    public static final String getNote_URL = "api.php?action=getNote";
    public static final String School_information_URL = "api.php?action=getSchoolInfo";
    public static final String SchoolVerify_URL = "api.php?action=verifySchool";

    private static APIHandler instance;

    /**
     * It is synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized APIHandler getInstance() {
        if (instance == null) {
            instance = new APIHandler();
        }
        return instance;
    }

    /** POSTs the fields form-encoded to BASE_URL + relUrl and gives the reply's body, or "" when none came. */
    public static String sendPostRequest(String relUrl, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE_URL + relUrl).openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(getPostDataString(params).getBytes("UTF-8"));
            os.close();
            // For codes 400 and up, the body is on the error stream, because getInputStream would
            // throw there. An error reply's text is therefore still returned, and the caller must
            // tell it apart by its content.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            return in == null ? "" : readAll(in);
        } catch (IOException e) {
            Log.e("APIHandler", relUrl + ": " + e.getMessage());
            return "";
        } finally {
            // disconnect runs on success and on failure alike, after the body has been fully read.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Gives null when the connection fails, and also when BitmapFactory cannot decode the bytes as
     * an image.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.e("APIHandler", src + ": " + e.getMessage());
            return null;
        }
    }

    private static String getPostDataString(HashMap<String, String> params) throws IOException {
        StringBuilder result = new StringBuilder();
        // Entries are joined with & in HashMap iteration order, which is not fixed. For example,
        // {a=1, b=x y} can give a=1&b=x+y, because URLEncoder turns a space into +.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // String.valueOf turns a null value into the text null rather than failing.
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return result.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at end of stream. Only the n bytes of each chunk are copied, so a
        // short last read adds no stale buffer bytes.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
