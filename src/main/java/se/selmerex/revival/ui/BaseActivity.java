/*
 * Base class for screens that share a navigation drawer and toolbar. setContentView wraps the
 * subclass layout inside the drawer layout, then sets up the toolbar, the navigation menu, the
 * status bar and an about logo. Tapping a drawer item closes the drawer and goes through
 * onOptionsItemSelected, which opens the matching activity. Subclasses override useToolbar or
 * useDrawerToggle to hide the toolbar, or to show a burger icon in place of the drawer toggle.
 */
package se.selmerex.revival.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import se.selmerex.revival.R;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.util.Util;

public class BaseActivity extends CommonActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout fullLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds the id of the item last picked in the drawer.
     */
    private int selectedNavItemId;

    @Override
    public void setContentView(int layoutResID) {
        // Inflate the base layout holding the drawer and the activity's content.
        fullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        //This is where the activities layout goes.
        FrameLayout actContent = fullLayout.findViewById(R.id.activity_content);
        //Inflates the Activities Content.
        getLayoutInflater().inflate(layoutResID, actContent, true);
        super.setContentView(fullLayout);

        // These lookups must come after super.setContentView, because the views exist only once
        // the combined layout is attached.
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.navigationView);

        if (useToolbar()) {
            setSupportActionBar(toolbar);
        } else {
            // The toolbar is hidden rather than removed, and setUpNavView still runs, so the
            // drawer menu is wired either way.
            toolbar.setVisibility(View.GONE);
        }
        setUpNavView();

        hideStatusBar();

        // Looked up in the combined layout and used without a null check, so every screen built on
        // this class needs an about_logo view.
        final View about_logo  = findViewById(R.id.about_logo);
        about_logo.setOnClickListener(v -> {
            Intent intent = new Intent(BaseActivity.this, About.class);
            startActivity(intent);
        });

        // A long press opens About with the FactoryReset extra; returning true consumes the press
        // so the short-click handler does not also fire.
        about_logo.setOnLongClickListener(v -> {
            Intent intent = new Intent(BaseActivity.this, About.class);
            intent.putExtra("FactoryReset", true);
            startActivity(intent);

            return true;
        });
    }

    /**
     * Menu item at position 7 is shown only when the app is device owner or device admin and the
     * NFC preference is found. It relies on menu order, so adding or moving items changes which
     * one is toggled. It is public so a screen can re-check it after the device state changes.
     */
    public void changeNfcStatus(){
        DeviceAdmin DA = DeviceAdminCreator.newInstance(this);
        if((DA.isRevivalDeviceOwner() || DA.isRevivalDeviceAdmin()) && Util.isNfcPreferenceFound(this)){
            navigationView.getMenu().getItem(7).setVisible(true);
        }
        else {
            navigationView.getMenu().getItem(7).setVisible(false);
        }
    }

    protected void setUpNavView() {
        navigationView.setNavigationItemSelectedListener(this);

        changeNfcStatus();

        //Setup drawer view
        if(useDrawerToggle()) {
            // The app name serves as both the open and close accessibility string; syncState makes
            // the toggle icon match the drawer's current open or closed state.
            drawerToggle = new ActionBarDrawerToggle(BaseActivity.this, fullLayout, toolbar, R.string.app_name, R.string.app_name);
            fullLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
        } else if (useToolbar() && getSupportActionBar() != null) {
            //Show a burger icon as the home indicator instead of a drawer toggle.
            setSupportActionBar(toolbar);
            // The burger icon is built with a badge showing 0.
            getSupportActionBar().setHomeAsUpIndicator(setBadgeCount(this, R.drawable.ic_burger, 0));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    protected void hideStatusBar(){
        Window window = this.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        if (Build.VERSION.SDK_INT >= 19) {
            // The translucent flag has to be cleared, otherwise the color set below would not show
            // behind the status bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if(Build.VERSION.SDK_INT >= 21){
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.snow_background));
        }
    }

    /**
     * Builds a layered icon with the given resource as the main layer and a badge showing count.
     * ic_badge_drawable must be a LayerDrawable with layers ic_badge and ic_main_icon, or the cast
     * or the layer replacement fails.
     */
    protected Drawable setBadgeCount(Context context, int res, int count) {
        LayerDrawable icon = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.ic_badge_drawable);
        Drawable mainIcon = ContextCompat.getDrawable(context, res);
        BadgeDrawable badge = new BadgeDrawable(context);
        badge.setCount(String.valueOf(count));
        // Make the drawable mutable so shared state is not changed
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
        icon.setDrawableByLayerId(R.id.ic_main_icon, mainIcon);

        return icon;
    }

    /**
     * Closes the drawer and handles the selected item as an options item.
     */

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        fullLayout.closeDrawer(Gravity.START);

        int id = item.getItemId();
        selectedNavItemId = id;

        // Drawer taps are routed into the same switch as toolbar menu items, so each destination
        // is handled in one place.
        return onOptionsItemSelected(item);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        item.getActionView();

        /*
        REMEMBER: when adding a menu item
        1.) Add the following code here
        2.) Add the java activity
        3.) Add the xml activity
        4.) Add the menu item to your menu
         */

        switch (id) {
            case R.id.action_status:
                // Close the nav drawer
                DrawerLayout drawer = findViewById(R.id.activity_container);
                drawer.closeDrawer(Gravity.START);

                Intent statusIntent = new Intent(BaseActivity.this, CurrentStatus.class);
                startActivity(statusIntent);
                break;
            case R.id.action_pkgs:
                Intent pkgIntent = new Intent(BaseActivity.this, Packages.class);
                startActivity(pkgIntent);
                break;
            case R.id.action_actions:
                Intent optsIntent = new Intent(BaseActivity.this, Actions.class);
                startActivity(optsIntent);
                break;
            case R.id.action_docs:
                Intent docsIntent = new Intent(BaseActivity.this, FileShare.class);
                startActivity(docsIntent);
                break;
            case R.id.action_language:
                Intent languageIntent = new Intent(BaseActivity.this, Language.class);
                startActivity(languageIntent);
                break;
            case R.id.action_logs:
                Intent logIntent = new Intent(BaseActivity.this, Log.class);
                startActivity(logIntent);
                break;
            case R.id.action_nfc:
                Intent nfcIntent = new Intent(BaseActivity.this, DeviceOwner.class);
                startActivity(nfcIntent);
                break;
            default:
            break;
        }
        // The superclass is always called after the switch, so the return value and any default
        // handling, such as the home button, come from AppCompat.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false switches setUpNavView to the burger-icon home indicator instead of the
     * drawer toggle.
     */
    protected boolean useDrawerToggle() {
        return true;
    }

    /**
     * Returning false hides the toolbar and skips installing it as the support action bar.
     */
    protected boolean useToolbar() {
        return true;
    }
}
