/*
 * Robolectric tests of enrollment started from the UI. With the device unenrolled, ControlCenter
 * starts Register, whose form is filled through its method dialog and text fields; tapping Enroll
 * starts SetupWizard, whose page text reports the outcome. The tests then check Engine's
 * registration state and settings, the error texts for a wrong PIN, an empty address and a second
 * enrollment while one is pending, and a silent enrollment from provisioning extras.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import se.selmerex.revival.Host;
import se.selmerex.revival.R;
import se.selmerex.revival.RegistrationReminder;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.EngineSettings;
import se.selmerex.revival.core.dm.DeviceAdminReceiver;
import se.selmerex.revival.enroll.umc.UMCManager;
import static android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE;
import se.selmerex.revival.ui.setup.SetupWizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnrollTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private Intent next(Class<?> type) throws Exception {
		// The one-element array carries the match out of the lambda. Non-matching started
		// activities are consumed while polling for up to 10000 ms.
		Intent[] found = new Intent[1];
		assertTrue(type.getSimpleName(), host.await(() -> {
			Intent i = shadowOf(host.app).getNextStartedActivity();
			if (i != null && type.getName().equals(i.getComponent().getClassName())) {
				found[0] = i;
			}
			return found[0] != null;
		}, 10000));
		return found[0];
	}

	/**
	 * The first services row reads "Enroll device" before enrollment and "Actions" after it.
	 */
	private static String firstRow(Activity controlCenter) {
		ListView list = controlCenter.findViewById(ResourceLocator.id.get(controlCenter, "ServicesView"));
		TextView label = list.getAdapter().getView(0, null, list).findViewById(ResourceLocator.id.get(controlCenter, "label"));
		return label.getText().toString();
	}

	/** From the launcher to the enrollment form. */
	private Activity form() throws Exception {
		// Building ControlCenter on an unenrolled device must start Register, which next() waits
		// for.
		Activity controlCenter = Robolectric.buildActivity(ControlCenter.class).setup().get();
		Activity form = Robolectric.buildActivity(Register.class, next(Register.class)).setup().get();
		assertEquals("Enroll device", firstRow(controlCenter));
		return form;
	}

	/** The user picks a method, types and taps Enroll; the setup wizard enrolls. */
	private Activity enroll(Activity form, int method, String server, String user, String password) throws Exception {
		form.findViewById(ResourceLocator.id.get(form, "ButtonMethod")).performClick();
		host.idle();
		// The item index chooses the enrollment method; the tests pass 0 with an e-mail address, 1
		// with a company code and 2 with a server and PIN.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method);
		// Pairs of view name and text, so the loop steps by two.
		String[] fields = {"EditServer", server, "EditUser", user, "EditPassword", password};
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) form.findViewById(ResourceLocator.id.get(form, fields[i]))).setText(fields[i + 1]);
		}
		RegistrationReminder.setReminder(host.app, true); // the reminder goes off while the user types
		form.findViewById(ResourceLocator.id.get(form, "ButtonEnroll")).performClick();
		return Robolectric.buildActivity(SetupWizard.class, next(SetupWizard.class)).setup().get();
	}

	private String pageText(Activity wizard) throws Exception {
		// The page text is read once the result image shows, or after 20000 ms if it never does.
		host.await(() -> wizard.findViewById(R.id.image_result).getVisibility() == android.view.View.VISIBLE, 20000);
		return ((TextView) wizard.findViewById(R.id.setup_page_text)).getText().toString();
	}

	@Test
	public void enrollsByServerAndPinAndNextStartShowsMainScreen() throws Exception {
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		Activity wizard = enroll(form(), 2, "127.0.0.1:" + host.server.port(), "", "1234");
		assertEquals("Operation succeeded", pageText(wizard));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		assertTrue(Engine.isRegistered(host.app));
		EngineSettings settings = Engine.getInstance().getSettings();
		// Joining uri and domain with "|" checks both in one assertion.
		assertEquals(host.serverAddress() + "|acme", settings.uri + "|" + settings.domain);
		assertFalse(settings.key.isEmpty());
		// The reminder set during enroll() must not be left scheduled once enrollment succeeds.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		Activity controlCenter = Robolectric.buildActivity(ControlCenter.class).setup().get();
		assertTrue(host.await(() -> "Actions".equals(firstRow(controlCenter)), 10000));
		// Drains every started activity; none may be Register once the device is enrolled.
		for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
			assertNotEquals(Register.class.getName(), i.getComponent().getClassName());
		}
	}

	@Test
	public void enrollsByCompanyCodeOnSamsungWithoutItsEnrollmentService() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		Activity wizard = enroll(form(), 1, "127.0.0.1:" + host.server.port(), "ACME", "1234");
		assertEquals("Operation succeeded", pageText(wizard));
		assertTrue(Engine.isRegistered(host.app));
		assertFalse(UMCManager.isDeviceEnrolled(host.app)); // not handed to Samsung's service
	}

	@Test
	public void enrollsByEmailThroughLookup() throws Exception {
		Activity wizard = enroll(form(), 0, "", "user@acme.example", "secret");
		assertEquals("Operation succeeded", pageText(wizard));
		// The lookup query sent before enrollment carries the typed credentials and a domain.
		String query = host.server.awaitMessage("queryhost", 5000);
		assertTrue(query, query.contains("<username>user@acme.example</username><password>secret</password><domain>acme</domain>"));
		assertTrue(Engine.isRegistered(host.app));
	}

	@Test
	public void wrongPinOrEmptyFieldShowsErrorAndStaysUnenrolled() throws Exception {
		Activity form = form();
		Activity wizard = enroll(form, 2, "127.0.0.1:" + host.server.port(), "", "4321");
		assertEquals("Authentication failed.\n\nCheck your settings and try again.", pageText(wizard));
		wizard.finish(); // back to the form
		// With no server and no user, enrollment fails before any connection is tried.
		wizard = enroll(form, 0, "", "", "secret");
		assertEquals("No host information provided. Can't connect to server.\n\nCheck your settings and try again.", pageText(wizard));
		assertFalse(Engine.isRegistered(host.app));
	}

	@Test
	public void secondEnrollmentWhileOneIsUnansweredShowsItIsRefused() throws Exception {
		// Port 0 takes a free port. The socket accepts but never answers, so the first enrollment
		// stays pending; accept gives up after 10000 ms.
		ServerSocket silent = new ServerSocket(0);
		silent.setSoTimeout(10000);
		Activity form = form();
		Activity wizard = enroll(form, 2, "127.0.0.1:" + silent.getLocalPort(), "", "1234");
		Socket first = silent.accept(); // the first enrollment waits for its answer
		wizard.finish(); // the user goes back and taps Enroll again
		wizard = enroll(form, 2, "127.0.0.1:" + host.server.port(), "", "1234");
		assertEquals("Enrollment in progress.\n\nCheck your settings and try again.", pageText(wizard));
		first.close();
		silent.close();
	}

	@Test
	public void enrollsSilentlyFromProvisioningExtras() throws Exception {
		// The app must be device owner before the provisioning-complete broadcast. The extras
		// bundle then enrolls it with no form or wizard.
		shadowOf(host.app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DeviceAdminReceiver.getComponentName(host.app));
		PersistableBundle extras = new PersistableBundle();
		extras.putString("sdm_server_url", "http://127.0.0.1:" + host.server.port());
		extras.putString("sdm_password", "1234");
		extras.putString("sdm_enrollment_type", "server");
		extras.putBoolean("sdm_silent_enroll", true);
		host.app.sendBroadcast(new Intent(ACTION_PROFILE_PROVISIONING_COMPLETE)
				.setComponent(DeviceAdminReceiver.getComponentName(host.app))
				.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		assertTrue(Engine.isRegistered(host.app));
	}
}
