/*
 * Runs the long-lived Android service that owns the lifecycle of the singleton Engine. It creates
 * and initializes the engine on demand, starts and stops it, and forwards engine events to bound
 * clients through a RemoteCallbackList. Requests arrive either as intents handled in
 * onStartCommand (autostart, boot, update, cloud message, binary SMS) or as calls on the
 * IRevivalService binder returned by onBind. When a cloud message or SMS is handled and the engine
 * was not already initialized, the engine is initialized for that message and uninitialized again
 * unless the message was routed. Static helpers move the service into and out of the foreground
 * and record that in a shared static flag.
 */
package se.selmerex.revival.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.IRevivalServiceCallback;
import se.selmerex.revival.Logger;
import se.selmerex.revival.RegistrationReminder;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.plugin.IRevivalPluginManager;
import se.selmerex.revival.ui.ControlCenter;
import se.selmerex.util.Util;

/**
 * Implements OnEngineEventListener so that initializeEngine can register this instance as the
 * engine's event listener, and onEngineEvent relays those events to clients.
 */
public class RevivalService extends Service implements OnEngineEventListener {

	/**
	 * Keys of extras read by onStartCommand; startWithIntent sets the first two as booleans, while
	 * BINARY_SMS holds a Bundle and GOOGLE_CLOUD_MESSAGE_TYPE is read from inside the extras
	 * rather than as a flag.
	 */
	public static final String AUTOSTART_REVIVAL = "se.selmerex.revival.AutoStart";
	public static final String BOOT_COMPLETED = "se.selmerex.revival.BootCompleted";
	public static final String UPDATE_COMPLETED = "se.selmerex.revival.UpdateCompleted";
	public static final String BINARY_SMS = "se.selmerex.revival.BinarySms";
	public static final String GOOGLE_CLOUD_MESSAGE = "se.selmerex.revival.GcmMessage";
	public static final String GOOGLE_CLOUD_MESSAGE_TYPE = "se.selmerex.revival.GcmMessageType";

	/**
	 * Static, so it is shared across service instances; startForeground sets it, stopForeground
	 * clears it, and every onStartCommand resets it to false.
	 */
	private static boolean isForeground = false;
	/**
	 * Holds clients registered through the binder; onEngineEvent broadcasts to them and onDestroy
	 * kills the list.
	 */
	private final RemoteCallbackList<IRevivalServiceCallback> callbacks = new RemoteCallbackList<IRevivalServiceCallback>();
	// ACTION_USER_PRESENT reaches no manifest receiver since API 26
	private final BroadcastReceiver userPresent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ActionManager.getInstance(context).onUserPresent();
		}
	};

	/**
	 * Always sets AUTOSTART_REVIVAL, so onStartCommand takes the autostart branch and picks start
	 * reason 1 when isBootCompleted is true, otherwise 0.
	 */
	public static void startWithIntent(Context ctx, boolean isBootCompleted) {
		Intent serviceIntent = new Intent(ctx, RevivalService.class);
		serviceIntent.putExtra(AUTOSTART_REVIVAL, true);
		serviceIntent.putExtra(BOOT_COMPLETED, isBootCompleted);
		ctx.startService(serviceIntent);
	}

	public static boolean isForeground() {
		return isForeground;
	}

	/** The app's one notification channel, created on Oreo and later where a notification needs one; returns its id. */
	public static String createNotificationChannel(Context context) {
		// The id is fixed and returned on every API level; before Oreo no channel is created. On
		// later levels, creating a channel with an id that already exists does not add a second
		// one, so calling this on every startForeground is harmless.
		String channelId = "revival_service";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(channelId, RevivalApplication.getName(), NotificationManager.IMPORTANCE_LOW));
		}
		return channelId;
	}

	/**
	 * Acts only when the context is a Service; otherwise returns false and leaves isForeground
	 * unchanged. Tapping the notification opens ControlCenter.
	 */
	public static boolean startForeground(Context context, String text) {
		boolean ok = false;
		if (context != null && (context instanceof Service)) {
			final Service revivalService = (Service) context;
			Intent notificationIntent = new Intent(context,	ControlCenter.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createNotificationChannel(context))
					.setSmallIcon(ResourceLocator.drawable.get(context, "ic_notification"))
					.setContentTitle(RevivalApplication.getName())
					.setContentText(text)
					.setContentIntent(contentIntent);
			Notification notification = builder.build();
			// These flags make the notification ongoing and non-dismissable while the service is
			// in the foreground.
			notification.flags |= (Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
			// Pending actions are re-notified with false here and with true in stopForeground,
			// once on each side of the foreground change.
			ActionManager.notifyUserForPendingActions(context, false);
			revivalService.startForeground(UserInteract.ID_SERVICE_IN_FOREGROUND, notification);
			isForeground = true;
			ok = true;
		}
		return ok;
	}
	public static void stopForeground(Context context) {
		stopForeground(context, 0);
	}
	/**
	 * A delay of zero leaves the foreground at once on the calling thread. Any other value spawns
	 * a thread with its own Looper that performs the same steps after the delay and then quits;
	 * with 5000 that thread lives for about five seconds.
	 */
	public static void stopForeground(Context context, final long delayMillis) {
		if (context != null && (context instanceof Service)) {
			final Service revivalService = (Service) context;
			if (delayMillis == 0) {
				revivalService.stopForeground(true);
				isForeground = false;
				ActionManager.notifyUserForPendingActions(context, true);
			} else {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// A Handler created without a Looper on this thread would throw, so the
						// Looper must be prepared first.
						Looper.prepare();
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								revivalService.stopForeground(true);
								isForeground = false;
								ActionManager.notifyUserForPendingActions(context, true);
								try {
									Looper.myLooper().quit();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						}, delayMillis);
						// Blocks this thread until the delayed runnable quits the Looper, which
						// ends the thread.
						Looper.loop();						
					}
					
				});
				t.start();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered dynamically here and unregistered in onDestroy, so the receiver lives exactly
		// as long as the service.
		registerReceiver(userPresent, new IntentFilter(Intent.ACTION_USER_PRESENT));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new stub. Its methods run on binder threads and delegate to the
		// synchronized methods of the service where engine lifecycle is involved.
		return new IRevivalService.Stub() {
			@Override 
			public RevivalStatus getStatus() throws RemoteException {
				return RevivalService.this.getStatus();
			}
			@Override
			public RevivalStatus start() throws RemoteException {
				// Binder-initiated starts pass reason 16; onStartCommand uses 32, 1, 4 or 0.
				return RevivalService.this.start(16);
			}
			@Override
			public RevivalStatus stop() throws RemoteException {
				return RevivalService.this.stop();
			}
			@Override
			public RevivalStatus enroll(EnrollmentInfo enrollmentInfo)
					throws RemoteException {
				return RevivalService.this.enroll(enrollmentInfo);
			}
			@Override
			public void registerCallback(IRevivalServiceCallback cb)
					throws RemoteException {
				if (cb != null) {
					RevivalService.this.callbacks.register(cb);
				}
				
			}
			@Override
			public void unregisterCallback(IRevivalServiceCallback cb)
					throws RemoteException {
				if (cb != null) {
					RevivalService.this.callbacks.unregister(cb);
				}
				
			}
			@Override
			public void resetLog() throws RemoteException {
				// Prefers the running engine's logger. Only when there is no engine or no logger
				// is the log file at getLogFilenamePath deleted directly.
				Engine engine = Engine.getInstance();
				if (engine != null) {
					Logger log = engine.getLogger();
					if (log != null) {
						log.resetLog();
						return;
					}
				}
				File logFile = new File(getLogFilenamePath());
				logFile.delete();
			}
			@Override
			public String getLogFilenamePath() throws RemoteException {
				File dir = RevivalService.this.getApplicationContext().getFilesDir();
				return dir.getAbsolutePath() + "/revival.engine.log";
			}
			@Override
			public boolean isRegisteredWithServer() throws RemoteException {
				return Engine.isRegistered(RevivalService.this.getApplicationContext());
			}
			@Override
			public long getStartTime() {
				// Returns 0 when no engine instance exists.
				long startTime = 0;
				Engine engine = Engine.getInstance();
				if (engine != null) {
					startTime = engine.getEngineStartTime();
				}
				return startTime;
			}
			@Override
			public IRevivalPluginManager getPluginManager()
					throws RemoteException {
				return RevivalService.this.getPluginManager();
			}
			@Override
			public void requestAuthenticationToken(String enterpriseId,
					int capabilities) {
				// Does nothing when no engine instance exists. The message goes from engine to
				// server and wants a reply. For enterpriseId "E1" and capabilities 3 the payload
				// is "<enterpriseid>E1</enterpriseid><supports>3</supports>". Routing runs on a
				// new thread so the binder call returns immediately.
				final Engine engine = Engine.getInstance();
				if (engine != null) {
					final IRevivalMessage message = new RevivalMessage(RevivalIdentifier.ENGINE, RevivalIdentifier.SERVER_DEFAULT);
					message.setVerb("generateauthenticationtoken");
					message.setDeviceId(Engine.getDeviceId());
					message.setRetryCount(0);
					message.setWantReply(true);
					StringBuffer sb = new StringBuffer();
					sb.append("<enterpriseid>").append(enterpriseId).append("</enterpriseid>");
					sb.append("<supports>").append(Integer.toString(capabilities)).append("</supports>");
					message.setPayload(sb.toString(), -1, 0);
					new Thread(new Runnable() {
						@Override
						public void run() { 
							engine.routeMessage(message);
						}
					}).start();
				}
			}
			
			@Override
			public void managedGooglePlayAccountReady(String enterpriseId,
					String googlePlayUserId) {
				// Same construction as requestAuthenticationToken, but no reply is requested and
				// the payload carries the Play user id instead of capabilities.
				final Engine engine = Engine.getInstance();
				if (engine != null) {
					final IRevivalMessage message = new RevivalMessage(RevivalIdentifier.ENGINE, RevivalIdentifier.SERVER_DEFAULT);
					message.setVerb("managedgoogleplayaccountready");
					message.setDeviceId(Engine.getDeviceId());
					message.setRetryCount(0);
					message.setWantReply(false);
					StringBuffer sb = new StringBuffer();
					sb.append("<enterpriseid>").append(enterpriseId).append("</enterpriseid>");
					sb.append(" + ");
					sb.append("<googleplayuserid>").append(googlePlayUserId).append("</googleplayuserid>");
					message.setPayload(sb.toString(), -1, 0);
					new Thread(new Runnable() {
						@Override
						public void run() { 
							engine.routeMessage(message);
						}
					}).start();
				}
				
			}
		};
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// If we are idle we should stop ourselves
		if ((getStatus().getStatus() & RevivalStatus.REVIVAL_NOT_RUNNING) > 0) {
			stopSelf();
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver, stops and uninitializes the engine, then kills the callback
		// list so no client is notified afterwards.
		unregisterReceiver(userPresent);
		stop();
		callbacks.kill();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isForeground = false;
		// A null intent is what the system delivers when it restarts a START_STICKY service. The
		// engine restarts with reason 32 only if the device is registered and the app is allowed
		// to run.
		if (intent == null) {
			if (Engine.isRegistered(this) && RevivalApplication.isAllowedToRun()) {
				start(32);
			}
		} else {
			boolean autostart = intent.getBooleanExtra(AUTOSTART_REVIVAL, false);
			if (autostart) {
				if (Engine.isRegistered(this)) {	
					// BOOT_COMPLETED wins over UPDATE_COMPLETED: both set gives 1, update alone
					// gives 4, neither gives 0.
					int reason = 0;
					if (intent.getBooleanExtra(BOOT_COMPLETED, false)) {
						reason = 1;
					} else if (intent.getBooleanExtra(UPDATE_COMPLETED, false)) {
						reason = 4;
					}						
					start(reason);
				} else if (intent.getBooleanExtra(BOOT_COMPLETED, false)) {
					if (RevivalApplication.isAllowedToRun()) {
						RegistrationReminder.setReminder(this, true);
					}
				}
			}
			// Cloud messages and binary SMS are mutually exclusive; the SMS bundle is only looked
			// up when the GCM flag is absent.
			if (intent.getBooleanExtra(GOOGLE_CLOUD_MESSAGE, false)) {
				processGoogleCloudMessage(intent.getExtras());
			} else {				
				Bundle messageBundle = intent.getBundleExtra(BINARY_SMS);
				if (messageBundle != null) {
					processBinarySms(messageBundle);
				}
			}
		}
		return START_STICKY;
	}
	
	/**
	 * Reuses or creates the singleton and re-registers this service as listener every time. It
	 * initializes the engine only once and throws instead of returning an uninitialized engine, so
	 * callers can use the result directly.
	 */
	private synchronized Engine initializeEngine() throws RevivalException {
		Engine engine = Engine.getInstance();
		if (engine == null) {
			engine = Engine.createInstance();
		}
		engine.setEventListener(this);
		if (!engine.isInitialized()) {
			if (!engine.initialize(this)) {
				throw new RevivalException("Failed to initialize engine");
			}
		}
		return engine;
	}
	
	private synchronized RevivalStatus getStatus() {
		Engine engine = Engine.getInstance();
		// With no engine instance a NOT_RUNNING status is synthesized, so callers never receive
		// null.
		return (engine != null) ? engine.getStatus() : new RevivalStatus(RevivalStatus.REVIVAL_NOT_RUNNING);
	}
	
	/**
	 * Calls engine.start only when the NOT_RUNNING bit is set; otherwise it returns the current
	 * status. Initialization failures are turned into a status rather than thrown.
	 */
	private synchronized RevivalStatus start(int reason) {
		RevivalStatus status;
		try {
			Engine engine = initializeEngine();
			status = getStatus();
			if ((status.getStatus() & RevivalStatus.REVIVAL_NOT_RUNNING) > 0) {
				status = engine.start(reason);
			}
		} catch (RevivalException e) {
			status = new RevivalStatus(e);
		}
		return status;
	}
	
	private synchronized RevivalStatus enroll(EnrollmentInfo enrollmentInfo) {
		RevivalStatus status;
		try {
			Engine engine = initializeEngine();
			status = engine.enroll(enrollmentInfo);
		} catch (RevivalException e) {
			status = new RevivalStatus(e);
		}
		return status;
	}
	
	/**
	 * Skipped while the engine is shutting down. The finally block uninitializes the engine even
	 * when stop throws.
	 */
	private synchronized RevivalStatus stop() {
		RevivalStatus status;
		if (!Engine.isShuttingDown()) {
			Engine engine = Engine.getInstance();
			if (engine != null) {
				try {
					status = engine.stop();
				} catch (RevivalException e) {
					status = new RevivalStatus(e);
				} finally {
					engine.uninitialize();
				}
			} else {
				status = getStatus();
			}
		} else {
			status = getStatus();
		}
		return status;
	}
	
	/**
	 * Returns null when there is no plugin manager or when anything throws.
	 */
	private synchronized IRevivalPluginManager getPluginManager() {
		IRevivalPluginManager remotePluginManager = null;
		try {
			PluginManager pluginManager = Engine.getPluginManager(true);
			if (pluginManager != null) {
				// A writable plugin manager is cloned before its remote interface is handed out.
				if (pluginManager.isReadonly()) {
					remotePluginManager = pluginManager.getRemoteInterface();
				} else {
					pluginManager = (PluginManager) pluginManager.clone();
					remotePluginManager = pluginManager.getRemoteInterface();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return remotePluginManager;
	}
	
	/**
	 * Only a "gcm" type from the expected sender, with no session open and no shutdown in
	 * progress, triggers a session. Every other case is only logged.
	 */
	private void processGoogleCloudMessage(Bundle extras) {
		if (extras != null && !extras.isEmpty()) {
			String logMessage = "Received GCM message";
			String messageType = extras.getString(GOOGLE_CLOUD_MESSAGE_TYPE);
			boolean goodToGo = false;
			if (messageType != null) {				
				final String expectedSender = "YOUR_GCM_SENDER_ID";
				final String sender = extras.getString("from");
				if (sender != null && sender.equals(expectedSender)) {
					switch (messageType) {
					case "gcm":
						if (Engine.hasSession()) {
							logMessage += ". Ignoring (got session)";
						} else if (Engine.isShuttingDown()) {
							logMessage += ". Ignoring (engine shutting down)";
						} else {
							goodToGo = true;
						}
						break;
					case "send_error":
						logMessage += " with error: " + extras.toString();
						break;
					case "deleted_messages":
						logMessage += ". Messages deleted: " + extras.toString();
						break;
					default:
						logMessage += " with an unknown message type: " + messageType;
						break;
					}
				} else {
					logMessage += " with an unknown sender. Ignoring";
				}
			} else {
				logMessage += " but no message type found";
			}
			Engine engine = null;
			// Records whether the engine was already initialized, so the cleanup at the end undoes
			// only initialization done by this method.
			boolean leaveEngineRunning = false;
			try {						
				engine = Engine.getInstance();
				if (engine != null) {
					leaveEngineRunning = engine.isInitialized();
				}
				if (!leaveEngineRunning) {
					engine = initializeEngine();
				}
				// The log line is written whenever initialization succeeds, whether or not a
				// session is triggered.
				engine.writeToRevivalLog(3, logMessage);
				if (goodToGo) {
					// Route an empty internal message to the engine to kick off a session.
					final IRevivalMessage message = new RevivalMessage(RevivalIdentifier.SERVER_DEFAULT, RevivalIdentifier.ENGINE);
					message.setVerb("queryhost");
					message.setWantReply(false);
					message.setInternalMessage(true);
					engine.routeMessage(message);
					// Returning here skips the cleanup, which leaves the engine initialized for
					// the session that was just requested.
					return;
				}
			} catch (RevivalException e) {
				// engine is still null here only when no instance existed and initializeEngine
				// threw.
				if (engine != null) {
					engine.writeToRevivalLog(5, e.getMessage());
				}
			}
			
			if (!leaveEngineRunning && engine != null) {
				engine.uninitialize();
			}
		}
	}
	
	private void processBinarySms(Bundle bundle) {
		Engine engine = null;
		boolean leaveEngineRunning = false;
		// Without settings the port and hash key both stay 0, and without a key only the key stays
		// 0.
		long hashkey = 0;
		int port = 0;
		try {
			engine = Engine.getInstance();
			if (engine != null) {
				leaveEngineRunning = engine.isInitialized();
			}
			if (!leaveEngineRunning) {
				engine = initializeEngine();
			}
			final EngineSettings settings = engine.getSettings();
			if (settings != null) {
				port = settings.wdpport;
				if (!TextUtils.isEmpty(settings.key)) {
					try {
						// Java's "UTF-16" encoder writes a two-byte big-endian byte order mark,
						// which skip(2) drops. For key "AB" the bytes FE FF 00 41 00 42 leave 00
						// 41 00 42 to be hashed.
						ByteArrayInputStream bis = new ByteArrayInputStream(settings.key.getBytes("UTF-16"));
						bis.skip(2);
						hashkey = Util.crc32FromInputStream(bis);
						// Reverses the byte order of the low 32 bits, so 0x11223344 becomes
						// 0x44332211. The int result is sign-extended into the long.
						hashkey = Integer.reverseBytes((int)hashkey);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
				
			// A null result falls through to the same cleanup as a failure, uninitializing an
			// engine that this method initialized.
			final IRevivalMessage revivalMessage = RevivalSmsReceiver.parseRevivalSmsMessage((Object[]) bundle.get("pdus"), port, hashkey);
			if (revivalMessage != null) {
				engine.writeToRevivalLog(3, "Parsed message on SMS transport");
				engine.routeMessage(revivalMessage);
				return;
			}
		} catch (RevivalException e) {
			if (engine != null) {
				engine.writeToRevivalLog(5, e.getMessage());
			}
		}

		if (!leaveEngineRunning && engine != null) {
			engine.uninitialize();
		}
	}

	/**
	 * Synchronized because RemoteCallbackList broadcasts cannot be nested, and each beginBroadcast
	 * must be paired with finishBroadcast.
	 */
	@Override
	public synchronized void onEngineEvent(int id, int data, String message) {
	    // Broadcast event to all clients
        final int N = callbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
            	callbacks.getBroadcastItem(i).onRevivalNotify(id, data, message);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
	}
}
