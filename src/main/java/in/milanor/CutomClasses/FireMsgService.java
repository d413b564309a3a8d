/*
 * Turns each incoming Firebase message that has a notification payload into a system notification.
 * The payload's click action picks the activity to open, and the data fields user_id and value go
 * along as intent extras. The notification body becomes the text. The PendingIntent and the
 * notification both use the fixed id 1410.
 */
package in.milanor.CutomClasses;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.milanor.R;

import java.util.Map;

import org.json.JSONObject;

public class FireMsgService extends FirebaseMessagingService {

    /**
     * Reassigned on every message, and this initial action is also the fallback when the payload
     * gives none.
     */
    String clickAction = "android.intent.action.othernotificationList";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("Msgrecievde", "Message received [" + remoteMessage + "]");
        // Needs a notification payload, so a message with data only shows nothing. Its body is read
        // again below for the notification text.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        clickAction = remoteMessage.getNotification().getClickAction();
        // An absent, empty or literal "null" click action falls back to the default list action,
        // so the intent always names an action.
        if (clickAction == null || clickAction.isEmpty() || clickAction.equalsIgnoreCase("null")) {
            clickAction = "android.intent.action.othernotificationList";
        }
        Map<String, String> modelData = remoteMessage.getData();
        // Wrapping the data map in JSON lets optString return an empty string for a missing key,
        // so the extras below get "" rather than null when user_id or value is not sent.
        JSONObject jsonObject = new JSONObject((modelData));
        Log.d("JSON_OBJECT", jsonObject.toString());
        String query_ = jsonObject.optString("query");
        String user_id_ = jsonObject.optString("user_id");
        String value_ = jsonObject.optString("value");
        Log.d("Json_object_query", query_ + " " + user_id_);
        Log.d("firemsgservice, ",clickAction);

        Intent intent = new Intent();
        intent.setAction(clickAction);
        intent.putExtra("user_id", user_id_);
        intent.putExtra("value", value_);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. Request code 1410 is reused for
        // every message, so FLAG_UPDATE_CURRENT puts this message's extras into a pending one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1410,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The body is set as both the collapsed text and the expanded BigTextStyle text. The
        // vibrate pattern waits 1000 ms, then alternates 1000 ms on and off. The red light blinks
        // 3000 ms on and 3000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.gogologo)
                .setContentTitle("MilaNor")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(remoteMessage.getNotification().getBody()))
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With the same id 1410, a new message replaces the notification already shown instead of
        // adding a second one.
        notificationManager.notify(1410, notificationBuilder.build());
    }
}
