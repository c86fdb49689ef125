/*
 * Builds a kiosk home screen and keeps the device's lock task state in line with the stored kiosk
 * settings. When the kiosk lock task setting is on, onCreate fills a grid adapter with tiles. With
 * no kiosk app set, or this app set as the kiosk app, it shows the allowed, visible and installed
 * apps plus optional Wi-Fi and date shortcuts, using the configured colors and logo. Otherwise it
 * shows just the chosen kiosk app, and in both cases a tile for this app comes last. Focus gain,
 * pause and bring-to-front intents all route to onLauncherChanged, which starts lock task or
 * leaves it and finishes. The settings field loaded in onCreate is also read by the adapter when
 * rows are built.
 */
package se.selmerex.revival.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor;
import se.selmerex.revival.plugin.deployment.kiosk.KioskApp;
import se.selmerex.revival.plugin.deployment.kiosk.KioskAppList;
import se.selmerex.revival.plugin.deployment.kiosk.KioskSettings;
import se.selmerex.util.Util;

public class Launcher extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Read only in onNewIntent, where it takes one of the three LOCK_TASK_MODE values below.
     */
    public static final String EXTRA_LOCK_TASK_MODE = "se.selmerex.revival.launcher.extra.EXTRA_LOCK_TASK_MODE";

    /**
     * NONE is the default when the extra is absent; onNewIntent tests only for DISABLE, so ENABLE
     * and NONE both fall through to the bring-to-front check.
     */
    public static final int LOCK_TASK_MODE_NONE = 0;
    public static final int LOCK_TASK_MODE_ENABLE = 1;
    public static final int LOCK_TASK_MODE_DISABLE = 2;

    /**
     * Set in onCreate before the adapter is attached, so getView can read the colors; it stays
     * null when lock task is not enabled, but then no adapter is attached either.
     */
    private KioskSettings settings = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflate view
        this.setContentView(ResourceLocator.layout.get(this, "launcher"));

        try
        {
            // When the kiosk setting is off, the layout stays empty, with no adapter and no click
            // handling.
            if (!KioskAccessor.IsLockTaskEnabled(this)) return;

            AppInfoListAdapter adapter = new AppInfoListAdapter(this);

            GridView gridview = (GridView)this.findViewById(ResourceLocator.id.get(this, "appgridview"));
            gridview.setOnItemClickListener(this);

            // Kiosk settings
            settings = KioskAccessor.newInstance(this, 1, false).loadKioskSettings();
            String kioskApp = settings.kioskApp;

            // Manager mode is chosen for an empty value or this app's own package, e.g. "" gives
            // the full grid, while another package name gives a single tile for that app.
            boolean startWithManager = TextUtils.isEmpty(kioskApp) || kioskApp.equals(this.getPackageName());
            if (startWithManager)
            {
                // Background
                View v = this.getWindow().getDecorView();
                // Both the window decor and the launcher root view are colored so no default
                // background shows around the grid.
                if (v != null)
                    v.setBackgroundColor(settings.backgroundColor);

                v =  this.findViewById(ResourceLocator.id.get(this, "launcher"));
                if (v != null)
                    v.setBackgroundColor(settings.backgroundColor);

                // Logo
                if ((settings.logoImage != null) && (settings.logoImage.length > 0))
                {
                    try
                    {
                        ImageView iv = (ImageView) this.findViewById(ResourceLocator.id.get(this, "ImageView"));
                        if (iv != null)
                        {
                            Bitmap bm = BitmapFactory.decodeByteArray(settings.logoImage, 0, settings.logoImage.length);
                            iv.setImageBitmap(bm);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    } finally
                    {
                        // The logo bytes are dropped after the decode attempt, whether it worked
                        // or threw; the ImageView keeps the decoded bitmap.
                        settings.logoImage = null;
                    }
                }

                // Applications
                KioskAppList apps = new KioskAppList(settings.allowedApps);
                // Tiles follow the order of allowedApps; hidden or uninstalled entries are skipped
                // without notice.
                if (apps.size() > 0)
                {
                    for (KioskApp app : apps)
                    {
                        if (!app.isHidden())
                        {
                            String packageName = app.getPackageName();
                            if (Util.isPackageInstalled(this, packageName))
                            {
                                String appName = Util.getApplicationLabel(this, packageName);
                                Drawable image = Util.getApplicationIcon(this, packageName);
                                adapter.add(new AppInfo(APPINFO_TYPE_APP, packageName, appName, image));
                            }
                        }
                    }
                }
                // Wifi
                if (settings.allowConfigWifi)
                {
                    Drawable image = this.getResources().getDrawable(ResourceLocator.drawable.get(this, "wifi_config_blue_dot"), null);
                    String appName = ResourceLocator.getString(this, "wifi");
                    // For settings tiles the target is the Settings action string, which
                    // onItemClick turns directly into an Intent.
                    adapter.add(new AppInfo(APPINFO_TYPE_SETTING, android.provider.Settings.ACTION_WIFI_SETTINGS, appName, image));
                }

                // Date
                if (settings.allowConfigDateTime)
                {
                    Drawable image = this.getResources().getDrawable(ResourceLocator.drawable.get(this, "date_config_blue_dot"), null);
                    String appName = ResourceLocator.getString(this, "dateandtime");
                    adapter.add(new AppInfo(APPINFO_TYPE_SETTING, android.provider.Settings.ACTION_DATE_SETTINGS, appName, image));
                }
            }
            else
            {
                // If the chosen kiosk app is not installed, the grid ends up holding only this
                // app's own tile.
                if (Util.isPackageInstalled(this, kioskApp))
                {
                    String appName = Util.getApplicationLabel(this, kioskApp);
                    Drawable image = Util.getApplicationIcon(this, kioskApp);
                    adapter.add(new AppInfo(APPINFO_TYPE_APP, kioskApp, appName, image));
                }
            }

            // This app itself
            adapter.add(new AppInfo(APPINFO_TYPE_APP, this.getPackageName(), RevivalApplication.getName(), Util.getApplicationIcon(this, this.getPackageName())));

            // The adapter is attached only after every tile, including this app's tile added last,
            // has been added, so the grid is populated in one step.
            gridview.setAdapter(adapter);
        }
        catch (Exception e)
        {
            // Setup failures are only printed; the activity stays open with whatever was set
            // before the exception, possibly with no adapter.
            e.printStackTrace();
        }
    }


    @Override
	protected void onStart()
	{
		super.onStart();
	}


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Passing false skips the foreground start branch, but when the kiosk setting is off it
        // still stops lock task and finishes.
        this.onLauncherChanged(false);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        // Regaining focus, for example after a launched app or a settings screen closes, counts as
        // returning to the front, so lock task is retried.
        if (hasFocus)
        {
            this.onLauncherChanged(true);
        }
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        // Replacing the stored intent makes later getIntent calls see this intent instead of the
        // one that created the activity.
        this.setIntent(intent);
        
        if (intent != null)
        {
            int lockTaskMode = intent.getIntExtra(EXTRA_LOCK_TASK_MODE, LOCK_TASK_MODE_NONE);
            // leaveLockTask sends DISABLE here; finishing then triggers onPause, which calls
            // onLauncherChanged(false).
            if (lockTaskMode == LOCK_TASK_MODE_DISABLE)
            {
            	this.finish();
            }
            else
            {
                // Brought to front again
            	if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0)
            	{
            		this.onLauncherChanged(true);
            	}
            }
        }
    }


    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
	}


    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);
		if (appInfo != null)
		{
			String target = appInfo.getTarget();
			// App tiles launch the package's main activity; settings tiles start their action with
			// request code 0, whose result the empty onActivityResult ignores.
			if (appInfo.getType() == APPINFO_TYPE_APP)
			{
				Util.launchMainActivity(this, target);
			}
			else
			{
				Intent intent = new Intent(target);
				this.startActivityForResult(intent, 0);
			}
		}
	}


    @TargetApi(11)
    public static void enterLockTask(Context context)
    {
        // Trigger lock task on our main activity
        Intent i = new Intent(context, Launcher.class);
	    // CLEAR_TASK discards the existing task, so a fresh Launcher runs onCreate and then gets
	    // focus, which starts lock task.
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_FROM_BACKGROUND);
        i.putExtra(EXTRA_LOCK_TASK_MODE, LOCK_TASK_MODE_ENABLE);
        context.startActivity(i);
    }


    @TargetApi(11)
    public static void leaveLockTask(Context context)
    {
    	Intent i = new Intent(context, Launcher.class);
	    // Unlike enterLockTask, the task is not cleared; when the intent reaches onNewIntent, the
	    // DISABLE extra finishes the activity.
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_FROM_BACKGROUND);
        i.putExtra(EXTRA_LOCK_TASK_MODE, LOCK_TASK_MODE_DISABLE);
        context.startActivity(i);
    }


    @TargetApi(23)
    private boolean isLockTaskEnabled()
    {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        boolean lockTaskEnabled = false;
        // From Marshmallow on, any state other than NONE counts as locked, including pinned; older
        // releases use isInLockTaskMode.
        if (Compability.isMarshmallowOrLater())
        {
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE)
            {
                lockTaskEnabled = true;
            }
        }
        else
        {
            lockTaskEnabled = am.isInLockTaskMode();
        }

        return lockTaskEnabled;
    }


    @TargetApi(21)
    private void onLauncherChanged(boolean isForeground)
    {
        // isEnabled is the stored kiosk setting, while isInLockTaskMode is the system's actual
        // state; the branches below reconcile the two.
        boolean isEnabled = KioskAccessor.IsLockTaskEnabled(this);
        boolean isInLockTaskMode = this.isLockTaskEnabled();

        try
        {
            if (isEnabled)
            {
                if (isForeground)
                {
                    DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(this);
                    boolean permittedInLockTaskMode = (deviceAdmin.isLockTaskPermitted(getPackageName()));
                    // Lock task starts only if device admin permits this package and the task is
                    // not already locked. Afterward, the saved default launcher package is opened
                    // unless it is empty or this app.
                    if (permittedInLockTaskMode && !isInLockTaskMode)
                    {
                        // Try it [again]
                        this.startLockTask();
                        // And launch app if needed
                        String launchChildApp = KioskAccessor.getSavedDefaultLauncherPackage(this, this.getPackageName());
                        if (!TextUtils.isEmpty(launchChildApp) && !launchChildApp.equals(this.getPackageName()))
                        {
                            Util.launchMainActivity(this, launchChildApp);
                        }
                    }
                }
            }
            else
            {
                // With the setting off, a locked task is released and a HOME intent opens the home
                // screen.
                if (isInLockTaskMode)
                {
                    this.stopLockTask();

                    // Go to the home screen
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(intent);
                }

                // The activity finishes whenever the setting is off; the check avoids a second
                // finish when this runs from onPause during finishing.
                if (!this.isFinishing())
                {
                    this.finish();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    //----------------------------------------------------------------------------------------------
    // Application listadapter
    //----------------------------------------------------------------------------------------------

    private final static int APPINFO_TYPE_APP = 0;
    /**
     * Type codes stored in AppInfo; onItemClick branches on them.
     */
    private final static int APPINFO_TYPE_SETTING = 1;

    /**
     * One grid tile: a type code, a target (a package name or a Settings action), and the label
     * and icon it shows.
     */
    private class AppInfo
    {
        private int type = 0;
        private String target = null;
        private String label = null;
        private Drawable icon = null;

        AppInfo(int type, String target, String label, Drawable icon)
        {
            this.type = type;
            this.target = target;
            this.label = label;
            this.icon = icon;
        }

        int getType()
        {
            return this.type;
        }

        String getTarget()
        {
            return this.target;
        }

        /**
         * Runs on every getView, so a recycled row always gets this item's icon and label written
         * over the old ones.
         */
        public void setView(View rowView)
        {
            if (rowView != null)
            {
                // App icon
                ImageView imageView = (ImageView) rowView.findViewById(ResourceLocator.id.get(Launcher.this, "appicon"));
                imageView.setImageDrawable(this.icon);

                // Label
                TextView textView = (TextView) rowView.findViewById(ResourceLocator.id.get(Launcher.this, "label"));
                textView.setText(this.label);
            }
        }
    }


    private class AppInfoListAdapter extends ArrayAdapter<AppInfo>
    {
        private Activity context;
        private final int launcherAppRowId;

        AppInfoListAdapter(Activity context)
        {
            // The same row layout id is given to the base class and kept for getView, which
            // inflates rows itself.
            super(context, ResourceLocator.layout.get(context, "launcherappitem"));

            this.context = context;
            this.launcherAppRowId = ResourceLocator.layout.get(context, "launcherappitem");
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            // Reuse cached view if possible.
            AppInfo rowItem = getItem(position);
            View rowView = convertView;

            // Colors are applied only to newly inflated rows; recycled rows keep them. settings is
            // non-null here because the adapter is attached only after it is loaded.
            if (rowView == null)
            {
                LayoutInflater inflater = context.getLayoutInflater();
                // Inflated without a parent; the GridView attaches the returned view itself.
                rowView = inflater.inflate(launcherAppRowId, null, false);

                // Background
                rowView.setBackgroundColor(settings.backgroundColor);

                // Label color
                TextView textView = (TextView) rowView.findViewById(ResourceLocator.id.get(Launcher.this, "label"));
                textView.setTextColor(settings.textColor);
            }

            if (rowItem != null)
            {
                rowItem.setView(rowView);
            }

            return rowView;
        }
    }

}
