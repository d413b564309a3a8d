package in.milanor.CutomClasses;

import android.os.AsyncTask;

/**
 * Sends a push whose data carries the id (user_id) of the child or driver it is about.
 */
public class SendNotificationforDelete {

    /**
     * Started with execute(); see SendNotificationToServer for the message sent.
     */
    public static class sendNotification extends AsyncTask<Void, Void, Void> {
        String message, token, clickAction, id;

        public sendNotification(String message, String token, String clickAction, String id) {
            this.message = message;
            this.token = token;
            this.clickAction = clickAction;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SendNotificationToServer.push(message, token, clickAction, id);
            return null;
        }
    }
}
