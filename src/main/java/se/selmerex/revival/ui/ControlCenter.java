/*
 * Runs the main screen: a list of service rows (enroll or start, actions, documents) and an
 * action-bar status that follow the state of a bound revival service. onCreate builds the list and
 * starts client setup, and onRevivalClientReady later stores the client in a static field,
 * registers the service callback and either adds the user rows or starts registration. Service
 * events reach ServiceCallbackHandler, which calls updateUIComponents to rewrite the status text,
 * the start row and the actions row. The static instance and revivalClient fields let the static
 * controlRevival and getRevivalServiceInstance reach the live activity. onDestroy clears both
 * fields.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalClient;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.OnRevivalClientReadyListener;
import se.selmerex.revival.RegistrationReminder;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalClient;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalServiceCallbackHandler;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.OnActionChangedListener;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.PluginManager;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.gcm.GcmManager;
import se.selmerex.revival.language.LanguageProvider;
import se.selmerex.revival.license.SamsungLicenseManager;
import se.selmerex.revival.plugin.PluginSettings;
import se.selmerex.revival.plugin.storage.fileshare.FileShareManager;
import se.selmerex.revival.plugin.storage.fileshare.SharedFolder;
import se.selmerex.revival.ui.setup.SetupWizard;
import se.selmerex.util.Util;

public class ControlCenter
		extends
			AppCompatActivity
		implements
			OnRevivalClientReadyListener, AdapterView.OnItemClickListener,
			OnActionChangedListener, LanguageProvider {

	/**
	 * Service type codes tag each row and select the strings getString returns.
	 * SERVICE_TYPE_SETTINGS has no case in getString, so its name and description come back as
	 * empty strings.
	 */
	static final int SERVICE_TYPE_NONE = 0;
	static final int SERVICE_TYPE_REGISTER = 1;
	static final int SERVICE_TYPE_START = 2;
	static final int SERVICE_TYPE_SETTINGS = 3;
	static final int SERVICE_TYPE_ACTION = 4;
	static final int SERVICE_TYPE_FILESHARE = 5;

	/**
	 * Row states as applied by setServiceState: PROGRESS shows the row's ProgressBar, ATTENTION
	 * shows its AttentionIcon, and NONE hides both.
	 */
	static final int SERVICE_STATE_NONE = 0;
	static final int SERVICE_STATE_PROGRESS = 1;
	static final int SERVICE_STATE_ATTENTION = 2;

	/**
	 * Set in onCreateOptionsMenu and null until then, so status text and NFC item updates are
	 * skipped before the menu exists.
	 */
	private Menu actionBarMenu = null;
	private ServiceListAdapter serviceListAdapter;
	/**
	 * The handler reaches this activity only through a weak reference.
	 */
	private ServiceCallbackHandler callbackHandler = new ServiceCallbackHandler(
			this);
	/**
	 * Resolved in onCreate. updateUIComponents uses it to find the support text view.
	 */
	private int deviceSupportId;

	/**
	 * Static so the static helpers can reach it. It is set in onRevivalClientReady and cleared in
	 * onDestroy or before a new client is initialized, so any instance's onDestroy drops the
	 * shared client.
	 */
	private static IRevivalClient revivalClient = null;
	/**
	 * Last ControlCenter that passed the run check in onCreate. It is null after onDestroy, which
	 * makes controlRevival a no-op.
	 */
	private static ControlCenter instance = null;
	/**
	 * Intent extra holding the fully qualified class name of an activity that
	 * autoStartChildActivity launches.
	 */
	public final static String CHILD_ACTIVITY = "childactivity";

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent is not called here, so later getIntent calls still return the intent that
		// first created the activity.
		autoStartChildActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = null;

		if (!RevivalApplication.isAllowedToRun()) {
			// Restart the setup flow for a provisioned profile that has no
			// work profile associated yet, otherwise disable the application.
			if (!Util.hasWorkProfilesAssociatedWithSelf(this)
					&& AndroidEMM.getProfileProvisioningStatus(this) == AndroidEMM.STATUS_PENDING) {
				intent = new Intent(this, SetupWizard.class);
				intent.putExtra(
						SetupWizard.EXTRA_SETUPWIZARD_TYPE, SetupWizard.SETUPWIZARD_TYPE_WORKPROFILE);
				startActivity(intent);
			} else
				RevivalApplication.disable();
			// finish runs in both branches, so for this instance the list, the action listener and
			// the client are never set up.
			finish();
		} else {
			// Published before the client is initialized, so controlRevival calls made during
			// setup reach this activity.
			instance = this;
			ActionManager.notifyUserForPendingActions(this, false);

			deviceSupportId = ResourceLocator.id.get(this, "DeviceSupport");
			setContentView(ResourceLocator.layout.get(this,
					"controlcenter_main"));
			serviceListAdapter = new ServiceListAdapter(this);
			ListView serviceView = (ListView) findViewById(ResourceLocator.id
					.get(this, "ServicesView"));
			serviceView.setOnItemClickListener(this);
			serviceView.setAdapter(serviceListAdapter);
			RegistrationReminder.cancelAll(this);
			ActionManager actionManager = ActionManager.getInstance(this);
			// getInstance may return null. The listener added here is removed again in onDestroy.
			if (actionManager != null)
				actionManager.addListener(this);

			// The client is not available yet. revivalClient is only assigned when
			// onRevivalClientReady is called back on this activity.
			initializeRevivalClient();
		}
	}

	/**
	 * Precondition: actionBarMenu must be non-null. Both callers meet it, onPrepareOptionsMenu
	 * because the menu already exists and updateUIComponents by its own null check.
	 */
	private void ActivateNfcProvisioning() {
		MenuItem item = actionBarMenu.findItem(ResourceLocator.id.get(this,
				"action_deviceowner"));
		if (item != null) {
			item.setVisible(Util.isNfcPreferenceFound(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(ResourceLocator.menu.get(this, "controlcenter_menu"),
				menu);
		// Stored before updateUIComponents so setControlCenterStatus and ActivateNfcProvisioning
		// can reach the menu.
		actionBarMenu = menu;
		updateUIComponents();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(ResourceLocator.id.get(this,
				"action_connect"));
		if (item != null) {
			// The connect item's title follows the engine state: not registered gives
			// enroll_device, an existing session gives reconnect, and otherwise connect.
			if (!Engine.isRegistered(this)) {
				item.setTitle(ResourceLocator.getString(this, "enroll_device"));
			} else if (Engine.hasSession()) {
				item.setTitle(ResourceLocator.getString(this, "reconnect"));
			} else {
				item.setTitle(ResourceLocator.getString(this, "connect"));
			}
		}
		item = menu.findItem(ResourceLocator.id.get(this, "action_emaillog"));
		if (item != null) {
			item.setTitle(ResourceLocator
					.getString(this, "send_log_to_support"));
		}
		item = menu.findItem(ResourceLocator.id.get(this, "action_settings"));
		if (item != null) {
			item.setTitle(ResourceLocator.getString(this, "settings"));
		}
		item = menu.findItem(ResourceLocator.id.get(this, "action_deviceowner"));
		if (item != null) {
			item.setTitle(ResourceLocator.getString(this, "device_owner"));
		}
		ActivateNfcProvisioning();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		// Connect stops the service, resets the GCM registration id, then connects again. Through
		// controlRevival, connecting registers instead of starting when the service is not yet
		// registered with the server. Nothing happens if no instance is live.
		if (id == ResourceLocator.id.get(this, "action_connect")) {
			controlRevival(false);
			GcmManager.resetRegistrationId(this);
			updateUIComponents();
			controlRevival(true);
			updateUIComponents();
		} else if (id == ResourceLocator.id.get(this, "action_emaillog")) {
			Log.emailLogToSupport(this);
		} else if (id == ResourceLocator.id.get(this, "action_settings")) {
			startActivity(new Intent(this, Settings.class));
		} else if (id == ResourceLocator.id.get(this, "action_deviceowner")) {
			startActivity(new Intent(this, DeviceOwner.class));
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	// stringType: 1 = name, 2 = description
	@Override
	public String getString(int stringType, int serviceType) {
		// Any unhandled stringType or serviceType yields "" rather than null. This means
		// ServiceInfo.setDescription never falls back to its default for strings from here.
		String result = null;
		switch (serviceType) {
			case SERVICE_TYPE_REGISTER :
				if (stringType == 1)
					result = ResourceLocator.getString("enroll_device");
				else if (stringType == 2)
					result = ResourceLocator
							.getString("enroll_device_description");
				break;
			case SERVICE_TYPE_START :
				if (stringType == 1)
					result = ResourceLocator.getString("start") + " "
							+ RevivalApplication.getName();
				else if (stringType == 2)
					result = ResourceLocator.getString("start_description");
				break;
			case SERVICE_TYPE_FILESHARE :
				if (stringType == 1)
					result = ResourceLocator.getString("documents");
				else if (stringType == 2)
					result = ResourceLocator.getString("documents_description");
				break;
			case SERVICE_TYPE_ACTION :
				if (stringType == 1)
					result = ResourceLocator.getString("actions");
				else if (stringType == 2) {
					// The actions description is built on each call from the live pending count,
					// so a Refresh picks up the current number.
					int pendingActionCount = ActionManager
							.getInstance(ControlCenter.this)
							.getPendingActionCount();
					result = ActionManager.getUIActionLabel(pendingActionCount);
				}
				break;
		}
		if (result == null) {
			result = "";
		}

		return result;
	}

	private void initializeRevivalClient() {
		initializeRevivalClient(null);
	}

	private void initializeRevivalClient(Bundle savedInstanceState) {
		try {
			// The previous static client is uninitialized and dropped before a new one is created.
			// A failure there is only printed, and the finally block still clears the field.
			if (revivalClient != null) {
				try {
					revivalClient.uninitialize();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					revivalClient = null;
				}
			}
			RevivalClient.initialize(this, savedInstanceState, this);
		} catch (RevivalException ex) {
			// If initialization fails, revivalClient stays null, so getRevivalService returns null
			// and UI updates do nothing.
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUIComponents();
	}

	@Override
	protected void onDestroy() {
		ActionManager actionManager = ActionManager.getInstance(this);
		if (actionManager != null)
			actionManager.removeListener(this);
		// Because revivalClient is static, destroying this activity uninitializes the client
		// shared by every instance.
		if (revivalClient != null) {
			revivalClient.uninitialize();
			revivalClient = null;
		}
		instance = null;
		super.onDestroy();
	}

	/**
	 * For other classes in the package. Returns null until the client is ready, and again after
	 * onDestroy.
	 */
	static IRevivalService getRevivalServiceInstance() {
		IRevivalService revivalService = null;
		if (revivalClient != null)
			revivalService = revivalClient.getService();

		return revivalService;
	}

	public static ControlCenter getInstance() {
		return instance;
	}

	static void controlRevival(boolean connect) {
		if (instance != null) {
			instance.internalControlRevival(connect);
		}
	}

	/**
	 * With connect true, it starts the service if it is registered and otherwise runs
	 * Register.performRegistration with this activity's intent. With connect false, it stops the
	 * service. A RemoteException is only printed and the UI is refreshed anyway. When there is no
	 * service, nothing happens at all, not even a UI refresh.
	 */
	private void internalControlRevival(boolean connect) {
		IRevivalService revivalService = getRevivalService();
		if (revivalService != null) {
			try {
				if (connect) {
					if (revivalService.isRegisteredWithServer())
						revivalService.start();
					else {
						Register
								.performRegistration(ControlCenter.this,
										getIntent());
					}
				} else {
					revivalService.stop();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			updateUIComponents();
		}
	}

	private void updateUIComponents() {
		updateUIComponents(false);
	}

	private void updateUIComponents(boolean languageChanged) {
		// The whole update is skipped when no service is bound. Unregistered devices get
		// not_enrolled and only the register row. Otherwise the ONLINE bit, tested first, gives
		// online plus any message. The RUNNING bit gives idle, and neither bit gives stopped with
		// a start row. For example, flags with both ONLINE and RUNNING set show online.
		TextView deviceSupport = (TextView) findViewById(deviceSupportId);
		IRevivalService revivalService = getRevivalService();
		if (revivalService != null) {
			String status = "";

			try {
				if (!revivalService.isRegisteredWithServer()) {
					status = ResourceLocator.getString(this, "not_enrolled");
					serviceListAdapter.showStartService(true, true);
				} else {
					RevivalStatus revStatus = revivalService.getStatus();
					int stateFlags = revStatus.getStatus();
					// A non-zero result of the mask means the flag bit is set in the status word.
					if ((stateFlags & RevivalStatus.REVIVAL_ONLINE) > 0) {
						status = ResourceLocator.getString(this, "online");
						CharSequence msg = revStatus.getMessage();
						if (msg != null) {
							status += " (" + msg.toString() + ")";
						}
						serviceListAdapter.showStartService(false, false);
					} else if ((stateFlags & RevivalStatus.REVIVAL_RUNNING) > 0) {
						status = ResourceLocator.getString(this, "idle");
						serviceListAdapter.showStartService(false, false);
					} else {
						status = ResourceLocator.getString(this, "stopped");
						serviceListAdapter.showStartService(true, false);
					}
					// The actions row mirrors the pending count. For example, 3 pending actions
					// give an enabled row with the attention icon, and 0 gives a dimmed row with
					// no state icon.
					ServiceInfo actionServiceInfo = serviceListAdapter
							.findServiceInfoByServiceType(SERVICE_TYPE_ACTION);
					if (actionServiceInfo != null) {
						int pendingActionCount = ActionManager.getInstance(
								ControlCenter.this).getPendingActionCount();
						actionServiceInfo.setDescription(ActionManager
								.getUIActionLabel(pendingActionCount));
						if (pendingActionCount == 0) {
							// dim the service if no actions pending
							actionServiceInfo.setEnabled(false);
							actionServiceInfo.setServiceState(SERVICE_STATE_NONE);
						} else {
							actionServiceInfo.setEnabled(true);
							actionServiceInfo
									.setServiceState(SERVICE_STATE_ATTENTION);
						}
					}
					// On a language change every row re-reads its name and description through
					// Refresh, and notifyDataSetChanged then redraws the list.
					if (languageChanged) {
						for (int i = 0; i < serviceListAdapter.getCount(); i++) {
							ServiceInfo info = serviceListAdapter.getItem(i);
							if (info != null)
								info.Refresh();
						}
						serviceListAdapter.notifyDataSetChanged();
					}

					// Show the device owner item only if an NFC provisioning
					// preference is found.
					if (actionBarMenu != null) {
						ActivateNfcProvisioning();
					}
				}
			} catch (Exception ex) {
				// Any failure, remote or not, shows its message as a toast when it has one and
				// reports status_unknown. The status text and support line are still written
				// below.
				String msg = ex.getMessage();
				if (msg != null)
					UserInteract.showToast(ControlCenter.this, msg, 1);
				status = ResourceLocator.getString(this, "status_unknown");
			}
			setControlCenterStatus(status);
			String supportString = "";
			// The support line mentions Knox only when it is available and is otherwise set to an
			// empty string.
			if (Compability.isSamsungKnoxAvailable(this)) {
				supportString += "Samsung Knox ";
				if (!Engine.isRevivalDeviceAdmin(this)) {
					supportString += ResourceLocator.getString(this,
							"not_enabled");
				} else {
					supportString += ResourceLocator.getString(this, "enabled");
				}
			}

			deviceSupport.setText(supportString);
		}
	}

	private void setControlCenterStatus(String status) {
		if (actionBarMenu != null) {
			// The status is shown in the action view of the first menu item, in the child whose id
			// is status_text. That item must have an action view.
			MenuItem item = actionBarMenu.getItem(0);
			if (item != null) {
				TextView statusText = (TextView) MenuItemCompat
						.getActionView(item)
						.findViewById(
								ResourceLocator.id.get(ControlCenter.this,
										"status_text"));
				if (statusText != null)
					statusText.setText(status);
			}
		}
	}

	/**
	 * Same lookup as getRevivalServiceInstance, used by the instance methods.
	 */
	private IRevivalService getRevivalService() {
		IRevivalService revivalService = null;
		if (revivalClient != null) {
			revivalService = revivalClient.getService();
		}
		return revivalService;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ServiceInfo serviceInfo = (ServiceInfo) parent.getItemAtPosition(position);
		// Disabled rows ignore clicks, such as the actions row when nothing is pending.
		if (serviceInfo != null && serviceInfo.isEnabled()) {
			switch (serviceInfo.getServiceType()) {
				case SERVICE_TYPE_REGISTER :
				case SERVICE_TYPE_START :
					// The row is made unclickable and shows progress first. The thread only posts
					// internalControlRevival back to the UI thread, so the call runs in a later UI
					// message, after this click handler returns. showStartService later resets the
					// progress state.
					view.setClickable(false);
					serviceInfo.setServiceState(SERVICE_STATE_PROGRESS);
					new Thread(new Runnable() {
						@Override
						public void run() {
							ControlCenter.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									internalControlRevival(true);
								}
							});
						}
					}).start();
					break;
				case SERVICE_TYPE_SETTINGS :
					startActivity(new Intent(this, Settings.class));
					break;
				case SERVICE_TYPE_FILESHARE :
					// Documents opens FileShare only when isDocumentAvailable finds files.
					// Otherwise the no_documents toast is shown.
					if (isDocumentAvailable()) {
						Intent intent = new Intent(this, FileShare.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						UserInteract.showToast(this, ResourceLocator
								.getString(this, "no_documents"), 1);
					}
					break;
				case SERVICE_TYPE_ACTION :
					startActivity(new Intent(this, Actions.class));
					break;
			}
		}
	}

	/**
	 * True only when a FileShareManager exists and its shared folder is a root node that has
	 * children.
	 */
	private boolean isDocumentAvailable() {
		boolean documentAvailable = false;
		FileShareManager fileShareManager = FileShareManager.getInstance();
		if (fileShareManager != null) {
			SharedFolder sharedFolder = fileShareManager.getSharedFolders();
			if (sharedFolder != null && sharedFolder.isRootNode()) {
				if (sharedFolder.hasChildren())
					documentAvailable = true;
			}
		}

		return documentAvailable;
	}

	/**
	 * A row's data together with the View it is currently bound to. Each setter updates both the
	 * field and that view, so changes appear at once while the row is bound.
	 */
	private class ServiceInfo {
		private String name;
		private String description;
		private View view = null;
		private int iconId;
		private String defaultDescription;
		private boolean enabled = true;
		private int serviceType = SERVICE_TYPE_NONE;
		private int serviceState = SERVICE_STATE_NONE;
		private LanguageProvider languageProvider = null;

		ServiceInfo(int serviceType, LanguageProvider langProvider, int iconId) {
			this.serviceType = serviceType;
			this.iconId = iconId;
			this.languageProvider = langProvider;
			// Refresh runs first, so defaultDescription captures the first description from the
			// language provider. Later null descriptions fall back to it.
			Refresh();
			defaultDescription = getDescription();
		}

		void Refresh() {
			if (languageProvider != null) {
				// The codes 1 and 2 match getString's name and description cases.
				setName(languageProvider.getString(1, serviceType));
				setDescription(languageProvider.getString(2, serviceType));
			}
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the description of the service.
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @return the serviceType
		 */
		int getServiceType() {
			return serviceType;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
			// view is the row last passed to setView. The row layout must contain a label view.
			if (this.view != null) {
				TextView label = (TextView) view.findViewById(ResourceLocator.id
						.get(ControlCenter.this, "label"));
				label.setText(name);
			}
		}

		/**
		 * @param description
		 *            the description to set
		 */
		public void setDescription(String description) {
			// A null description falls back to defaultDescription, which is still null while the
			// constructor's first Refresh runs.
			if (description == null)
				this.description = defaultDescription;
			else
				this.description = description;
			if (this.view != null) {
				TextView descriptionText = (TextView) view
						.findViewById(ResourceLocator.id.get(
								ControlCenter.this, "description"));
				descriptionText.setText(this.description);
			}
		}

		/**
		 * @param view
		 *            the view to set
		 */
		public void setView(View view) {
			// Binding reapplies the icon, state and enabled flag, so a recycled row shows this
			// item's values and not those of the item it showed before.
			this.view = view;
			if (this.view != null) {
				ImageView serviceIcon = (ImageView) view
						.findViewById(ResourceLocator.id.get(
								ControlCenter.this, "ServiceIcon"));
				serviceIcon.setImageResource(iconId);
				setServiceState(getServiceState());
				setEnabled(enabled);
			}
		}

		/**
		 * Enables or disables the service.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			if (this.view != null) {
				view.setEnabled(enabled);
			}
		}

		/**
		 * @return whether the service is enabled.
		 */
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * @return the service state.
		 */
		int getServiceState() {
			return this.serviceState;
		}

		/**
		 * Sets the service state.
		 */
		void setServiceState(int serviceState) {
			this.serviceState = serviceState;
			if (this.view != null) {
				// The row layout must contain both ProgressBar and AttentionIcon views.
				View progressBar = view
						.findViewById(ResourceLocator.id.get(ControlCenter.this,
								"ProgressBar"));
				progressBar
						.setVisibility(this.serviceState == SERVICE_STATE_PROGRESS
								? View.VISIBLE
								: View.GONE);
				View attentionIcon = view
						.findViewById(ResourceLocator.id.get(ControlCenter.this,
								"AttentionIcon"));
				attentionIcon
						.setVisibility(this.serviceState == SERVICE_STATE_ATTENTION
								? View.VISIBLE
								: View.GONE);
			}
		}
	}

	/**
	 * Adapter over ServiceInfo rows. Position 0 holds the start or register row whenever one is
	 * shown.
	 */
	private class ServiceListAdapter extends ArrayAdapter<ServiceInfo> {

		private Activity context;
		private int serviceRowId;

		ServiceListAdapter(Activity context) {
			super(context, ResourceLocator.layout.get(context, "servicerow"));
			this.context = context;
			// The same layout id is given to super and kept here, because getView inflates rows
			// itself.
			serviceRowId = ResourceLocator.layout.get(context, "servicerow");

		}

		/**
		 * Manages the start or register row at position 0 and first resets its progress state.
		 * Example: show false removes it. With show true and registerFlow true, an existing
		 * register row is kept. In every other case the old row is removed, then registerFlow
		 * clears the whole list and adds only a register row, or else a new start row is inserted
		 * at 0. When row 0 is some other type, nothing is removed.
		 */
		void showStartService(boolean show, boolean registerFlow) {
			int serviceType = SERVICE_TYPE_NONE;
			ServiceInfo startInfo = null;
			if (getCount() > 0) {
				startInfo = getItem(0);
				if (startInfo != null) {
					serviceType = startInfo.getServiceType();
				}
			}

			if (serviceType == SERVICE_TYPE_START
					|| serviceType == SERVICE_TYPE_REGISTER) {
				if (startInfo.getServiceState() == SERVICE_STATE_PROGRESS) {
					startInfo.setServiceState(SERVICE_STATE_NONE);
				}
				if (!show) {
					remove(startInfo);
					return;
				}

				if (serviceType == SERVICE_TYPE_REGISTER && registerFlow) {
					return;
				}

				remove(startInfo);
			}

			if (show) {
				int iconId = ResourceLocator.drawable.get(context, "start_dot");
				if (registerFlow) {
					clear();
					add(new ServiceInfo(SERVICE_TYPE_REGISTER, ControlCenter.this,
							iconId));
				} else
					insert(new ServiceInfo(SERVICE_TYPE_START, ControlCenter.this,
							iconId), 0);
			}
		}

		/**
		 * Linear scan that returns the first row of the given type, or null.
		 */
		ServiceInfo findServiceInfoByServiceType(int serviceType) {
			ServiceInfo sinfo = null;
			for (int i = 0; i < getCount(); i++) {
				ServiceInfo item = getItem(i);
				if (item != null && item.getServiceType() == serviceType) {
					sinfo = item;
					break;
				}
			}

			return sinfo;
		}

		void addUserServices() {
			// The fileshare value is read from the plugin settings under a fixed identifier. It
			// stays 1 when the plugin manager or settings are missing or the lookup throws.
			int documentPluginSetting = 1;
			PluginSettings plugins = null;
			try {
				PluginManager pluginManager = Engine
						.getPluginManager(false);
				if (pluginManager != null) {
					plugins = pluginManager
							.findPluginSettings("6DB26939-7B59-422d-A9F7-E1B8C4330094");
				}
				if (plugins != null) {
					documentPluginSetting = plugins.queryValue("fileshare", 1);
				}
			} catch (RevivalException ex) {
				ex.printStackTrace();
			}
			// The actions row is appended only once. It stays enabled by default unless no actions
			// are pending.
			if (findServiceInfoByServiceType(SERVICE_TYPE_ACTION) == null) {
				ServiceInfo actionInfo = new ServiceInfo(SERVICE_TYPE_ACTION,
						ControlCenter.this, ResourceLocator.drawable.get(context,
								"action_blue_dot"));
				int pendingActionCount = ActionManager.getInstance(context)
						.getPendingActionCount();
				if (pendingActionCount == 0) {
					// dim the service if no actions pending
					actionInfo.setEnabled(false);
					actionInfo.setServiceState(SERVICE_STATE_NONE);
				} else {
					actionInfo.setServiceState(SERVICE_STATE_ATTENTION);
				}

				insert(actionInfo, getCount());
			}
			ServiceInfo documentInfo = findServiceInfoByServiceType(SERVICE_TYPE_FILESHARE);
			if (documentInfo == null) {
				// The documents row is added only when bit 0 is set and bit 1 is clear, and
				// removed only when bit 0 is clear. Example: a value of 3 adds nothing but keeps
				// an existing row, and a value of 0 removes it.
				if ((documentPluginSetting & 3) == 1) {
					int iconId = ResourceLocator.drawable.get(context,
							"document_blue_dot");
					insert(new ServiceInfo(SERVICE_TYPE_FILESHARE,
							ControlCenter.this, iconId), getCount());
				}
			} else {
				if ((documentPluginSetting & 1) == 0) {
					remove(documentInfo);
				}
			}
		}

		@NonNull
		@Override
		public View getView(int position, View convertView,
				@NonNull ViewGroup parent) {
			// convertView is reused when one is given, and the row is otherwise inflated without a
			// parent. Setting the name and description again pushes the current text into the
			// recycled row.
			View row = convertView;
			if (convertView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(serviceRowId, null, false);
			}
			ServiceInfo info = getItem(position);
			if (info != null) {
				info.setView(row);
				info.setName(info.getName());
				info.setDescription(info.getDescription());
			}
			return row;
		}

	}

	/**
	 * Static with a weak reference, so the service callback does not keep the activity alive. Once
	 * it is collected, events are ignored.
	 */
	private static class ServiceCallbackHandler
			extends
				RevivalServiceCallbackHandler {

		private final WeakReference<ControlCenter> parent;

		ServiceCallbackHandler(ControlCenter owner) {
			parent = new WeakReference<>(owner);
		}

		@Override
		public void onRevivalNotify(int revNotify, int revStatus, String msg) {
			final ControlCenter owner = parent.get();
			if (owner != null) {
				switch (revNotify) {
					case Engine.EVENT_STATUS :
						// Status events refresh the UI only when the status equals REVIVAL_RUNNING
						// exactly.
						if (revStatus == RevivalStatus.REVIVAL_RUNNING)
							owner.updateUIComponents();
						break;
					case Engine.EVENT_SESSION :
						owner.updateUIComponents();
						break;
					// language changed
					case Engine.EVENT_LANGUAGE :
						owner.updateUIComponents(true);
						break;
					// registration status changed
					case Engine.EVENT_REGISTRATION :
						// Registration statuses 5, 6 and 4 refresh the UI. Only 5 also adds the
						// user rows. On Lollipop or later it then finishes if profile provisioning
						// is pending. On older versions it requests device admin activation, or,
						// when already admin on a Samsung device with ELM support, activates the
						// license if not yet active.
						if (revStatus == 5 || revStatus == 6 || revStatus == 4) {
							owner.updateUIComponents();
							if (revStatus == 5) {
								owner.serviceListAdapter.addUserServices();
								if (Compability.isLollipopOrLater()) {
									if (AndroidEMM
											.getProfileProvisioningStatus(owner) == AndroidEMM.STATUS_PENDING)
										owner.finish();
								} else {
									DeviceAdmin deviceAdmin = DeviceAdminCreator
											.newInstance(owner);
									if (deviceAdmin
											.isDeviceAdminAvailable()) {
										if (!deviceAdmin
												.isRevivalDeviceAdmin())
											Policies.activateDeviceAdmin(owner,
													0);
										else {
											if (Compability.isSamsungDevice()
													&& SamsungLicenseManager
															.isELMSupported()) {
												SamsungLicenseManager licManager = SamsungLicenseManager
														.getInstance();
												if (licManager != null
														&& !licManager
																.isELMActivated())
													licManager
															.activateLicense();
											}
										}
									}
								}
							}
						}
						break;
					// connection lost
					case 8 :
						// Unregisters the callback, then finishes with RESULT_OK from the UI
						// thread.
						owner.onRevivalConnectionLost();
						owner.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								owner.setResult(Activity.RESULT_OK);
								owner.finish();
							}
						});
						break;
					case 5 :
						// Notification code 5 also adds the user rows, without a UI refresh.
						owner.serviceListAdapter.addUserServices();
						break;
				}
			}
		}
	}

	@Override
	public void onRevivalClientReady(IRevivalClient revivalClient) {
		// Stored first so getRevivalService works below. Registered services get the user rows,
		// and otherwise registration starts. The UI refresh and child activity launch are posted
		// to the UI thread. Failures are only printed.
		ControlCenter.revivalClient = revivalClient;

		IRevivalService revivalService = getRevivalService();
		if (revivalService != null) {
			try {
				revivalService.registerCallback(callbackHandler
						.getRevivalServiceCallback());
				if (revivalService.isRegisteredWithServer()) {
					serviceListAdapter.addUserServices();
				} else {
					internalControlRevival(true);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUIComponents();
						autoStartChildActivity(getIntent());
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onRevivalConnectionLost() {
		// Unregisters the same callback object that onRevivalClientReady registered.
		IRevivalService revivalService = getRevivalService();
		if (revivalService != null) {
			try {
				revivalService.unregisterCallback(callbackHandler
						.getRevivalServiceCallback());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void autoStartChildActivity(Intent intent) {
		if (intent != null) {
			// The class named in the extra is loaded by name and started with ACTION_VIEW. An
			// unknown name is printed and ignored.
			String activityClass = intent.getStringExtra(CHILD_ACTIVITY);
			if (activityClass != null) {
				try {
					Intent activity = new Intent(Intent.ACTION_VIEW);
					activity.setComponent(new ComponentName(this, Class
							.forName(activityClass)));
					startActivity(activity);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onActionChanged(Action action, int actionState) {
		// The refresh is posted because updateUIComponents touches views, which must happen on the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUIComponents();
			}
		});
	}
}
