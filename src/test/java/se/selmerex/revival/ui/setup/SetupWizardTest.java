/*
 * Robolectric tests of SetupWizard's pages and of the device-owner screen, with a shadow
 * DevicePolicyManager that records two values the tests check. Each page is a SetupWizardPage
 * fragment in R.id.container. Helpers wait for a page to appear, read its text, and press Next
 * while waiting for the expected page class. The tests cover the work-profile wizard across the
 * hand-over to the new profile, the managed-account wizard through a refused token and a retry,
 * the device-admin and permissions pages up to the finish page, a manufacturer licence wait, and
 * offering provisioning data over NFC.
 */
package se.selmerex.revival.ui.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.CrossProfileApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNfcAdapter;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.Host;
import se.selmerex.revival.R;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.owner.OwnerInfo;
import se.selmerex.revival.ui.ControlCenter;
import se.selmerex.revival.ui.DeviceOwner;
import se.selmerex.revival.ui.Policies;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupWizardTest.Dpm.class)
public class SetupWizardTest {
	/**
	 * EMM settings with enterprise E1, device D1 and user U1. The managed-account test swaps E1
	 * for E2 to make the server refuse the token.
	 */
	private static final String EMM = "<androidemm><enterpriseid>E1</enterpriseid><deviceid>D1</deviceid><userid>U1</userid></androidemm>";
	private Host host;
	private ComponentName admin;

	/** Keeps what Robolectric's device policy service drops: the profile's name and who manages app restrictions. */
	@Implements(DevicePolicyManager.class)
	public static class Dpm extends Host.Device {
		/**
		 * Static, so a value set in one test stays until it is overwritten; each test reads them
		 * right after the flow that sets them.
		 */
		static String profileName, restrictionsManager;

		@Implementation
		protected void setProfileName(ComponentName admin, String name) {
			profileName = name;
		}

		@Implementation
		protected void setApplicationRestrictionsManagingPackage(ComponentName admin, String packageName) {
			restrictionsManager = packageName;
		}
	}

	/** An NFC controller that still has Android Beam (gone from Android 14). */
	@Implements(NfcAdapter.class)
	public static class Beam extends ShadowNfcAdapter {
		@Implementation
		protected boolean isNdefPushEnabled() {
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		admin = DeviceAdminReceiver.getComponentName(host.app);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Builds the wizard and waits up to 10 s for its first page fragment, so callers can use
	 * page() at once.
	 */
	private ActivityController<SetupWizard> wizard(Intent intent) throws Exception {
		ActivityController<SetupWizard> wizard = Robolectric.buildActivity(SetupWizard.class, intent).setup();
		assertTrue(host.await(() -> page(wizard) != null, 10000));
		return wizard;
	}

	private ActivityController<SetupWizard> wizard(int type) throws Exception {
		return wizard(new Intent(host.app, SetupWizard.class).putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, type));
	}

	/**
	 * Null until a page fragment is in the container.
	 */
	private static SetupWizardPage page(ActivityController<SetupWizard> wizard) {
		return (SetupWizardPage) wizard.get().getFragmentManager().findFragmentById(R.id.container);
	}

	private static String text(ActivityController<SetupWizard> wizard) {
		return ((TextView) page(wizard).getView().findViewById(R.id.setup_page_text)).getText().toString();
	}

	/**
	 * Clicks Next on the current page and waits for a page of class to; on timeout the failure
	 * names the expected class.
	 */
	private void next(ActivityController<SetupWizard> wizard, Class<? extends SetupWizardPage> to) throws Exception {
		page(wizard).getNextButton().performClick();
		assertTrue(to.getSimpleName(), host.await(() -> to.isInstance(page(wizard)), 10000));
	}

	/** The full enrollment wizard enrolls by PIN; its Next leads to the device-admin page. */
	private ActivityController<SetupWizard> enrolledToDeviceAdminPage() throws Exception {
		// The wizard enrolls from the enrollment_info extra by itself. Next becomes enabled only
		// once that is done, hence the 20 s wait.
		ActivityController<SetupWizard> wizard = wizard(new Intent(host.app, SetupWizard.class).putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, 1)
				.putExtra("se.selmerex.revival.extra.enrollment_info", new EnrollmentInfo(2, host.serverAddress(), new Credentials("", "1234", ""), false, false)));
		assertTrue(host.await(() -> page(wizard).getNextButton().isEnabled(), 20000));
		next(wizard, SetupDeviceAdmin.class);
		return wizard;
	}

	@Test
	public void workProfileWizardProvisionsProfileThatTakesOverEnrollment() throws Exception {
		// These files, read by host.enroll(), seed owner, EMM and work-profile settings. A work
		// profile that asks for provisioning leaves the status pending.
		Files.writeString(host.dir.resolve("owner.xml"), "<owner><company>Acme</company><realname>Ann Smith</realname></owner>");
		Files.writeString(host.dir.resolve("androidemm.xml"), EMM);
		Files.writeString(host.dir.resolve("workprofile.xml"), "<workprofile><provision>true</provision><skipenc>true</skipenc>"
				+ "<maincolor>#336699</maincolor><name>Acme work</name></workprofile>");
		host.enroll();
		assertEquals(AndroidEMM.STATUS_PENDING, AndroidEMM.getProfileProvisioningStatus(host.app));
		// Registers an activity that answers ACTION_PROVISION_MANAGED_PROFILE, so the wizard finds
		// a provisioning app to start for a result.
		ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "ProvisioningActivity");
		IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(provisioning);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(provisioning, filter);

		ActivityController<SetupWizard> wizard = wizard(SetupWizard.SETUPWIZARD_TYPE_WORKPROFILE);
		page(wizard).getNextButton().performClick();
		ShadowActivity.IntentForResult provision = shadowOf(wizard.get()).getNextStartedActivityForResult();
		// A cancelled result keeps the wizard on the page with a failure text, and the app stays
		// registered.
		shadowOf(wizard.get()).receiveResult(provision.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Work profile provisioning failed or was canceled.", text(wizard));
		// Pausing while unfinished posts the notification with id 9.
		wizard.pause(); // left unfinished: the user is reminded
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		assertEquals("Finish setting up your work profile", shadowOf(shadowOf(nm).getNotification(9)).getContentText());
		wizard.resume();
		assertTrue(Engine.isRegistered(host.app));

		// The second attempt is answered with OK. Its intent carries the admin component, the
		// skip-encryption flag and the color #336699 parsed with full alpha, which gives
		// 0xff336699.
		page(wizard).getNextButton().performClick();
		provision = shadowOf(wizard.get()).getNextStartedActivityForResult();
		assertEquals(admin, provision.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
		assertTrue(provision.intent.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false));
		assertEquals(0xff336699, provision.intent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MAIN_COLOR, 0));
		// Kept so it can be replayed in the new profile's provisioning-complete broadcast.
		PersistableBundle extras = provision.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
		shadowOf(wizard.get()).receiveResult(provision.intent, Activity.RESULT_OK, null);
		assertTrue(wizard.get().isFinishing());
		// Success hands the enrollment over: the wizard finishes and this copy of the app is no
		// longer registered.
		assertFalse(Engine.isRegistered(host.app));

		// the primary user, where the new profile now exists: the app steps aside
		shadowOf(host.app.getSystemService(CrossProfileApps.class)).addTargetUserProfile(UserHandle.of(10));
		// With a target profile present, ControlCenter finishes during create and the app disables
		// itself in this user.
		assertTrue(Robolectric.buildActivity(ControlCenter.class).create().get().isFinishing());
		PackageManager pm = host.app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(host.app.getPackageName()));

		// the new profile: the app's copy there starts enabled and without data, and is made its owner
		pm.setApplicationEnabledSetting(host.app.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
		// Owner, EMM and engine state are wiped, so everything found afterwards must have come
		// through the extras bundle.
		for (String prefs : new String[] {"owner.preferences", "androidemm.preferences"}) {
			host.app.getSharedPreferences(prefs, 0).edit().clear().commit();
		}
		new File(host.app.getFilesDir(), "revival.engine.xml").delete();
		// The app becomes profile owner, then receives the provisioning-complete broadcast with
		// the saved extras.
		shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
		host.app.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
				.setComponent(admin).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
		UserManager users = host.app.getSystemService(UserManager.class);
		// Waits until the profile's unknown-sources restriction has been applied.
		assertTrue(host.await(() -> users.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES), 5000));
		// The profile name, server, owner name and EMM enterprise all come back from the extras,
		// and the EMM status is now provisioned.
		assertEquals("Acme work", Dpm.profileName);
		assertTrue(Engine.isRegistered(host.app));
		assertEquals(host.serverAddress(), Engine.getInstance().getSettings().uri);
		assertEquals("Ann Smith", OwnerInfo.get(host.app).realName);
		AndroidEMM.AndroidEMMInfo emm = AndroidEMM.get(host.app);
		assertEquals("E1|" + AndroidEMM.STATUS_PROVISIONED, emm.enterpriseId + "|" + emm.status);
		// In the profile the app starts its own wizard, whose first page confirms provisioning and
		// leads on to the managed-account page.
		ActivityController<SetupWizard> profileWizard = wizard(shadowOf(host.app).getNextStartedActivity());
		assertEquals("Work profile successfully provisioned! Now, tap NEXT to continue setup", text(profileWizard));
		next(profileWizard, SetupManagedAccount.class);
	}

	@Test
	public void managedAccountWizardRetriesRefusedTokenAndAddsAccount() throws Exception {
		Files.writeString(host.dir.resolve("androidemm.xml"), EMM);
		host.enroll();
		shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
		// Google Play on the device: GServices with an android_id, Play Store and Play services up to date
		shadowOf(host.app.getContentResolver()).setCursor(Uri.parse("content://com.google.android.gsf.gservices"), new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnCount() { return 2; }
			@Override public String getString(int column) { return "3a5f0c1d2e4b6a78"; }
			@Override public void close() { }
		});
		for (String pkg : new String[] {"com.android.vending", "com.google.android.gms"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			// The required version code plus 100000000, well above the minimum the Play services
			// library checks.
			info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + 100000000;
			shadowOf(host.app.getPackageManager()).installPackage(info);
		}
		AccountManager accounts = AccountManager.get(host.app);
		// Registers the account type under which the wizard adds the managed account.
		shadowOf(accounts).addAuthenticator("com.google.work");
		Files.writeString(host.dir.resolve("androidemm.xml"), EMM.replace("E1", "E2")); // the server no longer knows E1

		ActivityController<SetupWizard> wizard = wizard(SetupWizard.SETUPWIZARD_TYPE_MANAGEDACCOUNT);
		// After a failure, the back button becomes RETRY and Next becomes SKIP.
		Button retry = page(wizard).getBackButton();
		assertTrue(host.await(() -> retry.isEnabled(), 20000));
		assertEquals("Failed to configure a managed account: No authentication token retrieved|RETRY|SKIP",
				text(wizard) + "|" + retry.getText() + "|" + page(wizard).getNextButton().getText());

		// Restoring E1 lets the retry obtain a token.
		Files.writeString(host.dir.resolve("androidemm.xml"), EMM);
		retry.performClick();
		assertTrue(host.await(() -> shadowOf(accounts).peekNextAddAccountOptions() != null, 20000));
		// The token is handed to addAccount in the options bundle: 36 characters of uppercase hex
		// digits and dashes.
		String token = shadowOf(accounts).getNextAddAccountOptions().getString("token");
		assertTrue(token, token.matches("[0-9A-F-]{36}"));
		shadowOf(accounts).addAccount(new Account("user@acme.example", "com.google.work")); // Google's account service
		host.idle();
		// Once the account exists, the app tells the server that it is ready, naming enterprise E1
		// and Play user U1. It also makes com.android.vending the app that manages restrictions,
		// which Dpm records.
		String ready = host.server.awaitMessage("managedgoogleplayaccountready", 10000);
		assertTrue(ready, ready.contains("<enterpriseid>E1</enterpriseid>") && ready.contains("<googleplayuserid>U1</googleplayuserid>"));
		assertEquals("com.android.vending", Dpm.restrictionsManager);
		assertEquals("A managed account has been created for you and Google Play is ready for use!", text(wizard));
		next(wizard, SetupFinish.class);
	}

	@Test
	public void deviceAdminAndPermissionsPagesLeadToFinishWithOwner() throws Exception {
		Files.writeString(host.dir.resolve("owner.xml"), "<owner><company>Acme</company><realname>Ann Smith</realname></owner>");
		ActivityController<SetupWizard> wizard = enrolledToDeviceAdminPage();

		// Next on the device-admin page starts Policies, which in turn asks for device admin with
		// ACTION_ADD_DEVICE_ADMIN for a result.
		page(wizard).getNextButton().performClick();
		Intent ask = shadowOf(host.app).getNextStartedActivity();
		Activity policies = Robolectric.buildActivity(Policies.class, ask).setup().get();
		Intent addAdmin = shadowOf(policies).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.getAction());
		shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin); // the user accepts
		// Returning RESULT_OK moves the wizard on to the permissions page.
		shadowOf(policies).receiveResult(addAdmin, Activity.RESULT_OK, null);
		assertTrue(host.await(() -> page(wizard) instanceof SetupPermissions, 10000));

		page(wizard).getNextButton().performClick();
		// The permissions page asks for three permissions. Granting them all and returning a zero
		// result for each, which is PERMISSION_GRANTED, leads to the finish page.
		Intent request = shadowOf(wizard.get()).getNextStartedActivityForResult().intent;
		String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(3, asked.length);
		shadowOf(host.app).grantPermissions(asked);
		shadowOf(wizard.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
		assertTrue(host.await(() -> page(wizard) instanceof SetupFinish, 10000));
		// The finish page names the owner taken from owner.xml.
		assertEquals("You are all set! This device is registered to Ann Smith. ", text(wizard));
		page(wizard).getNextButton().performClick();
		assertTrue(wizard.get().isFinishing());
	}

	@Test
	public void samsungDeviceAdminPageWaitsForKnoxLicence() throws Exception {
		// With the manufacturer samsung, an enterprise policy service present and the admin
		// already active, Next first shows a waiting text, then a prompt to accept the licence,
		// and stays on the device-admin page.
		ShadowBuild.setManufacturer("samsung");
		((ShadowContextImpl) Shadow.extract(host.app.getBaseContext())).setSystemService("enterprise_policy", new EnterpriseDeviceManager(host.app));
		shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		ActivityController<SetupWizard> wizard = enrolledToDeviceAdminPage();
		page(wizard).getNextButton().performClick();
		assertEquals("Waiting for Knox activation", text(wizard));
		assertTrue(host.await(() -> text(wizard).equals("Please accept Samsung Knox license agreement."), 10000));
		assertTrue(page(wizard) instanceof SetupDeviceAdmin);
	}

	@Test
	@Config(shadows = Beam.class)
	public void deviceOwnerChecksProvisioningUrlAndOffersItOverNfc() throws Exception {
		// These bytes are both served and hashed for the checksum.
		byte[] apk = "the agent's package".getBytes();
		Files.write(host.dir.resolve("files/revival.apk"), apk);
		String base = "http://" + host.serverAddress() + "/";
		// The stored URL points at a file the server does not have, so the first validation fails
		// and nothing is offered over NFC.
		host.app.getSharedPreferences("nfcprovisioning", 0).edit().putString("apkurl", base + "missing.apk")
				.putString("wifiname", "AcmeNet").putString("wifipassword", "pw").putString("wifisecuritytype", "WPA").commit();
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Activity center = Robolectric.buildActivity(ControlCenter.class).setup().get();
		assertTrue(shadowOf(center).clickMenuItem(R.id.action_deviceowner));
		Activity owner = Robolectric.buildActivity(DeviceOwner.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(owner);
		shadowOf(nfc).setEnabled(true);
		Button validate = owner.findViewById(R.id.ValidateUrl), edit = owner.findViewById(R.id.EditButton);
		TextView label = owner.findViewById(R.id.ValidateUrlLabel);

		validate.performClick();
		assertTrue(host.await(() -> validate.isEnabled(), 10000));
		assertEquals("Invalid URL", label.getText().toString());
		// Without a valid URL, the push callback builds no message.
		assertNull(shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null));

		// The URL is changed between two presses of the edit button and then validated again.
		edit.performClick();
		((EditText) owner.findViewById(R.id.Url)).setText(base + "revival.apk");
		edit.performClick();
		validate.performClick();
		assertTrue(host.await(() -> validate.isEnabled(), 10000));
		assertEquals("Ready for Bumping", label.getText().toString());
		// With a valid URL, the record has the managed-provisioning MIME type and its payload is
		// Java properties text.
		NdefRecord record = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
		assertEquals("application/com.android.managedprovisioning", record.toMimeType());
		Properties offered = new Properties();
		offered.load(new ByteArrayInputStream(record.getPayload()));
		// The expected checksum is the URL-safe Base64 of the SHA-1 of the served bytes, encoded
		// the same way here as by the screen.
		String sha1 = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(apk), Base64.URL_SAFE);
		assertEquals(base + "revival.apk|" + sha1 + "|AcmeNet|pw|WPA", String.join("|",
				offered.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION"),
				offered.getProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM"),
				offered.getProperty("android.app.extra.PROVISIONING_WIFI_SSID"),
				offered.getProperty("android.app.extra.PROVISIONING_WIFI_PASSWORD"),
				offered.getProperty("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE")));
	}
}
