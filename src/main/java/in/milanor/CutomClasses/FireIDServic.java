/*
 * On a new messaging token, logs the token and writes it to the Realtime Database under
 * child_token, the user id and then token, taking the user id from the detail_shared_prep
 * preferences; received messages only log the current token.
 */
package in.milanor.CutomClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FireIDServic extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {

        // Asynchronous: its listener only logs and may run after this method returns, so the
        // stored value comes from getToken() below, not from this lookup or the parameter s.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Log.d("newToken",newToken);
                    }
                });
        String tkn = FirebaseInstanceId.getInstance().getToken();
        Log.d("Not", "FireIDServic Token123: "+tkn);
        //write in db

        SharedPreferences prefs = this.getSharedPreferences("detail_shared_prep", Context.MODE_PRIVATE);
        String user_id = prefs.getString("user_id", " ");

        // Only an empty id or the text "null" in any case skips the write; the " " default used
        // when no id is stored is not empty.
        if (user_id != null && !user_id.isEmpty() && !user_id.equalsIgnoreCase("null")) {

            //store token in firebase
            FirebaseDatabase.getInstance().getReference().child("child_token").child(user_id).child("token").setValue(tkn);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only logs the token; the message itself is neither shown nor handled here.
        String tkn = FirebaseInstanceId.getInstance().getToken();
        Log.d("Not", "FireIDServic Token123: "+tkn);
    }
}
