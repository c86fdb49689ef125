/*
 * Shows a full-screen alert dialog over other apps, started from any Context through the static
 * showDialog after canShowDialog has checked the OS level, the overlay permission, the call state,
 * whether another revival UI is showing and whether this dialog is already up. The activity reads
 * the title, text, flags and an optional result Intent from its extras and builds a non-cancelable
 * AlertDialog. It plays the default notification sound when the dialog is prepared. On destroy it
 * broadcasts the result Intent carrying RESULT_OK or RESULT_CANCEL. A static instance, guarded by
 * instanceLock, tracks the one showing activity, so later launches finish at once and cancelDialog
 * can close it.
 */
package se.selmerex.revival.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.util.Util;

public class SystemAlertDialog extends Activity {

    /**
     * Extra keys that showDialog writes and onCreate reads back.
     */
    private static final String ALERT_TITLE = "systemalertdialog.title";
    private static final String ALERT_TEXT = "systemalertdialog.text";
    private static final String ALERT_FLAGS = "systemalertdialog.flags";
    /**
     * Holds the same string as ALERT_RESULT_INTENT, so receivers of the result broadcast read the
     * int result under this public key.
     */
    public static final String ALERT_RESULT = "systemalertdialog.result.intent";
    private static final String ALERT_RESULT_INTENT = "systemalertdialog.result.intent";
    /**
     * Result codes put into the broadcast; they differ from Activity.RESULT_OK, which is -1.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 2;
    /**
     * Bit flags combined with OR and tested with a mask greater than zero; for example 1 | 4 = 5
     * gives Yes/Not now buttons on an opaque background.
     */
    public static int FLAG_NONE = 0;
    public static int FLAG_BUTTONS_YES_NOTNOW = 1;
    public static int FLAG_BUTTONS_OK = 2;
    public static int FLAG_OPAQUE_BACKGROUND = 4;
    private Intent resultIntent;
    private String title;
    private String text;
    private MediaPlayer mediaPlayer = null;
    /**
     * Only the positive button sets RESULT_OK, so the back key, the negative button and
     * cancelDialog all report cancel.
     */
    private int result = RESULT_CANCEL;
    private int flags = FLAG_NONE;

    /**
     * The activity currently showing, or null when none is; set in onCreate and cleared in
     * onDestroy.
     */
    private static Activity instance = null;
    private static final Object instanceLock = new Object();

    public SystemAlertDialog() {
        resultIntent = null;
        title = null;
        text = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // A second launch while one dialog is showing finishes straight away without reading
            // its extras, so the earlier dialog stays on screen.
            if (instance == null) {
                setInstance(this);
                Intent intent = getIntent();
                resultIntent = intent.getParcelableExtra(ALERT_RESULT_INTENT);
                title = intent.getStringExtra(ALERT_TITLE);
                text = intent.getStringExtra(ALERT_TEXT);
                flags = intent.getIntExtra(ALERT_FLAGS, FLAG_NONE);

                // The theme is set here, before super.onCreate runs in the finally block.
                if ((flags & FLAG_OPAQUE_BACKGROUND) > 0) {
                    setTheme(android.R.style.Theme_Black_NoTitleBar);
                }

                // TYPE_SYSTEM_ALERT lets the window sit above other apps, which is why
                // canShowDialog checks the overlay permission on Marshmallow.
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                int windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setFlags(windowFlags, windowFlags);

                // Managed dialog API: the first call runs onCreateDialog, then onPrepareDialog
                // before the dialog is shown.
                showDialog(0);
            } else {
                this.finish();
            }
        } finally {
            // Kept in finally so the superclass runs even when the duplicate path finishes early
            // or setup throws.
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // A finished duplicate never loaded resultIntent, so it sends nothing and only the real
        // dialog reports its result.
        if (resultIntent != null) {
            resultIntent.putExtra(ALERT_RESULT_INTENT, result);
            sendBroadcast(resultIntent);
        }

        // Clears the slot only when it holds this activity, so destroying a duplicate does not
        // free the slot of the dialog that is showing.
        if (getInstance() == this) {
            setInstance(null);
        }
        // Releases the player started in onPrepareDialog.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String yesText = ResourceLocator.getString(this, "yes");
        String okText = ResourceLocator.getString(this, "ok");
        String notNowText = ResourceLocator.getString(this, "not_now");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(new BitmapDrawable(getResources(),
                Util.decodeSampledBitmapFromResource(getResources(),
                        ResourceLocator.drawable.get(this, "snowflake_128x128"), 48, 48
                )
        ));
        builder.setMessage(text);

        builder.setCancelable(false);

        String positiveCaption;
        String negativeCaption;

        // Yes/Not now wins when its bit is set; otherwise the negative caption is empty, so flags
        // 0 and 2 both give a single OK button.
        if ((flags & FLAG_BUTTONS_YES_NOTNOW) > 0) {
            positiveCaption = yesText;
            negativeCaption = notNowText;
        } else {
            positiveCaption = okText;
            negativeCaption = "";
        }

        builder.setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                result = RESULT_OK;
                SystemAlertDialog.this.finish();
            }
        });

        if (!TextUtils.isEmpty(negativeCaption)) {
            // Leaves result at RESULT_CANCEL, so finishing here reports cancel.
            builder.setNegativeButton(notNowText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SystemAlertDialog.this.finish();
                }
            });
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event) {

                // Returning false leaves the key event unconsumed; the finish call alone closes
                // the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    SystemAlertDialog.this.finish();
                }
                return false;
            }
        });

        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        try {
            // Any failure to load or play the sound is printed and the dialog is still shown.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPrepareDialog(id, dialog);
    }


    /**
     * Reads and writes of instance go through instanceLock, because the static methods may be
     * called from threads other than the activity's.
     */
    private static void setInstance(Activity instance) {
        synchronized (instanceLock) {
            SystemAlertDialog.instance = instance;
        }
    }

    private static Activity getInstance() {
        synchronized (instanceLock) {
            return SystemAlertDialog.instance;
        }
    }

    /**
     * Returns true when the launch was requested, not when the dialog is visible; NEW_TASK allows
     * launching from a non-activity context and NO_HISTORY keeps it off the back stack.
     */
    static public synchronized boolean showDialog(
            Context context,
            String title,
            String text,
            int flags,
            Intent resultIntent) {

        boolean ok = false;
        if (canShowDialog(context)) {
            Intent i = new Intent(context, SystemAlertDialog.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_FROM_BACKGROUND);
            i.putExtra(ALERT_TITLE, title);
            i.putExtra(ALERT_TEXT, text);
            i.putExtra(ALERT_FLAGS, flags);
            i.putExtra(ALERT_RESULT_INTENT, resultIntent);

            context.startActivity(i);

            ok = true;
        }
        return ok;
    }

    static public synchronized boolean canShowDialog(Context context) {
        boolean canShow = true;
        boolean isShowing = (getInstance() != null);
        // Nougat or later always gives false; Marshmallow up to Nougat depends on the overlay
        // permission; earlier versions start as true.
        if (Compability.isNougatOrLater()) {
            canShow = false;
        } else if (Compability.isMarshmallowOrLater()) {
            canShow = Settings.canDrawOverlays(context);
        }

        if (canShow && !isShowing) {
            // Do not interrupt an ongoing call
            int permission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE);
            // Without READ_PHONE_STATE the call state is not checked and canShow stays true.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
                if (tm != null) {
                    boolean isOnCall = (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);
                    canShow = !isOnCall;
                }
            }

            if (canShow) {
                canShow = !Util.isRevivalUIShowing(context);
            }
        }

        // True only when every check passed and no dialog is showing.
        canShow = !canShow ? false : !isShowing;

        return canShow;
    }

    /**
     * Finishing runs onDestroy, which broadcasts the result, still RESULT_CANCEL unless OK was
     * pressed.
     */
    static public synchronized void cancelDialog() {
        Activity activity = getInstance();
        if (activity != null) {
            activity.finish();
        }
    }

    static public synchronized boolean isDialogShowing() {
        return getInstance() != null;
    }
}
