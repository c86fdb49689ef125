/*
 * Keeps a status-bar notification reminding the user that enrollment is unfinished. setReminder
 * schedules or cancels a repeating alarm whose broadcast comes back to onReceive, which posts the
 * notification through setNotification. Tapping the notification opens ControlCenter and dismisses
 * it. cancelAll clears both the alarm and the notification, and every method catches its
 * exceptions and prints the stack trace.
 */
package se.selmerex.revival;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import se.selmerex.revival.ui.ControlCenter;

// This class is used to periodically remind the user that enrollment has not been completed
public class RegistrationReminder extends BroadcastReceiver {
  /**
   * Fixed notification id, so each repost replaces the previous reminder and cancel removes it.
   */
  private static final int REGISTER_NOTIFICATION_ID = 1;
  /**
   * 60000 ms puts the first reminder one minute after setReminder(context, true); 10800000 ms
   * below spaces the later ones 3 hours apart.
   */
  private static final int REMINDER_TRIGGER_FIRST = 60000;          // Initial trigger in ms
  private static final int REMINDER_TRIGGER_INTERVAL = 10800000;    // Repeating interval in ms

  @Override
  public void onReceive(Context context, Intent intent) {
    setNotification(context,true);
    return;
  }

  // (Re)set the repeating alarm that controls when to re-notify the user
  public static void setReminder(Context context,boolean on) {
    try {
      Intent intent = new Intent(context, RegistrationReminder.class);
      AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The same explicit intent and request code 0 are used for both the on and off calls, so
      // they yield a matching PendingIntent, which is what lets cancel remove the alarm set
      // earlier.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

      if (on) {
        // RTC uses wall-clock time and does not wake the device, so a reminder that falls due
        // while it sleeps fires at the next wake-up.
        manager.setRepeating(AlarmManager.RTC,
            System.currentTimeMillis() + REMINDER_TRIGGER_FIRST,
            REMINDER_TRIGGER_INTERVAL, pendingIntent);
      } else {
        manager.cancel(pendingIntent);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return;
  }

  // Add/cancel a notification in the status bar
  public static void setNotification(Context context,boolean on) {
    try {
      NotificationManager notificationManager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);

      if (on) {
        Intent notifyIntent = new Intent(context, ControlCenter.class);
        // Title and ticker put the app name in front of string resources looked up by name at run
        // time; setAutoCancel removes the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(context)
            .setSmallIcon(ResourceLocator.drawable.get(context,"ic_notification"))
            .setContentTitle(RevivalApplication.getName() + " " +
                ResourceLocator.getString(context,"not_enrolled"))
            .setContentText(ResourceLocator.getString(context,"select_to_enroll"))
            .setTicker(RevivalApplication.getName() + " " +
                ResourceLocator.getString(context,"notification"))
            .setContentIntent(PendingIntent.getActivity(context,0,notifyIntent,0))
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .build();

        notificationManager.notify(REGISTER_NOTIFICATION_ID, notification);
      } else {
        notificationManager.cancel(REGISTER_NOTIFICATION_ID);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return;
  }

  // Stop all activity associated with this class
  public static void cancelAll(Context context) {
    setReminder(context,false);
    setNotification(context,false);
    return;
  }
}
