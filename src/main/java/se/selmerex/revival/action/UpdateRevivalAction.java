/*
 * Offers an update of the app itself. The public constructor builds a VIEW intent that opens
 * either a downloaded APK or the store listing for the package, and performAction launches it.
 * verifyAction keeps the action only while the stored update APK exists, parses, and carries a
 * version name different from the installed app's. onRemove deletes that update file.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.core.Engine;
import se.selmerex.util.Util;

public class UpdateRevivalAction extends SystemAction {
    /**
     * Used both to build the store URI fallback and as the action text returned by getText.
     */
    private String packageName = "";

    private UpdateRevivalAction(String packageName, String version) {
        super(String.format(ResourceLocator.getString("self_update"), RevivalApplication.getName()), ACTION_UPDATEREVIVALCLIENT);
        this.version = version;
        flags = 0;
        this.packageName = packageName;
    }

    public UpdateRevivalAction(File file, String packageName, String version) {
        this(packageName, version);
        intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets performAction start the activity from a context that is not
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_FROM_BACKGROUND);
        if(file == null)
            intent.setData(renderGooglePlayUri(packageName));
        else
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    }
    UpdateRevivalAction(Intent intent, String packageName, String version) {
        this(packageName, version);
        this.intent = intent;
    }

    private Uri renderGooglePlayUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }

    @Override
    public void performAction(Context context) {
        if(intent != null) {
            // When this secure setting reads 0, or is absent and defaults to 0, the APK data is
            // replaced with the store URI before launch; setData also drops the intent's MIME
            // type, and the stored intent stays changed.
            if(android.provider.Settings.Secure.getInt(RevivalApplication.getContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0)
                intent.setData(renderGooglePlayUri(packageName));

            context.startActivity(intent);
        }
    }

    @Override
    public boolean verifyAction(Context context) {
        // Without an Engine instance the file checks are skipped and the action counts as valid.
        Engine client = Engine.getInstance();
        if(client != null) {
            File revivalUpdateFile = client.getRevivalUpdatePath(true);
            if(!revivalUpdateFile.exists())
                return false;

            PackageInfo packageInfo = Util.getPackageInfoFromApkFile(context, revivalUpdateFile.getPath());
            if(packageInfo == null)
                return false;

            String currentVersion = Util.getApplicationVersion(context, null);
            String updateVersion = packageInfo.versionName;
            // Only equality is tested, so an update APK with an older version name still counts as
            // an update.
            if(currentVersion.equals(updateVersion))
                return false;
        }
        return true;
    }

    @Override
    public String getText() {
        return packageName;
    }

    @Override
    public String getDescription() {
        return String.format(ResourceLocator.getString("self_update_action_description"), RevivalApplication.getName(), version);
    }

    @Override
    public Drawable getDefaultIcon(Context context) {
        return ResourcesCompat.getDrawable(context.getResources(), ResourceLocator.drawable.get(context, "snowflake_128x128"), null);
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public void onRemove() {
        Engine client = Engine.getInstance();
        if(client != null) {
            File updateFile = client.getRevivalUpdatePath(true);
            if (updateFile.exists())
                updateFile.delete();
        }
    }

    @Override
    public boolean isDuplicate(Action action) {
        return (action != null && action instanceof UpdateRevivalAction);
    }

}
