/*
 * Builds and beams an NFC device-owner provisioning message from a download URL and optional Wi-Fi
 * settings typed on this screen. Fields are filled from the "nfcprovisioning" shared preferences
 * and unlocked by the edit button, whose second press runs validateControls before locking them
 * again. When NFC and Beam are on, the validate button downloads the file at the URL on a worker
 * thread, stores its Base64 SHA-1 checksum and sets checksumCalculated on the UI thread. Only
 * after that does createNdefMessage return a provisioning record, and a finished push is reported
 * through mHandler.
 */
package se.selmerex.revival.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.core.Engine;

/**
 * The Class DeviceOwner
 */
public class DeviceOwner extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback {
    /**
     * Message code posted by onNdefPushComplete and matched in mHandler; any other code is
     * ignored.
     */
    private static final int MESSAGE_SENT = 1;
    /**
     * Application context, assigned at the end of onCreate and used by the click listeners and NFC
     * callbacks to look up strings.
     */
    Context context;
    // Keys for reading the input fields
    private static final String URL = "URL";
    /**
     * These keys are matched by reference in getUrl, so callers must pass the constants
     * themselves, not equal strings built elsewhere.
     */
    private static final String PASSWORD = "PASSWORD";
    private static final String SSID = "SSID";
    private static final String SECURITYTYPE = "SECURITYTYPE";
    // Views
    EditText urlEdit;
    EditText wifiSsidEdit;
    EditText wifiPasswordEdit;
    EditText wifiSecurityTypeEdit;
    TextView packageNameTitleLabel;
    TextView urlTitleLabel;
    TextView wifiSsidTitle;
    TextView wifiSecurityTypeTitle;
    TextView wifiPasswordTitle;
    TextView errorMessageLabel;
    Button editButton;
    Button validateUrlButton;
    ProgressBar progressBar;
    /**
     * True while the input fields are unlocked for editing; the edit button flips it and passes it
     * to enableControls.
     */
    boolean updateInfo = false;
    // NFC
    private NfcAdapter nfcAdapter;
    // flag for checksum calculation
    boolean checksumCalculated = false;
    // checksum string
    String checkSumString = null;
    // Revival engine
    Engine engine;
    // Handler
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created while the activity is being constructed on the main thread,
            // so this toast runs there even though the message is posted from an NFC binder
            // thread.
            switch (msg.what) {
                case MESSAGE_SENT:
                    Toast.makeText(getApplicationContext(), "Message sent!", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /*
     * On create of activity
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, ids and strings are resolved by name through ResourceLocator rather than
        // through generated R constants.
        setContentView(ResourceLocator.layout.get(this, "deviceowner"));
        urlEdit = (EditText) findViewById(ResourceLocator.id.get(this, "Url"));
        wifiSsidEdit = (EditText) findViewById(ResourceLocator.id.get(this, "WifiSsid"));
        wifiPasswordEdit = (EditText) findViewById(ResourceLocator.id.get(this, "WifiPassword"));
        wifiSecurityTypeEdit = (EditText) findViewById(ResourceLocator.id
                .get(this, "WifiSecurityType"));
        packageNameTitleLabel = (TextView) findViewById(ResourceLocator.id.get(this, "PackageNameTitle"));
        urlTitleLabel = (TextView) findViewById(ResourceLocator.id.get(this, "UrlTitle"));
        wifiSsidTitle = (TextView) findViewById(ResourceLocator.id.get(this, "WifiSsidTitle"));
        wifiSecurityTypeTitle = (TextView) findViewById(ResourceLocator.id.get(this,
                "WifiSecurityTypeTitle"));
        wifiPasswordTitle = (TextView) findViewById(ResourceLocator.id.get(this, "WifiPasswordTitle"));
        errorMessageLabel = (TextView) findViewById(ResourceLocator.id.get(this, "ValidateUrlLabel"));
        editButton = (Button) findViewById(ResourceLocator.id.get(this, "EditButton"));
        validateUrlButton = (Button) findViewById(ResourceLocator.id.get(this, "ValidateUrl"));
        editButton.setText(ResourceLocator.getString(this, "edit"));
        progressBar = (ProgressBar) findViewById(ResourceLocator.id.get(this, "ProgressBar"));
        // The progress bar stays hidden until handleViews shows it for a checksum download.
        progressBar.setVisibility(View.GONE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(ResourceLocator.getString(this, "device_owner"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Initialise Nfc adapter
        initializeNfcAdapter();
        // Handle click interface for the buttons
        setOnClickInterface();
        // Turn off edit mode
        enableControls(updateInfo);
        // Fields start locked because updateInfo is false; the immersive flags are then applied
        // for the first time.
        setFullScreen();
        // Read shared preference if exists and set
        getSharedPreference();
        // Applies labels and Wi-Fi visibility to the values just loaded; for example, a saved URL
        // with no SSID hides the Wi-Fi inputs right away.
        validateControls();
        // Assigned last, so the engine null checks in initializeNfcAdapter and getSharedPreference
        // skip logging while onCreate runs.
        engine = Engine.getInstance();
        context = getApplicationContext();
    }

    /**
     * Handle views
     */
    private void handleViews() {
        // Flips the busy state: if the edit button is enabled, both buttons are disabled and the
        // progress bar shown, otherwise the reverse. Each checksum run calls it once before
        // starting and once on finishing, so the two calls must stay paired.
        boolean toggle = editButton.isEnabled();
        editButton.setEnabled(!toggle);
        validateUrlButton.setEnabled(!toggle);
        progressBar.setVisibility(toggle == false ? View.GONE : View.VISIBLE);
    }

    /**
     * Gets the shared preference values URL, Wifi Name, Wifi Password and
     * Security Type if exists else initialise with null value
     */
    private void getSharedPreference() {
        // Missing keys give null, which setText shows as an empty field.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("nfcprovisioning", Context.MODE_PRIVATE);
        try {
            urlEdit.setText(pref.getString("apkurl", null));
            wifiSsidEdit.setText(pref.getString("wifiname", null));
            wifiPasswordEdit.setText(pref.getString("wifipassword", null));
            wifiSecurityTypeEdit.setText(pref.getString("wifisecuritytype", null));
        } catch (Exception e) {
            // Any failure while reading preferences is only logged; the fields keep whatever text
            // they already had.
            if (null != engine)
                engine.writeToRevivalLog(5, "Cannot access shared preference", this.getClass().getSimpleName());
        }
    }

    /*
     * Initialize the Nfc Adapter
     */
    private void initializeNfcAdapter() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter the buttons are disabled (updateInfo is still false here) and the
        // activity is finished, so the rest of the class may rely on nfcAdapter being non-null.
        if (nfcAdapter == null) {
            editButton.setEnabled(updateInfo);
            validateUrlButton.setEnabled(updateInfo);
            if (null != engine)
                engine.writeToRevivalLog(5, "This device does not have NFC Adapter", this.getClass().getSimpleName());
            finish();
        } else {
            // Register callback
            nfcAdapter.setNdefPushMessageCallback(this, this);
            // Register callback to listen for message-sent success
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }
    }

    /**
     * Start nfcbeam activity to enable Nfc beam If Nfc is not enabled enable it.
     * */
    private void startNfcBeamActivity() {
        // Sends the user to whichever setting is still off, NFC first and then Beam sharing; if
        // both are on, only a message is shown.
        if (!nfcAdapter.isEnabled()) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else if (!nfcAdapter.isNdefPushEnabled()) {
            startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
        } else {
            messageAlert(ResourceLocator.getString(this, "nfc_beam_enabled"));
        }
    }

    /*
     * Check for is Nfc and Nfc beam is enabled or not.
     */
    private boolean isNfcAndNfcBeamEnabled() {
        boolean status;
        // Both NFC and NDEF push must be on for a peer to receive the message; otherwise the user
        // is told and false is returned.
        status = nfcAdapter.isEnabled() && nfcAdapter.isNdefPushEnabled();
        if (!status) {
            messageAlert(ResourceLocator.getString(this, "nfc_beam_disabled"));
        }
        return status;
    }

    /**
     * Handle click Interface for "edit" and "Validate URL" buttons.
     */
    private void setOnClickInterface() {
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // First press: enter edit mode, lock the validate button and drop any earlier
                // checksum, so a changed URL cannot be beamed with a stale checksum.
                if (!updateInfo) {
                    validateUrlButton.setEnabled(updateInfo);
                    updateInfo = true;
                    enableControls(updateInfo);
                    checksumCalculated = false;
                    checkSumString = null;
                    editButton.setText(ResourceLocator.getString(context, "ok"));
                } else {
                    // Second press: leave edit mode only when the fields pass validateControls;
                    // otherwise the error labels it set stay visible and editing continues.
                    if (validateControls()) {
                        // updateInfo is still true at this point, so this re-enables the validate
                        // button before the flag is cleared.
                        validateUrlButton.setEnabled(updateInfo);
                        updateInfo = false;
                        enableControls(updateInfo);
                        messageAlert(ResourceLocator.getString(context, "validate_url"));
                        editButton.setText(ResourceLocator.getString(context, "edit"));
                        setFullScreen();
                    }
                }
            }
        });
        validateUrlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Check for NFC and NFC beam is enabled
                if (isNfcAndNfcBeamEnabled()) {
                    // validate controls
                    if( validateControls() ) {
                        // Reapplied here because showing a toast or the keyboard can cancel
                        // immersive mode.
                        setFullScreen();
                        // Handle Views
                        handleViews();
                        // To validate URL and calculate Checksum
                        computeChecksum();
                    }
                }
            }
        });
    }

    /**
     * Afford an alert toast
     *
     * @param message - Message to be shown in the toast
     */
    private void messageAlert(String message) {
        UserInteract.showToast(this, message, Toast.LENGTH_LONG);
        // The message is also kept in the label so it stays visible after the toast disappears.
        errorMessageLabel.setText(message);
    }

    /**
     * Returns the trimmed text of the input field named by the given key.
     *
     * @param value - Key like URL, PASSWORD, SSID, SECURITYTYPE
     */
    private String getUrl(String value) {
        // Maps a key constant to the trimmed text of its field; a key that is not one of the four
        // constants yields an empty string.
        return (value == URL) ? urlEdit.getText().toString().trim() :
                (value == PASSWORD) ? wifiPasswordEdit.getText().toString().trim() :
                        (value == SSID) ? wifiSsidEdit.getText().toString().trim() :
                                (value == SECURITYTYPE) ? wifiSecurityTypeEdit.getText().toString().trim() : "";
    }

    /**
     * Enable or Disable the majority of UI controls.
     *
     * @param state - Enable/Disable the controls if state is true/false.
     */
    private void enableControls(boolean state) {
        urlEdit.setEnabled(state);
        wifiSsidEdit.setEnabled(state);
        wifiSecurityTypeEdit.setEnabled(state);
        wifiPasswordEdit.setEnabled(state);
        // Hidden Wi-Fi inputs are shown again only when unlocking; locking leaves visibility to
        // validateControls.
        if (state) {
            // Show the wifi inputs again while editing
            setWifiInputsVisibility(View.VISIBLE);
        }
    }

    private void setWifiInputsVisibility(int visibility) {
        wifiSecurityTypeTitle.setVisibility(visibility);
        wifiSsidTitle.setVisibility(visibility);
        wifiPasswordTitle.setVisibility(visibility);
        wifiSsidEdit.setVisibility(visibility);
        wifiPasswordEdit.setVisibility(visibility);
        wifiSecurityTypeEdit.setVisibility(visibility);
    }

    /**
     * Set full screen mode.
     */
    private void setFullScreen() {
        // Hides navigation and status bars with sticky immersive mode; on older platforms nothing
        // changes.
        if (Compability.isLollipopOrLater()) {
            int flags = 0;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.nfc.NfcAdapter.CreateNdefMessageCallback#createNdefMessage(android
     * .nfc.NfcEvent)
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Called by the NFC stack on a binder thread when a peer is in range; returning null sends
        // nothing, and the prompt is posted to the UI thread because views cannot be touched from
        // here.
        if (!checksumCalculated) {
            runOnUiThread(new Runnable() {
                public void run() {
                    messageAlert(ResourceLocator.getString(context, "validate_url"));
                }
            });
            return null;
        } else {
            try {
                Properties nfcProperties = nfcProperties();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // The properties are written through an object stream wrapped around an in-memory
                // buffer, and the buffered bytes become the record payload.
                OutputStream objectOutput = new ObjectOutputStream(byteStream);
                nfcProperties.store(objectOutput, "");
                byte[] bytes = byteStream.toByteArray();
                // The MIME type tells the receiving device to hand the payload to its managed
                // provisioning flow.
                return new NdefMessage(NdefRecord.createMime(
                        "application/com.android.managedprovisioning", bytes));
            } catch (Exception e) {
                // Serialization errors are rethrown unchecked, since this callback declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * NFC properties.
     *
     * @return the properties
     */
    private Properties nfcProperties() {
        Properties nfcProperties = new Properties();
        // The admin package name is fixed; download location and checksum come from the fields and
        // from computeChecksum.
        nfcProperties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", "se.selmerex.revival");
        nfcProperties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", urlEdit.getText().toString());
        nfcProperties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM", checkSumString);
        String wifiSsid = wifiSsidEdit.getText().toString().trim();
        // Wi-Fi extras are added only when an SSID is given; password and security type are then
        // each added only if non-empty.
        if (!TextUtils.isEmpty(wifiSsid)) {
            nfcProperties.setProperty("android.app.extra.PROVISIONING_WIFI_SSID", wifiSsid);
            String password = wifiPasswordEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(password)) {
                nfcProperties.setProperty("android.app.extra.PROVISIONING_WIFI_PASSWORD", password);
            }
            String securityType = wifiSecurityTypeEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(securityType)) {
                nfcProperties.setProperty("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE", securityType);
            }
        }
        return nfcProperties;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.nfc.NfcAdapter.OnNdefPushCompleteCallback#onNdefPushComplete(android.nfc.NfcEvent)
     */
    @Override
    public void onNdefPushComplete(NfcEvent nfcEvent) {
        // A handler is needed to send messages to the activity when this
        // callback occurs, because it happens from a binder thread
        mHandler.obtainMessage(MESSAGE_SENT).sendToTarget();
    }

    /**
     * Checks the fields and marks problems in the title labels. A URL is required. With no SSID,
     * the Wi-Fi inputs are hidden and the result is true. With an SSID, password and security type
     * must be both set or both empty: SSID "lab" with password "pw" and no type fails on the type
     * check, while SSID "lab" alone passes.
     */
    private boolean validateControls() {
        boolean valid = false;
        valid = (!TextUtils.isEmpty(getUrl(URL))) ? true : false;
        if (valid) {
            urlTitleLabel.setText(ResourceLocator.getString(this, "url"));
            // Here valid means no Wi-Fi is configured; it is reset to true further down once the
            // Wi-Fi checks pass.
            valid = TextUtils.isEmpty( getUrl(SSID) );
            if( !valid ) {
                wifiSecurityTypeTitle.setText(ResourceLocator.getString(this, "wifi_security_type"));
                wifiSsidTitle.setText(ResourceLocator.getString(this, "wifi_ssid"));
                wifiPasswordTitle.setText(ResourceLocator.getString(this, "wifi_password"));
            } else {
                // No wifi configured, only the URL is needed
                setWifiInputsVisibility(View.INVISIBLE);
                // Returns early, so any password or security type left in the hidden fields is not
                // checked.
                return true;
            }

            // A password requires an SSID and a security type.
            if (!TextUtils.isEmpty(getUrl(PASSWORD))) {
                boolean missing = TextUtils.isEmpty(getUrl(SSID));
                if (missing) {
                    wifiSsidTitle.setText(ResourceLocator.getString(this, "wifi_ssid") + " *must not empty*");
                    return false;
                }
                missing = TextUtils.isEmpty(getUrl(SECURITYTYPE));
                if( missing ) {
                    wifiSecurityTypeTitle.setText(ResourceLocator.getString(this, "wifi_security_type") + " *must not empty");
                    return false;
                }
            }
            valid = true;
            // A security type requires an SSID and a password.
            if (!TextUtils.isEmpty(getUrl(SECURITYTYPE))) {
                boolean missing = TextUtils.isEmpty(getUrl(SSID));
                if (missing) {
                    wifiSsidTitle.setText(ResourceLocator.getString(this, "wifi_ssid") + " *must not empty*");
                    valid = missing ? false : true;
                } else {
                    missing = TextUtils.isEmpty(getUrl(PASSWORD));
                    if( missing ) {
                        wifiPasswordTitle.setText(ResourceLocator.getString(this, "wifi_password") + " *must not empty");
                        valid = missing ? false : true;
                    }
                }
            }
        } else {
            urlTitleLabel.setText(ResourceLocator.getString(this, "url") + " *must not empty*");
        }
        return valid;
    }

    /**
     * Compute checksum.
     */
    private void computeChecksum() {
        // Run the checksum generation on another thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // compute checksum
                    checkSumString = getChecksum(new URL(getUrl(URL)));
                    // update the UI on the main thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Runs on the UI thread after the download; an empty or null checksum
                            // means the file could not be read, for example an unreachable host,
                            // because getChecksum returns null on any error.
                            if (!TextUtils.isEmpty(checkSumString)) {
                                messageAlert("Ready for Bumping");
                                urlTitleLabel.setText(ResourceLocator.getString(getApplicationContext(),
                                        "url"));
                                checksumCalculated = true;
                            } else {
                                messageAlert(ResourceLocator.getString(context, "invalid_url"));
                                // Cleared so createNdefMessage keeps refusing until a later
                                // validation succeeds.
                                checkSumString = null;
                                checksumCalculated = false;
                                String urlMessage = ResourceLocator.getString(context, "url") + " *" + ResourceLocator.getString(context, "invalid_url");
                                urlTitleLabel.setText(urlMessage);
                                if (null != engine)
                                    engine.writeToRevivalLog(5, "URL is not correct", this.getClass().getSimpleName());
                            }
                            // Second half of the handleViews pair, re-enabling the buttons and
                            // hiding the progress bar.
                            handleViews();
                        }
                    });
                } catch (MalformedURLException e) {
                    // update the UI on the main thread
                    runOnUiThread(new Runnable() {
                        // Reached only when the text is not a valid URL, so no download was
                        // attempted.
                        public void run() {
                            messageAlert(ResourceLocator.getString(context, "invalid_url"));
                            handleViews();
                            if (null != engine)
                                engine.writeToRevivalLog(5, "URL is not correct", this.getClass().getSimpleName());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Gets the checksum of the apk.
     *
     * @param url - URL - to which checksum is calculated.
     * @return the checksum string , if URL is wrong it will returns null
     * string.
     */
    public String getChecksum(URL url) {
        // Downloads the whole resource and returns the URL-safe Base64 of its SHA-1 digest, or
        // null on any exception.
        String checksumtext = null;
        try {
            final int chunkSize = 8192;
            // Output buffer for the digest; SHA-1 writes 20 bytes, so 200 leaves ample room.
            byte[] block = new byte[200];
            BufferedInputStream stream = new BufferedInputStream(url.openStream());
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            byte[] bytes = new byte[chunkSize];
            int byteCount;
            // Reads in chunks of up to 8192 bytes until read returns -1 at end of stream, feeding
            // each chunk to the digest.
            while ((byteCount = stream.read(bytes, 0, bytes.length)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            stream.close();
            // byteCount is reused to hold the digest length, 20 for SHA-1, so only those bytes are
            // encoded.
            byteCount = digester.digest(block, 0, 200);
            // 20 bytes encode to 28 Base64 characters including one padding "=", with "-" and "_"
            // in place of "+" and "/".
            checksumtext = Base64.encodeToString(block, 0, byteCount, Base64.URL_SAFE);
        } catch (Exception e) {
            // Do nothing
        }
        return checksumtext;
    }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Inflates the menu that holds the nfcbeam_settings item used below.
    inflater.inflate(ResourceLocator.menu.get(this, "nfc"), menu);
    return super.onCreateOptionsMenu(menu);
}

    /**
     * (non-Javadoc)
     *
     * @see android.support.v7.app.AppCompatActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        setFullScreen();
    }

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(ResourceLocator.id.get(this,
            "nfcbeam_settings"));
    if (item != null) {
        // The title is set in code each time the menu is prepared; the null check skips it when
        // the item is missing.
        item.setTitle("NFC Beam");
    }
    return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean state = false;
    int id = item.getItemId();
    // The NFC settings item is handled here and reported as consumed; every other item, including
    // the home arrow enabled in onCreate, goes to the superclass.
    if (id == ResourceLocator.id.get(this, "nfcbeam_settings")) {
        state = true;
        startNfcBeamActivity();
    } else {
        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        state = super.onOptionsItemSelected(item);
    }
    return state;
}
}
