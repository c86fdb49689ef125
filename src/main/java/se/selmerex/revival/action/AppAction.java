/*
 * A user action tied to an app package. performAction starts the stored intent, if any, and
 * verifyAction treats the action as still needed until the package is installed at the required
 * version. Two app actions count as duplicates when they share type and package id.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import se.selmerex.revival.ResourceLocator;
import se.selmerex.util.Util;

/**
 * Reminds the user of an app (packageId, version) that its Intent installs or opens.
 */
public class AppAction extends UserAction {
    private String text;

    public AppAction(String title, String action, String version, int type, int flags, Drawable icon, Intent intent, String packageId) {
        super(title, CATEGORY_APPS, type, flags, icon, intent);
        this.text = action;
        this.version = version;
        this.packageId = packageId;
    }

    @Override
    public void performAction(Context context) {
        // With no intent the action does nothing.
        if(intent != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public boolean verifyAction(Context context) {
        // Still needed when there is no package id or the package is not installed.
        if(TextUtils.isEmpty(packageId) || !Util.isPackageInstalled(context, packageId))
            return true;
        // An installed package needs action only if a version is set and differs from the
        // installed one; "2.0" against installed "1.5" gives true, an empty version gives false.
        return !TextUtils.isEmpty(version) && !version.equals(Util.getApplicationVersion(context, packageId));
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getDescription() {
        return text;
    }

    @Override
    public Drawable getDefaultIcon(Context context) {
        return context.getResources().getDrawable(ResourceLocator.drawable.get(context, "badge_blue_dot"));
    }

    @Override
    public void onCleanup() {

    }

    @Override
    public void onRemove() {

    }

    @Override
    public boolean isDuplicate(Action action) {
        // TextUtils.equals treats two null package ids as equal, so such actions of the same type
        // are duplicates too.
        return (action instanceof AppAction && action.getAction() == this.action && TextUtils.equals(action.getPackageId(), packageId));
    }
}
