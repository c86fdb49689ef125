/*
 * Shows a list of settings rows and opens a screen for the row the user picks. onCreate attaches a
 * SettingListFragment to the content area, reusing one that already exists, and the
 * EventsListFragment listener callback onListActivityCreated adds five rows, each tagged with a
 * settings type constant. onListItemSelected maps that type to an activity, and a long press on
 * the About row opens About with the FACTORY_RESET extra. The language screen is started for a
 * result, and RESULT_OK from it restarts this activity.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import se.selmerex.revival.ResourceLocator;

public class Settings extends AppCompatActivity implements
        EventsListFragment.OnEventsListFragmentListener {
    /**
     * Held so onListActivityCreated can add rows to it; onCreate sets it either to the fragment
     * already in the content container or to a new one.
     */
    private SettingListFragment settingListFragment = null;

    /**
     * Lets onActivityResult recognise the result coming back from the language screen.
     */
    private final static int REQUEST_CODE_CHANGE_LANGUAGE = 1;

    /**
     * Extra key, set to true only when About is opened by a long press on the About row.
     */
    public static final String FACTORY_RESET = "FactoryReset";

    /**
     * Each SettingInfo carries one of these types; onListItemSelected and onListItemLongClick
     * dispatch on it, and NONE or any unknown value does nothing.
     */
    private final static int SETTINGS_TYPE_NONE = 0;
    private final static int SETTINGS_TYPE_STATUS = 1;
    private final static int SETTINGS_TYPE_LOG = 2;
    private final static int SETTINGS_TYPE_VERSION = 3;
    private final static int SETTINGS_TYPE_ABOUT = 4;
    private final static int SETTINGS_TYPE_LANGUAGE = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(ResourceLocator.getString(this, "settings"));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager already holds the fragment in
        // android.R.id.content, so a new one is added only on first creation; adding again would
        // put two lists in the container.
        settingListFragment = (SettingListFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        if (settingListFragment == null) {
            settingListFragment = new SettingListFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, settingListFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHANGE_LANGUAGE && resultCode == RESULT_OK) {
            // Restart this activity so the new language takes effect
            Intent intent = getIntent();
            // Restarts through the same intent: finishing before startActivity with CLEAR_TOP and
            // NO_ANIMATION replaces this instance, and overridePendingTransition(0, 0) suppresses
            // the transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onListItemSelected(ListView listView, View view, int position, long id) {
        // Rows are SettingInfo objects from the adapter, so the clicked position maps back to its
        // settings type.
        SettingInfo info = (SettingInfo) listView.getItemAtPosition(position);

        if (info != null) {
            switch (info.getSettingsType()) {
                default:
                case SETTINGS_TYPE_NONE:
                    break;
                case SETTINGS_TYPE_STATUS:
                    Intent statusIntent = new Intent(this, CurrentStatus.class);
                    startActivity(statusIntent);
                    break;
                case SETTINGS_TYPE_LOG:
                    Intent logIntent = new Intent(this, Log.class);
                    startActivity(logIntent);
                    break;
                case SETTINGS_TYPE_VERSION:
                    Intent versionIntent = new Intent(this, VersionInformation.class);
                    startActivity(versionIntent);
                    break;
                case SETTINGS_TYPE_ABOUT:
                    Intent aboutIntent = new Intent(this, About.class);
                    startActivity(aboutIntent);
                    break;
                case SETTINGS_TYPE_LANGUAGE:
                    Intent languageIntent = new Intent(this, Language.class);
                    // Started for a result so onActivityResult can restart this screen once the
                    // language screen reports RESULT_OK.
                    startActivityForResult(languageIntent, REQUEST_CODE_CHANGE_LANGUAGE);
                    break;
            }
        }
    }

    @Override
    public void onListActivityCreated() {
        // Rows appear in the order added: status, log, version, language, about.
        // SettingListFragment.add drops a row if its adapter has not yet been created in
        // onCreateView.
        settingListFragment.add(new SettingInfo(ResourceLocator.getString(this, "status"),
                ResourceLocator.getString(this, "status_description"), SETTINGS_TYPE_STATUS,
                ResourceLocator.drawable.get(this, "status_blue_dot")));

        settingListFragment.add(new SettingInfo(ResourceLocator.getString(this, "view_log"),
                ResourceLocator.getString(this, "view_log_description"), SETTINGS_TYPE_LOG,
                ResourceLocator.drawable.get(this, "log_blue_dot")));

        settingListFragment.add(new SettingInfo(ResourceLocator.getString(this, "version_information"),
                ResourceLocator.getString(this, "version_information_description"), SETTINGS_TYPE_VERSION,
                ResourceLocator.drawable.get(this, "version_info_blue_dot")));

        settingListFragment.add(new SettingInfo(ResourceLocator.getString(this, "language"),
                ResourceLocator.getString(this, "language_description"), SETTINGS_TYPE_LANGUAGE,
                ResourceLocator.drawable.get(this, "select_language_blue_dot")));

        settingListFragment.add(new SettingInfo(ResourceLocator.getString(this, "about"),
                ResourceLocator.getString(this, "about_description"), SETTINGS_TYPE_ABOUT,
                ResourceLocator.drawable.get(this, "snowflake_128x128")));
    }

    @Override
    public boolean onListItemLongClick(ListView listView, View view, int position, long id) {
        // A long press acts only on the About row and returns true to consume the event; every
        // other row returns false.
        SettingInfo info = (SettingInfo) listView.getItemAtPosition(position);

        if (info != null) {
            switch (info.getSettingsType()) {
                default:
                case SETTINGS_TYPE_NONE:
                    break;
                case SETTINGS_TYPE_ABOUT:
                    Intent aboutIntent = new Intent(this, About.class);
                    aboutIntent.putExtra(FACTORY_RESET, true);
                    startActivity(aboutIntent);
                    return true;
            }
        }

        return false;
    }

    /**
     * Value for one row: display name, description, settings type and icon drawable id, none of
     * which change after construction.
     */
    private class SettingInfo {
        private String name;
        private String description;
        private int settingsType = SETTINGS_TYPE_NONE;
        private int iconId;

        public SettingInfo(String name, String description, int settingsType, int iconId) {
            this.name = name;
            this.description = description;
            this.settingsType = settingsType;
            this.iconId = iconId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getSettingsType() {
            return settingsType;
        }

        public int getIconId() {
            return iconId;
        }
    }

    /**
     * Array adapter that renders each SettingInfo into the settingsrow layout, filling its
     * SettingIcon, label and description views.
     */
    private static class SettingListAdapter extends ArrayAdapter<SettingInfo> {
        private Activity context = null;
        private int settingsRowId;
        private int settingIconId;
        private int labelId;
        private int descriptionId;

        public SettingListAdapter(Activity context) {
            // The superclass gets the row layout only as its default resource; getView inflates
            // and binds rows itself using the ids resolved below.
            super(context, ResourceLocator.layout.get(context, "settingsrow"));

            this.context = context;

            settingsRowId = ResourceLocator.layout.get(context, "settingsrow");
            settingIconId = ResourceLocator.id.get(context, "SettingIcon");
            labelId = ResourceLocator.id.get(context, "label");
            descriptionId = ResourceLocator.id.get(context, "description");
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SettingInfo info = getItem(position);
            View row = convertView;

            // A recycled row from the list is reused and only rebound, and a new row is inflated
            // only when none is offered; a null root with attachToRoot false leaves attaching the
            // row to the ListView.
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(settingsRowId, null, false);
            }

            ImageView imageView = (ImageView) row.findViewById(settingIconId);

            imageView.setImageResource(info.getIconId());

            TextView textView = (TextView) row.findViewById(labelId);

            textView.setText(info.getName());
            textView = (TextView) row.findViewById(descriptionId);
            textView.setText(info.getDescription());

            return row;
        }
    }

    /**
     * List fragment whose adapter is created in onCreateView, which is why add ignores items that
     * arrive before the view exists.
     */
    public static class SettingListFragment extends EventsListFragment {
        private SettingListAdapter adapter = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The hosting activity is the adapter's context, so rows are inflated with its layout
            // inflater.
            adapter = new SettingListAdapter(getActivity());

            setListAdapter(adapter);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        public void add(SettingInfo item) {
            if (adapter != null) {
                adapter.add(item);
            }
        }
    }
}
