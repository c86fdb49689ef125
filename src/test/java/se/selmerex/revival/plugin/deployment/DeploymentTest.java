/*
 * Runs deployments end to end against a test server and then checks the device state, the status
 * report and the deployment log. Each test enrolls the service, writes package or policy XML under
 * host.dir and queues a deploy message. The server hands out those files when the device asks for
 * them with GetPackage or GetPolicy. Finished idles the host until a Finished deploymentstatus for
 * D1 arrives. The static builders step and command assemble the XML, deployment writes
 * packages/P1.xml and returns the D1 command, and deploy queues it. Some tests override the
 * manufacturer and register enterprise managers so that vendor steps reach those APIs, and tinyApk
 * and p12 create the files that such steps install.
 */
package se.selmerex.revival.plugin.deployment;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.GridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.DevicePolicies;
import com.velnenor.enterprise.DeviceSecurity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageInstaller;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.ui.Launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeploymentTest {
	/**
	 * Every message is addressed to this fixed destination id, and the PlatformPackageTest class
	 * uses the same value.
	 */
	private static final String DEPLOYMENT = "3F211D53-71FA-42D6-AEAF-63D19A140C03";
	private Host host;
	private DevicePolicyManager dpm;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Binds the service and enrolls it with the host's server address. The wait of up to 20 s
		// means each test starts only once Engine reports a session.
		IRevivalService service = IRevivalService.Stub.asInterface(host.service().onBind(new Intent()));
		service.enroll(new EnrollmentInfo(2, host.serverAddress(), new Credentials("", "1234", ""), false, false));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Omits the onerror attribute and the remotefilepath element when they are null. For example,
	 * step(1, null, "copy", "a.txt", "") gives <packagestep
	 * order="1"><action>copy</action><remotefilepath>a.txt</remotefilepath><parameters></parameters></packagestep>.
	 */
	static String step(int order, String onerror, String action, String remote, String params) {
		return "<packagestep order=\"" + order + "\"" + (onerror == null ? "" : " onerror=\"" + onerror + "\"") + "><action>" + action
				+ "</action>" + (remote == null ? "" : "<remotefilepath>" + remote + "</remotefilepath>") + "<parameters>" + params
				+ "</parameters></packagestep>";
	}

	static String command(String id, String sources) {
		// Sets reply="true", so every deploy gets its own reply message, and the tests read those
		// replies in queue order.
		return "<message method=\"deploy\" dest=\"" + DEPLOYMENT + "\" reply=\"true\"><payload><deployment id=\"" + id
				+ "\" name=\"Test\" log=\"true\">" + sources + "</deployment></payload></message>";
	}

	/** Stores the package's steps on the server; returns the command that deploys it. */
	String deployment(String... steps) throws Exception {
		// Overwrites P1 on each call, so a second deploy in the same test replaces the earlier
		// steps. The returned command is always deployment D1, which is the id that finished waits
		// for.
		Files.writeString(host.dir.resolve("packages/P1.xml"), "<package id=\"P1\" name=\"Pkg\">" + String.join("", steps) + "</package>");
		return command("D1", "<sources><deploysource type=\"package\" id=\"P1\" name=\"Pkg\"/></sources>");
	}

	void deploy(String... steps) throws Exception {
		host.server.queue(deployment(steps));
	}

	/** Idles until the deployment reports it finished; returns that report. */
	String finished() throws Exception {
		// Polls for up to 60 s. Each round idles the host so that queued work runs, then waits up
		// to 100 ms for a deploymentstatus. Statuses for other ids, or statuses that are not
		// Finished, are skipped.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			host.idle();
			String status = host.server.awaitMessage("deploymentstatus", 100);
			if (status != null && status.contains("<deployment id=\"D1\"><status code=\"Finished\"/>")) {
				return status;
			}
		}
		throw new AssertionError("deployment did not finish");
	}

	String log() throws Exception {
		File log = new File(host.app.getFilesDir(), "revival.deployment.xml");
		// Waits up to 5 s for the log file to appear, then returns the whole file. Each call reads
		// it again, so it shows the latest run.
		assertTrue(host.await(log::exists, 5000));
		return Files.readString(log.toPath());
	}

	/** files/tiny.apk: an app package com.example.tiny with nothing but its manifest. */
	void tinyApk() throws Exception {
		Path manifest = host.dir.resolve("AndroidManifest.xml");
		Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.tiny\"/>");
		// Needs aapt on the path and the framework resource package at this location, and a
		// nonzero exit fails the test. The package holds only a manifest naming com.example.tiny,
		// which is the name the install steps later report.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.toString(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", host.dir.resolve("files/tiny.apk").toString()).start().waitFor());
	}

	/** files/NAME.p12: a key and its certificate CN=NAME, password "secret". */
	void p12(String name) throws Exception {
		// Uses keytool from the running JDK. The alias and the CN both equal the name, so p12("a")
		// writes files/a.p12 with alias a and store password secret.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", name,
				"-keystore", host.dir.resolve("files/" + name + ".p12").toString(), "-storepass", "secret", "-dname", "CN=" + name).start().waitFor());
	}

	@Test
	public void deploymentRunsSourcesAndStepsInOrderAndFollowsErrorActions() throws Exception {
		Files.writeString(host.dir.resolve("files/a.txt"), "a");
		Files.writeString(host.dir.resolve("files/b.txt"), "b");
		Files.writeString(host.dir.resolve("policies/Q1.xml"), "<policy id=\"Q1\"><devicepolicy/></policy>");
		// The steps are written in descending order 4, 3, 2, 1, and the sources list the policy
		// first with order 2. The checks that follow show that the order attributes, not the
		// document position, decide what runs first.
		Files.writeString(host.dir.resolve("packages/P1.xml"), "<package id=\"P1\" name=\"Pkg\">"
				+ step(4, null, "copy", "b.txt", "") + step(3, null, "copy", "missing.txt", "")
				+ step(2, "ignore", "bogus", null, "") + step(1, null, "copy", "a.txt", "") + "</package>");
		host.server.queue(command("D1", "<sources><deploysource type=\"policy\" id=\"Q1\" order=\"2\"/>"
				+ "<deploysource type=\"package\" id=\"P1\" order=\"1\"/></sources>"));
		// The deploy reply accepting D1 comes before the device fetches the package and the
		// policy.
		assertTrue(host.server.awaitMessage("deploy", 10000).contains("<result code=\"1\">Ok</result><deployment id=\"D1\"/>"));
		String channel = shadowOf(host.service()).getLastForegroundNotification().getChannelId(); // Android 8 refuses one without
		assertNotNull(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
		assertTrue(host.server.awaitMessage("GetPackage", 10000).contains("<package id=\"P1\"/>"));
		assertTrue(host.server.awaitMessage("GetPolicy", 10000).contains("<policy id=\"Q1\"/>"));
		String status = finished();
		// The policy's empty devicepolicy ends that source in an error, yet the deployment as a
		// whole still reaches Finished.
		assertTrue(status, status.contains("<deploysource id=\"Q1\" type=\"policy\"><status code=\"Error\">No policies to set (-1)</status>"));
		// The package (order 1) is logged before the policy (order 2).
		assertTrue(log(), log().indexOf("<package>") < log().indexOf("<policy>"));
		// Steps are logged by their order. Only step 1's copy records an uninstall path, the copy
		// of a.txt into external storage. The bogus step, marked onerror ignore, and the two later
		// copies record none, and the package's status carries the bogus action's message.
		assertTrue(log(), log().contains("<package><id>P1</id><name/><status><code>Error</code><message>Action 'bogus' not supported on this device (-1)</message>"
				+ "</status><packagesteps><packagestep><action>copy</action><uninstallInfo>" + new File(Environment.getExternalStorageDirectory(), "a.txt") + "</uninstallInfo></packagestep>"
				+ "<packagestep><action>bogus</action><uninstallInfo/></packagestep><packagestep><action>copy</action><uninstallInfo/></packagestep>"
				+ "<packagestep><action>copy</action><uninstallInfo/></packagestep></packagesteps>"));
	}

	@Test
	public void policySourceIsAppliedByThePolicyPlugin() throws Exception {
		ComponentName admin = DeviceAdminReceiver.getComponentName(host.app);
		// Makes the admin active before the policy deployment, so the camera restriction can be
		// read back under that admin.
		shadowOf(dpm).setActiveAdmin(admin);
		Files.writeString(host.dir.resolve("policies/Q1.xml"), "<policy id=\"Q1\" name=\"Camera\"><devicepolicy>"
				+ "<policy><name>allowcamera</name><value>false</value></policy></devicepolicy></policy>");
		host.server.queue(command("D1", "<sources><deploysource type=\"policy\" id=\"Q1\"/></sources>"));
		String status = finished();
		assertTrue(status, status.contains("<deploysource id=\"Q1\" type=\"policy\"><status code=\"Finished\"/>"));
		assertTrue(dpm.getCameraDisabled(admin));
	}

	Intent startedLauncher(int mode) {
		// Takes started activities one at a time and drops each one whose lock-task extra, read as
		// 0 when absent, does not match. Skipped intents are consumed, so a later call sees only
		// the ones that come after. It fails if none match.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
			if (intent.getIntExtra(Launcher.EXTRA_LOCK_TASK_MODE, 0) == mode) {
				return intent;
			}
		}
		throw new AssertionError("Launcher not started with lock task mode " + mode);
	}

	@Test
	public void kioskMakesTheLauncherHomeWithTheAllowedAppsUntilItIsLeft() throws Exception {
		ComponentName admin = DeviceAdminReceiver.getComponentName(host.app), home = new ComponentName(host.app, Launcher.class.getName() + ".Home");
		shadowOf(dpm).setDeviceOwner(admin);
		shadowOf(host.app.getPackageManager()).addPackage("com.example.a");
		// Config type 1 enters kiosk mode with the allowed app; later in this test, config type 2
		// leaves it.
		deploy(step(1, null, "kioskmode", null, "<configtype>1</configtype><allowedapps>com.example.a</allowedapps>"));
		finished();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.app.getPackageManager().getComponentEnabledSetting(home));
		// The lock-task list holds the allowed app followed by this app's own package.
		assertEquals(Arrays.asList("com.example.a", host.app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));
		List<ComponentName> preferred = new ArrayList<>();
		// The shadow fills preferred with the persistent preferred activities for this package;
		// the first one must be the Home alias of Launcher.
		shadowOf(host.app.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), preferred, host.app.getPackageName());
		assertEquals(home, preferred.get(0));
		Intent enter = startedLauncher(Launcher.LOCK_TASK_MODE_ENABLE);
		// Builds the launcher from the exact intent it was started with, so the grid shows the
		// allowed apps.
		ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, enter).setup();
		GridView apps = launcher.get().findViewById(ResourceLocator.id.get(launcher.get(), "appgridview"));
		assertEquals(2, apps.getCount()); // the allowed app and this one
		// Leaving kiosk mode reverses the setup: Home is disabled and the lock-task list is
		// emptied. The launcher, handed the disable intent, finishes.
		deploy(step(1, null, "kioskmode", null, "<configtype>2</configtype>"));
		finished();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, host.app.getPackageManager().getComponentEnabledSetting(home));
		assertEquals(0, dpm.getLockTaskPackages(admin).length);
		launcher.newIntent(startedLauncher(Launcher.LOCK_TASK_MODE_DISABLE));
		assertTrue(launcher.get().isFinishing());
	}

	@Test
	public void samsungStepsGoThroughKnox() throws Exception {
		// The manufacturer override plus an EnterpriseDeviceManager registered as the
		// "enterprise_policy" service lead these steps to that manager's policies.
		ShadowBuild.setManufacturer("samsung");
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(host.app);
		shadowOf(host.app).setSystemService("enterprise_policy", edm);
		tinyApk();
		p12("a");
		String mail = "<wap-provisioningdoc><characteristic type='EAS'><characteristic type='connection'><parm name='server' value='mail.acme.example'/>"
				+ "<parm name='user' value='user'/></characteristic><characteristic type='mail'><parm name='email' value='user@acme.example'/>"
				+ "</characteristic></characteristic></wap-provisioningdoc>";
		String restriction = "<devicepolicy><policy><name>allowcamera</name><value>false</value></policy></devicepolicy>";
		deploy(step(1, null, "installmanagedapp", "tiny.apk", "<removable>false</removable><launchtype>0</launchtype>"),
				step(2, null, "apppolicy", null, "<appblacklist>com.example.bad</appblacklist>"),
				step(3, null, "webcontentpolicy", null, "<urlblacklist>bad.example</urlblacklist>"),
				step(4, null, "firewallpolicy", null, "<enablefirewall>true</enablefirewall><firewallblacklist>10.0.0.1:80</firewallblacklist>"),
				step(5, null, "restrictions", null, "<configxml>" + restriction.replace("<", "&lt;") + "</configxml>"),
				step(6, null, "globalhttpproxy", null, "<proxy>proxy.acme.example:8080</proxy><enableproxy>true</enableproxy>"),
				step(7, null, "kioskmode", null, "<configtype>1</configtype>"),
				step(8, null, "exchange", null, "<configxml>" + mail.replace("<", "&lt;") + "</configxml>"),
				step(9, null, "installcertificate", "a.p12", "<type>p12</type><name>a</name><password>secret</password>"),
				step(10, null, "configurevpn", null, "<configtype>1</configtype><vpnname>Office</vpnname><vpntype>259</vpntype>"
						+ "<hostname>vpn.acme.example</hostname><ipsecpresharedkey>psk</ipsecpresharedkey>"),
				step(11, null, "configureenterprisevpn", null, "<configtype>1</configtype><vpnname>Any</vpnname><vpntype>1</vpntype><hostname>vpn.acme.example</hostname>"),
				step(12, null, "configureapn", null, "<name>Work</name><apn>work.acme</apn><configtype>1</configtype>"));
		String status = finished();
		// Any failed step would add "Error" to the status, so this single check covers all twelve
		// steps.
		assertFalse(status, status.contains("Error"));
		assertTrue(edm.getApplicationPolicy().isApplicationInstalled("com.example.tiny"));
		assertFalse(edm.getApplicationPolicy().getApplicationUninstallationEnabled("com.example.tiny"));
		String policies = Files.readString(new File(host.app.getFilesDir(), "revival.policy.xml").toPath());
		// The blacklists, the firewall entry and the restriction are checked in the stored policy
		// file. The firewall entry appears there expanded to the form given here.
		for (String forwarded : new String[] {"com.example.bad", "bad.example", "10.0.0.1:80;remote;*;*", "<name>allowcamera</name>"}) {
			assertTrue(policies, policies.contains(forwarded));
		}
		assertEquals("com.sec.android.kiosk", KioskMode.getInstance(host.app).getKioskHomePackage()); // after KioskStatusReceiver had its answer
		assertEquals("user@acme.example", edm.getExchangeAccountPolicy().getAllEASAccounts()[0].mEmailAddress);
		assertEquals(Arrays.asList("a"), edm.getSecurityPolicy().getInstalledCertificateNames("USRCERT_"));
		assertArrayEquals(new String[] {"Office"}, edm.getVpnPolicy().getVpnList());
		assertNotNull(edm.getEnterpriseVpnPolicy().getEnterpriseVpnConnection("anyconnect", "Any"));
		assertEquals("work.acme", edm.getApnSettingsPolicy().getApnList().get(0).apn);
		assertTrue(log(), log().contains("<packagestep><action>installmanagedapp</action><uninstallInfo>com.example.tiny</uninstallInfo>"));

		// The second deployment undoes parts of the first: it uninstalls the app, deletes
		// certificate a and removes the mail account.
		deploy(step(1, null, "uninstallmanagedapp", null, "<application>com.example.tiny</application>"),
				step(2, null, "deletecertificate", null, "<alias>a</alias>"),
				step(3, null, "deleteaccount", null, "<accounttype>activesync</accounttype><emailaddress>user@acme.example</emailaddress>"));
		status = finished();
		assertFalse(status, status.contains("Error"));
		assertFalse(edm.getApplicationPolicy().isApplicationInstalled("com.example.tiny"));
		assertEquals(0, edm.getSecurityPolicy().getInstalledCertificateNames("USRCERT_").size());
		assertEquals(0, edm.getExchangeAccountPolicy().getAllEASAccounts().length);
	}

	@Test
	public void sonyStepsGoThroughTheEnterpriseApi() throws Exception {
		ShadowBuild.setManufacturer("sony");
		shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		ComponentName admin = DeviceAdminReceiver.getComponentName(host.app);
		p12("mail"); // a certificate the device holds for e-mail
		// Installs a certificate through the enterprise Configuration before the deployment, with
		// 2 as the argument that step 9's certificatetype also gives. Step 9 deletes it, and the
		// final listCertificates(2, 2) must then be empty.
		new Configuration(host.app).installCertFromPkcs12(admin, Files.readAllBytes(host.dir.resolve("files/mail.p12")), "mail", "secret", 2, true, null);
		deploy(step(1, null, "systemuicontrolsony", null, "<allowhomehwkey>false</allowhomehwkey><allowstatusbar>false</allowstatusbar>"),
				step(2, null, "manageblackwhiteapplications", null, "<blacklist>com.example.bad</blacklist>"),
				step(3, null, "roamingdatalimit", null, "<enabledatalimit>enabledatalimit</enabledatalimit><datalimitinmegabytes>100</datalimitinmegabytes>"),
				step(4, null, "roamingcalllimit", null, "<enablecalllimit>enablecalllimit</enablecalllimit><calllimit>10</calllimit><cycleduration>60</cycleduration>"),
				step(5, null, "allowedwifissid", null, "<wifissidllist>Office</wifissidllist>"),
				step(6, null, "provisioningsony", null, "<emailaddress>user@acme.example</emailaddress><server>mail.acme.example</server>"
						+ "<trustallclientcertificates>false</trustallclientcertificates>"),
				step(7, null, "configurevpnsony", null, "<vpnname>Office</vpnname><vpntype>256</vpntype><serveraddress>vpn.acme.example</serveraddress>"),
				step(8, null, "lockdeviceotp", null, "<devicestatus>lockwithpassword</devicestatus><password>4711</password>"),
				step(9, null, "deletecertificatesony", null, "<alias>mail</alias><certificatetype>2</certificatetype><usage>2</usage>"));
		String status = finished();
		assertFalse(status, status.contains("Error"));
		DevicePolicies policies = new DevicePolicies(host.app);
		// Most results are read back from the enterprise library's shared preferences under these
		// keys.
		SharedPreferences device = host.app.getSharedPreferences("com.velnenor.enterprise", 0);
		assertEquals(5, device.getInt("systemUI", 0));
		assertEquals(Collections.singleton("com.example.bad"), device.getStringSet("apps0", null));
		assertTrue(policies.isRoamingDataLimitEnabled(admin) && policies.isRoamingCallLimitSet(admin));
		assertEquals(Arrays.asList("Office"), policies.getAllowedWifiSsid(admin));
		assertEquals(Collections.singleton("user@acme.example"), device.getStringSet("easAccounts", null));
		assertEquals(Collections.singleton("user@acme.example"), device.getStringSet("easSynced", null)); // certificates checked, mail synced
		assertEquals(Arrays.asList("Office"), new Configuration(host.app).getVpnConfigurationNames());
		assertTrue(new DeviceSecurity(host.app).isDeviceOtpLocked());
		assertEquals(Arrays.asList(), new Configuration(host.app).listCertificates(2, 2));
		// The provisioning step records the e-mail address as its uninstall info.
		assertTrue(log(), log().contains("<action>provisioningsony</action><uninstallInfo>user@acme.example</uninstallInfo>"));
	}

	@Test
	public void refusedDeploymentsAndStepsAreAnsweredWithTheirError() throws Exception {
		// The local file path climbs out with "..", and the step refuses it while the deployment
		// runs, even though the deploy message itself is accepted.
		String deployment = deployment("<packagestep><action>copy</action><localfilepath>../outside.txt</localfilepath></packagestep>");
		// Three deploy messages go out in one batch, and their replies come back in order: D1 is
		// accepted, D0 is refused for having no sources, and the repeated D1 is refused while the
		// first is still running.
		host.server.queue(deployment + command("D0", "") + deployment); // the same deployment again while it runs
		assertTrue(host.server.awaitMessage("deploy", 10000).contains("<result code=\"1\">Ok</result><deployment id=\"D1\"/>"));
		assertTrue(host.server.awaitMessage("deploy", 10000).contains("<result code=\"-1\">Deployment contains no deploy sources</result>"));
		assertTrue(host.server.awaitMessage("deploy", 10000).contains("<result code=\"-1\">A deployment with the the same id is already in progress</result>"));
		String status = finished();
		assertTrue(status, status.contains("<status code=\"Error\">Invalid local file path in package step (-1)</status>"));
	}

	/** The installer answers a commit as Android does, with its status (Robolectric's leaves the status out). */
	@Implements(PackageInstaller.Session.class)
	public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
		@Implementation
		protected void commit(IntentSender statusReceiver) {
			try {
				statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, 0), null, null);
			} catch (IntentSender.SendIntentException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	@Config(shadows = InstallerSession.class)
	public void baseStepsDoTheirWorkOnADeviceOwnedDevice() throws Exception {
		ComponentName admin = DeviceAdminReceiver.getComponentName(host.app);
		shadowOf(dpm).setDeviceOwner(admin);
		tinyApk();
		try (OutputStream out = Files.newOutputStream(host.dir.resolve("files/w.png"))) {
			// A 2x2 PNG is enough for the setwallpaper step to decode and set.
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		deploy(step(1, null, "install", "tiny.apk", "<removable>false</removable>"),
				step(2, null, "configurewifi", null, "<ssid>Office</ssid><securitytype>3</securitytype><password>secret123</password>"),
				step(3, null, "setwallpaper", "w.png", ""),
				step(4, null, "showhideapplications", null, "<youtube>true</youtube><blacklist>com.example.x</blacklist>"),
				step(5, null, "accountmanagement", null, "<allowgoogle>false</allowgoogle>"));
		PackageInstaller installer = host.app.getPackageManager().getPackageInstaller();
		// Waits up to 20 s for exactly one installer session, whose package name comes from the
		// tiny apk.
		assertTrue(host.await(() -> installer.getAllSessions().size() == 1, 20000));
		assertEquals("com.example.tiny", installer.getAllSessions().get(0).getAppPackageName());
		String status = finished();
		assertFalse(status, status.contains("Error"));
		assertTrue(log(), log().contains("<uninstallInfo>com.example.tiny</uninstallInfo>"));
		assertTrue(host.await(() -> dpm.isUninstallBlocked(admin, "com.example.tiny"), 5000)); // set on the plugin's thread
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi configurations keep a passphrase in double quotes, so the password is compared
		// with its quotes.
		assertEquals("\"secret123\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
		assertNotNull(shadowOf(WallpaperManager.getInstance(host.app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// Setting youtube to true hides YouTube's package along with the blacklisted one. The log
		// lists both, YouTube first and separated by ';', as the uninstall info.
		assertTrue(dpm.isApplicationHidden(admin, "com.example.x") && dpm.isApplicationHidden(admin, "com.google.android.youtube"));
		assertArrayEquals(new String[] {"com.google"}, dpm.getAccountTypesWithManagementDisabled());
		assertTrue(log(), log().contains("<uninstallInfo>com.google.android.youtube;com.example.x</uninstallInfo>"));
	}

	@Test
	public void certificateStepsAskTheUserToInstallWhatTheyGet() throws Exception {
		p12("wifi");
		deploy(step(1, null, "installcertificate", "wifi.p12", "<type>p12</type><name>wifi</name><password>secret</password>"),
				step(2, null, "enrollwithca", null, "<enrollmenttype>scep</enrollmenttype><url>http://ca.acme.example/scep</url>"
						+ "<subject>CN=device</subject><pkcs12password>secret</pkcs12password><name>client</name>"));
		String status = finished();
		assertFalse(status, status.contains("Error"));
		assertTrue(log(), log().contains("<uninstallInfo>wifi</uninstallInfo></packagestep><packagestep><action>enrollwithca</action><uninstallInfo>client</uninstallInfo>"));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 7 carries the install intent. Its PKCS12 extra must load with
		// password secret, because KeyStore.load throws, and fails the test, on bad bytes or a
		// wrong password.
		Intent install = shadowOf(shadowOf(notifications).getNotification(7).contentIntent).getSavedIntent();
		KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(install.getByteArrayExtra("PKCS12")), "secret".toCharArray());
	}
}
