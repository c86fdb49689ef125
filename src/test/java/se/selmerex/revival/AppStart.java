package se.selmerex.revival;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.selmerex.revival.core.Engine;
import se.selmerex.revival.ui.ControlCenter;
import se.selmerex.revival.ui.Register;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host: Robolectric loads the app from its manifest, creates RevivalApplication,
 * starts the launcher activity ControlCenter (which binds RevivalService), runs the main looper for a
 * while and prints what the screen shows and the engine's status.
 * Settings: -Drevival.lookup=<e-mail lookup base>, -Drevival.seconds=<run time>, and
 * -Drevival.enroll=<server>,<PIN> to type them into the enrollment form as a user would.
 */
public class AppStart {
	public static void main(String[] args) {
		// Runs the Robolectric test as a plain program, with exit code 1 on any failure.
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			// Without a server Host sets no revival.lookup, so the lookup comes from the command
			// line.
			Host host = new Host(false);
			Activity screen = Robolectric.buildActivity(ControlCenter.class).setup().get();
			// An unset property splits to [""], length 1, so nothing is typed.
			String[] enroll = System.getProperty("revival.enroll", "").split(",");
			// Default 10 seconds. -Drevival.seconds=30 gives 30000 ms.
			long end = System.currentTimeMillis() + Long.getLong("revival.seconds", 10) * 1000;
			while (System.currentTimeMillis() < end) {
				host.idle();
				Intent started = shadowOf(host.app).getNextStartedActivity(); // the host shows what the app starts
				// Only the app's own activities are built. Intents for other packages are dropped.
				if (started != null && host.app.getPackageName().equals(started.getComponent().getPackageName())) {
					screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
							.asSubclass(Activity.class), started).setup().get();
					System.out.println("Opened " + screen.getClass().getSimpleName());
					if (screen instanceof Register && enroll.length == 2) {
						type(host, screen, enroll[0], enroll[1]);
					}
				}
				// Real time passes between rounds so background threads and network replies can
				// arrive.
				Thread.sleep(100);
			}
			StringBuilder shown = new StringBuilder();
			// Prints the screen opened last, which may not be ControlCenter.
			collect(screen.getWindow().getDecorView(), shown);
			System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + shown);
			Engine engine = Engine.getInstance();
			System.out.println("Engine status: " + (engine == null ? "not created" : engine.getStatus().getStatus())
					+ ", registered: " + Engine.isRegistered(host.app) + ", session: " + Engine.hasSession());
			host.stop();
		}

		/** The user enrolls with server address and PIN (-Drevival.enroll=127.0.0.1:18080,1234). */
		private static void type(Host host, Activity form, String server, String pin) throws Exception {
			form.findViewById(ResourceLocator.id.get(form, "ButtonMethod")).performClick();
			// Idle lets the click show the dialog before an item is picked from it.
			host.idle();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			((EditText) form.findViewById(ResourceLocator.id.get(form, "EditServer"))).setText(server);
			((EditText) form.findViewById(ResourceLocator.id.get(form, "EditPassword"))).setText(pin);
			form.findViewById(ResourceLocator.id.get(form, "ButtonEnroll")).performClick();
		}

		private static void collect(View view, StringBuilder shown) {
			// Views that are not visible are skipped together with all their descendants.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				shown.append("\n  ").append(((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					collect(((ViewGroup) view).getChildAt(i), shown);
				}
			}
		}
	}
}
