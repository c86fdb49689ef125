/*
 * Robolectric tests of the main screen and the screens reached from it, run against a Host whose
 * test server answers the engine. setUp enrolls through the service's binder and waits for the
 * engine session and both queryhost messages. It then builds ControlCenter and waits for the
 * online status, so every test starts connected and enrolled. Helpers flatten views into
 * '|'-separated text so whole rows and screens can be compared as strings. open follows the next
 * started-activity intent, so it must come right after the click that starts that activity.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.action.ActionCallbackReceiver;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.enroll.EnrollmentInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlCenterTest {
	/**
	 * Sent as the dest attribute of the deploy message that deploy() queues.
	 */
	private static final String DEPLOYMENT = "3F211D53-71FA-42D6-AEAF-63D19A140C03";
	private Host host;
	private ControlCenter screen;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		// Binds the host's service and wraps the binder in the AIDL proxy, so enrollment goes
		// through the same interface a client uses rather than through the UI.
		IRevivalService service = IRevivalService.Stub.asInterface(host.service().onBind(new Intent()));
		// The password 1234 is the one the test server accepts; EnrollTest shows 4321 failing
		// authentication.
		service.enroll(new EnrollmentInfo(2, host.serverAddress(), new Credentials("", "1234", ""), false, false));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		assertNotNull(host.server.awaitMessage("queryhost", 5000)); // enrollment
		assertNotNull(host.server.awaitMessage("queryhost", 5000)); // session
		// setup() runs the activity far enough to create its options menu, which status() reads.
		screen = Robolectric.buildActivity(ControlCenter.class).setup().get();
		assertTrue(host.await(() -> status().equals("Online (acme)"), 5000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Every status check depends on this view being the action view of options-menu item 0;
	 * reordering the menu breaks them all.
	 */
	private String status() {
		return ((TextView) findStatus()).getText().toString();
	}

	private View findStatus() {
		return shadowOf(screen).getOptionsMenu().getItem(0).getActionView().findViewById(R.id.status_text);
	}

	/** The texts a view shows, '|' between them. */
	private static String text(View view) {
		// For a visible 'Actions' label followed by a visible 'Done' label the result is
		// '|Actions|Done'; a view that shows nothing gives an empty string.
		StringBuilder shown = new StringBuilder();
		collect(view, shown);
		return shown.toString();
	}

	/**
	 * Depth-first walk. A view that is not VISIBLE is skipped together with all its children, and
	 * empty texts add nothing. Buttons are TextViews, so their labels are collected too.
	 */
	private static void collect(View view, StringBuilder shown) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			shown.append('|').append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), shown);
	}

	/** Each row of a list as its texts, one row a line. */
	private static String rows(ListView list) {
		// Each row is built fresh from the adapter with no convertView, so it reflects the
		// adapter's current data. The result ends in a newline, even after the last row, and is
		// empty for an empty adapter.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(text(list.getAdapter().getView(i, null, list))).append('\n');
		return rows.toString();
	}

	private ListView services() {
		return screen.findViewById(R.id.ServicesView);
	}

	/**
	 * Takes the next intent the application started, asserts that it targets screenClass, and
	 * builds that activity from it. Each call consumes one intent, so calls must follow the clicks
	 * in the same order.
	 */
	private <T extends Activity> T open(Class<T> screenClass) {
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(screenClass.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screenClass, next).setup().get();
	}

	/**
	 * Writes package P1 into the host's packages directory and queues a deploy of D1 that uses it.
	 * extra is spliced into the deployment element ahead of its sources, for example a
	 * finalmessage.
	 */
	private void deploy(String extra) throws Exception {
		Files.writeString(host.dir.resolve("packages/P1.xml"), "<package id=\"P1\" name=\"Notes\"/>");
		host.server.queue("<message method=\"deploy\" dest=\"" + DEPLOYMENT + "\" reply=\"true\"><payload><deployment id=\"D1\" "
				+ "name=\"Office\" log=\"true\">" + extra + "<sources><deploysource type=\"package\" id=\"P1\" name=\"Notes\"/>"
				+ "</sources></deployment></payload></message>");
		// The saved deployment file appearing, within 10 s, is what shows that the deploy was
		// handled.
		File saved = new File(host.app.getFilesDir(), "revival.deployment.xml");
		assertTrue(host.await(() -> saved.exists(), 10000));
	}

	@Test
	public void controlCenterFollowsEngineEventsAndMenu() throws Exception {
		// Online, the list has two rows, Actions with a count and Documents. The \d+ lets any
		// count pass.
		assertTrue(rows(services()).matches("\\|Actions\\|\\d+ pending actions\n\\|Documents\\|Documents shared with you\n"));
		assertEquals("Reconnect", shadowOf(screen).getOptionsMenu().findItem(R.id.action_connect).getTitle());
		// Reconnect must send a new queryhost that carries a key before the status comes back
		// online.
		shadowOf(screen).clickMenuItem(R.id.action_connect);
		String query = host.server.awaitMessage("queryhost", 10000);
		assertTrue(query, query.contains("<key>"));
		assertTrue(host.await(() -> status().equals("Online (acme)"), 10000));

		// The service is stopped directly, so the screen must notice on its own: the status reads
		// Stopped and the first row becomes a start row.
		ControlCenter.getRevivalServiceInstance().stop();
		assertTrue(host.await(() -> status().equals("Stopped"), 5000));
		assertTrue(rows(services()).startsWith("|Start Snow|"));
		// Tapping the start row restarts the engine and brings back the Actions row.
		shadowOf(services()).performItemClick(0);
		assertTrue(host.await(() -> status().equals("Online (acme)"), 10000));
		assertTrue(rows(services()).startsWith("|Actions|"));

		// The same activity must relabel its list in Swedish after the locale change, without
		// being rebuilt.
		Engine.setLocale(screen, new Locale("sv", "SE"));
		assertTrue(host.await(() -> rows(services()).startsWith("|Åtgärder|"), 5000));
		// A selective wipe from the server unregisters the device. Afterwards the status, and the
		// only remaining row, ask to enroll again, in Swedish.
		host.server.queue("<message method=\"selectivewipe\" dest=\"398B5329-1440-44B4-BFE5-8FA2C5AD9B93\" reply=\"true\">"
				+ "<payload><wipe><option>0</option></wipe></payload></message>");
		assertTrue(host.await(() -> status().equals("inte registrerad"), 10000));
		assertEquals("|Registrera enheten|Registrera enheten hos din organisation\n", rows(services()));
	}

	@Test
	public void settingsLeadToStatusVersionLanguageLogAndAbout() throws Exception {
		// The deployment gives the status screen a Deployments section to check.
		deploy("");
		shadowOf(screen).clickMenuItem(R.id.action_settings);
		Settings settings = open(Settings.class);
		ListView items = settings.findViewById(android.R.id.list);
		// Settings items by position: 0 status, 1 log, 2 versions, 3 language, 4 about.
		shadowOf(items).performItemClick(0);
		ListView status = open(CurrentStatus.class).findViewById(R.id.listviewgeneral);
		assertTrue(rows(status), rows(status).contains("|Session|Yes\n|Domain|acme\n"));
		// The package file written by deploy has no steps, and the deployment row reports exactly
		// that.
		assertTrue(rows(status), rows(status).contains("|Deployments\n|Office|Notes|No package steps found in package (-1)|"));
		// The status list is live: stopping the service must update its rows without reopening the
		// screen.
		ControlCenter.getRevivalServiceInstance().stop();
		assertTrue(host.await(() -> rows(status).contains("|Running|No\n|Session|No\n|Domain|n/a\n"), 5000));

		shadowOf(items).performItemClick(2);
		ListView versions = open(VersionInformation.class).findViewById(R.id.listviewgeneral);
		assertTrue(rows(versions), rows(versions).contains("|Main application|Management engine|Version 5.6.1 (561)\n"));
		assertTrue(rows(versions), rows(versions).matches("(?s).*\\|Plugins\n\\|Deployment\\|.*\n\\|Policy enforcement\\|.*\n\\|Storage\\|.*"));
		shadowOf(items).performItemClick(1);
		open(Log.class);
		shadowOf(items).performItemClick(4);
		assertFalse(open(About.class).getIntent().hasExtra(Settings.FACTORY_RESET));
		// The long-click listener is called directly for position 4; it returns true and opens
		// About with the factory-reset extra.
		assertTrue(items.getOnItemLongClickListener().onItemLongClick(items, null, 4, 4));
		assertTrue(open(About.class).getIntent().getBooleanExtra(Settings.FACTORY_RESET, false));

		// Language is started for a result, so its intent is taken from the settings activity
		// rather than from the application queue.
		shadowOf(items).performItemClick(3);
		Intent choose = shadowOf(settings).getNextStartedActivityForResult().intent;
		Language language = Robolectric.buildActivity(Language.class, choose).setup().get();
		ListView languages = language.findViewById(android.R.id.list);
		assertEquals("|English\n|Svenska\n", rows(languages));
		// Choosing Svenska finishes the chooser. Passing its result code back to Settings makes
		// Settings finish and start again, now showing Swedish labels.
		shadowOf(languages).performItemClick(1);
		assertTrue(language.isFinishing());
		shadowOf(settings).receiveResult(choose, shadowOf(language).getResultCode(), null);
		assertTrue(settings.isFinishing());
		Settings again = open(Settings.class);
		assertTrue(text(again.getWindow().getDecorView()), text(again.getWindow().getDecorView()).contains("|Visa logg|"));
	}

	@Test
	public void logShowsResetsAndMailsTheEngineLogAndAboutShowsVersion() throws Exception {
		// Built directly, not from a menu; the log already holds the session entry made during
		// setUp.
		Log log = Robolectric.buildActivity(Log.class).setup().get();
		TextView text = log.findViewById(R.id.logtext);
		assertTrue(text.getText().toString().contains("Session established"));
		// The reset clears the view. The entry written after it must be the last line of the
		// mailed text, so the mail reads the log again rather than copying the view.
		shadowOf(log).clickMenuItem(R.id.action_resetlog);
		assertEquals("", text.getText().toString());
		Engine.getInstance().writeToRevivalLog(5, "after reset", "Test");
		shadowOf(log).clickMenuItem(R.id.action_emaillog);
		// The mail goes through a chooser, whose started intent wraps the ACTION_SEND intent in
		// EXTRA_INTENT.
		Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Snow log", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// writeToRevivalLog(5, "after reset", "Test") appears in the log as "[Test] after reset".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).trim().endsWith("[Test] after reset"));

		About about = Robolectric.buildActivity(About.class).setup().get();
		assertTrue(text(about.getWindow().getDecorView()).startsWith("|Snow|Version 5.6.1 (5.6.1)|"));
		// With the factory-reset extra, About also offers the reset.
		about = Robolectric.buildActivity(About.class, new Intent().putExtra(Settings.FACTORY_RESET, true)).setup().get();
		assertTrue(text(about.getWindow().getDecorView()).contains("|Reset Snow to factory settings"));
	}

	@Test
	public void alertNotificationsAndToastShowWithTheirLayouts() throws Exception {
		// Given to showDialog; after the user answers, the first broadcast carries ALERT_RESULT.
		Intent callback = new Intent(host.app, ActionCallbackReceiver.class);
		ShadowSettings.setCanDrawOverlays(true);
		// SDK_INT is a static field, so the finally block restores it; otherwise the fake value
		// would leak into later tests in the same JVM.
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23); // the code shows it only before Android 7
		try {
			assertFalse(SystemAlertDialog.showDialog(host.app, "Title", "Text", 1, callback)); // the app is in front
			// Reporting the app's own process as cached puts it in the background, so this second
			// call starts the alert activity and returns true.
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(),
					android.os.Process.myPid(), null);
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
			shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
			assertTrue(SystemAlertDialog.showDialog(host.app, "Title", "Text", 1, callback));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The alert activity is built from the intent that showDialog started; its dialog is the
		// latest one shown.
		ActivityController<SystemAlertDialog> alert = Robolectric.buildActivity(SystemAlertDialog.class,
				shadowOf(host.app).getNextStartedActivity()).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title|Text|Yes|Not now", shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() + "|"
				+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "|" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// While this dialog is up, no second one may be shown.
		assertFalse(SystemAlertDialog.canShowDialog(host.app));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click, after which the activity is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.get().isFinishing());
		alert.destroy();
		// The first broadcast recorded in this test carries the answer: RESULT_OK for Yes.
		Intent result = shadowOf(host.app).getBroadcastIntents().get(0);
		assertEquals(SystemAlertDialog.RESULT_OK, result.getIntExtra(SystemAlertDialog.ALERT_RESULT, 0));

		// A deployment that has a final message must post a notification with that text.
		deploy("<finalmessage>All done</finalmessage>");
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.await(() -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> "All done".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), 5000));
		// The install-failed notification uses a custom content view; inflating it must show the
		// title and the app name.
		UserInteract.setAppInstallNotification(host.app, UserInteract.NOTIFY_APP_INSTALL_FAILED, "Install failed", "Notes", null, new Intent());
		Notification install = shadowOf(notifications).getNotification(UserInteract.ID_APP_INSTALL);
		assertEquals("|Install failed|Notes", text(install.contentView.apply(host.app, null)));

		shadowOf(services()).performItemClick(1); // Documents, none shared
		// The toast has a custom view, so the texts of that view are compared, not a plain
		// message.
		assertEquals("|No documents", text(ShadowToast.getLatestToast().getView()));
	}
}
