/*
 * Robolectric tests that drive the policy-enforcement plugin end to end. Each test first puts the
 * shadow DevicePolicyManager into an admin, owner or encryption state and enrolls the Host. It
 * then queues server messages for the plugin and checks what they produced: DevicePolicyManager,
 * UserManager, vendor API and notification state, each named policy's state, and the pending
 * security actions. setUp builds a fresh Host and clears ActionManager's static instance, and
 * tearDown stops the Host. The helpers build the message XML, read a policy's state by name,
 * register fake launcher apps and send broadcasts to the app's device admin receiver.
 */
package se.selmerex.revival.plugin.policyenforcement;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.UserManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnenor.enterprise.DevicePolicies;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import se.selmerex.revival.Host;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.SecurityAction;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.ui.Policies;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config applies the nested shadow to every DevicePolicyManager in these tests. Calls the
 * plugin makes through a parent-profile instance therefore land on the same shadow that dpm and
 * sdpm read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PolicyEnforcementTest.ShadowProfileDevicePolicyManager.class)
public class PolicyEnforcementTest {
	/**
	 * Destination id of the policy plugin; command puts it in each message's dest attribute.
	 */
	private static final String POLICY = "F5A17F7C-4D27-490E-AF7D-0C1EB1458C33";
	private Host host;
	private DevicePolicyManager dpm;
	private ShadowDevicePolicyManager sdpm;
	private ComponentName admin;

	/** Robolectric has no parent profile: the work profile's own DevicePolicyManager stands in for it. */
	@Implements(DevicePolicyManager.class)
	public static class ShadowProfileDevicePolicyManager extends ShadowDevicePolicyManager {
		/**
		 * Robolectric injects the DevicePolicyManager this shadow wraps, so the parent-profile
		 * call can hand back that very object.
		 */
		@RealObject DevicePolicyManager real;

		/**
		 * Returning the wrapped manager means a password request or restriction set through the
		 * parent instance can be asserted through dpm, as the work-profile test does.
		 */
		@Implementation
		protected DevicePolicyManager getParentProfileInstance(ComponentName admin) {
			return real;
		}
	}

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		sdpm = shadowOf(dpm);
		// The admin component comes from the app's own DeviceAdminReceiver. Every dpm assertion
		// and every adminBroadcast uses this same component.
		admin = DeviceAdminReceiver.getComponentName(host.app);
		ReflectionHelpers.setStaticField(ActionManager.class, "instance", null); // holds the previous test's app
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Hands the policy plugin a command (an XML payload, else text) and returns its reply. */
	private String command(String verb, String payload) throws Exception {
		// A payload whose trimmed text starts with '<' is embedded as raw XML; anything else,
		// including an empty string, is marked format="txt". For example, command("register",
		// "false") sends <payload format="txt">false</payload>. reply="true" asks the plugin to
		// answer, and awaitMessage waits up to 10000 ms for a reply to that verb.
		host.server.queue("<message method=\"" + verb + "\" dest=\"" + POLICY + "\" reply=\"true\"><payload"
				+ (payload.trim().startsWith("<") ? ">" : " format=\"txt\">") + payload + "</payload></message>");
		String reply = host.server.awaitMessage(verb, 10000);
		// A missing reply fails the test, with the verb as the assertion message.
		assertNotNull(verb, reply);
		return reply;
	}

	/**
	 * Builds one policy element. The tests concatenate several of them to set many policies in a
	 * single setpolicy payload.
	 */
	private static String policy(String name, String value) {
		return "<policy><name>" + name + "</name><value>" + value + "</value></policy>";
	}

	/**
	 * Looks the policy up through the plugin's static policy manager. An unknown name gives -1,
	 * which no STATE_ constant compared in these tests matches, so the assertion fails instead of
	 * throwing.
	 */
	private static int state(String name) {
		Policy policy = PolicyEnforcementPlugin.getPolicyManager().findPolicyByName(name);
		return policy == null ? -1 : policy.getState();
	}

	/**
	 * The tests read a null result as "nothing pending", for example after the passcode becomes
	 * compliant.
	 */
	private Action[] pending(int type) {
		return ActionManager.getInstance(host.app).getPendingActions(Action.CATEGORY_SECURITY, type);
	}

	/**
	 * Registers the package and a ResolveInfo for the MAIN/LAUNCHER intent, so a launcher-activity
	 * query finds it. The activity is named pkg + ".Main", for example com.example.mail.Main.
	 */
	private void installLauncherApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(host.app.getPackageManager()).installPackage(info);
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = pkg;
		resolveInfo.activityInfo.name = pkg + ".Main";
		resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
	}

	/** What the system sends this app's device admin receiver. */
	private void adminBroadcast(String action) {
		// Setting the component makes the broadcast explicit, so only this app's admin receiver
		// gets it, just as the system addresses admin events.
		host.app.sendBroadcast(new Intent(action).setComponent(admin));
	}

	@Test
	public void setPolicyMergesWithStoredSavesAndEnforces() throws Exception {
		sdpm.setActiveAdmin(admin);
		host.enroll();
		String reply = command("setpolicy", policy("PassCodeQuality", "Numeric") + policy("allowcamera", "false"));
		// A successful setpolicy reply names the verb in its response attribute and carries an
		// empty payload.
		assertTrue(reply, reply.contains("response=\"setpolicy\"") && reply.contains("<payload/>"));
		assertTrue(dpm.getCameraDisabled(admin));
		command("setpolicy", policy("passcodeminlength", "6") + policy("allowcamera", "true"));
		// The plugin persists the merged policies to revival.policy.xml in the app's files
		// directory; the name's case (PassCodeQuality) is kept as it was sent.
		String stored = new String(Files.readAllBytes(host.app.getFileStreamPath("revival.policy.xml").toPath()));
		assertTrue(stored, stored.contains("<name>PassCodeQuality</name><value>Numeric</value>")
				&& stored.contains("<name>allowcamera</name><value>true</value>") && stored.contains("<name>passcodeminlength</name>"));
		// The quality from the first command is still applied after the second, because
		// enforcement runs on the merged set.
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
		assertEquals(6, dpm.getPasswordMinimumLength(admin));
		assertFalse(dpm.getCameraDisabled(admin));
	}

	@Test
	public void serverVerbsEnforceDropFollowRegistrationAndGrantPermissions() throws Exception {
		sdpm.setActiveAdmin(admin);
		sdpm.setDeviceOwner(admin);
		installLauncherApp("com.example.mail");
		// Writing the policy file before enrolling checks that the plugin loads and enforces
		// stored policies when the engine becomes ready, without any setpolicy command.
		Files.write(host.app.getFileStreamPath("revival.policy.xml").toPath(), ("<payload>" + policy("allowcamera", "false") + "</payload>").getBytes());
		host.enroll(); // engineready
		// The allowcamera setting is tracked through the "restrictions" policy, whose state the
		// rest of the test follows.
		assertTrue(host.await(() -> state("restrictions") == Policy.STATE_ENFORCED, 5000));
		assertTrue(dpm.getCameraDisabled(admin));
		// checkoutdevice drops the enforced policies and checkindevice enforces them again; both
		// take effect before the reply arrives.
		command("checkoutdevice", "");
		assertEquals(Policy.STATE_DROPPED, state("restrictions"));
		command("checkindevice", "");
		assertEquals(Policy.STATE_ENFORCED, state("restrictions"));
		command("register", "false");
		assertEquals(Policy.STATE_DROPPED, state("restrictions"));
		// Re-registering enforces again but not before the reply, so the test polls for up to 6000
		// ms.
		command("register", "true");
		assertTrue(host.await(() -> state("restrictions") == Policy.STATE_ENFORCED, 6000));

		// The leading newline is trimmed only for command's '<' check, so the payload is still
		// sent as XML with its whitespace intact.
		command("setpermissionsgrantstate", "\n<permissionsgrantstate><packagename>com.example.mail</packagename>" // as written in a file
				+ "<permission><name>android.permission.CAMERA</name><grantstate>granted</grantstate></permission>"
				+ "<permission><name>android.permission.READ_CONTACTS</name><grantstate>denied</grantstate></permission></permissionsgrantstate>\n");
		assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, "com.example.mail", "android.permission.CAMERA"));
		assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED, dpm.getPermissionGrantState(admin, "com.example.mail", "android.permission.READ_CONTACTS"));
	}

	@Test
	public void stockDeviceOwnerGetsPasscodeRestrictionsAndEncryption() throws Exception {
		sdpm.setActiveAdmin(admin);
		sdpm.setDeviceOwner(admin);
		// Encryption starts inactive, so memorycardencryption can be requested but is not yet met.
		sdpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
		host.enroll();
		command("setpolicy", policy("passcodequality", "alphanumeric") + policy("allowcamera", "false")
				+ policy("allowwificonfig", "false") + policy("allowdebugging", "false") + policy("memorycardencryption", "true"));
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
		// The quality is applied at once, but the passcode policy stays not enforced until the
		// device reports a compliant password. Until then an ACTION_PASSCODE action waits for the
		// user.
		assertEquals(Policy.STATE_NOT_ENFORCED, state("passcode"));
		assertNotNull(pending(SecurityAction.ACTION_PASSCODE));
		UserManager users = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
		assertTrue(dpm.getCameraDisabled(admin));
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
		assertTrue(users.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS)); // required unless a policy says otherwise
		// Requesting storage encryption is not enough to count as enforced while the status is
		// inactive; the user is shown a notification instead.
		assertTrue(dpm.getStorageEncryption(admin));
		assertEquals(Policy.STATE_NOT_ENFORCED, state("storagencryption"));
		NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
		String prompt = shadowOf(notifications).getAllNotifications().get(0).getChannelId(); // asks the user to encrypt
		assertNotNull(notifications.getNotificationChannel(prompt)); // Android 8 refuses one without
		sdpm.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER); // file-based, as from Android 10 on
		// checkindevice re-evaluates the policies. The per-user active status now counts as
		// encrypted, so the policy becomes enforced.
		command("checkindevice", "");
		assertEquals(Policy.STATE_ENFORCED, state("storagencryption"));
	}

	@Test
	public void profileOwnerGetsProfileRestrictionsAndDeviceLockForWorkProfile() throws Exception {
		sdpm.setActiveAdmin(admin);
		// As profile owner rather than device owner, only the profile-level restrictions apply.
		sdpm.setProfileOwner(admin);
		host.enroll();
		command("setpolicy", policy("workprofilepasscodequality", "numeric") + policy("allowmodifyaccounts", "false")
				+ policy("allowwificonfig", "false"));
		UserManager users = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
		assertTrue(users.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS));
		assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI)); // device owners only
		assertEquals(Policy.STATE_NOT_ENFORCED, state("workprofilepasscode"));
		Action[] actions = pending(SecurityAction.ACTION_PASSCODEWORKPROFILE);
		assertNotNull(actions);
		// Any started activity can host the action. Performing it must open the screen that sets
		// the parent profile's password.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		actions[0].performAction(list);
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD, shadowOf(list).getNextStartedActivity().getAction());
	}

	@Test
	public void vendorPoliciesGoThroughSamsungAndSonyApis() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		// The EnterpriseDeviceManager is registered on the base context under "enterprise_policy".
		// The plugin's lookup then returns this instance, which the assertions read back.
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(host.app);
		((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).setSystemService("enterprise_policy", edm);
		sdpm.setActiveAdmin(admin);
		installLauncherApp("com.example.mail");
		host.enroll();
		// The URL list is comma-separated with a space. The assertion shows it split and trimmed:
		// "evil.example, bad.example" becomes ["evil.example", "bad.example"].
		command("setpolicy", policy("appblacklist", "com.example.game") + policy("disabledapps", "com.example.mail")
				+ policy("urlblacklist", "evil.example, bad.example") + policy("firewallblacklist", "10.0.0.1:80")
				+ policy("allowwifi", "false"));
		assertEquals(Arrays.asList("com.example.game"), edm.getApplicationPolicy().getAppPackageNamesAllBlackLists().get(0).entries);
		assertEquals(Arrays.asList("com.example.mail"), Arrays.asList(edm.getApplicationPolicy().getApplicationStateList(false)));
		assertEquals(Arrays.asList("evil.example", "bad.example"), edm.getFirewallPolicy().getURLFilterList());
		assertEquals(Arrays.asList("10.0.0.1:80"), edm.getFirewallPolicy().getIptablesDenyRules());
		// Adding a firewall deny rule also turns the iptables option on.
		assertTrue(edm.getFirewallPolicy().getIptablesOption());
		assertFalse(edm.getRestrictionPolicy().isWiFiEnabled(false));

		// The manufacturer changes mid-test, so the second setpolicy goes through the other
		// vendor's DevicePolicies API.
		ShadowBuild.setManufacturer("sony");
		command("setpolicy", policy("allowbluetooth", "false") + policy("wipememcard", "false"));
		// A new DevicePolicies reads back what the plugin applied. allowwifi=false comes from the
		// first command, reapplied because the stored set is merged and enforced as a whole.
		DevicePolicies sony = new DevicePolicies(host.app);
		assertEquals(2, sony.getBluetoothPermission(admin));
		assertTrue(sony.isWifiDisabled(admin)); // kept from the stored policies
	}

	@Test
	public void nonCompliantDeviceSuspendsLauncherAppsUntilPasscodeComplies() throws Exception {
		sdpm.setActiveAdmin(admin);
		sdpm.setDeviceOwner(admin);
		installLauncherApp("com.example.mail");
		host.enroll();
		// Requiring a numeric passcode without a sufficient active password leaves the device
		// non-compliant, so every launcher app is suspended.
		command("setpolicy", policy("passcodequality", "numeric"));
		assertTrue(dpm.isPackageSuspended(admin, "com.example.mail"));
		installLauncherApp("com.example.game");
		// The package: URI names the added package. The plugin suspends the newly added launcher
		// app asynchronously, hence the polling.
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		assertTrue(host.await(() -> dpm.isPackageSuspended(admin, "com.example.game"), 5000));

		// Marking the password sufficient and sending PASSWORD_CHANGED makes the plugin re-check
		// compliance. It lifts every suspension and clears the passcode action.
		sdpm.setActivePasswordSufficient(true);
		adminBroadcast(android.app.admin.DeviceAdminReceiver.ACTION_PASSWORD_CHANGED);
		assertTrue(host.await(() -> state("passcode") == Policy.STATE_ENFORCED, 5000));
		assertFalse(dpm.isPackageSuspended(admin, "com.example.mail"));
		assertFalse(dpm.isPackageSuspended(admin, "com.example.game"));
		assertNull(pending(SecurityAction.ACTION_PASSCODE));
	}

	@Test
	public void inactiveDeviceAdminAsksUserDropsTheRestAndActivationEnforcesChain() throws Exception {
		// No admin is activated here, so the device-admin policy cannot be met.
		host.enroll();
		command("setpolicy", policy("allowcamera", "false"));
		assertEquals(Policy.STATE_NOT_ENFORCED, state("deviceadmin"));
		// While the admin is inactive, the restrictions that depend on it are dropped rather than
		// left half applied. getCameraDisabled(null) checks across all admins.
		assertEquals(Policy.STATE_DROPPED, state("restrictions"));
		assertFalse(dpm.getCameraDisabled(null));
		Action[] actions = pending(SecurityAction.ACTION_ACTIVATEDEVICEADMIN);
		assertNotNull(actions);

		List<Intent> results = new ArrayList<>();
		// Collects the result Policies sends over LocalBroadcastManager once the activation prompt
		// returns.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter("policies.deviceadmin.activation"));
		actions[0].performAction(host.app); // the user taps it
		// Performing the action starts Policies. The test builds that activity from the intent the
		// action started.
		Activity policies = Robolectric.buildActivity(Policies.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult ask = shadowOf(policies).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
		assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The admin is activated in the shadow before RESULT_OK is delivered, as the system does
		// when the user accepts.
		sdpm.setActiveAdmin(admin);
		shadowOf(policies).receiveResult(ask.intent, Activity.RESULT_OK, null);
		// Idling lets the result broadcast run before the count is checked.
		host.idle();
		assertEquals(1, results.size());
		assertEquals(Activity.RESULT_OK, results.get(0).getIntExtra("policies.deviceadmin.result", 0));

		// Enforcement follows the admin-enabled broadcast to the receiver, not the activity result
		// alone.
		adminBroadcast(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
		assertTrue(host.await(() -> state("restrictions") == Policy.STATE_ENFORCED, 5000));
		assertTrue(dpm.getCameraDisabled(admin));
		assertNull(pending(SecurityAction.ACTION_ACTIVATEDEVICEADMIN));

		// Removing the admin and sending DEVICE_ADMIN_DISABLED drops the restrictions again and
		// brings back the activation action.
		dpm.removeActiveAdmin(admin);
		adminBroadcast(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
		assertTrue(host.await(() -> state("restrictions") == Policy.STATE_DROPPED, 5000));
		assertNotNull(pending(SecurityAction.ACTION_ACTIVATEDEVICEADMIN));
	}

	@Test
	public void permissionsCommandWithOtherRootFailsInReply() throws Exception {
		sdpm.setActiveAdmin(admin);
		host.enroll();
		String reply = command("setpermissionsgrantstate", "<permissions><packagename>com.example.mail</packagename></permissions>");
		// A root element other than permissionsgrantstate is rejected in the reply with code -1,
		// naming the root it found.
		assertTrue(reply, reply.contains("<result code=\"-1\">Unexpected root node found ('permissions')</result>"));
	}
}
