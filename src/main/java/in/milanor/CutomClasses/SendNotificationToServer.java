package in.milanor.CutomClasses;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a push to one device token through the push endpoint (setting milanor.push.url). The
 * message is legacy FCM JSON: the notification holds the title, the body and the click action
 * that FireMsgService turns into the notification's intent; the data holds user_id when one is
 * given. No server key is known, so no Authorization header is sent.
 */
public class SendNotificationToServer {

    static final String TAG = "SendNotification";

    /**
     * Posts one push and logs the reply. Failures are logged only; nothing is thrown.
     */
    static void push(String message, String token, String clickAction, String user_id) {
        HttpURLConnection connection = null;
        try {
            JSONObject notification = new JSONObject();
            notification.put("title", "MilaNor");
            notification.put("body", message);
            notification.put("click_action", clickAction);
            JSONObject data = new JSONObject();
            data.put("user_id", user_id);
            JSONObject root = new JSONObject();
            root.put("to", token);
            root.put("notification", notification);
            root.put("data", data);

            URL url = new URL(System.getProperty("milanor.push.url", "https://fcm.googleapis.com/fcm/send"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(root.toString().getBytes("UTF-8"));
            os.close();

            int code = connection.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    code < 400 ? connection.getInputStream() : connection.getErrorStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            Log.d(TAG, "push " + clickAction + " answered " + code + ": " + sb);
        } catch (JSONException e) {
            Log.e(TAG, "push not built: " + e);
        } catch (Exception e) {
            Log.e(TAG, "push not sent: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A push with no user id, started with execute().
     */
    public static class sendToServer extends AsyncTask<Void, Void, Void> {
        String message, token, clickAction;

        public sendToServer(String message, String token, String clickAction) {
            this.message = message;
            this.token = token;
            this.clickAction = clickAction;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            push(message, token, clickAction, null);
            return null;
        }
    }
}
