/*
 * Process-wide singleton that coordinates pending actions. It reads and writes them through
 * ActionStore, caches the pending count, notifies OnActionChangedListener instances, and prompts
 * the user with a status-bar notification or a system alert dialog. The cached count starts at -1
 * and is loaded lazily. Each change calls onPendingActionCountChanged, which starts an
 * ActionCallbackHandler while actions are pending, stops it when none remain, and refreshes the
 * notification. Prompt responses arrive through ActionCallbackReceiver into
 * onActionCallback(Intent), are queued onto the handler thread, and return through
 * onActionCallback(Action, ...). Store-touching methods synchronize on the instance, while
 * listeners use lockObject.
 */
package se.selmerex.revival.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.revival.ui.Actions;
import se.selmerex.revival.ui.ControlCenter;
import se.selmerex.revival.ui.SystemAlertDialog;
import se.selmerex.util.Util;

public class ActionManager implements OnActionCallbackListener {

    /**
     * Set as the action of every callback intent, while the callback type string is set as its
     * MIME type.
     */
    private static final String INTENT_ACTION_NAME = "se.selmerex.revival.action";

    /**
     * Extras on callback intents: the creation time and the prompt that produced the intent.
     */
    public static final String ACTION_CALLBACK_TIMESTAMP = "action.callback.timestamp";
    public static final String ACTION_CALLBACK_NOTIFYCODE = "action.callback.notifycode";

    public static final String ACTION_TYPE_ALERT = "action.callback.type.alert";
    public static final String ACTION_TYPE_NOTIFICATION = "action.callback.type.notification";

    /**
     * These codes choose the branch taken in onActionCallback(Action, int, int, long).
     */
    public static final int NOTIFY_CODE_ALERT_DIALOG = 1;
    public static final int NOTIFY_CODE_NOTIFICATION = 2;

    /** Notification ID for the status bar notification */
    private static final int BROADCAST_REQUESTCODE = 0x04202407;

    /**
     * Request code for the PendingIntent that opens the actions screen. With FLAG_UPDATE_CURRENT,
     * repeated notifications reuse one PendingIntent and refresh its extras.
     */
    private static final int NOTIFICATION_REQUESTCODE = 0x04202408;

    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static ActionManager instance = null;

    private Context context;
    /**
     * -1 means the count has not been read from the store yet. After loading it is adjusted in
     * memory on add, remove and delete rather than re-read.
     */
    private int pendingActionCount;
    /**
     * Non-null only between a change to a count above 0 and the next change to 0.
     */
    private ActionCallbackHandler handler;
    private ArrayList<OnActionChangedListener> listeners;
    private boolean suppressNotifications;

    private final Object lockObject = new Object();

    private ActionManager(Context context) {
        pendingActionCount = -1;
        handler = null;
        listeners = null;
        suppressNotifications = false;
        this.context = context;
    }

    public static ActionManager getInstance(Context context) {
        if(instance == null) {
            // Keeping the application context stops the long-lived singleton from holding on to an
            // Activity.
            instance = new ActionManager(context.getApplicationContext());
        }
        return instance;
    }

    public static String getUIActionLabel(int pendingActions) {
        // For example, 3 formats the "actions_has_pending" string with 3, while 0 uses the fixed
        // "actions_no_pending" text.
        if(pendingActions == 0) {
            return ResourceLocator.getString("actions_no_pending");
        } else {
            return String.format(ResourceLocator.getString("actions_has_pending"), pendingActions);
        }
    }

    public static void cleanupAction(Action action) {
        cleanupActions(new Action[] { action });
    }

    public static void cleanupActions(Action[] actions) {
        if(actions != null) {
            for(Action a : actions) {
                a.onCleanup();
            }
        }
    }

    public void addListener(OnActionChangedListener listener) {
        if(listener != null) {
            synchronized(lockObject) {
                if(listeners == null) {
                    listeners = new ArrayList<OnActionChangedListener>();
                }
                listeners.add(listener);
            }
        }
    }

    public void removeListener(OnActionChangedListener listener) {
        synchronized(lockObject) {
            if(listeners != null && listener != null) {
                // Only the first listener equal to the argument is removed. Breaking right after
                // remove stops the for-each iterator before it can throw
                // ConcurrentModificationException.
                for(OnActionChangedListener l : listeners) {
                    if(listener.equals(l)) {
                        listeners.remove(l);
                        break;
                    }
                }
            }
        }
    }

    private void notifyListeners(Action action, int whatChanged) {
        // Callbacks run on the caller's thread while lockObject is held. Callers pass whatChanged
        // as 1 for added, 2 for replaced and 3 for removed.
        synchronized(lockObject) {
            if(listeners != null) {
                for(OnActionChangedListener l : listeners) {
                    l.onActionChanged(action, whatChanged);
                }
            }
        }
    }

    public void onUserPresent() {
        // Nothing happens without pending actions. When a system dialog is allowed, the
        // notification is cancelled and the dialog carries an alert-type callback intent;
        // otherwise the notification is posted.
        if(getPendingActionCount() > 0) {
            if(SystemAlertDialog.canShowDialog(context)) {
                notifyUserForPendingActions(false);
                SystemAlertDialog.showDialog(
                        context,
                        ResourceLocator.getString(context, "pending_actions"),
                        ResourceLocator.getString(context, "pending_actions_description"),
                        SystemAlertDialog.FLAG_BUTTONS_YES_NOTNOW,
                        getIntentForCallback(ACTION_TYPE_ALERT, NOTIFY_CODE_ALERT_DIALOG)
                );
            } else {
                notifyUserForPendingActions(true);
            }
        }
    }

    public void setSuppressNotifications(boolean suppress) {
        suppressNotifications = suppress;
    }

    private Intent getIntentForCallback(String callbackType, int notifyCode) {
         return getIntentForCallback(callbackType, notifyCode, ActionCallbackReceiver.class);
    }

    /**
     * The timestamp lets onActionCallback measure the user's response time, and the type separates
     * alert callbacks from notification callbacks.
     */
    private Intent getIntentForCallback(String callbackType, int notifyCode, Class<?> clazz) {
        Intent intent = new Intent(this.context, clazz);
        intent.setAction(INTENT_ACTION_NAME);
        intent.setType(callbackType);
        intent.putExtra(ACTION_CALLBACK_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(ACTION_CALLBACK_NOTIFYCODE, notifyCode);
        return intent;
    }

    public void onActionCallback(Intent intent) {
        // Callbacks are dropped while no handler exists, which is whenever the count is 0 or has
        // not yet been loaded as positive.
        if (handler != null) {
            long ts = 0;
            long timeStamp = intent.getLongExtra(ACTION_CALLBACK_TIMESTAMP, 0);
            // A missing timestamp leaves the duration at 0. For example, an intent stamped at T
            // and received at T+4200 gives 4200 ms.
            if (timeStamp > 0L) {
                ts = System.currentTimeMillis() - timeStamp;
            }
            int notifyCode = intent.getIntExtra(ACTION_CALLBACK_NOTIFYCODE, 0);
            // The dialog's answer is read from the "systemalertdialog.result.intent" extra,
            // defaulting to 0. No Action object is attached.
            int result = intent.getIntExtra("systemalertdialog.result.intent", 0);
            handler.handleCallback(null, notifyCode, result, ts);
        }
    }

    public synchronized int getPendingActionCount() {
        // The first call reads the store. A positive result runs onPendingActionCountChanged,
        // which starts the handler and posts the notification, while 0 is simply cached.
        if (pendingActionCount == -1) {
            ActionStore actionStore = new ActionStore(context);
            pendingActionCount = actionStore.getPendingActionCount();
            if (pendingActionCount > 0) {
                onPendingActionCountChanged();
            }
        }
        return pendingActionCount;
    }

    public synchronized Action[] getPendingActions() {
        return getPendingActions(Action.CATEGORY_ANY, Action.ACTION_ANY);
    }

    public synchronized Action[] getPendingActions(int category) {
        return getPendingActions(category, Action.ACTION_ANY);
    }

    /**
     * Returns null when there are no pending actions. Each listed action is re-verified, and any
     * that fail are removed. If a removal succeeded, the list is fetched again recursively. For
     * example, 3 listed with 1 failing: that one is removed, the count goes from 3 to 2, and the 2
     * remaining are re-read and re-verified.
     */
    public synchronized Action[] getPendingActions(int category, int type) {
        Action[] actionList = null;
        if(getPendingActionCount() > 0) {
            ActionStore actionStore = new ActionStore(context);
            actionList = actionStore.getPendingActions(category, type);
            if(actionList != null) {
                boolean refreshActionList = false;
                for(Action a : actionList) {
                    if(!a.verifyAction(context)) {
                        if(removeAction(a)) {
                            refreshActionList = true;
                        }
                    }
                }

                // refresh action list with verified actions
                if(refreshActionList) {
                    // actions were removed, so reget list
                    actionList = getPendingActions(category, type);
                }
            }
        }
        return actionList;
    }

    /**
     * Adds an action of a specific type to the database.
     *
     * @param action   The action we are adding.
     * @return A boolean indicating if the add was successful or not.
     */
    public synchronized boolean addAction(Action action) {
        try {
            // do not add actions if invalid device condition
            if(!action.verifyAction(context)) {
                return false;
            }

            boolean result = false;
            Action oldAction = null;
            ActionStore actionStore = new ActionStore(context);

            // look for duplicate pending actions
            if(getPendingActionCount() > 0) {
                Action[] actions = actionStore.getPendingActions(action.getCategory());
                if(actions != null) {
                    for(Action a : actions) {
                        if(a.isDuplicate(action)) {
                            oldAction = a;
                            break;
                        }
                    }
                }
            }
            // exists so replace
            if(oldAction != null) {
                // A replace leaves the pending count unchanged.
                result = actionStore.replace(oldAction, action);
                if(result) {
                    notifyListeners(action, 2);
                }
            }
            else {
                result = actionStore.add(action);
                if(result) {
                    pendingActionCount++;
                    onPendingActionCountChanged();
                    notifyListeners(action, 1);
                }
            }
            return result;
        }
        catch(Exception ex) {
            // Any exception during the add is printed and reported as false.
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Removes a specific action from the database.
     *
     * @param action   The action we are looking for.
     * @return A boolean indicating if the remove was successful or not.
     */
    public synchronized boolean removeAction(Action action) {
        try {
            ActionStore actionStore = new ActionStore(context);
            // onRemove runs and the count drops only after the store confirms the removal.
            if(actionStore.remove(action)) {
                action.onRemove();
                pendingActionCount--;
                onPendingActionCountChanged();
                notifyListeners(action, 3);
                return true;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    /**
     * Only the first action of the verified, filtered list is removed.
     */
    public synchronized void removePendingAction(int category, int type) {
        Action[] actionList = getPendingActions(category, type);
        if (actionList != null && actionList.length > 0) {
            removeAction(actionList[0]);
        }
    }

    public synchronized void deleteActions() {
        try {
            ActionStore actionStore = new ActionStore(context);
            actionStore.deleteActions();
            // The count is set to 0 directly, so onPendingActionCountChanged stops the handler and
            // cancels the notification.
            pendingActionCount = 0;
            onPendingActionCountChanged();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void notifyUserForPendingActions(Context context, boolean showNotification) {
        ActionManager actionManager = getInstance(context);
        if(actionManager != null) {
            actionManager.notifyUserForPendingActions(showNotification);
        }
    }

    public void notifyUserForPendingActions(boolean showNotification) {
        notifyUserForPendingActions(NOTIFY_CODE_NOTIFICATION, showNotification);
    }

    private synchronized void notifyUserForPendingActions(int notifyCode, boolean showNotification) {
        // While suppressed, the notification is neither posted nor cancelled.
        if(suppressNotifications) {
            return;
        }

        try {
            Notification notification;
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // generate notification if revival ui is not active and there is at least one pending action
            if(showNotification && !Util.isRevivalUIShowing(context)) {

                if(!RevivalService.isForeground()) {
                    if(getPendingActionCount() > 0) {
                        PendingIntent pendingIntent =
                                PendingIntent.getActivity(context, NOTIFICATION_REQUESTCODE, getPendingActionsActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(ResourceLocator.drawable.get(this.context, "ic_notification"))
                                .setContentTitle(RevivalApplication.getName())
                                .setContentText(getUIActionLabel(getPendingActionCount()))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setOngoing(true)
                                .setWhen(System.currentTimeMillis());
                        notification = builder.build();
                        // Ongoing together with FLAG_NO_CLEAR prevents the user from swiping the
                        // notification away, while auto-cancel still removes it when it is tapped.
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                        notificationManager.notify(BROADCAST_REQUESTCODE, notification);
                    }
                }
            } else {
                notificationManager.cancel(BROADCAST_REQUESTCODE);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onPendingActionCountChanged() {
        // This keeps the callback thread alive only while actions are pending, and keeps the
        // notification in step with the count.
        if(pendingActionCount > 0) {
            // create a new action handler
            if(handler == null) {
                handler = new ActionCallbackHandler(this);
                // start the handler...we can handle callbacks
                handler.start();
            }
            notifyUserForPendingActions(true);
        } else {
            // if handler exists, stop it from processing callbacks
            if (handler != null) {
                handler.stop();
                handler = null;
            }
            notifyUserForPendingActions(false);
        }
    }

    /**
     * Builds the intent that opens the pending actions activity
     */
    private Intent getPendingActionsActivityIntent() {
        // Prepare intent
        Intent intent = new Intent(this.context, ControlCenter.class);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity is started from the application context.
        // CLEAR_TOP with SINGLE_TOP reuses an existing ControlCenter, and the extra names the
        // screen it should show.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("childactivity", Actions.class.getName());
        return intent;
    }

    private void showPendingActionsActivity() {
        this.context.startActivity(getPendingActionsActivityIntent());
    }

    /**
     * Runs on the handler thread. For the alert dialog, OK opens the actions screen, cancel
     * re-posts the notification, and any other result is ignored. The notification code opens the
     * screen directly.
     */
    public void onActionCallback(Action action, int notifyCode, int result, long duration) {

        if(notifyCode == NOTIFY_CODE_ALERT_DIALOG) {
            if (result == SystemAlertDialog.RESULT_OK) {
                showPendingActionsActivity();
            } else if(result == SystemAlertDialog.RESULT_CANCEL) {
                notifyUserForPendingActions(true);
            }
        } else if(notifyCode == NOTIFY_CODE_NOTIFICATION) {
            showPendingActionsActivity();
        }
    }
}
