// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry serves. There is no push
// service here; a caller delivers to the app's subclass what Firebase would, by starting it with Firebase's
// intents: action "com.google.firebase.messaging.NEW_TOKEN" (extra "token") or "com.google.firebase.MESSAGING_EVENT"
// (the message's data as extras; "message_type" "deleted_messages" reports deleted messages).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calls back on the main thread; Firebase uses a background thread.
        if (intent != null) {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            } else if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}
    public void onDeletedMessages() {}
    public void onNewToken(String token) {}
}
