package se.selmerex.revival;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.event.EventManager;
import se.selmerex.revival.plugin.deployment.mail.SamsungClientAES;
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
	private final Map<String, Service> services = new HashMap<>();

	public Host(boolean withServer) throws Exception {
		dir = Files.createTempDirectory("revival-server");
		// Port 0 lets the server take a free port. serverAddress and revival.lookup use the port
		// it got.
		server = withServer ? ManagementServer.start(0, dir) : null;
		if (server != null) {
			// A JVM-wide property: it stays set for later tests in the same JVM.
			System.setProperty("revival.lookup", "http://127.0.0.1:" + server.port() + "/api/find?keyword=");
		}
		Engine.createInstance(); // a new process has no engine yet (the class lives on between tests)
		RevivalApplication.setSetWizardRunning(false); // nor the statics an earlier test's app left behind
		ReflectionHelpers.setStaticField(RevivalService.class, "isForeground", false);
		ReflectionHelpers.setStaticField(ActionManager.class, "instance", null);
		ReflectionHelpers.setStaticField(EventManager.class, "eventManager", null);
		ReflectionHelpers.setStaticField(SamsungClientAES.class, "instance", null);
		service(); // bound to as soon as the app asks
	}

	public String serverAddress() {
		return "127.0.0.1:" + server.port() + "/revival";
	}

	public RevivalService service() {
		if (service == null) {
			service = Robolectric.buildService(RevivalService.class).create();
			IBinder binder = service.get().onBind(new Intent(app, RevivalService.class));
			// The service is created and bound once per Host, so bindService hands out the
			// instance that idle delivers start commands to.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RevivalService.class), binder);
		}
		return service.get();
	}

	/** Delivers started-service intents and enqueued job work, and runs what waits on the main looper. */
	public void idle() throws Exception {
		Intent intent;
		// Order: started intents, then job work, then the looper. Anything the looper run starts
		// waits for the next idle call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startCommand(intent.getComponent().getClassName(), intent);
		}
		while (!Jobs.work.isEmpty()) {
			// Taken from the front, so work runs in enqueue order.
			Object[] work = Jobs.work.remove(0);
			startCommand((String) work[0], (Intent) work[1]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startCommand(String serviceClass, Intent intent) throws Exception {
		if (RevivalService.class.getName().equals(serviceClass)) {
			service().onStartCommand(intent, 0, 1);
		} else {
			Service other = services.get(serviceClass);
			if (other == null) {
				// Other services are created on their first intent and reused. stop never destroys
				// them.
				services.put(serviceClass, other = Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class)).create().get());
			}
			other.onStartCommand(intent, 0, 1);
		}
	}

	/** JobScheduler that keeps the work a JobIntentService is given, for the host to hand on. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		/**
		 * Static and thread-safe because jobs may be enqueued from worker threads while idle
		 * drains the list.
		 */
		static final List<Object[]> work = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem item) {
			// Keeps the service class and intent. The shadow's own enqueue still runs and decides
			// the result.
			work.add(new Object[] { job.getService().getClassName(), item.getIntent() });
			return super.enqueue(job, item);
		}
	}

	/** A phone that lets a work profile be made (Robolectric's device policy service allows no provisioning). */
	@Implements(DevicePolicyManager.class)
	public static class Device extends ShadowDevicePolicyManager {
		@Implementation
		protected boolean isProvisioningAllowed(String action) {
			// Only managed-profile provisioning is allowed. Every other action stays refused.
			return DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(action);
		}
	}

	/** Enrolls by server address and PIN through the bound service and waits for the session. */
	public IRevivalService enroll() throws Exception {
		IRevivalService bound = IRevivalService.Stub.asInterface(service().onBind(new Intent()));
		bound.enroll(new EnrollmentInfo(2, serverAddress(), new Credentials("", "1234", ""), false, false));
		// Waits up to 20 s, running idle about every 50 ms.
		if (!await(() -> Engine.hasSession(), 20000)) {
			throw new AssertionError("no session after enrolling");
		}
		return bound;
	}

	/**
	 * The condition is checked after each idle until ms have passed. 5000 gives at most about 100
	 * rounds.
	 */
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
		// The list is static and would otherwise reach the next test's host.
		Jobs.work.clear();
		// The engine exists because the constructor created it.
		Engine.getInstance().uninitialize();
		if (server != null) {
			server.stop();
		}
	}
}
