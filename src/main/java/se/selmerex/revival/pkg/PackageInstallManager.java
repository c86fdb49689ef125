/*
 * Installs and uninstalls apps through the platform PackageInstaller and blocks the calling thread
 * until the system reports the outcome. Each operation registers a PackageResultReceiver and hands
 * the installer a broadcast IntentSender tagged with that receiver's random token. It then waits
 * up to 40 seconds for the matching broadcast and turns any non-success status into a
 * RevivalException. Because of that wait, construction refuses the main thread. IsSupported
 * reports whether the app is device owner on Marshmallow or later.
 */
package se.selmerex.revival.pkg;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.util.Util;

@TargetApi(21)
public class PackageInstallManager {

    /**
     * Upper bound in milliseconds (40,000) that getResult waits for a status broadcast.
     */
    private static final long PACKAGE_OPERATION_TIMEOUT = 40 * 1000;

    private static final String EXTRA_UNIQUE_TOKEN = "se.selmerex.revival.extra.UNIQUE_TOKEN";
    private static final String ACTION_PACKAGE_OPERATION_FINISHED = "se.selmerex.revival.action.PACKAGE_OPERATION_FINISHED";

    private PackageInstallManager(Context context) throws RevivalException {
        // getResult blocks for up to the full timeout, which would freeze the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new RevivalException("PackageInstallManager must not be called from main thread");
        this.context = context;
    }

    public static void installApp(Context context, String apkFileName, String packageName, String appLabel, boolean sdcard) throws RevivalException {
        (new PackageInstallManager(context)).internalInstallApp(apkFileName, packageName, appLabel, sdcard);
    }

    public static void installApp(Context context, String apkFileName, String packageName, String appLabel, boolean sdcard, boolean createShortcut) throws RevivalException {
        installApp(context, apkFileName, packageName, appLabel, sdcard);
        // The shortcut is added only after installApp returns normally, that is, after a
        // successful install.
        if (createShortcut)
            Util.addAppShortcutToHome(context, packageName);
    }

    public static void uninstallApp(Context context, String packageName) throws RevivalException {
        (new PackageInstallManager(context)).internalUninstallApp(packageName);
    }

    public static boolean IsSupported(Context context) {
        boolean result = false;
        if (Compability.isMarshmallowOrLater()) {
            DeviceAdmin admin = DeviceAdminCreator.newInstance(context);
            // On versions before Marshmallow the result stays false and no DeviceAdmin is created.
            result = admin.isRevivalDeviceOwner();
        }
        return result;
    }

    /**
     * Steps run in this order: resolve the package name, enforce app verification, create and fill
     * a session, register the receiver, commit, wait, then check the status.
     */
    private void internalInstallApp(String apkFileName, String packageName, String appLabel, boolean sdcard) throws RevivalException {
        PackageInstaller.Session session = null;
        PackageResultReceiver receiver = null;
        try {
            int sessionId;

            if (TextUtils.isEmpty(packageName)) {
                // An empty packageName is read from the APK file itself.
                PackageInfo pi = Util.getPackageInfoFromApkFile(context, apkFileName);
                packageName = pi.packageName;
            }

            // Ensure that we always guarantee checking for Malware
            UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // The restriction is added only when the user does not already have it.
            if (!manager.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS))
                DeviceAdminCreator.newInstance(context).addUserRestriction(UserManager.ENSURE_VERIFY_APPS);

            PackageManager pm = context.getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            if (!TextUtils.isEmpty(appLabel))
                params.setAppLabel(appLabel);
            if (sdcard)
                params.setInstallLocation(PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL);

            InputStream in;
            in = new FileInputStream(apkFileName);

            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);

            // Writes under the package name from offset 0 with length -1, meaning the size is
            // unknown. The APK is copied in 64 KiB chunks.
            OutputStream out = session.openWrite(packageName, 0, -1);
            byte[] buff = new byte[65536];
            int len;
            while ((len = in.read(buff)) != -1)
                out.write(buff, 0, len);

            // fsync flushes the written bytes to storage before the session is committed.
            session.fsync(out);
            in.close();
            out.close();

            receiver = new PackageResultReceiver();
            // The receiver is registered before commit so that a result broadcast arriving quickly
            // is not missed.
            context.registerReceiver(receiver, new IntentFilter(ACTION_PACKAGE_OPERATION_FINISHED));

            session.commit(createIntentSender(context, sessionId, receiver.getUniqueToken()));
            session.close();

            // Check for any meaningful status code that can be translated into a user information string:
            Intent result = receiver.getResult(PACKAGE_OPERATION_TIMEOUT);
            if (null == result)
                throw new RevivalException("No result available from operation");
            // A missing status extra counts as STATUS_FAILURE. STATUS_PENDING_USER_ACTION also
            // counts as a failure, because only STATUS_SUCCESS passes.
            int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status != PackageInstaller.STATUS_SUCCESS)
                throw new RevivalException(renderErrorMessage(true, status, result));
        } catch (Exception ex) {
            throw new RevivalException(ex);
        } finally {
            // Once registered, the receiver is unregistered on every path, including timeouts and
            // errors.
            if (null != receiver)
                context.unregisterReceiver(receiver);
        }
    }

    private void internalUninstallApp(String packageName) throws RevivalException {
        PackageResultReceiver receiver = null;
        try {
            receiver = new PackageResultReceiver();
            context.registerReceiver(receiver, new IntentFilter(ACTION_PACKAGE_OPERATION_FINISHED));

            PackageManager pm = context.getPackageManager();

            PackageInstaller packageInstaller = pm.getPackageInstaller();
            // Request code 0 is used because an uninstall has no session id.
            packageInstaller.uninstall(packageName, createIntentSender(context, 0, receiver.getUniqueToken()));

            Intent result = receiver.getResult(PACKAGE_OPERATION_TIMEOUT);
            if (null == result)
                throw new RevivalException("No result available from operation");
            int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status != PackageInstaller.STATUS_SUCCESS)
                throw new RevivalException(renderErrorMessage(false, status, result));
        } catch (Exception ex) {
            throw new RevivalException(ex);
        } finally {
            if (null != receiver)
                context.unregisterReceiver(receiver);
        }
    }

    /**
     * An install with status STATUS_FAILURE_STORAGE for com.example.app yields "Failed to
     * install/update app 'com.example.app': Storage not available/full (6)". If the package-name
     * extra is absent, the text "null" appears instead.
     */
    private String renderErrorMessage(boolean install, int status, Intent result) {
        String details;

        if (install)
            details = "Failed to install/update";
        else
            details = "Failed to uninstall";

        details += " app '" + result.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) + "': ";

        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                details += "Operation was aborted";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                details += "App is blocked";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                details += "A conflict state detected";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                details += "App is incompatible";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                details += "App is invalid";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                details += "Storage not available/full";
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                details += "Operations requires user consent";
                break;
            default:
                details += "Operation failed for an unknown reason";
                break;
        }

        details += " (" + status + ")";

        return details;
    }

    private IntentSender createIntentSender(Context context, int sessionId, String uniqueToken) {
        Intent intent = new Intent(ACTION_PACKAGE_OPERATION_FINISHED);
        intent.putExtra(EXTRA_UNIQUE_TOKEN, uniqueToken);
        intent.setPackage(context.getPackageName());
        // With the same request code, FLAG_UPDATE_CURRENT makes an existing matching PendingIntent
        // carry the new token. FLAG_MUTABLE lets the installer add its status extras to the
        // broadcast. setPackage limits delivery to this app.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    private Context context = null;

    /**
     * Passes one result from the broadcast thread to the waiting caller. The flag and the lock
     * together let a broadcast that arrives before getResult starts still be seen.
     */
    private class PackageResultReceiver extends BroadcastReceiver {

        public final String getUniqueToken() {
            return uniqueToken;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (syncToken) {
                if (null != intent) {
                    String ut = intent.getStringExtra(EXTRA_UNIQUE_TOKEN);
                    // Only broadcasts with the expected action and this receiver's own token
                    // count, so concurrent operations do not take each other's results.
                    if (intent.getAction().equals(ACTION_PACKAGE_OPERATION_FINISHED) &&
                            ut != null &&
                            ut.equals(getUniqueToken())) {
                        signalated.set(true);
                        this.intent = intent;
                        syncToken.notify();
                    }
                }
            }
        }

        public Intent getResult(long timeoutMillis) throws RevivalException {
            synchronized (syncToken) {
                try {
                    long end = System.currentTimeMillis() + timeoutMillis;
                    // getAndSet consumes the signal. The remaining time is recomputed after each
                    // wakeup, so spurious wakeups never extend the 40-second total.
                    while (!signalated.getAndSet(false)) {
                        long timeToWait = end - System.currentTimeMillis();
                        if (timeToWait <= 0)
                            throw new RevivalException("Timeout while waiting for a package operation");
                        syncToken.wait(timeToWait);
                    }
                } catch (InterruptedException ex) {
                    // An interruption becomes a RevivalException that carries only the message.
                    throw new RevivalException(ex.getMessage());
                }
            }
            return intent;
        }

        private Intent intent = null;
        private AtomicBoolean signalated = new AtomicBoolean(false);
        private final Object syncToken = new Object();
        /**
         * Random per receiver, so each operation is matched only to its own broadcast.
         */
        private final String uniqueToken = UUID.randomUUID().toString();
    }
}
