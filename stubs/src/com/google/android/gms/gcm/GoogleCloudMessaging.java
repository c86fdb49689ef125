// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm), which no registry serves. There
// is no push service here: register() waits, as GCM does, for the "com.google.android.c2dm.intent.REGISTRATION"
// broadcast that a caller sends with "registration_id" (or "error"), and fails with SERVICE_NOT_AVAILABLE when
// none comes. Messages reach the app as "com.google.android.c2dm.intent.RECEIVE" broadcasts.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Makes a new instance on every call; GCM returns one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(context); }

    public String register(String... senderIds) throws IOException {
        final BlockingQueue<Intent> replies = new LinkedBlockingQueue<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        context.registerReceiver(receiver, new IntentFilter("com.google.android.c2dm.intent.REGISTRATION"));
        Intent reply;
        try {
            reply = replies.poll(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            reply = null;
        } finally {
            context.unregisterReceiver(receiver);
        }
        String id = reply != null ? reply.getStringExtra("registration_id") : null;
        if (id == null) {
            throw new IOException(reply != null && reply.hasExtra("error") ? reply.getStringExtra("error")
                    : "SERVICE_NOT_AVAILABLE");
        }
        return id;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    public void close() {}
}
