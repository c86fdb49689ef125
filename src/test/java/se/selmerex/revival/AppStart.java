package se.selmerex.revival;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.selmerex.revival.core.Engine;
import se.selmerex.revival.ui.ControlCenter;

/**
 * The app's start on its host: Robolectric loads the app from its manifest, creates RevivalApplication,
 * starts the launcher activity ControlCenter (which binds RevivalService), runs the main looper for a
 * while and prints what the screen shows and the engine's status.
 * Settings: -Drevival.lookup=<e-mail lookup base>, -Drevival.seconds=<run time>.
 */
public class AppStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			Host host = new Host(false);
			Activity screen = Robolectric.buildActivity(ControlCenter.class).setup().get();
			long seconds = Long.getLong("revival.seconds", 10);
			host.await(() -> false, seconds * 1000);
			StringBuilder shown = new StringBuilder();
			collect(screen.getWindow().getDecorView(), shown);
			System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + shown);
			Engine engine = Engine.getInstance();
			System.out.println("Engine status: " + (engine == null ? "not created" : engine.getStatus().getStatus())
					+ ", registered: " + Engine.isRegistered(host.app) + ", session: " + Engine.hasSession());
			host.stop();
		}

		private static void collect(View view, StringBuilder shown) {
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
