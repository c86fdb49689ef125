package se.selmerex.revival.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;

import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.util.Util;

// Shows the engine's log; its menu empties the log or hands it to an e-mail app
public class Log extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);
        getSupportActionBar().setTitle(R.string.view_log);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showLog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.log, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_resetlog) {
            IRevivalService service = ControlCenter.getRevivalServiceInstance();
            try {
                if (service != null)
                    service.resetLog();
            } catch (Exception e) {
                e.printStackTrace();
            }
            showLog();
        } else if (item.getItemId() == R.id.action_emaillog)
            emailLogToSupport(this);
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    private void showLog() {
        ((TextView) findViewById(R.id.logtext)).setText(readLog());
    }

    // The log's text from the file the service names; "" without service or file
    private static String readLog() {
        IRevivalService service = ControlCenter.getRevivalServiceInstance();
        try (InputStream in = new FileInputStream(service.getLogFilenamePath())) {
            return Util.stringFromInputStream(in, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void emailLogToSupport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.log_subject, RevivalApplication.getName()));
        intent.putExtra(Intent.EXTRA_TEXT, readLog());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_log_to_support)));
    }
}
