/*
 * Lists the pending actions from ActionManager and runs one when it is tapped. The list is
 * reloaded on each resume and whenever ActionManager reports a change. The activity also listens
 * for a local Knox licence broadcast so it can show a refused activation. The listener and the
 * receiver are registered in onCreate and removed in onDestroy, so they last as long as the
 * activity.
 */
package se.selmerex.revival.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.OnActionChangedListener;
import se.selmerex.revival.license.SamsungLicenseManager;

/**
 * Lists the pending actions; tapping one does its work.
 */
public class Actions extends AppCompatActivity implements AdapterView.OnItemClickListener, OnActionChangedListener {

    /**
     * Holds the actions shown; refresh replaces its whole contents.
     */
    private ActionListAdapter actionListAdapter;

    // shows a refused Knox licence activation that a tap started
    private final BroadcastReceiver licenseResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast shows only for a false result or a missing extra; the reason code defaults
            // to 0 when its extra is absent.
            if (!intent.getBooleanExtra(SamsungLicenseManager.EXTRA_KNOX_ACTIVATION_RESULT, false)) {
                Toast.makeText(context, String.format(ResourceLocator.getString(context, "samsung_knox_refused"),
                        intent.getIntExtra(SamsungLicenseManager.EXTRA_KNOX_ACTIVATION_REASON, 0)), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceLocator.layout.get(this, "listviewgeneral"));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(ResourceLocator.getString(this, "actions"));
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionListAdapter = new ActionListAdapter();
        ListView listView = (ListView) findViewById(ResourceLocator.id.get(this, "listviewgeneral"));
        listView.setAdapter(actionListAdapter);
        listView.setOnItemClickListener(this);

        // Both registrations are paired with removals in onDestroy, so no change report or
        // broadcast reaches a destroyed activity.
        ActionManager.getInstance(this).addListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(licenseResult, new IntentFilter(SamsungLicenseManager.ACTION_KNOX_ACTIVATION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up actions that were performed or dropped while another screen was
        // in front.
        refresh();
    }

    @Override
    protected void onDestroy() {
        ActionManager.getInstance(this).removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(licenseResult);
        super.onDestroy();
    }

    private void refresh() {
        // drops the actions whose condition is met
        Action[] actions = ActionManager.getInstance(this).getPendingActions();
        // Clearing first means the list shows exactly the current actions, with no duplicates left
        // from earlier loads.
        actionListAdapter.clear();
        // A null result leaves the list empty.
        if (actions != null) {
            actionListAdapter.addAll(actions);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The action gets this activity as its context for doing its work.
        actionListAdapter.getItem(position).performAction(this);
    }

    @Override
    public void onActionChanged(Action action, int whatChanged) {
        // The change may be reported off the UI thread, so the adapter is changed only on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private class ActionListAdapter extends ArrayAdapter<Action> {

        private int rowId;
        private int iconId;
        private int labelId;
        private int descriptionId;

        public ActionListAdapter() {
            // The layout id is passed to ArrayAdapter, but getView below builds every row itself.
            super(Actions.this, ResourceLocator.layout.get(Actions.this, "settingsrow"));
            rowId = ResourceLocator.layout.get(Actions.this, "settingsrow");
            iconId = ResourceLocator.id.get(Actions.this, "SettingIcon");
            labelId = ResourceLocator.id.get(Actions.this, "label");
            descriptionId = ResourceLocator.id.get(Actions.this, "description");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Action action = getItem(position);
            View row = convertView;
            // A recycled row is reused, and only its icon, label and description are rewritten.
            if (row == null) {
                row = getLayoutInflater().inflate(rowId, parent, false);
            }

            // Falls back to the action's default icon when the action has no icon of its own.
            Drawable icon = action.getIcon();
            ((ImageView) row.findViewById(iconId)).setImageDrawable(icon != null ? icon : action.getDefaultIcon(Actions.this));
            ((TextView) row.findViewById(labelId)).setText(action.getTitle());
            ((TextView) row.findViewById(descriptionId)).setText(action.getDescription());
            return row;
        }
    }
}
