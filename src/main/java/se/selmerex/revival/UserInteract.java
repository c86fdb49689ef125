/*
 * Posts status-bar notifications and custom toasts for the app; its onReceive does nothing. The
 * setNotification overloads funnel into the seven-argument one, which tags the intent with the id,
 * builds the notification through NotificationCompat and posts it via NotificationManager.
 * setAppInstallNotification picks an icon and fills a RemoteViews layout before calling that
 * overload. showToast either shows a toast on the caller's thread or starts a looper thread that
 * shows it and quits after 20 seconds. makeRevivalToast builds every toast, sizing and placing an
 * inflated layout from the display dimensions.
 */
package se.selmerex.revival;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import se.selmerex.revival.deviceinfo.DeviceInfo;
import se.selmerex.util.Util;

public class UserInteract extends BroadcastReceiver {
    /**
     * Extra key that setNotification uses to store the notification id on the intent it wraps.
     */
    public static final String ACTION_ID = "userinteract.action.id";

    /**
     * Notification ids. ID_APP_INSTALL is reused by every app-install notification, so each one
     * replaces the previous one.
     */
    public static final int ID_APP_INSTALL = 4;
    public static final int ID_MAIL_CONFIGURE = 5;
    public static final int ID_CERT_INSTALL = 7;
    public static final int ID_SERVICE_IN_FOREGROUND = 8;
    public static final int ID_WORKPROFILE_PROVISION = 9;

    /**
     * Kinds for setAppInstallNotification; the three FAILED values force the error icon.
     */
    public static final int NOTIFY_APP_INSTALL_SUCCEEDED = 1;
    public static final int NOTIFY_APP_INSTALL_FAILED = 2;
    public static final int NOTIFY_APP_REMOVE_SUCCEEDED = 3;
    public static final int NOTIFY_APP_REMOVE_FAILED = 4;
    public static final int NOTIFY_APP_UPDATE_SUCCEEDED = 5;
    public static final int NOTIFY_APP_UPDATE_FAILED = 6;
    
    public void onReceive(Context context, Intent intent) {}

    /**
     * Sets up the default notification with the key being time in milliseconds.
     */
    public static void setNotification(Context context, String title, String text) {
        // Casting the millisecond clock to int keeps only its low 32 bits, so the id can be
        // negative. Calls made in different milliseconds usually get different ids and do not
        // replace one another.
        Calendar now = Calendar.getInstance();
        setNotification(context, (int)now.getTimeInMillis(), title, text, 0, new Intent());
    }

    /**
     * Sets up the default notification.
     */
    public static void setNotification(Context context, int id, String title, String text, int flags, Intent notificationIntent) {
        setNotification(context, id, title, text, flags, null, notificationIntent);
    }

    /**
     * Sets up a notification...with custom content.
     */
    public static void setNotification(Context context, int id, String title, String text, int flags, RemoteViews contentView, Intent notificationIntent) {
        try {
            if(notificationIntent != null) {
                // The id is attached before the PendingIntent is made, so the wrapped intent
                // carries it.
                notificationIntent.putExtra(ACTION_ID, id);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(ResourceLocator.drawable.get(context, "ic_notification"))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));

            if(contentView != null)
                notificationBuilder.setContent(contentView);
            
            Notification notification = notificationBuilder.build();
            
            // Zero adds FLAG_AUTO_CANCEL to the flags the builder set; any non-zero value
            // overwrites them entirely, so callers must pass every flag they need.
            if(flags == 0)
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            else
                notification.flags = flags;
            
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.notify(id, notification);

        } catch (Exception ex) {
            // Errors while building or posting are only printed; the caller gets no signal that
            // nothing was shown.
            ex.printStackTrace();
        }
    }

    /**
     * Cancels the specified notification.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        n.cancel(id);
    }

    /**
     * Sets up a notification regarding application installation...
     */
    public static void setAppInstallNotification(Context context, int type, String title, String text, Drawable icon, Intent intent) {
        // Failure kinds always use the error48 drawable, discarding any icon the caller passed.
        if(type == NOTIFY_APP_INSTALL_FAILED || type == NOTIFY_APP_REMOVE_FAILED || type == NOTIFY_APP_UPDATE_FAILED) {
            icon = ContextCompat.getDrawable(context, ResourceLocator.drawable.get(context, "error48"));

        }
        
        // Without an icon, an intent typed as an APK gets the system default app icon and anything
        // else gets the google_play drawable; intent must be non-null here.
        if(icon == null) {
            int resourceId;
            String mimeType = intent.getType();
            if(mimeType != null && mimeType.equals("application/vnd.android.package-archive")) {
                resourceId = android.R.drawable.sym_def_app_icon;
            } else {
                resourceId = ResourceLocator.drawable.get(context, "google_play");
            }
            icon = ContextCompat.getDrawable(context, resourceId);
        }
        
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), ResourceLocator.layout.get(context, "appinstallnotification"));
        remoteView.setImageViewBitmap(ResourceLocator.id.get(context, "appImage"), Util.getDrawableAsBitmap(icon));
        remoteView.setTextViewText(ResourceLocator.id.get(context, "title"), title);
        remoteView.setTextViewText(ResourceLocator.id.get(context, "text"), text);
        // Title and text are empty because the RemoteViews carries them. The fixed ID_APP_INSTALL
        // id means a newer install notification replaces the current one.
        setNotification(context, ID_APP_INSTALL, "", "", 0, remoteView, intent);
    }

    /**
     * Shows the user a toast message
     */
    public static void showToast(Context context, String text, int length) {
        showToast(context, text, length, false);
    }

    /**
     * The non-threaded path builds and shows the toast on the calling thread, which must have a
     * Looper; the threaded path prepares its own.
     */
    public static void showToast(final Context context, final String text, final int duration, final boolean runThreaded) {
        if (runThreaded) {
            runToastInOwnThread(context, text, duration);
        } else {
            Toast toast = makeRevivalToast(context, text, duration);
            toast.show();
        }
    }

    /*
     * Shows the toast from a separate looper thread
     */
    private static void runToastInOwnThread(final Context context, final String text, final int duration) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                // Make sure we don't run enless and drain the battery in case
                // the looper thread get stuck
                Handler handler = new Handler();
                // The delayed quit ends Looper.loop() after 20000 ms, so the thread exits even
                // though nothing else stops it.
                handler.postDelayed(new Runnable() {
                    /**
                     * Make sure we don't run forever (and drain the battery on
                     * sloppy applications... Thou shall not have a somewhat
                     * longer toast than 20 sec...
                     */
                    @Override
                    public void run() {
                        Looper.myLooper().quit();
                    }
                }, 20000);
                Toast toast = makeRevivalToast(context, text, duration);
                toast.show();
                Looper.loop();
            }
        });

        thread.start();
    }

    private static Toast makeRevivalToast(Context context, String text, int duration) {
        Toast toast = new Toast(context);

        DeviceInfo deviceInfo = new DeviceInfo(context);
        DeviceInfo.DisplayInfo di = deviceInfo.getDisplayInfo();
        int width  = di.getWidth();
        int height = di.getHeight();
        // y stays 0 when the display height is unknown or not positive.
        int y = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(ResourceLocator.layout.get(context, "toast"), null);
        // A positive display width stretches the toast layout to at least the full screen width.
        if (width > 0) {
            layout.setMinimumWidth(width);
        }

        if (height > 0) {
            // Offsets the toast below centre by a sixth of the height; for example, a 1920 px high
            // display gives y = 320.
            y = height / 6;
        }

        TextView textview = (TextView) layout.findViewById(ResourceLocator.id.get(context, "text"));
        textview.setText(text);

        toast.setGravity(Gravity.CENTER_VERTICAL, 0, y);
        toast.setDuration(duration);
        toast.setView(layout);
        return toast;
    }


}
