/*
 * Runs the device-management agent as a singleton. initialize builds the settings, logger, plugin
 * manager, network watcher, pending-message store, server connection and three single-thread
 * executors; start then loads the plugins, opens a session and announces readiness. Server
 * messages arrive through onRevivalMessage, and routeMessage sends each one to the engine's own
 * handler on the worker thread, to plugins, or back to the server. Server-bound messages wait in
 * memory or in the pending store until the static, lock-guarded session id is set, and setting it
 * fires events and flushes what waited. Enrollment uses a separate connection whose settings reply
 * is merged into the stored settings XML before a normal session starts.
 */
package se.selmerex.revival.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.selmerex.revival.DeferredMessageQueue;
import se.selmerex.revival.DeviceId;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.Logger;
import se.selmerex.revival.OnRevivalMessageListener;
import se.selmerex.revival.RemoteFileCopyInfo;
import se.selmerex.revival.RemoteFileCopyResult;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.SystemError;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.UpdateRevivalAction;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.deviceinfo.DeviceInfoRevival;
import se.selmerex.revival.deviceinfo.DeviceInfoTree;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.event.EventInfo;
import se.selmerex.revival.event.EventManager;
import se.selmerex.revival.event.OnAlertEventListener;
import se.selmerex.revival.fcm.FcmMessagingService;
import se.selmerex.revival.fcm.FcmToken;
import se.selmerex.revival.gcm.GcmManager;
import se.selmerex.revival.gcm.OnGcmRegisterResponseListener;
import se.selmerex.revival.license.SamsungLicenseManager;
import se.selmerex.revival.owner.OwnerInfo;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.work.WorkManager;
import se.selmerex.revival.work.WorkManagerListener;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

/**
 * The Revival engine: routes messages between the management server (through
 * RevivalConnection), the plugins and the UI, and keeps the engine settings.
 */
public class Engine implements OnRevivalMessageListener, OnRevivalConnectionEventListener,
		OnNetworkConnectionEventListener, WorkManagerListener {

	/**
	 * Event kinds passed to the listener as the first argument of onEngineEvent.
	 */
	public static final int EVENT_STATUS = 1;
	public static final int EVENT_SESSION = 3;
	public static final int EVENT_REGISTRATION = 4;
	public static final int EVENT_LANGUAGE = 6;
	public static final int EVENT_AUTHENTICATION_TOKEN = 7;

	/**
	 * Sent as the version attribute of every revival XML header.
	 */
	private static final String VERSION = "5.6.1";
	/**
	 * Settings XML in the app's files directory; unenroll deletes it, and loadSettings falls back
	 * to defaults when it is missing.
	 */
	private static final String SETTINGS_FILE = "revival.engine.xml";
	private static final String LOG_FILE = "revival.engine.log";
	private static final String UPDATE_FILE = "revival.update.apk";
	private static final String PREFERENCES = "revival.engine";
	/**
	 * Plugin classes loaded by name on each start; one that fails to load is logged and skipped,
	 * and the others still load.
	 */
	private static final String[] PLUGINS = {
		"se.selmerex.revival.plugin.deployment.DeploymentPlugin",
		"se.selmerex.revival.plugin.policyenforcement.PolicyEnforcementPlugin",
		"se.selmerex.revival.plugin.storage.StoragePlugin" };

	/**
	 * getInstance returns null until createInstance runs.
	 */
	private static Engine instance = null;
	/**
	 * True only while uninitialize or stop runs; volatile because isShuttingDown reads it without
	 * a lock.
	 */
	private static volatile boolean shuttingDown = false;
	/**
	 * Guards sessionId and is the monitor that waitForSession sleeps on and setSessionId notifies.
	 */
	private static final Object sessionLock = new Object();
	/**
	 * Null while no session exists; while it is non-null, server-bound messages are sent instead
	 * of kept.
	 */
	private static String sessionId = null;
	private static final EngineCounters counters = new EngineCounters();
	/**
	 * Cached lazily by getDeviceId and cleared on unenroll, so the next read computes it again.
	 */
	private static DeviceId deviceId = null;

	private Context context = null;
	private EngineSettings settings = null;
	private Logger logger = null;
	private PluginManager pluginManager = null;
	private RevivalConnection connection = null;
	private RevivalConnection enrollConnection = null;
	private NetworkConnection networkConnection = null;
	private PendingMessageStore pendingMessageStore = null;
	/**
	 * Messages without retries that wait in memory for a session; onSessionEstablished routes them
	 * again.
	 */
	private final DeferredMessageQueue deferredMessages = new DeferredMessageQueue();
	private OnEngineEventListener eventListener = null;
	/**
	 * worker runs engine messages and session work, sender serializes sends to the server, and
	 * transfers runs downloads; each has one thread, so tasks on one executor run in submission
	 * order.
	 */
	private ExecutorService worker = null;
	private ExecutorService sender = null;
	private ExecutorService transfers = null;
	private boolean initialized = false;
	/**
	 * Volatile because connection threads and executor tasks read these flags.
	 */
	private volatile boolean running = false;
	private volatile boolean enrolling = false;
	private long engineStartTime = 0;

	private Engine() {
	}

	public static synchronized Engine getInstance() {
		return instance;
	}

	public static synchronized Engine createInstance() {
		instance = new Engine();
		return instance;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	public static boolean hasSession() {
		synchronized (sessionLock) {
			return sessionId != null;
		}
	}

	/**
	 * The wait is deadline-based: each wakeup recomputes the time left, so unrelated notifications
	 * don't extend the timeout. For example, with timeoutMs 5000 and a wakeup after 2000 ms with
	 * no session, it waits the remaining 3000 ms. An interrupt ends the wait early and returns
	 * whether a session exists at that moment.
	 */
	public static boolean waitForSession(long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (sessionLock) {
			long left;
			while (sessionId == null && (left = end - System.currentTimeMillis()) > 0) {
				try {
					sessionLock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			return sessionId != null;
		}
	}

	public static String getSessionId() {
		synchronized (sessionLock) {
			return sessionId;
		}
	}

	public static void setSessionId(String sid) {
		boolean changed;
		synchronized (sessionLock) {
			// The comparison is made under the lock, so only a real transition notifies the
			// engine; setting the same id twice, or null twice, fires nothing.
			changed = !TextUtils.equals(sessionId, sid);
			sessionId = sid;
			sessionLock.notifyAll();
		}
		// The engine callback runs after the lock is released, so listeners never run while
		// holding sessionLock.
		Engine engine = getInstance();
		if (changed && engine != null) {
			engine.onSessionChanged(sid != null);
		}
	}

	public static synchronized DeviceId getDeviceId() {
		if (deviceId == null) {
			Engine engine = getInstance();
			// Prefers the engine's context and falls back to the application context when no
			// engine or context exists yet.
			deviceId = DeviceId.get(engine != null && engine.context != null ? engine.context : RevivalApplication.getContext());
		}
		return deviceId;
	}

	public static EngineCounters getCounters() {
		return counters;
	}

	public static int getSupports() {
		return DeviceInfoRevival.getSupports(RevivalApplication.getContext());
	}

	public static String getRevivalXmlHeader(boolean closed) {
		return getRevivalXmlHeader(closed, null);
	}

	/**
	 * Builds the opening revival element with the current session id (empty when there is none)
	 * and an optional domain, escaping both; closed makes it self-closing. For example, closed
	 * true with no session and no domain gives a revival element with version VERSION, sid empty,
	 * ending in "/>".
	 */
	public static String getRevivalXmlHeader(boolean closed, String domain) {
		String sid = getSessionId();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><revival version=\"");
		sb.append(VERSION).append("\" sid=\"").append(sid == null ? "" : Xml.convertXmlEntities(sid)).append('"');
		if (domain != null) {
			sb.append(" domain=\"").append(Xml.convertXmlEntities(domain)).append('"');
		}
		return sb.append(closed ? "/>" : ">").toString();
	}

	public static String getVersion() {
		return VERSION;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static Locale getLocale(Context context) {
		String locale = getPreferences(context).getString("locale", null);
		if (TextUtils.isEmpty(locale)) {
			return Locale.getDefault();
		}
		// Splits on underscore: "sv_SE" gives language sv and country SE, "sv" gives the language
		// only, and any third part such as a variant is dropped. An empty or missing value uses
		// the default locale.
		String[] parts = locale.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static void setLocale(Context context, Locale locale) {
		// The stored toString form is what getLocale splits back; the process default and the
		// application resources are updated too, and EVENT_LANGUAGE fires only if an engine
		// exists.
		getPreferences(context).edit().putString("locale", locale.toString()).apply();
		Locale.setDefault(locale);
		Context appContext = context.getApplicationContext();
		Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
		configuration.setLocale(locale);
		appContext.getResources().updateConfiguration(configuration, appContext.getResources().getDisplayMetrics());
		Engine engine = getInstance();
		if (engine != null) {
			engine.fireEvent(EVENT_LANGUAGE, 0, locale.toString());
		}
	}

	public static String getLocaleAsString() {
		return getLocale(RevivalApplication.getContext()).toLanguageTag();
	}

	public static boolean isRegistered(Context context) {
		return getPreferences(context).getBoolean("registered", false);
	}

	public static long getRegistrationDate(Context context) {
		return getPreferences(context).getLong("registrationdate", 0);
	}

	public static boolean isRevivalDeviceAdmin(Context context) {
		return DeviceAdminCreator.newInstance(context).isRevivalDeviceAdmin();
	}

	/**
	 * The running engine's plugin manager, or a read-only one over the stored
	 * settings when no engine runs; with loadPlugins it also lists the plugins
	 * those settings enable (loaded, not started).
	 */
	public static PluginManager getPluginManager(boolean loadPlugins) throws RevivalException {
		// A running engine's manager is shared as is. Otherwise a throwaway Engine that is never
		// initialized supplies the context and settings; its logger stays null, so plugin load
		// failures reported by loadPlugins are not written anywhere.
		Engine engine = getInstance();
		if (engine != null && engine.pluginManager != null && engine.running) {
			return engine.pluginManager;
		}
		Engine reader = new Engine();
		reader.context = RevivalApplication.getContext();
		reader.settings = reader.loadSettings();
		PluginManager manager = new PluginManager(reader);
		manager.initialize();
		if (loadPlugins) {
			reader.loadPlugins(manager, false);
		}
		// The manager is made read-only before anyone else sees it.
		manager.setReadonly();
		return manager;
	}

	/**
	 * Called in the parent user once a work profile was provisioned: management
	 * continues in the profile, so the agent of the parent user steps aside.
	 */
	public static void ManagedProfileProvisioned(Context context, boolean fromReceiver) {
		Engine engine = getInstance();
		// A stop failure is printed, not thrown, and the registered flag is cleared in every case,
		// so connect refuses to open a session afterwards.
		if (engine != null && engine.running) {
			try {
				engine.stop();
			} catch (RevivalException e) {
				e.printStackTrace();
			}
		}
		setRegistered(context, false);
	}

	/**
	 * Copies what an instance in a new work profile needs to go on without enrolling again.
	 */
	public static boolean exportData(Context context, PersistableBundle bundle) {
		// Nothing is exported for an unenrolled agent.
		if (!isRegistered(context)) {
			return false;
		}
		try {
			bundle.putString("revival.settings", Util.stringFromInputStream(
					new FileInputStream(new File(context.getFilesDir(), SETTINGS_FILE)), "UTF-8"));
			bundle.putLong("revival.registrationdate", getRegistrationDate(context));
			bundle.putString("revival.locale", getLocale(context).toString());
			OwnerInfo.get(context).export(bundle);
			AndroidEMM.get(context).export(bundle);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void importData(Context context, PersistableBundle bundle, Logger log) {
		// This mirrors exportData: the registration date defaults to now and the locale to empty
		// (which getLocale treats as the default) when they are absent.
		String settingsXml = bundle.getString("revival.settings");
		if (TextUtils.isEmpty(settingsXml)) {
			log.writeToLog(5, "No enrollment data to import");
			return;
		}
		try {
			// Settings are saved before the registered flag, so a failed save leaves the agent
			// unregistered; a failure in the later owner or EMM import comes after the flag is
			// already true. Any failure is only logged.
			saveSettings(context, settingsXml.getBytes("UTF-8"));
			getPreferences(context).edit().putBoolean("registered", true)
					.putLong("registrationdate", bundle.getLong("revival.registrationdate", System.currentTimeMillis()))
					.putString("locale", bundle.getString("revival.locale", "")).apply();
			OwnerInfo.fromBundle(context, bundle);
			AndroidEMM.AndroidEMMInfo.fromBundle(context, bundle);
			log.writeToLog(5, "Imported enrollment data");
		} catch (Exception e) {
			log.writeToLog(5, "Failed to import enrollment data: " + e.getMessage());
		}
	}

	public boolean initialize(Context context) {
		// Any exception leaves initialized false and returns false; fields set before the failure
		// keep their values.
		try {
			this.context = context;
			settings = loadSettings();
			logger = new Logger(context, LOG_FILE);
			pluginManager = new PluginManager(this);
			pluginManager.initialize();
			networkConnection = new NetworkConnection(context);
			networkConnection.setNetworkEventListener(this);
			pendingMessageStore = new PendingMessageStore(context);
			connection = createConnection();
			WorkManager.createInstance(context, this);
			EventManager.create(context);
			// Alert events push delivery at once; deliverEvents itself returns early while there
			// is no session.
			EventManager.getInstance().setAlertEventListener(new OnAlertEventListener() {
				@Override
				public void onAlertEvent(int event, Object newValue, Object oldValue) {
					deliverEvents();
				}
			});
			SamsungLicenseManager.createInstance(context, null);
			worker = Executors.newSingleThreadExecutor();
			sender = Executors.newSingleThreadExecutor();
			transfers = Executors.newSingleThreadExecutor();
			// Set last, so routeMessage and uninitialize treat a partly built engine as
			// uninitialized.
			initialized = true;
			writeToRevivalLog(3, "Engine " + VERSION + " initialized");
		} catch (Exception e) {
			e.printStackTrace();
			initialized = false;
		}
		return initialized;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void uninitialize() {
		if (!initialized) {
			return;
		}
		// shuttingDown is reset in finally, so it stays true only for this call, even if a step
		// throws.
		shuttingDown = true;
		try {
			running = false;
			connection.uninitialize();
			if (enrollConnection != null) {
				enrollConnection.uninitialize();
			}
			// Clearing the session notifies waitForSession callers and fires session and status
			// events while the listener is still attached.
			setSessionId(null);
			pluginManager.uninitialize();
			// shutdownNow interrupts running tasks and drops queued ones, so pending sends,
			// downloads and engine messages are lost.
			worker.shutdownNow();
			sender.shutdownNow();
			transfers.shutdownNow();
			WorkManager workManager = WorkManager.getInstance();
			if (workManager != null) {
				workManager.deleteInstance();
			}
			logger.uninitialize();
		} finally {
			initialized = false;
			shuttingDown = false;
		}
	}

	public RevivalStatus start(int reason) throws RevivalException {
		if (!initialized) {
			throw new RevivalException("Engine not initialized");
		}
		// A second start returns the current status without loading the plugins again.
		if (running) {
			return getStatus();
		}
		// Set before loading plugins and connecting, because connect returns at once while running
		// is false.
		running = true;
		engineStartTime = System.currentTimeMillis();
		writeToRevivalLog(5, "Engine started (reason " + reason + ")");
		loadPlugins(pluginManager, true);
		networkConnection.start();
		settings.devInfoLog.startLogging();
		GcmManager gcm = GcmManager.getInstance(context);
		// Push registration is requested only when it is needed and none is already pending; its
		// outcome is only logged.
		if (gcm.isRegistrationRequired() && !GcmManager.hasPendingRegisterRequest()) {
			gcm.register(new OnGcmRegisterResponseListener() {
				@Override
				public void onGcmRegisterResponse(String value, boolean successful) {
					writeToRevivalLog(successful ? 3 : 4, successful ? "Registered for push messages" : "Push registration failed: " + value);
				}
			});
		}
		connect();
		// Plugins get engineready after connect was attempted, whether or not a session came up.
		routeMessage(createInternalMessage(RevivalIdentifier.ALL_PLUGINS, "engineready"));
		fireEvent(EVENT_STATUS, getStatus().getStatus(), null);
		return getStatus();
	}

	public RevivalStatus stop() throws RevivalException {
		if (!running) {
			return getStatus();
		}
		// The session ends before the plugins stop. Any failure is wrapped in a RevivalException,
		// and then no status event fires.
		shuttingDown = true;
		try {
			running = false;
			connection.terminateSession();
			setSessionId(null);
			settings.devInfoLog.stopLogging();
			networkConnection.stop();
			pluginManager.stopAllPlugins();
			writeToRevivalLog(5, "Engine stopped");
		} catch (Exception e) {
			throw new RevivalException("Failed to stop engine", e);
		} finally {
			shuttingDown = false;
		}
		fireEvent(EVENT_STATUS, getStatus().getStatus(), null);
		return getStatus();
	}

	public RevivalStatus enroll(EnrollmentInfo enrollmentInfo) throws RevivalException {
		// A second enroll while one runs returns busy without touching the first connection.
		if (enrolling) {
			return new RevivalStatus(RevivalStatus.REVIVAL_BUSY, "Enrollment in progress");
		}
		if (enrollConnection != null) {
			// A connection left from an earlier enrollment is released before a new one is made.
			enrollConnection.uninitialize();
		}
		final RevivalConnection registration = new RevivalConnection();
		registration.setMessageListener(new OnRevivalMessageListener() {
			@Override
			public void onRevivalMessage(IRevivalMessage message) {
				// Only the queryhost reply matters on this connection; other messages are ignored.
				if (message.isReplyMessage() && "queryhost".equals(message.getVerb())) {
					onRegistrationReply(message);
				}
			}
		});
		registration.setConnectionEventListener(new OnRevivalConnectionEventListener() {
			@Override
			public void onRevivalConnectionEvent(int event, String message) {
				// Timeouts and errors end the enrollment; every other event goes to the engine's
				// own handler, so a redirect is still stored.
				if (event == RevivalConnection.EVENT_TIMEOUT || event == RevivalConnection.EVENT_GENERAL_ERROR
						|| event == RevivalConnection.EVENT_SEVERE_ERROR) {
					enrollmentFailed(event == RevivalConnection.EVENT_TIMEOUT ? "Connection timed out" : message);
				} else {
					Engine.this.onRevivalConnectionEvent(event, message);
				}
			}
		});
		registration.setConnectionPlan(selectConnectionPlan());
		enrollConnection = registration;
		// Set before establishSession so that a failure thrown there still reaches
		// enrollmentFailed, which does nothing unless enrolling is true.
		enrolling = true;
		try {
			registration.establishSession(enrollmentInfo);
		} catch (RevivalException e) {
			enrollmentFailed(e.getMessage());
			throw e;
		}
		writeToRevivalLog(3, "Enrolling with " + enrollmentInfo.getServerAddress());
		// Polls every 200 ms until the registration connection is no longer active, then reports
		// failure. After a successful reply, enrolled has already cleared enrolling, so that
		// report does nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The registration thread ends after the reply; no reply means it failed
				while (registration.isActive()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
				enrollmentFailed(ResourceLocator.getString(context, "enrollment_failed"));
			}
		}).start();
		// Only says the request started; the outcome arrives later as EVENT_REGISTRATION.
		return new RevivalStatus(RevivalStatus.REVIVAL_RUNNING);
	}

	public RevivalStatus getStatus() {
		// Status is a bit set: online is added only while running with a session, and busy while
		// enrolling. The domain is attached only when online.
		int status = running ? RevivalStatus.REVIVAL_RUNNING : RevivalStatus.REVIVAL_NOT_RUNNING;
		if (running && hasSession()) {
			status |= RevivalStatus.REVIVAL_ONLINE;
		}
		if (enrolling) {
			status |= RevivalStatus.REVIVAL_BUSY;
		}
		return new RevivalStatus(status, (status & RevivalStatus.REVIVAL_ONLINE) != 0 ? settings.domain : null);
	}

	public void setEventListener(OnEngineEventListener listener) {
		eventListener = listener;
	}

	public Context getContext() {
		return context;
	}

	public EngineSettings getSettings() {
		return settings;
	}

	public Logger getLogger() {
		return logger;
	}

	public long getEngineStartTime() {
		return engineStartTime;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Object getEnvironmentInfo(int infoId) {
		// Every id gives null.
		return null;
	}

	public IRevivalMessage createMessage() {
		return new RevivalMessage(RevivalIdentifier.ENGINE);
	}

	/**
	 * Routes a message to the engine, to a plugin (or all of them) or to the server.
	 * A message for the server waits until a session exists.
	 */
	public boolean routeMessage(IRevivalMessage message) {
		// Nothing is routed before initialize succeeds, and a message with no destination fails at
		// once.
		if (message == null || message.getDestination() == null || !initialized) {
			return false;
		}
		UUID destination = message.getDestination();
		if (destination.equals(RevivalIdentifier.ENGINE)) {
			final IRevivalMessage engineMessage = message;
			// Engine messages run on the worker thread, so the caller, often a connection thread,
			// is not blocked by their handling.
			worker.execute(new Runnable() {
				@Override
				public void run() {
					onEngineMessage(engineMessage);
				}
			});
			return true;
		}
		// A broadcast or a known plugin id goes to the plugin manager, whose result is returned.
		if (destination.equals(RevivalIdentifier.ALL_PLUGINS) || pluginManager.findPluginById(destination) != null) {
			return pluginManager.forwardMessage(message);
		}
		// An internal message with an unknown destination is dropped; anything else is treated as
		// bound for the server.
		if (message.getInternalMessage()) {
			writeToRevivalLog(2, "Dropped internal message \"" + message.getVerb() + "\" for " + destination);
			return false;
		}
		toServer(message);
		return true;
	}

	public void writeToRevivalLog(int severity, String message) {
		writeToRevivalLog(severity, message, null);
	}

	public void writeToRevivalLog(int severity, String message, String source) {
		Logger log = logger;
		// Writes only when logging is enabled and the severity reaches the configured level; a
		// source is prefixed in brackets. Before initialize, the logger or settings is null and
		// nothing is written.
		if (log != null && settings != null && settings.loggingEnabled && severity >= settings.loggingLevel) {
			log.writeToLog(severity, TextUtils.isEmpty(source) ? message : "[" + source + "] " + message);
		}
	}

	public InputStream readEngineSettings() throws Exception {
		return new FileInputStream(new File(context.getFilesDir(), SETTINGS_FILE));
	}

	public void setEngineRegistered(boolean registered) {
		setRegistered(context, registered);
	}

	public File getRevivalUpdatePath(boolean includeFileName) {
		File dir = context.getFilesDir();
		return includeFileName ? new File(dir, UPDATE_FILE) : dir;
	}

	/*
	 * OnRevivalMessageListener: messages from the server (on a session thread).
	 */
	@Override
	public void onRevivalMessage(IRevivalMessage message) {
		if (message.getDestination() == null) {
			// A message with no destination is addressed to the engine.
			message.setDestination(RevivalIdentifier.ENGINE);
		}
		if ("syncfilelist".equalsIgnoreCase(message.getVerb())) {
			// The storage plugin takes the file list's checksum as a Long
			Element element = Xml.elementFromMessagePayload(message);
			// The checksum text comes from the payload object when the format is non-zero,
			// otherwise from the payload element's text, or "0" when there is no element. It is
			// trimmed, converted with hexStringToLong and stored back as a format-3 payload.
			Object payload = message.getPayloadFormat() != 0 ? message.getPayload() : element == null ? "0" : element.getTextContent();
			message.setPayload(Util.hexStringToLong(String.valueOf(payload).trim()), 0, 3);
		}
		// Only a queryhost reply to the engine can set the session; every other message goes
		// through routeMessage.
		if (message.isReplyMessage() && message.getDestination().equals(RevivalIdentifier.ENGINE)
				&& "queryhost".equals(message.getVerb())) {
			onQueryHostReply(message);
		} else {
			routeMessage(message);
		}
	}

	/*
	 * OnRevivalConnectionEventListener
	 */
	@Override
	public void onRevivalConnectionEvent(int event, String message) {
		switch (event) {
		case RevivalConnection.EVENT_REDIRECT:
			writeToRevivalLog(5, "Redirected to " + message);
			// The redirect target is saved as the engine uri setting and the settings are
			// reloaded, so the next connect goes there.
			try {
				updateStoredSettings("<settings><engine><uri>" + Xml.convertXmlEntities(message) + "</uri></engine></settings>");
			} catch (RevivalException e) {
				writeToRevivalLog(5, e.getMessage());
			}
			break;
		case RevivalConnection.EVENT_SESSION_CLOSEONIDLE:
			writeToRevivalLog(3, message);
			// Clearing the session makes later server-bound messages wait and trigger a reconnect.
			setSessionId(null);
			break;
		case RevivalConnection.EVENT_TIMEOUT:
			writeToRevivalLog(4, "Connection timed out");
			break;
		default:
			// Other events at or below the severe-error value double as the log severity; larger
			// ones log their text at severity 2, and only when there is text.
			if (event <= RevivalConnection.EVENT_SEVERE_ERROR) {
				writeToRevivalLog(event, message);
			} else if (!TextUtils.isEmpty(message)) {
				writeToRevivalLog(2, message);
			}
			break;
		}
	}

	/*
	 * OnNetworkConnectionEventListener
	 */
	@Override
	public void onNetworkConnectionEvent(boolean connected, NetworkInfo net) {
		// Reconnects on the worker thread, only while running and not already connected; the
		// network info is not used.
		if (connected && running && !connection.isActive()) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			});
		}
	}

	/*
	 * WorkManagerListener
	 */
	@Override
	public void onWorkManagerHasWork() {
		// New work is handled like a network coming up, so it reconnects when needed.
		onNetworkConnectionEvent(true, null);
	}

	@Override
	public void onWorkManagerNoMoreWork(boolean delayFired) {
		ConnectionPlan plan = connection.getConnectionPlan();
		// A close-on-idle plan drops the session only when the idle delay actually fired.
		if (plan != null && plan.closeOnIdle && delayFired) {
			connection.terminateSession();
		}
	}

	private RevivalConnection createConnection() {
		RevivalConnection revivalConnection = new RevivalConnection();
		revivalConnection.setMessageListener(this);
		revivalConnection.setConnectionEventListener(this);
		return revivalConnection;
	}

	private void loadPlugins(PluginManager manager, boolean start) {
		for (String plugin : PLUGINS) {
			try {
				manager.loadPlugin(plugin, start);
			} catch (RevivalException e) {
				writeToRevivalLog(4, "Plugin " + plugin + " not loaded: " + e.getMessage(), "Plugin Manager");
			}
		}
	}

	/**
	 * Roaming takes precedence over Wi-Fi, and a missing roaming or Wi-Fi plan falls back to the
	 * default plan. For example, while roaming on Wi-Fi with plans[ROAMING_PLAN] null,
	 * plans[DEFAULT_PLAN] is used. With no plans at all, a new ConnectionPlan is used.
	 */
	private ConnectionPlan selectConnectionPlan() {
		ConnectionPlan plan = null;
		if (settings.plans != null) {
			NetworkInfo info = networkConnection.getActiveNetworkInfo();
			if (networkConnection.isRoaming()) {
				plan = settings.plans[ConnectionPlan.ROAMING_PLAN];
			} else if (info != null && NetworkConnection.isWifi(info)) {
				plan = settings.plans[ConnectionPlan.WIFI_PLAN];
			}
			if (plan == null) {
				plan = settings.plans[ConnectionPlan.DEFAULT_PLAN];
			}
		}
		return plan != null ? plan : new ConnectionPlan();
	}

	/*
	 * Opens a session with the server unless one is being held already.
	 */
	private synchronized void connect() {
		// Synchronized, so concurrent callers such as network events, keepForSession and engine
		// messages run these checks one at a time.
		if (!running || connection.isActive()) {
			return;
		}
		// Needs both the registered flag and a key; without them nothing connects, and messages
		// keep waiting.
		if (!isRegistered(context) || TextUtils.isEmpty(settings.key)) {
			writeToRevivalLog(4, "Not enrolled: no session with the server");
			return;
		}
		ConnectionPlan plan = selectConnectionPlan();
		if (!plan.enabled) {
			writeToRevivalLog(4, "Connection plan '" + plan.name + "' is disabled");
			return;
		}
		connection.setConnectionPlan(plan);
		connection.setKey(settings.key);
		connection.setDomain(settings.domain);
		connection.setDeviceInfoTree(settings.devInfoSession);
		try {
			connection.establishSession(settings.uri);
		} catch (RevivalException e) {
			// A failure is only logged; a later network event, new work or a kept message calls
			// connect again.
			writeToRevivalLog(5, "Failed to connect: " + e.getMessage());
		}
	}

	private void onSessionChanged(boolean established) {
		// Session events fire before the status event, and the start-of-session work runs on the
		// worker, not on the thread that set the id.
		fireEvent(EVENT_SESSION, established ? 3 : 6, null);
		fireEvent(EVENT_STATUS, getStatus().getStatus(), null);
		if (established && initialized) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					onSessionEstablished();
				}
			});
		}
	}

	/*
	 * Sends what waited for a session.
	 */
	private void onSessionEstablished() {
		writeToRevivalLog(3, "Session established");
		IRevivalMessage message;
		// In-memory messages go first and are routed again, which sends them now, or keeps them
		// again if the session was lost meanwhile.
		while ((message = deferredMessages.poll()) != null) {
			routeMessage(message);
		}
		PendingMessage[] pendingMessages = pendingMessageStore.getPendingMessages(null, null);
		for (PendingMessage pending : pendingMessages == null ? new PendingMessage[0] : pendingMessages) {
			final PendingMessage stored = pending;
			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Checked again at send time; a message left unsent stays in the store for
						// the next session.
						if (hasSession()) {
							connection.sendMessage(RevivalMessage.fromByteArray(stored.getMessage()), true);
							// Removed only after a send that did not throw.
							pendingMessageStore.remove(new String[] { "id = " + stored.getId() });
						}
					} catch (RevivalException e) {
						writeToRevivalLog(4, "Failed to send pending message: " + e.getMessage());
					}
				}
			});
		}
		if (settings.devInfoLog.isDeliveryPending()) {
			settings.devInfoLog.deliverDeviceInfo();
		}
		deliverEvents();
		FcmToken token = FcmMessagingService.loadToken(context);
		// A changed token goes out through an engine message, whose handler clears the dirty flag
		// after routing the push token.
		if (token.getDirty() && !TextUtils.isEmpty(token.getToken())) {
			IRevivalMessage newToken = createInternalMessage(RevivalIdentifier.ENGINE, "newpushtoken");
			newToken.setPayload(token.getToken(), -1, 2);
			routeMessage(newToken);
		}
	}

	/*
	 * Reports the logged system events (e.g. device admin disabled) to the server.
	 */
	private synchronized void deliverEvents() {
		EventManager eventManager = EventManager.getInstance();
		EventInfo[] events = eventManager == null ? null : eventManager.getEvents();
		// Without a session nothing is sent or marked, so the events stay for the next session.
		if (events == null || !hasSession()) {
			return;
		}
		for (EventInfo event : events) {
			IRevivalMessage message = createMessage();
			message.setDestination(RevivalIdentifier.SERVER_DEFAULT);
			message.setVerb("deviceevent");
			// Each event becomes one deviceevent message. The time is converted with
			// unixTimeToWindowsFileTime, and values are escaped after String.valueOf, so a null
			// value reads "null".
			message.setPayload("<event code=\"" + event.event + "\" time=\"" + Util.unixTimeToWindowsFileTime(event.timeStamp) + "\">"
					+ Xml.toXmlNode("new", Xml.convertXmlEntities(String.valueOf(event.newValue)))
					+ Xml.toXmlNode("old", Xml.convertXmlEntities(String.valueOf(event.oldValue))) + "</event>", -1, 0);
			routeMessage(message);
			// Marked right after routing; if the send fails later, toServer keeps the message
			// instead of the event manager.
			eventManager.markAsDelivered(event.event);
		}
	}

	private void toServer(final IRevivalMessage message) {
		// A format-3 payload is replaced before sending: an Exception becomes result XML with code
		// -1 and its message, anything else becomes null, and the format becomes 0.
		if (message.getPayloadFormat() == 3) {
			Object payload = message.getPayload();
			message.setPayload(payload instanceof Exception ? Util.buildXmlFromResult(-1, ((Exception) payload).getMessage()) : null, -1, 0);
		}
		// Without a session the message is kept, and keepForSession attempts a connect.
		if (!hasSession()) {
			keepForSession(message);
			return;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					connection.sendMessage((RevivalMessage) message);
				} catch (RevivalException e) {
					writeToRevivalLog(4, "Failed to send \"" + message.getVerb() + "\": " + e.getMessage());
					// A failed send is kept for the next session, not retried here.
					keepForSession(message);
				}
			}
		});
	}

	/*
	 * A message that must be retried is stored until the next session, others are
	 * kept in memory once per verb.
	 */
	private void keepForSession(IRevivalMessage message) {
		if (message.getRetryCount() > 0) {
			RevivalMessage revivalMessage = (RevivalMessage) message;
			pendingMessageStore.add(PendingMessage.createInstance(0, System.currentTimeMillis(),
					revivalMessage.toXmlForPendingMessage(false), message.getVerb(), message.getRetryCount(),
					Util.stringFromUUID(message.getMessageId())));
		} else {
			deferredMessages.offerIfUniqueVerb(message);
		}
		writeToRevivalLog(2, "Message \"" + message.getVerb() + "\" waits for a session");
		// Every kept message also triggers a connect while running and not connected.
		if (running && !connection.isActive()) {
			connect();
		}
	}

	/*
	 * Messages addressed to the engine itself.
	 */
	private void onEngineMessage(IRevivalMessage message) {
		// Verbs are compared lower-cased; a null verb becomes empty and ends in the unknown-verb
		// branch.
		String verb = message.getVerb() == null ? "" : message.getVerb().toLowerCase(Locale.ROOT);
		if (message.isReplyMessage()) {
			// Replies end here: only the authentication-token reply fires an event, carrying
			// either the token text or the result text, and other replies are logged.
			if (verb.equals("generateauthenticationtoken")) {
				Element token = Xml.findFirstElementByName("token", Xml.elementFromMessagePayload(message));
				if (token != null) {
					fireEvent(EVENT_AUTHENTICATION_TOKEN, 5, Xml.getElementTextValue(token));
				} else {
					fireEvent(EVENT_AUTHENTICATION_TOKEN, 6, resultText(message));
				}
			} else {
				writeToRevivalLog(2, "Reply \"" + verb + "\": " + resultText(message));
			}
			return;
		}
		try {
			if (verb.equals("queryhost")) {
				// queryhost starts a stopped engine or reconnects a running one that has no active
				// connection.
				if (!running) {
					start(0);
				} else if (!connection.isActive()) {
					connect();
				}
			} else if (verb.equals("newpushtoken")) {
				IRevivalMessage token = createMessage();
				token.setDestination(RevivalIdentifier.SERVER_DEFAULT);
				token.setVerb("pushtoken");
				token.setPayload("<token>" + Xml.convertXmlEntities(String.valueOf(message.getPayload())) + "</token>", -1, 0);
				routeMessage(token);
				FcmMessagingService.clearDirty(context);
			} else if (verb.equals("selectivewipe")) {
				// The option defaults to WIPE_OPTION_ALL. The reply is sent directly before
				// unenroll, because unenroll ends the session.
				int option = Xml.intFromChildElement("option", Xml.elementFromMessagePayload(message), SelectiveWipe.WIPE_OPTION_ALL);
				if (message.getWantReply() && hasSession()) {
					IRevivalMessage reply = RevivalMessage.createReplyMessageFromResult(1, message, false);
					reply.setPayload(Util.buildXmlFromResult(true), -1, 0);
					connection.sendMessage((RevivalMessage) reply);
				}
				unenroll(option);
			} else if (verb.equals("downloadfile")) {
				download(message);
			} else if (verb.equals("updaterevival")) {
				// The update is always written to the fixed update file, overwriting any earlier
				// one, and then handled like any other download.
				RemoteFileCopyInfo info = RemoteFileCopyInfo.fromMessagePayload(message);
				info.localFilePath = getRevivalUpdatePath(true).getPath();
				info.flags = RemoteFileCopyInfo.FLAG_OVERWRITE;
				message.setPayload(info, 0, 3);
				download(message);
			} else if (verb.equals("uploadfile")) {
				RemoteFileCopyInfo info = RemoteFileCopyInfo.fromMessagePayload(message);
				// Runs synchronously on the worker thread, unlike downloads.
				connection.uploadFile(info.remoteFilePath, info.localFilePath, true, null);
				reply(message, 1, Util.buildXmlFromResult(true));
			} else if (verb.equals("setsettings")) {
				Element settingsElement = Xml.findFirstElementByName("settings", Xml.elementFromMessagePayload(message));
				if (settingsElement == null) {
					throw new RevivalException("No settings in message");
				}
				updateStoredSettings(Xml.elementToString(settingsElement));
				reply(message, 1, Util.buildXmlFromResult(true));
			} else if (verb.equals("getdeviceinfo")) {
				DeviceInfoTree tree = new DeviceInfoTree(this);
				Element request = Xml.elementFromMessagePayload(message);
				// A request with a child element builds the tree from that child, otherwise from
				// the request itself. A missing payload or a failed build falls back to the
				// session tree from the settings.
				if (request == null || !tree.build(request.getFirstChild() != null ? request.getFirstChild() : request)) {
					tree = settings.devInfoSession;
				}
				tree.render();
				tree.deliverDeviceInfo();
			} else {
				writeToRevivalLog(4, "Unknown engine verb \"" + verb + "\"");
				reply(message, 3, Util.buildXmlFromResult(SystemError.Enroll.NOT_SUPPORTED, "Unknown verb " + verb));
			}
		} catch (Exception e) {
			// Any failure replies with GENERAL_ERROR and the exception message, if a reply was
			// wanted.
			writeToRevivalLog(5, "Engine verb \"" + verb + "\" failed: " + e.getMessage());
			reply(message, 3, Util.buildXmlFromResult(SystemError.GENERAL_ERROR, e.getMessage()));
		}
	}

	/*
	 * Downloads a file for a plugin; a failed chunked download resumes while the
	 * request's retries last.
	 */
	private void download(final IRevivalMessage request) {
		transfers.execute(new Runnable() {
			@Override
			public void run() {
				// The cast requires the request payload to be a RemoteFileCopyInfo.
				RemoteFileCopyInfo info = (RemoteFileCopyInfo) request.getPayload();
				while (true) {
					RemoteFileCopyResult result = connection.downloadFile(info, info.listener);
					if (result.didSucceed() && "updaterevival".equalsIgnoreCase(request.getVerb())) {
						ActionManager.getInstance(context).addAction(new UpdateRevivalAction(new File(result.localFilePath), context.getPackageName(), info.version));
					}
					// Each attempt adds to the request's routing count.
					if (request instanceof RevivalMessage) {
						((RevivalMessage) request).addRoutingCount();
					}
					// Each attempt routes a reply with result 1 on success or 2 on failure. The
					// loop goes on only after a failure while running, waiting the retry delay but
					// at least one second; a delay of 200 ms, for example, waits 1000 ms.
					IRevivalMessage reply = RevivalMessage.createReplyMessageFromResult(result.didSucceed() ? 1 : 2, request, false);
					reply.setPayload(result, 0, 3);
					routeMessage(reply);
					if (reply.getMessageResult() != 2 || !running) {
						return;
					}
					try {
						Thread.sleep(Math.max(request.getRetryDelay(), 1000));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
	}

	private void reply(IRevivalMessage request, int result, String payload) {
		// No reply when the request did not ask for one.
		if (request.getWantReply()) {
			IRevivalMessage reply = RevivalMessage.createReplyMessageFromResult(result, request, false);
			reply.setPayload(payload, -1, 0);
			routeMessage(reply);
		}
	}

	private String resultText(IRevivalMessage message) {
		Element result = Xml.findFirstElementByName("result", Xml.elementFromMessagePayload(message));
		return result == null ? "" : Xml.getElementTextValue(result);
	}

	/**
	 * A missing result element and a non-numeric or empty code attribute all map to GENERAL_ERROR.
	 */
	private int resultCode(Element payload) {
		Element result = Xml.findFirstElementByName("result", payload);
		try {
			return result == null ? SystemError.GENERAL_ERROR : Integer.parseInt(result.getAttribute("code"));
		} catch (NumberFormatException e) {
			return SystemError.GENERAL_ERROR;
		}
	}

	/*
	 * The replies to a registration and to a session request.
	 */
	private void onRegistrationReply(IRevivalMessage message) {
		Element payload = Xml.elementFromMessagePayload(message);
		int code = resultCode(payload);
		Element settingsElement = Xml.findFirstElementByName("settings", payload);
		// The text is translated from the code before the branch, so both the success and the
		// failure events carry it.
		String text = SystemError.Enroll.translate(context, code, resultText(message));
		// Success needs both NO_ERROR and a settings element; a NO_ERROR reply without settings
		// still fails the enrollment.
		if (code == SystemError.NO_ERROR && settingsElement != null) {
			enrolled(payload, settingsElement, text);
		} else {
			enrollmentFailed(text);
		}
	}

	private void onQueryHostReply(IRevivalMessage message) {
		Element payload = Xml.elementFromMessagePayload(message);
		int code = resultCode(payload);
		Element session = Xml.findFirstElementByName("session", payload);
		// A session needs NO_ERROR and a non-empty id attribute; otherwise no id is set and the
		// refusal is logged.
		if (code == SystemError.NO_ERROR && session != null && !TextUtils.isEmpty(session.getAttribute("id"))) {
			setSessionId(session.getAttribute("id"));
		} else {
			writeToRevivalLog(5, "Session refused: " + resultText(message));
		}
	}

	private void enrolled(Element payload, Element settingsElement, String text) {
		try {
			// Settings are stored first; if that fails, nothing else is recorded and the
			// enrollment fails.
			updateStoredSettings(Xml.elementToString(settingsElement));
		} catch (RevivalException e) {
			enrollmentFailed(e.getMessage());
			return;
		}
		OwnerInfo.parse(context, payload);
		if (AndroidEMM.accept(context, payload) == AndroidEMM.ACCEPT_RESULT_WORKPROFILE) {
			AndroidEMM.putStatus(context, AndroidEMM.STATUS_PENDING); // until the profile imports the data
		}
		// enrolling is cleared before the registered flag and the event, so the polling thread's
		// later enrollmentFailed call does nothing.
		enrolling = false;
		setRegistered(context, true);
		writeToRevivalLog(5, "Enrolled with " + settings.uri);
		fireEvent(EVENT_REGISTRATION, 5, text);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A running engine drops its old session, reconnects with the new settings and
					// tells the plugins they are registered; a stopped one just starts.
					if (running) {
						connection.terminateSession();
						connect();
						routeMessage(createRegisterMessage(true));
					} else {
						start(0);
					}
				} catch (RevivalException e) {
					writeToRevivalLog(5, e.getMessage());
				}
			}
		});
	}

	private void enrollmentFailed(String message) {
		// Guarded by enrolling, so a failure is reported at most once per enrollment, even when a
		// connection event, the reply and the polling thread all report it.
		if (enrolling) {
			enrolling = false;
			writeToRevivalLog(5, "Enrollment failed: " + message);
			fireEvent(EVENT_REGISTRATION, 6, message);
		}
	}

	/*
	 * Ends management: the plugins drop what they enforce, the selective wipe removes what
	 * was deployed, and the engine forgets its enrollment.
	 */
	private void unenroll(int option) throws RevivalException {
		writeToRevivalLog(5, "Leaving management (wipe option " + option + ")");
		// Plugins get register false directly through the plugin manager, before anything is
		// wiped.
		pluginManager.forwardMessage(createRegisterMessage(false));
		SelectiveWipe wipe = SelectiveWipe.createInstance(context);
		wipe.wipe(option);
		wipe.finalize(option);
		// Uses the same monitor as the static synchronized getDeviceId, so clearing the cached id
		// never interleaves with a read.
		synchronized (Engine.class) {
			deviceId = null;
		}
		setRegistered(context, false);
		// The flag and the settings file go before stop, so the settings reloaded afterwards are
		// the defaults.
		new File(context.getFilesDir(), SETTINGS_FILE).delete();
		stop();
		settings = loadSettings();
		fireEvent(EVENT_REGISTRATION, 4, null);
	}

	private IRevivalMessage createRegisterMessage(boolean registered) {
		IRevivalMessage message = createInternalMessage(RevivalIdentifier.ALL_PLUGINS, "register");
		message.setPayload(registered ? "true" : "false", -1, 2);
		return message;
	}

	private IRevivalMessage createInternalMessage(UUID destination, String verb) {
		IRevivalMessage message = new RevivalMessage(RevivalIdentifier.ENGINE, destination);
		message.setVerb(verb);
		message.setInternalMessage(true);
		message.setWantReply(false);
		return message;
	}

	private static void setRegistered(Context context, boolean registered) {
		SharedPreferences.Editor editor = getPreferences(context).edit().putBoolean("registered", registered);
		// The registration date changes only on registering; unregistering keeps the old date.
		if (registered) {
			editor.putLong("registrationdate", System.currentTimeMillis());
		}
		editor.apply();
	}

	/*
	 * Merges a settings fragment into the stored settings document, saves and reloads it.
	 */
	private synchronized void updateStoredSettings(String fragment) throws RevivalException {
		File file = new File(context.getFilesDir(), SETTINGS_FILE);
		Document document = null;
		try {
			if (file.exists()) {
				document = Xml.domDocumentFromInputStream(new FileInputStream(file));
			}
			// A missing file, or a parse that gives null, starts from an empty settings document
			// holding an engine element.
			if (document == null) {
				document = Xml.domDocumentFromInputStream(new ByteArrayInputStream("<settings><engine/></settings>".getBytes("UTF-8")));
			}
			Element source = Xml.stringToElement(fragment);
			// The fragment is merged into the document element, and then the whole document
			// replaces the file.
			EngineSettings.mergeSettings(document.getDocumentElement(), source);
			saveSettings(context, Xml.elementToString(document.getDocumentElement()).getBytes("UTF-8"));
		} catch (RevivalException e) {
			throw e;
		} catch (Exception e) {
			throw new RevivalException(e);
		}
		EngineSettings old = settings;
		settings = loadSettings();
		// A running engine moves device-info logging from the old settings object to the reloaded
		// one.
		if (old != null && running) {
			old.devInfoLog.stopLogging();
			settings.devInfoLog.startLogging();
		}
	}

	private static void saveSettings(Context context, byte[] content) throws Exception {
		// Overwrites the whole file; close runs even when the write fails.
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), SETTINGS_FILE));
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}

	private EngineSettings loadSettings() {
		File file = new File(context.getFilesDir(), SETTINGS_FILE);
		// A missing or unreadable file gives default settings instead of an error.
		if (file.exists()) {
			try {
				return EngineSettings.load(new FileInputStream(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return EngineSettings.create();
	}

	private void fireEvent(int event, int data, String message) {
		// Read once into a local, so a listener cleared meanwhile is not called; events run on the
		// caller's thread.
		OnEngineEventListener listener = eventListener;
		if (listener != null) {
			listener.onEngineEvent(event, data, message);
		}
	}
}
