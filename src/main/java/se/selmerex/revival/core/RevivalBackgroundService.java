/*
 * Runs revival work off the main thread as a queued background job. Callers put boolean and bundle
 * extras on an Intent and pass it to startWithIntent, which enqueues it; onHandleWork then starts
 * the engine, sets a registration reminder, or handles an incoming cloud message or binary SMS.
 * The static synchronized helpers share the single Engine instance and create and initialize it on
 * demand. Each message handler initializes an engine only if none is ready, and tears it down
 * again unless a message was routed.
 */
package se.selmerex.revival.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RegistrationReminder;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.util.Util;

public class RevivalBackgroundService extends JobIntentService {

    /**
     * All work is enqueued under this one id, since JobIntentService expects a given service class
     * to keep using the same job id.
     */
    final static int REVIVAL_SERVICE_JOB_ID = 1000;

    /**
     * Extra keys read in onHandleWork; AutoStart, BootCompleted and UpdateCompleted together
     * choose the start mode.
     */
    public static final String AUTOSTART_REVIVAL = "se.selmerex.revival.AutoStart";
    public static final String BINARY_SMS = "se.selmerex.revival.BinarySms";
    public static final String BOOT_COMPLETED = "se.selmerex.revival.BootCompleted";
    public static final String FIREBASE_CLOUD_MESSAGE = "se.selmerex.revival.FcmMessage";
    public static final String FIREBASE_CLOUD_REMOTE_MESSAGE = "se.selmerex.revival.FcmRemoteMessage";
    public static final String UPDATE_COMPLETED = "se.selmerex.revival.UpdateCompleted";

    /**
     * Action for the placeholder Intent that startWithIntent enqueues in place of null, so
     * enqueueWork always gets a real Intent; onHandleWork treats it exactly like a null intent.
     */
    private static final String ACTION_NULL_INTENT = "se.selmerex.revival.intent.null";

    /**
     * Builds an autostart request; with bootCompleted true, onHandleWork picks start mode 1
     * instead of 0.
     */
    public static void startWithIntent(Context context, boolean bootCompleted) {
        Intent intent = new Intent(context, RevivalService.class);
        intent.putExtra(RevivalBackgroundService.AUTOSTART_REVIVAL, true);
        intent.putExtra(RevivalBackgroundService.BOOT_COMPLETED, bootCompleted);

        startWithIntent(context, intent);
    }

    public static void startWithIntent(Context context, Intent intent) {
        Intent theIntent;
        if (intent == null)
            theIntent = new Intent(ACTION_NULL_INTENT);
        else
            theIntent = intent;

        RevivalBackgroundService.enqueueWork(context, RevivalBackgroundService.class, REVIVAL_SERVICE_JOB_ID, theIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null or placeholder intent restarts a registered engine with mode 32, but only if the
        // application allows it to run; no other extras are looked at.
        if (intent == null || (intent.getAction() != null && intent.getAction().equals(ACTION_NULL_INTENT))) {
            if (Engine.isRegistered(this) && RevivalApplication.isAllowedToRun()) {
                start(this, 32);
            }
            return;
        }

        // Autostart and message handling are independent checks, so one intent can both start the
        // engine and carry a message.
        if (intent.getBooleanExtra(RevivalBackgroundService.AUTOSTART_REVIVAL, false)) {
            if (Engine.isRegistered(this)) {
                // Start mode: 1 after boot, 4 after update, 0 otherwise
                int startMode =
                        intent.getBooleanExtra(RevivalBackgroundService.BOOT_COMPLETED, false)
                                ? 1 : (
                                intent.getBooleanExtra(RevivalBackgroundService.UPDATE_COMPLETED, false)
                                        ? 4 : 0);

                // Boot is checked before update, so an intent with both flags set starts in mode
                // 1, not 4.
                this.start(this, startMode);
            }
            else if (intent.getBooleanExtra(RevivalBackgroundService.BOOT_COMPLETED, false) &&
                    RevivalApplication.isAllowedToRun()) {
                // An unregistered device gets a registration reminder only after boot, not on a
                // plain autostart.
                RegistrationReminder.setReminder(this, true);
            }
        }

        // A cloud message takes precedence: the binary SMS bundle is read only when the FCM flag
        // is absent.
        if (intent.getBooleanExtra(RevivalBackgroundService.FIREBASE_CLOUD_MESSAGE, false)) {
            RemoteMessage message = intent.getParcelableExtra(RevivalBackgroundService.FIREBASE_CLOUD_REMOTE_MESSAGE);

            this.processFirebaseCloudMessage(message);
        }
        else {
            Bundle bundle = intent.getBundleExtra(RevivalBackgroundService.BINARY_SMS);
            if (bundle != null) {
                this.processBinarySms(bundle);
            }
        }
    }

    /**
     * Every start command is handled on a new thread here; the return value is the superclass's on
     * Oreo and later, and START_STICKY on older releases.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Handle the work on a separate thread
        new Thread(() -> {
            RevivalBackgroundService.this.onHandleWork(intent);
        }).start();

        if (Compability.isOreoOrLater()) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            return START_STICKY;
        }
    }

    /**
     * Reuses the singleton engine or creates it, then initializes it only once. Failure throws
     * RevivalException rather than returning a half-initialized engine. Being synchronized on the
     * class, it cannot interleave with getStatus or start.
     */
    synchronized static Engine initializeEngine(Context context) throws RevivalException {
        Engine engine = Engine.getInstance();
        if (engine == null) {
            engine = Engine.createInstance();
        }

        if (!engine.isInitialized()) {
            if (!engine.initialize(context)) {
                throw new RevivalException("Failed to initialize engine");
            }
        }

        return engine;
    }

    synchronized static RevivalStatus getStatus() {
        Engine engine = Engine.getInstance();
        if (engine == null) {
            // With no engine instance there is nothing to ask, so the status is reported as not
            // running.
            return new RevivalStatus(RevivalStatus.REVIVAL_NOT_RUNNING);
        }

        return engine.getStatus();
    }

    synchronized static RevivalStatus start(Context context, int startMode) {
        RevivalStatus status = null;
        try {
            Engine engine = RevivalBackgroundService.initializeEngine(context);
            status = RevivalBackgroundService.getStatus();
            // The status is a bit mask; engine.start runs only when the NOT_RUNNING bit is set,
            // otherwise the current status is returned unchanged.
            if ((status.getStatus() & RevivalStatus.REVIVAL_NOT_RUNNING) > 0) {
                status = engine.start(startMode);
            }
        } catch (RevivalException ex) {
            // Initialization failures are returned as a status built from the exception, not
            // thrown to the caller.
            status = new RevivalStatus(ex);
        }

        return status;
    }

    private void processFirebaseCloudMessage(final RemoteMessage message) {
        if (message == null)
            return;

        // The ping is skipped while a session exists or the engine is shutting down, but the
        // receipt is still logged with the reason.
        boolean doPing = true;
        String messageDbg = "Received FCM message";
        if (Engine.hasSession()) {
            doPing = false;
            messageDbg += ". Ignoring (got session)";
        } else if (Engine.isShuttingDown()) {
            doPing = false;
            messageDbg += ". Ignoring (engine shutting down)";
        }

        Engine engine = null;
        boolean gotEngine = false;
        try {
            engine = Engine.getInstance();
            // Records whether an engine was already initialized before this call; this decides
            // whether the engine is torn down at the end.
            gotEngine = engine != null && engine.isInitialized();

            if (!gotEngine)
                engine = RevivalBackgroundService.initializeEngine(this);

            engine.writeToRevivalLog(3, messageDbg);
            if (doPing) {
                // The ping is a queryhost request from the default server to the engine, marked
                // internal and sent without asking for a reply.
                IRevivalMessage pingMessage = new RevivalMessage(
                        RevivalIdentifier.SERVER_DEFAULT,
                        RevivalIdentifier.ENGINE);

                pingMessage.setVerb("queryhost");
                // A ping message should not want to receive a reply
                pingMessage.setWantReply(false);
                pingMessage.setInternalMessage(true);

                engine.routeMessage(pingMessage);
                // Returning here skips the teardown below, so an engine initialized by this call
                // stays up to carry the routed message.
                return;
            }

        } catch (RevivalException ex) {
            if (engine != null)
                engine.writeToRevivalLog(5, ex.getMessage());

        }

        // Only an engine that this call initialized is uninitialized; one that was already running
        // is left alone.
        if (!gotEngine && engine != null)
            engine.uninitialize();

    }

    private void processBinarySms(Bundle bundle) {
        boolean gotEngine = false;
        Engine engine = null;
        try {
            engine = Engine.getInstance();
            gotEngine = engine != null && engine.isInitialized();

            if (!gotEngine)
                engine = RevivalBackgroundService.initializeEngine(this);

            // Port and key CRC stay 0 when there are no settings or the key is empty, and are
            // passed to the parser that way.
            EngineSettings settings = engine.getSettings();
            int wdpPort = 0;
            long keyCrc = 0;
            if (settings != null) {
                wdpPort = settings.wdpport;
                if (!TextUtils.isEmpty(settings.key)) {
                    try {
                        // Java's UTF-16 encoder writes a two-byte byte-order mark first, and the
                        // skip drops it so the CRC covers only the big-endian code units.
                        ByteArrayInputStream stream = new ByteArrayInputStream(settings.key.getBytes("UTF-16"));
                        // Skip byte marker
                        stream.skip(2);
                        keyCrc = Util.crc32FromInputStream(stream);
                        // The CRC is byte-swapped as a 32-bit int, for example 0x12345678 becomes
                        // 0x78563412, and is then sign-extended back into the long.
                        keyCrc = Integer.reverseBytes((int)keyCrc);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The raw PDUs come from the SMS broadcast bundle under the "pdus" key.
            IRevivalMessage message = RevivalSmsReceiver.parseRevivalSmsMessage(
                    (Object[])bundle.get("pdus"),
                    wdpPort,
                    keyCrc);

            // A null result means the PDUs did not parse as a revival message, and the code falls
            // through to the teardown.
            if (message != null) {
                engine.writeToRevivalLog(3, "Parsed message on SMS transport");
                engine.routeMessage(message);
                return;
            }
        }
        catch (RevivalException ex) {
            if (engine != null)
                engine.writeToRevivalLog(5, ex.getMessage());
        }

        if (!gotEngine && engine != null)
            engine.uninitialize();
    }
}
