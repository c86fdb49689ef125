package se.selmerex.revival.ui.setup;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.fakes.BaseCursor;
import android.content.pm.CrossProfileApps;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.PersistableBundle;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowActivity;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.owner.OwnerInfo;
import se.selmerex.revival.ui.ControlCenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupWizardTest.ProfileNameShadow.class)
public class SetupWizardTest {
	/** Keeps the name the profile owner gives its profile (Robolectric drops it). */
	@Implements(DevicePolicyManager.class)
	public static class ProfileNameShadow extends ShadowDevicePolicyManager {
		static String profileName;

		@Implementation
		protected void setProfileName(ComponentName admin, String name) {
			profileName = name;
		}
	}

	private Host host;
	private IRevivalService service;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		service = IRevivalService.Stub.asInterface(host.service().onBind(new Intent()));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void enroll() throws Exception {
		service.enroll(new EnrollmentInfo(2, host.serverAddress(), new Credentials("", "1234", ""), false, false));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
	}

	private ActivityController<SetupWizard> wizard(int type) throws Exception {
		ActivityController<SetupWizard> wizard = Robolectric.buildActivity(SetupWizard.class,
				new Intent(host.app, SetupWizard.class).putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, type)).setup();
		System.out.println(java.time.LocalTime.now() + " setup");
		assertTrue(host.await(() -> page(wizard) != null, 5000));
		return wizard;
	}

	private static SetupWizardPage page(ActivityController<SetupWizard> wizard) {
		return (SetupWizardPage) wizard.get().getFragmentManager().findFragmentById(R.id.container);
	}

	private static String text(ActivityController<SetupWizard> wizard) {
		return ((TextView) wizard.get().findViewById(R.id.setup_page_text)).getText().toString();
	}

	@Test
	public void workProfileWizardProvisionsProfileThatTakesOverEnrollment() throws Exception {
		Files.writeString(host.dir.resolve("owner.xml"), "<owner><company>Acme</company><realname>Ann Smith</realname></owner>");
		Files.writeString(host.dir.resolve("androidemm.xml"), "<androidemm><enterpriseid>E1</enterpriseid><deviceid>D1</deviceid><userid>U1</userid></androidemm>");
		Files.writeString(host.dir.resolve("workprofile.xml"), "<workprofile><provision>true</provision><skipenc>true</skipenc><maincolor>#336699</maincolor><name>Acme work</name></workprofile>");
		enroll();
		ComponentName provisioning = new ComponentName("com.android.managedprovisioning", "ProvisioningActivity");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(provisioning);
		IntentFilter filter = new IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(provisioning, filter);

		ActivityController<SetupWizard> wizard = wizard(SetupWizard.SETUPWIZARD_TYPE_WORKPROFILE);
		page(wizard).getNextButton().performClick();
		System.out.println("TEXT " + text(wizard) + " / " + shadowOf(host.app).getNextStartedActivity());
		ShadowActivity.IntentForResult provision = shadowOf(wizard.get()).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provision.intent.getAction());
		PersistableBundle extras = provision.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
		System.out.println("EXTRAS " + extras);
		shadowOf(wizard.get()).receiveResult(provision.intent, Activity.RESULT_OK, null);
		host.idle();
		assertTrue(wizard.get().isFinishing());
		assertFalse(Engine.isRegistered(host.app));

		// the primary user: a profile of this app exists now, the app steps aside
		shadowOf(host.app.getSystemService(CrossProfileApps.class)).addTargetUserProfile(UserHandle.of(10));
		new DeviceAdminReceiver().onReceive(host.app, new Intent(DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED));
		Robolectric.buildActivity(ControlCenter.class).setup();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				host.app.getPackageManager().getApplicationEnabledSetting(host.app.getPackageName()));

		// the new profile: the app's copy there starts with no data and becomes its owner
		for (String prefs : new String[] {"owner.preferences", "androidemm.preferences"}) {
			host.app.getSharedPreferences(prefs, 0).edit().clear().commit();
		}
		new File(host.app.getFilesDir(), "revival.engine.xml").delete();
		host.app.getPackageManager().setApplicationEnabledSetting(host.app.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
		DevicePolicyManager dpm = host.app.getSystemService(DevicePolicyManager.class);
		shadowOf(dpm).setProfileOwner(DeviceAdminReceiver.getComponentName(host.app));
		new DeviceAdminReceiver().onReceive(host.app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
				.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
		assertTrue(Engine.isRegistered(host.app));
		assertEquals("Ann Smith", OwnerInfo.get(host.app).realName);
		assertEquals(AndroidEMM.STATUS_PROVISIONED, AndroidEMM.get(host.app).status);
		UserManager um = host.app.getSystemService(UserManager.class);
		assertTrue(host.await(() -> um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES), 5000));
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(2, next.getIntExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, 0));
		ActivityController<SetupWizard> profileWizard = Robolectric.buildActivity(SetupWizard.class, next).setup();
		assertTrue(host.await(() -> page(profileWizard) != null, 5000));
		System.out.println("NAME " + ProfileNameShadow.profileName);
		System.out.println("TEXT2 " + text(profileWizard));
		page(profileWizard).getNextButton().performClick();
		host.idle();
		System.out.println("PAGE3 " + page(profileWizard));
	}

	/** Google Play on the device: GServices with an android_id, an up-to-date Play Store and Play services. */
	private void googlePlay() {
		shadowOf(host.app.getContentResolver()).setCursor(Uri.parse("content://com.google.android.gsf.gservices"), new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnCount() { return 2; }
			@Override public String getString(int column) { return "3a5f0c1d2e4b6a78"; }
			@Override public void close() { }
		});
		for (String pkg : new String[] {"com.android.vending", "com.google.android.gms"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + 100000000;
			shadowOf(host.app.getPackageManager()).installPackage(info);
		}
		shadowOf(AccountManager.get(host.app)).addAuthenticator("com.google.work");
	}

	@Test
	public void managedAccountWizardAddsManagedGooglePlayAccount() throws Exception {
		Files.writeString(host.dir.resolve("androidemm.xml"), "<androidemm><enterpriseid>E1</enterpriseid><deviceid>D1</deviceid><userid>U1</userid></androidemm>");
		enroll();
		shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setProfileOwner(DeviceAdminReceiver.getComponentName(host.app));
		System.out.println(java.time.LocalTime.now() + " A");
		googlePlay();
		System.out.println(java.time.LocalTime.now() + " B");
		ActivityController<SetupWizard> wizard = wizard(SetupWizard.SETUPWIZARD_TYPE_MANAGEDACCOUNT);
		System.out.println(java.time.LocalTime.now() + " C");
		AccountManager accounts = AccountManager.get(host.app);
		host.await(() -> { System.out.println(java.time.LocalTime.now() + " STAGE " + ((TextView) wizard.get().findViewById(R.id.setup_page_stage_text)).getText()); return shadowOf(accounts).peekNextAddAccountOptions() != null; }, 20000);
		System.out.println("TEXT " + text(wizard) + " / " + shadowOf(accounts).peekNextAddAccountOptions());
		shadowOf(accounts).addAccount(new Account("user@acme.example", "com.google.work"));
		String ready = host.server.awaitMessage("managedgoogleplayaccountready", 10000);
		System.out.println("READY " + ready);
		host.idle();
		System.out.println("TEXT " + text(wizard));
	}
}
