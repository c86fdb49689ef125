package se.selmerex.revival.plugin.deployment.integration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import se.selmerex.revival.RevivalException;

public class IPass {
    /**
     * Milliseconds. This bounds the wait inside the worker thread, and twice this value bounds the
     * caller's join.
     */
    private static final int PROVISION_TIMEOUT = 60 * 1000;
    private static final String PACKAGE_NAME = "com.iPass.OpenMobile";

    private static IPass instance = null;
    private Context context = null;
    /**
     * Stays -1 until a result broadcast arrives, and is reset at the start of each configureSync,
     * so after a timeout it still reads -1.
     */
    private int provisionResult = -1;

    //-------------------------------------------------------------------------
    private IPass(Context context) {
        super();
        this.context = context;
    }

    //-------------------------------------------------------------------------
    private BroadcastReceiver provisionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra also yields -1, which configure reports as a timeout.
            // The receiver was registered with the worker thread's handler, so onReceive runs on
            // that thread and quitting its Looper ends Looper.loop there.
            provisionResult = intent.getIntExtra("EXTRA_RESULT", -1);
            Looper myLooper = Looper.myLooper();
            myLooper.quit();
        }
    };

    //-------------------------------------------------------------------------
    private int configureSync(Uri uri) {
        // Cleared so that the previous call's value is not read as this call's outcome.
        provisionResult = -1;
        final Uri provisionUri = uri;
        final Thread provisionThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Context ctx = context;
                context.getApplicationContext();

                try {
                    // The worker needs its own Looper so that the Handler below, the receiver
                    // callbacks and the timeout task all run on it.
                    Looper.prepare();

                    Intent i;
                    Handler handler = new Handler();

                    // Registered before the service is started so that a fast reply is not missed.
                    ctx.registerReceiver(
                            provisionResultReceiver,
                            new IntentFilter("client_x.android.prov.result"), null,
                            handler);

                    i = new Intent("android.intent.action.VIEW");
                    i.setData(provisionUri);
                    ctx.startService(i);

                    // Ends the loop after 60 s when no result arrived, leaving provisionResult at
                    // -1.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Looper myLooper = Looper.myLooper();
                            myLooper.quit();
                        }
                    }, PROVISION_TIMEOUT);
                    Looper.loop();
                    handler.removeMessages(-1, null);

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // Runs whether the loop ended by a reply, by the timeout or by an exception.
                    ctx.unregisterReceiver(provisionResultReceiver);
                }
            }
        });
        provisionThread.start();

        try {
            // Waits up to 120 s, twice the worker's own timeout, so the worker normally finishes
            // first.
            provisionThread.join(PROVISION_TIMEOUT * 2);
            if (provisionThread.isAlive())
                provisionThread.interrupt();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getProvisionResult();
    }

    //-------------------------------------------------------------------------
    public static IPass getInstance(Context context) {
        // Created lazily. The context from the first call is kept, and contexts passed on later
        // calls are ignored.
        if (instance == null) {
            instance = new IPass(context);
        }
        return instance;
    }

    //-------------------------------------------------------------------------
    public boolean isInstalled() {
        boolean result = false;
        try {
            // Throws NameNotFoundException when the package is absent, which leaves result false.
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    //-------------------------------------------------------------------------
    public int getProvisionResult() {
        return provisionResult;
    }

    //-------------------------------------------------------------------------
    public void configure(String pid, String pin, String username, String password, String domain)
            throws RevivalException {
        configure(pid, pin, username, password, domain, null, false, false);
    }

    //-------------------------------------------------------------------------
    public void configure(String pid, String pin, String username, String password, String domain, String prefix,
            boolean autoLogin, boolean silent) throws RevivalException {
        StringBuilder uri = new StringBuilder("");

        appendParameter(uri, "pid", pid);
        appendParameter(uri, "pin", pin);
        appendParameter(uri, "username", username);
        appendParameter(uri, "password", password);
        appendParameter(uri, "domain", domain);
        appendParameter(uri, "prefix", prefix);
        appendParameter(uri, "autologin", autoLogin);
        appendParameter(uri, "silentmode", silent);

        if (uri.length() == 0)
            throw new RevivalException("No valid parameters supplied. iPass configuration failed");

        uri.insert(0, "clientx://provision?");

        configure(Uri.parse(uri.toString()));
    }

    //-------------------------------------------------------------------------
    public void configure(String uri) throws RevivalException {
        configure(Uri.parse(uri));
    }

    //-------------------------------------------------------------------------
    public void configure(Uri uri) throws RevivalException {
        try {
            final int result = configureSync(uri);
            // A result of 0 is success, -1 means no reply arrived in time, and any other value is
            // the code carried by the broadcast.
            if (result != 0) {
                String message = null;
                if (result == -1)
                    message = "Timeout while configuring iPass";
                else
                    message = "An error occured while configuring iPass (error code: " + result + ")";

                throw new Exception(message);
            }

        } catch (Exception e) {
            // The exception built above is also caught here, so callers always receive a
            // RevivalException that carries the message.
            throw new RevivalException(e);
        }
    }

    //-------------------------------------------------------------------------
    private boolean appendParameter(StringBuilder s, String name, String value) {
        boolean retval = true;
        // Nothing is appended and false is returned when name or value is empty. The '&' separator
        // is added only after an earlier parameter, and values are percent-encoded by Uri.encode.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            if (s.length() > 0)
                s.append('&');
            s.append(name).append('=').append(Uri.encode(value));
        } else
            retval = false;
        return retval;
    }

    //-------------------------------------------------------------------------
    private boolean appendParameter(StringBuilder s, String name, Boolean value) {
        // A boolean becomes "Y" or "N", so it is never empty and is always appended.
        return appendParameter(s, name, value ? "Y" : "N");
    }
}
