/*
 * Sends platform packages as installpackage and uninstallpackage messages and checks how they are
 * handled. Each test first reads the direct reply to the message, then usually awaits the
 * packageresult that follows, and checks the device state or PlatformPackageManager's list of
 * installed ids. The samsung helper registers an EnterpriseDeviceManager so that vendor package
 * types have a target. Tests that need device ownership grant it themselves, and the refusal test
 * shows what happens before they do. Send builds each message, and await waits for it and for
 * later messages while the host runs.
 */
package se.selmerex.revival.plugin.deployment.platformpackage;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.UserManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.enroll.EnrollmentInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformPackageTest {
	/**
	 * The same fixed destination id as in DeploymentTest.
	 */
	private static final String DEPLOYMENT = "3F211D53-71FA-42D6-AEAF-63D19A140C03";
	private Host host;
	private IRevivalService service;
	private DevicePolicyManager dpm;
	private ComponentName admin;
	private EnterpriseDeviceManager knox;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		admin = DeviceAdminReceiver.getComponentName(host.app);
		service = IRevivalService.Stub.asInterface(host.service().onBind(new Intent()));
		// Enrolls and then waits up to 20 s for an Engine session, before any package message is
		// queued.
		service.enroll(new EnrollmentInfo(2, host.serverAddress(), new Credentials("", "1234", ""), false, false));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** A Samsung device with Knox. */
	private void samsung() {
		ShadowBuild.setManufacturer("samsung");
		knox = new EnterpriseDeviceManager(host.app);
		// Registers the manager on the application's base context so that getSystemService lookups
		// for "enterprise_policy" return it. The knox field keeps it for later checks.
		Shadow.<ShadowContextImpl>extract(host.app.getBaseContext()).setSystemService("enterprise_policy", knox);
	}

	/** The next message with the verb that the device sends to the server, while the main looper runs. */
	private String await(String verb) throws Exception {
		// A one-element array holds the message, because the lambda cannot assign a local
		// variable. Each poll asks for the verb with a zero timeout while host.await keeps trying
		// for up to 40 s, and the verb becomes the failure message.
		String[] message = new String[1];
		assertTrue(verb, host.await(() -> (message[0] = host.server.awaitMessage(verb, 0)) != null, 40000));
		return message[0];
	}

	private String send(String verb, String id, String type, String body) throws Exception {
		// The type fills both packagetype and name. For example, send("installpackage", "cam",
		// "Restriction", body) gives
		// <id>cam</id><packagetype>Restriction</packagetype><name>Restriction</name> with the body
		// inside the android element. The method returns the reply to the same verb.
		host.server.queue("<message method=\"" + verb + "\" dest=\"" + DEPLOYMENT + "\" reply=\"true\"><payload><package><id>" + id
				+ "</id><packagetype>" + type + "</packagetype><name>" + type + "</name><platformpackages><android>" + body
				+ "</android></platformpackages></package></payload></message>");
		return await(verb);
	}

	@Test
	public void installsEachTypeAndReportsResult() throws Exception {
		shadowOf(dpm).setDeviceOwner(admin);
		samsung();
		// Installs two apps so that the permission, hide and kiosk types have packages to act on.
		for (String name : new String[] {"com.acme.app", "com.acme.game"}) {
			PackageInfo app = new PackageInfo();
			app.packageName = name;
			shadowOf(host.app.getPackageManager()).installPackage(app);
		}
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// Each row holds the type, its Android body, and a check that is run after Success. The
		// single null check marks ApplicationFromFile, whose result only reports that its download
		// started.
		Object[][] types = {
			{"Restriction", "<blockcamera>true</blockcamera><runtimepermissionpolicy>AutoGrant</runtimepermissionpolicy>",
				(Callable<Boolean>) () -> dpm.getCameraDisabled(null) && dpm.getPermissionPolicy(admin) == DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT},
			{"Allowances", "<allowgoogleaccounts>false</allowgoogleaccounts>",
				(Callable<Boolean>) () -> Arrays.asList(dpm.getAccountTypesWithManagementDisabled()).contains("com.google")},
			{"AccountManagement", "<allowgoogle>true</allowgoogle>", (Callable<Boolean>) () -> {
				String[] disabled = dpm.getAccountTypesWithManagementDisabled();
				return !Arrays.asList(disabled).contains("com.google") && Arrays.asList(disabled).contains("com.facebook.auth.login"); }},
			{"HideShowApps", "<blacklist><s>com.acme.game</s></blacklist>", (Callable<Boolean>) () -> dpm.isApplicationHidden(admin, "com.acme.game")},
			{"EnableSystemApps", "<systemapps><s>com.android.calculator2</s></systemapps>",
				(Callable<Boolean>) () -> shadowOf(dpm).wasSystemAppEnabled("com.android.calculator2")},
			{"RuntimePermissions", "<applicationid>com.acme.app</applicationid><permission><name>android.permission.CAMERA</name><grantstate>granted</grantstate></permission>",
				(Callable<Boolean>) () -> dpm.getPermissionGrantState(admin, "com.acme.app", "android.permission.CAMERA") == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED},
			{"SystemUpdate", "<policytype>3</policytype>", (Callable<Boolean>) () -> dpm.getSystemUpdatePolicy().getPolicyType() == SystemUpdatePolicy.TYPE_POSTPONE},
			{"Kiosk", "<launcherapp>com.acme.app</launcherapp>", (Callable<Boolean>) () -> Arrays.asList(dpm.getLockTaskPackages(admin)).contains("com.acme.app")},
			{"KioskSamsung", "<launcherapp>com.acme.kiosk</launcherapp>", (Callable<Boolean>) () -> "com.acme.kiosk".equals(KioskMode.getInstance(host.app).getKioskHomePackage())},
			{"ExchangeMail", "<username>user</username><email>user@acme.example</email><server>mail.acme.example</server>",
				(Callable<Boolean>) () -> "user@acme.example".equals(knox.getExchangeAccountPolicy().getAllEASAccounts()[0].mEmailAddress)},
			{"ApplicationFromFile", "<sourceurl>http://127.0.0.1/app.apk</sourceurl>", null},
			{"Passcode", "<quality>Numeric</quality><minlength>6</minlength>", (Callable<Boolean>) () -> dpm.getPasswordMinimumLength(admin) == 6},
			{"Wifi", "<ssid>Acme</ssid><securitytype>WPA</securitytype><password>secret12</password>",
				(Callable<Boolean>) () -> wifi.getConfiguredNetworks().stream().anyMatch(c -> "\"Acme\"".equals(c.SSID))},
			{"Vpn", "<vpnname>AcmeVpn</vpnname><vpntype>Pptp</vpntype><hostname>vpn.acme.example</hostname>",
				(Callable<Boolean>) () -> Arrays.asList(knox.getVpnPolicy().getVpnList()).contains("AcmeVpn")},
			{"Apn", "<apnname>AcmeApn</apnname><apn>internet.acme</apn>",
				(Callable<Boolean>) () -> knox.getApnSettingsPolicy().getApnList().stream().anyMatch(a -> "AcmeApn".equals(a.name))}};
		// The table has 15 rows and one null check, so installed ends at 14. The app download
		// still running is not among the installed ids.
		int installed = 0;
		for (Object[] t : types) {
			String type = (String) t[0];
			// The type doubles as the package id, so every row has its own id and the result is
			// matched against it.
			String reply = send("installpackage", type, type, (String) t[1]);
			assertTrue(reply, reply.contains("<status>Accepted</status>"));
			String result = await("packageresult");
			if (t[2] == null) { // the app download has begun
				assertTrue(result, result.contains("<status>Running</status>") && result.contains("'http://127.0.0.1/app.apk'"));
			} else {
				assertTrue(result, result.contains("<packageid>" + type + "</packageid>") && result.contains("<status>Success</status>"));
				assertTrue(type, ((Callable<Boolean>) t[2]).call());
				installed++;
			}
		}
		assertEquals(installed, PlatformPackageManager.getInstance().getInstalledPackageIdList().size());
	}

	@Test
	public void uninstallUndoesPackageAndReportsIt() throws Exception {
		shadowOf(dpm).setDeviceOwner(admin);
		samsung();
		// Both Restriction packages block the camera and power saving mode, so the test can check
		// which settings survive a partial uninstall.
		String camera = "<blockcamera>true</blockcamera><knoxblockpowersavingmode>true</knoxblockpowersavingmode>";
		send("installpackage", "cam", "Restriction", camera + "<runtimepermissionpolicy>AutoGrant</runtimepermissionpolicy>");
		assertTrue(await("packageresult").contains("<status>Success</status>"));
		assertTrue(dpm.getCameraDisabled(null));
		// a stricter package is applied, and the stricter permission policy of the two is kept
		send("installpackage", "shot", "Restriction", camera + "<blockinstallapps>true</blockinstallapps><runtimepermissionpolicy>AutoDeny</runtimepermissionpolicy>");
		assertTrue(await("packageresult").contains("<status>Success</status>"));
		assertTrue(((UserManager) host.app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
		assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY, dpm.getPermissionPolicy(admin));
		send("uninstallpackage", "shot", "Restriction", "");
		// Removing shot leaves power saving blocked, because cam still asks for it.
		assertFalse(com.samsung.android.knox.EnterpriseDeviceManager.getInstance(host.app).getRestrictionPolicy().isPowerSavingModeAllowed());
		// Removing the last package restores the camera and power saving and empties the installed
		// list. The reply carries the Uninstall operation and a result id.
		String reply = send("uninstallpackage", "cam", "Restriction", "");
		assertTrue(reply, reply.contains("<result code=\"1\">") && reply.contains("<operation>Uninstall</operation><resultid>")
				&& reply.contains("<status>Success</status>"));
		assertFalse(dpm.getCameraDisabled(null));
		assertTrue(com.samsung.android.knox.EnterpriseDeviceManager.getInstance(host.app).getRestrictionPolicy().isPowerSavingModeAllowed());
		assertTrue(PlatformPackageManager.getInstance().getInstalledPackageIdList().isEmpty());
	}

	@Test
	public void pendingPackageResumesAfterEngineRestart() throws Exception {
		samsung();
		// Marks external storage as mounted before the ApplicationFromFile package starts its
		// download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		send("installpackage", "app", "ApplicationFromFile", "<sourceurl>http://127.0.0.1/app.apk</sourceurl>");
		assertTrue(await("packageresult").contains("<status>Running</status>"));
		// After the stop and start, a new packageresult for the same id again reports Running.
		service.stop();
		service.start(); // engineready: the running download is looked at again
		String resumed = await("packageresult");
		assertTrue(resumed, resumed.contains("<packageid>app</packageid>") && resumed.contains("<status>Running</status>"));

		// the download manager finishes (Robolectric's only records requests): the apk is the app's own resources
		long id = Long.parseLong(PlatformPackageManager.getInstance().getPackage("app").getExtra().getExtra1());
		DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
		Shadow.<ShadowDownloadManager.ShadowRequest>extract(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		File apk = new File(host.app.getExternalFilesDir(null), "application_from_file/app.apk");
		apk.getParentFile().mkdirs();
		Files.copy(Paths.get(System.getProperty("user.dir"), "target/resources.ap_"), apk.toPath());
		host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		String installed = await("packageresult");
		assertTrue(installed, installed.contains("<packageid>app</packageid>") && installed.contains("<status>Success</status>"));
		// After the install the apk is deleted. The only managed app listed is this app's own
		// package, because the copied apk is built from this app's resources.
		assertFalse(apk.exists());
		assertArrayEquals(new String[] {"se.selmerex.revival"}, knox.getApplicationPolicy().getInstalledManagedApplicationsList());
	}

	@Test
	public void brokenOrUnknownPackageIsRejectedWithReason() throws Exception {
		// An unknown package type is refused in the direct reply with code -1.
		String reply = send("installpackage", "t", "Teleporter", "<speed>9</speed>");
		assertTrue(reply, reply.contains("<result code=\"-1\">No accepted package type found</result>"));
		// A format of txt carries the package as escaped text. The ssid element is closed by an
		// android tag, so parsing fails, the reply names ssid, and nothing is stored under w.
		host.server.queue("<message method=\"installpackage\" dest=\"" + DEPLOYMENT + "\" reply=\"true\"><payload format=\"txt\">"
				+ "&lt;package&gt;&lt;id&gt;w&lt;/id&gt;&lt;packagetype&gt;Wifi&lt;/packagetype&gt;&lt;platformpackages&gt;&lt;android&gt;&lt;ssid&gt;Acme&lt;/android&gt;"
				+ "</payload></message>");
		reply = await("installpackage");
		assertTrue(reply, reply.contains("<result code=\"-1\">") && reply.contains("ssid"));
		assertNull(PlatformPackageManager.getInstance().getPackage("w"));
	}

	@Test
	public void refusalsCarryTheirReasonAndKeepWhatIsInstalled() throws Exception {
		// Without device ownership, SystemUpdate is rejected with 422. Uninstalling the id that
		// was never installed gives 404.
		String reply = send("installpackage", "upd", "SystemUpdate", "<policytype>1</policytype>");
		assertTrue(reply, reply.contains("<result code=\"-1\">") && reply.contains("<status>Rejected</status><statuscode>422</statuscode><message>User not device owner.</message>"));
		reply = send("uninstallpackage", "upd", "SystemUpdate", "");
		assertTrue(reply, reply.contains("<status>Rejected</status><statuscode>404</statuscode>"));

		shadowOf(dpm).setDeviceOwner(admin);
		send("installpackage", "cam", "Restriction", "<blockcamera>true</blockcamera>");
		assertTrue(await("packageresult").contains("<status>Success</status>"));
		// The id string closes the id element, adds overwrite set to false and opens id again, so
		// the message installs cam a second time without overwrite. It is rejected with 409, the
		// list still holds only cam and the camera stays disabled.
		send("installpackage", "cam</id><overwrite>false</overwrite><id>cam", "Restriction", "<blockcamera>false</blockcamera>");
		String result = await("packageresult");
		assertTrue(result, result.contains("<status>Rejected</status><statuscode>409</statuscode>"));
		assertEquals(Arrays.asList("cam"), PlatformPackageManager.getInstance().getInstalledPackageIdList());
		assertTrue(dpm.getCameraDisabled(null));
	}
}
