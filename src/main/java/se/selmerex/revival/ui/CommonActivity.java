/*
 * Locks every screen to portrait unless Util reports the device as a tablet; both onCreate
 * overloads apply the same check, since Android calls the PersistableBundle one only for
 * activities that persist across reboots.
 */
package se.selmerex.revival.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import se.selmerex.util.Util;

public class CommonActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        if (!Util.isDeviceATablet((WindowManager) getSystemService(WINDOW_SERVICE)))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Util.isDeviceATablet((WindowManager) getSystemService(WINDOW_SERVICE)))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
