/*
 * Forwards each received broadcast to the ActionManager singleton, which converts it into a queued
 * action callback.
 */
package se.selmerex.revival.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionCallbackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActionManager actionManager = ActionManager.getInstance(context);
        if(actionManager != null) {
            actionManager.onActionCallback(intent);
        }
    }
}
