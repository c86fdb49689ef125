package se.selmerex.revival.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import se.selmerex.revival.Credentials;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.enroll.EnrollmentManager;
import se.selmerex.revival.ui.setup.SetupWizard;

/**
 * The enrollment form (method, server address, e-mail address or company code, password or PIN). The enrollment
 * itself runs in the setup wizard; the form finishes when the wizard does, and is shown again when it is left.
 */
public class Register extends RegisterBase implements SingleChoiceDialog.OnClickListener {
    private final static String[] METHODS = {"enroll_method_apponly", "enroll_method_company_code", "enroll_method_server"};

    private Button methodButton = null;
    private EditText serverText = null;
    private EditText userText = null;
    private EditText passwordText = null;

    public static void performRegistration(Activity activity, Intent intent) {
        activity.startActivity(new Intent(activity, Register.class).putExtras(intent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setContentView(ResourceLocator.layout.get(this, "register"));
        setTitle(ResourceLocator.getString(this, "enroll_device"));

        methodButton = (Button) findViewById(ResourceLocator.id.get(this, "ButtonMethod"));
        serverText = (EditText) findViewById(ResourceLocator.id.get(this, "EditServer"));
        userText = (EditText) findViewById(ResourceLocator.id.get(this, "EditUser"));
        passwordText = (EditText) findViewById(ResourceLocator.id.get(this, "EditPassword"));

        enrollmentInfo = intent.getParcelableExtra(EnrollmentInfo.EXTRA_ENROLLMENT_INFO);
        if (enrollmentInfo == null) {
            enrollmentInfo = new EnrollmentInfo();
        }
        allowCancel = intent.getBooleanExtra(EnrollmentInfo.EXTRA_ALLOW_CANCEL, allowCancel);
        allowChangeMethod = intent.getBooleanExtra(EnrollmentInfo.EXTRA_ALLOW_CHANGE_METHOD, allowChangeMethod);

        serverText.setText(enrollmentInfo.getServerAddress());
        userText.setText(enrollmentInfo.getCredentials().getUserName());
        passwordText.setText(enrollmentInfo.getCredentials().getPassword());
        methodButton.setEnabled(allowChangeMethod);
        showMethod();

        methodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] items = new String[METHODS.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = ResourceLocator.getString(Register.this, METHODS[i]);
                }
                SingleChoiceDialog.createInstance(ResourceLocator.getString(Register.this, "enroll_method"), items,
                        enrollmentInfo.getEnrollmentType()).show(getSupportFragmentManager(), "method");
            }
        });

        findViewById(ResourceLocator.id.get(this, "ButtonEnroll")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enroll();
            }
        });

        if (savedInstanceState == null && enrollmentInfo.getAutoEnroll()) {
            enroll();
        }
    }

    @Override
    public void onClick(int which, String tag) {
        enrollmentInfo.setEnrollmentType(which);
        showMethod();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !allowCancel) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showMethod() {
        int type = enrollmentInfo.getEnrollmentType();
        boolean appEnroll = type == EnrollmentInfo.ENROLL_TYPE_APPENROLL;

        methodButton.setText(ResourceLocator.getString(this, METHODS[type]));
        serverText.setVisibility(appEnroll ? View.GONE : View.VISIBLE);
        userText.setVisibility(type == EnrollmentInfo.ENROLL_TYPE_SERVER ? View.GONE : View.VISIBLE);
        userText.setHint(ResourceLocator.getString(this, appEnroll ? "email_address" : "company_code"));
        passwordText.setHint(ResourceLocator.getString(this, appEnroll ? "password" : "pin"));
    }

    private void enroll() {
        Credentials credentials = enrollmentInfo.getCredentials();
        String user = userText.getText().toString().trim();

        credentials.setUserName(user);
        credentials.setPassword(passwordText.getText().toString());
        // An e-mail address names its server by its domain; the lookup replaces it with the server's address
        enrollmentInfo.setServerAddress(enrollmentInfo.getEnrollmentType() == EnrollmentInfo.ENROLL_TYPE_APPENROLL ?
                user.substring(user.indexOf('@') + 1) : serverText.getText().toString().trim());
        EnrollmentManager.formatEnrollmentUrl(enrollmentInfo);

        Intent intent = new Intent(this, SetupWizard.class);
        intent.putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, SetupWizard.SETUPWIZARD_TYPE_FULLENROLLMENT);
        intent.putExtra(EnrollmentInfo.EXTRA_ENROLLMENT_INFO, enrollmentInfo);
        intent.putExtra(EnrollmentInfo.EXTRA_ALLOW_CANCEL, allowCancel);
        intent.putExtra(EnrollmentInfo.EXTRA_ALLOW_CHANGE_METHOD, allowChangeMethod);
        startActivityForResult(intent, 1);
    }
}
