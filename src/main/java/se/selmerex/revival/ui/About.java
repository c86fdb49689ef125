/*
 * Fills the About screen with the product name and the engine and app versions. When started with
 * the Settings.FACTORY_RESET extra set to true, it also shows a reset link whose confirmation
 * dialog wipes this app's data.
 */
package se.selmerex.revival.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.selmerex.revival.R;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.Engine;
import se.selmerex.util.LinkTouchListener;
import se.selmerex.util.Util;

// Shows the product and its version; started with Settings.FACTORY_RESET it also offers to reset the app to
// its factory state (all its data removed, as if newly installed)
public class About extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        getSupportActionBar().setTitle(R.string.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String name = RevivalApplication.getName();
        ((TextView) findViewById(R.id.about_product)).setText(name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, Engine.getVersion(),
                Util.getApplicationVersion(this, null)));

        // Without the extra, or with it false, the reset link keeps the visibility the layout
        // gives it.
        if (getIntent().getBooleanExtra(Settings.FACTORY_RESET, false)) {
            TextView reset = (TextView) findViewById(R.id.about_factory_reset);
            reset.setText(getString(R.string.factory_reset, name));
            reset.setVisibility(View.VISIBLE);
            reset.setOnTouchListener(new LinkTouchListener());
            // A tap only opens a confirmation. Yes calls clearApplicationUserData, which removes
            // all of the app's data, and no closes the dialog.
            reset.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.factory_reset_confirm, name))
                    .setPositiveButton(R.string.yes, (dialog, which) ->
                            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData())
                    .setNegativeButton(R.string.no, null)
                    .show());
        }
    }
}
