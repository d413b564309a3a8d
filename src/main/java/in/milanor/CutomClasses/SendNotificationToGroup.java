package in.milanor.CutomClasses;

import android.os.AsyncTask;
import android.text.Spanned;

/**
 * Sends a push made from styled text (Html.fromHtml); the body is its plain text, since the
 * receiver shows the body as plain text. The data carries the id (user_id).
 */
public class SendNotificationToGroup {

    /**
     * Started with execute(); see SendNotificationToServer for the message sent.
     */
    public static class sendToGroup extends AsyncTask<Void, Void, Void> {
        Spanned message;
        String token, clickAction, id;

        public sendToGroup(Spanned message, String token, String clickAction, String id) {
            this.message = message;
            this.token = token;
            this.clickAction = clickAction;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SendNotificationToServer.push(message.toString(), token, clickAction, id);
            return null;
        }
    }
}
