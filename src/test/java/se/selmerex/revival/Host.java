package se.selmerex.revival;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.standin.ManagementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves to the test: it creates RevivalService when
 * it is started or bound, hands it the intents the app starts it with, and runs the main looper.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ManagementServer server;
	public final Path dir;
	private ServiceController<RevivalService> service;

	public Host(boolean withServer) throws Exception {
		dir = Files.createTempDirectory("revival-server");
		server = withServer ? ManagementServer.start(0, dir) : null;
		if (server != null) {
			System.setProperty("revival.lookup", "http://127.0.0.1:" + server.port() + "/api/find?keyword=");
		}
		service(); // bound to as soon as the app asks
	}

	public String serverAddress() {
		return "127.0.0.1:" + server.port() + "/revival";
	}

	public RevivalService service() {
		if (service == null) {
			service = Robolectric.buildService(RevivalService.class).create();
			IBinder binder = service.get().onBind(new Intent(app, RevivalService.class));
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RevivalService.class), binder);
		}
		return service.get();
	}

	/** Delivers started-service intents and runs what waits on the main looper. */
	public void idle() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (RevivalService.class.getName().equals(intent.getComponent().getClassName())) {
				service().onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean await(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public Engine engine() {
		return Engine.getInstance();
	}

	public void stop() {
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}
}
