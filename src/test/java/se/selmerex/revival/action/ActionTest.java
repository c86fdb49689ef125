package se.selmerex.revival.action;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.selmerex.revival.Host;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.event.EventManager;
import se.selmerex.revival.ui.Actions;
import se.selmerex.revival.ui.ControlCenter;
import se.selmerex.revival.ui.Policies;
import se.selmerex.revival.ui.SystemAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	private static final String ENGINE = "398B5329-1440-44B4-BFE5-8FA2C5AD9B93";
	private Host host;
	private ActionManager actions;

	@Before
	public void setUp() throws Exception {
		// A server is needed so enroll can reach a session.
		host = new Host(true);
		actions = ActionManager.getInstance(host.app);
		// By default the app counts as being in the background.
		uiShowing(false);
	}

	/** The host's process list: whether the user looks at the agent's screens. */
	private void uiShowing(boolean showing) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), Process.myPid(), null);
		// SERVICE importance means no agent screen is in front, and FOREGROUND means one is.
		process.importance = showing ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void setDeviceAdmin(boolean enabled) throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (enabled) {
			shadowOf(dpm).setActiveAdmin(DeviceAdminReceiver.getComponentName(host.app));
		} else {
			dpm.removeActiveAdmin(DeviceAdminReceiver.getComponentName(host.app));
		}
		// The admin change is also announced by broadcast, which the receiver gets on idle.
		host.app.sendBroadcast(new Intent(enabled ? "android.app.action.DEVICE_ADMIN_ENABLED"
				: "android.app.action.DEVICE_ADMIN_DISABLED").setClass(host.app, DeviceAdminReceiver.class));
		host.idle();
	}

	@Test
	public void deviceAdminActionIsListedDoneAndLeaves() throws Exception {
		host.enroll();
		// One action is expected after enrolling. It must go once device admin is enabled below.
		assertTrue(host.await(() -> actions.getPendingActionCount() == 1, 10000));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("1 pending actions", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
		Actions screen = Robolectric.buildActivity(Actions.class).setup().get();
		ListView list = screen.findViewById(se.selmerex.revival.R.id.listviewgeneral);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.performItemClick(null, 0, 0));
		assertEquals(Policies.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		setDeviceAdmin(true);
		// The open list must update on its own, without being rebuilt.
		assertTrue(host.await(() -> list.getAdapter().getCount() == 0, 5000));
		assertEquals(0, actions.getPendingActionCount());
		assertEquals(0, nm.getActiveNotifications().length);
	}

	/** The user answers the pending-actions dialog that the app started. */
	private void answer(boolean yes) throws Exception {
		// Must follow right after the app starts the dialog, since it takes the next started
		// activity.
		Intent dialog = shadowOf(host.app).getNextStartedActivity();
		assertEquals(SystemAlertDialog.class.getName(), dialog.getComponent().getClassName());
		ActivityController<SystemAlertDialog> controller = Robolectric.buildActivity(SystemAlertDialog.class, dialog).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		// Destroying the activity and idling again runs what closing the dialog scheduled.
		controller.destroy();
		host.idle();
	}

	@Test
	public void userPresentAsksAndAnswerOpensListOrRemindsLater() throws Exception {
		assertTrue(actions.addAction(new DeviceAdminAction()));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, nm.getActiveNotifications().length);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23); // the dialog needs a device before Android 7
		ShadowSettings.setCanDrawOverlays(true);
		try {
			host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			host.idle();
			// The notification is withdrawn while the dialog asks.
			assertEquals(0, nm.getActiveNotifications().length);
			answer(false);
			// A "no" answer is a reminder for later, so the notification comes back.
			assertTrue(host.await(() -> nm.getActiveNotifications().length == 1, 5000));
			host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
			host.idle();
			answer(true);
			Intent[] opened = new Intent[1];
			// A one-element array so the lambda can keep the intent it found.
			assertTrue(host.await(() -> (opened[0] = shadowOf(host.app).getNextStartedActivity()) != null, 5000));
			assertEquals(ControlCenter.class.getName(), opened[0].getComponent().getClassName());
			assertEquals(Actions.class.getName(), opened[0].getStringExtra(ControlCenter.CHILD_ACTIVITY));
		} finally {
			// Restored in finally because SDK_INT is static and outlives this test.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void downloadedUpdateMakesInstallActionAndStaleFileIsDropped() throws Exception {
		host.enroll();
		PackageInfo installed = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
		installed.versionName = "5.6.0"; // the agent's build (5.6.1) is newer than the one installed
		Settings.Secure.putInt(host.app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		Files.createDirectories(host.dir.resolve("files/updates"));
		// Only the install intent's data and type are checked, not the file's contents.
		Files.copy(Paths.get("target/resources.ap_"), host.dir.resolve("files/updates/revival.apk"));
		host.server.queue("<message method=\"updaterevival\" dest=\"" + ENGINE + "\" reply=\"true\"><payload><component type=\"apk\" "
				+ "version=\"5.6.1\"><file path=\"root/updates\" name=\"revival.apk\"/></component></payload></message>");
		assertNotNull(host.server.awaitMessage("updaterevival", 20000)); // the reply once downloaded
		File update = Engine.getInstance().getRevivalUpdatePath(true);
		assertEquals(1, actions.getPendingActions(Action.CATEGORY_SYSTEM).length); // made before the reply
		ListView list = Robolectric.buildActivity(Actions.class).setup().get().findViewById(se.selmerex.revival.R.id.listviewgeneral);
		// The update action may be first or second in the list, so its position is looked up.
		int position = list.getItemAtPosition(0) instanceof UpdateRevivalAction ? 0 : 1;
		assertTrue(list.performItemClick(null, position, 0));
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Uri.fromFile(update), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		installed.versionName = "5.6.1"; // installed: the file is stale now
		// null, not an empty array, once no action is left.
		assertNull(actions.getPendingActions(Action.CATEGORY_SYSTEM));
		assertFalse(update.exists());
	}

	@Test
	public void deviceAdminDisabledWhileRegisteredIsReportedAndSoIsReEnabling() throws Exception {
		setDeviceAdmin(true);
		host.enroll();
		setDeviceAdmin(false);
		String event = host.server.awaitMessage("deviceevent", 10000);
		assertTrue(event, event.contains("code=\"65537\"") && event.contains("<new>false</new><old>true</old>"));
		setDeviceAdmin(true);
		event = host.server.awaitMessage("deviceevent", 10000);
		assertTrue(event, event.contains("<new>true</new><old>false</old>"));
	}

	@Test
	public void samsungKnoxLicenceActionIsRefusedAndRefusalShown() throws Exception {
		// With both set, enabling device admin leaves a Knox licence action pending.
		ShadowBuild.setManufacturer("samsung");
		shadowOf(host.app).setSystemService("enterprise_policy", new EnterpriseDeviceManager(host.app));
		host.enroll();
		setDeviceAdmin(true);
		Action[] pending = actions.getPendingActions();
		assertEquals(1, pending.length);
		assertTrue(pending[0] instanceof SamsungKnoxLicenseAction);
		ListView list = Robolectric.buildActivity(Actions.class).setup().get().findViewById(se.selmerex.revival.R.id.listviewgeneral);
		assertTrue(list.performItemClick(null, 0, 0));
		host.idle();
		assertEquals("The Samsung Knox licence was not activated (error 201)", ShadowToast.getTextOfLatestToast());
		// A refused licence keeps the action pending.
		assertEquals(1, actions.getPendingActionCount());
	}

	@Test
	public void actionWhoseConditionIsMetIsRefusedAndDuplicateReplaced() throws Exception {
		List<Integer> changes = new ArrayList<>();
		actions.addListener((action, whatChanged) -> changes.add(whatChanged));
		assertTrue(actions.addAction(new DeviceAdminAction()));
		// The second add replaces the first: the count stays 1 and the listener sees change 1,
		// then 2.
		assertTrue(actions.addAction(new DeviceAdminAction()));
		assertEquals(1, actions.getPendingActionCount());
		assertEquals(Arrays.asList(1, 2), changes);
		setDeviceAdmin(true);
		// Once device admin is on, adding the action is refused.
		assertFalse(actions.addAction(new DeviceAdminAction()));
	}

	@Test
	public void eventsLoggedOfflineGoOutOnSessionNewestOnlyAndOnce() throws Exception {
		EventManager.create(host.app);
		EventManager.getInstance().logEvent(EventManager.EVENT_DEVICEADMIN, false, true);
		// Keeps the two events apart in time so the newer one can be told apart.
		Thread.sleep(5);
		EventManager.getInstance().logEvent(EventManager.EVENT_DEVICEADMIN, true, false);
		host.enroll();
		String event = host.server.awaitMessage("deviceevent", 10000);
		assertTrue(event, event.contains("<new>true</new><old>false</old>"));
		// A second event within 1 s would mean the older event, or a repeat, went out.
		assertNull(host.server.awaitMessage("deviceevent", 1000));
		assertFalse(EventManager.getInstance().hasEvents());
	}

	@Test
	public void storesOpeningAFreshDatabaseAtOnceEachFindTheirTables() throws Exception {
		// Ten rounds give the concurrent first open several chances to go wrong.
		for (int round = 0; round < 10; round++) {
			host.app.deleteDatabase("revival.db");
			ExecutorService threads = Executors.newFixedThreadPool(4);
			// The latch releases all four threads together, so they open the fresh database at
			// once.
			CountDownLatch start = new CountDownLatch(1);
			List<Future<Integer>> counts = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				counts.add(threads.submit(() -> { start.await(); return new ActionStore(host.app).getPendingActionCount(); }));
			}
			start.countDown();
			for (Future<Integer> count : counts) {
				assertEquals(0, (int) count.get()); // -1: the store's database failed to open
			}
			threads.shutdown();
		}
	}
}
