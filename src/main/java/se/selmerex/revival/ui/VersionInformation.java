/*
 * Lists version details in two sections: General, holding the main application (engine version
 * plus app version code) and the console (app version name), and Plugins, built from the running
 * revival service's plugin manager. Each row is a VersionInfo drawn by VersionListAdapter. Both
 * adapters are added to a SectionedListAdapter under localized headers. Layout, view and drawable
 * ids are looked up by name at runtime through ResourceLocator.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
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

import java.util.List;

import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.plugin.IRevivalPlugin;
import se.selmerex.util.SectionedListAdapter;
import se.selmerex.util.Util;

public class VersionInformation extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceLocator.layout.get(this, "listviewgeneral"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(ResourceLocator.getString(this, "version_information"));
        // Shows the up arrow in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        VersionListAdapter generalVersionAdapter = new VersionListAdapter(this);
        // Engine version followed by the version code in brackets, for example "X (42)" when the
        // code is 42.
        String version = Engine.getVersion() + " (" + Util.getApplicationVersionCode(this, null) + ")";
        generalVersionAdapter.add(
                new VersionInfo(
                        ResourceLocator.getString(this, "main_application"),
                        ResourceLocator.getString(this, "main_application_description"),
                        version,
                        ResourceLocator.drawable.get(this, "engine_blue_dot")
                )
        );

        // The console row reuses the variable and shows the version name only.
        version = Util.getApplicationVersion(this, null);

        generalVersionAdapter.add(
                new VersionInfo(
                        ResourceLocator.getString(this, "console"),
                        ResourceLocator.getString(this, "console_description"),
                        version,
                        ResourceLocator.drawable.get(this, "console_blue_dot")
                )
        );

        VersionListAdapter pluginsVersionAdapter = new VersionListAdapter(this);

        // When no service is running, the Plugins section is still added but has no rows.
        IRevivalService service = ControlCenter.getRevivalServiceInstance();
        if (service != null) {
            // Any exception is printed; plugin rows added before it remain in the list.
            try {
                List<IRevivalPlugin> plugins = service.getPluginManager().getPlugins();
                // One shared icon is used for every plugin row.
                int iconId = ResourceLocator.drawable.get(this, "plugin_blue_dot");
                for (IRevivalPlugin plugin : plugins) {
                    pluginsVersionAdapter.add(
                            new VersionInfo(
                                    plugin.getFriendlyNameLocalized(),
                                    plugin.getDescription(),
                                    plugin.getVersion(),
                                    iconId
                            )
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SectionedListAdapter sectionedListAdapter = new SectionedListAdapter(this);
        sectionedListAdapter.addSection(ResourceLocator.getString(this, "general"), generalVersionAdapter);
        sectionedListAdapter.addSection(ResourceLocator.getString(this, "plugins"), pluginsVersionAdapter);

        ListView listView = (ListView)findViewById(ResourceLocator.id.get(this, "listviewgeneral"));
        listView.setAdapter(sectionedListAdapter);
        // A transparent selector means rows show no highlight when tapped.
        listView.setSelector(android.R.color.transparent);
    }

    /**
     * Resolves the row layout and child view ids once in the constructor, so getView does no name
     * lookups.
     */
    private class VersionListAdapter extends ArrayAdapter<VersionInfo> {

        private Activity context;
        private int versionInfoRowId;
        private int iconId;
        private int labelId;
        private int descriptionId;
        private int versionId;

        public VersionListAdapter(Activity context) {
            // The row layout is passed to the superclass, but getView inflates rows itself and
            // never uses the default view.
            super(context, ResourceLocator.layout.get(context, "versioninforow"));
            this.context = context;
            this.versionInfoRowId = ResourceLocator.layout.get(context, "versioninforow");
            this.iconId = ResourceLocator.id.get(context, "version_icon");
            this.labelId = ResourceLocator.id.get(context, "label");
            this.descriptionId = ResourceLocator.id.get(context, "description");
            this.versionId = ResourceLocator.id.get(context, "version");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VersionInfo pluginInfo = getItem(position);
            View row = convertView;

            // Reuses a recycled row when given; otherwise inflates one without attaching it to the
            // parent, since the ListView attaches it.
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(versionInfoRowId, null, false);
            }

            ImageView imageView = (ImageView) row.findViewById(iconId);
            imageView.setImageResource(pluginInfo.getIconId());

            TextView textView = (TextView) row.findViewById(labelId);
            textView.setText(pluginInfo.getName());

            textView = (TextView) row.findViewById(descriptionId);
            textView.setText(pluginInfo.getDescription());

            textView = (TextView) row.findViewById(versionId);
            // The "Version " prefix is a fixed string, not a localized resource.
            textView.setText("Version " + pluginInfo.getVersion());

            return row;
        }
    }

    /**
     * Immutable holder for one row: name, description, version text and a drawable resource id.
     */
    private class VersionInfo {
        private String name;
        private String description;
        private String version;
        private int iconId;

        public VersionInfo(String name, String description, String version, int iconId) {
            this.name = name;
            this.description = description;
            this.version = version;
            this.iconId = iconId;
        }

        public String getName() { return this.name; }
        public String getDescription() { return this.description; }
        public String getVersion() { return this.version; }
        public int getIconId() {
            return this.iconId;
        }
    }
}
