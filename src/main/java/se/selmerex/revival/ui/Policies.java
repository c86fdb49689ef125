package se.selmerex.revival.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import se.selmerex.revival.core.dm.DeviceAdminReceiver;

/**
 * Asks the user to activate this app as device administrator and reports the result through the local
 * broadcast "policies.deviceadmin.activation".
 */
public class Policies extends Activity {

    private static final String ACTION_DEVICEADMIN_ACTIVATION = "policies.deviceadmin.activation";
    private static final String EXTRA_FLAGS = "policies.policy.flags";
    private static final String EXTRA_DEVICEADMIN_RESULT = "policies.deviceadmin.result";

    /**
     * @param flags Passed back in the broadcast (1: asked from the policy's notification, 2: deactivation).
     */
    public static void activateDeviceAdmin(Context context, int flags) {
        Intent intent = new Intent(context, Policies.class);
        intent.putExtra(EXTRA_FLAGS, flags);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminReceiver.getComponentName(this));
            startActivityForResult(intent, DeviceAdminReceiver.REQUEST_ENABLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = new Intent(ACTION_DEVICEADMIN_ACTIVATION);
        result.putExtra(EXTRA_FLAGS, getIntent().getIntExtra(EXTRA_FLAGS, 0));
        result.putExtra(EXTRA_DEVICEADMIN_RESULT, resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
